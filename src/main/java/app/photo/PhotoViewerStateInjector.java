package app.photo;

import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerPresenterImpl;

import app.analytics.AnalyticsManager;

import logging.ErrorLogger;

/**
 * Writes directly into PhotoViewerPresenterImpl fields. setCallback fills the imageLoader field.
 */
public abstract class PhotoViewerStateInjector {

    public static void setPhotoSource(PhotoViewerPresenterImpl instance, AnalyticsManager photoSource) {
        instance.analyticsProvider = photoSource;
    }

    public static void setCallback(PhotoViewerPresenterImpl instance, ErrorLogger callback) {
        instance.imageLoader = callback;
    }
}
