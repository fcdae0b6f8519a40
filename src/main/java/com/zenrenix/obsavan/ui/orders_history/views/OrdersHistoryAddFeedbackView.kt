/*
 * Shows a static "add feedback" row with a comment icon, a label and a trailing more-icon. All
 * content is set once during construction, right after the layout is inflated and the views are
 * found. `showAlert` does nothing. `ratingClickableView` is a public field; this class attaches no
 * listener to it.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils
import app.ui.base.BaseCustomView

class OrdersHistoryAddFeedbackView(context: Context, attrs: AttributeSet?) : BaseCustomView(
    context, attrs) {

    lateinit var ratingIconImageView: ImageView
    lateinit var ratingTextView: TextView
    lateinit var ratingImageView: ImageView
    lateinit var ratingClickableView: View

    init {
        inflateLayout()
    }

    /**
     * `bindViews` must run before `bindContent`, because the lateinit views are unset until then.
     */
    private fun inflateLayout() {
        val li = LayoutInflater.from(context)
        li.inflate(R.layout.orders_history_add_feedback_view, this, true)
        bindViews()
        bindContent()
    }

    private fun bindViews() {
        ratingIconImageView = findViewById(R.id.history_comment_icon)
        ratingTextView = findViewById(R.id.history_add_comment)
        ratingImageView = findViewById(R.id.history_comment_icon_more)
        ratingClickableView = findViewById(R.id.add_feedback_clickable)
    }

    private fun bindContent() {
        ratingTextView.setText(R.string.orders_history_add_feedback)
        ratingIconImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_history_comment))
        ratingImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more))
    }

    override fun showAlert() {}
}
