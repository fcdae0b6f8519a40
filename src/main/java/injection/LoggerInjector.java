/*
 * Assigns the given ErrorLogger to the logger field of a BundleDisplayModes in this package.
 */
package injection;

import logging.ErrorLogger;

public abstract class LoggerInjector {
    public static void injectLogger(BundleDisplayModes bundleDisplayModes, ErrorLogger errorLogger) {
        bundleDisplayModes.logger = errorLogger;
    }
}
