/*
 * Forwards the OrderForCreatingResponse from a successful order creation, as received, to the
 * presenter's onOrderCreationSuccess method.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse

class OrderCreationSuccessRef(private val presenter: BundleSimpleStatePresenter) : (OrderForCreatingResponse) -> Unit {

    override fun invoke(p1: OrderForCreatingResponse) {
        presenter.onOrderCreationSuccess(p1)
    }
}
