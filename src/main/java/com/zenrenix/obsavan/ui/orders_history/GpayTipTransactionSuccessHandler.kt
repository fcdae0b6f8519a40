/*
 * Function object that passes each CashlessTransaction to onGpayTipTransactionSuccess; it behaves
 * the same as GpayTipTransactionSuccessFunction, so either one can be supplied.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction

class GpayTipTransactionSuccessHandler(
    private val presenter: OrdersHistoryPresenter
) : (CashlessTransaction) -> Unit {
    override fun invoke(transaction: CashlessTransaction) {
        presenter.onGpayTipTransactionSuccess(transaction)
    }
}
