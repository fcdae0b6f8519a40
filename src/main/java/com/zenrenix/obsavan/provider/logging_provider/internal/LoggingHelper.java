/*
 * Reports whether logging is on by asking DebugFlags; @Keep stops code shrinking from removing or
 * renaming the class.
 */
package com.zenrenix.obsavan.provider.logging_provider.internal;

import androidx.annotation.Keep;

import settings.DebugFlags;

@Keep
public class LoggingHelper {

    public static boolean show() {
        return DebugFlags.isLoggingEnabled();
    }
}
