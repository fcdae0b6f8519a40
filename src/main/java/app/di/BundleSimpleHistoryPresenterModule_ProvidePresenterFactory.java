/*
 * Returns the BundleSimpleHistoryView built by
 * BundleSimpleHistoryModule.createBundleSimpleHistoryPresenter(), a new
 * BundleSimpleHistoryPresenter each time; Dagger's checkNotNullFromProvides turns a null result
 * into a NullPointerException.
 */
package app.di;

import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryView;

import dagger.internal.Preconditions;

public final class BundleSimpleHistoryPresenterModule_ProvidePresenterFactory {
    private BundleSimpleHistoryPresenterModule_ProvidePresenterFactory() {
    }

    public static BundleSimpleHistoryView providePresenter(BundleSimpleHistoryModule module) {
        return Preconditions.checkNotNullFromProvides(module.createBundleSimpleHistoryPresenter());
    }
}
