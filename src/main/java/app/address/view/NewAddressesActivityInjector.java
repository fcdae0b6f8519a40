/*
 * Two static setters write a NewAddressesActivity's presenter and view fields directly. The
 * presenter setter takes the NewAddressesView interface from the ui package, and the view setter
 * takes the one declared in this package.
 */
package app.address.view;

import com.zenrenix.obsavan.ui.new_addresses.NewAddressesActivity;

/**
 * Static field setters for NewAddressesActivity.
 */
public abstract class NewAddressesActivityInjector {
    public static void setActivityPresenter(NewAddressesActivity newAddressesActivity, com.zenrenix.obsavan.ui.new_addresses.NewAddressesView newAddressesView) {
        newAddressesActivity.presenter = newAddressesView;
    }

    public static void setActivityView(NewAddressesActivity newAddressesActivity, NewAddressesView newAddressesView) {
        newAddressesActivity.view = newAddressesView;
    }
}
