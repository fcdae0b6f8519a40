/*
 * Gives code outside the adapter's package a static way to set the adapter's errorLogger field to
 * the passed logger.
 */
package achievementlist;

import com.zenrenix.obsavan.ui.achievement.adapters.AchievementListAdapter;
import logging.ErrorLogger;

/** Sets the AchievementListAdapter fields that app.di3.AppComponent injects. */
public abstract class AchievementListAdapterInjector {

    public static void injectErrorLogger(AchievementListAdapter target, ErrorLogger value) {
        target.errorLogger = value;
    }
}
