/*
 * Declares a lifecycle-aware account deletion view that sets up its top bar with a Callback and
 * shows its form. It reports confirm, cancel and keyboard events to a listener.
 */
package com.zenrenix.obsavan.ui.account_delete;

import android.view.View;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

public interface AccountDeleteView extends LifecycleListener {

    interface AccountDeleteViewListener {
        void onDeleteConfirmed();
        void onCancelClicked();
        /**
         * Unlike its sibling methods this one carries state: one flag for whether confirm is
         * enabled and one for visibility.
         */
        void setButtonsEnabled(boolean confirmEnabled, boolean visible);
        void onHideKeyboard(View v);
        void onShowKeyboard(View v);
    }

    void setupTopBar(TopBarView topBar, Callback listener);
    void setListener(AccountDeleteViewListener listener);
    void showFormContent();

    AnalyticsManager getPresenter();
}
