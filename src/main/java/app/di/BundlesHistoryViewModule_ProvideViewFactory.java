/*
 * Supplies the app.renvino.BundlesHistoryView that BundlesHistoryModule.createBundlesHistoryView()
 * builds, a BundlesHistoryView2; a null result fails Dagger's check.
 */
package app.di;

import app.renvino.BundlesHistoryView;

import dagger.internal.Preconditions;

public final class BundlesHistoryViewModule_ProvideViewFactory {
    private BundlesHistoryViewModule_ProvideViewFactory() {
    }

    public static BundlesHistoryView provideView(BundlesHistoryModule module) {
        return Preconditions.checkNotNullFromProvides(module.createBundlesHistoryView());
    }
}
