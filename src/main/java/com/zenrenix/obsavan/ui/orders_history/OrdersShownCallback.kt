/*
 * FinishListener that behaves like OrdersLoadedCallback: on onComplete it hands the stored order
 * strings to presenter.view.setOrders.
 */
package com.zenrenix.obsavan.ui.orders_history

class OrdersShownCallback(
    private val presenter: OrdersHistoryPresenter,
    private val orders: List<String>
) : OrdersHistoryActivity.FinishListener {
    override fun onComplete() {
        presenter.view.setOrders(orders)
    }
}
