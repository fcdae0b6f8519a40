/*
 * Shows a cancellation notice for an order history entry, driven by showAlert after historyItem is
 * assigned. Construction inflates the layout and binds three text views once. showAlert then
 * branches on historyItem. A null item hides the whole view. An aborted item shows only the
 * cancelled title. Any other item collapses all three text views with GONE while the container
 * itself stays visible.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem

class BundlesSimpleHistoryCancelStateView(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null

    /**
     * These lateinit fields are assigned by findViews during init, so they are set before
     * showAlert can touch them.
     */
    lateinit var orderCancelSimpleTitleTextView: TextView
    lateinit var orderCancelTitleTextView: TextView
    lateinit var orderCancelReasonTextView: TextView

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.renvino_cancel_state_view, this, true)
        findViews()
    }

    private fun findViews() {
        orderCancelSimpleTitleTextView = findViewById(R.id.order_history_cancel_simple_title)
        orderCancelTitleTextView = findViewById(R.id.order_history_cancel_title)
        orderCancelReasonTextView = findViewById(R.id.order_history_cancel_reason)
    }

    override fun showAlert() {
        historyItem?.run {
            // The qualified this points at this view, not at the history item that is the run
            // receiver.
            this@BundlesSimpleHistoryCancelStateView.visibility = View.VISIBLE
            if (isAborted) {
                orderCancelSimpleTitleTextView.run {
                    setText(R.string.finish_order_cancelled_warning_title)
                    visibility = View.VISIBLE
                }

                // INVISIBLE keeps the title's and reason's space in the layout, unlike the GONE
                // used in the other branch.
                orderCancelTitleTextView.visibility = View.INVISIBLE

                orderCancelReasonTextView.visibility = View.INVISIBLE


            } else {
                orderCancelSimpleTitleTextView.visibility = View.GONE
                orderCancelTitleTextView.visibility = View.GONE
                orderCancelReasonTextView.visibility = View.GONE

            }
        } ?: run { visibility = View.GONE }
    }

}
