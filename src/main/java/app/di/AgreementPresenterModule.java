/*
 * Static provider of the AgreementPresenterView from AgreementModule.createAgreementPresenter();
 * Dagger's check rejects a null result with a NullPointerException.
 */
package app.di;

import agreement.AgreementPresenterView;

import dagger.internal.Preconditions;

public final class AgreementPresenterModule {
    private AgreementPresenterModule() {
    }

    public static AgreementPresenterView provide(AgreementModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAgreementPresenter());
    }
}
