/*
 * Stores and reads authentication state in AppPreferences under fixed keys. The phone input
 * parameter and the temporary auth value use keys suffixed with the selected VTM key, so each
 * selection keeps its own copy. The token, phone number, user name and timestamps are shared
 * across selections. Each method writes through either the plain or the Now variant of
 * AppPreferences, whichever it calls.
 */
package app.auth2;

import java.util.Date;

import app.preferences.AppPreferences;
import app.vtm.selection.VtmCityManager;

public abstract class AuthStorage {
    public static void clearAuthToken() {
        AppPreferences.removeNow("AuthToken");
    }

    public static void clearLastPasswordRecoveryTime() {
        AppPreferences.removeNow("LastStartPasswordRecovery");
    }

    public static void clearLastSmsRequestTime() {
        AppPreferences.removeNow("LastSmsRequestTime");
    }

    public static void clearNeedToAuthorize() {
        AppPreferences.removeNow("NeedToAuthorize");
    }

    public static String getAgreementsId() {
        return AppPreferences.getString2("AgreementsId");
    }

    public static String getAuthToken() {
        return AppPreferences.getString2("AuthToken");
    }

    /**
     * A missing entry defaults to -1 and is returned as null; any other stored millisecond value
     * becomes a Date.
     */
    public static Date getLastPasswordRecoveryTime() {
        long time = AppPreferences.getLongOrDefault("LastStartPasswordRecovery", -1);
        if (time != -1) {
            return new Date(time);
        }
        return null;
    }

    public static String getPhoneInputParam() {
        return AppPreferences.getString2(getPhoneInputParamKey());
    }

    /**
     * The key follows the selected VTM key: with a selected key of "A" it is
     * "PhoneInputParamCodeA". A value set under one selection is therefore not read, and not
     * cleared, under another; the same holds for getTempAuthKey.
     */
    public static String getPhoneInputParamKey() {
        return "PhoneInputParamCode" + VtmCityManager.getInstance().getSelectedVtmKey();
    }

    public static String getPhoneNumber() {
        return AppPreferences.getString2("PhoneNumber");
    }

    /**
     * Returns 0 when no version has been stored.
     */
    public static int getPrivacyPolicyVersion() {
        return AppPreferences.getIntOrDefault("PrivacyPolicyVersion", 0);
    }

    public static String getTempAuth() {
        return AppPreferences.getString2(getTempAuthKey());
    }

    public static String getTempAuthKey() {
        return "TempAuth" + VtmCityManager.getInstance().getSelectedVtmKey();
    }

    public static String getUserName() {
        return AppPreferences.getString2("UserName");
    }

    public static boolean isNeedToAuthorize() {
        return AppPreferences.getBooleanOrDefault("NeedToAuthorize", false);
    }

    public static void clearPhoneInputParam() {
        AppPreferences.remove(getPhoneInputParamKey());
    }

    public static void clearPhoneNumber() {
        AppPreferences.remove("PhoneNumber");
    }

    public static void clearTempAuth() {
        AppPreferences.remove(getTempAuthKey());
    }

    public static void clearUserName() {
        AppPreferences.remove("UserName");
    }

    public static void setPhoneInputParam(String code) {
        AppPreferences.putString(getPhoneInputParamKey(), code);
    }

    public static void setPhoneNumber(String phoneNumber) {
        AppPreferences.putString("PhoneNumber", phoneNumber);
    }

    public static void setPrivacyPolicyVersion(int version) {
        AppPreferences.putInt("PrivacyPolicyVersion", version);
    }

    public static void setTempAuth(String tempAuth) {
        AppPreferences.putString(getTempAuthKey(), tempAuth);
    }

    public static void setUserName(String userName) {
        AppPreferences.putString("UserName", userName);
    }

    /**
     * Null or empty ids are ignored, so any previously stored id stays in place.
     */
    public static void setAgreementsId(String id) {
        if (id != null && !id.isEmpty()) {
            AppPreferences.putStringNow("AgreementsId", id);
        }
    }

    public static void setAuthToken(String authToken) {
        AppPreferences.putString("AuthToken", authToken);
    }

    /**
     * time must be non-null. It is stored as epoch milliseconds and read back by
     * getLastPasswordRecoveryTime.
     */
    public static void setLastPasswordRecoveryTime(Date time) {
        AppPreferences.putLong("LastStartPasswordRecovery", time.getTime());
    }

    /**
     * Only ever writes true. clearNeedToAuthorize removes the entry, after which isNeedToAuthorize
     * falls back to false.
     */
    public static void setNeedToAuthorize() {
        AppPreferences.putBooleanNow("NeedToAuthorize", true);
    }

    /**
     * Uses the same -1 default as getLastPasswordRecoveryTime, so a missing entry yields null.
     */
    public static Date getLastSmsRequestTime() {
        long time = AppPreferences.getLongOrDefault("LastSmsRequestTime", -1);
        if (time != -1) {
            return new Date(time);
        }
        return null;
    }

    public static void setLastSmsRequestTime(Date time) {
        AppPreferences.putLong("LastSmsRequestTime", time.getTime());
    }
}
