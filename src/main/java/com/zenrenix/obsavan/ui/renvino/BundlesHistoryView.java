/*
 * Defines a LifecycleListener contract for bundle history. Its BundlesDisplayType filter can be
 * read and set, and its bundles updated, refreshed, or shown in error or loading state. It exposes
 * an AnalyticsManager and a JaldaToRepository, and its listener gets back and call events.
 */
package com.zenrenix.obsavan.ui.renvino;

import app.analytics.AnalyticsManager;
import app.renvino.BundlesDisplayType;
import app.ui.base2.LifecycleListener;
import jaldato.JaldaToRepository;

public interface BundlesHistoryView extends LifecycleListener {

    BundlesDisplayType getBundlesFilter ();

    void setBundlesFilter ( BundlesDisplayType filter );

    void setListener ( BundlesHistoryListener bundlesListener );

    void updateBundles ();

    void refreshBundlesList ();

    void showError ();

    void showLoading ();

    boolean hasBundles ();

    AnalyticsManager getPresenter();

    JaldaToRepository getListState();

    interface BundlesHistoryListener {

        void onBack ();

        void call ();
    }
}
