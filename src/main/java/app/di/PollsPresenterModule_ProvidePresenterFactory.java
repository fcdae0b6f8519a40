/*
 * Static, non-instantiable helper that gets the presenter from a PollsModule and throws if it
 * comes back null.
 */
package app.di;

import app.polls2.PollsContract;

import dagger.internal.Preconditions;

public final class PollsPresenterModule_ProvidePresenterFactory {
    private PollsPresenterModule_ProvidePresenterFactory() {
    }

    public static PollsContract providePresenter(PollsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPresenter());
    }
}
