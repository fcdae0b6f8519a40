/*
 * Singleton function that accepts a nullable ObsavanTimeZone and does nothing with it.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone

private object ZoneReceivedLambda : (ObsavanTimeZone?) -> Unit {
        override fun invoke(zone: ObsavanTimeZone?) {}
    }
