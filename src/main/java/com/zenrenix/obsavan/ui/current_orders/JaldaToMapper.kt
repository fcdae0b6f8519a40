package com.zenrenix.obsavan.ui.current_orders

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2

/**
 * Each JaldaToOrder2 becomes the result of fillSimpleBundleTimezone; nothing else is
 * altered here.
 */
class JaldaToMapper(private val presenter: CurrentOrdersPresenter) :
    (JaldaToOrder2) -> JaldaToOrder2 {
    override fun invoke(p0: JaldaToOrder2): JaldaToOrder2 {
        return presenter.fillSimpleBundleTimezone(p0)!!
    }
}
