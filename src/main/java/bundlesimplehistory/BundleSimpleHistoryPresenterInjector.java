/*
 * Each of the eleven setters assigns exactly one field of a BundleSimpleHistoryPresenter and does
 * nothing else. They share no state and need no order among themselves. A second call replaces the
 * earlier value, and a null value is stored as given because nothing is checked. Fields that the
 * caller never sets are left untouched.
 */
package bundlesimplehistory;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryPresenter;
import crews.CrewListManager;
import history.provider.OrdersHistoryManager;
import jaldato.JaldaToRepository;
import logging.ErrorLogger;
import media.MediaContentProvider;

/**
 * Static setters for the fields of BundleSimpleHistoryPresenter, one per dependency of the app
 * graph.
 */
public abstract class BundleSimpleHistoryPresenterInjector {
    /**
     * The presenter lives in another package than this class, so each field written here has to
     * stay public. Narrowing any of them would stop this class from compiling.
     */
    public static void injectAnalyticsManager(BundleSimpleHistoryPresenter target, AnalyticsManager value) {
        target.analyticsManager = value;
    }

    public static void injectOrdersHistoryManager(BundleSimpleHistoryPresenter target, OrdersHistoryManager value) {
        target.ordersHistoryManager = value;
    }

    public static void injectErrorLogger(BundleSimpleHistoryPresenter target, ErrorLogger value) {
        target.errorLogger = value;
    }

    public static void injectClientInfoManager(BundleSimpleHistoryPresenter target, ClientInfoManager value) {
        target.clientInfoManager = value;
    }

    public static void injectCrewListManager(BundleSimpleHistoryPresenter target, CrewListManager value) {
        target.crewListManager = value;
    }

    public static void injectJaldaToRepository(BundleSimpleHistoryPresenter target, JaldaToRepository value) {
        target.jaldaToRepository = value;
    }

    public static void injectSavedAddressesProvider(BundleSimpleHistoryPresenter target, SavedAddressesProvider value) {
        target.savedAddressesProvider = value;
    }

    public static void injectOrderTimeManager(BundleSimpleHistoryPresenter target, OrderTimeManager value) {
        target.orderTimeManager = value;
    }

    public static void injectMediaContentProvider(BundleSimpleHistoryPresenter target, MediaContentProvider value) {
        target.mediaContentProvider = value;
    }

    public static void injectOrderFacade(BundleSimpleHistoryPresenter target, OrderFacade value) {
        target.orderFacade = value;
    }

    public static void injectDraraRexManager(BundleSimpleHistoryPresenter target, DraraRexManager value) {
        target.draraRexManager = value;
    }
}
