/*
 * Declares the language selection screen. It lists languages, builds the top bar, and navigates
 * onward by activity and class. Back presses, selections and requests for the change dialog go to
 * the listener.
 */
package com.zenrenix.obsavan.ui.select_lang;

import activity.BaseActivity2;

import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

public interface SelectLangView extends LifecycleListener {
    void showLanguages();

    void setListener(SelectLangListener listener);

    void initTopBar(TopBarView topBarView, Callback onHamburgerClick);

    /**
     * The caller supplies both the activity to start from and the target screen class.
     */
    void openScreen(BaseActivity2 activity, Class authActivityClass);


    interface SelectLangListener {

        void onBackPressed();

        void onLanguageSelected();

        /**
         * The view asks the listener to show the change dialog instead of showing it itself.
         */
        void showLanguageChangeDialog();
    }
}
