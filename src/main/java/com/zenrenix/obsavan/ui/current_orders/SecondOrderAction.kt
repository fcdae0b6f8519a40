/*
 * Captures one JaldaToOrder2 and, when invoked, starts that bundle through the presenter's
 * startBundle.
 */
package com.zenrenix.obsavan.ui.current_orders

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2

class SecondOrderAction(
    private val presenter: CurrentOrdersPresenter,
    private val order: JaldaToOrder2
) : () -> Unit {
    override fun invoke() {
        presenter.startBundle(order)
    }
}
