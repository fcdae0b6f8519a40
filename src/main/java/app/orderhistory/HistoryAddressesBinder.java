/*
 * Static setter that hands an OrderTimeManager to a history addresses view by writing its
 * timeProvider field directly.
 */
package app.orderhistory;

import app.ordertime.OrderTimeManager;

import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryAddressesView;

public abstract class HistoryAddressesBinder {

    public static void setOrderTimeManager(BundlesSimpleHistoryAddressesView view, OrderTimeManager manager) {
        view.timeProvider = manager;
    }
}
