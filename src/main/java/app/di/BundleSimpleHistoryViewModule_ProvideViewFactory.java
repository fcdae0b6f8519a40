/*
 * Returns the content view from BundleSimpleHistoryModule.createBundleSimpleHistoryView(), which
 * builds an OrdersHistoryView on the module's context; a null result fails Dagger's non-null
 * check.
 */
package app.di;

import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryContentView;

import dagger.internal.Preconditions;

public final class BundleSimpleHistoryViewModule_ProvideViewFactory {
    private BundleSimpleHistoryViewModule_ProvideViewFactory() {
    }

    public static BundleSimpleHistoryContentView provideView(BundleSimpleHistoryModule module) {
        return Preconditions.checkNotNullFromProvides(module.createBundleSimpleHistoryView());
    }
}
