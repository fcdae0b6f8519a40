/*
 * Assigns an AccountDeleteActivity's presenter and view from outside the class; each static setter
 * writes one field and replaces whatever value it held before.
 */
package app.accountdelete;

import com.zenrenix.obsavan.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.obsavan.ui.account_delete.AccountDeletePresenter;

public abstract class AccountDeleteActivityInjector {

    public static void setPresenter(AccountDeleteActivity instance, AccountDeletePresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setView(AccountDeleteActivity instance, AccountDeleteView view) {
        instance.view = view;
    }
}
