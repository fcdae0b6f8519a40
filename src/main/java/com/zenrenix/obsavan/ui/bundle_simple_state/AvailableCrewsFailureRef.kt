/*
 * Forwards a failure from loading available crews to the presenter's onLoadAvailableCrewsFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class AvailableCrewsFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

        override fun invoke(p1: Throwable) {
                presenter.onLoadAvailableCrewsFailure(p1)
        }
}
