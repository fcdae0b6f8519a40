/*
 * Ten static setters each copy one dependency into a distinct field of an existing
 * SettingsPresenter, so they can run in any order, and a repeated call just overwrites the field.
 * Nothing checks for null or calls into the presenter, so the values matter only once the
 * presenter's own code reads them.
 */
package settings;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.push2.PushMessageHandler;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.ui.settings.SettingsPresenter;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import language.LanguageManager;
import logging.ErrorLogger;

/** Sets the SettingsPresenter fields that app.di3.AppComponent injects. */
public abstract class SettingsPresenterInjector {

    public static void setVtmGroupProvider(SettingsPresenter target, VtmCityManager value) {
        target.vtmGroupProvider = value;
    }

    /**
     * The LanguageManager goes into localeProvider, just as the VtmCityManager above goes into
     * vtmGroupProvider.
     */
    public static void setLanguageManager(SettingsPresenter target, LanguageManager value) {
        target.localeProvider = value;
    }

    public static void setLogger(SettingsPresenter target, ErrorLogger value) {
        target.loggingProvider = value;
    }

    /**
     * The TaxiCompanyRepository is stored in featureProvider, a field named for its role rather
     * than its type.
     */
    public static void setTaxiCompanyRepository(SettingsPresenter target, TaxiCompanyRepository value) {
        target.featureProvider = value;
    }

    public static void setAuthManager(SettingsPresenter target, AuthManager value) {
        target.authProvider = value;
    }

    public static void setClientInfoManager(SettingsPresenter target, ClientInfoManager value) {
        target.clientProvider = value;
    }

    public static void setPushMessageHandler(SettingsPresenter target, PushMessageHandler value) {
        target.pushProvider = value;
    }

    public static void setAnalytics(SettingsPresenter target, AnalyticsManager value) {
        target.analyticsProvider = value;
    }

    public static void setOrderFacade(SettingsPresenter target, OrderFacade value) {
        target.orderProvider = value;
    }

    public static void setApplicationProvider(SettingsPresenter target, ApplicationProvider value) {
        target.applicationProvider = value;
    }
}
