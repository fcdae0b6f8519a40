/*
 * Static setters place a presenter and a view into a BundlesHistoryActivity. The two
 * BundlesHistoryView parameter types come from different packages.
 */
package app.renvino;

import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;

public abstract class BundlesHistoryInjector {

    public static void injectHistoryPresenter(BundlesHistoryActivity activity, com.zenrenix.obsavan.ui.renvino.BundlesHistoryView presenter) {
        activity.presenter = presenter;
    }

    public static void injectHistoryView(BundlesHistoryActivity activity, BundlesHistoryView view) {
        activity.view = view;
    }
}
