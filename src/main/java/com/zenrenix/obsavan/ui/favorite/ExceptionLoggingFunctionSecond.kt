/*
 * Adapts an ErrorLogger to a nullable Throwable callback, forwarding each received value to
 * logHandledException without any filtering.
 */
package com.zenrenix.obsavan.ui.favorite

import logging.ErrorLogger

class ExceptionLoggingFunctionSecond(private val receiver: ErrorLogger) : (Throwable?) -> Unit {
    fun delegateLogException(e: Throwable?) = receiver.logHandledException(e)

    override fun invoke(e: Throwable?) {
        delegateLogException(e)
    }
}
