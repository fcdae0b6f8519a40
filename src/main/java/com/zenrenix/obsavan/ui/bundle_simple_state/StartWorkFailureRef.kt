/*
 * Forwards a start work error unchanged to the presenter's onStartWorkFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class StartWorkFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        presenter.onStartWorkFailure(p1)
    }
}
