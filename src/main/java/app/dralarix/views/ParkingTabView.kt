/*
 * A parking screen with a top bar, a three-tab TabLayout (map, list and QR code) and a content
 * container that holds one child view at a time. Construction inflates the layout, creates the
 * three child views, adds the tabs in the order map 0, list 1 and QR 2, and then registers the
 * selection listener. Selecting a tab stores its position in selectedTabIndex, tells the listener,
 * restyles the titles and lets refreshContent swap the matching child into the container. Order
 * data, lifecycle calls and listeners are passed on to the children, and camera control goes only
 * to the QR view.
 */
package app.dralarix.views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.map.descriptor.ButtonStyle
import app.orders2.OrderInfo
import app.orders2.SharingSession
import injection.BaseOrderView
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

class ParkingTabView(context: Context) : BaseOrderView(context) {

    interface TabSelectionListener {
        fun onBackClicked()

        fun onTabSelected(tab: TabLayout.Tab?)

        fun onQrTabSelected()
    }

    private var topBar: TopBarView? = null
    private var mapView: ParkingMapView? = null
    private var listView: ParkingListView? = null
    private var qrView: ParkingQrCodeView? = null
    private var contentContainer: FrameLayout? = null
    private var tabLayout: TabLayout? = null
    /**
     * Indexed by tab position 0 to 2, matching the order of addMapTab, addListTab and addQrTab.
     */
    private val tabTitles: Array<TextView?> = arrayOfNulls(3)
    private val tabs: Array<TabLayout.Tab?> = arrayOfNulls(3)
    /**
     * Set by the tab listener and reset to 0 on attach; refreshContent handles only the values 0,
     * 1 and 2.
     */
    var selectedTabIndex = 0

    var listener: TabSelectionListener? = null

    init {
        setupView()
    }

    /**
     * Each assignment is copied to all three children, so whichever one is shown holds the same
     * order.
     */
    override var createdOrder: OrderInfo? = null
        set(value) {
            field = value
            mapView?.createdOrder = value
            listView?.createdOrder = value
            qrView?.createdOrder = value
        }

    override var uncreatedOrder: SharingSession? = null
        set(value) {
            field = value
            mapView?.uncreatedOrder = value
            listView?.uncreatedOrder = value
            qrView?.uncreatedOrder = value
        }

