/*
 * Returns the MainMenuView from AchievementModule.createPresenter(), which is an
 * AchievementsPresenter; Dagger's check rejects a null result.
 */
package app.di;

import achievements.MainMenuView;

import dagger.internal.Preconditions;

public final class AchievementMainMenuModule_ProvideMainMenuViewFactory {
    private AchievementMainMenuModule_ProvideMainMenuViewFactory() {
    }

    public static MainMenuView provideMainMenuView(AchievementModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPresenter());
    }
}
