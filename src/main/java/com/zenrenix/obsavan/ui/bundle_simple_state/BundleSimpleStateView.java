/*
 * Declares the outer order state view and its listener. The view attaches a
 * BundleSimpleStateContentView, loads and refreshes data, shows loading and reports GPS and
 * interaction state. The listener handles confirmations, steps, dialogs, map visibility, progress
 * and back presses. Its two default methods are built on other listener methods, so implementers
 * get them by implementing setProgressVisible and onCompleted.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state;

import com.zenrenix.obsavan.view.activities.base.LocationActivity;
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;

import app.analytics.AnalyticsManager;
import app.dialogs4.AttrErrorDialog;
import app.dialogs4.BlackListDialog;
import app.dialogs4.OrderCostDialog2;
import app.ui.base2.LifecycleListener;

public interface BundleSimpleStateView extends LifecycleListener {

    interface BundleSimpleStateViewListener {
        void onConfirmClicked();

        void onCompleted();

        void onNextStep();

        void showMessageDialog(String message, boolean showCancelButton, boolean fullScreen, AttrErrorDialog.AttrErrorListener listener);

        void showError(String message);

        void showErrorMessage(int resIdMessage);

        void showMapOptions(boolean showPointer,
                            boolean showAddressPicker,
                            boolean isAddressPickerMode,
                            OrderCostDialog2.OrderCostListener orderCostListener);

        void setLocationListener(LocationActivity.LocationConsumer consumer);

        void onMapReady();

        boolean isMapVisible();

        void setMapVisible(boolean visible);

        void setProgressVisible(boolean visible);

        void setOrderState(BlackListDialog.Listener listener);

        void showAddressPicker();

        void showCallBackWaitDialog(PhoneCallBackWaitDialog.Type type, PhoneCallBackWaitDialog.Listener listener);

        void onForgotPasswordClicked();

        void setCrewSelectEnabled(boolean enabled);

        void onBackPressed();

        void onGpsStateChanged();

        void setOrdersCount(Integer count);

        void closeWithResult();

        void requestMapReady();

        void onDataUpdated();

        boolean isScreenResumed();

        void handleBackPress();

        /**
         * Called after the order is dropped locally (order not found, cancelled).
         */
        default void resetOrderState() {
            // By default the only reset is hiding the progress indicator; anything more needs an
            // override.
            setProgressVisible(false);
        }

        default void returnToMainScreen() {
            // Delegates to onCompleted unless overridden, so both calls take the same path.
            onCompleted();
        }

        void onRetry();

        /**
         * A boxed Long, so the id can be null and must be checked before unboxing.
         */
        Long getOrderId();
    }

    void setListener(BundleSimpleStateViewListener listener);

    BundleSimpleStateViewListener getListener();

    void attachView(BundleSimpleStateContentView view);

    void loadData();

    void refresh();

    void release();

    void showLoading();

    void hideLoading();

    void onStart();

    void onPause();

    AnalyticsManager getPresenter();

    boolean isGpsEnabled();

    boolean isInteractionEnabled();
}
