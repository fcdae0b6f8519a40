/*
 * Shows a dialog anchored near the bottom of the screen that lists up to three fiscal operations
 * of an order history item as tappable rows: order payment, cancellation penalty and tips.
 * onCreateView inflates the layout, binds the three rows in a fixed order and positions the
 * window, and onResume then sets its width. Each bind step looks for an operation of its kind
 * among the item's fiscal operations. A row that finds one is shown and numbered through the
 * shared optionCount, and a row that finds none is hidden together with its delimiter. Tapping a
 * row passes its operation to the listener and dismisses the dialog.
 */
package ui.orderhistory

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.ScreenUtils
import dialog.DialogFragmentBase

class OrderHistoryTalraNoDialog(private val listener: OnOptionSelectedListener? = null,
                                      private val historyItem: OrdersHistoryItem? = null)
    : DialogFragmentBase() {

    /**
     * Running number shared by the three bind methods, which increase it only when they find an
     * operation. Numbers therefore follow the bind order and skip missing kinds: with no penalty,
     * the order row gets 1 and the tips row gets 2.
     */
    private var optionCount = 0

    companion object

    /**
     * Receives the FiscalOperation behind the tapped row, before the dialog dismisses itself.
     */
    interface OnOptionSelectedListener {

        fun onOptionSelected(option: FiscalOperation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The item and the listener come only through the constructor. A dialog the system makes
        // again (rotation, process restore) has neither, so it closes instead of showing options
        // that do nothing.
        if (historyItem == null) dismiss()
    }

    override fun onStart() {

        super.onStart()

        // Applies the bottom-up animation style each time the fragment starts, and does nothing
        // when there is no dialog or window.
        dialog?.let { safeDialog ->

            safeDialog.window?.let { window ->

                window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)

            }

        }

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // requestFeature has to come before any content is added to the window, so it runs here,
        // before the inflated view is returned and attached.
        dialog?.let { safeDialog ->

            safeDialog.window?.let { window ->

                window.requestFeature(Window.FEATURE_NO_TITLE)

                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                // attachToRoot is false because the returned view is attached by the fragment, not
                // by this call.
                val view = inflater.inflate(R.layout.layout_orders_history_fiscal_options_dialog, container, false)

                bindOptions(view)

                positionWindowAtBottom(window)

                return view
            }

        }

        // Reached only when there is no dialog or no window, so the fragment gets no view.
        return null

    }

    override fun onResume() {
        super.onResume()

        dialog?.let { safeDialog ->

            safeDialog.window?.let { window ->

                val layoutParams = window.attributes
                // The width is 85% of the screen width, truncated to an integer, so a 1080 px
                // screen gives 918 px. The height follows the content.
                layoutParams.width = (ScreenUtils.getScreenWidth() * 0.85).toInt()
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

                window.attributes = layoutParams

                // make transparent border around dialog
                safeDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

        }

    }

    /**
     * With BOTTOM gravity, the y value works as an upward offset from the bottom edge, so the
     * margin lifts the dialog off that edge.
     */
    private fun positionWindowAtBottom(window: Window) {

        val layoutParams = window.attributes

        window.setGravity(Gravity.BOTTOM)

        layoutParams.y = getDialogMargin()

        window.attributes = layoutParams

    }

    /**
     * Отступ окна диалога от нижнего края экрана.
     *
     * @return Величина в пикселях.
     */
    private fun getDialogMargin(): Int {

        // The margin is extra_large_margin plus twice small_margin, each converted to pixels and
        // truncated on its own. For example, 24.5 px + 2 × 8.5 px gives 24 + 16 = 40. With no
        // context the method returns 0, and the dialog sits flush at the bottom.
        context?.let { safeContext ->
            val spacing = safeContext.resources.getDimension(R.dimen.extra_large_margin)

            return spacing.toInt() + (safeContext.resources.getDimension(R.dimen.small_margin).toInt() * 2)
        }

        return 0
    }

    /**
     * The call order fixes the numbering: order payment takes the first number, then penalty, then
     * tips.
     */
    private fun bindOptions(view: View?) {

        bindOrderOption(view)

        bindPenaltyOption(view)

        bindTipsOption(view)

    }

    private fun bindOrderOption(view: View?) {

        // If the item or the view is null, the row keeps the visibility from the layout and gets
        // no text or click handler.
        historyItem?.let { safeHistoryItem ->

            view?.let { safeView ->

                val optionTextView = safeView.findViewById<TextView>(R.id.order_history_fiscal_operations_order)
                val optionDelimiter = safeView.findViewById<View>(R.id.order_history_fiscal_operations_order_delimiter)

                findOrderPaymentOperation()?.let { safeOrderPaymentOperation ->

                    optionCount += 1

                    val baseOptionName = getString(R.string.order_history_detail_dialog_base_option)
                    // The base option string is formatted with the running number and the label
                    // for this kind.
                    val fullOptionName = String.format(baseOptionName, optionCount, getString(R.string.kind_order_payment_on_number))

                    optionTextView.text = fullOptionName
                    // The click handler captures the operation found at bind time, so a tap
                    // reports that exact object.
                    optionTextView.setOnClickListener { onOrderOptionClicked(safeOrderPaymentOperation, it) }
                    optionTextView.visibility = View.VISIBLE
                    optionDelimiter.visibility = View.VISIBLE

                } ?: run {

                    // Hiding the delimiter too avoids leaving a stray separator where a row is
                    // missing.
                    optionTextView.visibility = View.GONE
                    optionDelimiter.visibility = View.GONE

                }

            }
        }


    }

    /**
     * Returns the first operation of kind ORDER_PAYMENT and skips null entries and null kinds. It
     * returns null when isFiscalOperationsExists is false, when the details or the list are null,
     * or when nothing matches. The list is read again through its nullable path at each index.
     */
    private fun findOrderPaymentOperation(): FiscalOperation? {

        historyItem?.let { safeHistoryItem ->

            if (safeHistoryItem.isFiscalOperationsExists) {

                val fiscalOperationsCount = safeHistoryItem.historyItemDetails?.fiscalOperations?.size ?: 0

                for (i in 0 until fiscalOperationsCount) {

                    val fiscalOperation = safeHistoryItem.historyItemDetails?.fiscalOperations?.get(i)

                    fiscalOperation?.let { safeFiscalOperation ->

                        safeFiscalOperation.kind?.let { safeOperationKind ->

                            if (safeOperationKind == FiscalOperation.FiscalOperationKind.ORDER_PAYMENT) {

                                return safeFiscalOperation

                            }

                        }

                    }

                }

            }

        }

        return null

    }

    private fun onOrderOptionClicked(orderPaymentOperation: FiscalOperation, clickedView: View) {

        // The listener is told before the dialog dismisses. Without a listener the tap only closes
        // the dialog.
        listener?.onOptionSelected(orderPaymentOperation)
        dismiss()

    }

    /**
     * Same pattern as the order row, but for the cancellation penalty. Its number depends on
     * whether an order payment row was already counted.
     */
    private fun bindPenaltyOption(view: View?) {

        historyItem?.let { safeHistoryItem ->

            view?.let { safeView ->

                val optionTextView = safeView.findViewById<TextView>(R.id.order_history_fiscal_operations_penalty)
                val optionDelimiter = safeView.findViewById<View>(R.id.order_history_fiscal_operations_penalty_delimiter)

                findCancelPenaltyOperation()?.let { safeCancelPenaltyOperation ->

                    optionCount += 1

                    val baseOptionName = getString(R.string.order_history_detail_dialog_base_option)
                    val fullOptionName = String.format(baseOptionName, optionCount, getString(R.string.order_history_detail_dialog_penalty_option))

                    optionTextView.text = fullOptionName
                    optionTextView.setOnClickListener { onPenaltyOptionClicked(safeCancelPenaltyOperation, it) }
                    optionTextView.visibility = View.VISIBLE
                    optionDelimiter.visibility = View.VISIBLE

                } ?: run {

                    optionTextView.visibility = View.GONE
                    optionDelimiter.visibility = View.GONE

                }

            }

        }

    }

    /**
     * Same linear scan as the order payment lookup, matching CANCEL_ORDER_PENALTY and returning
     * the first hit or null.
     */
    private fun findCancelPenaltyOperation(): FiscalOperation? {

        historyItem?.let { safeHistoryItem ->

            if (safeHistoryItem.isFiscalOperationsExists) {

                val fiscalOperationsCount = safeHistoryItem.historyItemDetails?.fiscalOperations?.size ?: 0

                for (i in 0 until fiscalOperationsCount) {

                    val fiscalOperation = safeHistoryItem.historyItemDetails?.fiscalOperations?.get(i)

                    fiscalOperation?.let { safeFiscalOperation ->

                        safeFiscalOperation.kind?.let { safeOperationKind ->

                            if (safeOperationKind == FiscalOperation.FiscalOperationKind.CANCEL_ORDER_PENALTY) {

                                return safeFiscalOperation

                            }

                        }

                    }

                }

            }

        }

        return null

    }

    private fun onPenaltyOptionClicked(cancelPenaltyOperation: FiscalOperation, clickedView: View) {

        // Reports the penalty operation and then closes the dialog, like the other rows.
        listener?.onOptionSelected(cancelPenaltyOperation)
        dismiss()

    }

    /**
     * Tips row, bound last, so it gets the highest number among the rows shown, up to 3 when all
     * three kinds exist.
     */
    private fun bindTipsOption(view: View?) {

        historyItem?.let { safeHistoryItem ->

            view?.let { safeView ->

                val optionTextView = safeView.findViewById<TextView>(R.id.order_history_fiscal_operations_tips)
                val optionDelimiter = safeView.findViewById<View>(R.id.order_history_fiscal_operations_tips_delimiter)

                findTipsOperation()?.let { safeTipsOperation ->

                    optionCount += 1

                    val baseOptionName = getString(R.string.order_history_detail_dialog_base_option)
                    val fullOptionName = String.format(baseOptionName, optionCount, getString(R.string.order_history_detail_tips_lable))

                    optionTextView.text = fullOptionName
                    optionTextView.setOnClickListener { onTipsOptionClicked(safeTipsOperation, it) }
                    optionTextView.visibility = View.VISIBLE
                    optionDelimiter.visibility = View.VISIBLE

                } ?: run {

                    optionTextView.visibility = View.GONE
                    optionDelimiter.visibility = View.GONE

                }

            }

        }

    }

    /**
     * Scans for the first operation of kind TIPS, with the same null and empty handling as the
     * other lookups.
     */
    private fun findTipsOperation(): FiscalOperation? {

        historyItem?.let { safeHistoryItem ->

            if (safeHistoryItem.isFiscalOperationsExists) {

                val fiscalOperationsCount = safeHistoryItem.historyItemDetails?.fiscalOperations?.size ?: 0

                for (i in 0 until fiscalOperationsCount) {

                    val fiscalOperation = safeHistoryItem.historyItemDetails?.fiscalOperations?.get(i)

                    fiscalOperation?.let { safeFiscalOperation ->

                        safeFiscalOperation.kind?.let { safeOperationKind ->

                            if (safeOperationKind == FiscalOperation.FiscalOperationKind.TIPS) {

                                return safeFiscalOperation

                            }

                        }

                    }

                }

            }

        }

        return null

    }

    private fun onTipsOptionClicked(tipsOperation: FiscalOperation, clickedView: View) {

        // Reports the tips operation and then dismisses. A tap can fire at most once per row
        // before the dialog closes.
        listener?.onOptionSelected(tipsOperation)
        dismiss()

    }

}
