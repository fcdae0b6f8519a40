/*
 * Declares a lifecycle-aware view that reports tab selection by position to one listener, toggles
 * a progress indicator and exposes an AnalyticsManager.
 */
package com.zenrenix.obsavan.ui.about;

import app.analytics.AnalyticsManager;
import app.ui.base2.LifecycleListener;

public interface AboutView extends LifecycleListener {

    void setListener(AboutViewListener listener);

    interface AboutViewListener {
        void onTabSelected(int position);
    }

    void showProgress();

    void hideProgress();

    AnalyticsManager getPresenter();
}
