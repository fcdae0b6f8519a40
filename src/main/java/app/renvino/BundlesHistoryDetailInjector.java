package app.renvino;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;

import com.zenrenix.obsavan.ui.renvino.BundlesHistoryPresenter;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

/**
 * Assigns dependencies straight into presenter fields. The method names do not match the field
 * they set, so go by the assigned field.
 */
public abstract class BundlesHistoryDetailInjector {

    public static void injectAddressSource(BundlesHistoryPresenter fragment, AnalyticsManager provider) {
        fragment.analyticsProvider = provider;
    }

    public static void injectLocator(BundlesHistoryPresenter detailView, ErrorLogger provider) {
        detailView.loggingProvider = provider;
    }

    public static void injectCoordinator(BundlesHistoryPresenter fragment, OrderFacade provider) {
        fragment.orderProvider = provider;
    }

    public static void injectRouter(BundlesHistoryPresenter detailView, JaldaToRepository provider) {
        detailView.jaldaToProvider = provider;
    }

    public static void injectDataSource(BundlesHistoryPresenter fragment, OrderTimeManager timeProvider) {
        fragment.timeProvider = timeProvider;
    }
}
