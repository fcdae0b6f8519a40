/*
 * Supplies the AccountDeleteView made by AccountDeleteModule.createView(), a fresh
 * AccountDeleteView2 on each call; a null result fails Dagger's non-null check.
 */
package app.di;

import app.accountdelete.AccountDeleteView;

import dagger.internal.Preconditions;

public final class AccountDeleteControllerModule_ProvideControllerFactory {
    private AccountDeleteControllerModule_ProvideControllerFactory() {
    }

    public static AccountDeleteView provideController(AccountDeleteModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
