/*
 * A compound row view that inflates its own layout into itself, binds an icon, a label and a
 * trailing arrow, and sets the arrow drawable once during construction. The image and text
 * properties only hold values. Assigning them changes nothing on screen until showAlert copies
 * them into the icon and label views.
 */
package com.zenrenix.obsavan.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils

class LinkToProfilePart : BaseCustomView {
    lateinit var iconImageView: ImageView
    lateinit var textView: TextView
    lateinit var arrowImageView: ImageView

    var image: Drawable? = null
    var text: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    private fun initView() {
        // Inflation must come before bindViews, because the lateinit fields are looked up among
        // the children attached here, and reading them earlier throws.
        LayoutInflater.from(context).inflate(R.layout.link_to_profile_part_view, this, true)
        bindViews()
        setupArrowIcon()
    }

    private fun setupArrowIcon() {
        arrowImageView.setImageDrawable(BitmapUtils.loadDrawable(context, R.drawable.ic_arrow_back))
    }

    override fun showAlert() {
        // A null text or image clears that view, since both values are assigned directly.
        textView.text = text
        iconImageView.setImageDrawable(image)
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.link_icon)
        textView = findViewById(R.id.link_view)
        arrowImageView = findViewById(R.id.link_arrow)
    }
}
