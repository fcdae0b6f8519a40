/*
 * Keeps per-city discount screen settings in AppPreferences, suffixing each preference key with
 * the selected city key held in the shared static profileKey. The readers and savers first call
 * initProfileKey, which refreshes that key. When no city is selected they skip the read or write,
 * and the show time comes back as 0. The guides-shown flag is global and carries no suffix.
 */
package app.discount;

import android.text.TextUtils;

import app.preferences.AppPreferences;
import app.vtm.selection.VtmCityManager;

/**
 * Хранилище настроек для экрана скидок
 */
public abstract class DiscountScreenStorage {
    public static String profileKey;

    public static boolean initProfileKey() {
        profileKey = VtmCityManager.getInstance().getSelectedVtmKey();
        return (!TextUtils.isEmpty(profileKey));
    }

    /**
     * Uses profileKey as left by the last initProfileKey call, so callers refresh it first.
     */
    public static String getDiscountScreenFileName() {
        return "DiscountScreenFileName" + profileKey;
    }

    public static String getDiscountShowTimeKey() {
        return "DiscountScreenShowTime" + profileKey;
    }

    public static long getDiscountShowTime() {
        if(initProfileKey()) {
            return AppPreferences.getLongOrDefault(getDiscountShowTimeKey(),0L);
        } else {
            return 0;
        }
    }

    public static void saveDiscountScreenFileName(String fileName) {
        if(initProfileKey()) {
            AppPreferences.putString(getDiscountScreenFileName(), fileName);
        }
    }

    public static void saveDiscountShowTime(long time) {
        if(initProfileKey()) {
            AppPreferences.putLong(getDiscountShowTimeKey(), time);
        }
    }

    public static boolean wereGuidesShown() {
        return AppPreferences.getBoolean2("GuidesWereShown");
    }

    public static void markGuidesShown() {
        AppPreferences.putBoolean("GuidesWereShown", true);
    }
}
