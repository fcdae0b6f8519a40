/*
 * Function object passing any Throwable on to the presenter's onAgreementLoadFailure.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class AgreementFailureRef(val presenter: OrdersHistoryPresenter) : (Throwable) -> Unit {
        override fun invoke(p1: Throwable) = presenter.onAgreementLoadFailure(p1)
    }
