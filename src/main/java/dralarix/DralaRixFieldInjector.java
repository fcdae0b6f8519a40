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
 * and no argument is checked for null. Method names do not tell which field is set, and several
 * field names differ from the type they hold. Match by parameter type and assigned field, not by
 * method name.
 */
public abstract class DralaRixFieldInjector {
    public static void injectCrewPresenter(DralaRixPresenter dralaRixPresenter, AnalyticsManager presenter) {
        dralaRixPresenter.analytics = presenter;
    }
    public static void injectProvider(DralaRixPresenter dralaRixPresenter, ApplicationProvider applicationProvider) {
        dralaRixPresenter.applicationProvider = applicationProvider;
    }
    public static void injectSession(DralaRixPresenter dralaRixPresenter, AuthManager authProvider) {
        dralaRixPresenter.authProvider = authProvider;
    }
    public static void injectNavigator(DralaRixPresenter dralaRixPresenter, ClientInfoManager clientInfoProvider) {
        dralaRixPresenter.clientInfoProvider = clientInfoProvider;
    }
    /**
     * The DraraRexManager is stored in cameraPresenter.
     */
    public static void injectRepository(DralaRixPresenter dralaRixPresenter, DraraRexManager cameraPresenter) {
        dralaRixPresenter.cameraPresenter = cameraPresenter;
    }
    public static void injectService(DralaRixPresenter dralaRixPresenter, CrewListManager crewsProvider) {
        dralaRixPresenter.crewsProvider = crewsProvider;
    }
    public static void injectInteractor(DralaRixPresenter dralaRixPresenter, LanguageManager resourceProvider) {
        dralaRixPresenter.resourceProvider = resourceProvider;
    }
    public static void injectMapper(DralaRixPresenter dralaRixPresenter, LocationStore locationProvider2) {
        dralaRixPresenter.locationProvider2 = locationProvider2;
    }
    public static void injectLogger(DralaRixPresenter dralaRixPresenter, ErrorLogger errorHandler) {
        dralaRixPresenter.errorHandler = errorHandler;
    }
    /**
     * The MediaContentProvider is stored in cameraController.
     */
    public static void injectStorage(DralaRixPresenter dralaRixPresenter, MediaContentProvider cameraController) {
        dralaRixPresenter.cameraController = cameraController;
    }
    public static void injectSettings(DralaRixPresenter dralaRixPresenter, OrderFacade settings) {
        dralaRixPresenter.settings = settings;
    }
    /**
     * injectTimer sets orderHelper to the OrdersHistoryManager.
     */
    public static void injectTimer(DralaRixPresenter dralaRixPresenter, OrdersHistoryManager orderHelper) {
        dralaRixPresenter.orderHelper = orderHelper;
    }
    public static void injectResources(DralaRixPresenter dralaRixPresenter, PaymentManager mapLayers) {
        dralaRixPresenter.mapLayers = mapLayers;
    }
    public static void injectBus(DralaRixPresenter dralaRixPresenter, PollStore pollsProvider) {
        dralaRixPresenter.pollsProvider = pollsProvider;
    }
    public static void injectPreferences(DralaRixPresenter dralaRixPresenter, RequirementsRepository photoStorage) {
        dralaRixPresenter.photoStorage = photoStorage;
    }
    public static void injectFormatter(DralaRixPresenter dralaRixPresenter, RoadEventsRepository orderRepository) {
        dralaRixPresenter.orderRepository = orderRepository;
    }
    public static void injectMapHelper(DralaRixPresenter dralaRixPresenter, JaldaToRepository jaldaToProvider) {
        dralaRixPresenter.jaldaToProvider = jaldaToProvider;
    }
    public static void injectPriceCalculator(DralaRixPresenter dralaRixPresenter, TaxiCompanyRepository geoCache) {
        dralaRixPresenter.geoCache = geoCache;
    }
    /**
     * locationProvider holds the OrderTimeManager, while locationProvider2, set by injectMapper,
     * holds the LocationStore.
     */
    public static void injectClock(DralaRixPresenter dralaRixPresenter, OrderTimeManager locationProvider) {
        dralaRixPresenter.locationProvider = locationProvider;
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
    public static void injectConfig(DralaRixPresenter dralaRixPresenter, VtmCityManager locationTracker) {
        dralaRixPresenter.locationTracker = locationTracker;
    }
}
