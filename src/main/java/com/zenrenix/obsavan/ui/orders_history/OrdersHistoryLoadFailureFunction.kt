/*
 * Function object that forwards each Throwable, unchanged, to the presenter's
 * onOrdersHistoryLoadFailure handler.
 */
package com.zenrenix.obsavan.ui.orders_history

class OrdersHistoryLoadFailureFunction(
    private val presenter: OrdersHistoryPresenter
)
    : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onOrdersHistoryLoadFailure(error)
    }
}
