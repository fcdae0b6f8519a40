/*
 * Lets an ErrorLogger serve as an error callback: every invoke, null included, goes to
 * logHandledException.
 */
package com.zenrenix.obsavan.ui.favorite

import logging.ErrorLogger

class ExceptionLoggingFunction(private val receiver: ErrorLogger) : (Throwable?) -> Unit {
    fun delegateLogException(e: Throwable?) = receiver.logHandledException(e)

    override fun invoke(e: Throwable?) {
        delegateLogException(e)
    }
}
