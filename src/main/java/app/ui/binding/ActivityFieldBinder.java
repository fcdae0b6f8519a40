package app.ui.binding;

import app.analytics.AnalyticsManager;
import app.canceling.CancelingRepository;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.push2.PushMessageHandler;
import requirements.RequirementsRepository;
import app.vtm.selection.VtmCityManager;
import app.ordertime.OrderTimeManager;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStatePresenter;
import company.cache.TaxiCompanyRepository;
import crew.gps.RoadEventsRepository;
import logging.ErrorLogger;
import jaldato.JaldaToRepository;

/**
 * Sets presenter fields one at a time. Parameter and method names do not match the injected types,
 * so go by the assigned field: injectNews sets cancelingRepository, injectMap sets
 * taxiCompanyRepository and injectDialogs sets analyticsManager. Each call overwrites the field,
 * so the last call wins, and null is stored as given.
 */
public abstract class ActivityFieldBinder {

    public static void injectClient(BundleSimpleStatePresenter presenter, OrderTimeManager client) {
        presenter.orderTimeManager = client;
    }

    public static void injectConfig(BundleSimpleStatePresenter presenter, VtmCityManager config) {
        presenter.vtmCityManager = config;
    }

    public static void injectDialogs(BundleSimpleStatePresenter presenter, AnalyticsManager dialogs) {
        presenter.analyticsManager = dialogs;
    }

    public static void injectFormatter(BundleSimpleStatePresenter presenter, JaldaToRepository formatter) {
        presenter.jaldaToRepository = formatter;
    }

    public static void injectLocation(BundleSimpleStatePresenter presenter, OrderFacade location) {
        presenter.orderFacade = location;
    }

    public static void injectLogger(BundleSimpleStatePresenter presenter, ErrorLogger logger) {
        presenter.errorLogger = logger;
    }

    public static void injectMap(BundleSimpleStatePresenter presenter, TaxiCompanyRepository map) {
        presenter.taxiCompanyRepository = map;
    }

    public static void injectNavigator(BundleSimpleStatePresenter presenter, DraraRexManager navigator) {
        presenter.draraRexManager = navigator;
    }

    public static void injectNews(BundleSimpleStatePresenter presenter, CancelingRepository news) {
        presenter.cancelingRepository = news;
    }

    public static void injectPreferences(BundleSimpleStatePresenter presenter, PushMessageHandler preferences) {
        presenter.pushMessageHandler = preferences;
    }

    public static void injectProvider(BundleSimpleStatePresenter presenter, ApplicationProvider provider) {
        presenter.applicationProvider = provider;
    }

    public static void injectRepository(BundleSimpleStatePresenter presenter, RoadEventsRepository repository) {
        presenter.roadEventsRepository = repository;
    }

    public static void injectRoutes(BundleSimpleStatePresenter presenter, RequirementsRepository routes) {
        presenter.requirementsRepository = routes;
    }

    public static void injectSettings(BundleSimpleStatePresenter presenter, ClientInfoManager settings) {
        presenter.clientInfoManager = settings;
    }
}
