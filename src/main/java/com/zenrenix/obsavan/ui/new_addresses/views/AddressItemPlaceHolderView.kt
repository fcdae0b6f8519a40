/*
 * Draws a skeleton of an address row and animates it as a loading placeholder. Construction
 * inflates the placeholder layout into this view and keeps references to its five parts.
 * startPlaceholderAnimation gives each part's gradient background a colour pulse and keeps the
 * returned animators, so stopAnimations can cancel them later.
 */
package com.zenrenix.obsavan.ui.new_addresses.views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations

class AddressItemPlaceHolderView : BaseCustomView {

    /**
     * Kotlin runs property initializers and init blocks from top to bottom, so these null
     * initializers run before init, and initViews then fills the fields. If the fields were moved
     * below init, their null initializers would overwrite the views already found.
     */
    @JvmField var innerState: View? = null
    @JvmField var innerIcon: View? = null
    @JvmField var innerRemove: View? = null
    @JvmField var innerTitle: View? = null
    @JvmField var innerSubtitle: View? = null

    /**
     * Holds only the pulses started by the latest startPlaceholderAnimation call. stopAnimations
     * cancels every entry and empties the list.
     */
    @JvmField val animators = ArrayList<ValueAnimator>()

    init {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private fun initViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_address_item_placeholder_view, this, true)

        innerState = findViewById(R.id.new_address_item_state)
        innerIcon = findViewById(R.id.new_address_item_icon)
        innerRemove = findViewById(R.id.new_address_item_remove)
        innerTitle = findViewById(R.id.new_address_item_title)
        innerSubtitle = findViewById(R.id.new_address_item_subtitle)
    }

    override fun showAlert() {

    }

    fun startPlaceholderAnimation() {
        // Stopping first means repeated calls do not stack pulses on the same views. listOfNotNull
        // drops a null result, so only animators that were returned are stored and later
        // cancelled.
        stopAnimations()
        animators += listOfNotNull(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(innerState), R.color.placeholder_color))
        animators += listOfNotNull(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(innerIcon), R.color.placeholder_color))
        animators += listOfNotNull(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(innerRemove), R.color.placeholder_color))
        animators += listOfNotNull(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(innerTitle), R.color.placeholder_color))
        animators += listOfNotNull(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(innerSubtitle), R.color.placeholder_color))
    }

    fun stopAnimations() {
        animators.forEach { it.cancel() }
        animators.clear()
    }
}
