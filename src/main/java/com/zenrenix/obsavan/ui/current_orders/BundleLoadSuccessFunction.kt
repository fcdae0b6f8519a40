package com.zenrenix.obsavan.ui.current_orders

/**
 * Forwards the loaded bundle list, null entries included, to the presenter unchanged.
 */
class BundleLoadSuccessFunction(private val receiver: CurrentOrdersPresenter) :
    (List<SimpleBundle?>) -> Unit {
    override fun invoke(p0: List<SimpleBundle?>) {
        return receiver.onBundleLoadSuccess(p0)
    }
}
