/*
 * Forwards an order cancel error unchanged to onOrderCancelFailure on the presenter.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class OrderCancelFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        presenter.onOrderCancelFailure(p1)
    }
}
