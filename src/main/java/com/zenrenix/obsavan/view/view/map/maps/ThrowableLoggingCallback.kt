/*
 * Logs any throwable as handled through ErrorLogger.getInstance().
 */
package com.zenrenix.obsavan.view.view.map.maps

import logging.ErrorLogger

internal object ThrowableLoggingCallback : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        ErrorLogger.getInstance().logHandledException(e)
    }
}
