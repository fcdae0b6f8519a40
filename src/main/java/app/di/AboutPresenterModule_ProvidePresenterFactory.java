/*
 * Static, uninstantiable provider that returns module.createAboutPresenter(); Dagger's
 * checkNotNullFromProvides throws NullPointerException if that call yields null.
 */
package app.di;

import com.zenrenix.obsavan.ui.about.AboutPresenter;

import dagger.internal.Preconditions;

public final class AboutPresenterModule_ProvidePresenterFactory {
    private AboutPresenterModule_ProvidePresenterFactory() {
    }

    public static AboutPresenter providePresenter(AboutModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAboutPresenter());
    }
}