    /**
     * The layout must be inflated before bindViews, because findViewById searches the inflated
     * hierarchy.
     */
    private fun setupView() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_vehicle_sharing_parking_tab_view, this, false))
        bindViews()
        setupTopBar()
    }

    private fun setupTopBar() {
        topBar?.apply {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            configureTitleView()
            setActionButton(null, null)
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            // The labeled receiver picks this view's listener inside the top bar's apply block.
            setClickListener { this@ParkingTabView.listener?.onBackClicked() }
            setTitle(context.getString(R.string.vehicle_sharing_parking_screen_title))
            showAlert()
        }
    }

    private fun bindViews() {
        topBar = findViewById(R.id.parking_header_top_bar)
        tabLayout = findViewById(R.id.parking_header_tab)
        contentContainer = findViewById(R.id.parking_content_container)
        mapView = ParkingMapView(context)
        listView = ParkingListView(context)
        qrView = ParkingQrCodeView(context)
        // The tabs are added before the selection listener is registered, so selecting the map tab
        // during setup does not run onTabSelected; each add method styles its own title instead.
        addMapTab()
        addListTab()
        addQrTab()
        setupTabListener()
    }


    fun setHeaderDrawables(onBackground: Drawable?, onAccent: Drawable?) {
        mapView?.setLocationIcons(onBackground, onAccent)
    }


    fun resetMap() {
        mapView?.disableConfirm()
    }


    override fun onResume() {
        mapView?.onResume()
        listView?.onResume()
        qrView?.onResume()
    }

    fun animateHeader(alert: Boolean, isLocationEnabled: Boolean, endAction: (() -> Unit)?) {
        mapView?.setLocationButtonState(alert, isLocationEnabled, endAction)
    }


    override fun onPause() {
        mapView?.onPause()
        listView?.onPause()
        qrView?.onPause()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        selectedTabIndex = 0
        // TabLayout does not call onTabSelected for a tab that is already selected, so in that
        // case the listener is told here directly; otherwise the select() below triggers the
        // normal callback.
        if (tabs[selectedTabIndex]?.isSelected == true) listener?.onTabSelected(tabs[selectedTabIndex])
        tabs[selectedTabIndex]?.select()
        // The measured top bar height plus the header_view_height dimension is given to the map
        // before it is placed in the container.
        mapView?.headersHeight = ViewAnimations.measureHeight(topBar) + context.resources.getDimension(
            R.dimen.header_view_height
        )
        // The map is put in the container directly, whichever child was there before.
        replaceViewInGroupById(R.id.parking_content_container, mapView)
    }

    /** Shows the tab that selectedTabIndex names. */
    override fun showAlert() {
        // select() on a tab that is already selected fires no onTabSelected, so refreshContent is
        // also called here to make the container match.
        tabs[selectedTabIndex]?.select()
        refreshContent()
    }

    /**
     * A child is swapped in only when it is not already in the container, so repeated calls for
     * the same index do nothing; showing the QR view does not start its camera, which only
     * bindCamera does.
     */
    private fun refreshContent() {
        when (selectedTabIndex) {
            0 -> if (!isViewInGroupById(R.id.parking_content_container, mapView)) {
                mapView?.headersHeight =
                    ViewAnimations.measureHeight(topBar) + context.resources.getDimension(R.dimen.header_view_height)
                replaceViewInGroupById(R.id.parking_content_container, mapView)
            }

            1 -> if (!isViewInGroupById(R.id.parking_content_container, listView)) {
                replaceViewInGroupById(R.id.parking_content_container, listView)
            }

            2 -> if (!isViewInGroupById(R.id.parking_content_container, qrView)) {
                replaceViewInGroupById(R.id.parking_content_container, qrView)
            }
        }
    }

    private fun setupTabListener() {
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) return
                // The position equals the array index because the tabs were added in the order
                // map, list, QR.
                selectedTabIndex = tab.position
                listener?.onTabSelected(tab)
                if (selectedTabIndex == 0) {
                    styleTab(tabTitles[0], true)
                    styleTab(tabTitles[1], false)
                    styleTab(tabTitles[2], false)
                } else if (selectedTabIndex == 1) {
                    styleTab(tabTitles[0], false)
                    styleTab(tabTitles[1], true)
                    styleTab(tabTitles[2], false)
                } else if (selectedTabIndex == 2) {
                    // Called before the restyle and before refreshContent, so the QR view is not
                    // yet in the container when the listener hears about it.
                    listener?.onQrTabSelected()
                    styleTab(tabTitles[0], false)
                    styleTab(tabTitles[1], false)
                    styleTab(tabTitles[2], true)
                }
                refreshContent()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun addMapTab() {
        // Inflated without a parent because the tab takes it as its custom view; the counter is
        // hidden on every tab.
        val customView = LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val ordersTitle = customView.findViewById<TextView>(R.id.tab_title)
        ordersTitle.setText(R.string.new_addresses_list_map_title)
        tabTitles[0] = ordersTitle
        val ordersCounter = customView.findViewById<TextView>(R.id.order_counter)
        ordersCounter.visibility = GONE
        tabLayout?.newTab()?.let {
            it.setCustomView(customView)
            tabLayout?.addTab(it)
            tabs[0] = it
            // Selects the map tab at creation; the listener is not yet registered, so nothing else
            // reacts.
            it.select()
        }
        // At construction selectedTabIndex is 0, so map gets the accent colour and bold font while
        // list and QR get the normal style.
        styleTab(ordersTitle, selectedTabIndex == 0)
    }

    private fun addListTab() {
        val customView = LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val ordersTitle = customView.findViewById<TextView>(R.id.tab_title)
        // Gives the title a normal font up front; styleTab below sets the final style anyway.
        ordersTitle.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        ordersTitle.setText(R.string.new_addresses_list_list_title)
        tabTitles[1] = ordersTitle
        val ordersCounter = customView.findViewById<TextView>(R.id.order_counter)
        ordersCounter.visibility = GONE
        tabLayout?.newTab()?.let {
            it.setCustomView(customView)
            tabLayout?.addTab(it)
            tabs[1] = it
        }
        styleTab(ordersTitle, selectedTabIndex == 1)
    }

    private fun addQrTab() {
        val customView = LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val ordersTitle = customView.findViewById<TextView>(R.id.tab_title)
        ordersTitle.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        ordersTitle.setText(R.string.vehicle_sharing_parking_screen_tab_qr)
        tabTitles[2] = ordersTitle
        val ordersCounter = customView.findViewById<TextView>(R.id.order_counter)
        ordersCounter.visibility = GONE
        tabLayout?.newTab()?.let {
            it.setCustomView(customView)
            tabLayout?.addTab(it)
            tabs[2] = it
        }
        styleTab(ordersTitle, selectedTabIndex == 2)
    }


    fun showTitle(title: String?) {
        mapView?.showTitle(title)
    }

    /**
     * The QR view binds its camera only through this call, not when its tab is shown.
     */
    fun bindCamera() {
        qrView?.bindCamera()
    }

    /**
     * Passes straight through; false lets the QR view report codes again after one was handled.
     */
    fun setScanLocked(locked: Boolean) {
        qrView?.setScanLocked(locked)
    }

    /**
     * Selected titles get the accent colour and bold font, all others the tab title colour and
     * normal font; a null title is ignored.
     */
    private fun styleTab(title: TextView?, selected: Boolean) {
        if (selected) {
            title?.setTextColor(ContextCompat.getColor(context, R.color.accent))
            title?.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        } else {
            title?.setTextColor(ContextCompat.getColor(context, R.color.custom_tab_title_color))
            title?.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    }

    /**
     * The child views are created in the constructor, so after construction these setters always
     * reach them.
     */
    fun setCodeListener(codeListener: ParkingQrCodeView.ParkingCodeListener?) {
        qrView?.listener = codeListener
    }

    fun getTopBarView(): TopBarView? {
        return topBar
    }

    fun setParkingListListener(listener: ParkingListView.ParkingSelectListener?) {
        listView?.listener = listener
    }

    fun setParkingMapListener(listener: ParkingMapView.ConfirmListener?) {
        mapView?.listener = listener
    }

    fun setParkings(parkings: List<ParkingModel>?) {
        listView?.setParkings(parkings)
    }

    fun setTouchableLayer(view: View?) {
        mapView?.setTouchableLayer(view)
    }
}
