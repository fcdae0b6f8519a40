/*
 * Maps an OrderForStateResponse to a Single<CrewInfo> through the presenter's getCrewFromCache.
 * Because it has a function shape, it can be passed to flatMap to carry on a reactive chain.
 */
package com.zenrenix.obsavan.ui.orders_history

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import io.reactivex.Single

class CrewFromCacheFunction(
    private val presenter: OrdersHistoryPresenter
) : (OrderForStateResponse) -> Single<CrewInfo> {
    override fun invoke(response: OrderForStateResponse) =
        presenter.getCrewFromCache(response)
}
