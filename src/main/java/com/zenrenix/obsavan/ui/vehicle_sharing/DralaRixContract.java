package com.zenrenix.obsavan.ui.vehicle_sharing;

import android.net.Uri;
import android.view.View;

import com.zenrenix.obsavan.view.activities.base.LocationActivity;

import java.util.List;

import app.analytics.AnalyticsManager;
import app.dialogs4.AttrErrorDialog;
import app.dialogs4.OrderCostDialog2;
import app.order.OrderFacade;
import app.sharing.DralaRixOrderManager;

/**
 * Presenter contract of the vehicle sharing screen. The router is the activity: it owns the
 * window, the orders button, dialogs and navigation.
 */
public interface DralaRixContract {

    /**
     * Which panel the sharing screen shows; NONE keeps the previous one.
     */
    enum DisplayMode {
        NONE,
        VEHICLE_SELECT_ON_MAP,
        VEHICLE_SELECT_IN_LIST,
        VEHICLE_SELECT_QR_SCAN,
        PARKING_SELECT_ON_MAP,
        PARKING_SELECT_IN_LIST,
        PARKING_SELECT_QR_SCAN,
        TRIP_IN_PROGRESS,
        TRIP_FINISH_RATING,
        TRIP_FINISH_COMMENT
    }

    interface ContractRouter {
        void onBackAction();

        void call();

        void showMessage(int messageRes);

        void onForgotPasswordClicked();

        void showWrongAuth();

        void setButtonsVisible(boolean visible);

        void animateButtonsVisibility(boolean visible);

        void animateScale(View view, boolean visible, Runnable onEnd);

        void showBlackListDialog();

        void setLoadingVisible(boolean visible);

        boolean isMapVisible();

        boolean isGpsEnabled();

        void requestLocation(LocationActivity.LocationConsumer consumer);

        void showClientNotRegisteredDialog();

        boolean isLocationPermissionPermanentlyDenied();

        void showMapOptions(boolean swipe, boolean dispatch, boolean pickup, OrderCostDialog2.OrderCostListener listener);

        /**
         * A null count is shown as 0.
         */
        void showOrdersCount(Integer ordersCount);

        void onRetry();

        void setAdjustResize();

        void showAttrError(String message, boolean firstFlag, boolean secondFlag, AttrErrorDialog.AttrErrorListener listener);

        void openMainScreen();

        void finishScreen();

        void returnToMainScreen();
    }

    void setRouter(ContractRouter router);

    void setView(DralaRixView view);

    void loadData();

    void release();

    boolean isOrdersButtonEnabled();

    View getTopBarView();

    AnalyticsManager navigator();

    /**
     * True when the presenter used the back press itself (e.g. to step back a panel).
     */
    boolean interceptBack();

    void closeScreen();

    void onImagesPicked(List<Uri> uris);

    OrderFacade ordersStorage();

    DralaRixOrderManager sharingOrdersStorage();
}
