/*
 * Defines the LifecycleListener contract of the order history screen. It takes an
 * OrdersHistoryListener and an attached OrdersHistoryListView, and handles filtering by
 * DisplayType, search, refresh, progress and wallet payment results. The nested listener is the
 * reverse channel. It gets paging, selection, rating, search, keyboard and media-viewer events,
 * payment requests with their PaymentsClient, and errors with an OnCompleteListener2. Its Defaults
 * class emulates Kotlin default arguments for onOpenMediaViewer.
 */
package com.zenrenix.obsavan.ui.orders_history;

import android.view.View;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import app.orders_history.ui.DisplayType;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;
import logging.ErrorLogger;

import java.util.List;

import ui.orderhistory.OrderHistoryTalraNoDialog;
import ui.orderhistory.OrderHistoryOptionsDialog;

public interface OrdersHistoryView extends LifecycleListener {

    void setListener ( OrdersHistoryListener listener );

    /**
     * Accepts an OrdersHistoryListView from outside, linking the two contracts of this package.
     */
    void attachListView ( OrdersHistoryListView view );

    void onCreate ();

    void clearFilter ();

    void refreshOrders ();

    void showEmpty ();

    void setOrders ( List items );

    void showFilterDialog ();

    void hideDetails ();

    void clearSearch();

    void setFilterState ( DisplayType displayType );

    void setupTopBar(TopBarView view, Callback onBack);

    void setRefreshing ( boolean b );

    /**
     * The request code is a String, and the result arrives as a PaymentData from the Google Play
     * services wallet API.
     */
    void onPaymentResult ( String requestCode, PaymentData data );

    boolean isPaymentAvailable ();

    void showProgress ();

    void hideProgress ();

    boolean isFilterVisible ();

    boolean hasCardPayment ();

    DisplayType getFilter ();

    OrderHistoryOptionsDialog.OptionsListener getItemAdapter ();

    AnalyticsManager getPresenter();

    interface OrdersHistoryListener {

        void onEndReached ();

        void onOrderSelected ( OrdersHistoryItem item );

        void onRepeat ();

        void onCancel ();

        void onBack ();

        OrderHistoryOptionsDialog getItemProvider();

        void onError ( Throwable throwable, BaseActivity.OnCompleteListener2 onClick2 );

        void showPhoneWait ( PhoneCallBackWaitDialog.Listener listener);

        void onRetry3 ();

        void onSearch ( String text );

        /**
         * The request and the PaymentsClient are both passed in, so the listener needs no
         * PaymentsClient of its own.
         */
        void requestPayment ( PaymentDataRequest request, PaymentsClient client );

        void onCardSelected ( String orderAddress,  ErrorLogger callback );

        void onRate ();

        void onItemDetails ( OrdersHistoryItem item, OrderHistoryTalraNoDialog.OnOptionSelectedListener listener);

        void onFilterClick ();

        void onHideKeyboard ( View view );

        void onShowKeyboard ( View view);

        View getSnackbarView ();

        void onOpenMediaViewer(String photoUrl, boolean zoomAllow, OrdersHistoryActivity.FinishListener finishListener);

        // Default-argument helper: bit 2 resets zoomAllow to false, bit 4 resets finishListener to null.
        abstract class OrdersHistoryListenerDefaults {
            /**
             * A non-null last argument throws UnsupportedOperationException and skips the call.
             * Otherwise photoUrl always passes through. Mask 6 gives onOpenMediaViewer(photoUrl,
             * false, null), and mask 2 with zoomAllow true still passes false.
             */
            public static void onOpenMediaViewerWithDefaults(OrdersHistoryListener instance, String photoUrl, boolean zoomAllow, OrdersHistoryActivity.FinishListener finishListener, int mask, Object ignored) {
                if (ignored != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                // Each bit is tested with != 0, the opposite polarity from the list-view helpers,
                // but the effect is the same: a set bit selects the default.
                instance.onOpenMediaViewer(photoUrl, (mask & 2) != 0 ? false : zoomAllow, (mask & 4) != 0 ? null : finishListener);
            }
        }

    }
}
