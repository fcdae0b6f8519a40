/*
 * Three static setters each write one dependency into its own field of an existing
 * SelectLangPresenterImpl. The LanguageManager goes into localeProvider and the ErrorLogger into
 * loggingProvider, and no value is checked for null.
 */
package selectlang;

import app.analytics.AnalyticsManager;
import com.zenrenix.obsavan.ui.select_lang.SelectLangPresenterImpl;
import language.LanguageManager;
import logging.ErrorLogger;

/** Sets the SelectLangPresenterImpl fields that app.di3.AppComponent injects. */
public abstract class SelectLangPresenterInjector {

    public static void setAnalytics(SelectLangPresenterImpl target, AnalyticsManager value) {
        target.analyticsManager = value;
    }

    public static void setLanguageManager(SelectLangPresenterImpl target, LanguageManager value) {
        target.localeProvider = value;
    }

    public static void setLogger(SelectLangPresenterImpl target, ErrorLogger value) {
        target.loggingProvider = value;
    }
}
