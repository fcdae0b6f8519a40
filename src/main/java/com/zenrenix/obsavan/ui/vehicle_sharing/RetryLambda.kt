/*
 * Shows the listener's loading indicator if a listener exists, then calls updateOrder regardless.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

class RetryLambda(private val presenter: DralaRixPresenter) : () -> Unit {
    override fun invoke() {
        presenter.getListener()?.setLoadingVisible(true)
        presenter.updateOrder()
    }
}
