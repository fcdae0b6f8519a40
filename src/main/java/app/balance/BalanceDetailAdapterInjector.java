package app.balance;

import android.content.Context;

import com.zenrenix.obsavan.ui.balance_detail.adapters.BalanceDetailAdapter;

import app.payment.PaymentManager;

import language.LanguageManager;

import logging.ErrorLogger;

/**
 * Static setters that write dependencies straight into BalanceDetailAdapter fields. Each
 * overwrites the previous value and does not check for null.
 */
public abstract class BalanceDetailAdapterInjector {

    public static void setContext(BalanceDetailAdapter instance, Context context) {
        instance.context = context;
    }

    public static void setDataSource(BalanceDetailAdapter instance, LanguageManager dataSource) {
        instance.localeProvider = dataSource;
    }

    public static void setController(BalanceDetailAdapter instance, ErrorLogger controller) {
        instance.loggingProvider = controller;
    }

    public static void setDelegate(BalanceDetailAdapter instance, PaymentManager delegate) {
        instance.paymentProvider = delegate;
    }
}
