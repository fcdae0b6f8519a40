package com.zenrenix.obsavan.ui.current_orders

import app.analytics.AnalyticsManager
import app.currentorders.CurrentOrdersFilter
import app.currentorders.CurrentOrdersView
import app.drararex.DraraRexManager
import app.order.OrderFacade
import app.sharing.DralaRixOrderManager
import jaldato.JaldaToRepository

/**
 * Presenter side of the current orders screen: the activity sets it up, attaches the view and
 * starts it; the presenter opens the next screen through Listener.
 */
interface CurrentOrdersContract {
    val ordersState: JaldaToRepository
    val screenTitle: String
    val draraRexState: DraraRexManager
    val orderState: OrderFacade
    val sharingPanelState: DralaRixOrderManager
    val presenter: AnalyticsManager

    fun setCurrentFilter(filter: CurrentOrdersFilter)
    fun setListener(listener: Listener)
    fun attachView(view: CurrentOrdersView)
    fun setupView()
    fun onScreenShown()
    fun refresh()
    fun onStop()

    interface Listener {
        fun handleLoadError(e: Throwable): Boolean
        fun isActive(): Boolean
        fun onBundlesChanged()
        fun onClose()
        fun onFinish()
        fun onNoticeDismissed()
        fun openBundleScreen()
        fun openCurrentOrderScreen()
        fun openOrderCreation()
        fun openOrderScreen()
        fun openSharingScreen()
        fun openSimpleBundleScreen()
    }
}
