package app.di3;

import com.zenrenix.obsavan.ui.new_addresses.NewAddressesActivity;

/** What the component's build() returns: fills the NewAddressesActivity's injected fields. */
public interface NewAddressesActivityInjector {
    void injectMembers(NewAddressesActivity newAddressesActivity);
}
