/*
 * Function object that passes each loaded CrewInfo to the presenter's onHistoryDetailLoadSuccess;
 * it is the success counterpart of HistoryDetailLoadFailureFunction.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo

class HistoryDetailSuccessFunction(
    private val presenter: OrdersHistoryPresenter
) : (CrewInfo) -> Unit {
    override fun invoke(info: CrewInfo) {
        presenter.onHistoryDetailLoadSuccess(info)
    }
}
