/*
 * Shows a vehicle list made of one fixed tab, a recycler list, an empty-state text and an animated
 * loading placeholder, and switches among them. setSharingCars diffs the new list against the
 * adapter's current list, then reports scroll state to the Listener. Item clicks are mapped back
 * through the adapter's list to onVehicleSelected. Both scroll events and updateScrollState work
 * out whether the host may expand or collapse. In initView, bindViews must run before the setup
 * steps, and setupEmptyState must create the adapter before subscribeAdapterClicks and
 * setupRecycler, which return early without it.
 */
package app.scan

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel
import com.zenrenix.obsavan.ui.vehicle_sharing.views.sub.select.VehicleSelectPlaceholder
import injection.BaseOrderView
import app.dralarix.ui.SharingCarsAdapter

class VehicleSelectView(context: Context) : BaseOrderView(context) {

    /**
     * Receives the chosen vehicle and the expand/collapse permissions worked out from the list's
     * scroll position.
     */
    interface Listener {
        fun onVehicleSelected(item: SharingCarsModel)
        fun onScrollChanged(expandAllowed: Boolean, collapseAllowed: Boolean)
    }

    private var tabLayout: TabLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: SharingCarsAdapter? = null
    private var emptyView: TextView? = null
    private var placeholder: VehicleSelectPlaceholder? = null

    var listener: Listener? = null

    init {
        initView()
    }

    override fun showAlert() = Unit

    override fun release() = Unit

    /**
     * A null or empty list shows the empty text and hides both the list and the placeholder. A
     * non-empty list hides the empty text and the placeholder and animates the change through
     * DiffUtil.
     */
    fun setSharingCars(vehicles: List<SharingCarsModel>?) {
        if (!vehicles.isNullOrEmpty()) {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            setPlaceholderVisible(false)
            adapter?.let {
                // The diff must be calculated against the old list before the adapter's list is
                // replaced, or it would compare the new list with itself.
                val diff = DiffUtil.calculateDiff(
                    SharingCarsAdapter.SharingCarsDiffCallback(it.sharingCars, vehicles)
                )
                it.sharingCars = vehicles
                diff.dispatchUpdatesTo(it)
            }
            // Posted 250 ms later so canScrollVertically is read after the dispatched updates have
            // had time to lay out.
            Handler(Looper.getMainLooper()).postDelayed(this::updateScrollState, 250)
        } else {
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            setPlaceholderVisible(false)
        }
    }

    /**
     * Showing the placeholder also hides the empty text. Hiding it stops the animations before it
     * is made GONE.
     */
    fun setPlaceholderVisible(isVisible: Boolean) {
        if (isVisible) {
            placeholder?.visibility = View.VISIBLE
            placeholder?.startAnimations()
            emptyView?.visibility = View.GONE
        } else {
            placeholder?.stopAnimations()
            placeholder?.visibility = View.GONE
        }
    }

    private fun initView() {
        // Inflated with attachToRoot false and then added by hand, so the inflated root becomes
        // this view's only child.
        LayoutInflater.from(context).inflate(R.layout.layout_vehicle_sharing_select_view, this, false)
            .also { addView(it) }
        bindViews()
        setupEmptyState()
        setupTabs()
        subscribeAdapterClicks()
        setupRecycler()
        attachScrollListener()
        disableOverScroll(recyclerView)
    }

    private fun bindViews() {
        tabLayout = findViewById(R.id.header_tab)
        recyclerView = findViewById(R.id.vehicles_recycler)
        emptyView = findViewById(R.id.vehicles_empty)
        placeholder = findViewById(R.id.bundle_placeholder)
    }

    private fun setupEmptyState() {
        adapter = SharingCarsAdapter()
        emptyView?.setText(R.string.vehicles_empty_msg)
    }

    /**
     * Builds one custom tab whose counter is cleared and hidden, colours its title with the accent
     * colour and selects it.
     */
    fun setupTabs() {
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val titleView = layout.findViewById<TextView>(R.id.tab_title)
        titleView.setText(R.string.select_crew_view_tab_nearest)
        val counterView = layout.findViewById<TextView>(R.id.order_counter)
        counterView?.text = null
        counterView!!.visibility = View.GONE
        val tab = tabLayout?.newTab()?.apply {
            customView = layout
        }
        if (tab != null) {
            tabLayout?.addTab(tab)
        }
        titleView.setTextColor(ContextCompat.getColor(context, R.color.accent))
        // The single tab is static, so all touches on the tab strip are consumed
        tabLayout?.setOnTouchListener { _, _ -> true }
        tab?.select()
    }

    private fun setupRecycler() {
        val recyclerView = recyclerView
        val adapter = adapter
        if (recyclerView == null || adapter == null) {
            return
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    private fun subscribeAdapterClicks() {
        val adapter = adapter ?: return
        // Positions outside the adapter's current list are ignored, so a click that arrives after
        // the list has shrunk cannot index past its end.
        adapter.setOnItemClickListener { position: Int ->
            if (position < 0 || position >= adapter.sharingCars.size) {
                return@setOnItemClickListener
            }
            listener?.onVehicleSelected(adapter.sharingCars[position])
        }
    }

    private fun attachScrollListener() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 1 checks downward and -1 checks upward. Both values are read before the listener
                // check.
                val canScrollDown = recyclerView.canScrollVertically(1)
                val canScrollUp = recyclerView.canScrollVertically(-1)
                if (listener == null || !isAttachedToWindow) {
                    return
                }
                // A list that fits entirely on screen still allows expanding
                val expand = if (canScrollDown || canScrollUp) canScrollDown else true
                this@VehicleSelectView.listener?.onScrollChanged(expand, canScrollUp)
            }
        })
    }

    /**
     * Repeats the scroll listener's rule without needing a scroll event. It reports nothing while
     * the adapter list is empty, while no listener is set, or while the view is detached.
     */
    fun updateScrollState() {
        val recyclerView = this.recyclerView ?: return
        val adapter = this.adapter ?: return
        if (adapter.sharingCars.isEmpty()) {
            return
        }
        val canScrollDown = recyclerView.canScrollVertically(1)
        val canScrollUp = recyclerView.canScrollVertically(-1)
        if (this.listener == null || !isAttachedToWindow) {
            return
        }
        val expand = if (canScrollDown || canScrollUp) canScrollDown else true
        this.listener?.onScrollChanged(expand, canScrollUp)
    }
}
