/*
 * Bottom dialog that lists the fiscal operations an order history item has: order payment,
 * cancellation penalty and tips. onCreateView inflates the layout, binds each option, then pins
 * the window to the bottom; onResume then sets the width. Each bind method looks up its operation
 * kind in the item's details and either shows a numbered row with its divider or hides both.
 * Tapping a row passes that operation to the listener and closes the dialog.
 */
package talrano

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.ScreenUtils
import dialog.DialogFragmentBase

/**
 * Диалоговое окно вывода всех возможных вариантов фискализации.
 **/
class TalraNoDialog(private val listener: OptionListener? = null,
                          private val orderItem: OrdersHistoryItem? = null)
    : DialogFragmentBase() {

    interface OptionListener {
        fun onOptionSelected(fiscalOperation: FiscalOperation)
    }

    companion object

    /**
     * Numbers the visible rows in bind order, so with no penalty the tips row is shown as option
     * 2.
     */
    private var optionCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The item and the listener are not kept by the fragment. A dialog the system makes again
        // (rotation, process restore) has neither, so it closes instead of showing options that
        // do nothing.
        if (orderItem == null) dismiss()
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog, and then no animation is set.
        dialog?.window?.apply {
            setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Without a dialog window no view is made and null is returned. requestFeature has to run
        // before the dialog's content is set, which happens only after this method returns.
        dialog?.window?.let { dialogWindow ->
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE)
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val view = inflater.inflate(R.layout.layout_orders_history_fiscal_options_dialog, container, false)
            bindOptions(view)
            // Gravity and the bottom offset are set here; the width is set later in onResume.
            applyWindowPosition(dialogWindow)
            return view
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        dialog?.let { dialog ->
            dialog.window?.let { dialogWindow ->
                val attributes: WindowManager.LayoutParams = dialogWindow.attributes
                // Width is 85% of the screen width, truncated: a 1080 px wide screen gives 918 px.
                attributes.width = (ScreenUtils.getScreenWidth() * 0.85).toInt()
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
                dialogWindow.attributes = attributes
                // The background is set again here, on top of the one set in onCreateView.
                dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    /**
     * The call order fixes the numbering: order payment first, then penalty, then tips.
     */
    private fun bindOptions(rootView: View) {
        bindOrder(rootView)
        bindPenalty(rootView)
        bindTips(rootView)
    }


    private fun bindOrder(rootView: View) {
        if (orderItem == null) {
            return
        }

        val orderView = rootView.findViewById<TextView>(R.id.order_history_fiscal_operations_order)
        val orderDelimiterView =
            rootView.findViewById<View>(R.id.order_history_fiscal_operations_order_delimiter)
        // The row shows only if a matching operation exists; otherwise the row and its divider are
        // hidden below.
        val order = findOrderPayment()
        order?.let {
            optionCount += 1
            // The base option string is filled with the running number and the label for this kind
            // of operation.
            orderView.text = String.format(
                getString(R.string.order_history_detail_dialog_base_option),
                optionCount,
                getString(R.string.kind_order_payment_on_number)
            )
            orderView.setOnClickListener { view ->
                onOrderClick(order, view)
            }
            orderView.visibility = View.VISIBLE
            orderDelimiterView.visibility = View.VISIBLE
        }
        // Runs only when no order payment was found.
        order ?: run {
            orderView.visibility = View.GONE
            orderDelimiterView.visibility = View.GONE
        }
    }

    /**
     * Same steps as bindOrder, for the cancellation penalty operation.
     */
    private fun bindPenalty(rootView: View) {
        if (orderItem == null) {
            return
        }

        val penaltyView = rootView.findViewById<TextView>(R.id.order_history_fiscal_operations_penalty)
        val penaltyDelimiterView =
            rootView.findViewById<View>(R.id.order_history_fiscal_operations_penalty_delimiter)
        val penalty = findPenalty()
        penalty?.let {
            optionCount += 1
            penaltyView.text = String.format(
                getString(R.string.order_history_detail_dialog_base_option),
                optionCount,
                getString(R.string.order_history_detail_dialog_penalty_option)
            )
            penaltyView.setOnClickListener { view -> onPenaltyClick(penalty, view) }
            penaltyView.visibility = View.VISIBLE
            penaltyDelimiterView.visibility = View.VISIBLE
        }
        penalty ?: run {
            penaltyView.visibility = View.GONE
            penaltyDelimiterView.visibility = View.GONE
        }
    }

    /**
     * Same steps as bindOrder, for the tips operation.
     */
    private fun bindTips(rootView: View) {
        if (orderItem == null) {
            return
        }

        val tipsView = rootView.findViewById<TextView>(R.id.order_history_fiscal_operations_tips)
        val tipsDelimiterView =
            rootView.findViewById<View>(R.id.order_history_fiscal_operations_tips_delimiter)
        val tips = findTips()
        tips?.let {
            optionCount += 1
            tipsView.text = String.format(
                getString(R.string.order_history_detail_dialog_base_option),
                optionCount,
                getString(R.string.order_history_detail_tips_lable)
            )
            tipsView.setOnClickListener { view -> onTipsClick(tips, view) }
            tipsView.visibility = View.VISIBLE
            tipsDelimiterView.visibility = View.VISIBLE
        }
        tips ?: run {
            tipsView.visibility = View.GONE
            tipsDelimiterView.visibility = View.GONE
        }
    }

    /**
     * The dialog closes even when no listener was given; the tapped view is not used.
     */
    private fun onOrderClick(fiscalOperation: FiscalOperation, view: View) {
        listener?.onOptionSelected(fiscalOperation)
        dismiss()
    }

    private fun onPenaltyClick(fiscalOperation: FiscalOperation, view: View) {
        listener?.onOptionSelected(fiscalOperation)
        dismiss()
    }

    private fun onTipsClick(fiscalOperation: FiscalOperation, view: View) {
        listener?.onOptionSelected(fiscalOperation)
        dismiss()
    }

    /**
     * Returns the first operation of kind ORDER_PAYMENT, or null. Null is also returned when there
     * is no item, when isFiscalOperationsExists is false, or when the details or the list are
     * null, since the size then counts as 0. The return inside forEach leaves this whole method,
     * because forEach is inline.
     */
    private fun findOrderPayment(): FiscalOperation? {
        orderItem?.let {
            if (it.isFiscalOperationsExists) {
                (0 until (it.historyItemDetails?.fiscalOperations?.size ?: 0)).forEach { index ->
                    val fiscalOperation = it.historyItemDetails?.fiscalOperations?.get(index)
                    fiscalOperation?.let {
                        if (fiscalOperation.kind == FiscalOperation.FiscalOperationKind.ORDER_PAYMENT) {
                            return fiscalOperation
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Same search as findOrderPayment, for the first CANCEL_ORDER_PENALTY operation.
     */
    private fun findPenalty(): FiscalOperation? {
        orderItem?.let {
            if (it.isFiscalOperationsExists) {
                (0 until (it.historyItemDetails?.fiscalOperations?.size ?: 0)).forEach { index ->
                    val fiscalOperation = it.historyItemDetails?.fiscalOperations?.get(index)
                    fiscalOperation?.let {
                        if (fiscalOperation.kind == FiscalOperation.FiscalOperationKind.CANCEL_ORDER_PENALTY) {
                            return fiscalOperation
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Same search as findOrderPayment, for the first TIPS operation.
     */
    private fun findTips(): FiscalOperation? {
        orderItem?.let {
            if (it.isFiscalOperationsExists) {
                (0 until (it.historyItemDetails?.fiscalOperations?.size ?: 0)).forEach { index ->
                    val fiscalOperation = it.historyItemDetails?.fiscalOperations?.get(index)
                    fiscalOperation?.let {
                        if (fiscalOperation.kind == FiscalOperation.FiscalOperationKind.TIPS) {
                            return fiscalOperation
                        }
                    }
                }
            }
        }

        return null
    }

    private fun applyWindowPosition(dialogWindow: Window) {
        val attributes = dialogWindow.attributes
        dialogWindow.setGravity(Gravity.BOTTOM)
        // With bottom gravity, y moves the window up from the bottom edge of the screen.
        attributes.y = getVerticalMargin()
        dialogWindow.attributes = attributes
    }

    /**
     * Each dimension is truncated to an int before it is added. For example, 24.5 px and 8.7 px
     * give 24 + 8 * 2 = 40. With no context attached, the result is 0.
     */
    private fun getVerticalMargin(): Int {
        context?.let {
            return it.resources
                .getDimension(R.dimen.extra_large_margin).toInt() +
                    it.resources.getDimension(R.dimen.small_margin).toInt() * 2
        }
        return 0
    }
}
