/*
 * Shows a tappable row with the transporter title and an arrow icon, and forwards taps to an
 * optional ClickListener. showAlert sets the title, loads the icon (rotated for right-to-left
 * layouts) and installs the click handler. Taps therefore do nothing before showAlert has run.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.SystemUtils

class OrdersHistoryTransporterLinkView(
    context: Context,
    attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var clickableView: View

    var listener: ClickListener? = null

    init { inflateLayout() }

    private fun inflateLayout() {
        LayoutInflater
            .from(context)
            .inflate(R.layout.orders_history_transporter_view, this, true)

        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.transporter_title)
        iconImageView = findViewById(R.id.transporter_icon)
        clickableView = findViewById(R.id.transporter_clickable)
    }

    private fun attachClickListener() {
        // The listener is notified shortly after the click
        clickableView.setOnClickListener { v ->
            postDelayed({
                listener?.onClick()
            }, 100)
        }
    }

    private fun updateIcon() {
        val drawable = BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more)
        iconImageView.setImageDrawable(drawable)
        if (SystemUtils.isRightToLeft()) {
            iconImageView.rotation = 180f
        }
    }

    private fun updateTitle() {
        titleTextView.setText(R.string.transporter_view_header)
    }

    override fun showAlert() {
        updateTitle()
        updateIcon()
        attachClickListener()
    }

    interface ClickListener {

        fun onClick()
    }

}
