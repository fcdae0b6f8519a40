/*
 * Returns the result of AddCardModule.createView() as an AddCardView, and throws
 * NullPointerException through Dagger's Preconditions if it is null.
 */
package app.di;

import app.addcard.AddCardView;

import dagger.internal.Preconditions;

public final class AddCardViewModule_ProvideViewFactory {
    private AddCardViewModule_ProvideViewFactory() {
    }

    public static AddCardView provideView(AddCardModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
