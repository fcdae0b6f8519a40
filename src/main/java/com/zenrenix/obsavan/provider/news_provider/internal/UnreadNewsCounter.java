package com.zenrenix.obsavan.provider.news_provider.internal;

import app.preferences.AppPreferences;

/**
 * The number of unread news of each VTM, kept in the app preferences ("unread_news_num" + VTM key).
 */
public abstract class UnreadNewsCounter {

    private static final String UNREAD_NEWS = "unread_news_num";

    public static long getUnreadCount(String vtmKey) {
        return AppPreferences.getLongOrDefault(UNREAD_NEWS + vtmKey, 0L);
    }

    public static void setUnreadCount(long count, String vtmKey) {
        AppPreferences.putLong(UNREAD_NEWS + vtmKey, count);
    }

    /** One news read: the count goes down by one, not below zero. */
    public static void decrementUnreadCount(String vtmKey) {
        setUnreadCount(Math.max(getUnreadCount(vtmKey) - 1, 0L), vtmKey);
    }
}
