package app.di

import android.content.Context
import app.currentorders.CurrentOrdersView2
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersPresenter
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersView

class CurrentOrdersModule(@JvmField val context: Context) {
    fun createCurrentOrdersScreen() : CurrentOrdersView = CurrentOrdersPresenter(context)
    /**
     * Fully qualified: the imported CurrentOrdersView is a different type with the same name.
     */
    fun createCurrentOrdersRepository() : app.currentorders.CurrentOrdersView = CurrentOrdersView2(context)
}
