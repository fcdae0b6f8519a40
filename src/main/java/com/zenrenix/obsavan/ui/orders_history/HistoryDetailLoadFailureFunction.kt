/*
 * Function object that forwards each Throwable, unchanged, to the presenter's
 * onHistoryDetailLoadFailure handler.
 */
package com.zenrenix.obsavan.ui.orders_history

class HistoryDetailLoadFailureFunction(
    private val presenter: OrdersHistoryPresenter
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        presenter.onHistoryDetailLoadFailure(throwable)
    }
}
