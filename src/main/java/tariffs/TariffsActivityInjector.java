package tariffs;

import com.zenrenix.obsavan.ui.tariffs.TariffsActivity;
import com.zenrenix.obsavan.ui.tariffs.TariffsPresenterView;

/**
 * Fills a TariffsActivity's presenter and view fields from outside; nothing here checks for null.
 */
public abstract class TariffsActivityInjector {

    public static void injectPresenter(TariffsActivity activity, TariffsPresenterView presenter) {
        activity.presenter = presenter;
    }

    public static void injectDialogView(TariffsActivity activity, TariffsView view) {
        activity.view = view;
    }

}
