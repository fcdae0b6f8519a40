package com.zenrenix.obsavan.ui.current_orders

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2

/**
 * Forwards the JaldaToOrder2 list, null entries dropped, to onSimpleBundlesLoaded
 * without filtering.
 */
class SimpleBundlesLoadSuccessFunction(private val receiver: CurrentOrdersPresenter) :
    (List<JaldaToOrder2?>) -> Unit {
    override fun invoke(p0: List<JaldaToOrder2?>) {
        return receiver.onSimpleBundlesLoaded(p0.filterNotNull().toMutableList())
    }
}
