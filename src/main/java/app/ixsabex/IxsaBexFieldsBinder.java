/*
 * Static setters that hand collaborators to an IxsaBexPresenter by writing its fields directly, so
 * the presenter must be non-null when they run.
 */
package app.ixsabex;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.ui.funds_filling.IxsaBexPresenter;

import logging.ErrorLogger;

/**
 * Each method assigns exactly one presenter provider field.
 */
public abstract class IxsaBexFieldsBinder {

    /**
     * The target field names differ from the parameter types: the client info, error logger,
     * analytics, order and payment objects go into clientInfoProvider, loggingProvider,
     * analyticsProvider, orderProvider and paymentProvider.
     */
    public static void setClientInfoManager(IxsaBexPresenter presenter, ClientInfoManager clientInfoManager) {
        presenter.clientInfoProvider = clientInfoManager;
    }

    public static void setErrorLogger(IxsaBexPresenter presenter, ErrorLogger errorLogger) {
        presenter.loggingProvider = errorLogger;
    }

    public static void setAnalyticsManager(IxsaBexPresenter presenter, AnalyticsManager analyticsManager) {
        presenter.analyticsProvider = analyticsManager;
    }

    public static void setOrderFacade(IxsaBexPresenter presenter, OrderFacade orderFacade) {
        presenter.orderProvider = orderFacade;
    }

    public static void setPaymentManager(IxsaBexPresenter presenter, PaymentManager paymentManager) {
        presenter.paymentProvider = paymentManager;
    }
}
