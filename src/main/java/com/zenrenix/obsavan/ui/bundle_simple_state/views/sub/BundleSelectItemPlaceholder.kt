/*
 * Builds one skeleton row for the bundle selection list: it inflates a fixed layout, keeps
 * references to eight placeholder shapes and pulses their colour while content loads. startShimmer
 * creates one colour-pulse animator per shape through ViewAnimations and stores them in animators.
 * That list is the only state the two public methods share. stopShimmer cancels and forgets the
 * animators, and startShimmer calls it first, so repeated starts never stack animators.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state.views.sub

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations

class BundleSelectItemPlaceholder(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    /**
     * Each view field stays null if the inflated layout has no view with the matching id, and the
     * pulse calls receive that null as it is.
     */
    private var crewMark : TextView? = null
    private var crewNumber : TextView? = null
    private var crewEstimate : TextView? = null
    private var driverPhoto : ImageView? = null
    private var crewInfoImage : ImageView? = null

    private var driverName0 : TextView? = null
    private var driverName1 : TextView? = null
    private var driverName2 : TextView? = null

    init {
        inflate()
    }

    private fun inflate() {
        // attachToRoot is false, so the inflated root is added here once as this view's single
        // child. bindViews must run after addView because findViewById only searches attached
        // descendants.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_special_placeholder_view,this, false))
        bindViews()
    }

    private fun bindViews() {
        crewMark = findViewById(R.id.crew_mark)
        crewNumber = findViewById(R.id.crew_number)
        crewEstimate = findViewById(R.id.crew_estimate)
        crewInfoImage = findViewById(R.id.crew_info_image)
        driverPhoto = findViewById(R.id.driver_photo)
        driverName0 = findViewById(R.id.driver_name_0)
        driverName1 = findViewById(R.id.driver_name_1)
        driverName2 = findViewById(R.id.driver_name_2)
    }

    override fun showAlert() {

    }

    /**
     * Declared after the init block, so it is initialized only after inflate has run. Calling
     * startShimmer from init would find the list still null.
     */
    private val animators = mutableListOf<ValueAnimator?>()

    fun startShimmer() {
        // Cancels any animators from an earlier start, so each call leaves exactly eight entries
        // in the list.
        stopShimmer()

        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientBackground(crewMark), R.color.placeholder_color
            )
        )

        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientBackground(crewNumber), R.color.placeholder_color
            )
        )

        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientBackground(crewEstimate), R.color.placeholder_color
            )
        )

        // The two image views go through getGradientDrawable rather than getGradientBackground;
        // every other shape uses the background call.
        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientDrawable(crewInfoImage), R.color.placeholder_color
            )
        )

        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientDrawable(driverPhoto), R.color.placeholder_color
            )
        )

        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientBackground(driverName0), R.color.placeholder_color
            )
        )

        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientBackground(driverName1), R.color.placeholder_color
            )
        )

        animators.add(
            ViewAnimations.startColorPulse(context,
                ViewAnimations.getGradientBackground(driverName2), R.color.placeholder_color
            )
        )
    }



    fun stopShimmer() {
        // startColorPulse results are stored without checks, so entries may be null; the safe call
        // skips them.
        animators.forEach {
            it?.cancel()
        }
        // Clearing lets the next startShimmer begin from an empty list instead of cancelling the
        // same animators again.
        animators.clear()
    }

}
