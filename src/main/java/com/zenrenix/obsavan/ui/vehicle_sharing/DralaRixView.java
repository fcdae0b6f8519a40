/*
 * Declares the vehicle sharing map screen. It exposes its root, top, bottom and control views and
 * their heights, holds a content display mode, and takes order data. A not yet created order comes
 * in as a SharingSession, a created one as an OrderInfo. It draws cars, parkings and markers on
 * the map, moves the camera, and shows order, driver, feedback, route, rating and sharing panels.
 * Listeners and callbacks for the panels are passed in per call, not registered once.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cancelreason.CancelReasonCallback;
import sharing.comment.FinishCommentView;
import sharing.comment.FinishOrderRatingView;
import logging.ErrorLogger;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.orders2.OrderInfo;
import app.orders2.SharingSession;
import app.ordertime.OrderTimeManager;
import sharing.OrderTypeView;
import app.dralarix.views.ParkingListView;
import app.dralarix.views.ParkingMapView;
import app.dralarix.views.ParkingQrCodeView;
import app.dralarix.views.ParkingTabView;
import app.scan.ScannerView;
import app.scan.VehicleSelectView;

import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface DralaRixView {

    View getAttachedView();

    View getTopView();

    View getMainContainer();

    TopBarView getTopBarView();

    ViewGroup getBottomContainer();

    View getControlView();

    /**
     * Getter for the mode stored by setContendDisplayMode. The same type is also passed into
     * showOrderPanels.
     */
    DralaRixContract.DisplayMode getContendDisplayMode();

    void setContendDisplayMode(DralaRixContract.DisplayMode displayMode);

    void onMapTouchEvent(MotionEvent event);

    void setCanDragDraggable(boolean canDrag);

    void setUserInteracted(boolean interacted);

    void setButtonsEnabled(boolean enabled);

    void setMapUserInteractionEnabled(boolean mapUserInteractionEnabled);

    /**
     * Heights in int, for the caller's layout calculations together with getRootHeight.
     */
    int getControlsHeight();

    int getRootHeight();

    void setLogger(ErrorLogger logger);

    void setTimeProvider(OrderTimeManager timeProvider);

    void setMarkersDisplayingType(MapDisplayMode type);

    void showAlert();

    /**
     * The order before creation is a SharingSession, and after creation it is an OrderInfo.
     * showOrderInfo takes both forms.
     */
    void setUncreatedOrder(SharingSession order);

    void setCreatedOrder(OrderInfo orderInfo);

    void setSharingCars(List<SharingCarsModel> sharingCars);

    void setMapModel(MapMarkerDescriptor model);

    View getLocationButton();

    void setFeedbackWasSent(boolean bool);

    void setCurrentHistoryItem(OrdersHistoryItem item);

    void setLocationButtonState(boolean enabled);

    /**
     * Stores the parking list. showParkingsOnMap takes the same List<ParkingModel> type for
     * drawing.
     */
    void setParkings(List<ParkingModel> clusters);

    void moveMarkerTo(MapGeoPosition position);

    /**
     * All eleven arguments come in one call: the order, the display mode, eight listeners for
     * parking selection, vehicle selection, rating, comment, QR scanning, parking code, search tab
     * and parking map confirm, and an int vehicle type.
     */
    void showOrderPanels(OrderInfo order, DralaRixContract.DisplayMode displayMode, ParkingListView.ParkingSelectListener parkingSelectListener, VehicleSelectView.Listener vehicleSelectListener,
                         FinishOrderRatingView.Listener orderRateListener, FinishCommentView.FinishCommentListener orderCommentListener, ScannerView.Listener qrCodeListener,
                         ParkingQrCodeView.ParkingCodeListener parkingListener, ParkingTabView.TabSelectionListener searchTypeListener, ParkingMapView.ConfirmListener parkingMapListener, int vehicleType);

    void clearMap();

    void setAddToFavoriteButton(String text);

    void setPhoneNumber(String text);

    void setCallsText(String text);

    void hideOrderPanel();

    void hideTopBar();

    void updateControls(boolean isVisible, boolean isManual);

    void updateOrderButtons(boolean isVisible, boolean isLightTheme, boolean hasPhone);

    void showCallButton();

    void hideCallButton();

    void showMapControls();

    void setSearchEnabled(boolean enabled);

    void hideMarkers();

    void setHistoryButtonEnabled(boolean enabled);

    void showDriverPanel();

    void hideDriverPanel();

    void showOrderInfo(OrderInfo order, SharingSession order2);

    void showFeedbackPanel(boolean isFeedbackAvailable, boolean isManualOrder, Function0<Unit> orderFeedbackListener);

    void hideFeedbackPanel();

    /**
     * Takes getters instead of order values, so the panel can fetch the created or uncreated order
     * when it needs it.
     */
    void showRoutePanel(CancelReasonCallback reasonCallback, Function0<OrderInfo> createdOrderGetter, Function0<SharingSession> uncreatedOrderGetter);

    void showOrderHint(CancelReasonCallback reasonCallback);

    /**
     * The route is a raw List, so its element type is not fixed by this interface.
     */
    void showDriverInfo(OrderInfo order, List route, OrderTypeView.OrderTypeSelection orderTypeBox);

    void addMarkerOverlay(AbstractAddressMap.OrderMapListener orderListener, MapViewTouchableLayer.MapTouchListener touchListener, boolean isManual);

    void showParkingsOnMap(List<ParkingModel> clusters);

    void setLoadingVisible(boolean visible);

    void showTariffHint(boolean isEnabled, String hint);

    void showRatingBar(ObsavanRatingBarView.RatingListener onRatingSelectedListener, List<String> tags);

    void showSharingPanel();

    void hideSharingPanel();

    void refreshMap();

    void resetOrderView();

    /**
     * The listener is given together with the manual and fullscreen flags in one call.
     */
    void setControlsEnabled(boolean manual, boolean isFullScreen, Function0<Unit> listener);

    void onMapReady();

    void clearSelection();

    void moveCameraTo(MapGeoPosition position, boolean zoomParking);

    void setProgressVisible(boolean visible);

    void setCarsList(List list);

    /**
     * Builds a MapGeoPosition from latitude and longitude in double, for use with moveCameraTo and
     * moveMarkerTo.
     */
    MapGeoPosition createGeoPosition(double latitude, double longitude);

    void setCarsVisible(boolean visible);

    boolean isMapVisible();

    /**
     * canCancel comes first, and the Function0 listener is passed with each call.
     */
    void showConfirmDialog(boolean canCancel, Function0<Unit> listener);

    void setBottomSheetExpanded(boolean expanded);

    void setOrderButtonsVisible(boolean visible);
}
