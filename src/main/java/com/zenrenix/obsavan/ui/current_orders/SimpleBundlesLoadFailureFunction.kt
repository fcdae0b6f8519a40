/*
 * Forwards a Throwable to onSimpleBundlesLoadError; a null argument throws at the cast instead.
 */
package com.zenrenix.obsavan.ui.current_orders

class SimpleBundlesLoadFailureFunction(private val receiver: CurrentOrdersPresenter) :
    (Throwable?) -> Unit {
    override fun invoke(p0: Throwable?) {
        return receiver.onSimpleBundlesLoadError(p0 as Throwable)
    }
}
