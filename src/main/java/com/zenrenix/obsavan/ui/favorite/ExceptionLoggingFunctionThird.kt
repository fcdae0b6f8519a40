/*
 * Turns an ErrorLogger into a callback value; invoke passes its possibly null Throwable straight
 * on to logHandledException.
 */
package com.zenrenix.obsavan.ui.favorite

import logging.ErrorLogger

class ExceptionLoggingFunctionThird(private val receiver: ErrorLogger) : (Throwable?) -> Unit {
    fun delegateLogException(e: Throwable?) = receiver.logHandledException(e)

    override fun invoke(e: Throwable?) {
        delegateLogException(e)
    }
}
