/*
 * Shows listener progress when a listener exists, then reloads available crews, like
 * FinishWorkAction.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class SelectCrewRetryAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

        override fun invoke() {
                presenter.getListener()?.setProgressVisible(true)
                presenter.loadAvailableCrews()
        }
}
