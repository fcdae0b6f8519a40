/*
 * Static setters fill an AchievementsPresenter's analytics, client info and error logging fields
 * one at a time; each just assigns its argument, so a presenter holds these only after the
 * matching call.
 */
package achievements;

import app.analytics.AnalyticsManager;
import clientinfo.ClientInfoManager;
import logging.ErrorLogger;

public abstract class ViewInjector {
    public static void injectAnalyticsProvider(AchievementsPresenter target, AnalyticsManager analyticsProvider) {
        target.analyticsProvider = analyticsProvider;
    }

    public static void injectClientInfoProvider(AchievementsPresenter target, ClientInfoManager clientInfoProvider) {
        target.clientInfoProvider = clientInfoProvider;
    }

    public static void injectLoggingProvider(AchievementsPresenter target, ErrorLogger loggingProvider) {
        target.loggingProvider = loggingProvider;
    }
}
