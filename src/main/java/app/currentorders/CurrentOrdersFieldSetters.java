/*
 * Assigns collaborators into the fields of a CurrentOrdersPresenter one at a time, taking the
 * presenter as an argument and keeping no state of its own. The presenter sits in another package,
 * so each field written here must be public. The setters are independent, so any call order works,
 * and a second call for the same field replaces the first value.
 */
package app.currentorders;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import requirements.RequirementsRepository;
import app.routes.RoutesState;
import app.sharing.DralaRixOrderManager;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersPresenter;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

/**
 * Static setters that put dependencies into CurrentOrdersPresenter fields. Each setter overwrites
 * the field with no null check.
 */
public abstract class CurrentOrdersFieldSetters {
    /**
     * Writes to requirementsProvider, so the presenter field does not share the repository's type
     * name.
     */
    public static void setRequirementsRepository(CurrentOrdersPresenter target, RequirementsRepository requirementsProvider) {
        target.requirementsProvider = requirementsProvider;
    }

    public static void setAnalyticsManager(CurrentOrdersPresenter target, AnalyticsManager analyticsProvider) {
        target.analyticsProvider = analyticsProvider;
    }

    public static void setOrderTimeManager(CurrentOrdersPresenter target, OrderTimeManager timeProvider) {
        target.timeProvider = timeProvider;
    }

    /**
     * As with several setters here, a Manager type is stored in a field named Provider, in this
     * case draraRexProvider.
     */
    public static void setDraraRexManager(CurrentOrdersPresenter target, DraraRexManager draraRexProvider) {
        target.draraRexProvider = draraRexProvider;
    }

    public static void setDralaRixOrderManager(CurrentOrdersPresenter target, DralaRixOrderManager dralaRixProvider) {
        target.dralaRixProvider = dralaRixProvider;
    }

    public static void setPaymentManager(CurrentOrdersPresenter target, PaymentManager paymentProvider) {
        target.paymentProvider = paymentProvider;
    }

    public static void setClientInfoManager(CurrentOrdersPresenter target, ClientInfoManager clientInfoProvider) {
        target.clientInfoProvider = clientInfoProvider;
    }

    /**
     * The ErrorLogger is stored in loggingProvider.
     */
    public static void setLogger(CurrentOrdersPresenter target, ErrorLogger loggingProvider) {
        target.loggingProvider = loggingProvider;
    }

    public static void setRoutesState(CurrentOrdersPresenter target, RoutesState routesProvider) {
        target.routesProvider = routesProvider;
    }

    public static void setApplicationProvider(CurrentOrdersPresenter target, ApplicationProvider applicationProvider) {
        target.applicationProvider = applicationProvider;
    }

    public static void setOrderFacade(CurrentOrdersPresenter target, OrderFacade orderProvider) {
        target.orderProvider = orderProvider;
    }

    /**
     * The JaldaToRepository is stored as spTransportProvider, a field name unrelated to its type,
     * which matters when searching the presenter for its uses.
     */
    public static void setJaldaToRepository(CurrentOrdersPresenter target, JaldaToRepository spTransportProvider) {
        target.spTransportProvider = spTransportProvider;
    }
}
