/*
 * Invoking it asks the presenter to refresh the order.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class RefreshOrderAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

    override fun invoke() {
        presenter.refreshOrder()
    }
}
