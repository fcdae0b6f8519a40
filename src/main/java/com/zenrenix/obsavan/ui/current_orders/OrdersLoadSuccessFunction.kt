/*
 * Passes the CreatedOrder list to onOrdersLoaded unchanged, so any null entries are kept and
 * nothing is filtered here.
 */
package com.zenrenix.obsavan.ui.current_orders

import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder

class OrdersLoadSuccessFunction(private val receiver: CurrentOrdersPresenter) :
    (List<CreatedOrder?>) -> Unit {
    override fun invoke(p0: List<CreatedOrder?>) {
        return this.receiver.onOrdersLoaded(p0)
    }
}
