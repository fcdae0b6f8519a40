/*
 * Presents the order history: a list of history items, a date filter, state filter tabs and a
 * swipe-to-refresh container. The owner wires behavior after construction. setupOrdersAdapter
 * attaches the adapter and its click callback, setupStateFilterTabs fills the tabs, and
 * setDateFilter shows or hides the date controls. setOrdersListContent delivers the data and ends
 * any refresh spinner. Refresh requests reach the owner through listener.
 */
package app.orderhistory

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.ui.current_orders.views.DateControlsView
import com.zenrenix.obsavan.view.view.CustomTabLayout
import app.ui.ChatAdapter.ItemSpacing
import ui.adapters2.OrdersHistoryAdapter

@SuppressLint("ViewConstructor")
class OrdersHistoryView(context: Context) : BaseCustomView(context) {

    lateinit var dateControlsView: DateControlsView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var ordersRecyclerView: RecyclerView
    lateinit var filterTabs: CustomTabLayout

    /**
     * Initialized before the init block runs, and the same adapter instance is reused for every
     * content update.
     */
    val ordersAdapter = OrdersHistoryAdapter()

    /**
     * Called from the refresh callback; when it is null, a refresh gesture does nothing more than
     * show the spinner.
     */
    var listener: OrdersHistoryListener? = null

    interface OrdersHistoryListener {
        fun onRefresh()
    }

    init {
        setupViews()
    }

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        bindViews()
        disableOverScroll(ordersRecyclerView)
        setupRefresh()
    }

    private fun bindViews() {
        filterTabs = findViewById(R.id.history_filter_tab)
        ordersRecyclerView = findViewById(R.id.history_recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
        // Swipe refresh starts disabled, so the refresh listener fires only once something enables
        // the layout.
        swipeRefreshLayout.isEnabled = false
        dateControlsView = findViewById(R.id.filter_date)
        dateControlsView.setType(DateControlsView.DateControlsType.HISTORY)
    }

    /**
     * Each call adds another ItemSpacing decoration, so the spacing builds up if this is called
     * more than once.
     */
    fun setupOrdersAdapter(itemClickHandler: (orderId: Int) -> Unit) {
        ordersAdapter.setOnItemClickListener {
            itemClickHandler.invoke(it)
        }
        ordersRecyclerView.adapter = ordersAdapter
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(itemDecoration)
    }

    fun setDateFilter(text: String, listener: DateControlsView.DateChangeListener?) {
        dateControlsView.setListener(listener)
        dateControlsView.setDateTextString(text)
        // A null listener hides the date controls entirely, but the text is still set.
        dateControlsView.visibility = if (listener != null) View.VISIBLE else View.GONE
        dateControlsView.showAlert()
    }

    fun scrollToTop() {
        // The animated scroll depends on the layout manager that setupOrdersAdapter installs.
        ordersRecyclerView.smoothScrollToPosition(0)
    }

    fun setupStateFilterTabs(tabSelectHandler: (position: Int) -> Unit) {
        filterTabs.setListener {
            tabSelectHandler.invoke(it)
        }
        // The titles are given in the order finished, then canceled.
        val filters = arrayOf(
            context.getString(R.string.layout_custom_rounded_tab_finished),
            context.getString(R.string.layout_custom_rounded_tab_canceled)
        )
        filterTabs.setTabTitles(filters)
        filterTabs.showAlert()
    }

    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        // Stops the refresh indicator first, so a refresh ends as soon as any list arrives, even
        // an empty one.
        swipeRefreshLayout.isRefreshing = false

        ordersAdapter.setItems(orders)
        // Rebinds everything: the adapter is told the whole data set changed, with no per-item
        // diffing or animations.
        ordersAdapter.notifyDataSetChanged()
    }

    fun setListScrollListener(scrollListener: RecyclerView.OnScrollListener) {
        ordersRecyclerView.addOnScrollListener(scrollListener)
    }

    fun setupRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
    }

    /**
     * Declared after the init block, so it is set only after setupViews runs and is ready by the
     * time setupOrdersAdapter is called on the finished view. Both ItemSpacing arguments get the
     * same margin, truncated to whole pixels by toInt, for example 8.75 becomes 8.
     */
    private val itemDecoration: ItemSpacing =
        resources.getDimension(R.dimen.octa_1_margin).toInt().let {
            ItemSpacing(it, it)
        }

    override fun showAlert() {}
}
