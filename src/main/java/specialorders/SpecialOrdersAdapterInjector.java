/*
 * Static setters that write each injected dependency straight into the adapter's fields. The field
 * names differ from the setter names: for example, the repository goes into spProvider and the
 * time manager into timeProvider.
 */
package specialorders;

import app.drararex.DraraRexManager;
import app.orders.SpecialOrdersAdapter;
import app.ordertime.OrderTimeManager;
import jaldato.JaldaToRepository;
import language.LanguageManager;

/** Sets the SpecialOrdersAdapter fields that app.di3.AppComponent injects. */
public abstract class SpecialOrdersAdapterInjector {

    public static void setJaldaToRepository(SpecialOrdersAdapter target, JaldaToRepository value) {
        target.spProvider = value;
    }

    public static void setOrderTimeManager(SpecialOrdersAdapter target, OrderTimeManager value) {
        target.timeProvider = value;
    }

    public static void setLanguageManager(SpecialOrdersAdapter target, LanguageManager value) {
        target.languageManager = value;
    }

    /**
     * The manager is stored as given, with no null check.
     */
    public static void setDraraRexManager(SpecialOrdersAdapter target, DraraRexManager value) {
        target.draraRexProvider = value;
    }
}
