/*
 * Declares the sharing screen. It shows and hides a share dialog, takes a SharingSource that
 * decides how sharing is handled, and passes the text being shared to the listener.
 */
package com.zenrenix.obsavan.ui.sharing;

import app.analytics.AnalyticsManager;
import app.ui.base2.LifecycleListener;

public interface SharingView extends LifecycleListener {

    void showShareDialog();

    void hideShareDialog();

    AnalyticsManager getPresenter();

    void setListener(SharingListener listener);

    /**
     * The source is given as a SharingActivity.SharingSource value.
     */
    void setSharingHandler(SharingActivity.SharingSource source);

    interface SharingListener {

        void onSharingText(String message);
    }
}
