/*
 * Static field injection for an AgreementPresenter: each setter writes one dependency directly
 * into the given presenter's field, with no checks and no return value, so the calls can come in
 * any order.
 */
package agreement;

import app.analytics.AnalyticsManager;

import logging.ErrorLogger;

import app.order.OrderFacade;

/**
 * setAnalyticsManager sets analyticsProvider, setErrorLogger sets loggingProvider and
 * setOrderFacade sets orderProvider on an AgreementPresenter.
 */
public abstract class ViewModelInjector {

    /**
     * A second call replaces the earlier value, and a null argument is stored as it is.
     */
    public static void setAnalyticsManager(AgreementPresenter target, AnalyticsManager analyticsManager) {
        target.analyticsProvider = analyticsManager;
    }

    public static void setErrorLogger(AgreementPresenter target, ErrorLogger loggingProvider) {
        target.loggingProvider = loggingProvider;
    }

    public static void setOrderFacade(AgreementPresenter target, OrderFacade orderProvider) {
        target.orderProvider = orderProvider;
    }
}
