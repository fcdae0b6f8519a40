/*
 * Returns the app.address.view NewAddressesView from NewAddressesModule.createView(), a new
 * NewAddressView per call, checked non-null by Dagger.
 */
package app.di;

import app.address.view.NewAddressesView;

import dagger.internal.Preconditions;

public final class NewAddressesViewModule_ProvideViewFactory {
    private NewAddressesViewModule_ProvideViewFactory() {
    }

    public static NewAddressesView provideView(NewAddressesModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
