/*
 * Declares what a photo viewer screen must provide. It shows one image from a URL, builds the top
 * bar with a hamburger callback, and reports fullscreen changes to the listener set through
 * setListener.
 */
package com.zenrenix.obsavan.ui.photo_viewer;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

public interface PhotoViewerView extends LifecycleListener {

    AnalyticsManager getPresenter();

    void showPhoto(String imageUrl);

    void initTopBar(TopBarView topBarView, Callback onHamburgerClick);

    void setListener(PhotoViewerListener listener);

    /**
     * Callback set through setListener, so the screen's owner hears about display changes without
     * holding the view.
     */
    interface PhotoViewerListener {

        /**
         * Carries the fullscreen state after a change: true when it is on, false when it is off.
         */
        void onFullscreenChanged(boolean fullscreen);
    }
}
