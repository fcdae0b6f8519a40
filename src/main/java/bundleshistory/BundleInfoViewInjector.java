/*
 * Static setters that write straight into BundleInfoView's timeProvider and localeProvider fields;
 * each assigns its value as given, so a second call replaces the first.
 */
package bundleshistory;

import app.ordertime.OrderTimeManager;
import com.zenrenix.obsavan.ui.renvino.views.BundleInfoView;
import language.LanguageManager;

/** Sets the BundleInfoView fields that app.di3.AppComponent injects. */
public abstract class BundleInfoViewInjector {

    public static void setTimeProvider(BundleInfoView target, OrderTimeManager value) {
        target.timeProvider = value;
    }

    public static void setLocaleProvider(BundleInfoView target, LanguageManager value) {
        target.localeProvider = value;
    }
}
