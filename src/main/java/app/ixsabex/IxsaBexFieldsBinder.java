package app.ixsabex;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.ui.funds_filling.IxsaBexPresenter;

import logging.ErrorLogger;

/**
 * Each method assigns exactly one presenter provider field. Go by the body, not the method name:
 * setFormData sets clientInfoProvider, and setStatusListener sets paymentProvider.
 */
public abstract class IxsaBexFieldsBinder {

    public static void setFormData(IxsaBexPresenter presenter, ClientInfoManager clientInfoManager) {
        presenter.clientInfoProvider = clientInfoManager;
    }

    public static void setPaymentCallback(IxsaBexPresenter presenter, ErrorLogger errorLogger) {
        presenter.loggingProvider = errorLogger;
    }

    public static void setPaymentSource(IxsaBexPresenter presenter, AnalyticsManager analyticsManager) {
        presenter.analyticsProvider = analyticsManager;
    }

    public static void setResultListener(IxsaBexPresenter presenter, OrderFacade orderFacade) {
        presenter.orderProvider = orderFacade;
    }

    public static void setStatusListener(IxsaBexPresenter presenter, PaymentManager paymentManager) {
        presenter.paymentProvider = paymentManager;
    }
}
