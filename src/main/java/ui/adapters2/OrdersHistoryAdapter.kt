/*
 * Shows a list of past orders in a RecyclerView, one row per OrdersHistoryItem, with a header of
 * order id and creation time, a status line, and the departure address. The language manager,
 * repository and time manager are injected from the application component during construction, so
 * they are ready before any row is created. The adapter takes its Context from the first parent
 * passed to onCreateViewHolder and the inner view holder reads it while binding. setItems only
 * swaps the list reference, and a null list gives a count of zero.
 */
package ui.adapters2

import adapters.BaseAdapter
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.StateTextResolver
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.BitmapUtils
import language.LanguageManager
import jaldato.JaldaToRepository
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject

class OrdersHistoryAdapter : BaseAdapter<RecyclerView.ViewHolder>() {
    /**
     * Null until setItems is called; getItemCount treats null as an empty list.
     */
    internal var items: List<OrdersHistoryItem>? = null
    /**
     * Output pattern for the header time: hour and minute, then month, day and year.
     */
    private val DATE_TIME_PATTERN = "HH:mm MM.dd.yyyy"

    @Inject
    lateinit var languageManager: LanguageManager

    @Inject
    lateinit var dataProvider: JaldaToRepository

    @Inject
    lateinit var timeProvider: OrderTimeManager
    private var context: Context? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    init {
        // Runs during construction, so the lateinit fields are set before RecyclerView can call
        // onCreateViewHolder or onBindViewHolder.
        injectDependencies()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectOrdersHistoryAdapter(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates OrderHistoryViewHolder.
        bindOrderItem(holder as OrderHistoryViewHolder, position)
    }

    fun bindOrderItem(holder: OrderHistoryViewHolder, position: Int) {
        // RecyclerView binds only positions below getItemCount, which is zero for a null list. The
        // bounds check makes direct calls with an out-of-range position do nothing.
        if (position >= 0 && position < items!!.size) {
            val item = items!![position]
            holder.bind(item, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderHistoryViewHolder {
        // The context is taken from the first parent only and kept for every later row.
        if (context == null) {
            context = parent.context
        }
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_simple_renvino, parent, false)
        return OrderHistoryViewHolder(view)
    }

    fun setItems(items: List<OrdersHistoryItem>?) {
        this.items = items
    }

    /**
     * Declared inner so binding can use the adapter's context, timeProvider and onItemClick.
     */
    inner class OrderHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemsView: ViewGroup
        val orderIdView: TextView
        val statusView: TextView
        var departureIconView: ImageView
        var departureTitleView: TextView
        var departureSubtitleView: TextView
        var clickableView: View
        /**
         * A null item leaves the row's views as they were.
         */
        fun bind(item: OrdersHistoryItem?, position: Int) {
            if (item != null) {
                bindHeader(item)
                bindStatus(item)
                bindDeparture(item)
                // The click is tied to the position at bind time.
                onItemClick(clickableView, position)
            }
        }

        /**
         * Three cases. If a subtitle exists, the title comes from getAddressTitle, falling back to
         * getStrangeAddress when that is empty, and the subtitle is shown. If there is no
         * subtitle, the title falls back to departure.title and the subtitle is hidden. If there
         * is no departure, a label string is shown instead.
         */
        fun bindDeparture(item: OrdersHistoryItem) {
            val departure = item.departureAddress
            val icon = BitmapUtils.loadDrawable(context, R.drawable.ic_departure)
            departureIconView.setImageDrawable(icon)
            if (departure != null) {
                if (!TextUtils.isEmpty(departure.addressSubtitle)) {
                    var title = departure.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                    val subTitle = departure.addressSubtitle
                    if (title.length == 0) {
                        title = AddressAfterCreating.getStrangeAddress(departure, AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                    }
                    departureTitleView.text = title
                    departureSubtitleView.text = subTitle
                    departureSubtitleView.visibility = View.VISIBLE
                } else {
                    var title = departure.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                    if (title.length == 0) {
                        title = departure.title
                    }
                    departureTitleView.text = title
                    // Text and visibility are reset in every branch because holders are recycled.
                    // Otherwise a subtitle from an earlier row would stay visible.
                    departureSubtitleView.text = null
                    departureSubtitleView.visibility = View.GONE
                }
            } else {
                departureTitleView.text = context?.getText(R.string.arrival_address_lable)
                departureSubtitleView.text = null
                departureSubtitleView.visibility = View.GONE
            }
        }

        fun bindHeader(item: OrdersHistoryItem) {
            // The header resource is a format string filled with the order id first and then the
            // formatted time.
            val headerText = context?.getText(R.string.current_orders_list_sp_header).toString()
            val inputPattern = "yyyyMMddHHmmss"
            // Locale.US keeps the digit parsing independent of the device locale. createTime must
            // match the 14-digit pattern, since SimpleDateFormat.parse throws ParseException on
            // text it cannot read. A null createTime is not parsed and leaves the date blank.
            val inputFormat = SimpleDateFormat(inputPattern, Locale.US)
            val createTime = item.createTime
            val date = if (createTime != null) inputFormat.parse(createTime) else null
            // the parsed creation time is passed through the time provider before display
            val serverTime = if (date != null) timeProvider.toServerTime(date) else null
            // The output uses the device locale, unlike the fixed US locale used when parsing.
            val outputFormat = SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault())
            // With no time the header is still formatted, with an empty time part.
            val dateTime = if (serverTime != null) outputFormat.format(serverTime) else ""
            val formatedHeaderText = String.format(headerText, item.orderId, dateTime)
            orderIdView.text = formatedHeaderText
        }

        fun bindStatus(item: OrdersHistoryItem) {
            // Status text needs a Context. Without one, statusView keeps its previous text.
            if (context != null) {
                val statusText = StateTextResolver.getStateText(item, context!!)
                statusView.text = statusText
            }
        }

        init {
            // Views are looked up once per holder, so each id must exist in
            // list_item_simple_renvino.
            itemsView = itemView.findViewById(R.id.item_orders_view)
            orderIdView = itemView.findViewById(R.id.order_item_id)
            statusView = itemView.findViewById(R.id.order_status)
            departureIconView = itemView.findViewById(R.id.departure_icon)
            departureTitleView = itemView.findViewById(R.id.departure_title)
            departureSubtitleView = itemView.findViewById(R.id.departure_subtitle)
            clickableView = itemView.findViewById(R.id.order_clickable)
        }
    }
}
