/*
 * Function object forwarding a nullable, untyped list to the presenter's
 * onOrdersHistoryLoadSuccess.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class OrdersHistorySuccessRef(val presenter: OrdersHistoryPresenter) : (List<*>?) -> Unit {
        override fun invoke(p1: List<*>?) = presenter.onOrdersHistoryLoadSuccess(p1)
    }
