/*
 * Function object that forwards each Throwable it receives to the presenter's
 * onAgreementLoadFailure without inspecting it.
 */
package com.zenrenix.obsavan.ui.orders_history

class AgreementLoadFailureFunction(
    private val presenter: OrdersHistoryPresenter
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        presenter.onAgreementLoadFailure(error)
    }
}
