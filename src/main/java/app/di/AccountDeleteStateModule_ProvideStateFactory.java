/*
 * Supplies the AccountDeletePresenter returned by AccountDeleteModule.createPresenter(), new on
 * each call, and throws NullPointerException through Dagger's Preconditions if it is null.
 */
package app.di;

import com.zenrenix.obsavan.ui.account_delete.AccountDeletePresenter;

import dagger.internal.Preconditions;

public final class AccountDeleteStateModule_ProvideStateFactory {
    private AccountDeleteStateModule_ProvideStateFactory() {
    }

    public static AccountDeletePresenter provideState(AccountDeleteModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPresenter());
    }
}
