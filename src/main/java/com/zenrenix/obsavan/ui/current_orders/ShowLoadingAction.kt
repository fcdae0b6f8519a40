/*
 * When invoked, first sets both lists visible on the presenter's view, then calls cancelBundle
 * with the captured order.
 */
package com.zenrenix.obsavan.ui.current_orders

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2

class ShowLoadingAction(
    private val presenter: CurrentOrdersPresenter,
    private val order: JaldaToOrder2
) : () -> Unit {
    override fun invoke() {
        presenter.view.setListsVisible(true, true)
        presenter.cancelBundle(order)
    }
}
