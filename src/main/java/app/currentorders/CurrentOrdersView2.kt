/*
 * Hosts a current-orders screen as a custom view: it inflates one layout, binds a tab strip,
 * filter chips, a single list, an empty-state message, a progress overlay, date controls, an
 * action button and a reusable snackbar, then lets a caller drive them through the
 * CurrentOrdersView methods. The three content methods share the one RecyclerView and empty
 * message, feeding either the orders, bundles or special-orders adapter. Tabs and their counter
 * views exist only after setTabEnabled runs with enabled true, so counter updates made earlier do
 * nothing. Click handlers reach the adapters through the setup methods and are forwarded by small
 * companion helpers.
 */
package app.currentorders

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ChatAdapter.ItemSpacing
import app.dialogs.JaldaToDiffCallback
import app.map.descriptor.ButtonStyle
import app.orders.BundleAdapter
import app.orders.OrdersAdapter
import app.orders.SpecialOrdersAdapter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.order_models.Order
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.ui.current_orders.views.DateControlsView
import com.zenrenix.obsavan.ui.current_orders.views.DateControlsView.DateControlsType
import com.zenrenix.obsavan.ui.family.views.CustomChips
import com.zenrenix.obsavan.ui.family.views.CustomChips.Chip
import com.zenrenix.obsavan.ui.family.views.CustomChips.ChipSelectedListener
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import java.util.Collections

class CurrentOrdersView2(context: Context) : BaseCustomView(context), CurrentOrdersView {

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var tabLayoutView: TabLayout
    private lateinit var filterChips: CustomChips
    lateinit var recyclerView: RecyclerView
    private lateinit var emptyMessageView: TextView
    private lateinit var waitProgress: ProgressBar
    private lateinit var whiteBackgroundView: View
    private lateinit var actionButton: Button
    private lateinit var dateControlsView: DateControlsView
    private var snackbar: Snackbar? = null
    private var bundlesCounterView: TextView? = null
    private var ordersCounterView: TextView? = null
    /**
     * Property initializers run in declaration order before the init block, so this decoration
     * already exists when initViews reaches setupRecyclerView.
     */
    private val itemDecoration: ItemSpacing = createItemDecoration()
    /**
     * Holds every inflated tab title view in the order the tabs were added; getAllTabs hands out
     * this same list rather than a copy.
     */
    private val tabViews: MutableList<View> = ArrayList()
    /**
     * The three adapters are created once and kept for the view's lifetime, so their click
     * listeners and data survive being detached from the list.
     */
    private val ordersAdapter: OrdersAdapter = OrdersAdapter()
    private val bundlesAdapter: BundleAdapter = BundleAdapter()
    private val simpleBundlesAdapter: SpecialOrdersAdapter = SpecialOrdersAdapter()

    init {
        initViews()
    }

    companion object {
        /**
         * Ignores the clicked view; with a null callback the click does nothing.
         */
        private fun invokeTopBarClick(callback: app.ui.base2.Callback?, view: View) {
            val parentRef: app.ui.base2.Callback? = callback
            parentRef?.call()
        }

        private fun onBundleItemClick(handler: (Int) -> Unit, index: Int) {
            handler(index)
        }

        private fun onOrderItemClick(handler: (Int) -> Unit, index: Int) {
            handler(index)
        }

        private fun onSimpleBundleItemClick(handler: (Int) -> Unit, index: Int) {
            handler(index)
        }

        private fun invokeClickHandler(clickHandler: () -> Unit, view: View) {
            clickHandler()
        }

        /**
         * The snackbar is force-unwrapped here; showConfirmation assigns it before registering
         * this action, and the bar is dismissed before the optional function runs.
         */
        private fun onSnackbarActionClick(owner: CurrentOrdersView2, function: (() -> Unit)?, view: View) {
            owner.snackbar!!.dismiss()
            function?.invoke()
        }

        /**
         * Returning true marks every touch on the tab strip as handled, so taps never reach the
         * tabs.
         */
        private fun consumeTouch(view: View, event: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * bindViews must run before the next two calls, since both read lateinit views that are unset
     * until findViewById fills them.
     */
    private fun initViews() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_current_orders_view, this, true)
        bindViews()
        applyOverScrollMode()
        setupRecyclerView()
    }

    // region Customization

