/*
 * Function object that passes each Boolean result it receives straight to the presenter's
 * processAddingCardSuccess.
 */
package com.zenrenix.obsavan.ui.orders_history

class AddingCardSuccessFunction(
    private val presenter: OrdersHistoryPresenter
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        presenter.processAddingCardSuccess(result)
    }
}
