/*
 * A compound view that inflates the add-feedback layout into itself and fills its text and two
 * icons once, at construction. Its four child views are public lateinit fields, so the host can
 * attach handlers, for example on ratingClickableView. showAlert does nothing here, so the content
 * never changes after construction.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils
import app.ui.base.BaseCustomView

class BundlesSimpleHistoryAddFeedbackView(
    context: Context,
    attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    lateinit var ratingTextView: TextView
    lateinit var ratingIconImageView: ImageView
    lateinit var ratingImageView: ImageView
    lateinit var ratingClickableView: View

    init {
        initLayout()
    }

    /**
     * Inflating with attachToRoot true adds the children to this view. bindViews must run after
     * inflation because findViewById searches those children.
     */
    private fun initLayout() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_add_feedback_view, this, true)
        bindViews()
        populateRatingViews()
    }

    private fun bindViews() {
        ratingIconImageView = findViewById(R.id.history_comment_icon)
        ratingTextView = findViewById(R.id.history_add_comment)
        ratingImageView = findViewById(R.id.history_comment_icon_more)
        ratingClickableView = findViewById(R.id.add_feedback_clickable)
    }

    private fun populateRatingViews() {
        ratingTextView.setText(R.string.orders_history_add_feedback)
        ratingIconImageView.setImageDrawable(BitmapUtils.getDrawable(
            context,
            R.drawable.ic_history_comment
        ))
        ratingImageView.setImageDrawable(BitmapUtils.getDrawable(
            context,
            R.drawable.ic_attrs_more
        ))
    }

    override fun showAlert() {
    }
}
