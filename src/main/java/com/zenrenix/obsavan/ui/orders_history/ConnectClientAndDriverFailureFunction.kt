/*
 * Function object that forwards each Throwable to the presenter's onConnectClientAndDriverFailure
 * and holds no state beyond the presenter.
 */
package com.zenrenix.obsavan.ui.orders_history

class ConnectClientAndDriverFailureFunction(
    private val presenter: OrdersHistoryPresenter
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        presenter.onConnectClientAndDriverFailure(throwable)
    }
}
