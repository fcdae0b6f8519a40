/*
 * Declares the user profile screen. It exposes analytics and user data, refreshes user info, shows
 * progress and hides details. The listener receives close, back, item, switch, photo selection and
 * menu hiding events, plus intents the view wants started by its owner. A nested helper supplies
 * the Kotlin default callback for onHideTomMenu.
 */
package com.zenrenix.obsavan.ui.user_info;

import android.content.Intent;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import config.AuthManager;

import kotlin.jvm.functions.Function0;

public interface UserInfoView extends LifecycleListener {

    AnalyticsManager getPresenter();

    void initTopBar(TopBarView topBarView, Callback onHamburgerClick);

    /**
     * Returns the user data as an AuthManager.
     */
    AuthManager getUserData();

    void updateUserInfo();

    void showProgress();

    void hideDetails();

    void setListener(UserInfoListener listener);

    interface UserInfoListener {

        void onClose();

        void onItemSelected(int position);

        void onSwitchChanged(boolean checked);

        /**
         * Takes a Function0 callback, which the helper below may replace with null when the caller
         * leaves it out.
         */
        void onHideTomMenu(Function0 callback);

        void onSelectPhoto();

        void onBackPressed();

        /**
         * The view hands the intent to the listener instead of starting it itself.
         */
        void startIntent(Intent intent);

        // Bridge for the Kotlin default argument of onHideTomMenu
        abstract class UserInfoListenerDefaults {
            /**
             * If bit 1 of mask is set, the callback becomes null before the listener is called.
             * For example, mask 1 sends null, and mask 0 sends the given callback. A non-null
             * handler always throws UnsupportedOperationException.
             */
            public static void onHideTomMenuDefaults(UserInfoListener listener, Function0 callback, int mask, Object handler) {
                if (handler == null) {
                    if ((mask & 1) != 0) {
                        callback = null;
                    }
                    listener.onHideTomMenu(callback);
                    return;
                }
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onHideTomMenu");
            }
        }
    }
}
