/*
 * Shows a row with a fixed title and an arrow icon, and passes taps on it to an optional listener.
 * The constructor inflates the layout into this view and binds the child views. A later call to
 * showAlert fills in the text and icon and attaches the click handler. Taps reach the listener
 * through a delayed post.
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
import com.zenrenix.obsavan.utils.SystemUtils
import app.ui.base.BaseCustomView

class BundlesSimpleHistoryTransporterLinkView(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    /**
     * Read again each time the delayed click fires, so a listener cleared before then gets no
     * call.
     */
    var listener: OnTransporterClickListener? = null

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var clickableView: View

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.renvino_transporter_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.transporter_title)
        iconImageView = findViewById(R.id.transporter_icon)
        clickableView = findViewById(R.id.transporter_clickable)
    }

    /**
     * Relies on the child views bound in init, which runs in the constructor, so it may be called
     * any time after construction.
     */
    override fun showAlert() {
        setupTitle()
        setupIcon()
        setupClickListener()
    }

    companion object {
        /**
         * Posting onto the view delays the callback by 100 ms. The listener is looked up only when
         * the callback runs, not at tap time.
         */
        private fun onViewClicked(view: BundlesSimpleHistoryTransporterLinkView, viewClicked: View?) {
            // Notify the listener after a short delay
            view.postDelayed({ view.listener?.onClick() }, 100)
        }
    }

    fun setupClickListener() {
        clickableView.setOnClickListener { onViewClicked(this, it) }
    }

    fun setupIcon() {
        val drawable = BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more)
        iconImageView.setImageDrawable(drawable)
        // Turns the arrow around so it points the other way in right-to-left layouts.
        if (SystemUtils.isRightToLeft()) {
            iconImageView.rotation = 180f
        }
    }

    fun setupTitle() {
        titleTextView.setText(R.string.transporter_view_header)
    }

    interface OnTransporterClickListener {
        fun onClick()
    }
}
