/*
 * Function object passing a nullable CrewInfo straight to the presenter's
 * onHistoryDetailLoadSuccess, so null reaches it too.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo

private class HistoryDetailSuccessRef(val presenter: OrdersHistoryPresenter) : (CrewInfo?) -> Unit {
        override fun invoke(p1: CrewInfo?) = presenter.onHistoryDetailLoadSuccess(p1)
    }
