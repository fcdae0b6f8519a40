/*
 * Function object that passes each TipsTransaction to the presenter's onCheckTransactionSuccess,
 * whereas TipsTransactionSuccessFunction sends the same type to onTransactionSuccess.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.payment_provider.models.TipsTransaction

class CheckTransactionSuccessFunction(
    private val presenter: OrdersHistoryPresenter
) : (TipsTransaction) -> Unit {
    override fun invoke(transaction: TipsTransaction) {
        presenter.onCheckTransactionSuccess(transaction)
    }
}
