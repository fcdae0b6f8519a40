/*
 * Invoking it calls the presenter's openOrder and nothing else.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class OpenOrderAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

        override fun invoke() = presenter.openOrder()
}
