/*
 * Serves as an error callback that passes every throwable to the injected ErrorLogger as handled.
 */
package com.zenrenix.obsavan.view.view.map.maps

import logging.ErrorLogger

internal class HandledExceptionLoggerReferenceAlt(
    private val errorLogger: ErrorLogger,
) : Function1<Throwable, Unit> {
    public override fun invoke(throwable: Throwable) {
        errorLogger.logHandledException(throwable)
    }
}
