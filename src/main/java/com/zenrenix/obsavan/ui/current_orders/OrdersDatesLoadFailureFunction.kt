/*
 * Sends a received Throwable to onCancelOrderError; a null argument fails the cast before that
 * call happens.
 */
package com.zenrenix.obsavan.ui.current_orders

class OrdersDatesLoadFailureFunction(private val receiver: CurrentOrdersPresenter) :
    (Throwable?) -> Unit {
    override fun invoke(p0: Throwable?) {
        return this.receiver.onCancelOrderError(p0 as Throwable)
    }
}
