package app.accountdelete;

import app.analytics.AnalyticsManager;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.account_delete.AccountDeletePresenter;

import app.payment.PaymentManager;

import config.AuthManager;

import clientinfo.ClientInfoManager;

import app.push2.PushMessageHandler;

import logging.ErrorLogger;

import app.promotion.PromoCodeController;

/**
 * Static setters for the dependency fields of AccountDeletePresenter. Each writes exactly one
 * field, picked by its parameter type rather than its name. For example, setRouter stores the
 * AnalyticsManager, setAnalytics the PaymentManager, setRepository the ErrorLogger and setLogger
 * the PushMessageHandler. Every call overwrites the field's previous value.
 */
public abstract class AccountDeleteFieldInjector {

    public static void setRouter(AccountDeletePresenter instance, AnalyticsManager analyticsProvider) {
        instance.analyticsProvider = analyticsProvider;
    }

    public static void setApplicationProvider(AccountDeletePresenter instance, ApplicationProvider applicationProvider) {
        instance.applicationProvider = applicationProvider;
    }

    public static void setNavigator(AccountDeletePresenter instance, AuthManager authProvider) {
        instance.authProvider = authProvider;
    }

    public static void setSessionManager(AccountDeletePresenter instance, ClientInfoManager clientProvider) {
        instance.clientProvider = clientProvider;
    }

    public static void setRepository(AccountDeletePresenter instance, ErrorLogger loggingProvider) {
        instance.loggingProvider = loggingProvider;
    }

    public static void setAnalytics(AccountDeletePresenter instance, PaymentManager paymentProvider) {
        instance.paymentProvider = paymentProvider;
    }

    public static void setPromoController(AccountDeletePresenter instance, PromoCodeController promotionProvider) {
        instance.promotionProvider = promotionProvider;
    }

    public static void setLogger(AccountDeletePresenter instance, PushMessageHandler pushProvider) {
        instance.pushProvider = pushProvider;
    }

    public static void setSavedAddresses(AccountDeletePresenter instance, SavedAddressesProvider savedAddressesProvider) {
        instance.savedAddressesProvider = savedAddressesProvider;
    }
}
