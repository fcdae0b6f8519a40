/*
 * Filters analytics events and their parameters using a config string taken from the fetched app
 * settings. enable sets the flag and parses restrictiveDataSetting JSON: events flagged
 * is_deprecated_event go into a name set, and all other events become per-event lists of
 * deprecated_param names. removeDeprecatedEvents drops whole events whose name is in the set, and
 * removeDeprecatedParams strips listed keys from one event's parameters; both return at once until
 * enable has run. Each public entry returns immediately once CrashShield marks the class as
 * crashed, and reports any Throwable it catches instead of rethrowing.
 */
package app.analytics4

import com.facebook.FacebookSdk
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import app.belvera.CrashShield
import com.facebook.appevents.AppEvent
import org.json.JSONObject

/** Handles filtering of deprecated events.  */
object DeprecatedEvents {
    /**
     * Set to true before loadConfig runs, so filtering stays on even if loading fails partway.
     */
    var enabled: Boolean = false
        private set

    /**
     * The config list is cleared at the start of each parse, while the name set is only ever added
     * to.
     */
    private val deprecatedEventConfigs = mutableListOf<DeprecatedEventConfig?>()
    private val deprecatedEventNames = mutableSetOf<String?>()

    /** Enables the class and loads its configuration.  */
    @JvmStatic
    fun enable() {
        if (CrashShield.isCrashed(DeprecatedEvents::class.java)) {
            return
        }

        try {
            enabled = true
            loadConfig()
        } catch (e: Throwable) {
            CrashShield.report(e, DeprecatedEvents::class.java)
        }
    }

    /**
     * removeDeprecatedParams - Removes the deprecated params upon conditions
     * @param parameters the parameters to process
     * @param eventName the associated event
     */
    @JvmStatic
    fun removeDeprecatedParams(parameters: MutableMap<String?, String?>?, eventName: String?) {
        if (CrashShield.isCrashed(DeprecatedEvents::class.java)) {
            return
        }

        try {
            if (!enabled) {
                return
            }
            // Keys are copied so parameters can be removed inside the loop; a null map throws here
            // and the error goes to CrashShield.report.
            val keys: MutableList<String?> = ArrayList<String?>(parameters!!.keys)
            // Iterates over a snapshot copy of the configs rather than the live list.
            for (deprecatedEventConfig in ArrayList<DeprecatedEventConfig?>(deprecatedEventConfigs)) {
                // Example: a config for "purchase" with deprecateParams ["a"], applied to {a=1,
                // b=2} for "purchase", leaves {b=2}.
                if (deprecatedEventConfig!!.eventName == eventName) {
                    for (key in keys) {
                        if (deprecatedEventConfig.deprecateParams.contains(key)) {
                            parameters.remove(key)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            CrashShield.report(e, DeprecatedEvents::class.java)
        }
    }

    @JvmStatic
    fun removeDeprecatedEvents(events: MutableList<AppEvent?>?) {
        if (CrashShield.isCrashed(DeprecatedEvents::class.java)) {
            return
        }

        try {
            if (!enabled) {
                return
            }
            // iterator.remove edits the caller's list in place; a null list or a null event throws
            // and is reported.
            val iterator = events!!.iterator()
            while (iterator.hasNext()) {
                val event = iterator.next()
                if (deprecatedEventNames.contains(event!!.name)) {
                    iterator.remove()
                }
            }
        } catch (e: Throwable) {
            CrashShield.report(e, DeprecatedEvents::class.java)
        }
    }

    /**
     * Synchronized on the object, so two loads cannot interleave their edits to the shared
     * collections.
     */
    @Synchronized
    private fun loadConfig() {
        if (CrashShield.isCrashed(this)) {
            return
        }

        try {
            // A null settings result leaves both collections unchanged.
            val appSettings = FetchedAppSettingsManager.queryAppSettings(FacebookSdk.getApplicationId(), false)
            if (appSettings != null) {
                val eventInfo = appSettings.restrictiveDataSetting
                // A null or empty setting string keeps whatever an earlier load stored.
                if (eventInfo != null && !eventInfo.isEmpty()) {
                    val json = JSONObject(eventInfo)
                    deprecatedEventConfigs.clear()
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val eventName: String = keys.next()
                        // getJSONObject throws JSONException when the value is not an object,
                        // which lands in the Exception catch below and stops the parse, keeping
                        // entries added so far.
                        val eventObject = json.getJSONObject(eventName)
                        if (eventObject != null) {
                            // Example:
                            // {"e1":{"is_deprecated_event":true},"e2":{"deprecated_param":["p"]}}
                            // adds e1 to the name set and a config for e2 with ["p"].
                            if (eventObject.optBoolean("is_deprecated_event")) {
                                deprecatedEventNames.add(eventName)
                            } else {
                                val deprecatedParamArray = eventObject.optJSONArray("deprecated_param")
                                val deprecatedParamsInConfig = DeprecatedEventConfig(
                                    eventName,
                                    mutableListOf()
                                )
                                // Without a deprecated_param array the config is still added, with
                                // an empty list that removes nothing.
                                if (deprecatedParamArray != null) {
                                    deprecatedParamsInConfig.deprecateParams =
                                        Utility.convertJSONArrayToList(deprecatedParamArray)
                                }
                                deprecatedEventConfigs.add(deprecatedParamsInConfig)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Swallow
            return
        } catch (e: Throwable) {
            // Reached only for Throwables that are not Exceptions, since those return silently in
            // the catch above.
            CrashShield.report(e, this)
        }
    }

    private class DeprecatedEventConfig(val eventName: String, var deprecateParams: List<String?>)
}
