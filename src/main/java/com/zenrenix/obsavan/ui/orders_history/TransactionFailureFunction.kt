/*
 * Function object that forwards each Throwable to onTransactionFailure, the same presenter handler
 * that the Cashless, Gpay and Tips failure functions use.
 */
package com.zenrenix.obsavan.ui.orders_history

class TransactionFailureFunction(
    private val presenter: OrdersHistoryPresenter
)
    : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onTransactionFailure(error)
    }
}
