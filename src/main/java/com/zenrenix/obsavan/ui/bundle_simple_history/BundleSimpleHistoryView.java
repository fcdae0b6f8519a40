/*
 * Declares the outer order history view. It takes a content view through bindView, starts,
 * switches between content, empty and loading states, and holds the history items and date filter.
 * User events such as refresh, end-of-list scroll, item clicks, rating and media viewer requests
 * go to a BundleSimpleHistoryViewListener. That listener's DefaultImpls helper fills omitted
 * onOpenMediaViewer arguments from a bit mask before forwarding.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.List;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import talrano.TalraNoDialog;
import talrano.OrderHistoryOptionsDialog;

import app.orders_history.ui.DisplayType;

public interface BundleSimpleHistoryView extends LifecycleListener {

    interface BundleSimpleHistoryViewListener {
        void onBackPressed();
        void onRefreshRequested();
        void onScrolledToEnd();
        void onDateFilterClicked();
        void onHideKeyboard(View v);
        void onShowKeyboard(View v);
        void onItemClicked(OrdersHistoryItem item);
        void onItemEditClicked();
        void showRatingDialog(OrdersHistoryItem item, TalraNoDialog.OptionListener optionListener);
        void onFilterClicked();
        @NonNull
        View getRootView();

        void onHistoryClosed();

        /**
         * Only uri is nullable by annotation; isMaxImage and resultCallback get defaults from the
         * helper below.
         */
        void onOpenMediaViewer(@Nullable final String uri,
                               boolean isMaxImage,
                               BundlesSimpleHistoryActivity.ResultCallback resultCallback);

        abstract class DefaultImpls {
            // Calls onOpenMediaViewer, using the default value for each argument flagged in the mask.
            public static void onOpenMediaViewer$default(BundleSimpleHistoryViewListener listener,
                                                         String uri,
                                                         boolean isMaxImage,
                                                         BundlesSimpleHistoryActivity.ResultCallback resultCallback,
                                                         int mask,
                                                         Object handler) {
                // Throws for any non-null handler, so callers must pass null.
                if (handler != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                }
                // uri is always forwarded as given. Mask bit 2 resets isMaxImage to false and bit
                // 4 resets resultCallback to null, so mask 6 yields (uri, false, null).
                listener.onOpenMediaViewer(uri,
                        (mask & 2) != 0 ? false : isMaxImage,
                        (mask & 4) != 0 ? null : resultCallback);
            }
        }
    }

    void setListener(BundleSimpleHistoryViewListener listener);
    void bindView(BundleSimpleHistoryContentView view);
    void start();
    void setupTopBar(TopBarView topBar, Callback backListener);
    void showContent();
    void hideContent();
    void showEmptyState();
    boolean isRefreshing();
    void onRefresh();
    void setLoading(boolean loading);
    void clearHistory();
    /**
     * Takes a wildcard list, so the element type is not checked at this boundary.
     */
    void setHistoryItems(List<?> item);
    void setDateFilter(DisplayType dateFilter);
    /**
     * Returns an OrderActionListener, not a DisplayType as getDateFilter does.
     */
    OrderHistoryOptionsDialog.OrderActionListener getStateFilter();
    DisplayType getDateFilter();
    void hideDateFilter();

    AnalyticsManager getPresenter();
}
