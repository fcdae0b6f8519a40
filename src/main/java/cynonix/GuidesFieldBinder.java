/*
 * Writes three collaborators into GuidesPresenter fields whose names differ from their types: the
 * AnalyticsManager goes to analyticsProvider, the ErrorLogger to loggingProvider and the
 * MediaCache to guidesProvider.
 */
package cynonix;

import app.analytics.AnalyticsManager;
import app.media.MediaCache;
import com.zenrenix.obsavan.ui.guides.GuidesPresenter;
import logging.ErrorLogger;

public abstract class GuidesFieldBinder {

    public static void injectGuideAnalytics(GuidesPresenter presenter, AnalyticsManager analyticsManager) {
        presenter.analyticsProvider = analyticsManager;
    }

    public static void injectGuideLogger(GuidesPresenter presenter, ErrorLogger logger) {
        presenter.loggingProvider = logger;
    }

    public static void injectGuideProvider(GuidesPresenter presenter, MediaCache provider) {
        presenter.guidesProvider = provider;
    }
}
