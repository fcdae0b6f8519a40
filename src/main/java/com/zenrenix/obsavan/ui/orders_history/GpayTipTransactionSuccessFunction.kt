/*
 * Function object that passes each CashlessTransaction to the presenter's
 * onGpayTipTransactionSuccess, exactly as GpayTipTransactionSuccessHandler does.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction

class GpayTipTransactionSuccessFunction(
    private val presenter: OrdersHistoryPresenter
) : (CashlessTransaction) -> Unit {
    override fun invoke(transaction: CashlessTransaction) {
        presenter.onGpayTipTransactionSuccess(transaction)
    }
}
