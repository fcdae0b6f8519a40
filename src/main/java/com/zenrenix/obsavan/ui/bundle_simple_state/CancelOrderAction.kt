/*
 * Invoking it asks the presenter to cancel the order.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class CancelOrderAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

    override fun invoke() {
        presenter.cancelOrder()
    }
}
