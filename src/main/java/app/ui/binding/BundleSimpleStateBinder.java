/*
 * Assigns the content view and the presenter to public fields of BundleSimpleStateActivity; the
 * presenter is typed as BundleSimpleStateView, so any object of that type can be stored there.
 */
package app.ui.binding;

import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateContentView;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateView;

public abstract class BundleSimpleStateBinder {

    public static void injectView(BundleSimpleStateActivity activity, BundleSimpleStateContentView contentView) {
        activity.view = contentView;
    }

    public static void injectPresenter(BundleSimpleStateActivity activity, BundleSimpleStateView presenter) {
        activity.presenter = presenter;
    }
}
