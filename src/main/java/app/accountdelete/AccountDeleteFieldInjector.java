/*
 * Lets setup code give an AccountDeletePresenter its collaborators from outside the class through
 * nine static setters, one per dependency, with no ordering between calls and no checks on the
 * values passed.
 */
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
 * field. Every call overwrites the field's previous value.
 */
public abstract class AccountDeleteFieldInjector {

    /**
     * The field written is analyticsProvider, not one named after the setter, so trace later reads
     * by the field name.
     */
    public static void setAnalyticsManager(AccountDeletePresenter instance, AnalyticsManager analyticsProvider) {
        instance.analyticsProvider = analyticsProvider;
    }

    public static void setApplicationProvider(AccountDeletePresenter instance, ApplicationProvider applicationProvider) {
        instance.applicationProvider = applicationProvider;
    }

    /**
     * Stores the value as given; passing null leaves the presenter with a null authProvider field.
     */
    public static void setAuthManager(AccountDeletePresenter instance, AuthManager authProvider) {
        instance.authProvider = authProvider;
    }

    public static void setClientInfoManager(AccountDeletePresenter instance, ClientInfoManager clientProvider) {
        instance.clientProvider = clientProvider;
    }

    public static void setErrorLogger(AccountDeletePresenter instance, ErrorLogger loggingProvider) {
        instance.loggingProvider = loggingProvider;
    }

    public static void setPaymentManager(AccountDeletePresenter instance, PaymentManager paymentProvider) {
        instance.paymentProvider = paymentProvider;
    }

    /**
     * Writes promotionProvider, which the presenter reads to reach the shared PromoCodeController.
     */
    public static void setPromoController(AccountDeletePresenter instance, PromoCodeController promotionProvider) {
        instance.promotionProvider = promotionProvider;
    }

    public static void setPushMessageHandler(AccountDeletePresenter instance, PushMessageHandler pushProvider) {
        instance.pushProvider = pushProvider;
    }

    /**
     * Field name and setter name match here, unlike most of the other setters in this class.
     */
    public static void setSavedAddresses(AccountDeletePresenter instance, SavedAddressesProvider savedAddressesProvider) {
        instance.savedAddressesProvider = savedAddressesProvider;
    }
}
