/*
 * Forwards an order creation error unchanged to the presenter's onOrderCreationFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class OrderCreationFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        presenter.onOrderCreationFailure(p1)
    }
}
