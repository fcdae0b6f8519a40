/*
 * Declares a lifecycle-aware login view. The view holds the login and password values, their
 * validity checks, loading state and a top bar. The listener receives clicks, the remember toggle,
 * item selection, back presses and error messages given by string resource id.
 */
package com.zenrenix.obsavan.ui.auth;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

public interface AuthView extends LifecycleListener {
    AnalyticsManager getPresenter();

    interface AuthViewListener {
        void onLoginClicked();

        void onSkipClicked();

        void onRegisterClicked();

        void onItemSelected(int item);

        void onRememberChanged(boolean checked);

        /**
         * Validity can be asked from both sides: the listener's isInputValid and the view's
         * isPasswordValid and isLoginValid.
         */
        boolean isInputValid();

        void onForgotPasswordClicked();

        void showErrorMessage(int resId);

        void onBackPressed();
    }

    void setupTopBar(TopBarView topBar, Callback backListener);

    void setListener(AuthViewListener listener);

    void clear();

    boolean isPasswordValid();

    boolean isLoginValid();

    void setPassword(String password);

    void setLogin(String login);

    void showLoading();

    void hideLoading();
}
