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

    public static void setRouter(AccountDeletePresenter instance, AnalyticsManager obj) {
        instance.analyticsProvider = obj;
    }

    public static void setApplicationProvider(AccountDeletePresenter instance, ApplicationProvider obj) {
        instance.applicationProvider = obj;
    }

    public static void setNavigator(AccountDeletePresenter instance, AuthManager obj) {
        instance.authProvider = obj;
    }

    public static void setSessionManager(AccountDeletePresenter instance, ClientInfoManager obj) {
        instance.clientProvider = obj;
    }

    public static void setRepository(AccountDeletePresenter instance, ErrorLogger obj) {
        instance.loggingProvider = obj;
    }

    public static void setAnalytics(AccountDeletePresenter instance, PaymentManager obj) {
        instance.paymentProvider = obj;
    }

    public static void setPromoController(AccountDeletePresenter instance, PromoCodeController obj) {
        instance.promotionProvider = obj;
    }

    public static void setLogger(AccountDeletePresenter instance, PushMessageHandler obj) {
        instance.pushProvider = obj;
    }

    public static void setSavedAddresses(AccountDeletePresenter instance, SavedAddressesProvider obj) {
        instance.savedAddressesProvider = obj;
    }
}
