/*
 * Shows a bottom-anchored dialog that lists the actions for one order-history item. Each action
 * row and its delimiter is shown, hidden or greyed out based on the item's addresses, phone and
 * fiscal data, and on global settings read from OrderFacade and OrdersHistoryManager. The caller
 * sets orderItem and listener before the dialog is created. onCreateView then inflates the layout,
 * runs the bind methods once and positions the window, while onStart and onResume set the
 * animation, the width and the transparent background. A tap on any clickable row goes to
 * onOptionClicked, which dismisses the dialog and then forwards the item to the listener method
 * that matches the row's view id.
 */
package talrano

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.ScreenUtils
import dialog.DialogFragmentBase
import history.provider.OrdersHistoryManager
import logging.ErrorLogger
import java.util.Calendar
import java.util.Date

class OrderHistoryOptionsDialog : DialogFragmentBase() {

    companion object {
        /**
         * An orderLimit equal to this value makes canCallDriver return false, so the driver call
         * row is hidden whatever the item holds.
         */
        private const val DRIVER_CALL_TIME_LIMIT_NOT_USING = 0
    }

    /**
     * Each callback receives the dialog's orderItem. The nullable parameter type means a callback
     * may be handed null.
     */
    interface OrderActionListener {
        fun onDeleteOrder(item: OrdersHistoryItem?)
        fun onInsertArrival(item: OrdersHistoryItem?)
        fun onViewChat(item: OrdersHistoryItem?)
        fun onCallDriver(item: OrdersHistoryItem?)
        fun onInsertDeparture(item: OrdersHistoryItem?)
        fun onFiscalOperations(item: OrdersHistoryItem?)
        fun onRepeatReverse(item: OrdersHistoryItem?)
    }

    /**
     * Both are plain properties. The bind methods read orderItem only once, during onCreateView,
     * so assigning a new item later does not update the rows already bound.
     */
    var listener: OrderActionListener? = null
    var orderItem: OrdersHistoryItem? = null

    /**
     * bindDriverCallButton is the only bind method without its own orderItem check. With a null
     * item it still hides its row, because phoneExists() is then not true.
     */
    private fun bindButtons(rootView: View) {
        bindFiscalButton(rootView)
        bindRepeatReverseButton(rootView)
        bindInsertDepartureButton(rootView)
        bindInsertArrivalButton(rootView)
        bindViewChatButton(rootView)
        bindDeleteButton(rootView)
        bindDriverCallButton(rootView)
    }

    /**
     * The offset is one extra_large_margin plus two small_margins, each truncated to an Int
     * separately. For example, 24.5 and 8.5 give 24 + 8 * 2 = 40 px. Without a context the result
     * is 0 and the dialog sits flush with the bottom edge.
     */
    private fun getMarginPx(): Int {
        return context?.let { context ->
            context.resources.getDimension(R.dimen.extra_large_margin)
                .toInt() + context.resources.getDimension(R.dimen.small_margin).toInt() * 2
        } ?: 0
    }

