/*
 * Reads and writes an arrival time per program key in app preferences, under "i_am_coming_status "
 * followed by the key. Each method first calls loadProgramKey, which takes the selected key or
 * falls back to the stored "LastProgramKey".
 */
package com.zenrenix.obsavan.provider.polls_provider.internal;

import android.text.TextUtils;

import app.preferences.AppPreferences;

import app.vtm.selection.VtmCityManager;

public abstract class ArrivalStatusStore {

    /**
     * Rewritten by every loadProgramKey call and read right after it, so the status always follows
     * the current selection; with no key, the methods do nothing or return 0.
     */
    public static String programKey;

    public static boolean loadProgramKey() {
        programKey = VtmCityManager.getInstance().getSelectedVtmKey();
        if (programKey == null || programKey.isEmpty()) {
            programKey = AppPreferences.getString2("LastProgramKey");
        }

        return !TextUtils.isEmpty(programKey);
    }

    public static long getArrivalTime() {
        return loadProgramKey() ? AppPreferences.getLongOrDefault("i_am_coming_status " + programKey, 0L) : 0L;
    }

    public static void clearArrivalStatus(String programKey) {
        if (TextUtils.isEmpty(programKey)) return;

        if (!loadProgramKey()) return;

        // The status is removed for the loaded program key, the argument only gates the call.
        AppPreferences.removeNow("i_am_coming_status " + ArrivalStatusStore.programKey);
    }

    public static void setArrivalTime(long time) {
        if (!loadProgramKey()) return;

        AppPreferences.putLongNow("i_am_coming_status " + programKey, time);
    }
}
