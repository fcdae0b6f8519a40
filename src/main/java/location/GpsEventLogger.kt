/*
 * Sends an analytics event to Firebase only when its action name contains "gps" and the shared
 * sampling flag is on.
 */
package location

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import util.random.RandomSource

 class GpsEventLogger(context: Context) {
    private val logger = FirebaseAnalytics.getInstance(context)

    private fun isGpsAction(action: String?): Boolean {
        return action?.contains("gps") ?: false
    }

    fun logEvent(action: String?, mapParams: Bundle?) {
        if (enabled && isGpsAction(action)) {
            logger.logEvent(action!!, mapParams)
        }
    }

    companion object {
        /**
         * Drawn once, when the companion object is first loaded, so every instance in the process
         * shares the same on or off decision.
         */
        private val enabled = RandomSource.nextDouble() <= 0.0001
    }
}
