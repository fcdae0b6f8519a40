/*
 * Static setters that write a presenter and a view straight into fields of an AuthActivity, one
 * field per method, without checks.
 */
package app.auth;

import com.zenrenix.obsavan.ui.auth.AuthActivity;

public abstract class AuthActivityInjector {

    public static void injectPresenter(AuthActivity instance, com.zenrenix.obsavan.ui.auth.AuthView injectedValue) {
        instance.presenter = injectedValue;
    }

    public static void injectView(AuthActivity instance, AuthView injectedValue) {
        instance.view = injectedValue;
    }
}
