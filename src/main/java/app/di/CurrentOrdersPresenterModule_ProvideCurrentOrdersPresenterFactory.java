/*
 * Static provider that passes on whatever CurrentOrdersModule.createCurrentOrdersPresenter()
 * returns. The private constructor blocks instances, and checkNotNullFromProvides throws
 * NullPointerException if the module gives null.
 */
package app.di;

import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersPresenter;

import dagger.internal.Preconditions;

public final class CurrentOrdersPresenterModule_ProvideCurrentOrdersPresenterFactory {
    private CurrentOrdersPresenterModule_ProvideCurrentOrdersPresenterFactory() {
    }

    public static CurrentOrdersPresenter provideCurrentOrdersPresenter(CurrentOrdersModule module) {
        return Preconditions.checkNotNullFromProvides(module.createCurrentOrdersPresenter());
    }
}
