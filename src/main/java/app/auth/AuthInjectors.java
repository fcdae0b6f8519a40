/*
 * Static setters that write collaborators into fields of an AuthPresenter, one field per method.
 * Each method takes the target presenter and a value and assigns the value directly to the
 * matching field. There is no check, no return value and no shared state. A caller wires a
 * presenter by invoking whichever setters it needs before the presenter reads those fields.
 */
package app.auth;

import app.order.OrderFacade;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.ui.auth.AuthPresenter;

import company.cache.TaxiCompanyRepository;

import app.payment.PaymentManager;

import app.ordertime.OrderTimeManager;

import config.AuthManager;

import app.vtm.selection.VtmCityManager;

import app.push2.PushMessageHandler;

import language.LanguageManager;

import app.analytics.AnalyticsManager;

import app.promotion.PromoCodeController;

import clientinfo.ClientInfoManager;

import logging.ErrorLogger;

import media.MediaContentProvider;

/**
 * Declared abstract and holding only static methods, so it is used through the class name and
 * never instantiated directly.
 */
public abstract class AuthInjectors {

    /**
     * Each setter writes its own field of the presenter, so the setters can run in any order and
     * none depends on another having run first.
     */
    public static void injectAnalyticsProvider(AuthPresenter instance, AnalyticsManager injectedValue) {
        instance.analyticsProvider = injectedValue;
    }

    public static void injectApplicationProvider(AuthPresenter instance, ApplicationProvider injectedValue) {
        instance.applicationProvider = injectedValue;
    }

    /**
     * Writes the field with no null check, so passing null leaves authProvider null on the
     * presenter.
     */
    public static void injectAuthProvider(AuthPresenter instance, AuthManager injectedValue) {
        instance.authProvider = injectedValue;
    }

    public static void injectClientInfoProvider(AuthPresenter instance, ClientInfoManager injectedValue) {
        instance.clientInfoProvider = injectedValue;
    }

    public static void injectLocaleProvider(AuthPresenter instance, LanguageManager injectedValue) {
        instance.localeProvider = injectedValue;
    }

    public static void injectLogger(AuthPresenter instance, ErrorLogger injectedValue) {
        instance.logger = injectedValue;
    }

    public static void injectMediaContentProvider(AuthPresenter instance, MediaContentProvider injectedValue) {
        instance.mediaContentProvider = injectedValue;
    }

    public static void injectOrderProvider(AuthPresenter instance, OrderFacade injectedValue) {
        instance.orderProvider = injectedValue;
    }

    public static void injectPaymentProvider(AuthPresenter instance, PaymentManager injectedValue) {
            instance.paymentProvider = injectedValue;
    }

    public static void injectPromotionProvider(AuthPresenter instance, PromoCodeController injectedValue) {
        instance.promotionProvider = injectedValue;
    }

    public static void injectPushProvider(AuthPresenter instance, PushMessageHandler injectedValue) {
        instance.pushProvider = injectedValue;
    }

    /**
     * Calling a setter a second time replaces the earlier value, and nothing keeps the previous
     * reference.
     */
    public static void injectOrderTimeManager(AuthPresenter instance, OrderTimeManager injectedValue) {
        instance.orderTimeManager = injectedValue;
    }

    public static void injectTaxiCompanyProvider(AuthPresenter instance, TaxiCompanyRepository injectedValue) {
        instance.taxiCompanyProvider = injectedValue;
    }

    /**
     * Stores a VtmCityManager into vtmGroupProvider; the field name and the parameter type differ,
     * and the parameter type decides what is held.
     */
    public static void injectVtmGroupProvider(AuthPresenter instance, VtmCityManager injectedValue) {
        instance.vtmGroupProvider = injectedValue;
    }
}
