/*
 * Implements AddressView.AddressViewListener by holding a MainMenuAddressesView in a public final
 * delegate field, and declares no callback methods of its own.
 */
package com.zenrenix.obsavan.view.view.main_menu;

public final class AddressViewAdapter implements AddressView.AddressViewListener {
    public final MainMenuAddressesView delegate;

    public AddressViewAdapter(MainMenuAddressesView delegate) {
        this.delegate = delegate;
    }
}
