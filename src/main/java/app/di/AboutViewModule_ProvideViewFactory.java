/*
 * Returns the AboutView that AboutModule.createAboutView() builds, and throws NullPointerException
 * through Dagger's check if it is null.
 */
package app.di;

import app.about.bindings.AboutView;

import dagger.internal.Preconditions;

public final class AboutViewModule_ProvideViewFactory {
    private AboutViewModule_ProvideViewFactory() {
    }

    public static AboutView provideView(AboutModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAboutView());
    }
}
