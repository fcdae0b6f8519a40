package agreement;

import app.analytics.AnalyticsManager;

import logging.ErrorLogger;

import app.order.OrderFacade;

/**
 * setModel sets analyticsProvider, setPresenter sets loggingProvider and setRouter sets
 * orderProvider on an AgreementPresenter.
 */
public abstract class ViewModelInjector {

    public static void setModel(AgreementPresenter target, AnalyticsManager analyticsManager) {
        target.analyticsProvider = analyticsManager;
    }

    public static void setPresenter(AgreementPresenter target, ErrorLogger loggingProvider) {
        target.loggingProvider = loggingProvider;
    }

    public static void setRouter(AgreementPresenter target, OrderFacade orderProvider) {
        target.orderProvider = orderProvider;
    }
}
