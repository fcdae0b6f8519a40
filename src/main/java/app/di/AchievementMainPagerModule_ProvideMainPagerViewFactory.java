/*
 * Returns the MainPagerView from AchievementModule.createView(), an AchievementsView built on the
 * module's context; a null result raises NullPointerException.
 */
package app.di;

import achievements.MainPagerView;

import dagger.internal.Preconditions;

public final class AchievementMainPagerModule_ProvideMainPagerViewFactory {
    private AchievementMainPagerModule_ProvideMainPagerViewFactory() {
    }

    public static MainPagerView provideMainPagerView(AchievementModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
