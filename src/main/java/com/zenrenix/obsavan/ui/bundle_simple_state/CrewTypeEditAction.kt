/*
 * Returns to ORDER_DETAIL mode, shows the view's alert, and hides both buttons; OrderStatusAction
 * passes it after a CREW_TYPE save.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class CrewTypeEditAction(private val view: BundleSimpleStateContentView) : () -> Unit {

        override fun invoke() {
                view.setDisplayMode(BundleDisplayModes.DisplayMode.ORDER_DETAIL)
                view.showAlert()
                view.setButtonsVisible(false, false)
        }
}
