/*
 * Forwards each history-load error, which may be null, to the presenter's error method.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

class OrdersHistoryErrorHandler(private val presenter: DralaRixPresenter) : (Throwable?) -> Unit {
    override fun invoke(p1: Throwable?) {
        presenter.onOrdersHistoryLoadError(p1)
    }
}
