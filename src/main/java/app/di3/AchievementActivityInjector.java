package app.di3;

import com.zenrenix.obsavan.ui.achievement.AchievementActivity;

/** What the component's build() returns: fills the AchievementActivity's injected fields. */
public interface AchievementActivityInjector {
    void injectMembers(AchievementActivity achievementActivity);
}
