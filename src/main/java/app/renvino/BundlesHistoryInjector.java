package app.renvino;

import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;

/**
 * Assigns presenter and view straight into the activity's fields. Nothing is checked or copied.
 */
public abstract class BundlesHistoryInjector {

    public static void injectHistoryAdapter(BundlesHistoryActivity fragment, com.zenrenix.obsavan.ui.renvino.BundlesHistoryView presenter) {
        fragment.presenter = presenter;
    }

    public static void injectHistoryView(BundlesHistoryActivity fragment, BundlesHistoryView view) {
        fragment.view = view;
    }
}
