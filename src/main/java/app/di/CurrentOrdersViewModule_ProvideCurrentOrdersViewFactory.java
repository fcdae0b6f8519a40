/*
 * Passes on the CurrentOrdersView from CurrentOrdersModule.createCurrentOrdersView(), so how the
 * view is built rests with the module; Dagger's check rejects null.
 */
package app.di;

import app.currentorders.CurrentOrdersView;

import dagger.internal.Preconditions;

public final class CurrentOrdersViewModule_ProvideCurrentOrdersViewFactory {
    private CurrentOrdersViewModule_ProvideCurrentOrdersViewFactory() {
    }

    public static CurrentOrdersView provideCurrentOrdersView(CurrentOrdersModule module) {
        return Preconditions.checkNotNullFromProvides(module.createCurrentOrdersView());
    }
}
