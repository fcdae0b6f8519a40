/*
 * Re-enables presenter interaction, then has the presenter show the current order; busy is not
 * touched.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class ShowCrewSelectAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

        override fun invoke() {
                presenter.setInteractionEnabled(true)
                presenter.showCurrentOrder()
        }
}
