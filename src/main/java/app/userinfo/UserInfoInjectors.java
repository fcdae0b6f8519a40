/*
 * Static setters that write collaborators into fields of a UserInfoPresenter, one assignment per
 * method. Each takes the presenter and a value and stores the value directly in the matching
 * field, with no validation and no return value. The setters touch separate fields, so a caller
 * may run them in any order before the presenter reads those fields.
 */
package app.userinfo;

import app.order.OrderFacade;

import app.analytics.AnalyticsManager;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.user_info.UserInfoPresenter;

import app.payment.PaymentManager;

import config.AuthManager;

import app.promotion.PromoCodeController;

import clientinfo.ClientInfoManager;

import app.push2.PushMessageHandler;

import app.vtm.selection.VtmCityManager;

import logging.ErrorLogger;

/**
 * Abstract with only static members, so it is reached through the class name rather than
 * instantiated.
 */
public abstract class UserInfoInjectors {

    public static void injectAnalyticsProvider(UserInfoPresenter instance, AnalyticsManager injectedValue) {
        instance.analyticsProvider = injectedValue;
    }

    public static void injectApplicationProvider(UserInfoPresenter instance, ApplicationProvider injectedValue) {
        instance.applicationProvider = injectedValue;
    }

    public static void injectAuthProvider(UserInfoPresenter instance, AuthManager injectedValue) {
        instance.authProvider = injectedValue;
    }

    /**
     * A setter called twice replaces the earlier value, and a null argument is stored as null.
     */
    public static void injectClientProvider(UserInfoPresenter instance, ClientInfoManager injectedValue) {
        instance.clientProvider = injectedValue;
    }

    public static void injectLoggingProvider(UserInfoPresenter instance, ErrorLogger injectedValue) {
        instance.loggingProvider = injectedValue;
    }

    public static void injectOrderProvider(UserInfoPresenter instance, OrderFacade injectedValue) {
        instance.orderProvider = injectedValue;
    }

    public static void injectPaymentProvider(UserInfoPresenter instance, PaymentManager injectedValue) {
        instance.paymentProvider = injectedValue;
    }

    public static void injectPromotionProvider(UserInfoPresenter instance, PromoCodeController injectedValue) {
        instance.promotionProvider = injectedValue;
    }

    public static void injectPushProvider(UserInfoPresenter instance, PushMessageHandler injectedValue) {
        instance.pushProvider = injectedValue;
    }

    public static void injectSavedAddressesProvider(UserInfoPresenter instance, SavedAddressesProvider injectedValue) {
        instance.savedAddressesProvider = injectedValue;
    }

    /**
     * Stores a VtmCityManager into vtmGroupProvider; the field name and the parameter type differ,
     * and the parameter type decides what is held.
     */
    public static void injectVtmGroupProvider(UserInfoPresenter instance, VtmCityManager injectedValue) {
        instance.vtmGroupProvider = injectedValue;
    }

}
