/*
 * Defines the contract of a current-orders screen that is also a LifecycleListener. An
 * implementation takes a CurrentOrdersFilter and a CurrentOrdersListener through setters, and
 * offers refresh and showLoading. It exposes a JaldaToRepository, a DraraRexManager, an
 * AnalyticsManager, an OrderFacade and a DralaRixOrderManager through getters. The nested listener
 * carries screen events back, and two of its calls, onError and canGoBack, return a boolean.
 */
package com.zenrenix.obsavan.ui.current_orders;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.currentorders.CurrentOrdersFilter;
import app.drararex.DraraRexManager;
import app.sharing.DralaRixOrderManager;
import app.ui.base2.LifecycleListener;
import jaldato.JaldaToRepository;

public interface CurrentOrdersView extends LifecycleListener {

    void setCurrentFilter ( CurrentOrdersFilter filter );

    void setListener ( CurrentOrdersListener currentOrdersListener );

    String getTitle();

    void refresh ();

    void showLoading ();
    JaldaToRepository getOrdersState();

    DraraRexManager getOrdersPager();

    AnalyticsManager getPresenter();

    OrderFacade getOrderProvider();

    DralaRixOrderManager getPanelState();

    interface CurrentOrdersListener {

        void onBackPressed ();

        void onAddOrder ();

        void onCancelOrder ();

        void onRefresh ();

        void onSelectAll ();

        void onLoadMore ();

        void onScrollEnd ();

        void onRetry2 ();

        boolean onError ( Throwable e );

        void onClose ();

        boolean canGoBack ();

        void onFinish();
    }
}
