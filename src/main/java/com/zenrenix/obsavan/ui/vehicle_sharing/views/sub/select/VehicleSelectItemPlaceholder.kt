/*
 * Skeleton view for one vehicle row that inflates its layout, binds three text views and pulses
 * their gradient backgrounds in the placeholder color. startAnimations records each animator it
 * starts, and stopAnimations cancels every recorded one and empties the list.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing.views.sub.select

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations

class VehicleSelectItemPlaceholder (context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    // Declared before init so their initializers do not overwrite the views bound there
    var crewMarkView: TextView? = null
    var crewNumberView: TextView? = null
    var crewEstimateView: TextView? = null

    /**
     * Holds the animators from the latest startAnimations call. Entries may be null and are
     * skipped when cancelling.
     */
    val animators: ArrayList<ValueAnimator?> = arrayListOf()

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // The layout is inflated with attachToRoot false and then added explicitly, so its root
        // becomes a child of this view before bindViews searches it.
        LayoutInflater.from(context).inflate(R.layout.layout_vechicle_placeholder_view, this, false).let {
            addView(it)
            bindViews()
        }
    }

    private fun bindViews() {
        crewMarkView = findViewById(R.id.crew_mark)
        crewNumberView = findViewById(R.id.crew_number)
        crewEstimateView = findViewById(R.id.crew_estimate)
    }

    override fun showAlert() = Unit

    fun startAnimations() {
        // Earlier pulses are cancelled first, so repeated calls leave three entries instead of
        // accumulating animators.
        stopAnimations()
        animators += ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(crewMarkView), R.color.placeholder_color)
        animators += ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(crewNumberView), R.color.placeholder_color)
        animators += ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(crewEstimateView), R.color.placeholder_color)
    }

    fun stopAnimations() {
        animators.forEach {
            it?.cancel()
        }
        // Clearing drops the cancelled animators, so a later start begins from an empty list.
        animators.clear()
    }
}
