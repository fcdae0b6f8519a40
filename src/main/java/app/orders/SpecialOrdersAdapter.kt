/*
 * Shows special-transport orders in a RecyclerView, one card per order, with a header, status,
 * departure address, technical work time, duration, crew details and crew type. The adapter holds
 * the order list, the injected providers, and a context and listener that can each be set once.
 * Every inner view holder reads that shared state through the outer instance when it is bound.
 * Card buttons pass the order id to the registered OrderActionListener. setContext must be called
 * before any binding, because duration formatting dereferences the context with !!.
 */
package app.orders

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import adapters.BaseAdapter
import app.drararex.DraraRexManager
import app.dialogs.StateTextResolver
import io.reactivex.rxjava3.disposables.CompositeDisposable
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import language.LanguageManager
import jaldato.JaldaToRepository

class SpecialOrdersAdapter : BaseAdapter<RecyclerView.ViewHolder>() {
    /**
     * The header and the technical work time both use this pattern, so they show the same local
     * date layout.
     */
    private val dateFormatPattern = "HH:mm dd.MM.yyyy"
    /**
     * Null and empty both give zero items. setOrders only swaps this reference, so the caller has
     * to tell the RecyclerView about the change.
     */
    private var orders: List<JaldaToOrder>? = ArrayList()
    @Inject
    internal lateinit var spProvider: JaldaToRepository
    private var listener: OrderActionListener? = null
    @Inject
    internal lateinit var timeProvider: OrderTimeManager
    @Inject
    internal lateinit var draraRexProvider: DraraRexManager
    private var context: Context? = null

    /**
     * Each callback receives the orderId of the order that was bound to the card when its buttons
     * were set up.
     */
    interface OrderActionListener {
        fun onStart(orderId: Long)
        fun onCancel(orderId: Long)
        fun onFinish(orderId: Long)
    }

    @Inject
    internal lateinit var languageManager: LanguageManager

    /**
     * Injection runs in the constructor so the lateinit providers are set before any holder is
     * bound. Reading them earlier throws UninitializedPropertyAccessException.
     */
    init {
        injectDependencies()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectSpecialOrdersAdapter(this)
    }

    /**
     * Only the first listener is kept and later calls are ignored, so this method cannot replace
     * or clear it.
     */
    fun setListener(listener: OrderActionListener) {
        if (this.listener == null) {
            this.listener = listener
        }
    }

    override fun getItemCount(): Int {
        // The !! cannot fail after the null-or-empty check, and a null list reports 0.
        return if (!orders.isNullOrEmpty()) orders!!.size else 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates OrderViewHolder.
        bindOrderHolder(viewHolder as OrderViewHolder, position)
    }

    fun getOrders(): List<JaldaToOrder>? {
        return orders
    }

    fun getDraraRexProvider(): DraraRexManager {
        return draraRexProvider
    }

    fun getSpProvider(): JaldaToRepository {
        return spProvider
    }

    fun getTimeProvider(): OrderTimeManager {
        return timeProvider
    }

    fun bindOrderHolder(holder: OrderViewHolder, position: Int) {
        holder.bindItem(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = layoutInflater.inflate(R.layout.list_item_simple_bundles, parent, false)
        return OrderViewHolder(view)
    }

    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders
    }

    /**
     * As with setListener, only the first context sticks.
     */
    fun setContext(context: Context) {
        if (this.context == null) {
            this.context = context
        }
    }

    /**
     * This disposable handle is passed to every crew info view for image loading.
     * setSelectionHandler controls when it may change.
     */
    private var selectionHandler: CompositeDisposable? = null

    // Replaces the handle only when none is set or the current one is already released.
    fun setSelectionHandler(handler: CompositeDisposable?) {
        if (selectionHandler?.isDisposed != false)
            selectionHandler = handler
    }

    /**
     * The holder is an inner class so it can read orders, context, listener, providers and
     * selectionHandler from the adapter.
     */
    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemContainer: ViewGroup = itemView.findViewById(R.id.item_orders_view)
        private val orderIdView: TextView = itemView.findViewById(R.id.order_item_id)
        private val statusView: TextView = itemView.findViewById(R.id.order_status)
        private val departureIcon: ImageView = itemView.findViewById(R.id.departure_icon)
        private val departureTitle: TextView = itemView.findViewById(R.id.departure_title)
        private val departureSubtitle: TextView = itemView.findViewById(R.id.departure_subtitle)
        private val dateTimeLabel: TextView = itemView.findViewById(R.id.date_time_label)
        private val dateTimeView: TextView = itemView.findViewById(R.id.date_time)
        private val durationLabel: TextView = itemView.findViewById(R.id.duration_label)
        private val durationView: TextView = itemView.findViewById(R.id.duration_time)
        private val crewInfoView: CrewInfoView = itemView.findViewById(R.id.detail_crew_info_view)
        private val startButton: TextView = itemView.findViewById(R.id.action_button_0)
        private val finishButton: TextView = itemView.findViewById(R.id.action_button_1)
        private val clickableArea: View = itemView.findViewById(R.id.order_clickable)
        /**
         * These are nullable because findViewById returns null when the inflated layout lacks the
         * id. The ?. calls below then skip these views.
         */
        private val crewTypeContainer: LinearLayout? = itemView.findViewById(R.id.crew_type_container)
        private val crewTypeHint: TextView? = itemView.findViewById(R.id.crew_type_hint)
        private val crewTypeView: TextView? = itemView.findViewById(R.id.crew_type)

