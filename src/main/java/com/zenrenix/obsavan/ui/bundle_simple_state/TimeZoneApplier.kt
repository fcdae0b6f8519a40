/*
 * Applies a received ObsavanTimeZone as the order's departure time zone; the order must be
 * non-null, since !! throws NullPointerException otherwise.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone

class TimeZoneApplier(private val order: JaldaToOrder2?) : (ObsavanTimeZone) -> Unit {

        override fun invoke(p1: ObsavanTimeZone) {
                order!!.setDepartureTimezone(p1)
        }
}
