/*
 * Sets the presenter's cancelling flag to false rather than calling cancelOrder.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class OrderCancelAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

    override fun invoke() {
        presenter.setCancelling(false)
    }
}
