package com.zenrenix.obsavan.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import cities.CityResolver;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import crews.CrewListManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapTimedPointDescriptor;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.map.descriptor.PointFocus;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;
import dispatch.DispatchListener;
import app.geocoding.GeocodingManager;
import logging.ErrorLogger;
import app.news.NewsManager;
import app.order.OrderFacade;
import app.push2.PushMessageHandler;
import app.routes.RoutesState;
import jaldato.JaldaToRepository;
import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener,
        CreateRoadEventDialog.RoadEventCreateListener, BlackListDialog.Listener,
        DispatchListener, SelectCrewDialog.CrewSelectListener,
        InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener,
        DraraRexSwitch.Listener, PinView.PinViewListener {

    public final gn.a_2 disposables3 = new gn.a_2();

    public ConstraintLayout bottomPanel;

    public ConstraintLayout secondaryPanel;

    public MainMenuView mainMenu;

    public AbstractAddressMap mapView;

    public MapViewTouchableLayer mapTouchLayer;

    public gn.b_2 arrivalDisposable;
    public boolean geocodeOnRelease = false;
    public View badgeView;
    public Drawable menuDrawable;
    public Drawable backArrowDrawable;
    public Drawable bonusDrawable;

    public gn.b_2 addressSubscription;
    public PinView pinView;
    public Handler autoCloseHandler;
    public Runnable autoCloseRunnable;
    public boolean crewsLoadEnabled = true;
    public View loadingOverlay;
    public ProgressBar loadProgressBar;

    /**
     * Does nothing without a map. Geocoding from the current position is enabled before the chain
     * runs. The chain calls moveMapToPosition2 and then moveMapAndCollapse with 300 ms values on
     * each step, errors go to the logger, and the chain is kept in disposables3.
     */
    public final void scheduleGeocodeAt(MapGeoPosition mapGeoPosition) {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);

            disposables3.b(dn.b_2.F(300L, TimeUnit.MILLISECONDS)
                    .E(co.a_2.b())
                    .v(fn.a_2.a())
                    .m(() -> moveMapToPosition2(mapGeoPosition))
                    .j(300L, TimeUnit.MILLISECONDS)
                    .v(fn.a_2.a())
                    .C(() -> moveMapAndCollapse(mapGeoPosition), ErrorLogger.getInstance()::log)
            );
        }
    }

    /**
     * Only MapTimedPointDescriptor items can select a stop, since the stop is found by its
     * timestamp. Other descriptor types are logged and ignored, and an unknown timestamp leaves
     * the selection unchanged.
     */
    public final void selectStopFromItem(MapMarkerDescriptor item) {
        if (item != null) {
            try {
                MapTimedPointDescriptor itemTimed = (MapTimedPointDescriptor) item;
                Stop selectedStop = RoutesState.getInstance().findStop(itemTimed.getTimestamp());

                if (selectedStop != null) {
                    RoutesState.getInstance().setSelectedStop(selectedStop);

                    if (mainMenu != null) {
                        mainMenu.onCrewGroupSelected(OrderState.SHOW_STOPS_LIST);
                    }
                }
            } catch (ClassCastException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    /**
     * Any positive value shows the badge; zero or a negative value hides it. badgeView must be
     * set.
     */
    public final void setBadgeVisibility(int i) {
        if (i > 0) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Each early return also skips the crew or crew-type loading at the end. The badge count is
     * the last stored news id for the selected VTM key.
     */
    public final void updateBadgeState() {
        if (!AuthManager.getInstance().hasStoredPhone()) return;
        if ((!CrewListManager.getInstance().isCrewTipsEnabled() && !DraraRexManager.getInstance().isBusesGroup()))
            return;
        if (JaldaToRepository.getInstance().isMultiStopEnabled() && !isJaldaToOrder() && !isJaldaToMode())
            return;

        String vtmId = VtmCityManager.getInstance().getSelectedVtmKey();
        long key = NewsManager.getInstance().loadLastId(vtmId);

        setBadgeVisibility((int) key);

        if (canCreateOrder() || isJaldaToMode())
            loadDraraRexData();
        else
            loadCrewsList();
    }

    /**
     * Only when neither multi-stop nor routes are enabled, and there is a departure address or
     * order sync, does a refresh run. In every other case the menu just drops its indeterminate
     * cost state and re-lays out, so mainMenu must be set there.
     */
    @Override
    public void onBeforeRefresh() {
        if (!JaldaToRepository.getInstance().isMultiStopEnabled()
                && !RoutesState.getInstance().isEnabled()) {
            if (OrderFacade.getInstance().getDepartureAddress() != null
                    || OrderFacade.getInstance().isOrderSyncEnabled()) {

                // Disposed and nulled so a later refresh does not dispose it twice.
                if (addressSubscription != null) {
                    addressSubscription.d();
                    addressSubscription = null;
                }

                if (AuthManager.getInstance().hasStoredPhone() && mainMenu != null) {
                    mainMenu.setFooterVisible(true);
                }

                // The hide task is cancelled before the update is scheduled.
                cancelHideTask();
                scheduleUpdate();
            } else {
                mainMenu.setIndeterminateCostState(false);
                mainMenu.refreshMenuLayout();
            }
        } else {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    @Override
    public void onTabsTransition(View orderTabTipsButton, View daemonTextView, View betterTipsButton, View[] tabsGroup, View prevArrow, View nextArrow, int marginSmall, int marginNormal, ViewPropertyTween.EndListener animationEndListener) {
        // There is no transition without a current crew type, or for bus types.
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (crewType == null || crewType.isBusType())
            return;

        // The arrows are passed only when special transport is available, and the secondary panel
        // only when save route is enabled; otherwise null goes in their place.
        ViewAnimations.animateTabsTransition(orderTabTipsButton,
                daemonTextView,
                betterTipsButton,
                tabsGroup,
                isJaldaToAvailable() ? prevArrow : null,
                isJaldaToAvailable() ? nextArrow : null,
                bottomPanel,
                OrderFacade.getInstance().isSaveRouteEnabled() ? secondaryPanel : null,
                marginSmall,
                marginNormal,
                ViewAnimations.computeOffset(ViewAnimations.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0),
                createCrewAnimationCallbackAlt(isJaldaToAvailable() ? prevArrow : null, isJaldaToAvailable() ? nextArrow : null, animationEndListener));
    }

    @Override
    public void onBackRequested() {
        if (mapView != null)
            mapView.refreshView();
    }

    public boolean isMainMenuShown() {
        return mainMenu != null && mainMenu.isPreScreenShown();
    }

    public final boolean isServiceActive() {
        return PushMessageHandler.getInstance().isFamilyAccessOpened();
    }

    public final void updateAddressList(List addressList) {
        refreshMenuState();
    }

    public final void showPaymentOptions() {
        if (mainMenu != null)
            mainMenu.onCrewGroupSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Only addresses obtained from "map" take the new coordinates; others keep theirs.
     * getObtainedFrom must not return null. Both map geocoding permissions are then turned off,
     * including those set by scheduleGeocodeAt and onMapTouch.
     */
    public final AddressBeforeCreating applyGeoPosition(GeoPosition geoPosition, AddressBeforeCreating currentAddr) {
        if (currentAddr.getObtainedFrom().equals("map")) {
            currentAddr.setLatitude(geoPosition.getLatitude());
            currentAddr.setLongitude(geoPosition.getLongitude());
        }

        OrderFacade.getInstance().setPendingFlag(false);

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }

        onAddressSet();

        return currentAddr;
    }

    /**
     * first is the id of the base crew type and second the id of the order crew type. The pair is
     * ignored while routes are enabled. Only a switch from a bus type to a non-bus type resets the
     * addresses and shows the alert; unknown ids change nothing.
     */
    public final void handleCrewTypeChange(Pair<Integer, Integer> crewTypeSelected) {
        if (crewTypeSelected != null && !RoutesState.getInstance().isEnabled()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            CrewType baseCrewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeSelected.first);
            CrewType orderCrewType;

            // -100 stands for the crew type of special orders
            if (crewTypeSelected.second.intValue() == -100)
                orderCrewType = DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
            else
                orderCrewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeSelected.second);

            if (baseCrewType != null && orderCrewType != null) {
                if (baseCrewType.isBusType() && !orderCrewType.isBusType()) {
                    OrderFacade.getInstance().resetAddresses();
                    refreshEntrancePoints();
                    if (mainMenu != null)
                        mainMenu.showAlert();
                }
            }
        }
    }

    public final void setLoadingVisible(boolean visible) {
        if (loadingOverlay != null)
            loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (loadProgressBar != null)
            loadProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * mainMenu must be set. The subscription is kept both in arrivalDisposable and in
     * disposables3.
     */
    public final void subscribeHeightChanges() {
        arrivalDisposable = mainMenu.getHeightMeasureSubject()
                .p(500L, TimeUnit.MILLISECONDS)
                .a0(fn.a_2.a())
                .f0(viewHeight -> onMenuHeightMeasured(this, viewHeight), ErrorLogger.getInstance()::log);

        disposables3.b(arrivalDisposable);
    }


    /**
     * Uses a 1500 ms value for the stream of primary positions, and logs errors instead of ending
     * the activity.
     */
    public final void subscribeVehiclePositions() {
        disposables3.b(OrderFacade.getInstance().getPrimarySubject()
                .p(1500L, TimeUnit.MILLISECONDS)
                .i0(co.a_2.b())
                .a0(fn.a_2.a())
                .f0(geoPositions -> onPrimaryPositions(this, geoPositions), ErrorLogger.getInstance()::log));
    }

    @Override
    public void onDepartureAction() {
        onDeparturePinPressed();
        OrderFacade.getInstance().setNotifyOnCrewAssigned(true);
    }

    @Override
    public void onEditableEntrance() {
        onEditableEntranceAccepted();
    }

    @Override
    public void onDisconnected() {
        if (!isOnline())
            showPaymentFailureDialog();
    }

    /**
     * Tinted once on first use and then cached for the activity's lifetime.
     */
    public final Drawable getBackArrowDrawable() {
        if (backArrowDrawable == null) {
            backArrowDrawable = BitmapUtils.getTintedDrawable(this,
                    R.drawable.ic_arrow_back,
                    R.color.accent);
        }

        return backArrowDrawable;
    }

    /**
     * Loaded once on first use and then cached.
     */
    public final Drawable getBonusDrawable() {
        if (bonusDrawable == null) {
            bonusDrawable = BitmapUtils.getBitmapDrawable(this,
                    R.drawable.ic_bonus_main);
        }

        return bonusDrawable;
    }

    /**
     * Both null gives false, and no selected city with a given city gives true. Otherwise names
     * are compared trimmed and case-insensitively, and a null name on either side gives false. For
     * example, " Kazan " and "kazan" match.
     */
    public final boolean isSameCity(CityInfo cityInfo) {
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();

        if (selectedCity == null && cityInfo == null)
            return false;
        else if (selectedCity == null && cityInfo != null)
            return true;
        else {
            if (selectedCity.getName() == null || cityInfo.getName() == null)
                return false;
            else
                return selectedCity.getName().trim().equalsIgnoreCase(cityInfo.getName().trim());
        }
    }

    /**
     * Errors are passed to shouldRetryOnError, with 3000 ms as the other value.
     */
    public final zq.a_2 withTimeoutAndLogging(dn.f_2 single) {
        return single.E(t -> shouldRetryOnError(this, (Throwable) t))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Entrance points arrive as a list, and the result is reconciled with the points already
     * stored on the order. When the order has none yet, the departure address may be snapped to an
     * entrance. When it already has some, their active flags carry over. Every path ends by
     * storing the list, setting the pending flag and refreshing the map, so mapView must be set
     * here.
     */
    public final void selectEntrancePoints(List<EntrancePoint> entrancePoints) {

        List<EntrancePoint> orderPoints = OrderFacade.getInstance().getEntrancePoints();

        AddressBeforeCreating currentAddress = OrderFacade.getInstance().getDepartureAddress();

        boolean noOrderPoints = ArrayUtils.isNullOrEmpty(orderPoints);

        if (noOrderPoints) {
            if (mapView != null
                    && (mapView.getAddressSelectionType() == PointFocus.DEPARTURE)
                    && GeocodingManager.getInstance().isAddressIncomplete()
                    && !ArrayUtils.isNullOrEmpty(entrancePoints)) {

                // mark the entrance that matches the departure coordinates
                if (currentAddress != null && currentAddress.withCoordinates()) {
                    for (EntrancePoint point : entrancePoints) {
                        if (point != null) {
                            if (GeoUtils.coordinatesEqual(
                                    currentAddress.getLatitude(),
                                    currentAddress.getLongitude(),
                                    point.getLatitude(),
                                    point.getLongitude())
                            ) {
                                point.setActive(true);

                                if (!TextUtils.isEmpty(point.getName())) {
                                    currentAddress.setName(point.getName());
                                }

                                // An entrance matched by coordinates clears favorite, while a
                                // carried-over active entrance below sets it.
                                currentAddress.setFavorite(false);
                            } else {
                                point.setActive(false);
                            }
                        }
                    }
                }

                EntrancePoint activePoint = findActiveEntranceInList(entrancePoints);

                if (activePoint == null) {
                    activePoint = findNearestEntrance(currentAddress, entrancePoints);

                    if (activePoint != null) {
                        // markActiveEntrance returns the list to keep, so the local reference is
                        // replaced before it is stored.
                        entrancePoints = markActiveEntrance(entrancePoints, activePoint);
                    }
                }

                // The address takes the active entrance's coordinates only when that entrance has
                // them; otherwise it keeps its own.
                if (activePoint != null && currentAddress != null && activePoint.withCoordinates()) {
                    currentAddress.setLatitude(activePoint.getLatitude());
                    currentAddress.setLongitude(activePoint.getLongitude());
                }

                OrderFacade.getInstance().setDepartureAddressChecked(currentAddress);
                OrderFacade.getInstance().setEntrancePoints(entrancePoints);
                OrderFacade.getInstance().setPendingFlag(true);
                mapView.refreshView();
            } else {
                if (findActiveEntranceInList(entrancePoints) == null) {
                    EntrancePoint nearest = findNearestEntrance(currentAddress, entrancePoints);

                    if (nearest != null) {
                        entrancePoints = markActiveEntrance(entrancePoints, nearest);
                    }
                }

                OrderFacade.getInstance().setEntrancePoints(entrancePoints);
                OrderFacade.getInstance().setPendingFlag(true);
                mapView.refreshView();
            }
        } else {
            if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
                EntrancePoint currentPoint;

                for (EntrancePoint point : entrancePoints) {
                    if (point != null) {
                        // Each incoming point takes its active flag from the matching stored
                        // point, and is inactive when there is no match.
                        currentPoint = findActiveEntrancePoint(point);
                        point.setActive(currentPoint != null && currentPoint.isActive());
                    }
                }
            }

            if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
                boolean activeAvailable = false;

                for (EntrancePoint point : entrancePoints) {
                    if (point != null && point.isActive()) {
                        activeAvailable = true;
                        break;
                    }
                }

                if (activeAvailable) {
                    for (EntrancePoint point : entrancePoints) {
                        if (point != null) {
                            if (point.isActive()) {
                                // Only the first active point renames the address, and only when
                                // it has a non-empty name. The checked address is stored even if
                                // it is null or was not renamed.
                                if (currentAddress != null)
                                    if (!TextUtils.isEmpty(point.getName())) {
                                        currentAddress.setName(point.getName());
                                        currentAddress.setFavorite(true);
                                    }

                                OrderFacade.getInstance().setDepartureAddressChecked(currentAddress);
                                break;
                            }
                        }
                    }
                }
            }

            // Whatever was carried over, the nearest entrance becomes active when none is, so a
            // non-empty list normally ends with one active point.
            if (findActiveEntranceInList(entrancePoints) == null) {
                EntrancePoint nearest = findNearestEntrance(currentAddress, entrancePoints);

                if (nearest != null) {
                    entrancePoints = markActiveEntrance(entrancePoints, nearest);
                }
            }

            OrderFacade.getInstance().setEntrancePoints(entrancePoints);
            OrderFacade.getInstance().setPendingFlag(true);
            mapView.refreshView();
        }
    }

    public final void subscribeVtmInfo() {
        disposables3.b(VtmCityManager.getInstance().getEventBus()
                .i0(co.a_2.b())
                .a0(fn.a_2.a())
                .f0(vtmInfo -> onVtmInfoReceived(this, vtmInfo), ErrorLogger.getInstance()::log));
    }

    public boolean isDestinationMode() {
        return mainMenu != null && mainMenu.isSelectingDestination();
    }

    /**
     * selectEntrancePoints already refreshes the map. The pin is updated only while it shows
     * entrances.
     */
    public final void onEntrancePointsLoaded(List entrancePoints) {
        selectEntrancePoints(entrancePoints);

        if (mapView != null)
            mapView.refreshView();

        if (pinView != null && pinView.isEntranceMode())
            pinView.update();
    }

    /**
     * The city is switched first, and only when one is found for the address. The route and
     * arrival are then cleared before the new departure is set.
     */
    public final void onAddressSelected(AddressBeforeCreating address) {
        CityInfo cityInfo = CityResolver.getInstance().findCity(address, true);
        if (cityInfo != null)
            onCityChanged(cityInfo);

        OrderFacade.getInstance().clearRoute();
        OrderFacade.getInstance().setArrivalAddress(null);
        OrderFacade.getInstance().setDepartureAddress(address);
        GeocodingManager.getInstance().setPendingGeocode(false);

        updateAddressViews();
        updateOrderViews();

        if (mainMenu != null)
            mainMenu.showAlert();

        if (mapView != null)
            mapView.refreshView();

        // Re-enabled before updateBadgeState, which may start loading crews.
        crewsLoadEnabled = true;
        updateBadgeState();
        startCrewsUpdates();
    }

    /**
     * Non-positive ids and unknown crews show nothing. With the group check on, the crew must also
     * be in an allowed group. A dialog that is not shown is discarded.
     */
    public final void showSelectCrewDialog(int crewId) {
        if (crewId > 0) {
            SelectCrewDialog dialog = new SelectCrewDialog();
            dialog.setOrdersType(isJaldaToMode()
                    ? SelectCrewDialog.OrdersType.SPECIAL_ORDERS
                    : SelectCrewDialog.OrdersType.SIMPLE_ORDERS);
            dialog.setListener(this);

            CrewInfo crewInfo = CrewListManager.getInstance().getCrewById(crewId);

            if (JaldaToRepository.getInstance().isCrewGroupCheckEnabled()) {
                if (crewInfo != null && isCrewInAllowedGroup(crewId, crewInfo.getCrewGroupId())) {
                    dialog.setCrewInfo(crewInfo);
                    dialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
                }
            } else if (crewInfo != null) {
                dialog.setCrewInfo(crewInfo);
                dialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    /**
     * Touches are ignored until the touch layer, map and pin view all exist. A cancel after down
     * is treated as a back press. Edge touches are dropped and not forwarded.
     */
    @Override
    public void onMapTouch(MotionEvent ev) {
        if (mapTouchLayer != null && mapView != null && pinView != null) {
            if (mapTouchLayer.wasCancelledAfterDown(ev)) {
                handleBackPress();
                return;
            }
            if (mapTouchLayer.isEdgeTouch(ev))
                return;
            // A DOWN that starts while a long press is pending takes none of these steps, but is
            // still forwarded below.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !mapTouchLayer.isLongPressPending()) {
                touchDownX = ev.getX();
                touchDownY = ev.getY();

                // Pending pin and auto-close callbacks are removed so that a delayed action from
                // the previous gesture cannot fire mid-drag.
                if (handler != null && pinRunnable != null) {
                    handler.removeCallbacks(pinRunnable);
                }

                if (autoCloseHandler != null && autoCloseRunnable != null) {
                    autoCloseHandler.removeCallbacks(autoCloseRunnable);
                }

                if (mapView != null) {
                    if (RoutesState.getInstance().isEnabled())
                        mapView.setTouchedByUser(true);

                    mapView.markUpdated();
                }

                // Autocomplete and the cache stay off while the finger is down; the UP branch
                // turns autocomplete back on, but not the cache.
                GeocodingManager.getInstance().setAutoCompleteEnabled(false);
                GeocodingManager.getInstance().setCacheEnabled(false);

                if (pinView != null)
                    pinView.setGeocodeInProgress(true);

                cancelRetryTask();

                if (isOrderPanelVisible()) {

                    if (GeocodingManager.getInstance().isAddressIncomplete()
                            && GeocodingManager.getInstance().isNetworkUsable()) {
                        // The retry flag set here is consumed by the CANCEL branch, which updates
                        // the map layout once and clears it.
                        isRetryPending = true;

                        if (mapView != null)
                            mapView.setCanGeocodeFromMapPosition(true);

                        scheduleDelayedUpdate();
                    } else if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(false);
                    }

                    if (pinView != null)
                        pinView.showCrewsProgress();
                } else if (isCrewsPanelVisible()) {

                    if (mapView != null) {
                        isRetryPending = true;
                        mapView.setCanGeocodeFromMapPosition(true);
                    }

                    if (pinView != null)
                        pinView.showCrewsProgress();

                    scheduleDelayedUpdate();
                } else if (isDestinationMode()) {

                    if (mapView != null) {

                        mapView.setCanGeocodeFromMapPosition(true);

                        if (pinView != null)
                            pinView.showCrewsProgress();

                        resetToDeparture2();
                    }

                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP && !mapTouchLayer.isLongPressFired()) {

                GeocodingManager.getInstance().setAutoCompleteEnabled(true);

                cancelPrepareTask();

                if (autoCloseHandler != null && autoCloseRunnable != null) {
                    autoCloseHandler.removeCallbacks(autoCloseRunnable);
                    // References are cleared so the null checks elsewhere do not act on a stale
                    // handler and runnable pair.
                    autoCloseHandler = null;
                    autoCloseRunnable = null;
                }

                if (isDestinationMode()) {
                    autoCloseHandler = new Handler();
                    autoCloseRunnable = () -> onPinTouchDown(ev);
                    autoCloseHandler.postDelayed(autoCloseRunnable, 1750);

                } else if (isCrewsPanelVisible()) {
                    // When geocodeOnRelease is true, handler and pinRunnable must already be set.
                    // Removing before posting keeps one pin callback pending, and each release
                    // restarts the 500 ms wait.
                    if (mainMenu != null && geocodeOnRelease) {
                        handler.removeCallbacks(pinRunnable);
                        handler.postDelayed(pinRunnable, 500);
                    }

                    autoCloseHandler = new Handler();
                    autoCloseRunnable = () -> onPinTouchEnd(ev);
                    autoCloseHandler.postDelayed(autoCloseRunnable, 1750);
                } else if (isOrderPanelVisible() && mainMenu != null && geocodeOnRelease) {
                    handler.removeCallbacks(pinRunnable);
                    handler.postDelayed(pinRunnable, 500);
                }
            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                if (autoCloseHandler != null && autoCloseRunnable != null) {
                    autoCloseHandler.removeCallbacks(autoCloseRunnable);
                    autoCloseHandler = null;
                    autoCloseRunnable = null;
                }

                if (isOrderPanelVisible()) {
                    if (mainMenu != null && geocodeOnRelease) {
                        handler.removeCallbacks(pinRunnable);
                        handler.postDelayed(pinRunnable, 500);
                    }

                    // This post is not stored, so a later touch does not cancel it.
                    new Handler().postDelayed(this::retryPendingLoad, 1750);
                } else if (isCrewsPanelVisible()) {
                    autoCloseHandler = new Handler();
                    autoCloseRunnable = () -> schedulePinReset();
                    autoCloseHandler.postDelayed(autoCloseRunnable, 1750);

                    if (OrderFacade.getInstance().isOrderRefreshable() || isRetryPending) {
                        isRetryPending = false;
                        updateMapLayout();
                    }
                }
            }

            // Every action that reaches this point except CANCEL is forwarded to the map.
            if (ev.getAction() != MotionEvent.ACTION_CANCEL) {
                dispatchMapTouch(ev);
            }
        }
    }

    public float touchDownX;
    public float touchDownY;
    public Handler handler;
    public Runnable pinRunnable;
    public Runnable deferredRunnable;

    public boolean isRetryPending;

    /**
     * With a fresh location the screen is chosen only when the map exists, and a stale location
     * defers to resolveMainAction. mainMenu must be set when the map is.
     */
    public final void updateDisplayingType() {
        if (isLocationFresh()) {
            if (mapView != null) {
                if (OrderFacade.getInstance().isSaveRouteEnabled()) {
                    mainMenu.setDisplayingType(OrderScreen.PRE_SCREEN);
                } else {
                    mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
                }

                mapView.refreshView();
            }
        } else {
            resolveMainAction();
        }
    }
}
