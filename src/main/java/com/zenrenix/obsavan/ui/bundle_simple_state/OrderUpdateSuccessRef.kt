/*
 * Forwards the UpdatedOrder.UpdateResult of a successful update, as received, to the presenter's
 * onOrderUpdateSuccess method.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder

class OrderUpdateSuccessRef(private val presenter: BundleSimpleStatePresenter) : (UpdatedOrder.UpdateResult) -> Unit {

    override fun invoke(p1: UpdatedOrder.UpdateResult) {
        presenter.onOrderUpdateSuccess(p1)
    }
}
