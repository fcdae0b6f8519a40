/*
 * Returns the ErrorLogger supplied to the constructor, the same instance on every call.
 */
package app.di

import logging.ErrorLogger

class ErrorLoggerProviderHolder(@JvmField val provider: ErrorLogger) {
    fun provideErrorLogger() : ErrorLogger = provider
}
