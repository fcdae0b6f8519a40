/*
 * Shows order history as a `RecyclerView` list with swipe-to-refresh, finished/canceled tabs and
 * three filter chips. Every child view is looked up during construction, so the public setup
 * methods can be called right after the constructor. The caller wires in its own handlers through
 * `setupOrdersAdapter`, `setupStateFilterTabs`, `showFilterChips` and the `RefreshListener`. New
 * data comes back through `setOrdersListContent`, which also ends the refresh indicator.
 */
package app.orderhistory.views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.order.adapters.OrdersHistoryAdapter
import app.ui.ChatAdapter
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.ui.family.views.CustomChips
import com.zenrenix.obsavan.view.view.CustomTabLayout
import java.util.Collections

@SuppressLint("ViewConstructor")
class OrdersHistoryListView(context: Context) : BaseCustomView(context) {

    var listener: RefreshListener? = null

    interface RefreshListener {
        fun onRefresh()
    }

    /**
     * Property initializers declared before `init` run first, so the spacing is read from
     * resources before the layout is inflated.
     */
    private val itemDecoration = createItemDecoration()
    private val ordersAdapter = OrdersHistoryAdapter()
    lateinit var filterTabs: CustomTabLayout
    lateinit var filterChips: CustomChips
    lateinit var ordersRecyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    init {
        initViews()
    }

    private fun createItemDecoration(): ChatAdapter.ItemSpacing {
        // The same dimension is passed for both spacing values.
        val itemSpacing = resources.getDimension(R.dimen.octa_1_margin).toInt()
        return ChatAdapter.ItemSpacing(itemSpacing, itemSpacing)
    }

    /**
     * Chip ids are fixed at 0, 1 and 2, and only the chip whose id equals `selectedChipId` is
     * marked selected. For example, 1 selects the owners chip, while an id such as 5 leaves none
     * selected.
     */
    private fun buildFilterChips(selectedChipId: Int): List<CustomChips.Chip> {
        val chipAll = resources.getString(R.string.family_filter_all)
        val chipOwners = resources.getString(R.string.family_filter_owners)
        val chipMembers = resources.getString(R.string.family_filter_members)

        return Collections.unmodifiableList(
            arrayListOf(
                CustomChips.Chip(chipAll, 0, selectedChipId == 0),
                CustomChips.Chip(chipOwners, 1, selectedChipId == 1),
                CustomChips.Chip(chipMembers, 2, selectedChipId == 2)
            )
        )
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view_old, this, true)
        findViews()
        disableOverScroll(ordersRecyclerView)
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.let {
            it.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
            // A pull calls the listener; if the listener is null, the indicator stays on until
            // `setOrdersListContent` clears it.
            it.setOnRefreshListener { notifyRefresh() }
        }
    }

    private fun notifyRefresh() {
        listener?.onRefresh()
    }

    private fun findViews() {
        filterTabs = findViewById(R.id.history_filter_tab)
        filterChips = findViewById(R.id.history_filter_chips)
        ordersRecyclerView = findViewById(R.id.history_recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    override fun showAlert() {
    }

    fun showFilterChips(visible: Boolean, listener: ((Int) -> Unit)?) {
        filterChips.let {
            it.visibility = if (visible) View.VISIBLE else View.GONE
            // The chip list is rebuilt from the widget's current selection, so showing or hiding
            // the chips keeps the chosen filter.
            it.list = buildFilterChips(it.getSelectedChip())
            // The callback is wrapped, so selections reach it after a 100 ms delay rather than
            // immediately.
            it.setListener(FilterChipListener(listener))
            it.showAlert()
        }
    }

    /**
     * Only the selection changes; visibility and the chip listener are left as they were.
     */
    fun updateSelectedChip(selectedChipId: Int) {
        filterChips.let {
            it.list = buildFilterChips(selectedChipId)
            it.showAlert()
        }
    }

    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        // The indicator is turned off on every call, whether or not a refresh was pulled.
        swipeRefreshLayout.isRefreshing = false
        ordersAdapter.setItems(orders)
        ordersAdapter.notifyDataSetChanged()
    }

    /**
     * Meant to be called once: `addItemDecoration` adds the decoration again on each call, so the
     * spacing would stack. The handler receives the adapter position of the clicked row.
     */
    fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        ordersAdapter.setItemClickListener { position ->
            itemClickHandler(position)
        }
        ordersRecyclerView.adapter = ordersAdapter
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(itemDecoration)
    }

    fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        filterTabs.setListener { position ->
            tabSelectHandler(position)
        }
        // The handler receives tab positions, where 0 is finished and 1 is canceled, following the
        // order of this array.
        filterTabs.setTabTitles(
            arrayOf(
                context.getString(R.string.layout_custom_rounded_tab_finished),
                context.getString(R.string.layout_custom_rounded_tab_canceled)
            )
        )
        filterTabs.showAlert()
    }

    class FilterChipListener(private val listener: ((Int) -> Unit)?) :
        CustomChips.ChipSelectedListener {

        // The selection is handed on with a short delay on the main thread
        override fun onChipSelected(chipId: Int) {
            // A new main-looper `Handler` is made for each selection; the selected id is captured
            // and delivered 100 ms later.
            Handler(Looper.getMainLooper()).postDelayed({
                dispatchChipSelection(listener, chipId)
            }, 100L)
        }

        companion object {
            /**
             * A null listener makes the selection a no-op.
             */
            private fun dispatchChipSelection(listener: ((Int) -> Unit)?, selectedChipId: Int) {
                listener?.invoke(selectedChipId)
            }
        }
    }

    companion object
}
