/*
 * Wraps an ErrorLogger as a (Throwable?) -> Unit; each error, or null, passed to invoke reaches
 * logHandledException.
 */
package com.zenrenix.obsavan.ui.favorite

import logging.ErrorLogger

class ExceptionLoggingFunctionAlt(private val receiver: ErrorLogger) : (Throwable?) -> Unit {
    fun delegateLogException(e: Throwable?) = receiver.logHandledException(e)

    override fun invoke(e: Throwable?) {
        delegateLogException(e)
    }
}
