package com.zenrenix.obsavan.utils;

import java.util.List;

import logging.ErrorLogger;

/** Debug traces of the chat: a message, or each item of a list on its own line. */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    public static void log(String message) {
        ErrorLogger.getInstance().log(TAG, String.valueOf(message));
    }

    public static void logList(List<?> items) {
        if (items != null) {
            for (Object item : items) {
                log(String.valueOf(item));
            }
        }
    }

    public static void logMessages(List<?> messages) {
        logList(messages);
    }
}
