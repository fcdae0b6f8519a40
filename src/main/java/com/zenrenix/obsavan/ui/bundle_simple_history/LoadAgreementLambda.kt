/*
 * Singleton function that ignores its Boolean input and returns OrderFacade's fetchCrewTimeout
 * source.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import app.order.OrderFacade
import io.reactivex.rxjava3.core.SingleSource

private object LoadAgreementLambda : (Boolean) -> SingleSource<*> {
        override fun invoke(it: Boolean) = OrderFacade.getInstance().fetchCrewTimeout()
    }
