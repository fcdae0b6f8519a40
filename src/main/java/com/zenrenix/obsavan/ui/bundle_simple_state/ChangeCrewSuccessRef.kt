/*
 * Forwards the Boolean result of a crew change to the presenter's onChangeCrewSuccess.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class ChangeCrewSuccessRef(private val presenter: BundleSimpleStatePresenter) : (Boolean) -> Unit {

        override fun invoke(p1: Boolean) {
                presenter.onChangeCrewSuccess(p1)
        }
}
