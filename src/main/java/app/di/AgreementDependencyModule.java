/*
 * Static provider of the AgreementView made by AgreementModule.createAgreementView(); Dagger's
 * check throws if the view comes back null.
 */
package app.di;

import agreement.AgreementView;

import dagger.internal.Preconditions;

public final class AgreementDependencyModule {
    private AgreementDependencyModule() {
    }

    public static AgreementView provide(AgreementModule module) {
        return Preconditions.checkNotNullFromProvides(module.createAgreementView());
    }
}
