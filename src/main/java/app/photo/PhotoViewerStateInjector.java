/*
 * Static setters hand an AnalyticsManager and an ErrorLogger to a PhotoViewerPresenterImpl; the
 * analytics one is stored in its analyticsProvider field.
 */
package app.photo;

import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerPresenterImpl;

import app.analytics.AnalyticsManager;

import logging.ErrorLogger;

/**
 * Writes directly into PhotoViewerPresenterImpl fields.
 */
public abstract class PhotoViewerStateInjector {

    public static void setAnalyticsManager(PhotoViewerPresenterImpl instance, AnalyticsManager analyticsManager) {
        instance.analyticsProvider = analyticsManager;
    }

    public static void setErrorLogger(PhotoViewerPresenterImpl instance, ErrorLogger errorLogger) {
        instance.errorLogger = errorLogger;
    }
}
