/*
 * Static setters that the injection component calls, each writing one dependency straight into a
 * field of the adapter; each is independent of the others.
 */
package historyadapters;

import app.ordertime.OrderTimeManager;
import jaldato.JaldaToRepository;
import language.LanguageManager;
import ui.adapters2.OrdersHistoryAdapter;

/** Sets the OrdersHistoryAdapter fields that app.di3.AppComponent injects. */
public abstract class OrdersHistoryAdapterInjector {

    /**
     * The repository goes into the field named dataProvider, and the time manager below goes into
     * timeProvider, so the field names differ from the setter names.
     */
    public static void setJaldaToRepository(OrdersHistoryAdapter target, JaldaToRepository value) {
        target.dataProvider = value;
    }

    public static void setOrderTimeManager(OrdersHistoryAdapter target, OrderTimeManager value) {
        target.timeProvider = value;
    }

    public static void setLanguageManager(OrdersHistoryAdapter target, LanguageManager value) {
        target.languageManager = value;
    }
}
