/*
 * Shows whether a history order was cancelled, with an optional reason line and a divider, driven
 * by `historyItem`. The owner assigns `historyItem` and then calls `showAlert`, which sets the
 * visibility of the view and its children. The layout is inflated and the child views are found
 * once at construction.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import app.ui.base.BaseCustomView

class OrdersHistoryCancelStateView(context: Context, attrs: AttributeSet?) : BaseCustomView(
    context, attrs) {

    var historyItem: OrdersHistoryItem? = null
    lateinit var orderCancelTitleTextView: TextView
    lateinit var orderCancelReasonTextView: TextView
    lateinit var bottomDivider: View

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val li = LayoutInflater.from(context)
        li.inflate(R.layout.orders_history_cancel_state_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        orderCancelTitleTextView = findViewById(R.id.order_history_cancel_title)
        orderCancelReasonTextView = findViewById(R.id.order_history_cancel_reason)
        bottomDivider = findViewById(R.id.order_history_cancel_bottom_divider)
    }

    /**
     * A null historyItem hides the whole view. A non-null historyItem shows it again.
     */
    override fun showAlert() {
        historyItem?.let {
            visibility = VISIBLE
            // A non-aborted item leaves this view visible but hides all three children.
            if (it.isAborted) {
                orderCancelTitleTextView.setText(R.string.finish_order_cancelled_warning_title)
                val abortReason = it.historyItemDetails?.abortReason
                // `TextUtils.isEmpty` treats a null reason, including a missing
                // `historyItemDetails`, the same as an empty string.
                if (!TextUtils.isEmpty(abortReason)) {
                    val reasonStr = context.getString(R.string.order_history_item_canceled_reason)
                    // The reason is inserted into the resource's format string; the result is
                    // shown on the reason line.
                    val reasonText = String.format(reasonStr, abortReason)
                    orderCancelReasonTextView.text = reasonText
                    orderCancelReasonTextView.visibility = VISIBLE
                } else {
                    // The text is cleared too, so a hidden line holds nothing from an earlier
                    // item.
                    orderCancelReasonTextView.text = null
                    orderCancelReasonTextView.visibility = GONE
                }

                orderCancelTitleTextView.visibility = VISIBLE

                // The divider shows only when the order has an assigned crew.
                if (it.assignedCrew != null) {
                    bottomDivider.visibility = VISIBLE
                } else {
                    bottomDivider.visibility = GONE
                }
            } else {
                orderCancelTitleTextView.visibility = GONE
                orderCancelReasonTextView.visibility = GONE
                bottomDivider.visibility = GONE
            }
        } ?: run {
            visibility = GONE
        }
    }
}
