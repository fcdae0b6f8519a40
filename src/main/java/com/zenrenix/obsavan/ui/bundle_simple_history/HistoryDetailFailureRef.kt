/*
 * Function object routing each Throwable to the presenter's onHistoryDetailLoadFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class HistoryDetailFailureRef(val presenter: OrdersHistoryPresenter) : (Throwable) -> Unit {
        override fun invoke(p1: Throwable) = presenter.onHistoryDetailLoadFailure(p1)
    }
