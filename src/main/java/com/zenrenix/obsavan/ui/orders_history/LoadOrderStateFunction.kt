/*
 * Singleton that maps a String to the SingleSource returned by
 * OrderFacade.getInstance().checkCrewCode for that string.
 */
package com.zenrenix.obsavan.ui.orders_history

import app.order.OrderFacade
import io.reactivex.rxjava3.core.SingleSource

object LoadOrderStateFunction : (String) -> SingleSource<*> {
    override fun invoke(s: String) =
        OrderFacade.getInstance().checkCrewCode(s)
}
