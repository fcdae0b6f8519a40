/*
 * Function object passing each Throwable it receives to the presenter's
 * onConnectClientAndDriverFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class ConnectClientAndDriverFailureRef(
        val presenter: OrdersHistoryPresenter
    ) : (Throwable) -> Unit {
        override fun invoke(p1: Throwable) = presenter.onConnectClientAndDriverFailure(p1)
    }
