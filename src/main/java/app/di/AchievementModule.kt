/*
 * Builds two objects from one context: an AchievementsPresenter typed as MainMenuView and an
 * AchievementsView typed as MainPagerView.
 */
package app.di

import achievements.AchievementsPresenter
import achievements.AchievementsView
import achievements.MainMenuView
import achievements.MainPagerView
import android.content.Context

class AchievementModule(@JvmField val context: Context) {
    fun createPresenter(): MainMenuView = AchievementsPresenter(context)
    fun createView(): MainPagerView = AchievementsView(context)
}
