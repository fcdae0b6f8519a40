/*
 * Switches the content view to SELECT_ADDR_FROM_LIST display mode and nothing else.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class SelectAddressFromListAction(private val view: BundleSimpleStateContentView) : () -> Unit {

        override fun invoke() = view.setDisplayMode(BundleDisplayModes.DisplayMode.SELECT_ADDR_FROM_LIST)
}
