/*
 * Shows a loading skeleton for one achievement row: it inflates a placeholder layout and binds
 * five of its views. startAnimation starts a colour pulse on each view's gradient background and
 * keeps the returned animators. stopAnimation later cancels those animators and empties the list,
 * so the two calls are expected to be made in pairs.
 */
package com.zenrenix.obsavan.ui.achievement.views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations

class AchievementItemPlaceholder(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {
    private var titleView: TextView? = null
    private var stepsView: TextView? = null
    private var diagramMask: View? = null
    private var bonusesView: TextView? = null
    private var awardTitleView: TextView? = null

    /**
     * Holds what startColorPulse returned, in the same order as the five bound views; entries are
     * nullable, so stopAnimation skips nulls.
     */
    private val animators = mutableListOf<ValueAnimator?>()

    init {
        setupViews()
    }

    private fun setupViews() {
        // The layout is inflated with attachToRoot false and then added explicitly, so its root
        // becomes this view's single child.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_achievement_placeholder_view, this, false))
        bindViews()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.list_item_achievement_title)
        stepsView = findViewById(R.id.list_item_achievement_steps)
        diagramMask = findViewById(R.id.list_item_achievement_diagram_mask)
        bonusesView = findViewById(R.id.list_item_achievement_bonuses)
        awardTitleView = findViewById(R.id.list_item_achievement_award_title)
    }

    override fun showAlert() {
    }

    fun startAnimation() {
        // Each start begins with an empty list, so a later stopAnimation only cancels the five
        // animators added below.
        animators.clear()
        animators.add(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(titleView), R.color.placeholder_color))
        animators.add(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(stepsView), R.color.placeholder_color))
        animators.add(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(diagramMask), R.color.placeholder_color))
        animators.add(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(bonusesView), R.color.placeholder_color))
        animators.add(ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(awardTitleView), R.color.placeholder_color))
    }

    fun stopAnimation() {
        // Cancelling every kept animator stops the pulse on all five views.
        animators.forEach { it?.cancel() }
        animators.clear()
    }
}
