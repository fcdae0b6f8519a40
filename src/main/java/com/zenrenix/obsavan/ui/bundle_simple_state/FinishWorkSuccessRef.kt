/*
 * Forwards the Boolean finish work result to the presenter's onFinishWorkSuccess method.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class FinishWorkSuccessRef(private val presenter: BundleSimpleStatePresenter) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
                presenter.onFinishWorkSuccess(p1)
        }
}
