/*
 * Reads and writes the push token and push-related flags in AppPreferences under fixed keys; each
 * setter and its getter must use the same key string.
 */
package prefs.store;

import app.preferences.AppPreferences;

public abstract class PushPrefs {

    public static void setPushToken(String token) {
        AppPreferences.putStringNow("PushToken", token);
    }

    public static void setPushTokenProcessed(boolean processed) {
        AppPreferences.putBoolean("PushTokenProcessed", processed);
    }

    public static void setPushNotificationsAvailable(boolean available) {
        AppPreferences.putBoolean("PushNotificationsAvailable", available);
    }

    public static String getPushToken() {
        return AppPreferences.getString2("PushToken");
    }

    /**
     * When nothing is stored, notifications count as available and channels as not yet updated;
     * markChannelsUpdated only ever writes true.
     */
    public static boolean isPushNotificationsAvailable() {
        return AppPreferences.getBooleanOrDefault("PushNotificationsAvailable", true);
    }

    public static boolean isChannelsUpdated() {
        return AppPreferences.getBooleanOrDefault("channels_updated", false);
    }

    public static void markChannelsUpdated() {
        AppPreferences.putBoolean("channels_updated", true);
    }
}
