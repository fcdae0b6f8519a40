/*
 * Undoes CrewSelectAction: clears the presenter's busy flag and returns the content view to
 * ORDER_DETAIL mode.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class CrewSelectCancelAction(
        private val presenter: BundleSimpleStatePresenter,
        private val view: BundleSimpleStateContentView,
) : () -> Unit {

        override fun invoke() {
                presenter.setBusy(false)
                view.setDisplayMode(BundleDisplayModes.DisplayMode.ORDER_DETAIL)
        }
}
