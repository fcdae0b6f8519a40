/*
 * Returns the BundlesHistoryView contract from
 * BundlesHistoryModule.createBundlesHistoryPresenter(), a new BundlesHistoryPresenter on each
 * call; Dagger throws NullPointerException if it is null.
 */
package app.di;

import com.zenrenix.obsavan.ui.renvino.BundlesHistoryView;

import dagger.internal.Preconditions;

public final class BundlesHistoryAdapterModule_ProvideAdapterFactory {
    private BundlesHistoryAdapterModule_ProvideAdapterFactory() {
    }

    public static BundlesHistoryView provideAdapter(BundlesHistoryModule module) {
        return Preconditions.checkNotNullFromProvides(module.createBundlesHistoryPresenter());
    }
}
