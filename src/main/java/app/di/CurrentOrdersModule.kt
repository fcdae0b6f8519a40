/*
 * Constructs a new CurrentOrdersPresenter and a new CurrentOrdersView2 from the stored Context on
 * every call. The view is returned as app.currentorders.CurrentOrdersView.
 */
package app.di

import android.content.Context
import app.currentorders.CurrentOrdersView2
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersPresenter

class CurrentOrdersModule(@JvmField val context: Context) {
    fun createCurrentOrdersPresenter() : CurrentOrdersPresenter = CurrentOrdersPresenter(context)
    fun createCurrentOrdersView() : app.currentorders.CurrentOrdersView = CurrentOrdersView2(context)
}
