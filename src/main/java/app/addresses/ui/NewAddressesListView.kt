/*
 * Hosts a screen of new addresses: two header lines (approved count and received bonus), an action
 * button, and tabs backed by a swipeable pager. The constructor inflates the layout, injects
 * providers, binds views and builds a first pager. Callers then set addresses, conditions and the
 * handlers and call setupPager again to rebuild the tabs from them. updateAddresses pushes a fresh
 * container into the list fragments and both headers. showAlert rebuilds the pager and resets the
 * headers from an empty container.
 */
package app.addresses.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.addresses.pager.AddressTabsAdapter
import app.payment.PaymentManager
import app.newaddresses.NewAddressManager
import app.ui.base.BaseCustomView
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.view.view.SwipeControlViewPager
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import filters.AddressType
import favorite.AddressCreatedListener
import ui.addresses.AddressListFragment
import ui.addresses.AddressMapFragment
import ui.addresses.ConditionsFragment
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject

class NewAddressesListView : BaseCustomView {

    constructor(context: Context) : super(context) {
        initViews()
    }

    @Inject
    lateinit var newAddressProvider: NewAddressManager
    @Inject
    lateinit var paymentProvider: PaymentManager

    /**
     * The cast requires the view to be created with an AppCompatActivity context; any other
     * context throws ClassCastException on first use.
     */
    private val fragmentManager: FragmentManager
        get() = (context as AppCompatActivity).supportFragmentManager
    private var approvedHeader: TextView? = null
    private var receivedHeader: TextView? = null
    private var tabs: TabLayout? = null
    private var pager: SwipeControlViewPager? = null
    private var adapter: AddressTabsAdapter? = null
    private var actionButton: Button? = null

    /**
     * These and the handlers below are read only when setupPager builds fragments, so changing
     * them later has no effect until setupPager runs again.
     */
    var addresses: List<NewAddress>? = null
    var conditions: String? = null

    var pageChangeListener: ViewPager.OnPageChangeListener? = null
    var chipsClickHandler: ((Int) -> Unit)? = null
    var actionButtonClickHandler: (() -> Unit)? = null
    var deleteClickHandler: ((NewAddress) -> Unit)? = null
    var selectClickHandler: ((NewAddress?) -> Unit)? = null
    var mapListener: AbstractAddressMap.OrderMapListener? = null
    var addressChangeListener: AddressCreatedListener? = null
    /**
     * Applied to the pager only in showAlert.
     */
    var selectedTabsIndex: Int = 0

    // Tab order: optional conditions, address list, optional map.
    private val pagerFragments: HashMap<Int, Fragment>
        get() {
            // Builds new fragments on every access with contiguous keys: with conditions and both
            // map listeners set, the keys are 0 conditions, 1 list, 2 map; with neither, only 0
            // list.
            val list = HashMap<Int, Fragment>()
            var startAddIndex = 0
            if (!conditions.isNullOrEmpty()) {
                list[0] = ConditionsFragment.newInstance(conditions)
                startAddIndex = 1
            }
            list[startAddIndex] = AddressListFragment.newInstance(addresses, deleteClickHandler, selectClickHandler, chipsClickHandler, AddressType.LIST)
            if (mapListener != null && addressChangeListener != null) {
                list[startAddIndex + 1] =
                    AddressMapFragment.newInstance(addresses, selectClickHandler, chipsClickHandler, mapListener!!, addressChangeListener!!, AddressType.MAP)
            }
            return list
        }

