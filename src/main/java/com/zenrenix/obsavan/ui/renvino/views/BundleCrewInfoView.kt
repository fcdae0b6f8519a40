/*
 * Shows a status line above a pager of per-order crew-info pages with a tab indicator.
 * Construction inflates the layout, binds views, and builds the adapter and a page-change
 * listener. setOrders stores the list, gives it to the adapter, and expands or collapses the
 * pager. refreshPager rebuilds the adapter's pages and reattaches them to the pager. Selecting a
 * page reports that page's order id to the listener set through setListener. Status and indicator
 * changes first start an auto transition when the view is shown.
 */
package com.zenrenix.obsavan.ui.renvino.views

import app.ui.CrewInfoPagerAdapter
import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.CustomViewPager
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.BaseCustomView
import androidx.transition.AutoTransition

class BundleCrewInfoView(
    context: Context
) : BaseCustomView(context) {

    lateinit var statusTextView: TextView
    lateinit var ordersPager: CustomViewPager
    lateinit var ordersIndicator: TabLayout
    private lateinit var pagerAdapter: CrewInfoPagerAdapter
    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener

    /**
     * Mirrors the list given to the adapter, so a page position indexes into it.
     */
    private var orders: List<JaldaToOrder>? = null
    private var listener: OrderSelectionListener? = null

    init {
        setupViews()
    }

    private fun setupViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_bundle_crew_info_view, this, true)

        bindViews()
        disableOverScroll(ordersPager)
        setupPagerAdapter()
    }

    private fun setupPagerAdapter() {
        // The adapter needs the activity's fragment manager, so it is only created inside an AppCompat activity
        val activity = findActivity(context)
        if (activity != null) {
            pagerAdapter = CrewInfoPagerAdapter(activity.supportFragmentManager)
        }

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            override fun onPageSelected(position: Int) {
                // Selecting position 2 with three orders reports the third order's id; a position
                // at or past the list size is ignored.
                if (listener != null && position < orders!!.size) {
                    listener!!.onOrderSelected(orders!![position].orderId)
                }
            }

            override fun onPageScrollStateChanged(state: Int) = Unit
        }
    }

    /**
     * Walks the ContextWrapper chain through baseContext until it reaches an AppCompatActivity,
     * and returns null if the chain ends first.
     */
    private fun findActivity(context: Context): AppCompatActivity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is AppCompatActivity) return current
            current = current.baseContext
        }
        return null
    }

    private fun bindViews() {
        statusTextView = findViewById(R.id.status)
        ordersPager = findViewById(R.id.pager)
        ordersIndicator = findViewById(R.id.indicator)
    }

    override fun showAlert() {
        // Each adapter fragment is refreshed, and null entries are skipped.
        for (fragment in pagerAdapter.fragments) {
            fragment?.refresh()
        }
    }

    fun hideOrdersPager() {
        ViewAnimations.collapseHeight(ordersPager)
    }

    fun runLayoutTransition() {
        if (isShown) {
            TransitionManager.beginDelayedTransition(
                findViewById(R.id.root_view),
                AutoTransition()
            )
        }
    }

    fun refreshPager() {
        // Does nothing until orders have been stored. The listener is removed before setAdapter
        // and added back afterwards, so it stays attached exactly once.
        val orders = orders ?: return

        pagerAdapter.clearFragments()
        pagerAdapter.setOrders(orders)
        ordersIndicator.setupWithViewPager(ordersPager, true)
        ordersPager.removeOnPageChangeListener(pageChangeListener)
        ordersPager.setAdapter(pagerAdapter)
        ordersPager.addOnPageChangeListener(pageChangeListener)
        pagerAdapter.notifyDataSetChanged()
    }

    fun setListener(listener: OrderSelectionListener?) {
        this.listener = listener
    }

    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders
        pagerAdapter.setOrders(orders)

        // A null or empty list collapses the pager. Otherwise the pager returns to wrap-content
        // height and a relayout is requested.
        if (orders != null && orders.isNotEmpty()) {
            ViewAnimations.wrapContentHeight(ordersPager)
            ordersPager.requestLayout()
        } else {
            hideOrdersPager()
        }

        pagerAdapter.notifyDataSetChanged()
    }

    fun setSingleLine(isSingleLine: Boolean) {
        if (isSingleLine) {
            statusTextView.setLines(1)
            statusTextView.setMaxLines(1)
            statusTextView.setSingleLine(true)
        } else {
            statusTextView.setSingleLine(false)
            statusTextView.setLines(2)
            statusTextView.setMaxLines(2)
        }
    }

    fun setStatusText(text: String?) {
        runLayoutTransition()
        statusTextView.text = text
    }

    fun setIndicatorVisible(visible: Boolean) {
        runLayoutTransition()

        // Visibility is applied on the indicator's message queue, after the transition has
        // started. INVISIBLE keeps the indicator's space in the layout.
        ordersIndicator.post {
            applyIndicatorVisibility(visible)
        }
    }

    private fun applyIndicatorVisibility(visible: Boolean) {
        ordersIndicator.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    interface OrderSelectionListener {

        fun onOrderSelected(orderId: Long)
    }
}
