/*
 * Wraps fixed AppPreferences keys in typed getters, setters and clear methods for the app id, PIN,
 * fingerprint use, the Word flag, dark mode, SOS start time, first-load and restart flags, and a
 * saved timestamp. Writes and removals for the PIN, fingerprint, Word, dark mode and restart keys
 * go through the Now variants of AppPreferences; the other keys use the plain variants.
 */
package app.settings;

import android.text.TextUtils;

import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;

import java.util.UUID;

import app.preferences.AppPreferences;

public abstract class AppPrefs {

    public static void clearSosStartTime() {
        AppPreferences.remove("SosStartTimeStamp");
    }

    public static void clearWord() {
        AppPreferences.removeNow("Word");
    }

    public static void clearUserPin() {
        AppPreferences.removeNow("UserPin");
    }

    public static void clearAppId() {
        AppPreferences.remove("AppId");
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getOrCreateAppId() {
        // On the first call with no stored id, a random UUID is created and stored; later calls
        // return that same value until clearAppId removes it.
        String uuid = AppPreferences.getString2("AppId");
        if (TextUtils.isEmpty(uuid)) {
            uuid = generateUuid();
            storeAppId(uuid);
        }
        return uuid;
    }

    public static boolean isFirstLoadDone() {
        return AppPreferences.getBoolean2("FirstLoadDone");
    }

    public static String getUserPin() {
        return AppPreferences.getString2("UserPin");
    }

    public static long getSosStartTimeStamp() {
        return AppPreferences.getLong2("SosStartTimeStamp");
    }

    public static int getDarkMode() {
        // Falls back to the SYSTEM ordinal when the key is unset, so reordering DarkMode changes
        // what the stored integers mean.
        return AppPreferences.getIntOrDefault("useDarkMode", DarkMode.SYSTEM.ordinal());
    }

    public static boolean isUseFingerPrint() {
        return AppPreferences.getBoolean2("UseFingerPrint");
    }

    public static boolean isNeedToRestart() {
        return AppPreferences.getBoolean2("needToRestart");
    }

    public static String getAppId() {
        return AppPreferences.getString2("AppId");
    }

    public static boolean isWord() {
        // Defaults to true when Word was never written or has been cleared.
        return AppPreferences.getBooleanOrDefault("Word", true);
    }

    public static void clearUseFingerPrint() {
        AppPreferences.removeNow("UseFingerPrint");
    }

    public static void setAppId(String appId) {
        AppPreferences.putString("AppId", appId);
    }

    /**
     * Writes the same key as setAppId.
     */
    public static void storeAppId(String uuid) {
        AppPreferences.putString("AppId", uuid);
    }

    public static void markFirstLoadDone() {
        AppPreferences.putBoolean("FirstLoadDone", true);
    }

    public static void setNeedToRestart(boolean newValue) {
        AppPreferences.putBooleanNow("needToRestart", newValue);
    }

    public static void setWord(boolean value){
        AppPreferences.putBooleanNow("Word", value);
    }

    public static void setUserPin(String value){
        // A null or empty PIN is ignored and any stored PIN stays in place; use clearUserPin to
        // remove it.
        if(value != null && !value.isEmpty()) {
            AppPreferences.putStringNow("UserPin", value);
        }
    }

    public static void setSosStartTimeStamp(long settingsTime){
        AppPreferences.putLong("SosStartTimeStamp", settingsTime);
    }

    public static void setDarkMode(int darkModeIndex){
        AppPreferences.putIntNow("useDarkMode", darkModeIndex);
    }

    public static void setUseFingerPrint(boolean b){
        AppPreferences.putBooleanNow("UseFingerPrint", b);
    }

    public static long getTimestamp() {
        return AppPreferences.getLong2("SavedTimestamp");
    }

    public static void setTimestamp(long timestamp) {
        AppPreferences.putLong("SavedTimestamp", timestamp);
    }

    /**
     * Removes only SavedTimestamp, the key behind getTimestamp and setTimestamp.
     */
    public static void clearSavedState() {
        AppPreferences.remove("SavedTimestamp");
    }
}
