/*
 * Reads, writes and removes two strings in AppPreferences, the profile image date-time and hash,
 * each under one fixed key shared by its getter, setter and clear method. Clearing the date-time
 * uses removeNow and clearing the hash uses remove, while both setters use putStringNow.
 */
package com.zenrenix.obsavan.provider.client_info_provider.internal;

import app.preferences.AppPreferences;

public abstract class ProfileImagePrefs {

    public static void clearProfileImageDateTime() {
        AppPreferences.removeNow("ProfileImageDateTime");
    }

    public static String getProfileImageDateTime() {
        return AppPreferences.getString("ProfileImageDateTime");
    }

    public static String getProfileImageHash() {
        return AppPreferences.getString("ProfileImageHash");
    }
    
    public static void clearProfileImageHash() {
        AppPreferences.remove("ProfileImageHash");
    }

    public static void setProfileImageDateTime(String dateTime) {
        AppPreferences.putStringNow("ProfileImageDateTime", dateTime);
    }

    public static void setProfileImageHash(String profileImageBase64) {
        AppPreferences.putStringNow("ProfileImageHash", profileImageBase64);
    }
}
