/*
 * Replaces each CreatedOrder with the result of fillOrderTimezone; a null result throws a
 * NullPointerException at the !! operator.
 */
package com.zenrenix.obsavan.ui.current_orders

import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder

class CreatedOrderMapper(private val presenter: CurrentOrdersPresenter) :
    (CreatedOrder) -> CreatedOrder {
    override fun invoke(order: CreatedOrder): CreatedOrder {
        return presenter.fillOrderTimezone(order)!!
    }
}
