/*
 * A custom view that inflates its item layout into itself during construction, then keeps
 * references to the icon, title, subtitle and value views for callers to fill.
 */
package com.zenrenix.obsavan.ui.balance_detail.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import com.zenrenix.obsavan.R

import app.ui.base.BaseCustomView

class AccountItemView(
    context: Context,
    attrs: AttributeSet?,
) : BaseCustomView(context, attrs) {

    var iconImageView: ImageView? = null
    var titleTextView: TextView? = null
    var subtitleTextView: TextView? = null
    var valueTextView: TextView? = null

    init {
        inflateLayout()
    }

    /**
     * Left empty, so this item has no alert of its own.
     */
    override fun showAlert() {}

    private fun inflateLayout() {
        // attachToRoot true adds the inflated children straight into this view, which is why
        // findViewById below can find them.
        LayoutInflater.from(context)
            .inflate(R.layout.account_item_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.account_item_icon)
        titleTextView = findViewById(R.id.account_item_title)
        subtitleTextView = findViewById(R.id.account_item_subtitle)
        valueTextView = findViewById(R.id.account_item_value)
    }
}
