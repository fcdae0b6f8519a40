/*
 * Forwards an order update error unchanged to the presenter's onOrderUpdateFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class OrderUpdateFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        presenter.onOrderUpdateFailure(p1)
    }
}
