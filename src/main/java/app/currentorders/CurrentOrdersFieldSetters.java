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
 * Static setters that put dependencies into CurrentOrdersPresenter fields. Method names do not
 * match the fields they set: setRouter sets orderProvider, setCrewProvider sets routesProvider and
 * setOrdersRepository sets spTransportProvider. Go by the parameter type. Each setter overwrites
 * the field with no null check.
 */
public abstract class CurrentOrdersFieldSetters {
    public static void setOrderSender(CurrentOrdersPresenter target, RequirementsRepository requirementsProvider) {
        target.requirementsProvider = requirementsProvider;
    }

    public static void setUnitPrices(CurrentOrdersPresenter target, AnalyticsManager analyticsProvider) {
        target.analyticsProvider = analyticsProvider;
    }

    public static void setOrdersCache(CurrentOrdersPresenter target, OrderTimeManager timeProvider) {
        target.timeProvider = timeProvider;
    }

    public static void setPreferences(CurrentOrdersPresenter target, DraraRexManager draraRexProvider) {
        target.draraRexProvider = draraRexProvider;
    }

    public static void setBundlesStore(CurrentOrdersPresenter target, DralaRixOrderManager dralaRixProvider) {
        target.dralaRixProvider = dralaRixProvider;
    }

    public static void setResourcesHelper(CurrentOrdersPresenter target, PaymentManager paymentProvider) {
        target.paymentProvider = paymentProvider;
    }

    public static void setQueryHelper(CurrentOrdersPresenter target, ClientInfoManager clientInfoProvider) {
        target.clientInfoProvider = clientInfoProvider;
    }

    public static void setLogger(CurrentOrdersPresenter target, ErrorLogger loggingProvider) {
        target.loggingProvider = loggingProvider;
    }

    public static void setCrewProvider(CurrentOrdersPresenter target, RoutesState routesProvider) {
        target.routesProvider = routesProvider;
    }

    public static void setApplicationProvider(CurrentOrdersPresenter target, ApplicationProvider applicationProvider) {
        target.applicationProvider = applicationProvider;
    }

    public static void setRouter(CurrentOrdersPresenter target, OrderFacade orderProvider) {
        target.orderProvider = orderProvider;
    }

    public static void setOrdersRepository(CurrentOrdersPresenter target, JaldaToRepository spTransportProvider) {
        target.spTransportProvider = spTransportProvider;
    }
}
