/*
 * Function object that reports each Throwable through the injected ErrorLogger's
 * logHandledException rather than through the presenter.
 */
package com.zenrenix.obsavan.ui.orders_history

import logging.ErrorLogger

class LogHandledExceptionFunction(
    private val logger: ErrorLogger
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        logger.logHandledException(throwable)
    }
}
