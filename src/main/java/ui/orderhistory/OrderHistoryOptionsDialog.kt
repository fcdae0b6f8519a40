/*
 * Shows a bottom-anchored popup of actions for one order-history item and reports the chosen
 * action to a listener. The caller sets orderItem, listener and callEnabled before the dialog is
 * shown. onCreateView inflates the layout, and bindButtons hides, shows or disables each row using
 * flags on the item and on the OrderFacade and OrdersHistoryManager singletons. Each button given
 * a click handler routes through dispatchClick, which closes the dialog and calls the listener
 * method that matches the view id. onResume sizes the window to 90% of screen width, and onStart
 * sets the slide-up animation.
 */
package ui.orderhistory

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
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

    /**
     * Set by the caller before showing; every listener callback runs after the dialog has been
     * dismissed.
     */
    var listener: OptionsListener? = null
    var orderItem: OrdersHistoryItem? = null

    /**
     * Read only once, when the driver-call row is bound in onCreateView; changing it afterwards
     * has no effect on the current view, so setDriverCallEnabled is needed for that.
     */
    var callEnabled: Boolean = true

    /**
     * Kept so setDriverCallEnabled can change the row after creation; it stays null until
     * onCreateView has run.
     */
    private var driverCallView: TextView? = null

    /**
     * Every callback receives the dialog's current orderItem, which is nullable, so
     * implementations must handle null.
     */
    interface OptionsListener {
        fun onRepeatReverse(orderItem: OrdersHistoryItem?)
        fun onInsertDeparture(orderItem: OrdersHistoryItem?)
        fun onInsertArrival(orderItem: OrdersHistoryItem?)
        fun onDeleteOrder(orderItem: OrdersHistoryItem?)
        fun onFiscalOperations(orderItem: OrdersHistoryItem?)
        fun onViewChat(orderItem: OrdersHistoryItem?)
        fun onDriverCall(orderItem: OrdersHistoryItem?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The item and the listener are not kept by the fragment. A dialog the system makes again
        // (rotation, process restore) has neither, so it closes instead of showing options that
        // do nothing.
        if (orderItem == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a dialog and its window there is nothing to style, so no content view is
        // produced.
        val dialog = dialog ?: return null
        val window = dialog.window ?: return null
        
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // only after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val contentView = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false)
        bindButtons(contentView)

        val params = window.attributes
        window.setGravity(Gravity.BOTTOM)
        // With bottom gravity, y is the distance from the screen's bottom edge, so the sheet
        // floats above it by the margin sum from getVerticalOffset.
        params.y = getVerticalOffset()
        window.attributes = params

        return contentView
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        
        val params = window.attributes
        // For example, a 1080 px wide screen gives 972 px; the height follows the content.
        params.width = (ScreenUtils.getScreenWidth() * 0.9).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Each bind method touches only its own button and delimiter, so their order does not change
     * the result; all except the driver-call bind do nothing when orderItem is null.
     */
    private fun bindButtons(contentView: View) {
        bindFiscalOperationsButton(contentView)
        bindRepeatReverseButton(contentView)
        bindInsertDepartureButton(contentView)
        bindInsertArrivalButton(contentView)
        bindViewChatButton(contentView)
        bindDeleteOrderButton(contentView)
        bindDriverCallButton(contentView)
    }

    private fun bindFiscalOperationsButton(contentView: View?) {
        val orderItemData = orderItem ?: return
        val view = contentView ?: return

        val button = view.findViewById<TextView>(R.id.order_history_fiscal_operations)
        val cell = view.findViewById<View>(R.id.order_history_fiscal_operations_delimiter)

        if (orderItemData.isFiscalOperationsExists) {
            button.setText(R.string.order_history_detail_dialog_fiscal_option)
            button.visibility = View.VISIBLE
            cell.visibility = View.VISIBLE
            button.setOnClickListener { dispatchClick(it) }
        } else {
            button.visibility = View.GONE
            cell.visibility = View.GONE
        }
    }

    private fun bindRepeatReverseButton(contentView: View?) {
        val orderItemData = orderItem ?: return
        val view = contentView ?: return

        val arrivalAddress = orderItemData.arrivalAddress
        val departureAddress = orderItem?.departureAddress

        val button = view.findViewById<TextView>(R.id.order_history_repeat_reverse)
        val cell = view.findViewById<View>(R.id.order_history_repeat_reverse_delimiter)

        // Both ends must carry a title or coordinates; when editing is not allowed the row stays
        // shown but dimmed and inert, and its visibility is left as the layout defines it.
        if (!isAddressEmpty(arrivalAddress) && !isAddressEmpty(departureAddress)) {
            button.setText(R.string.order_history_repeat_reverse)
            button.setOnClickListener { dispatchClick(it) }
            if (!OrdersHistoryManager.getInstance().canEdit()) {
                disableView(button)
            }
        } else {
            button.visibility = View.GONE
            cell.visibility = View.GONE
        }
    }

    private fun bindInsertDepartureButton(contentView: View?) {
        val orderItemData = orderItem ?: return
        val view = contentView ?: return

        // A null departure address returns before any view is touched, leaving this row as the
        // layout defines it and without a click handler.
        val departureAddress = orderItemData.departureAddress ?: return
        try {
            val button = view.findViewById<TextView>(R.id.order_history_insert_departure)
            val cell = view.findViewById<View>(R.id.order_history_insert_departure_delimiter)

            if (isAddressEmpty(departureAddress)) {
                button.visibility = View.GONE
                cell.visibility = View.GONE
            } else {
                button.setText(R.string.order_history_insert_departure)
                button.setOnClickListener { dispatchClick(it) }
                if (!OrdersHistoryManager.getInstance().canEdit()) {
                    disableView(button)
                }
            }
        } catch (ex: Exception) {
            // The exception is logged and not rethrown, so the remaining buttons are still bound.
            ErrorLogger.getInstance().logException(ex)
        }
    }

    private fun bindInsertArrivalButton(contentView: View?) {
        val orderItemData = orderItem ?: return
        val view = contentView ?: return

        val arrivalAddress = orderItemData.arrivalAddress
        val button = view.findViewById<TextView>(R.id.order_history_insert_arrival)
        val cell = view.findViewById<View>(R.id.order_history_insert_arrival_delimiter)

        // Hidden when there is no usable arrival address or when the recommended-crew setting is
        // off, whatever the edit permission.
        if (isAddressEmpty(arrivalAddress) || !OrderFacade.getInstance().isRecommendedCrewEnabled) {
            button.visibility = View.GONE
            cell.visibility = View.GONE
        } else {
            button.setText(R.string.order_history_insert_arrival)
            button.setOnClickListener { dispatchClick(it) }
            if (!OrdersHistoryManager.getInstance().canEdit()) {
                disableView(button)
            }
        }
    }

    private fun bindViewChatButton(contentView: View?) {
        val orderItemData = orderItem ?: return
        val view = contentView ?: return

        val button = view.findViewById<TextView>(R.id.order_history_view_chat)
        val cell = view.findViewById<View>(R.id.order_history_view_chat_delimiter)

        // Visibility depends only on the global chat flag, not on the order item.
        if (OrderFacade.getInstance().isChatAvailable) {
            button.setText(R.string.order_history_view_chat)
            button.setOnClickListener { dispatchClick(it) }
        } else {
            button.visibility = View.GONE
            cell.visibility = View.GONE
        }
    }

    private fun bindDeleteOrderButton(contentView: View?) {
        val orderItemData = orderItem ?: return
        val view = contentView ?: return

        val button = view.findViewById<TextView>(R.id.order_history_delete_order)
        val cell = view.findViewById<View>(R.id.order_history_delete_order_delimiter)

        // Only normal orders and family-owner orders can be deleted from here.
        if (orderItemData.isNormalOrder || orderItemData.isFamilyOwnerOrder) {
            button.setText(R.string.order_history_delete_order)
            button.setOnClickListener { dispatchClick(it) }
            button.visibility = View.VISIBLE
            cell.visibility = View.VISIBLE
        } else {
            button.visibility = View.GONE
            cell.visibility = View.GONE
        }
    }

    /**
     * Unlike the other binds this one runs even with a null orderItem, and then hides the row.
     */
    private fun bindDriverCallButton(contentView: View) {
        driverCallView = contentView.findViewById(R.id.order_history_driver_call)
        val cell = contentView.findViewById<View>(R.id.order_history_driver_call_delimiter)

        val details = orderItem?.historyItemDetails
        // Shown only while within the grace period and when the order details contain a phone.
        val shouldShow = isWithinGracePeriod() && (orderItem != null && details != null && details.phoneExists())
        if (!shouldShow) {
            driverCallView?.visibility = View.GONE
            cell.visibility = View.GONE
            return
        }

        driverCallView?.visibility = View.VISIBLE
        cell.visibility = View.VISIBLE

        driverCallView?.setText(R.string.order_history_driver_call)
        driverCallView?.setOnClickListener { dispatchClick(it) }
        // A value of false leaves the row visible but at 0.35 alpha and not clickable.
        applyEnabledState(driverCallView, callEnabled)
    }

    // True while the configured number of hours has not yet passed since the order finished,
    // or when the order has no finish time; false when the limit is 0.
    private fun isWithinGracePeriod(): Boolean {
        // Worked example: with a limit of 2 hours and a finish time of 10:00, the cutoff is 12:00;
        // a service-clock time of 11:30 gives true and 12:30 gives false.
        val facade = OrderFacade.getInstance()
        val hours = facade.orderLimit
        if (hours == 0) {
            return false
        }
        val finishTimeIso = orderItem?.finishTimeIso ?: return true
        val finishCalendar = DateTimeHelper.parseIsoCalendar(finishTimeIso)
        // Adding to HOUR_OF_DAY carries into the next day, so a finish at 23:00 plus 2 hours
        // becomes 01:00 of the following date.
        finishCalendar.add(Calendar.HOUR_OF_DAY, hours)
        // parseIsoCalendar gives the service's wall time, so it is compared with now on the service's clock.
        return finishCalendar.time.after(OrderTimeManager.getInstance().toLocalTime(Date()))
    }

    private fun dispatchClick(view: View) {
        // Dismissing first closes the dialog even when no listener is set.
        dismiss()
        val orderHistoryListener = listener ?: return
        when (view.id) {
            R.id.order_history_repeat_reverse -> orderHistoryListener.onRepeatReverse(orderItem)
            R.id.order_history_insert_departure -> orderHistoryListener.onInsertDeparture(orderItem)
            R.id.order_history_insert_arrival -> orderHistoryListener.onInsertArrival(orderItem)
            R.id.order_history_delete_order -> orderHistoryListener.onDeleteOrder(orderItem)
            R.id.order_history_fiscal_operations -> orderHistoryListener.onFiscalOperations(orderItem)
            // Chat availability is checked again at click time, since the flag may have changed
            // after the row was bound.
            R.id.order_history_view_chat -> {
                if (OrderFacade.getInstance().isChatAvailable) {
                    orderHistoryListener.onViewChat(orderItem)
                }
            }
            R.id.order_history_driver_call -> orderHistoryListener.onDriverCall(orderItem)
        }
    }

    /**
     * Only disables; nothing in this class re-enables a button dimmed this way, and its 0.45 alpha
     * differs from the 0.35 used by applyEnabledState.
     */
    private fun disableView(button: TextView?) {
        button?.let {
            it.isEnabled = false
            it.isClickable = false
            it.isFocusable = false
            it.alpha = 0.45f
        }
    }

    private fun isAddressEmpty(address: AddressAfterCreating?): Boolean {
        // An address counts as usable if it has either a title or coordinates; for example, an
        // empty title with coordinates is not empty.
        return address == null || (TextUtils.isEmpty(address.title) && !address.withCoordinates())
    }

    private fun getVerticalOffset(): Int {
        // Without an attached context the offset is 0. Each dimension is truncated separately, so
        // 24.5 px plus twice 8.5 px gives 24 + 16 = 40.
        val resources = context?.resources ?: return 0
        return resources.getDimension(R.dimen.extra_large_margin).toInt() +
               resources.getDimension(R.dimen.small_margin).toInt() * 2
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        // Set in onStart, once the dialog's window exists, so the show and hide use the bottom-up
        // animation.
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }

    /**
     * Has an effect only after onCreateView has run. It does not update callEnabled, so a view
     * created later goes back to that field's value.
     */
    fun setDriverCallEnabled(enabled: Boolean) {
        driverCallView?.isEnabled = enabled
        driverCallView?.isClickable = enabled
        driverCallView?.isFocusable = enabled
        driverCallView?.alpha = if (enabled) 1f else 0.35f
    }

    /**
     * Toggles enabled, clickable and focusable together, with full opacity when enabled and 0.35
     * alpha when not.
     */
    fun applyEnabledState(button: TextView?, enabled: Boolean) {
        button ?: return
        button.isEnabled = enabled
        button.isClickable = enabled
        button.isFocusable = enabled
        button.alpha = if (enabled) 1f else 0.35f
    }
}
