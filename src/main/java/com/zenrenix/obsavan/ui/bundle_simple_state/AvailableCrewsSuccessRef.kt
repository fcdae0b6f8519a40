/*
 * Forwards the loaded crew list, untyped and unchanged, to onLoadAvailableCrewsSuccess on the
 * presenter.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class AvailableCrewsSuccessRef(private val presenter: BundleSimpleStatePresenter) : (List<*>) -> Unit {

        override fun invoke(p1: List<*>) {
                presenter.onLoadAvailableCrewsSuccess(p1)
        }
}