        /**
         * Turns a number into the localized hours text. Non-digits and leading zeros are removed
         * first, so "02" becomes "2". "0" becomes empty, which returns "" and leaves the duration
         * blank.
         */
        private fun formatHours(value: CharSequence): String {
            if (TextUtils.isEmpty(value)) {
                return ""
            }

            val hoursValue = value.toString().replace("\\D".toRegex(), "").replace("^0*".toRegex(), "")
            if (TextUtils.isEmpty(hoursValue)) {
                return ""
            }

            // This throws if setContext was never called.
            val formatString: String = context!!.getString(R.string.special_transport_request_hours_abbr)

            return String.format(formatString, hoursValue)
        }

        fun bindItem(position: Int) {
            // The holder position indexes orders directly. A null list skips binding and leaves
            // the recycled views showing their previous content.
            val order = orders?.get(position)

            if (order != null) {
                bindOrderHeader(order)
                bindOrderStatus(order)
                bindActions(order)
                bindDeparture(order)
                bindTechWorkTime(order)
                bindWorkDuration(order)
                bindCrewInfo(order)
                bindCrewType(order)

                onItemClick(clickableArea, position)
            }
        }

        /**
         * Looks up the crew type name by crewTypeNumber in the provider's list. first throws
         * NoSuchElementException when nothing matches. The catch turns that, or any other failure,
         * into null, so the crew type text is cleared.
         */
        private fun findCrewTypeName(order: JaldaToOrder?): String? {
            if (order != null && hasOrder(order)) {
                try {
                    val allDraraRex = draraRexProvider.getCrewTypeList(true)
                    return (allDraraRex as List<CrewType>?)?.first { it.crewTypeId == order.crewTypeNumber }?.name
                } catch (ignored: Exception) {
                }
            }

            return null
        }

        private fun hasOrder(order: JaldaToOrder?): Boolean {
            return order != null
        }

