/*
 * Declares the privacy policy screen. It renders the agreement for an AgreementMode, shows
 * progress, and exposes the checkbox state through isAccepted. User actions such as back, item
 * selection and check changes go to the registered listener.
 */
package com.zenrenix.obsavan.ui.privacy_policy;

import activity.BaseActivity2;

import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import privacy.AgreementMode;

public interface PrivacyPolicyView extends LifecycleListener {
    void initTopBar(TopBarView topBarView, Callback onHamburgerClick);

    void showPolicy(AgreementMode mode);

    void setListener(PrivacyPolicyListener listener);

    void showProgress();

    /**
     * Lets the caller read the acceptance state directly, alongside the onCheckChanged events.
     */
    boolean isAccepted();

    /**
     * Starts the given screen class from the supplied activity.
     */
    void openScreen(BaseActivity2 activity, Class screen);

    interface PrivacyPolicyListener {

        void onBackPressed();

        void onItemSelected(int position);

        /**
         * Receives the checkbox's new state.
         */
        void onCheckChanged(boolean checked);
    }
}