    private val pagerTitle: List<String>
        get() {
            // Must follow the same conditions and map checks as pagerFragments so each title lines
            // up with its fragment index.
            val list = mutableListOf<String>()
            if (!conditions.isNullOrEmpty()) {
                list.add(context.getString(R.string.new_addresses_list_conditions_title))
            }
            list.add(context.getString(R.string.new_addresses_list_list_title))
            if (mapListener != null && addressChangeListener != null) {
                list.add(context.getString(R.string.new_addresses_list_map_title))
            }
            return list.toList()
        }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_new_addresses_list_view, this, true)

        // Injection comes before the later steps because setReceivedBonus reads the lateinit
        // paymentProvider, which throws if it is not yet set.
        injectDependencies()
        // Views are bound before button and pager setup; otherwise their null-safe calls would
        // silently do nothing.
        bindViews()
        setupActionButton()

        disableOverScroll(pager)
        setupPager()
    }

    private fun bindViews() {
        approvedHeader = findViewById(R.id.new_addresses_list_header_approved)
        receivedHeader = findViewById(R.id.new_addresses_list_header_received)
        tabs = findViewById(R.id.new_addresses_list_tabs)
        pager = findViewById(R.id.new_addresses_list_pager)
        actionButton = findViewById(R.id.new_addresses_action)
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectNewAddressesListView(this)
    }

    private fun setAddressesHeader(container: NewAddressContainer?) {
        // A null container shows a count of 0.
        val approvedCount = container?.confirmedAddressesCount ?: 0
        val text = context.getText(R.string.new_addresses_list_approved_title).toString()
        val title = String.format(Locale.US, text, approvedCount)
        val color = ContextCompat.getColor(context, R.color.new_addresses_list_header_item_color)

        // The span start counts back from the end of the formatted title by the count's digits:
        // for 12 approved it begins at title.length - 2.
        approvedHeader?.text = TextHelper.makeBoldColoredSpan(title, title.length - approvedCount.toString().length, text.length, color)
    }

    private fun setupActionButton() {
        actionButton?.text = context.getText(R.string.new_addreses_screen_new_item_btn_title)
        // The handler is looked up at click time, so it can be assigned after construction.
        actionButton?.setOnClickListener { actionButtonClickHandler?.invoke() }
    }

    override fun showAlert() {
        setupPager()
        pager?.currentItem = selectedTabsIndex
        setAddressesHeader(NewAddressContainer())
        // Passing false hides the received-bonus header.
        setReceivedBonus(NewAddressContainer(), false)
    }

    fun setPagingEnabled(enabled: Boolean) {
        pager?.setPagingEnabled(enabled)
    }

    fun onChipSelected(position: Int, toBeSelected: AddressType) {
        adapter?.setTypedFragmentsPosition(position, toBeSelected)
    }

    fun updateAddresses(container: NewAddressContainer?, canChangeBonus: Boolean) {
        adapter?.updateListFragments(container?.addresses)
        setAddressesHeader(container)
        setReceivedBonus(container, canChangeBonus)
    }

    fun resetAdapter() {
        adapter?.invalidateMapFragments()
    }

    fun setupPager() {
        // Each call replaces the adapter with newly built fragments and titles.
        adapter = AddressTabsAdapter(pagerTitle, pagerFragments, fragmentManager)
        pager?.adapter = adapter
        tabs?.setupWithViewPager(pager)
        pageChangeListener?.let {
            // Removing before adding keeps repeated setupPager calls from registering the same
            // listener twice.
            pager?.removeOnPageChangeListener(it)
            pager?.addOnPageChangeListener(it)
        }
    }

    fun release() {
        adapter?.resumeMapFragments()
    }

    fun setReceivedBonus(container: NewAddressContainer?, canChangeBonus: Boolean) {
        val ratePattern = paymentProvider.formatPattern
        // The payment pattern is applied without an explicit locale, unlike the title, and a null
        // container formats as 0.0.
        val rate = String.format(ratePattern, (container?.bonusTotalSum ?: 0).toDouble())
        val text = context.getText(R.string.new_addresses_list_received_bonus_title).toString()
        val title = String.format(Locale.US, text, rate)
        val color = ContextCompat.getColor(context, R.color.new_addresses_list_header_item_color)

        // As with the approved header, the span start counts back from the end of the title by the
        // formatted rate's length.
        receivedHeader?.text = TextHelper.makeBoldColoredSpan(title, title.length - rate.length, text.length, color)
        receivedHeader?.visibility = if (canChangeBonus) View.VISIBLE else View.GONE
    }

    companion object
}