        private fun bindDeparture(order: JaldaToOrder) {
            val firstAddress = order.firstAddress
            departureIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_departure))

            // There are three cases. With a subtitle, both title and subtitle show. Without one,
            // only the title shows, falling back to the address's own title when the built one is
            // empty. With no first address, a fixed label shows.
            if (firstAddress != null) {
                if (!TextUtils.isEmpty(firstAddress.addressSubtitle)) {
                    var title = firstAddress.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                    val subtitle = firstAddress.addressSubtitle

                    // If the built departure title is empty, getStrangeAddress builds a
                    // replacement with the same point type and separator.
                    if (title.isEmpty()) {
                        title = AddressAfterCreating.getStrangeAddress(firstAddress, AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                    }

                    departureTitle.text = title
                    departureSubtitle.text = subtitle
                    departureSubtitle.visibility = View.VISIBLE
                } else {
                    var orderAddressTitle: CharSequence? = firstAddress.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                    orderAddressTitle = if (orderAddressTitle!!.isEmpty()) firstAddress.title else orderAddressTitle

                    departureTitle.text = orderAddressTitle
                    departureSubtitle.text = null
                    departureSubtitle.visibility = View.GONE
                }
            } else {
                departureTitle.text = context?.getText(R.string.arrival_address_lable)
                departureSubtitle.text = null
                departureSubtitle.visibility = View.GONE
            }
        }

        private fun bindActions(order: JaldaToOrder) {
            // The transition must start before the visibility changes below, so that the container
            // animates them.
            TransitionManager.beginDelayedTransition(itemContainer, AutoTransition())
            // Both special states also require isJaldaToEnabled. When it is off, every
            // order falls through to the cancel-only branch. CREW_AT_PLACE shows cancel plus
            // start, and CLIENT_INSIDE shows finish only.
            if (order.state == JaldaToStatus.CREW_AT_PLACE && getSpProvider().isJaldaToAllowedNow) {
                // Each branch sets the text, visibility and click listener of both buttons.
                // Holders are recycled, so a handler from the previous order would otherwise stay
                // attached.
                startButton.text = context?.resources?.getText(R.string.available_crews_status_cancel_order_dialog_title)
                // Cancel shows only when the order lets the client cancel.
                startButton.visibility = if (order.isClientCanCancelOrder()) View.VISIBLE else View.GONE
                // The lambda captures this order, so a tap sends the id bound here. listener?.
                // makes the tap do nothing when no listener is registered.
                startButton.setOnClickListener { listener?.onCancel(order.orderId) }
                // In this state the finish button carries the start action and the start
                // background.
                finishButton.setBackgroundResource(R.drawable.current_order_action_button_start)
                finishButton.text = context?.resources?.getText(R.string.state_change_button_start_text)
                finishButton.visibility = View.VISIBLE
                finishButton.setOnClickListener { listener?.onStart(order.orderId) }
            } else if (order.state == JaldaToStatus.CLIENT_INSIDE && getSpProvider().isJaldaToAllowedNow) {
                startButton.text = context?.resources?.getText(R.string.available_crews_status_cancel_order_dialog_title)
                startButton.visibility = View.GONE
                startButton.text = null
                // In this state the start button is hidden and has no action.
                startButton.setOnClickListener(null)
                // Here the same button switches to the end background and the finish action.
                finishButton.setBackgroundResource(R.drawable.current_order_action_button_end)
                finishButton.text = context?.resources?.getText(R.string.state_change_button_finish_text)
                finishButton.visibility = View.VISIBLE
                finishButton.setOnClickListener { listener?.onFinish(order.orderId) }
            } else {
                startButton.text = context?.resources?.getText(R.string.available_crews_status_cancel_order_dialog_title)
                startButton.visibility = if (order.isClientCanCancelOrder()) View.VISIBLE else View.GONE
                startButton.setOnClickListener { listener?.onCancel(order.orderId) }
                finishButton.text = null
                finishButton.visibility = View.GONE
                finishButton.setOnClickListener(null)
            }
        }

        private fun bindOrderHeader(order: JaldaToOrder) {
            val headerFormat: String = context?.getText(R.string.current_orders_list_sp_header).toString()
            // Creation time arrives as a 14-digit string in this pattern, and Locale.US keeps
            // parsing independent of the device locale. A null createTime is parsed as "", which
            // makes parse throw ParseException, and nothing here catches it.
            val sourceDateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            // toServerTime adjusts the parsed date before it is formatted in the device locale.
            val timeStamp: Date = timeProvider.toServerTime(sourceDateFormat.parse(order.createTime ?: ""))
            val displayDate: String = SimpleDateFormat(dateFormatPattern, Locale.getDefault()).format(timeStamp)
            // The header format takes the order id first and the formatted date second.
            orderIdView.text = String.format(headerFormat, order.orderId, displayDate)
        }

        private fun bindOrderStatus(order: JaldaToOrder) {
            // Without a context, the status text keeps whatever the previous bind set.
            if (context != null)
                statusView.text = StateTextResolver.getOrderStateText(order, context!!)
        }


        private fun bindCrewInfo(order: JaldaToOrder) {
            // Without crew info, the whole crew view is hidden.
            if (order.crewInfo != null) {
                crewInfoView.setClickAcceptable(false)
                // The handle may be null and is passed as it is.
                crewInfoView.setImageLoadHandle(selectionHandler)
                crewInfoView.setAvailableCrew(order.crewInfo)
                crewInfoView.run {
                    visibility = View.VISIBLE
                    showAlert()
                    visibility = View.VISIBLE
                }
            } else {
                crewInfoView.visibility = View.GONE
            }
        }

        /**
         * The crew type rows show for any non-null order, even when the name lookup returns null.
         */
        private fun bindCrewType(order: JaldaToOrder?) {
            if (order != null && hasOrder(order)) {
                crewTypeHint?.text = context?.getText(R.string.sp_transport_detail_crew_type_hint)
                crewTypeView?.text = findCrewTypeName(order)
                crewTypeContainer?.visibility = View.VISIBLE
                crewTypeHint?.visibility = View.VISIBLE
                crewTypeHint?.visibility = View.VISIBLE
            } else {
                crewTypeContainer?.visibility = View.GONE
                crewTypeHint?.visibility = View.GONE
                crewTypeHint?.visibility = View.GONE
            }
        }


        private fun bindTechWorkTime(order: JaldaToOrder) {
            // The resource text is a format string. Removing its %s placeholder and trimming
            // leftover spaces turns it into a plain label.
            val dateTimeTitle: String = context?.getText(R.string.special_transport_create_order_tech_work_time_msg).toString()
                    .replace(
                            "%s",
                            "",
                            false
                    )
                    .trim()

            dateTimeLabel.text = dateTimeTitle
            val sourceDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            // This uses the same 14-digit parsing and server-time conversion as the header. A null
            // value again reaches parse as "" and throws.
            val timeStamp = timeProvider.toServerTime(sourceDateFormat.parse(order.sourceTimeFormatted ?: ""))
            val formattedStamp = SimpleDateFormat(dateFormatPattern, Locale.getDefault()).format(timeStamp)
            dateTimeView.text = formattedStamp
        }

        private fun bindWorkDuration(order: JaldaToOrder) {
            durationLabel.setText(R.string.special_transport_request_work_duration)
            // Minutes are divided by 60 before formatting. With integer minutes, 150 gives 2
            // hours. Anything under 60 gives 0, which formatHours turns into an empty string.
            durationView.text = formatHours((order.durationMinutes / 60).toString())
        }
    }
}
