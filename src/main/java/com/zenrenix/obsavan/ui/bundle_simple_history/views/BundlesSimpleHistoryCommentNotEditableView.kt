/*
 * Displays the comment from an order history item's feedback as a read-only label and value pair.
 * Construction inflates the layout and looks up both text views. historyItem must be assigned
 * before showAlert, which fills them through setComment. With a null historyItem, showAlert does
 * nothing and leaves any earlier text in place.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem

class BundlesSimpleHistoryCommentNotEditableView(context: Context, attrs: AttributeSet?) :
    BaseCustomView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null
    private var commentLabelTextView: TextView? = null
    private var commentValueTextView: TextView? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context)
            .inflate(com.zenrenix.obsavan.R.layout.renvino_comment_view, this, true)

        findViews()
    }

    private fun findViews() {
        commentLabelTextView = findViewById(R.id.order_history_comment_lable)
        commentValueTextView = findViewById(R.id.order_history_comment_value)
    }

    private fun setComment(item: OrdersHistoryItem) {
        commentLabelTextView?.text = context.getText(R.string.address_editable_entrance_comment)
        // A missing feedback or comment shows an empty value, so text from an earlier item is not
        // left behind.
        commentValueTextView?.text = item.feedback?.comment ?: ""
    }

    override fun showAlert() {
        historyItem?.run {
            setComment(this)
        }
    }
}
