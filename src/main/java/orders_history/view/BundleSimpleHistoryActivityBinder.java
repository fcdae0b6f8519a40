package orders_history.view;

import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryContentView;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryView;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;

/**
 * Static setters for BundlesSimpleHistoryActivity: the presenter, then the content view.
 */
public abstract class BundleSimpleHistoryActivityBinder {
    public static void setPresenter(BundlesSimpleHistoryActivity target, BundleSimpleHistoryView presenter) {
        target.presenter = presenter;
    }

    public static void setView(BundlesSimpleHistoryActivity target, BundleSimpleHistoryContentView view) {
        target.view = view;
    }
}
