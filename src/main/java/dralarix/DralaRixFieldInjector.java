/*
 * Wires dependencies into a DralaRixPresenter by assigning each one straight to a presenter field,
 * with one static setter per dependency. The setters do not depend on each other, so they can run
 * in any order. A dependency that is never injected leaves its field at whatever value the
 * presenter already holds. The presenter lives in another package, so every field written here
 * must stay public; making one private or renaming it breaks this class at compile time. Being
 * abstract with no instance members, the class is used only through its static methods.
 */
package dralarix;

import app.order.OrderFacade;

import app.analytics.AnalyticsManager;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

import app.payment.PaymentManager;

import crew.gps.RoadEventsRepository;

import requirements.RequirementsRepository;

import app.ordertime.OrderTimeManager;

import language.LanguageManager;

import app.sharing.DralaRixOrderManager;

import config.AuthManager;

import app.location.LocationStore;

import app.polls.PollStore;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixPresenter;

import company.cache.TaxiCompanyRepository;

import app.drararex.DraraRexManager;

import crews.CrewListManager;

import history.provider.OrdersHistoryManager;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

import media.MediaContentProvider;

/**
 * Each method writes one DralaRixPresenter field directly and overwrites any earlier value,
 * and no argument is checked for null.
 */
public abstract class DralaRixFieldInjector {
    /**
     * Writes the presenter field named analytics, not analyticsManager.
     */
    public static void injectAnalyticsManager(DralaRixPresenter dralaRixPresenter, AnalyticsManager analyticsManager) {
        dralaRixPresenter.analytics = analyticsManager;
    }
    public static void injectApplicationProvider(DralaRixPresenter dralaRixPresenter, ApplicationProvider applicationProvider) {
        dralaRixPresenter.applicationProvider = applicationProvider;
    }
    /**
     * The target field is authProvider, so the presenter sees the AuthManager under that name.
     */
    public static void injectAuthManager(DralaRixPresenter dralaRixPresenter, AuthManager authProvider) {
        dralaRixPresenter.authProvider = authProvider;
    }
    /**
     * The ClientInfoManager goes into the clientInfoProvider field.
     */
    public static void injectClientInfoManager(DralaRixPresenter dralaRixPresenter, ClientInfoManager clientInfoProvider) {
        dralaRixPresenter.clientInfoProvider = clientInfoProvider;
    }
    public static void injectDraraRexManager(DralaRixPresenter dralaRixPresenter, DraraRexManager draraRexManager) {
        dralaRixPresenter.draraRexManager = draraRexManager;
    }
    /**
     * The CrewListManager goes into the crewsProvider field.
     */
    public static void injectCrewListManager(DralaRixPresenter dralaRixPresenter, CrewListManager crewsProvider) {
        dralaRixPresenter.crewsProvider = crewsProvider;
    }
    public static void injectLanguageManager(DralaRixPresenter dralaRixPresenter, LanguageManager languageManager) {
        dralaRixPresenter.languageManager = languageManager;
    }
    public static void injectLocationStore(DralaRixPresenter dralaRixPresenter, LocationStore locationStore) {
        dralaRixPresenter.locationStore = locationStore;
    }
    /**
     * The method name says logger, but the field it sets is errorHandler, and that field holds an
     * ErrorLogger.
     */
    public static void injectLogger(DralaRixPresenter dralaRixPresenter, ErrorLogger errorHandler) {
        dralaRixPresenter.errorHandler = errorHandler;
    }
    public static void injectMediaContentProvider(DralaRixPresenter dralaRixPresenter, MediaContentProvider mediaContentProvider) {
        dralaRixPresenter.mediaContentProvider = mediaContentProvider;
    }
    public static void injectOrderFacade(DralaRixPresenter dralaRixPresenter, OrderFacade orderFacade) {
        dralaRixPresenter.orderFacade = orderFacade;
    }
    public static void injectOrdersHistoryManager(DralaRixPresenter dralaRixPresenter, OrdersHistoryManager ordersHistoryManager) {
        dralaRixPresenter.ordersHistoryManager = ordersHistoryManager;
    }
    public static void injectPaymentManager(DralaRixPresenter dralaRixPresenter, PaymentManager paymentManager) {
        dralaRixPresenter.paymentManager = paymentManager;
    }
    /**
     * The PollStore goes into the pollsProvider field.
     */
    public static void injectPollStore(DralaRixPresenter dralaRixPresenter, PollStore pollsProvider) {
        dralaRixPresenter.pollsProvider = pollsProvider;
    }
    public static void injectRequirementsRepository(DralaRixPresenter dralaRixPresenter, RequirementsRepository requirementsRepository) {
        dralaRixPresenter.requirementsRepository = requirementsRepository;
    }
    public static void injectRoadEventsRepository(DralaRixPresenter dralaRixPresenter, RoadEventsRepository roadEventsRepository) {
        dralaRixPresenter.roadEventsRepository = roadEventsRepository;
    }
    /**
     * The JaldaToRepository goes into the jaldaToProvider field.
     */
    public static void injectJaldaToRepository(DralaRixPresenter dralaRixPresenter, JaldaToRepository jaldaToProvider) {
        dralaRixPresenter.jaldaToProvider = jaldaToProvider;
    }
    public static void injectTaxiCompanyRepository(DralaRixPresenter dralaRixPresenter, TaxiCompanyRepository taxiCompanyRepository) {
        dralaRixPresenter.taxiCompanyRepository = taxiCompanyRepository;
    }
    public static void injectOrderTimeManager(DralaRixPresenter dralaRixPresenter, OrderTimeManager orderTimeManager) {
        dralaRixPresenter.orderTimeManager = orderTimeManager;
    }
    /**
     * The DralaRixOrderManager goes into the presenter's interactor field, so searching for an
     * ordersManager field finds nothing.
     */
    public static void injectOrdersManager(DralaRixPresenter dralaRixPresenter, DralaRixOrderManager orderManager) {
        dralaRixPresenter.interactor = orderManager;
    }
    public static void injectVtmCityManager(DralaRixPresenter dralaRixPresenter, VtmCityManager vtmCityManager) {
        dralaRixPresenter.vtmCityManager = vtmCityManager;
    }
}
