/*
 * Invoking it asks the presenter to return to the order.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class ReturnToOrderAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

    override fun invoke() {
        presenter.returnToOrder()
    }
}
