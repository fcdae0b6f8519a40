package app.orders_history.ui;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import requirements.RequirementsRepository;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryPresenter;

import crews.CrewListManager;

import history.provider.OrdersHistoryManager;

import logging.ErrorLogger;

import media.MediaContentProvider;

import jaldato.JaldaToRepository;

/**
 * Static setters for OrdersHistoryPresenter fields. Method names do not describe what they set.
 * For example, setHistoryView sets errorReporter from an ErrorLogger, setHistoryRouterProvider
 * sets appSettings from an OrderFacade, and setHistoryDataSource sets itemList from a
 * MediaContentProvider. Go by the parameter type.
 */
public abstract class OrdersHistoryFieldSetters {
    public static void setHistoryModel(OrdersHistoryPresenter target, AnalyticsManager analytics) {
        target.analytics = analytics;
    }

    public static void setHistoryCache(OrdersHistoryPresenter target, OrderTimeManager clientInfoProvider2) {
        target.clientInfoProvider2 = clientInfoProvider2;
    }

    public static void setHistoryPreferences(OrdersHistoryPresenter target, DraraRexManager draraRexProvider) {
        target.draraRexProvider = draraRexProvider;
    }

    public static void setHistoryFilter(OrdersHistoryPresenter target, OrdersHistoryManager ordersHistoryProvider) {
        target.ordersHistoryProvider = ordersHistoryProvider;
    }

    public static void setHistoryResources(OrdersHistoryPresenter target, PaymentManager paymentProvider) {
        target.paymentProvider = paymentProvider;
    }

    public static void setSavedAddresses(OrdersHistoryPresenter target, SavedAddressesProvider savedAddressesProvider) {
        target.savedAddressesProvider = savedAddressesProvider;
    }

    public static void setHistoryRepository(OrdersHistoryPresenter target, JaldaToRepository addressHistory) {
        target.addressHistory = addressHistory;
    }

    public static void setHistoryRouter(OrdersHistoryPresenter target, ClientInfoManager clientInfoProvider) {
        target.clientInfoProvider = clientInfoProvider;
    }

    public static void setHistoryTracker(OrdersHistoryPresenter target, CrewListManager crewRepository) {
        target.crewRepository = crewRepository;
    }

    public static void setHistoryOrderSender(OrdersHistoryPresenter target, RequirementsRepository driverState) {
        target.driverState = driverState;
    }

    public static void setHistoryDataSource(OrdersHistoryPresenter target, MediaContentProvider itemList) {
        target.itemList = itemList;
    }

    public static void setHistoryView(OrdersHistoryPresenter target, ErrorLogger errorReporter) {
        target.errorReporter = errorReporter;
    }

    public static void setHistoryRouterProvider(OrdersHistoryPresenter target, OrderFacade appSettings) {
        target.appSettings = appSettings;
    }
}
