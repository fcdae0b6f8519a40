package com.zenrenix.obsavan.view.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.analytics.AnalyticsManager;

import callbacks.DialogListener;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.family.FamilyActivity;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.animation_utils.AnimationUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectCrewTypeView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import config.AuthManager;

import crews.CrewListManager;

import app.drararex.DraraRexManager;

import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.map.descriptor.PointFocus;

import dialog.DialogFragmentBase;

import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;

import app.geocoding.GeocodingManager;

import app.location.LocationStore;

import logging.ErrorLogger;

import map.markers.CreateOrderMapState;

import app.order.OrderFacade;

import app.payment.PaymentManager;

import app.requirements2.RequirementsRepository;

import crew.gps.RoadEventsRepository;

import app.routes.RoutesState;

import jaldato.JaldaToRepository;

import app.vtm.selection.VtmCityManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity
        implements MainMenuView.MainMenuListener, AbstractAddressMap.OrderMapListener,
        MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener,
        BlackListDialog.Listener, DialogListener, SelectCrewDialog.CrewSelectListener,
        InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener,
        DraraRexSwitch.Listener, PinView.PinViewListener {

    /**
     * Set by centerOnCity when the city centre was applied to the map.
     */
    public boolean cityCenterApplied;
    public final gn.a_2 disposables3 = new gn.a_2();

    public AbstractAddressMap mapView;
    public FrameLayout mapFrameLayout;
    public MainMenuView mainMenu;
    public PinView pinView;
    public boolean emptyAddressHint;

    // Panel layout
    public ConstraintLayout bottomPanel;
    public ConstraintLayout secondaryPanel;
    public int mapItemCount;
    public View routeView;
    public View badgeView2;
    public ConstraintLayout noGpsContainer;
    public int leftPanelHeight;

    public MapViewTouchableLayer mapTouchLayer;

    public boolean isNightMode;

    public Handler handler;
    public Runnable pinRunnable;
    public Runnable deferredRunnable;
    public Runnable delayedRunnable;

    /**
     * Builds the order map and picks its first position: the last known location when permitted
     * and non-zero, otherwise the selected city's circle centre. With no permission, or with
     * neither source, the map is attached with its own default position.
     */
    private void initMapView() {
        mapView = new CreateOrderMapState().create(this, this);
        if (mapView != null) {
            if (isLocationPermitted()) {
                Location location = LocationStore.getInstance().getLocation();
                // A fix at exactly 0.0 latitude or 0.0 longitude counts as no location, so the
                // selected city's centre is used instead.
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                } else {
                    CityInfo currentCity = VtmCityManager.getInstance().getSelectedCity();
                    if (currentCity != null) {
                        CityInfo.CityCircle cityCircle = currentCity.getCityCircle();
                        if (cityCircle != null && cityCircle.centerExists()) {
                            scheduleGeocodeAt(new MapGeoPosition(cityCircle.getLatitude(),
                                    cityCircle.getLongitude()));
                            // Returning here skips attaching mapView to the container below. In
                            // this branch only the geocode at the city centre is scheduled.
                            return;
                        }
                    }
                }
            }
            FrameLayout mapContainer = findViewById(R.id.main_activity_map_view_container);
            // The container is emptied first, so a repeated call replaces the map view instead of
            // stacking a second one.
            mapContainer.removeAllViews();
            setViewById(R.id.main_activity_map_view_container, mapView);
            mapView.refreshMap();
        }
    }

    /**
     * Static, so it can be called without an instance. It only turns off POI search and touches no
     * field of this class.
     */
    public static void clearCityFlag() {
        GeocodingManager.getInstance().setPoiSearchEnabled(false);
    }

    private void handleIntentData(Intent intent) {
        // A null intent, or an intent without data, does nothing.
        if (intent == null)
            return;

        Uri uri = intent.getData();
        if (uri == null)
            return;

        gn.b_2 disposable = OrderFacade.getInstance().resolveUriAndLoad(uri)
                .E(co.a_2.b())
                .v(fn.a_2.a())
                .C(value -> lambda$made$53(this, value), ErrorLogger.getInstance()::logError);
        // Held in disposables3 with this screen's other subscriptions.
        disposables3.b(disposable);
    }

    @Override
    public void openFamilyScreen() {
        FamilyActivity.start(this, this::onFamilyRefresh);
    }

    @Override
    public void onDialogClosed() {
        mainMenu.setOrderButtonEnabled(true);
    }

    public final void resetToDeparture() {
        // A no-op until all three views exist, so it is safe to call before initialisation.
        if (mapView == null || mainMenu == null || pinView == null)
            return;

        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setAddressTypeToSelect(PointFocus.DEPARTURE);
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        // Point 0 is paired with departure focus here and in setRouteVisibility. setArrivalMode
        // uses 2.
        pinView.setPoint(0);
    }

    public final void initMapInteraction() {
        mapFrameLayout = findViewById(R.id.main_activity_map_view_container);

        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);

        boolean hasRoadEvents = RoadEventsRepository.getInstance().hasDatabase();
        // Long press is enabled only with a road events database, the same condition the road
        // event marker case checks.
        mapTouchLayer.setLongPressable(hasRoadEvents);
    }

    public final void refreshPinView() {
        pinView.showCrewsProgress();
        pinView.showAlert();
    }

    public final void handleCrewType(CrewType type) {
        // A delivery type with current requirements opens requirement selection. Any other type
        // returns to departure selection.
        if (type.isDeliveryType() && RequirementsRepository.getInstance().hasCurrentRequirements())
            showSelectingRequirements();
        else
            resetToDepartureSelection2();
    }

    public final void onPaymentOptionsClick(View view) {
        if (mainMenu != null)
            mainMenu.setOrderState(OrderState.SELECTING_PAYMENT_OPTIONS);
    }

    public final void loadLastHistoryAddress() {
        // The id is read before clearCache runs.
        long cachedId = SavedAddressesProvider.getInstance().getLastUpdateTime();
        SavedAddressesProvider.getInstance().clearCache();

        boolean hasId = OrderFacade.getInstance().isRecommendedCrewEnabled()
                && !JaldaToRepository.getInstance().isMultiStopEnabled();
        // Only a positive id loads an address, and only when recommended crew is enabled and
        // multi-stop is off.
        if ((cachedId > 0) && hasId) {
            gn.b_2 disposable = SavedAddressesProvider.getInstance().loadAddressById(cachedId)
                    .E(co.a_2.b())
                    .f(1000L, TimeUnit.MILLISECONDS)
                    .v(fn.a_2.a())
                    .C(address -> lambda$made$100(this, address), ErrorLogger.getInstance()::logError);
            disposables3.b(disposable);
        }
    }

    public final void applyOrderTemplate(OrderFormState formState) {
        // A null or empty template changes nothing, not even the crew flag.
        if (formState == null || formState.isEmpty())
            return;

        String currentVtm = VtmCityManager.getInstance().getSelectedVtmKey();
        String templateCityKey = formState.getDestinationAddress();
        // A null selected key never counts as a mismatch, so the template is applied. On a
        // mismatch only the crew flag is cleared and no field is copied.
        boolean cityMismatch = (currentVtm != null) && !currentVtm.equals(templateCityKey);

        if (cityMismatch) {
            OrderFacade.getInstance().clearCrewFlag();
            return;
        }

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        List<AddressBeforeCreating> addrs = formState.getIntermediateAddresses();
        // A null or empty value in the template never overwrites what the order already holds. The
        // same rule applies to comment, phone and tariff name below.
        if ((addrs != null) && !addrs.isEmpty())
            order.setAddresses(addrs);

        // A count of 0 skips the lookup. Any other value is used as a crew type id, and an unknown
        // id leaves the current selection as it is.
        if (formState.getPassengerCount() != 0) {
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(formState.getPassengerCount());
            if (crewType != null)
                DraraRexManager.getInstance().selectCrewType(crewType);
        }

        String comment = formState.getComment();
        if ((comment != null) && !comment.isEmpty())
            order.setComment(comment);

        String phone = formState.getClientPhone();
        if ((phone != null) && !phone.isEmpty())
            order.setPhoneToDial(phone);

        String tariffName = formState.getTariffName();
        if ((tariffName != null) && !tariffName.isEmpty())
            order.setFlightNumber(tariffName);

        // Requirements are added only when errors are non-empty and the count is non-zero.
        if ((formState.getAttributeErrors() != null) && !formState.getAttributeErrors().isEmpty() && (formState.getPassengerCount() != 0)) {
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(formState.getPassengerCount());
            RequirementsRepository.getInstance().addRequirements(crewType, formState.getAttributeErrors());
        }

        if (formState.getCreationTime() != null)
            order.setDepartureTime(formState.getCreationTime());

        // The bonus flag is set whichever payment branch below runs.
        paymentOptions.setUseBonus(formState.getPrepayRequired());

        // The three checks are exclusive and taken in this order. A card is used only when the
        // card flag is set and the id is non-empty. If nothing matches, the payment type stays
        // unchanged.
        if (formState.getCashless())
            paymentOptions.setUseCash();
        else if (formState.getBonusUsed())
            paymentOptions.setUseCashless();
        else {
            String cardId = formState.getSourceAddress();
            boolean hasCard = formState.getCardPayment() && (cardId != null) && !cardId.isEmpty();
            if (hasCard)
                paymentOptions.setUseCard(cardId);
        }

        // Reached only when the template was applied. The mismatch path clears the flag on its
        // own.
        OrderFacade.getInstance().clearCrewFlag();
    }

    public final void requestAddressForPosition(GeoPosition position) {
        // Local search is enabled and the point is shown before the async search starts, so the
        // map does not wait for results.
        GeocodingManager.getInstance().setLocalSearchEnabled(true);
        onGeocodingStarted();

        MapGeoPosition targetPoint = new MapGeoPosition(position.getLatitude(), position.getLongitude());
        onPositionSelected(targetPoint);

        gn.b_2 disposable = GeocodingManager.getInstance().searchPointsAsync(position,
                false, false, false)
                .s(results -> MainActivity.lambda$made$115(this, position, results))
                .E(co.a_2.b())
                .v(fn.a_2.a())
                .s(addresses -> MainActivity.lambda$made$123(position, addresses))
                .s(address -> MainActivity.lambda$made$27(this, position, address))
                .C(result -> lambda$made$44(this, result),
                        error -> lambda$made$147(error));
        disposables3.b(disposable);
    }

    @Override
    public void loadRouteTransportData() {
        // Requires a stored phone and a client allowed to use route transport. Otherwise no
        // loading indicator is shown and nothing is requested.
        if (AuthManager.getInstance().hasStoredPhone()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if ((clientInfo != null) && clientInfo.canUseRouteTransport()) {
                RoutesState routesState = RoutesState.getInstance();
                showRouteTransportLoading();
                // Pending requests are cancelled and crews cleared before the new load starts.
                cancelPendingRequests();

                CrewListManager.getInstance().clearCrews();

                gn.b_2 disposable = CrewListManager.getInstance().loadCrewsByType(Boolean.FALSE)
                        .n(crews -> MainActivity.lambda$made$161(routesState, crews))
                        .E(co.a_2.b())
                        .f(500L, TimeUnit.MILLISECONDS)
                        .v(fn.a_2.a())
                        .m(count -> lambda$made$116(this, count))
                        .A(co.a_2.b())
                        .j(count -> fetchByCount(routesState, count))
                        .j(data -> MainActivity.lambda$made$84(routesState, data))
                        .j(crews -> MainActivity.lambda$made$171(routesState, crews))
                        .s(fn.a_2.a())
                        .x(crews -> lambda$made$76(this, routesState, crews),
                                throwable -> lambda$made$6(this, throwable));
                disposables3.b(disposable);
            }
        }
    }

    @Override
    public void setRouteVisibility(boolean visible) {
        // Non-short-circuit & calls every getter each time. The panel shows only when all six
        // conditions hold.
        boolean shouldShow = visible & canShowOrders() & isMainPanelExpanded() &
                !DraraRexManager.getInstance().hasOnlySpecialTypes() &
                !DraraRexManager.getInstance().hasAvailableDraraRex() &
                !JaldaToRepository.getInstance().isMultiStopEnabled();
        secondaryPanel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        // Runs whether or not the panel is shown: focus returns to departure and the pin goes to
        // point 0.
        if (mapView != null)
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);

        if (pinView != null)
            pinView.setPoint(0);
    }

    @Override
    public void onGooglePayReady() {
        if (mainMenu != null)
            mainMenu.resetPreOrderTime();
    }

    // Menu view

    public final void initMenuView() {
        mainMenu = new MainMenuView(this);
        mainMenu.setNeedToMeasureView(true);
        mainMenu.setListener(this);
    }

    public final void resetMapState() {
        if (mainMenu != null) {
            if (DraraRexManager.getInstance().isBusesGroup())
                mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
            else
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);

            mainMenu.showAlert();
        }

        if ((pinView != null) && !pinView.isHidden())
            pinView.hide(false);

        scheduleDelayedRefresh(500L);
        preloadCacheableTiles();
    }

    public final void unlockMenuPager() {
        if (mainMenu != null)
            mainMenu.setLockPager(false);
    }

    public final void showCrewSelection() {
        dismissAllDialogs();
        OrderFacade orderController = OrderFacade.getInstance();
        // An active crew search that can create an order goes straight to the Google Pay order.
        // Otherwise the crew selection screen opens.
        if (canCreateOrder() && orderController.isCrewSearchActive())
            startGooglePayOrder();
        else {
            // Any open crew dialog is dismissed by tag before the selection activity starts.
            DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            if (mapView != null)
                mapView.setMarkersVisible(true);

            if (mainMenu != null)
                mainMenu.refreshOrder();

            OrderFacade.getInstance().resetUncreatedTemplate();
            trackCreateOrderClick();

            SelectCrewActivity.start(this,
                    this::enableDefaultState,
                    this::refreshPanelInfo,
                    false);
            // Handler() binds to the calling thread's Looper. The callback runs 1000 ms later.
            new Handler().postDelayed(this::onCrewSelectionDelayed, 1000L);
            scheduleLocationRefresh();
        }
    }

    @Override
    public void onMapMarkerClicked(MapMarkerDescriptor markerInfo) {
        if ((markerInfo == null) || (mainMenu == null))
            return;

        // A null type is ignored. Positive values go to the crew or bus dialogs. Zero, negative
        // values and positive values neither dialog branch accepts fall to the switch, and values
        // without a case do nothing.
        Integer stepIndex = markerInfo.getType();
        boolean isSpecialMode = isJaldaToMode();
        if (stepIndex != null) {
            // The special transport mode bypasses both canCreateOrder and the prior-order check.
            if ((stepIndex > 0) && (canCreateOrder() || isSpecialMode) && (!OrderFacade.getInstance().isPriorOrderSet() || isSpecialMode)) {
                cancelPrepareTask();
                showCrewDialog(stepIndex);
                AnalyticsManager.getInstance().logEventWithBundle("on_main_crew_select_on_map", new Bundle());
            } else if ((stepIndex > 0) && RoutesState.getInstance().isEnabled()) {
                showSelectBusDialog(stepIndex);
                AnalyticsManager.getInstance().logEventWithBundle("on_main_crew_select_on_map", new Bundle());
            } else {
                switch (stepIndex) {
                    case -108:
                        selectStopFromItem(markerInfo);
                        break;
                    case -103:
                        // Address markers react only while route mode is off. With it on, a click
                        // on them does nothing.
                        if (!RoutesState.getInstance().isEnabled()) {
                            removeMatchingAddress(markerInfo);
                            mainMenu.onMiddleAddressSelected();
                            AnalyticsManager.getInstance().logAccountDeleted();
                            AnalyticsManager.getInstance().logEventWithBundle("on_stop_marker_click", new Bundle());
                        }
                        break;
                    case -100:
                        if (!RoutesState.getInstance().isEnabled()) {
                            resetToDepartureSelection();
                            mainMenu.notifyAddressesUpdated();
                            AnalyticsManager.getInstance().logPhoneVerified();
                            AnalyticsManager.getInstance().logEventWithBundle("on_departure_marker_click", new Bundle());
                        }
                        break;
                    case -101:
                        if (!RoutesState.getInstance().isEnabled()) {
                            // setArrivalMode reads this status code as the destination index, so
                            // it is stored before arrival selection starts.
                            int statusCode = getArrivalIndex(markerInfo);
                            OrderFacade.getInstance().setCurrentStatusCode(statusCode);
                            onArrivalSelectionStarted();
                            mainMenu.onLastAddressSelected();
                            AnalyticsManager.getInstance().logPermission();
                            AnalyticsManager.getInstance().logEventWithBundle("on_arrival_marker_click", new Bundle());
                        }
                        break;
                    case -105:
                        if (RoadEventsRepository.getInstance().hasDatabase())
                            showRoadEventDialog(markerInfo);
                        break;
                }
            }
        }
    }

    @Override
    public void onAddressTypeChanged(PointFocus type, String currentAddress) {
        // True only for a non-departure type with a null or empty address. TextUtils.isEmpty
        // accepts null.
        emptyAddressHint = (type != PointFocus.DEPARTURE) && TextUtils.isEmpty(currentAddress);
    }

    @Override
    public void updateMapLayout() {
        AnimationUtils.setBottomMargin(bottomPanel, getCrewTypeBarHeight());
        setAvailableCrewsButtonMargin(getCrewTypeBarHeight());
        hideVisiblePanels(true);
    }

    @Override
    public void onDialogResumed() {
        if (mapView != null)
            mapView.refreshMap();
    }

    public final void initNoGpsViews() {
        noGpsContainer = findViewById(R.id.no_gps_container);
        TextView noGpsTitle = findViewById(R.id.no_gps_title);
        TextView noGpsMsg = findViewById(R.id.no_gps_msg);
        TextView dismissBtn = findViewById(R.id.no_gps_dismiss);
        TextView enableBtn = findViewById(R.id.no_gps_enable);

        noGpsTitle.setText(R.string.no_gps_title);
        noGpsMsg.setText(R.string.no_gps_msg);
        dismissBtn.setText(R.string.app_error_dialog_btn);
        enableBtn.setText(R.string.no_gps_enable);

        // Dismiss button - outline style
        Drawable dismissBg = BitmapUtils.createTintedBackground(
                this, R.drawable.background_gps_dismiss,
                R.color.auth_view_toolbar_action_color, R.color.track_to_release_color);
        dismissBtn.setBackground(dismissBg);

        // Enable button - fill style
        Drawable enableBg = BitmapUtils.createTintedBackground(
                this, R.drawable.background_gps_enable,
                R.color.accent, R.color.accent_darken);
        enableBtn.setBackground(enableBg);

        dismissBtn.setOnClickListener(this::onMapPanelClick);
        enableBtn.setOnClickListener(this::onSwitchToggle);
    }

    public final void onPanelAnimationEnd(ViewPropertyTween.EndListener callback,
                                          View hiddenPanel,
                                          View visiblePanel) {
        // The caller's callback runs before the menu refresh and the padding update.
        if (callback != null)
            callback.onAnimationEnd();

        if (mainMenu != null)
            mainMenu.refreshDisplay();

        // Padding is taken after refreshDisplay, so it matches the menu's refreshed child heights.
        if (mapView != null && mainMenu != null)
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());

        if (isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled())
            setRouteVisibility(true);

        if ((hiddenPanel != null) && (visiblePanel != null)) {
            // Precondition: hiddenPanel must be a ViewGroup and visiblePanel a
            // MenuSelectCrewTypeView, or these casts throw ClassCastException.
            ViewGroup parentView = (ViewGroup) hiddenPanel;
            parentView.removeAllViews();
            parentView.addView(visiblePanel);
            ((MenuSelectCrewTypeView) visiblePanel).showAlert();
        }
    }

    public final void showPreOrderTime() {
        if (mainMenu != null) {
            mainMenu.setNeedToOpenPreOrderView(true);
            mainMenu.setOrderState(OrderState.SELECTING_PRE_ORDER_TIME);
            mainMenu.setLockPager(true);
            mainMenu.showAlert();

            // The pager stays locked while the pre-order view opens and is unlocked 750 ms later.
            new Handler().postDelayed(this::unlockMenuPager, 750L);
        }
    }

    public final void centerOnCity() {
        CityInfo currentCity = VtmCityManager.getInstance().getSelectedCity();
        if (currentCity != null) {
            CityInfo.CityCircle cityCircle = currentCity.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                MapGeoPosition targetPoint = new MapGeoPosition(cityCircle.getLatitude(),
                        cityCircle.getLongitude());
                // Centering happens only when isNightMode or isAllaLinVector holds.
                boolean isMapPresent = (isNightMode || isAllaLinVector());
                if (isMapPresent) {
                    cityCenterApplied = true;
                    // Tracking is turned off before the geocode is scheduled, and
                    // cityCenterApplied records that the centre was used.
                    LocationStore.getInstance().setTrackingEnabled(false);
                    scheduleGeocodeAt(targetPoint);
                }
            }
        }
    }

    public final void saveCreatedOrderId() {
        CreatedOrder orderData = OrderFacade.getInstance().getCreatedOrder();
        // Only a positive id is saved, as its decimal string; for example, 4521 becomes "4521".
        if (orderData != null && orderData.getOrderId() > 0)
            OrderFacade.getInstance().saveOrderCrewKey(String.valueOf(orderData.getOrderId()));
    }

    @Override
    public void refreshUi() {
        disposeReferralRequest();
        cancelPendingRequests();
        updateBadgeState();

        // The badge shows when the sum is positive: 0 + 2 shows it, and 0 + 0 hides it unless
        // special transport is available for the crew.
        boolean touristActive = (leftPanelHeight + this.mapItemCount) > 0;
        if (JaldaToRepository.getInstance().isAvailableForCrew())
            badgeView2.setVisibility(View.VISIBLE);
        else
            badgeView2.setVisibility(touristActive ? View.VISIBLE : View.GONE);

        onCrewTypeChanged(DraraRexManager.getInstance().getCurrentCrewType());

        updateCrewSwitch();
        updateBonusesPanel();

        if (this.mainMenu != null)
            this.mainMenu.onDraraRexChanged();

        // Called a second time after the menu has handled the crew type change.
        updateCrewSwitch();
        loadClientOrders();
    }

    @Override
    public void onMapLoaded3() {
        if (mapView != null) {
            mapView.refreshMap();
            // The departure address is re-applied after the map loads when the crews panel is
            // visible or the address is incomplete.
            if (isCrewsPanelVisible() || GeocodingManager.getInstance().isAddressIncomplete()) {
                AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
                onAddressChosen(mapView.getPolygonRectangle(), departure);
            }
        }
    }

    @Override
    public void setArrivalMode() {
        onResumeRefresh();

        if (mapView != null) {
            disableGeocoding();
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.refreshMap();

            int currentIndex = OrderFacade.getInstance().getCurrentStatusCode();
            AddressBeforeCreating arrivalAddress = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(currentIndex);
            // Focus switches to arrival only when that destination exists with coordinates.
            // Otherwise only the move-to-select type is arrival.
            if ((arrivalAddress != null) && arrivalAddress.withCoordinates())
                mapView.setAddressTypeToSelect(PointFocus.ARRIVAL);
        }

        if (bottomPanel != null)
            bottomPanel.setVisibility(View.GONE);

        if (secondaryPanel != null)
            secondaryPanel.setVisibility(View.GONE);

        if (routeView != null)
            routeView.setVisibility(View.GONE);

        if (pinView != null)
            pinView.setPoint(2);

        refreshMapIfPending();
    }

    @Override
    public void onEntranceRequested(AddressIndex addressIndex) {
        if (mainMenu != null)
            mainMenu.onAddressIndexSelected(addressIndex);
    }
}
