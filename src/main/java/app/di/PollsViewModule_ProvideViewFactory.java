/*
 * Returns the PollView built by a PollsModule, with Dagger's null check applied to the result.
 */
package app.di;

import app.polls2.PollView;

import dagger.internal.Preconditions;

public final class PollsViewModule_ProvideViewFactory {
    private PollsViewModule_ProvideViewFactory() {
    }

    public static PollView provideView(PollsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
