/*
 * Shows a pager with two tabs of crews, available and busy, along with a title, a work time line
 * and a counter for each tab. Construction inflates the layout and injects the repository and time
 * manager. It then builds the CrewPagerAdapter and binds the TabLayout to the pager, giving each
 * tab a custom view whose title and counter TextViews are kept in fields. showCrews passes the
 * crew map to the adapter and keeps it, so setPageChange can restyle the selected tab and show its
 * count; swipes reach setPageChange through the page listener. One CompositeDisposable goes to the
 * adapter with each update; it is cleared on detach and disposed in release.
 */
package app.crews.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.view.view.SmoothScrollableViewPager
import io.reactivex.rxjava3.disposables.CompositeDisposable
import injection.BaseOrderView
import app.bundle.select.BundleSelectFragment
import app.ordertime.OrderTimeManager
import javax.inject.Inject
import jaldato.JaldaToRepository
import ui.crews.CrewPagerAdapter

/**
 *
 * Select bundle info view
 */
class BundleSelectView(context: Context) : BaseOrderView(context) {

    /**
     * Filled by injectDependencies during construction and used by getDateTimeString for the
     * departure date, bundle type and time zone.
     */
    @Inject
    lateinit var spProvider: JaldaToRepository
    /**
     * Converts the stored departure millis into a Calendar in the order's time zone.
     */
    @Inject
    lateinit var timeProvider: OrderTimeManager

    private var titleView: TextView? = null
    private var tabLayout: TabLayout? = null
    private var pager: SmoothScrollableViewPager? = null
    private var pagerAdapter: CrewPagerAdapter? = null
    private var availableCounter: TextView? = null
    private var busyCounter: TextView? = null
    private var availableTitle: TextView? = null
    private var busyTitle: TextView? = null
    private var workTimeView: TextView? = null
    private var disposables: CompositeDisposable? = null
    /**
     * The last map given to showCrews, keyed by the tab constants; it is null until then, and
     * setPageChange reads it only to count crews per tab.
     */
    private var crewsByTab: HashMap<Int, List<CrewInfo>>? = null

    init {
        initView()
    }

    /**
     * The inflated view is added to this container before findViews, because findViewById searches
     * only attached children. The disposables are created before setupViews so that they exist by
     * the time showCrews passes them to the adapter.
     */
    private fun initView() {
        val view = LayoutInflater
                .from(context)
                .inflate(R.layout.layout_bundle_select_view, this, false)

        injectDependencies()

        disposables = CompositeDisposable()
        addView(view)
        findViews()
        setupViews()
    }

    private fun findViews() {
        titleView = findViewById(R.id.view_title)
        workTimeView = findViewById(R.id.work_time)
        tabLayout = findViewById(R.id.bundle_crews_list_tabs)
        // Looked up with an explicit type so that disableOverScroll receives the pager instance
        // directly.
        pager = findViewById<SmoothScrollableViewPager>(R.id.bundle_crews_list_pager).also { pager ->
            // disable overscroll effect
            disableOverScroll(pager)
        }
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundleSelectView(this)
    }

    private fun setupViews() {
        titleView?.setText(R.string.special_transport_create_order_header_title)
        pagerAdapter = createPagerAdapter()
        setupPager()
    }

    /**
     * Returns an empty string when no departure date is stored; otherwise it converts the millis
     * into a calendar in the stored zone and formats it for the stored bundle type.
     */
    private fun getDateTimeString(): String {
        val dateMillis = spProvider.getDepartureDate() ?: return ""
        val type = spProvider.getBundleType()
        val orderCalendar = timeProvider.calendarInZone(dateMillis, spProvider.getTimeZone())
        return DateTimeHelper.formatJaldaToTime(orderCalendar.time, type, true)
    }

    fun updateWorkTime() {
        workTimeView?.run {
            text = DateTimeHelper.formatTechWorkTime(getDateTimeString())
        }
    }

    /**
     * Reacts to the base view's refresh call by only redrawing the work time text.
     */
    override fun showAlert() {
        updateWorkTime()
    }

    var listener: Listener?
        get() = null
        set(value) {}

