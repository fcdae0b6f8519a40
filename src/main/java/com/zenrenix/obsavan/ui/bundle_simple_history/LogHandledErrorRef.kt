/*
 * Function object reporting each Throwable it receives through ErrorLogger.logHandledException.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import logging.ErrorLogger

private class LogHandledErrorRef(val logger: ErrorLogger) : (Throwable) -> Unit {
        override fun invoke(p1: Throwable) = logger.logHandledException(p1)
    }
