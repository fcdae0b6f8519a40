/*
 * Forwards a crew change error to the presenter's onChangeCrewFailure unchanged.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class ChangeCrewFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        presenter.onChangeCrewFailure(p1)
    }
}
