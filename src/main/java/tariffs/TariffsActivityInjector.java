/*
 * Static setters that write a presenter and a view into a TariffsActivity's fields; the
 * presenter's type is the TariffsView from ui.tariffs, not this package's.
 */
package tariffs;

import com.zenrenix.obsavan.ui.tariffs.TariffsActivity;

public abstract class TariffsActivityInjector {

    public static void injectPresenter(TariffsActivity activity, com.zenrenix.obsavan.ui.tariffs.TariffsView presenter) {
        activity.presenter = presenter;
    }

    public static void injectView(TariffsActivity activity, TariffsView view) {
        activity.view = view;
    }

}
