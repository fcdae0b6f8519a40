/*
 * Function object that forwards each Throwable, unchanged, to the presenter's onTransactionFailure
 * handler, which several failure functions share.
 */
package com.zenrenix.obsavan.ui.orders_history

class TipsTransactionFailureFunction(
    private val presenter: OrdersHistoryPresenter
)
    : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onTransactionFailure(error)
    }
}
