package newsscreen;

import com.zenrenix.obsavan.ui.news.NewsAdapter;
import language.LanguageManager;
import logging.ErrorLogger;

/** Sets the NewsAdapter fields that app.di3.AppComponent injects. */
public abstract class NewsAdapterInjector {

    public static void setLanguageManager(NewsAdapter target, LanguageManager value) {
        target.localeProvider = value;
    }

    public static void setLogger(NewsAdapter target, ErrorLogger value) {
        target.loggingProvider = value;
    }
}
