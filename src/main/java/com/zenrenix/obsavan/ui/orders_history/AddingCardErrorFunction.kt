/*
 * Function object that passes each Throwable it receives to the presenter's
 * processAddingCardError, unchanged.
 */
package com.zenrenix.obsavan.ui.orders_history

class AddingCardErrorFunction(
    private val presenter: OrdersHistoryPresenter
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.processAddingCardError(error)
    }
}