    /**
     * Wraps the restyling in a delayed AutoTransition so colour, background and visibility changes
     * animate. Position 0 highlights the available tab and 1 highlights the busy tab; any other
     * value changes nothing after the transition starts. The selected tab's counter shows its crew
     * count when it is above zero, so a list of 3 available crews shows "3". With no map, no entry
     * or an empty list, the text is cleared and the counter becomes invisible. The other tab's
     * counter is always hidden.
     */
    private fun setPageChange(position: Int) {
        TransitionManager.beginDelayedTransition(findViewById(R.id.root_view), AutoTransition())
        when (position) {
            0 -> {
                availableTitle?.run {
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.accent))
                }
                busyTitle?.run {
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.custom_tab_color))
                }
                availableCounter?.setBackgroundResource(R.drawable.orders_count_background)
                busyCounter?.setBackgroundResource(R.drawable.orders_count_background_unselected)
                // The count falls back to 0 when the map or the entry for this tab is null.
                val ordersCount = crewsByTab?.get(AVAILABLE_ORDERS_TAB)?.size
                        ?: 0
                if (ordersCount > 0) {
                    availableCounter?.run {
                        text = ordersCount.toString()
                        visibility = View.VISIBLE
                    }
                } else {
                    availableCounter?.run {
                        text = null
                        visibility = View.INVISIBLE
                    }
                }
                busyCounter?.visibility = View.INVISIBLE
            }
            1 -> {
                availableTitle?.run {
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.custom_tab_color))
                }
                busyTitle?.run {
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.accent))
                }
                busyCounter?.setBackgroundResource(R.drawable.orders_count_background)
                availableCounter?.setBackgroundResource(R.drawable.orders_count_background_unselected)
                val ordersCount = crewsByTab?.get(BUSY_ORDER_TAB)?.size
                        ?: 0
                if (ordersCount > 0) {
                    busyCounter?.run {
                        text = ordersCount.toString()
                        visibility = View.VISIBLE
                    }
                } else {
                    busyCounter?.run {
                        text = null
                        visibility = View.INVISIBLE
                    }
                }
                availableCounter?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Does nothing if the adapter has not been created yet; setupViews creates it during
     * construction.
     */
    fun setCrewSelectHandlers(crewSelectHandler: (Int, CrewInfo) -> Unit) {
        pagerAdapter?.setCrewSelectHandler(crewSelectHandler)
    }

    /**
     * The map is kept so setPageChange can read the counts. The styling is then refreshed for the
     * page the pager currently shows.
     */
    fun showCrews(crewsByTab: HashMap<Int, List<CrewInfo>>?) {
        this.crewsByTab = crewsByTab
        pagerAdapter?.updateCrews(crewsByTab, disposables)
        // When the pager is null, the available tab is used as the current page.
        setPageChange(pager?.currentItem ?: AVAILABLE_ORDERS_TAB)
    }

    /**
     * After dispose the composite can't be reused, and nulling it means later showCrews calls pass
     * null to the adapter.
     */
    override fun release() {
        disposables?.dispose()
        disposables = null
    }

    /**
     * setupWithViewPager builds the tabs from the adapter, so setupTab has to run after it; before
     * then getTabAt returns null and setupTab does nothing. The tabs start with a count of 0, and
     * the final setPageChange styles tab 0 using the title and counter views that setupTab has
     * just stored.
     */
    fun setupPager() {
        pager?.adapter = pagerAdapter
        tabLayout?.setupWithViewPager(pager)
        pager?.addOnPageChangeListener(createPageListener())
        val tabs = listOf(
                context.getText(R.string.sp_transpoort_select_available_tab).toString(),
                context.getText(R.string.sp_transpoort_select_busy_tab).toString())
        setupTab(AVAILABLE_ORDERS_TAB, tabs[0], 0)
        setupTab(BUSY_ORDER_TAB, tabs[1], 0)
        pager?.currentItem = AVAILABLE_ORDERS_TAB
        setPageChange(AVAILABLE_ORDERS_TAB)
    }

    fun createPageListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageSelected(position: Int) {
                // Only positions 0 and 1 have styling, so any higher page index is ignored.
                if (position <= BUSY_ORDER_TAB) {
                    setPageChange(position)
                }
            }
        }
    }

    /**
     * Swaps the default tab view for a layout with a counter and stores its title and counter
     * TextViews in the matching fields for setPageChange. With a count of 0 the counter keeps its
     * layout text. The available counter is shown only for a positive count, while the busy
     * counter always starts gone here.
     */
    private fun setupTab(
            position: Int,
            name: String,
            ordersCount: Int) {

        with(tabLayout?.getTabAt(position)) {
            if (this != null) {
                setCustomView(R.layout.layout_news_cutsom_tab_with_counter)
                val tabText = customView?.findViewById<TextView>(R.id.tab_title)
                val tabCounter = customView?.findViewById<TextView>(R.id.order_counter)
                tabText?.text = name
                if (ordersCount > 0) {
                    tabCounter?.text = ordersCount.toString()
                }
                when (position) {
                    AVAILABLE_ORDERS_TAB -> {
                        tabCounter?.visibility = if (ordersCount > 0) View.VISIBLE else View.GONE
                        availableTitle = tabText
                        availableCounter = tabCounter
                    }
                    BUSY_ORDER_TAB -> {
                        tabCounter?.visibility = View.GONE
                        busyTitle = tabText
                        busyCounter = tabCounter
                    }
                }
            }
        }
    }

    /**
     * Clearing, unlike release, disposes the current subscriptions but leaves the composite
     * usable, so a view that is attached again can still pass it to the adapter.
     */
    override fun onDetachedFromWindow() {
        disposables?.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Creates CrewPagerAdapter for pager
     */
    fun createPagerAdapter(): CrewPagerAdapter {
        // The context must be an AppCompatActivity, because its support fragment manager hosts the
        // pages; any other context fails the cast. Each tab constant maps to a
        // BundleSelectFragment created for that tab, and the titles follow the same order as the
        // tabs.
        val context = context
        val tabs = listOf(
                context.resources.getText(R.string.sp_transpoort_select_available_tab).toString(),
                context.resources.getText(R.string.sp_transpoort_select_busy_tab).toString())
        val sources = hashMapOf(
                AVAILABLE_ORDERS_TAB to BundleSelectFragment.Factory.create(AVAILABLE_ORDERS_TAB),
                BUSY_ORDER_TAB to BundleSelectFragment.Factory.create(BUSY_ORDER_TAB))
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        return CrewPagerAdapter(tabs, sources, fragmentManager)
    }

    interface Listener

    /**
     * These values serve as pager positions, TabLayout indexes and crewsByTab keys at once, so
     * they must stay 0 and 1 in that order.
     */
    companion object {
        private const val AVAILABLE_ORDERS_TAB = 0
        private const val BUSY_ORDER_TAB = 1
    }
}
