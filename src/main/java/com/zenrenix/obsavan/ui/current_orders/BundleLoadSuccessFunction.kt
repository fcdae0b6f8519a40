package com.zenrenix.obsavan.ui.current_orders

import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle

/**
 * Forwards the loaded bundle list to the presenter unchanged.
 */
class BundleLoadSuccessFunction(private val receiver: CurrentOrdersPresenter) :
    (List<OrderBundle>) -> Unit {
    override fun invoke(p0: List<OrderBundle>) {
        return receiver.onBundlesLoaded(p0.toMutableList())
    }
}
