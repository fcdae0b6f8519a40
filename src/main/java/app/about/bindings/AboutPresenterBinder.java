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
 * Writes AboutPresenter fields directly. The field that gets set follows the parameter type, not
 * the method name. For example, setRouter fills authProvider, and setAnalytics fills
 * vtmGroupProvider. Nothing checks for null, and a later call replaces the earlier value.
 */
public abstract class AboutPresenterBinder {
    public static void setPresenter(AboutPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setRouter(AboutPresenter instance, AuthManager value) {
        instance.authProvider = value;
    }

    public static void setInteractor(AboutPresenter instance, Interactor value) {
        instance.connectivityProvider = value;
    }

    public static void setNavigator(AboutPresenter instance, MediaCache value) {
        instance.guidesProvider = value;
    }

    public static void setSettings(AboutPresenter instance, LanguageManager value) {
        instance.localeProvider = value;
    }

    public static void setResources(AboutPresenter instance, ErrorLogger value) {
        instance.loggingProvider = value;
    }

    public static void setLogger(AboutPresenter instance, TaxiCompanyRepository value) {
        instance.taxiCompanyProvider = value;
    }

    public static void setAnalytics(AboutPresenter instance, VtmCityManager value) {
        instance.vtmGroupProvider = value;
    }
}
