/*
 * Forwards each throwable to the injected ErrorLogger as a handled exception, so it can serve as a
 * callback.
 */
package com.zenrenix.obsavan.view.view.map.maps

import logging.ErrorLogger

internal class HandledExceptionLoggerReference(
    private val errorLogger: ErrorLogger,
) : Function1<Throwable, Unit> {
    public override fun invoke(throwable: Throwable) {
        errorLogger.logHandledException(throwable)
    }
}
