/*
 * Returns the ui.new_addresses NewAddressesView contract from
 * NewAddressesModule.createPresenter(), a new NewAddressPresenter on each call; Dagger rejects a
 * null result.
 */
package app.di;

import com.zenrenix.obsavan.ui.new_addresses.NewAddressesView;

import dagger.internal.Preconditions;

public final class NewAddressesAdapterModule_ProvideAdapterFactory {
    private NewAddressesAdapterModule_ProvideAdapterFactory() {
    }

    public static NewAddressesView provideAdapter(NewAddressesModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPresenter());
    }
}
