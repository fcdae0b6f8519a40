/*
 * Shows the departure address of an order history item as an icon, a title and an optional
 * subtitle. The host assigns historyItem and then calls showAlert, which renders it. Dependencies
 * are injected before the layout is inflated. The child views are found once in bindViews and are
 * updated only through setAddress.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.BitmapUtils
import app.ui.base.BaseCustomView
import javax.inject.Inject
import app.ordertime.OrderTimeManager

class BundlesSimpleHistoryAddressesView(context: Context, attrs: AttributeSet?) :
    BaseCustomView(context, attrs) {

    private val dateFormat: String

    private var departureIconView: ImageView? = null
    private var departureTitleView: TextView? = null
    private var departureSubtitleView: TextView? = null

    @Inject
    lateinit var timeProvider: OrderTimeManager

    /**
     * Assigning this does not render anything. showAlert must be called afterwards, and if it is
     * still null the views stay unchanged.
     */
    var historyItem: OrdersHistoryItem? = null

    init {
        dateFormat = "HH:mm MM.dd.yyyy"
        initDependencies()
        initLayout()
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_addresses_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        departureIconView = findViewById(R.id.departure_icon)
        departureTitleView = findViewById(R.id.departure_title)
        departureSubtitleView = findViewById(R.id.departure_subtitle)
    }

    private fun initDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundlesSimpleHistoryAddressesView(this)
    }

    override fun showAlert() {
        historyItem?.let { setAddress(it) }
    }

    /**
     * Three cases: an address with a subtitle, an address without one, and no address at all. Each
     * case sets both the title and the subtitle visibility, so a reused view shows no stale
     * subtitle.
     */
    private fun setAddress(item: OrdersHistoryItem) {
        val departureAddress = item.departureAddress

        departureIconView?.setImageDrawable(
            BitmapUtils.getDrawable(
                context,
                R.drawable.ic_departure
            )
        )

        if (departureAddress != null) {
            // With a subtitle present, the title is built by getAddressTitle joined with ", ". If
            // that comes back empty, getStrangeAddress builds it instead, and the subtitle is
            // shown.
            if (!TextUtils.isEmpty(departureAddress.addressSubtitle)) {
                val departureType = AddressAfterCreating.TripPointType.DEPARTURE
                val title = departureAddress.getAddressTitle(departureType, ", ")
                val subtitle = departureAddress.addressSubtitle
                departureTitleView?.text = if (title.isEmpty()) {
                    AddressAfterCreating.getStrangeAddress(
                        departureAddress,
                        departureType,
                        ", "
                    )
                } else {
                    title
                }
                departureSubtitleView?.text = subtitle
                departureSubtitleView?.visibility = View.VISIBLE
            } else {
                // Without a subtitle, an empty built title falls back to the address's own title
                // field. The subtitle is set to GONE so it takes no space.
                var title = departureAddress.getAddressTitle(
                    AddressAfterCreating.TripPointType.DEPARTURE,
                    ", "
                )
                if (title.isEmpty()) {
                    title = departureAddress.title
                }
                departureTitleView?.text = title
                departureSubtitleView?.text = null
                departureSubtitleView?.visibility = View.GONE
            }
        } else {
            // Without a departure address, the title shows a fixed string resource and the
            // subtitle is hidden.
            departureTitleView?.text = context?.getText(R.string.arrival_address_lable)
            departureSubtitleView?.text = null
            departureSubtitleView?.visibility = View.GONE
        }
    }
}
