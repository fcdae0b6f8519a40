package app.di3;

import com.zenrenix.obsavan.ui.account_delete.AccountDeleteActivity;

/** What the component's build() returns: fills the AccountDeleteActivity's injected fields. */
public interface AccountDeleteActivityInjector {
    void injectMembers(AccountDeleteActivity accountDeleteActivity);
}
