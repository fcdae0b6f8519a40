package com.zenrenix.obsavan.ui.orders_history

/**
 * The loaded list goes to the presenter as is. An empty list is not filtered here.
 */
class OrdersHistoryLoadSuccessFunction(
    private val presenter: OrdersHistoryPresenter
)
    : (List<OrderHistory>) -> Unit {
    override fun invoke(list: List<OrderHistory>) {
        presenter.onOrdersHistoryLoadSuccess(list)
    }
}
