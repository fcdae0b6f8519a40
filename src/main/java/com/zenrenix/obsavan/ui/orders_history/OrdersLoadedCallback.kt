/*
 * FinishListener that, once onComplete fires, pushes the string list captured at construction into
 * the presenter's view through setOrders.
 */
package com.zenrenix.obsavan.ui.orders_history

class OrdersLoadedCallback(
    private val presenter: OrdersHistoryPresenter,
    private val orders: List<String>
) : OrdersHistoryActivity.FinishListener {
    override fun onComplete() {
        presenter.view.setOrders(orders)
    }
}
