/*
 * Callback that, when onComplete runs, shows the list captured at construction through the
 * presenter's view.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class ShowHistoryAltCallback(val presenter: OrdersHistoryPresenter, val items: List<*>) :
        BundlesSimpleHistoryActivity.ResultCallback {
        override fun onComplete() {
            presenter.view.showHistoryItems(items)
        }
    }
