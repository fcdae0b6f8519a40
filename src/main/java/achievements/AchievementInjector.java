/*
 * Static setters wire views into an AchievementActivity, storing the menu view in its presenter
 * field and the pager view in its view field.
 */
package achievements;

import com.zenrenix.obsavan.ui.achievement.AchievementActivity;

public abstract class AchievementInjector {

    public static void setMainMenuView(AchievementActivity target, MainMenuView view) {
        target.presenter = view;
    }

    public static void setMainPagerView(AchievementActivity target, MainPagerView view) {
        target.view = view;
    }

}
