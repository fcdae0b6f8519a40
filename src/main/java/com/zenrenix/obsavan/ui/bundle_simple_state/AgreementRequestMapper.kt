package com.zenrenix.obsavan.ui.bundle_simple_state

import io.reactivex.rxjava3.core.Single
import app.order.OrderFacade
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse

/**
 * Stateless singleton that maps a code string to the order state Single from checkCrewCode.
 */
object AgreementRequestMapper : (String) -> Single<OrderForStateResponse> {

    override fun invoke(p1: String): Single<OrderForStateResponse> {
        return OrderFacade.getInstance().checkCrewCode(p1)
    }
}
