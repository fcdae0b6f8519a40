/*
 * Adapts an ErrorLogger into a one-argument Kotlin function that passes each Throwable to
 * logHandledException.
 */
package com.zenrenix.obsavan.view.view.select_crew

import logging.ErrorLogger

class LogHandledExceptionFunction(private val receiver: ErrorLogger) :
    Function1<Throwable, Unit> {
    override fun invoke(e: Throwable): Unit = receiver.logHandledException(e)
}
