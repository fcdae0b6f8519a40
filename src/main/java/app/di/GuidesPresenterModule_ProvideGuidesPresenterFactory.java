/*
 * Returns the GuidesContract built by GuidesModule.createPresenter(), a new GuidesPresenter each
 * time; Dagger's checkNotNullFromProvides throws NullPointerException on null.
 */
package app.di;

import com.zenrenix.obsavan.ui.guides.GuidesContract;

import dagger.internal.Preconditions;

public final class GuidesPresenterModule_ProvideGuidesPresenterFactory {
    private GuidesPresenterModule_ProvideGuidesPresenterFactory() {
    }

    public static GuidesContract provideGuidesPresenter(GuidesModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPresenter());
    }
}
