/*
 * Builds the orders history screen's presenter and list view from the Context given to the
 * constructor. Each call constructs a new object, so no instance is shared between callers.
 */
package app.di

import android.content.Context
import app.orders_history.ui.OrdersHistoryMainView
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryListView
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryPresenter
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryView

class OrdersHistoryModule(@JvmField val context: Context) {
    fun createOrdersHistoryPresenter(): OrdersHistoryView = OrdersHistoryPresenter(context)
    fun createOrdersHistoryView(): OrdersHistoryListView = OrdersHistoryMainView(context)
}
