/*
 * When onComplete runs, shows the items list captured at construction through
 * presenter.view.showHistoryItems.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class ShowHistoryCallback(val presenter: OrdersHistoryPresenter, val items: List<*>) :
        BundlesSimpleHistoryActivity.ResultCallback {
        override fun onComplete() {
            presenter.view.showHistoryItems(items)
        }
    }
