/*
 * Forwards the Boolean start work result to the presenter's onStartWorkSuccess method.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class StartWorkSuccessRef(private val presenter: BundleSimpleStatePresenter) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
                presenter.onStartWorkSuccess(p1)
        }
}
