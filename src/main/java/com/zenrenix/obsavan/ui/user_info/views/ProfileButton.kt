/*
 * A compound button view showing a title, an icon and a value, inflated from its own layout and
 * bound to its child views in the constructor. title, image and value only hold data. showAlert
 * pushes all three into the bound views, and any that are null clear their view.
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

class ProfileButton : BaseCustomView {

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var valueTextView: TextView

    var title: String? = null
    var image: Drawable? = null
    var value: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    private fun initView() {
        // Attaching with true makes the inflated children part of this view, so findViewById in
        // bindViews can find them.
        LayoutInflater.from(context).inflate(R.layout.profile_button_view, this, true)
        bindViews()
    }

    override fun showAlert() {
        titleTextView.text = title
        valueTextView.text = value
        iconImageView.setImageDrawable(image)
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.profile_button_title)
        iconImageView = findViewById(R.id.profile_button_icon)
        valueTextView = findViewById(R.id.profile_button_content)
    }
}
