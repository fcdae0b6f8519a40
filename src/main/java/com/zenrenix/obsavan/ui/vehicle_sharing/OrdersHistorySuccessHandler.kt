/*
 * Forwards each loaded orders-history list, possibly null, to the presenter's success method.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

class OrdersHistorySuccessHandler(private val presenter: DralaRixPresenter) : (List<Int>?) -> Unit {
    override fun invoke(p1: List<Int>?) {
        presenter.onOrdersHistoryLoadSuccess(p1)
    }
}
