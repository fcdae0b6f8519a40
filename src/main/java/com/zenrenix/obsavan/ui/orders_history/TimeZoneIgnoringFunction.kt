/*
 * Singleton consumer of ObsavanTimeZone values, usable wherever a (ObsavanTimeZone) -> Unit
 * callback is required but the zone itself is not used.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone

object TimeZoneIgnoringFunction : (ObsavanTimeZone) -> Unit {
    override fun invoke(zone: ObsavanTimeZone) {
        // do nothing, just ignore it
    }
}
