/*
 * Function object that forwards each Throwable to the presenter's onTransactionFailure, the
 * handler that the Gpay, Tips and plain transaction failure functions also call.
 */
package com.zenrenix.obsavan.ui.orders_history

class CashlessTransactionFailureFunction(
    private val presenter: OrdersHistoryPresenter
)
    : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onTransactionFailure(error)
    }
}
