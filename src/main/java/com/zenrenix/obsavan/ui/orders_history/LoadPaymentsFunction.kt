package com.zenrenix.obsavan.ui.orders_history

import app.order.OrderFacade
import dn.v_2

/**
 * The Boolean argument is ignored. Every call just fetches the crew timeout.
 */
object LoadPaymentsFunction : (Boolean) -> v_2<*> {
    override fun invoke(b: Boolean) =
        OrderFacade.getInstance().fetchCrewTimeout()
}
