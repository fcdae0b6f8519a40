/*
 * Static setters that write an error logger, an analytics manager and a payment manager into an
 * AddCardPresenter's provider fields. Each call overwrites its field directly, so the last call
 * for a field wins.
 */
package app.addcard;

import app.analytics.AnalyticsManager;
import app.payment.PaymentManager;
import com.zenrenix.obsavan.ui.add_card.AddCardPresenter;
import logging.ErrorLogger;

public abstract class AddCardFieldInjector {
    public static void injectLogger(AddCardPresenter presenter, ErrorLogger errorLogger) {
        presenter.loggingProvider = errorLogger;
    }

    public static void injectAnalyticsManager(AddCardPresenter presenter, AnalyticsManager manager) {
        presenter.analyticsProvider = manager;
    }

    public static void injectPaymentManager(AddCardPresenter presenter, PaymentManager paymentManager) {
        presenter.paymentProvider = paymentManager;
    }

}
