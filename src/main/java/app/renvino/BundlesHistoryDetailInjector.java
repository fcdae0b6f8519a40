/*
 * Static setters write each collaborator straight into the matching field of a
 * BundlesHistoryPresenter. There is one setter per dependency, and each touches a different field,
 * so they can be called in any order. Nothing checks the arguments, so passing null simply leaves
 * that field null. The class keeps no state of its own.
 */
package app.renvino;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;

import com.zenrenix.obsavan.ui.renvino.BundlesHistoryPresenter;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

/**
 * Assigns dependencies straight into presenter fields.
 */
public abstract class BundlesHistoryDetailInjector {

    public static void injectAnalyticsManager(BundlesHistoryPresenter presenter, AnalyticsManager provider) {
        presenter.analyticsProvider = provider;
    }

    public static void injectErrorLogger(BundlesHistoryPresenter presenter, ErrorLogger provider) {
        presenter.loggingProvider = provider;
    }

    public static void injectOrderFacade(BundlesHistoryPresenter presenter, OrderFacade provider) {
        presenter.orderProvider = provider;
    }

    public static void injectJaldaToRepository(BundlesHistoryPresenter presenter, JaldaToRepository provider) {
        presenter.jaldaToProvider = provider;
    }

    public static void injectOrderTimeManager(BundlesHistoryPresenter presenter, OrderTimeManager timeProvider) {
        presenter.timeProvider = timeProvider;
    }
}
