/*
 * Adapts an optional ResultCallback to OrdersHistoryActivity.FinishListener, passing onComplete
 * through and doing nothing when the callback is null.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity

internal class ForwardingCallback(
    private val callback: BundlesSimpleHistoryActivity.ResultCallback?,
) : OrdersHistoryActivity.FinishListener {
    override fun onComplete() {
        if (null != callback) {
            callback.onComplete()
        }
    }
}
