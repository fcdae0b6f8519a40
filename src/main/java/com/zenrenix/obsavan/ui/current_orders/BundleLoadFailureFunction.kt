/*
 * Hands a received Throwable to onBundlesLoadError; a null argument makes the cast throw instead.
 */
package com.zenrenix.obsavan.ui.current_orders

class BundleLoadFailureFunction(private val receiver: CurrentOrdersPresenter) :
    (Throwable?) -> Unit {
    override fun invoke(p0: Throwable?) {
        return receiver.onBundlesLoadError(p0 as Throwable)
    }
}
