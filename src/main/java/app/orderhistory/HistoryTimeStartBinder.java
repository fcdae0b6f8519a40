/*
 * Static setter that hands an OrderTimeManager to a history start-time view by writing its
 * timeProvider field directly.
 */
package app.orderhistory;

import app.ordertime.OrderTimeManager;

import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryTimeStartView;

public abstract class HistoryTimeStartBinder {

    public static void setOrderTimeManager(BundlesSimpleHistoryTimeStartView view, OrderTimeManager manager) {
        view.timeProvider = manager;
    }
}
