/*
 * Invoking it has the presenter load crews; nothing else.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class LoadCrewsAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

    override fun invoke() {
        presenter.loadCrews()
    }
}
