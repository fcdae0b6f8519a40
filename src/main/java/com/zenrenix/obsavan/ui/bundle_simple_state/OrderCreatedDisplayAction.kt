package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class OrderCreatedDisplayAction(
        private val view: BundleSimpleStateContentView,
        private val presenter: BundleSimpleStatePresenter,
) : () -> Unit {

        override fun invoke() {
                view.setDisplayMode(BundleDisplayModes.DisplayMode.ORDER_DETAIL)
                // The created order is read from the bundle repository when this runs, not when the
                // action is built.
                view.setCreatedOrder(presenter.jaldaToRepository.currentOrder)
                view.showAlert()
        }
}
