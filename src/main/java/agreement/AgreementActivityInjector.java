/*
 * Static setters that write a given presenter and view straight into the presenter and view fields
 * of an AgreementActivity.
 */
package agreement;

import com.zenrenix.obsavan.ui.agreement.AgreementActivity;

public abstract class AgreementActivityInjector {

    public static void injectPresenter(AgreementActivity activity, AgreementPresenterView presenter) {
        activity.presenter = presenter;
    }

    public static void injectView(AgreementActivity activity, AgreementView view) {
        activity.view = view;
    }

}
