/*
 * Function object that passes each loaded list of OrdersHistoryItem, an empty list included,
 * straight to the presenter's onOrdersHistoryLoadSuccess without filtering it.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem

class OrdersHistoryLoadSuccessFunction(
    private val presenter: OrdersHistoryPresenter
)
    : (List<OrdersHistoryItem>) -> Unit {
    override fun invoke(list: List<OrdersHistoryItem>) {
        presenter.onOrdersHistoryLoadSuccess(list)
    }
}
