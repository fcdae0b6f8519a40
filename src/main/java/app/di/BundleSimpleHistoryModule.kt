/*
 * Builds two objects from one context: a BundleSimpleHistoryPresenter exposed as
 * BundleSimpleHistoryView, and an OrdersHistoryView from the ordershistory package exposed as
 * BundleSimpleHistoryContentView. Every call makes a new object.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryContentView
import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryPresenter
import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryView
import ordershistory.OrdersHistoryView

class BundleSimpleHistoryModule(@JvmField val context: Context) {
    fun createBundleSimpleHistoryPresenter(): BundleSimpleHistoryView = BundleSimpleHistoryPresenter(context)
    fun createBundleSimpleHistoryView(): BundleSimpleHistoryContentView = OrdersHistoryView(context)
}
