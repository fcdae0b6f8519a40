/*
 * Forwards a Throwable to onOrdersLoadError; a null argument makes the cast throw first.
 */
package com.zenrenix.obsavan.ui.current_orders

class OrdersLoadFailureFunction(private val receiver: CurrentOrdersPresenter) :
    (Throwable?) -> Unit {
    override fun invoke(p0: Throwable?) {
        return this.receiver.onOrdersLoadError(p0 as Throwable)
    }
}
