/*
 * Ignores its Boolean argument and returns the Single from the OrderFacade singleton's
 * fetchCrewTimeout.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import io.reactivex.rxjava3.core.Single
import app.order.OrderFacade

object AgreementLoadTrigger : (Boolean) -> Single<String> {

    override fun invoke(p1: Boolean): Single<String> {
        return OrderFacade.getInstance().fetchCrewTimeout()
    }
}
