/*
 * Assigns each of thirteen collaborators to a field of an OrdersHistoryPresenter, taking the
 * presenter as an argument and keeping no state of its own. The fields must be public because the
 * presenter lives in another package. The calls are independent and may come in any order;
 * repeating a call replaces the earlier value.
 */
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
 * Static setters for OrdersHistoryPresenter fields, each named after the type it takes.
 */
public abstract class OrdersHistoryFieldSetters {
    public static void setAnalyticsManager(OrdersHistoryPresenter target, AnalyticsManager analytics) {
        target.analytics = analytics;
    }

    public static void setOrderTimeManager(OrdersHistoryPresenter target, OrderTimeManager orderTimeManager) {
        target.orderTimeManager = orderTimeManager;
    }

    /**
     * The Manager type is stored in draraRexProvider; several setters here likewise store into a
     * field whose name differs from the type.
     */
    public static void setDraraRexManager(OrdersHistoryPresenter target, DraraRexManager draraRexProvider) {
        target.draraRexProvider = draraRexProvider;
    }

    /**
     * The OrdersHistoryManager is stored as ordersHistoryProvider.
     */
    public static void setOrdersHistoryManager(OrdersHistoryPresenter target, OrdersHistoryManager ordersHistoryProvider) {
        target.ordersHistoryProvider = ordersHistoryProvider;
    }

    /**
     * PaymentManager is stored in paymentProvider.
     */
    public static void setPaymentManager(OrdersHistoryPresenter target, PaymentManager paymentProvider) {
        target.paymentProvider = paymentProvider;
    }

    /**
     * The method name drops Provider from the type, unlike most setters in this class.
     */
    public static void setSavedAddresses(OrdersHistoryPresenter target, SavedAddressesProvider savedAddressesProvider) {
        target.savedAddressesProvider = savedAddressesProvider;
    }

    public static void setJaldaToRepository(OrdersHistoryPresenter target, JaldaToRepository jaldaToRepository) {
        target.jaldaToRepository = jaldaToRepository;
    }

    /**
     * ClientInfoManager is stored in clientInfoProvider.
     */
    public static void setClientInfoManager(OrdersHistoryPresenter target, ClientInfoManager clientInfoProvider) {
        target.clientInfoProvider = clientInfoProvider;
    }

    /**
     * A CrewListManager is stored under crewRepository, so the field and type names differ.
     */
    public static void setCrewListManager(OrdersHistoryPresenter target, CrewListManager crewRepository) {
        target.crewRepository = crewRepository;
    }

    public static void setRequirementsRepository(OrdersHistoryPresenter target, RequirementsRepository requirementsRepository) {
        target.requirementsRepository = requirementsRepository;
    }

    public static void setMediaContentProvider(OrdersHistoryPresenter target, MediaContentProvider mediaContentProvider) {
        target.mediaContentProvider = mediaContentProvider;
    }

    /**
     * The ErrorLogger is kept in errorReporter.
     */
    public static void setErrorLogger(OrdersHistoryPresenter target, ErrorLogger errorReporter) {
        target.errorReporter = errorReporter;
    }

    public static void setOrderFacade(OrdersHistoryPresenter target, OrderFacade orderFacade) {
        target.orderFacade = orderFacade;
    }
}
