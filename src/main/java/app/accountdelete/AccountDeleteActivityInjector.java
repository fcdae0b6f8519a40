package app.accountdelete;

import com.zenrenix.obsavan.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.obsavan.ui.account_delete.AccountDeletePresenter;

/**
 * Static setters for the presenter and view fields of an AccountDeleteActivity. Each call
 * overwrites the previous value.
 */
public abstract class AccountDeleteActivityInjector {

    public static void setState(AccountDeleteActivity instance, AccountDeletePresenter obj) {
        instance.presenter = obj;
    }

    public static void setController(AccountDeleteActivity instance, AccountDeleteView obj) {
        instance.view = obj;
    }
}
