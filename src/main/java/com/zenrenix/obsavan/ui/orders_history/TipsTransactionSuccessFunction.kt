/*
 * Function object that passes each TipsTransaction to the presenter's onTransactionSuccess, unlike
 * CheckTransactionSuccessFunction, which calls onCheckTransactionSuccess.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.payment_provider.models.TipsTransaction

class TipsTransactionSuccessFunction(
    private val presenter: OrdersHistoryPresenter
)
    : (TipsTransaction) -> Unit {
    override fun invoke(transaction: TipsTransaction) {
        presenter.onTransactionSuccess(transaction)
    }
}
