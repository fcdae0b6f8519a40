/*
 * Supplies the IxsaBexContract from IxsaBexModule.createIxsaBexPresenter(), a fresh
 * IxsaBexPresenter per call, and throws NullPointerException through Dagger's Preconditions if it
 * is null.
 */
package app.di;

import com.zenrenix.obsavan.ui.funds_filling.IxsaBexContract;

import dagger.internal.Preconditions;

public final class IxsaBexPresenterModule_ProvidePresenterFactory {
    private IxsaBexPresenterModule_ProvidePresenterFactory() {
    }

    public static IxsaBexContract providePresenter(IxsaBexModule module) {
        return Preconditions.checkNotNullFromProvides(module.createIxsaBexPresenter());
    }
}
