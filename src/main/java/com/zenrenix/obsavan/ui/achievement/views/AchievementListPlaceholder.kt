/*
 * Groups nine AchievementItemPlaceholder rows into one list-shaped loading skeleton. It inflates a
 * list layout, looks up each row by id, and then passes start and stop calls on to each row in
 * turn. The pulse state itself lives inside each row, so this class only keeps references to the
 * rows.
 */
package com.zenrenix.obsavan.ui.achievement.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class AchievementListPlaceholder(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {
    /**
     * The nine row references stay null if the layout lacks a matching id, and the ?. calls below
     * then skip that row.
     */
    private var item0: AchievementItemPlaceholder? = null
    private var item1: AchievementItemPlaceholder? = null
    private var item2: AchievementItemPlaceholder? = null
    private var item3: AchievementItemPlaceholder? = null
    private var item4: AchievementItemPlaceholder? = null
    private var item5: AchievementItemPlaceholder? = null
    private var item6: AchievementItemPlaceholder? = null
    private var item7: AchievementItemPlaceholder? = null
    private var item8: AchievementItemPlaceholder? = null

    init {
        setupViews()
    }

    private fun setupViews() {
        // The list layout must contain rows with ids placeholder0 through placeholder8 for all
        // nine fields to be set.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_achievement_placeholder_list_view, this, false))
        bindItems()
    }

    private fun bindItems() {
        item0 = findViewById(R.id.placeholder0)
        item1 = findViewById(R.id.placeholder1)
        item2 = findViewById(R.id.placeholder2)
        item3 = findViewById(R.id.placeholder3)
        item4 = findViewById(R.id.placeholder4)
        item5 = findViewById(R.id.placeholder5)
        item6 = findViewById(R.id.placeholder6)
        item7 = findViewById(R.id.placeholder7)
        item8 = findViewById(R.id.placeholder8)
    }

    override fun showAlert() {
    }

    /**
     * Starts every row's own pulse, so all nine rows animate together.
     */
    fun startAnimation() {
        item0?.startAnimation()
        item1?.startAnimation()
        item2?.startAnimation()
        item3?.startAnimation()
        item4?.startAnimation()
        item5?.startAnimation()
        item6?.startAnimation()
        item7?.startAnimation()
        item8?.startAnimation()
    }

    /**
     * Every row cancels and drops its own animators; rows that were never started have nothing to
     * cancel.
     */
    fun stopAnimation() {
        item0?.stopAnimation()
        item1?.stopAnimation()
        item2?.stopAnimation()
        item3?.stopAnimation()
        item4?.stopAnimation()
        item5?.stopAnimation()
        item6?.stopAnimation()
        item7?.stopAnimation()
        item8?.stopAnimation()
    }
}
