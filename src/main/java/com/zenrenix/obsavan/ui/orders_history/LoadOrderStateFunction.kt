package com.zenrenix.obsavan.ui.orders_history

import app.order.OrderFacade
import dn.v_2

/**
 * Passes the string straight to checkCrewCode. The facade instance is fetched on every call.
 */
object LoadOrderStateFunction : (String) -> v_2<*> {
    override fun invoke(s: String) =
        OrderFacade.getInstance().checkCrewCode(s)
}
