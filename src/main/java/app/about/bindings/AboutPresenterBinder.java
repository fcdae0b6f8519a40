/*
 * Fills the eight service fields of an AboutPresenter from outside, with one static setter per
 * service. Each setter writes a different field, so they can be called in any order. The presenter
 * only holds the services whose setters ran before it is used.
 */
package app.about.bindings;

import app.analytics.AnalyticsManager;

import app.media.MediaCache;

import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.ui.about.AboutPresenter;

import company.cache.TaxiCompanyRepository;

import config.AuthManager;

import interactor.Interactor;

import language.LanguageManager;

import logging.ErrorLogger;

/**
 * Writes AboutPresenter fields directly. Nothing checks for null, and a later call replaces the
 * earlier value.
 */
public abstract class AboutPresenterBinder {
    public static void setAnalyticsManager(AboutPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setAuthManager(AboutPresenter instance, AuthManager value) {
        instance.authProvider = value;
    }

    /**
     * The Interactor is stored in connectivityProvider, so search by field name rather than by
     * setter name.
     */
    public static void setInteractor(AboutPresenter instance, Interactor value) {
        instance.connectivityProvider = value;
    }

    /**
     * The MediaCache is stored in guidesProvider.
     */
    public static void setMediaCache(AboutPresenter instance, MediaCache value) {
        instance.guidesProvider = value;
    }

    public static void setLanguageManager(AboutPresenter instance, LanguageManager value) {
        instance.localeProvider = value;
    }

    public static void setErrorLogger(AboutPresenter instance, ErrorLogger value) {
        instance.loggingProvider = value;
    }

    public static void setTaxiCompanyRepository(AboutPresenter instance, TaxiCompanyRepository value) {
        instance.taxiCompanyProvider = value;
    }

    /**
     * The VtmCityManager is stored in vtmGroupProvider.
     */
    public static void setVtmCityManager(AboutPresenter instance, VtmCityManager value) {
        instance.vtmGroupProvider = value;
    }
}
