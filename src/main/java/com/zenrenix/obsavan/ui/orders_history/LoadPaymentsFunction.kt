/*
 * Singleton that ignores its Boolean argument and returns
 * OrderFacade.getInstance().fetchCrewTimeout(), calling it again on every invoke.
 */
package com.zenrenix.obsavan.ui.orders_history

import app.order.OrderFacade
import io.reactivex.rxjava3.core.SingleSource

object LoadPaymentsFunction : (Boolean) -> SingleSource<*> {
    override fun invoke(b: Boolean) =
        OrderFacade.getInstance().fetchCrewTimeout()
}
