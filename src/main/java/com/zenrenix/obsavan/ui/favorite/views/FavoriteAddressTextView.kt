/*
 * Shows a read-only favorite-address row by inflating its layout into itself and binding a name,
 * hint and subtitle view. The title, subtitle and hint are kept in public properties and reach the
 * views only when showAlert runs, so callers set the properties first and then call it.
 */
package com.zenrenix.obsavan.ui.favorite.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.ui.base.BaseCustomView

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.EllipsizedTextView

class FavoriteAddressTextView : BaseCustomView {

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var nameTextView: EllipsizedTextView
    private lateinit var hintTextView: TextView
    private lateinit var subtitleTextView: TextView
    /**
     * Changing these does not update the screen until showAlert is called.
     */
    var title: String? = null
    var subtitle: String? = null
    var hint: String? = null
    /**
     * Exposes the inflated root so callers can attach click handling to the whole row.
     */
    val clickableView: View get() = rootLayout

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        fun bindViews(rootView: View) {
            rootLayout = rootView.findViewById(R.id.favorite_address_read_root)
            nameTextView = rootView.findViewById(R.id.favorite_address_read_name)
            hintTextView = rootView.findViewById(R.id.favorite_address_hint)
            subtitleTextView = rootView.findViewById(R.id.favorite_address_subtitle)
            // Limits the name to two lines.
            nameTextView.maxLines = 2
        }

        val layoutInflater = LayoutInflater.from(context)
        val rootView = layoutInflater.inflate(R.layout.favorite_address_view, this, true)
        bindViews(rootView)
    }

    override fun showAlert() {
        // The hint is shown only when title is null; an empty title "" still hides it.
        hintTextView.text = if (title == null) hint else null
        nameTextView.text = title
        subtitleTextView.text = subtitle
    }
}