    fun applyOverScrollMode() {
        // Devices above API level R get overscroll effects on the tabs and list; all others have
        // them turned off.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            tabLayoutView.overScrollMode = View.OVER_SCROLL_ALWAYS
            recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        } else {
            tabLayoutView.overScrollMode = View.OVER_SCROLL_NEVER
            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.root_view)
        tabLayoutView = findViewById(R.id.header_tab)
        filterChips = findViewById(R.id.filter_chips)
        recyclerView = findViewById(R.id.orders_recycler)
        emptyMessageView = findViewById(R.id.orders_list_empty)
        waitProgress = findViewById(R.id.progress)
        whiteBackgroundView = findViewById(R.id.transparent_white_background)
        actionButton = findViewById(R.id.new_order_button)
        dateControlsView = findViewById(R.id.filter_date)
        dateControlsView.setType(DateControlsType.CURRENT)
    }

    /**
     * Builds a tab from the counter-tab layout, shows size in its counter and selects it straight
     * away. With size 3 the title turns accent-coloured; with 0 it keeps the layout's colour.
     */
    fun addBundlesTab(size: Int) {
        val tabTitleView =
            LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        (tabTitleView.findViewById(R.id.tab_title) as TextView).setText(R.string.orders_list_bundles_title)
        // Highlight the bundles tab when it has items
        if (size > 0) {
            (tabTitleView.findViewById(R.id.tab_title) as TextView).setTextColor(
                ContextCompat.getColor(context, R.color.accent)
            )
        }

        bundlesCounterView = tabTitleView.findViewById(R.id.order_counter) as TextView?
        bundlesCounterView?.setText(size.toString())

        val tab = tabLayoutView.newTab()
        tab.setCustomView(tabTitleView)
        tabLayoutView.addTab(tab)
        tab.select()

        tabViews.add(tabTitleView)
    }

    fun createItemDecoration(): ItemSpacing {
        val resources = resources
        val padding = resources.getDimension(R.dimen.normal_margin).toInt()
        // The first spacing value is three quarters of the margin, truncated: a 16 px margin gives
        // ItemSpacing(12, 16), and 15 px gives 11 because 11.25 is cut to 11.
        return ItemSpacing((padding * 0.75).toInt(), padding)
    }

    fun setupRecyclerView() {
        // Removing first keeps repeated calls from stacking a second copy of the same decoration.
        recyclerView.removeItemDecoration(itemDecoration)
        recyclerView.setLayoutManager(LinearLayoutManager(recyclerView.context))
        recyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Adds the orders tab after the bundles tab; select decides whether this tab becomes the
     * active one and whether the strip is locked.
     */
    fun addOrdersTab(size: Int, select: Boolean) {
        val tabTitleView =
            LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        (tabTitleView.findViewById(R.id.tab_title) as TextView).setText(R.string.orders_list_orders_title)

        ordersCounterView = tabTitleView.findViewById(R.id.order_counter) as TextView?
        ordersCounterView?.setText(size.toString())

        val tab = tabLayoutView.newTab()
        tab.setCustomView(tabTitleView)
        tabLayoutView.addTab(tab)

        tabViews.add(tabTitleView)

        if (select) {
            (tabTitleView.findViewById(R.id.tab_title) as TextView).setTextColor(
                ContextCompat.getColor(context, R.color.accent)
            )
            // Swallow touches so the tabs cannot be switched
            tabLayoutView.setOnTouchListener { v, event ->
                consumeTouch(v, event)
            }
            tab.select()
        }
    }

    // endregion

    // region CurrentOrdersView implementation

    override fun setTabEnabled(
        enabled: Boolean,
        handler: TabLayout.OnTabSelectedListener,
        bundlesCount: Int,
        ordersCount: Int
    ) {
        // The selection handler is registered after both tabs are added and selected, so the
        // initial tab.select calls do not reach it. Example: bundlesCount 0 and ordersCount 5 give
        // an orders tab showing 5, accent-coloured, selected and locked; bundlesCount 2 leaves the
        // bundles tab selected and the strip switchable.
        tabLayoutView.visibility = if (enabled) View.VISIBLE else View.GONE
        if (enabled) {
            addBundlesTab(bundlesCount)
            addOrdersTab(ordersCount, bundlesCount == 0)
        }
        tabLayoutView.addOnTabSelectedListener(handler)
    }

    override fun setOrdersAdapterContent(content: List<Order>) {
        // An empty list hides the RecyclerView and shows the empty-orders message; any items
        // reverse that and clear the message text.
        val emptyState = content.isEmpty()
        if (!emptyState) {
            emptyMessageView.visibility = View.GONE
            emptyMessageView.text = null
            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
            emptyMessageView.visibility = View.VISIBLE
            emptyMessageView.setText(R.string.orders_activity_empty_list)
        }

        // Save scroll position
        val recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()

        // An adapter is attached only when the list has none, so whichever content method runs
        // first owns the list until showEmptyState clears it; later calls for another adapter only
        // replace that adapter's data.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = ordersAdapter
        }
        ordersAdapter.orders = content
        // A full refresh: every visible row rebinds, unlike the diffed update in setupBundlesTabs.
        ordersAdapter.notifyDataSetChanged()

        // Restore scroll position
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }

    /**
     * Same flow as setOrdersAdapterContent, but for bundles and with the empty-bundles message.
     */
    override fun setBundlesAdapterContent(content: List<OrderBundle>) {
        val emptyState = content.isEmpty()
        if (!emptyState) {
            emptyMessageView.visibility = View.GONE
            emptyMessageView.text = null
            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
            emptyMessageView.visibility = View.VISIBLE
            emptyMessageView.setText(R.string.orders_activity_empty_bundles_list)
        }
        // Save scroll position
        val recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()

        if (recyclerView.adapter == null) {
            recyclerView.adapter = bundlesAdapter
        }
        bundlesAdapter.bundles = content
        bundlesAdapter.notifyDataSetChanged()

        // Restore scroll position
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }

    /**
     * Indices reported by the adapter are forwarded unchanged to itemClickHandler.
     */
    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        ordersAdapter.setOnItemClickListener { index ->
            onOrderItemClick(itemClickHandler, index)
        }
    }

    override fun setupBundlesAdapter(itemClickHandler: (Int) -> Unit) {
        bundlesAdapter.setOnItemClickListener { index ->
            onBundleItemClick(itemClickHandler, index)
        }
    }

    override fun setupSimpleBundlesAdapter(itemClickHandler: (Int) -> Unit) {
        simpleBundlesAdapter.setOnItemClickListener { index ->
            onSimpleBundleItemClick(itemClickHandler, index)
        }
    }

    /**
     * Same visibility and scroll handling as the other content methods, but rows are updated
     * through DiffUtil instead of a full refresh.
     */
    override fun setupBundlesTabs(
        content: List<JaldaToOrder2>,
        listener: SpecialOrdersAdapter.OrderActionListener,
        selectionHandler: CompositeDisposable?
    ) {
        // Update content and adjust visibility of ui-elements
        val emptyState = content.isEmpty()
        if (!emptyState) {
            emptyMessageView.visibility = View.GONE
            emptyMessageView.text = null
            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
            emptyMessageView.visibility = View.VISIBLE
            emptyMessageView.setText(R.string.orders_activity_empty_bundles_list)
        }
        // Save scroll position
        val recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()

        if (recyclerView.adapter == null) {
            recyclerView.adapter = simpleBundlesAdapter
        }

        // The diff must read the adapter's current orders before setOrders replaces them;
        // computing it afterwards would compare the new list with itself and dispatch no changes.
        val diffResult = DiffUtil.calculateDiff(
            JaldaToDiffCallback(
                simpleBundlesAdapter.getOrders(),
                content
            )
        )

        // Context, listener and selection handler are passed in on every call, so each update
        // replaces the previous ones.
        simpleBundlesAdapter.setContext(context)
        simpleBundlesAdapter.setListener(listener)
        simpleBundlesAdapter.setSelectionHandler(selectionHandler)
        simpleBundlesAdapter.setOrders(content)
        diffResult.dispatchUpdatesTo(simpleBundlesAdapter)

        // Restore scroll position
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }

    override fun showDatePicker(text: String, listener: DateControlsView.DateChangeListener?) {
        dateControlsView.setListener(listener)
        dateControlsView.setDateTextString(text)
        // A null listener hides the date controls while still setting the text.
        dateControlsView.visibility = if (listener != null) View.VISIBLE else View.GONE
        dateControlsView.showAlert()
    }

    override fun setListsVisible(visible: Boolean, filterMode: Boolean) {
        // Shows or hides the progress bar and its white background together; filterMode is not
        // read.
        waitProgress.visibility = if (visible) View.VISIBLE else View.GONE
        whiteBackgroundView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun selectChip(index: Int) {
        // Rebuilding the list is how the selected chip changes.
        filterChips.list = buildFilterChips(index)
        filterChips.showAlert()
    }

    override fun setRefreshEnabled(enabled: Boolean, handler: ((Int) -> Unit)?) {
        filterChips.visibility = if (enabled) View.VISIBLE else View.GONE
        // Rebuilds the chips from the current selection so that toggling visibility or the handler
        // keeps the chosen filter.
        filterChips.list = buildFilterChips(filterChips.getSelectedChip())
        filterChips.setListener(ChipListener(handler))
        filterChips.showAlert()
    }

    private class ChipListener(private val function: ((Int) -> Unit)?) :
        ChipSelectedListener {
        override fun onChipSelected(selectedId: Int) {
            // A null function means chip selections are ignored.
            function?.invoke(selectedId)
        }
    }

    override fun setOrdersCount(size: Int) {
        // Does nothing until addOrdersTab has created the counter view.
        ordersCounterView?.setText(size.toString())
    }

    override fun setBundlesCount(size: Int) {
        bundlesCounterView?.setText(size.toString())
    }

    /**
     * Detaching the adapter lets the next content method attach its own adapter.
     */
    override fun showEmptyState() = recyclerView.setAdapter(null)

    /**
     * Builds three chips with ids 0, 1 and 2, flagging the one whose id equals selected. Example:
     * selected 1 flags only the second chip; a value outside 0..2 leaves none flagged. The result
     * is wrapped read-only.
     */
    fun buildFilterChips(selected: Int): List<Chip> =
        Collections.unmodifiableList(object : ArrayList<Chip>() {
            init {
                add(
                    Chip(
                        resources.getString(R.string.family_filter_all),
                        0,
                        selected == 0,
                    )
                )
                add(
                    Chip(
                        resources.getString(R.string.family_filter_owners),
                        1,
                        selected == 1,
                    )
                )
                add(
                    Chip(
                        resources.getString(R.string.family_filter_members),
                        2,
                        selected == 2,
                    )
                )
            }
        })

    override fun setupTopBar(topBarView: TopBarView, callback: app.ui.base2.Callback?, title: String) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // The top bar is configured with white styles and visible title before the click listener
        // and title are set, then displayed by showAlert.
        topBarView.setClickListener { view -> invokeTopBarClick(callback, view) }
        topBarView.title = title
        topBarView.showAlert()
    }

    override fun clearOrders() {
        val bar = snackbar
        // Only a snackbar that exists and is on screen is dismissed; the lists are left untouched.
        if (bar != null && bar.isShown) {
            bar.dismiss()
        }
    }

    override fun showContent() {
        actionButton.visibility = View.GONE
    }

    override fun showDialog(title: String, clickHandler: () -> Unit) {
        // Shows the action button with the given title; each call replaces the click handler.
        actionButton.visibility = View.VISIBLE
        actionButton.text = title
        actionButton.setOnClickListener { view -> invokeClickHandler(clickHandler, view) }
    }

    override fun setActionButtonState(enabled: Boolean) {
        actionButton.isEnabled = enabled
        // Clickability follows the enabled flag, so a disabled button ignores taps.
        actionButton.isClickable = enabled
    }

    override fun showLoading() {
        // Hides the empty message and clears its text without changing the list or progress views.
        emptyMessageView.visibility = View.GONE
        emptyMessageView.text = null
    }

    override fun showToast(text: String) {
        // Reuses the empty-state message view to display the text.
        emptyMessageView.text = text
        emptyMessageView.visibility = View.VISIBLE
    }

    override fun getAllTabs(): MutableList<View> = tabViews

    /**
     * Every tab title goes back to the plain text colour; the tab listener then marks the selected one.
     */
    override fun resetAllUnselectedTabs() {
        for (tab in tabViews) {
            // A tab view without a title view is skipped.
            tab.findViewById<TextView>(R.id.tab_title)?.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        }
    }

    override fun getSelectedChip(): Int = filterChips.getSelectedChip()

    /**
     * A null list in an adapter is reported as an empty list, so callers never receive null.
     */
    override fun getCurrentOrders(): List<Order> = ordersAdapter.orders ?: emptyList()

    override fun getCurrentBundles(): List<OrderBundle> = bundlesAdapter.bundles ?: emptyList()

    override fun getCurrentSimpleBundles(): List<JaldaToOrder2> = simpleBundlesAdapter.getOrders() ?: emptyList()

    override fun showAlert() {
        // Nothing to do here
    }

    override fun showConfirmation(text: String, position: String?, function: (() -> Unit)?) {
        // A snackbar already on screen is dismissed first, so the new message replaces it.
        val shownBar = snackbar
        if (shownBar != null && shownBar.isShown) {
            shownBar.dismiss()
        }
        // The snackbar is created once on rootLayout and reused; later calls change only its text
        // and action.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        }
        snackbar!!.setText(text)
        // A null position falls back to the app error-dialog button label as the action text.
        val actionText = position ?: context.getString(R.string.app_error_dialog_btn)
        // The action click dismisses the snackbar, then runs function when one was given.
        snackbar!!.setAction(actionText) { view -> onSnackbarActionClick(this, function, view) }
        snackbar!!.show()
    }

    // endregion
}
