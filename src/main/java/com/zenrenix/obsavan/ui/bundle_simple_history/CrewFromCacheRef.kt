/*
 * Maps a nullable OrderForStateResponse to whatever Single the presenter's getCrewFromCache
 * returns, typed only as Single<*> for callers.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import io.reactivex.Single

private class CrewFromCacheRef(val presenter: OrdersHistoryPresenter) : (OrderForStateResponse?) -> Single<*> {
        override fun invoke(p1: OrderForStateResponse?) = presenter.getCrewFromCache(p1)
    }
