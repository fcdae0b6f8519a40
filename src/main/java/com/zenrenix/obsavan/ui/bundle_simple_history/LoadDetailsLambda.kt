/*
 * Singleton function handing its String input to OrderFacade's checkCrewCode and returning that
 * source.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import app.order.OrderFacade
import io.reactivex.rxjava3.core.SingleSource

private object LoadDetailsLambda : (String) -> SingleSource<*> {
        override fun invoke(it: String) = OrderFacade.getInstance().checkCrewCode(it)
    }