    /**
     * With BOTTOM gravity, windowParams.y is measured upward from the bottom edge. The attributes
     * are assigned back so the window applies the new offset.
     */
    private fun applyWindowPosition(window: Window) {
        window.attributes.also { windowParams ->
            window.setGravity(Gravity.BOTTOM)
            windowParams.y = getMarginPx()
            window.attributes = windowParams
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The item and the listener are not kept by the fragment. A dialog the system makes again
        // (rotation, process restore) has neither, so it closes instead of showing options that
        // do nothing.
        if (orderItem == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requestFeature has to run before content is added to the window, so it happens here,
        // before inflating. When the fragment has no dialog, the method returns null and no rows
        // are bound.
        val window = dialog?.window?.also { window ->
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } ?: return null

        // The view is inflated without attaching it to the container. The dialog attaches the
        // returned view itself.
        val rootView = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false)
        bindButtons(rootView)
        applyWindowPosition(window)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.also { window ->
            window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
        } ?: return
    }

    override fun onResume() {
        super.onResume()
        dialog?.also { dialog ->
            dialog.window?.also { window ->
                val params = window.attributes.also { params ->
                    params.width = (ScreenUtils.getScreenWidth() * 0.9).toInt()
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                window.attributes = params
                // The background is set to transparent again after the attributes change, matching
                // what onCreateView does.
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            } ?: return
        } ?: return
    }

    /**
     * An address counts as empty when it is null, or when it has no title and no coordinates.
     * Either a title or coordinates on its own is enough to keep the option.
     */
    private fun isAddressEmpty(addressData: AddressAfterCreating?): Boolean =
            (addressData == null) || (TextUtils.isEmpty(addressData.title) && !addressData.withCoordinates())

    /**
     * A disabled row stays visible and keeps its click listener, but it cannot be clicked and is
     * drawn at 45% opacity.
     */
    private fun disableView(view: TextView?) {
        view?.isEnabled = false
        view?.isClickable = false
        view?.isFocusable = false
        view?.alpha = 0.45f
    }

    /**
     * Example: with a limit of 3 and a finish time of 10:00, the deadline is 13:00. At 12:59
     * service time the result is true, and at 13:00 it is false. When the item has no
     * finishTimeIso, the call is allowed whenever a limit is in use.
     */
    private fun canCallDriver(): Boolean {
        val orderLimit = OrderFacade.getInstance().orderLimit
        if (orderLimit == DRIVER_CALL_TIME_LIMIT_NOT_USING) return false
        val finishTimeIso = orderItem?.finishTimeIso ?: return true

        val finishTime = DateTimeHelper.parseIsoCalendar(finishTimeIso).apply {
            // Calendar.add carries past midnight into the date, so a finish at 22:00 plus 3 hours
            // becomes 01:00 on the next day.
            add(Calendar.HOUR_OF_DAY, orderLimit)
        }.time

        // The deadline is the service's wall time, so it is compared with now on the service's clock
        // (toLocalTime). The call stays allowed while the deadline is strictly after now.
        return finishTime.after(OrderTimeManager.getInstance().toLocalTime(Date()))
    }

    private fun bindInsertArrivalButton(rootView: View?) {
        if (rootView == null) return
        orderItem?.also { order ->
            val arrivalAddressData = order.arrivalAddress
            val insertArrivalOption = rootView.findViewById<TextView>(R.id.order_history_insert_arrival)
            val insertArrivalDelimiter = rootView.findViewById<View>(R.id.order_history_insert_arrival_delimiter)

            // The row is hidden when the arrival address is empty or the recommended-crew setting
            // is off. When the row is shown but editing is not allowed, it stays greyed out.
            if (isAddressEmpty(arrivalAddressData) || !OrderFacade.getInstance().isRecommendedCrewEnabled) {
                insertArrivalOption.visibility = View.GONE
                insertArrivalDelimiter.visibility = View.GONE
            } else {
                insertArrivalOption.setText(R.string.order_history_insert_arrival)
                insertArrivalOption.setOnClickListener { onOptionClicked(it) }

                if (!OrdersHistoryManager.getInstance().canEdit()) {
                    disableView(insertArrivalOption)
                }
            }
        }
    }

    /**
     * The chat row depends only on the global chat flag, not on the item. The same flag is checked
     * again at tap time in onOptionClicked.
     */
    private fun bindViewChatButton(rootView: View?) {
        if (rootView == null) return
        orderItem?.also {
            val viewChatOption = rootView.findViewById<TextView>(R.id.order_history_view_chat)
            val viewChatDelimiter = rootView.findViewById<View>(R.id.order_history_view_chat_delimiter)
            if (OrderFacade.getInstance().isChatAvailable) {
                viewChatOption.setText(R.string.order_history_view_chat)
                viewChatOption.setOnClickListener { onOptionClicked(it) }
            } else {
                viewChatOption.visibility = View.GONE
                viewChatDelimiter.visibility = View.GONE
            }
        }
    }

    private fun bindDriverCallButton(rootView: View) {
        val driverCallOption = rootView.findViewById<TextView>(R.id.order_history_driver_call)
        val driverCallDelimiter = rootView.findViewById<View>(R.id.order_history_driver_call_delimiter)

        // The row is hidden unless the call window is open and the item's details report a phone.
        // A null item or null details count as having no phone.
        if (!canCallDriver() || orderItem?.historyItemDetails?.phoneExists() != true) {
            driverCallOption.visibility = View.GONE
            driverCallDelimiter.visibility = View.GONE
        } else {
            // Visibility is set in both branches, so the default from the layout does not decide
            // the result.
            driverCallOption.visibility = View.VISIBLE
            driverCallDelimiter.visibility = View.VISIBLE
            driverCallOption.setText(R.string.order_history_driver_call)
            driverCallOption.setOnClickListener { onOptionClicked(it) }
        }
    }

    /**
     * When departureAddress is null the whole block is skipped. The row and its delimiter are then
     * left as the layout defines them, with no click listener.
     */
    private fun bindInsertDepartureButton(rootView: View?) {
        if (rootView == null) return
        orderItem?.also { order ->
            order.departureAddress?.also { departureAddressData ->
                try {
                    val insertDepartureOption = rootView.findViewById<TextView>(R.id.order_history_insert_departure)
                    val insertDepartureDelimiter = rootView.findViewById<View>(R.id.order_history_insert_departure_delimiter)

                    if (isAddressEmpty(departureAddressData)) {
                        insertDepartureOption.visibility = View.GONE
                        insertDepartureDelimiter.visibility = View.GONE
                    } else {
                        insertDepartureOption.setText(R.string.order_history_insert_departure)
                        insertDepartureOption.setOnClickListener { onOptionClicked(it) }

                        // Gated on canEdit, as arrival and repeat-reverse are.
                        if (!OrdersHistoryManager.getInstance().canEdit()) {
                            disableView(insertDepartureOption)
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.getInstance().logException(e)
                }
            } ?: return@also
        } ?: return
    }

    /**
     * Delete is offered only for normal orders and family-owner orders; every other kind of order
     * hides the row.
     */
    private fun bindDeleteButton(rootView: View?) {
        orderItem?.let {
            rootView?.also { view ->
                val deleteOption = view.findViewById<TextView>(R.id.order_history_delete_order)
                val deleteDelimiter = view.findViewById<View>(R.id.order_history_delete_order_delimiter)

                orderItem?.also { order ->
                    if (order.isNormalOrder() || order.isFamilyOwnerOrder()) {
                        deleteOption.setText(R.string.order_history_delete_order)
                        deleteOption.setOnClickListener { onOptionClicked(it) }
                        deleteOption.visibility = View.VISIBLE
                        deleteDelimiter.visibility = View.VISIBLE
                    } else {
                        deleteOption.visibility = View.GONE
                        deleteDelimiter.visibility = View.GONE
                    }

                    // let and also are inline, so this return leaves bindDeleteButton itself.
                    return
                }
            }
        }
    }

    private fun bindFiscalButton(rootView: View?) {
        orderItem?.let {
            rootView?.also { view ->
                val fiscalOption = view.findViewById<TextView>(R.id.order_history_fiscal_operations)
                val fiscalDelimiter = view.findViewById<View>(R.id.order_history_fiscal_operations_delimiter)

                // The row shows only when the item reports fiscal operations. The !! is reached
                // only inside the orderItem let, where the item was non-null.
                when (orderItem!!.isFiscalOperationsExists()) {
                    true -> {
                        fiscalOption.setText(R.string.order_history_detail_dialog_fiscal_option)
                        fiscalOption.visibility = View.VISIBLE
                        fiscalDelimiter.visibility = View.VISIBLE
                        fiscalOption.setOnClickListener { onOptionClicked(it) }
                    }
                    else -> {
                        fiscalOption.visibility = View.GONE
                        fiscalDelimiter.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun onOptionClicked(view: View) {
        // The dialog is dismissed before the listener is called, so any screen the listener opens
        // comes after this one closes. Without a listener, a tap only closes the dialog.
        dismiss()
        listener?.apply {
            when (view.id) {
                R.id.order_history_repeat_reverse -> onRepeatReverse(orderItem)
                R.id.order_history_insert_departure -> onInsertDeparture(orderItem)
                R.id.order_history_insert_arrival -> onInsertArrival(orderItem)
                R.id.order_history_delete_order -> onDeleteOrder(orderItem)
                R.id.order_history_driver_call -> onCallDriver(orderItem)
                R.id.order_history_fiscal_operations -> onFiscalOperations(orderItem)
                R.id.order_history_view_chat -> {
                    // Because the flag is read again here, a tap after chat became unavailable
                    // only closes the dialog.
                    if (OrderFacade.getInstance().isChatAvailable) onViewChat(orderItem)
                }
            }
        } ?: return
    }

    /**
     * Repeat-reverse is shown only when both the arrival and departure addresses are non-empty.
     * Like arrival, it is greyed out when editing is not allowed.
     */
    private fun bindRepeatReverseButton(rootView: View?) {
        if (rootView == null) return
        orderItem?.also { order ->
            val arrivalAddressData = order.arrivalAddress
            val departureAddressData = order.departureAddress
            val repeatReverseOption = rootView.findViewById<TextView>(R.id.order_history_repeat_reverse)
            val repeatReverseDelimiter = rootView.findViewById<View>(R.id.order_history_repeat_reverse_delimiter)

            if (isAddressEmpty(arrivalAddressData) || isAddressEmpty(departureAddressData)) {
                repeatReverseOption.visibility = View.GONE
                repeatReverseDelimiter.visibility = View.GONE
            } else {
                repeatReverseOption.setText(R.string.order_history_repeat_reverse)
                repeatReverseOption.setOnClickListener { onOptionClicked(it) }

                if (!OrdersHistoryManager.getInstance().canEdit()) {
                    disableView(repeatReverseOption)
                }
            }
        }
    }


}
