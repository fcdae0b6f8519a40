/*
 * Forwards a finish work error unchanged to the presenter's onFinishWorkFailure method.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class FinishWorkFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

        override fun invoke(p1: Throwable) {
                presenter.onFinishWorkFailure(p1)
        }
}
