/*
 * Places collaborators straight into a BalanceDetailAdapter's fields through static setters, so
 * the adapter does not build them itself. Each setter overwrites its field with no null check. A
 * LanguageManager lands in localeProvider, an ErrorLogger in loggingProvider and a PaymentManager
 * in paymentProvider.
 */
package app.balance;

import android.content.Context;

import com.zenrenix.obsavan.ui.balance_detail.adapters.BalanceDetailAdapter;

import app.payment.PaymentManager;

import language.LanguageManager;

import logging.ErrorLogger;

public abstract class BalanceDetailAdapterInjector {

    public static void setContext(BalanceDetailAdapter instance, Context context) {
        instance.context = context;
    }

    public static void setLanguageManager(BalanceDetailAdapter instance, LanguageManager languageManager) {
        instance.localeProvider = languageManager;
    }

    public static void setErrorLogger(BalanceDetailAdapter instance, ErrorLogger errorLogger) {
        instance.loggingProvider = errorLogger;
    }

    public static void setPaymentManager(BalanceDetailAdapter instance, PaymentManager paymentManager) {
        instance.paymentProvider = paymentManager;
    }
}
