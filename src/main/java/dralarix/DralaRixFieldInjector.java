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
 * and no argument is checked for null. Several field names differ from the type they hold.
 */
public abstract class DralaRixFieldInjector {
    public static void injectAnalyticsManager(DralaRixPresenter dralaRixPresenter, AnalyticsManager analyticsManager) {
        dralaRixPresenter.analytics = analyticsManager;
    }
    public static void injectApplicationProvider(DralaRixPresenter dralaRixPresenter, ApplicationProvider applicationProvider) {
        dralaRixPresenter.applicationProvider = applicationProvider;
    }
    public static void injectAuthManager(DralaRixPresenter dralaRixPresenter, AuthManager authProvider) {
        dralaRixPresenter.authProvider = authProvider;
    }
    public static void injectClientInfoManager(DralaRixPresenter dralaRixPresenter, ClientInfoManager clientInfoProvider) {
        dralaRixPresenter.clientInfoProvider = clientInfoProvider;
    }
    /**
     * The DraraRexManager is stored in cameraPresenter.
     */
    public static void injectDraraRexManager(DralaRixPresenter dralaRixPresenter, DraraRexManager draraRexManager) {
        dralaRixPresenter.cameraPresenter = draraRexManager;
    }
    public static void injectCrewListManager(DralaRixPresenter dralaRixPresenter, CrewListManager crewsProvider) {
        dralaRixPresenter.crewsProvider = crewsProvider;
    }
    public static void injectLanguageManager(DralaRixPresenter dralaRixPresenter, LanguageManager languageManager) {
        dralaRixPresenter.resourceProvider = languageManager;
    }
    public static void injectLocationStore(DralaRixPresenter dralaRixPresenter, LocationStore locationProvider2) {
        dralaRixPresenter.locationProvider2 = locationProvider2;
    }
    public static void injectLogger(DralaRixPresenter dralaRixPresenter, ErrorLogger errorHandler) {
        dralaRixPresenter.errorHandler = errorHandler;
    }
    /**
     * The MediaContentProvider is stored in cameraController.
     */
    public static void injectMediaContentProvider(DralaRixPresenter dralaRixPresenter, MediaContentProvider mediaContentProvider) {
        dralaRixPresenter.cameraController = mediaContentProvider;
    }
    public static void injectOrderFacade(DralaRixPresenter dralaRixPresenter, OrderFacade orderFacade) {
        dralaRixPresenter.settings = orderFacade;
    }
    /**
     * The OrdersHistoryManager is stored in orderHelper.
     */
    public static void injectOrdersHistoryManager(DralaRixPresenter dralaRixPresenter, OrdersHistoryManager ordersHistoryManager) {
        dralaRixPresenter.orderHelper = ordersHistoryManager;
    }
    public static void injectPaymentManager(DralaRixPresenter dralaRixPresenter, PaymentManager paymentManager) {
        dralaRixPresenter.mapLayers = paymentManager;
    }
    public static void injectPollStore(DralaRixPresenter dralaRixPresenter, PollStore pollsProvider) {
        dralaRixPresenter.pollsProvider = pollsProvider;
    }
    public static void injectRequirementsRepository(DralaRixPresenter dralaRixPresenter, RequirementsRepository requirementsRepository) {
        dralaRixPresenter.photoStorage = requirementsRepository;
    }
    public static void injectRoadEventsRepository(DralaRixPresenter dralaRixPresenter, RoadEventsRepository roadEventsRepository) {
        dralaRixPresenter.orderRepository = roadEventsRepository;
    }
    public static void injectJaldaToRepository(DralaRixPresenter dralaRixPresenter, JaldaToRepository jaldaToProvider) {
        dralaRixPresenter.jaldaToProvider = jaldaToProvider;
    }
    public static void injectTaxiCompanyRepository(DralaRixPresenter dralaRixPresenter, TaxiCompanyRepository taxiCompanyRepository) {
        dralaRixPresenter.geoCache = taxiCompanyRepository;
    }
    /**
     * locationProvider holds the OrderTimeManager, while locationProvider2, set by
     * injectLocationStore, holds the LocationStore.
     */
    public static void injectOrderTimeManager(DralaRixPresenter dralaRixPresenter, OrderTimeManager orderTimeManager) {
        dralaRixPresenter.locationProvider = orderTimeManager;
    }
    /**
     * This fills interactor, not a field named orderManager.
     */
    public static void injectOrdersManager(DralaRixPresenter dralaRixPresenter, DralaRixOrderManager orderManager) {
        dralaRixPresenter.interactor = orderManager;
    }
    /**
     * The VtmCityManager is stored in locationTracker.
     */
    public static void injectVtmCityManager(DralaRixPresenter dralaRixPresenter, VtmCityManager vtmCityManager) {
        dralaRixPresenter.locationTracker = vtmCityManager;
    }
}
