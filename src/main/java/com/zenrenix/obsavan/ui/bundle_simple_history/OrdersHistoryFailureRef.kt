/*
 * Function object passing each Throwable on to the presenter's onOrdersHistoryLoadFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class OrdersHistoryFailureRef(val presenter: OrdersHistoryPresenter) : (Throwable) -> Unit {
        override fun invoke(p1: Throwable) = presenter.onOrdersHistoryLoadFailure(p1)
    }
