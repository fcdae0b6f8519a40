/*
 * Fills the collaborator fields of a BundleSimpleStatePresenter through static setters, one field
 * per method. Each method writes its argument straight into a presenter field, so the presenter
 * has a collaborator only after the caller has run the matching setter. The setters share no state
 * beyond the presenter passed in and may run in any order. Because this class sits in another
 * package, each target field has to stay public, and making any of them private breaks compilation
 * here.
 */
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
 * Sets presenter fields one at a time. Each call overwrites the field, so the last call wins, and
 * null is stored as given.
 */
public abstract class ActivityFieldBinder {

    /**
     * Holds no instance state, so it can be called on any presenter at any time, including again
     * to replace a manager.
     */
    public static void injectOrderTimeManager(BundleSimpleStatePresenter presenter, OrderTimeManager orderTimeManager) {
        presenter.orderTimeManager = orderTimeManager;
    }

    public static void injectVtmCityManager(BundleSimpleStatePresenter presenter, VtmCityManager vtmCityManager) {
        presenter.vtmCityManager = vtmCityManager;
    }

    public static void injectAnalyticsManager(BundleSimpleStatePresenter presenter, AnalyticsManager analyticsManager) {
        presenter.analyticsManager = analyticsManager;
    }

    public static void injectJaldaToRepository(BundleSimpleStatePresenter presenter, JaldaToRepository jaldaToRepository) {
        presenter.jaldaToRepository = jaldaToRepository;
    }

    public static void injectOrderFacade(BundleSimpleStatePresenter presenter, OrderFacade orderFacade) {
        presenter.orderFacade = orderFacade;
    }

    /**
     * The ErrorLogger is stored in the field errorLogger, whose name differs from this method's
     * name.
     */
    public static void injectLogger(BundleSimpleStatePresenter presenter, ErrorLogger logger) {
        presenter.errorLogger = logger;
    }

    public static void injectTaxiCompanyRepository(BundleSimpleStatePresenter presenter, TaxiCompanyRepository taxiCompanyRepository) {
        presenter.taxiCompanyRepository = taxiCompanyRepository;
    }

    public static void injectDraraRexManager(BundleSimpleStatePresenter presenter, DraraRexManager draraRexManager) {
        presenter.draraRexManager = draraRexManager;
    }

    public static void injectCancelingRepository(BundleSimpleStatePresenter presenter, CancelingRepository cancelingRepository) {
        presenter.cancelingRepository = cancelingRepository;
    }

    /**
     * Whatever PushMessageHandler instance the caller passes is stored; nothing here forces it to
     * match PushMessageHandler.getInstance().
     */
    public static void injectPushMessageHandler(BundleSimpleStatePresenter presenter, PushMessageHandler pushMessageHandler) {
        presenter.pushMessageHandler = pushMessageHandler;
    }

    public static void injectApplicationProvider(BundleSimpleStatePresenter presenter, ApplicationProvider applicationProvider) {
        presenter.applicationProvider = applicationProvider;
    }

    public static void injectRoadEventsRepository(BundleSimpleStatePresenter presenter, RoadEventsRepository roadEventsRepository) {
        presenter.roadEventsRepository = roadEventsRepository;
    }

    public static void injectRequirementsRepository(BundleSimpleStatePresenter presenter, RequirementsRepository requirementsRepository) {
        presenter.requirementsRepository = requirementsRepository;
    }

    public static void injectClientInfoManager(BundleSimpleStatePresenter presenter, ClientInfoManager clientInfoManager) {
        presenter.clientInfoManager = clientInfoManager;
    }
}
