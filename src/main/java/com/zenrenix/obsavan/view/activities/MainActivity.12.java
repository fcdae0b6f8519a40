package com.zenrenix.obsavan.view.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsManager;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.view.activities.base.MenuActivity;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import config.AuthManager;

import crews.CrewListManager;

import app.drararex.DraraRexManager;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;

import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;

import app.geocoding.GeocodingManager;

import java.util.Date;
import java.util.List;

import app.location.LocationStore;

import logging.ErrorLogger;

import app.media.MediaCache;

import app.news.NewsManager;

import app.order.OrderFacade;

import app.payment.PaymentManager;

import app.promotion.PromoCodeController;

import app.push2.PushMessageHandler;

import app.routes.RoutesState;

import selection.CrewTypeSelectListener;

import jaldato.JaldaToRepository;

import app.vtm.selection.VtmCityManager;

/**
 * Main ordering screen: it hosts the map, the main menu and the crew type switch, and it is the
 * listener for each of the views, dialogs and receivers it implements. Much of its state lives in
 * shared singletons, so the order of calls in the lifecycle methods matters.
 */
public class MainActivity extends OrderChecksActivity implements
        MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener,
        MapViewTouchableLayer.MapTouchListener,
        CreateRoadEventDialog.RoadEventCreateListener,
        BlackListDialog.Listener,
        CrewTypeSelectListener,
        SelectCrewDialog.CrewSelectListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.StateChangeListener,
        DraraRexSwitch.Listener,
        PinView.PinViewListener {

    /**
     * These are static, so they are shared by every instance and survive the activity being
     * recreated. They are only reset when the process ends, which onDestroy forces once this
     * screen finishes.
     */
    public static boolean hasPendingRouteOrder = false;
    public static RouteInfo lastRouteInfo = null;

    public final gn.a_2 disposables3 = new gn.a_2();

    public AbstractAddressMap mapView;
    public MainMenuView mainMenu;
    public DraraRexSwitch draraRexSwitch;
    public View routeView;
    public View badgeView2;
    public ConstraintLayout bottomPanel;
    public ConstraintLayout secondaryPanel;
    public ConstraintLayout bonusesButton;
    public ImageView centerIcon;

    public PinView pinView;

    public CrewType currentCrewType;
    public GpsStateChangeReceiver gpsStateReceiver;
    public boolean isRetryPending;
    public boolean busMode;

    public boolean isNightMode;
    public boolean isOrderConfirmed;
    public boolean isAutoCloseEnabled;
    public boolean initialLoadStarted;
    public boolean cityCenterApplied;
    public boolean bottomPaddingBlocked;
    public boolean geocodingAllowed;

    public gn.b_2 cityLocationSubscription;
    public gn.b_2 addressSubscription;
    public Runnable pinRunnable;
    public Handler handler;

    public Handler delayedRefreshHandler;
    public Runnable delayedRefreshRunnable;
    public Handler autoCloseHandler;
    public Runnable autoCloseRunnable;
    public Handler callbackHandler;
    public Runnable deferredUpdate;
    public Runnable deferredRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityType(MenuActivity.ActivityType.MAIN_ACTIVITY);
        initMenu(R.layout.activity_main);

        if (PromoCodeController.getInstance().isCompareLinkReady()) {
            processPendingLink();
            // Runs about 2 seconds later on a handler bound to the thread running onCreate.
            // onDestroy does not cancel it.
            new Handler().postDelayed(this::schedulePinViewHide, 2000L);
        }

        GeocodingManager.getInstance().setCacheEnabled(true);

        initMapView();
        initViews();
        applyWindowInsets();
        applySystemBarsAppearance();

        setupBonusesButton();
        setupPinView();
        initMapInteraction();
        initMenuView();
        setupReferralCodeButton();
        initRefreshHandler();

        loadCustomizationAndCompanies();

        updateDisplayingType();
        preloadCacheableTiles();
        subscribeHeightChanges();
        subscribeVtmInfo();
        signInAnonymously();

        trackPreScreenOpen();
        startPinTimer();

        startCrewCountUpdates();
        initWaitProgress();
        initNoGpsViews();
        setupDraraRexSwitch();
        updateCrewSwitch();
        updateBonusesPanel();
        updateBonusesVisibility();
        createPaymentCallback();
        initOrderUpdates();
        initLayoutListeners();
        registerBackHandler();
    }

    @Override
    public void onDestroy() {
        ErrorLogger.getInstance().debug(MainActivity.class, "onDestroy");

        // Subscriptions are released before the map and menu are torn down. After this,
        // addressSubscription is nulled so no stale reference is left.
        disposables3.f();
        addressSubscription = null;

        cancelHideTask();
        cancelPrepareTask();
        cancelRetryTask();

        if (mainMenu != null) mainMenu.onPause2();
        if (mapView != null) {
            mapView.onStop2();
            mapView = null;
        }

        // Both the handler and its runnable must be set for the callback to be removed. If only
        // one was set, both fields are left as they are.
        if (delayedRefreshHandler != null && delayedRefreshRunnable != null) {
            delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
            delayedRefreshHandler = null;
            delayedRefreshRunnable = null;
        }

        if (callbackHandler != null && deferredUpdate != null) {
            callbackHandler.removeCallbacks(deferredUpdate);
            callbackHandler = null;
            deferredUpdate = null;
        }

        LocationStore.getInstance().refresh();
        com.bumptech.glide.b_2.d(this).c();

        // Ends the whole process once the main screen is finished
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Read before isAutoCloseEnabled is cleared at the end of this method, so the flag set for
        // the previous intent still applies here.
        if (hasPendingRouteOrder && mainMenu != null && !isAutoCloseEnabled) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
        }

        if (JaldaToRepository.getInstance().isMultiStopEnabled() && mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
        }

        GeocodingManager.getInstance().setCacheEnabled(true);
        checkReferralStatus();

        if (PromoCodeController.getInstance().isCompareLinkReady()) {
            processPendingLink();
            if (pinView != null) pinView.showAlert();
        }

        // The map is rebuilt when it is missing or when the configured map type has changed since
        // it was created.
        if (mapView == null || !mapView.isCurrentMapType()) {
            removeMapView();
            initMapView();
        }

        restoreDisplayingType();
        updateAddressTypeToSelect();
        scheduleMapCentering();

        // Push data and type are cleared before the route requirements load, so the same push is
        // not handled again on a later intent.
        if (isServiceActive()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            loadRouteRequirements();
        }

        isAutoCloseEnabled = false;
    }

    @Override
    public void onPause() {
        hideMap();

        // The handler and runnable are nulled after removal, so a later pause skips this block
        // until they are set up again.
        if (autoCloseHandler != null && autoCloseRunnable != null) {
            autoCloseHandler.removeCallbacks(autoCloseRunnable);
            autoCloseHandler = null;
            autoCloseRunnable = null;
        }

        if (mapView != null) {
            mapView.cancelAnimations();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            // Set only when a map exists. onResume sets it back to true without that check.
            geocodingAllowed = false;
        }

        // handler is used without a null check, so it must already be set up by onCreate before
        // the first pause.
        handler.removeCallbacks(pinRunnable);

        if (mainMenu != null) mainMenu.resetDraraRex();

        cancelPendingRequests();
        disposeReferralRequest();
        disposePositionSubscription();
        cancelTimerSubscription();

        CrewListManager.getInstance().clearCrews();
        bottomPaddingBlocked = true;

        unregisterConnectivityReceiver();
        if (mainMenu != null) hideKeyboard(mainMenu);

        if (addressSubscription != null) {
            addressSubscription.d();
            addressSubscription = null;
        }

        // All cleanup runs before the superclass pause.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectivityReceiver();
        handleOrderState();

        // Turned on before the map and location handling below, which may start geocoding.
        geocodingAllowed = true;

        if (mainMenu != null) {
            mainMenu.resetPager();
            mainMenu.showAlert();
        }

        if (mapView != null) {
            mapView.setMarkersVisible(true);
        }

        if (mapView != null) {
            if (!RoutesState.getInstance().isEnabled()) {
                if (isCrewsPanelVisible()) {
                    mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
                } else if (isOrderPanelVisible()) {
                    mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
                }

                subscribeVehiclePositions();
                mapView.refreshView();
            }

            CrewListManager.getInstance().refreshCrewFilterKey();
            startOrderSearch();
            subscribeToPositions();
            loadOrderData();
            updateAddressPin();
        }

        updatePinView();
        updatePinContainerVisibility();

        // Once a departure address exists, the map's bottom padding stays blocked, just as it is
        // after a pause.
        if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            bottomPaddingBlocked = true;
        }

        restartToInitial();
        updateCostVisibility();

        // && binds tighter than ||. Location handling runs only when no compare link is pending
        // and either the crew time is visible, or there is no pre-order address and no crew info
        // is visible.
        boolean skipLocationHandling = PromoCodeController.getInstance().isCompareLinkReady()
                || !(OrderFacade.getInstance().isCrewTimeVisible()
                || !OrderFacade.getInstance().hasPreOrderAddress()
                && !OrderFacade.getInstance().isCrewInfoVisible());

        if (!skipLocationHandling) {
            LocationStore locationStore = LocationStore.getInstance();

            // In night mode or AllaLin vector mode with crew time visible, the selected city's
            // centre is used instead of the device location. Tracking is switched off so it does
            // not move the map away again.
            if (OrderFacade.getInstance().isCrewTimeVisible() && (isNightMode || isAllaLinVector())) {
                CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();
                CityInfo.CityCircle cityCircle;

                if (cityInfo != null && (cityCircle = cityInfo.getCityCircle()) != null && cityCircle.centerExists()) {
                    MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                    cityCenterApplied = true;
                    locationStore.setTrackingEnabled(false);
                    scheduleGeocodeAt(position);
                    OrderFacade.getInstance().clearAllOrderCache();
                    // This early return skips the rest of onResume: periodic updates, the crew
                    // screen, preliminary cost, payment flag reset, map padding, the route bus
                    // request and the background order load.
                    return;
                }
            }

            // Covers the case where location is blocked, a permission is missing, or the first
            // load has already run. The else branch handles the first load with the device
            // position.
            if (isLocationBlocked() || !hasAllLocationPermissions() || initialLoadStarted) {
                ErrorLogger.getInstance().info(this.getClass(), "Initial_load", "coords exists");

                if (LocationStore.getInstance().isActive()) {
                    if (isNightMode || isAllaLinVector()) {
                        CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();
                        CityInfo.CityCircle cityCircle;

                        if (cityInfo != null && (cityCircle = cityInfo.getCityCircle()) != null && cityCircle.centerExists()) {
                            MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                            cityCenterApplied = true;
                            locationStore.setTrackingEnabled(false);
                            scheduleGeocodeAt(position);
                        }
                    }
                } else if (locationStore.isTrackingEnabled()) {
                    Location l = locationStore.getLocation();
                    if (l != null) {
                        MapGeoPosition position = new MapGeoPosition(l.getLatitude(), l.getLongitude());
                        if (isNightMode || isAllaLinVector()) {
                            cityCenterApplied = true;
                            locationStore.setTrackingEnabled(false);
                            scheduleGeocodeAt(position);
                        }
                    } else {
                        centerOnCity();
                    }
                } else {
                    centerOnCity();
                }
            } else {
                // The flag is set first, so every later resume takes the branch above rather than
                // moving to the current position again.
                initialLoadStarted = true;
                moveToCurrentPosition();
                handleLocationButtonClick();

                if (gpsStateReceiver != null && gpsStateReceiver.getGpsEnabled() && mainMenu != null) {
                    mainMenu.postDraggingState(true);
                }
            }
        }

        startPeriodicUpdate();
        openCrewScreen();

        // The preliminary cost loads only for a user with a stored phone, and only while no
        // address subscription is active.
        if (addressSubscription == null && AuthManager.getInstance().hasStoredPhone()) {
            loadPreliminaryCostForOrder(0L);
        }

        hideKeyboard(contentLayout);
        currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        PaymentManager p = PaymentManager.getInstance();
        // Either card flag triggers a menu scroll reset, and both flags are then cleared so the
        // reset happens once.
        if (mainMenu != null && (p.isCardPaymentFlag() || p.isCardFlag())) {
            mainMenu.resetScroll();
            p.setCardPaymentFlag(false);
            p.setCardFlag(false);
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (lastRouteInfo != null) {
            // draraRexSwitch is used without a null check, so setupDraraRexSwitch must have run
            // in onCreate.
            draraRexSwitch.requestBusSelection();
        }

        if (mapView != null) mapView.refreshView();
        if (mainMenu != null) {
            mainMenu.refreshDisplay();
            mainMenu.showAlert();
            mainMenu.observeLayoutSizes();
        }

        updateBonusesPanel();
        loadOrdersInBackground();
    }

    @Override
    public void onStart() {
        super.onStart();

        subscribeToMapMoves();
        scheduleMapCentering();

        if (hasLocationPermissions()) observeDriverStatus();

        loadLastHistoryAddress();
        updateCrewPanels();
        registerLayoutListener();
        registerGpsStateReceiver();
        setupMainViews();

        if (mapView != null) {
            mapView.clearOverlays2();
            mapView.subscribeAddressSearch();
        }

        // The secondary panel shows only when orders can be shown, no crew types are available,
        // multi-stop is off and no type can be selected automatically. In every other case it is
        // hidden.
        if (canShowOrders()
                && !DraraRexManager.getInstance().hasAvailableDraraRex()
                && !JaldaToRepository.getInstance().isMultiStopEnabled()
                && !DraraRexManager.getInstance().isAutoSelectable()) {
            secondaryPanel.setVisibility(View.VISIBLE);
        } else {
            secondaryPanel.setVisibility(View.GONE);
        }

        // News opens only when there are action items, the media cache has expired as of now, and
        // a phone is stored.
        if (NewsManager.getInstance().hasActionItems()
                && MediaCache.getInstance().isCacheExpired(new Date())
                && AuthManager.getInstance().hasStoredPhone()) {
            NewsActivity.start(this, true,
                    1,
                    -1, true);
        }

        trackMainScreenMode();
        requestReferralCode();

        if (mainMenu != null) {
            CrewType t = DraraRexManager.getInstance().getCurrentCrewType();
            boolean isSimple = ApplicationProvider.getInstance().isSimpleOrdersOnly();
            boolean isPrivate = ApplicationProvider.getInstance().isPrivateMode();
            boolean isRouteOnly = ApplicationProvider.getInstance().isRouteOnly();
            boolean isSpecial = ApplicationProvider.getInstance().isSpecialMode();
            boolean canRoute = ApplicationProvider.getInstance().canUseRouteTransport();

            // The modes are checked in priority order: simple-only, then private, then route-only,
            // then special with route transport. Without a stored phone, multi-stop follows the
            // current crew type, and it is left untouched when that type is null.
            if (AuthManager.getInstance().hasStoredPhone()) {
                if (isSimple) {
                    JaldaToRepository.getInstance().setMultiStop(false);
                } else if (isPrivate) {
                    JaldaToRepository.getInstance().setMultiStop(true);
                } else if (isRouteOnly) {
                    RoutesState.getInstance().setEnabled(true);
                    DraraRexManager.getInstance().setCrewTypeSelected(true);

                    if (mainMenu != null) {
                        mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
                        mainMenu.updateCrewAvailability();
                        mainMenu.refreshDisplay();
                    }

                    if (mapView != null) {
                        mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
                    }

                    updateBonusesPanel();
                    JaldaToRepository.getInstance().setPassengers(0);
                    JaldaToRepository.getInstance().setCrewInfo(null);
                    initScreenState();
                } else if (isSpecial && canRoute) {
                    JaldaToRepository.getInstance().setMultiStop(true);
                }
            } else if (t != null) {
                JaldaToRepository.getInstance().setMultiStop(t.isJaldaTo());
            }

            if (JaldaToRepository.getInstance().canCreateBundle()) {
                mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
            } else {
                mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
            }

            // A stale bus screen is dropped when routes are off and the current type is neither a
            // bus nor special transport.
            if (mainMenu.getDisplayingType() == OrderScreen.BUS_SELECTED
                    && !RoutesState.getInstance().isEnabled()
                    && t != null
                    && !t.isBusType()
                    && !t.isJaldaTo()) {
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }

            mainMenu.refreshMainView();
        }

        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            // pinView is used without a null check here.
            pinView.hide(false);
        }

        if (mapView != null && !RoutesState.getInstance().isEnabled()) {
            if (isOrderPanelVisible()) {
                mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            } else if (isCrewsPanelVisible()) {
                mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
            }

            if (!OrderFacade.getInstance().isOrderRefreshable()) {
                mapView.allowUpdates();
            }

            mapView.refreshView();
        }

        subscribeToSettings();
    }

    @Override
    public void onStateChanged(boolean state) {
        // Acts only when the reported state differs from the receiver's current value. The shadow
        // is shown while GPS is off.
        if (gpsStateReceiver != null && state != gpsStateReceiver.getGpsEnabled()) {
            setShadowVisible(!state);
            updateTopIcons(state);
        }

        // Dragging state is turned off only when GPS goes off and location is not blocked by other
        // means.
        if (!state && !isLocationBlocked() && mainMenu != null) {
            mainMenu.postDraggingState(false);
        }
    }

    @Override
    public void onStop() {
        unregisterGpsReceiver();

        if (mapView != null) {
            mapView.cancelCityTask();
            mapView.refreshMarkers2();
            mapView.updateMapView();
        }

        if (cityLocationSubscription != null && !cityLocationSubscription.i()) {
            cityLocationSubscription.d();
            cityLocationSubscription = null;
        }

        super.onStop();
    }

    public final void refreshPinView3() {
        pinView.showAlert();
    }

    public final void handleError(Throwable t) {
        // A blocked account continues to onMapReady instead of showing the promo error. Every
        // error is logged either way.
        if (t instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            showPromoCodeError();
        }

        ErrorLogger.getInstance().logException(t);
    }

    public final void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    public final void handlePromoOrReferral(String flag) {
        // Null, empty or unknown flags do nothing.
        if (flag == null || flag.isEmpty()) return;

        if (flag.equals("referral")) {
            AnalyticsManager.getInstance().syncFlags();
        } else if (flag.equals("promo")) {
            AnalyticsManager.getInstance().syncRemoteSettings();
        }
    }

    public final void showPromoCodeError() {
        Snackbar.make(contentLayout, R.string.code_applied_failure_msg, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onMainMenuRefresh() {
        updateBonusesPanel();
        updateCrewSwitch();
        refreshOrderState();
    }

    @Override
    public void onCrewTypeSelected() {
        if (pinView != null) {
            if (AuthManager.getInstance().hasStoredPhone()) {
                pinView.updatePin(!AuthManager.getInstance().hasStoredPhone());
            }
        }

        if (mainMenu != null) {
            mainMenu.refreshMainView();
            mainMenu.refreshCrewsAndTypes();
        }

        if (mapView != null) {
            DraraRexManager.getInstance().setCrewTypeSelected(true);
            mapView.refreshView();
            if (RoutesState.getInstance().isEnabled()) {
                mapView.setTouchedByUser(false);
            }
        }

        CrewType selected = DraraRexManager.getInstance().getCurrentCrewType();
        CrewType crewType2 = DraraRexManager.getInstance().getLastSelectedCrewType();
        // Must be read before setLastSelectedCrewType below overwrites the last selected type.
        boolean prevDelivery = crewType2 != null && crewType2.isDeliveryType();
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (selected != null && (selected.isDeliveryType() || selected.isPartnerType())) {
            if (pinView != null) {
                // isOrderConfirmed is read here before it is cleared below. A confirmed order that
                // switches to delivery or partner from a non-delivery type goes back to departure
                // selection.
                if (isOrderConfirmed && !prevDelivery) {
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, this::resetToDepartureSelection2);
                } else {
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, () -> handleCrewType(selected));
                }
            }

            if (bottomPanel != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            }

            orderFacade.clearUncreatedTrack();
            if (mapView != null) mapView.refreshView();
        }

        isOrderConfirmed = false;
        // Bus types start the order search and hide the bonuses button. All other types cancel
        // pending requests and show the button only when a bonus is available.
        if (selected != null && selected.isBusType()) {
            startOrderSearch();
            ScreenSwitchAnimations.setVisibilityAnimated(bonusesButton, false, null);
        } else {
            cancelPendingRequests();
            ScreenSwitchAnimations.setVisibilityAnimated(bonusesButton, isBonusAvailable(), null);
        }

        if (isJaldaToOrder()) {
            disposeReferralRequest();
            cancelPendingRequests();
            updateBadgeState();
        }

        if (mapView != null) mapView.refreshView();

        // Old-flow multi-stop always hides the route view, clears the track and resets any auction
        // price to 0.0.
        if (JaldaToRepository.getInstance().isMultiStopEnabled()
                && !JaldaToRepository.getInstance().isNewFlowEnabled()) {
            ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
            orderFacade.clearUncreatedTrack();

            if (pinView != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, this::resetToDepartureSelection2);
            }

            if (bottomPanel != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            }

            cancelPendingRequests();
            disposeReferralRequest();
            if (mapView != null) mapView.refreshView();

            PaymentManager.getInstance().setAuctionFlag(false);
            PaymentManager.getInstance().setAuctionCost(0.0);
            if (mainMenu != null) mainMenu.refreshOrder();
        } else {
            // Delivery and partner types never show the route view. Regular types show it only
            // when an order can be created and no bonus auction, multi-stop or auction applies.
            if (selected != null && (selected.isDeliveryType() || selected.isPartnerType())) {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
            } else if (canCreateOrder()
                    && !isBonusAuctionApplicable()
                    && !JaldaToRepository.getInstance().isMultiStopEnabled()
                    && !isAuctionAvailable()
                    && selected != null
                    && !selected.isBusType()
                    && !selected.isJaldaTo()) {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, true, null);
            } else if (isJaldaToMode()) {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, true, null);
            } else {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
            }

            if (!isJaldaToOrder()) {
                cancelPendingRequests();
                disposeReferralRequest();
                clearSelectedCrew2();
                updateBadgeState();
            }

            // The auction flag and cost are reset when no type is selected or the selected type
            // cannot use auction orders.
            if (selected == null || !selected.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuctionFlag(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
                if (mainMenu != null) mainMenu.refreshOrder();
            }
        }

        updateCrewPanels();
        currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        if (mainMenu != null && mainMenu.isBottomViewVisible()) {
            refreshBottomView();
        }

        if (draraRexSwitch != null && selected != null && !selected.isBusType()
                && draraRexSwitch.getVisibility() == View.VISIBLE) {
            updateCrewSwitch();
        }

        DraraRexManager.getInstance().setLastSelectedCrewType(selected);

        showPreOrderDepartureDialog(() -> showPreOrderTime(), () -> setDepartureNow(orderFacade));

        // Vehicle sharing orders keep only the first address
        if (selected != null && selected.isDralaRix()) {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order != null) {
                List<AddressBeforeCreating> addr = order.getAddresses();
                // Lists of zero or one address are left unchanged. For example, three addresses
                // are cut to the first one.
                if (addr != null && addr.size() > 1) {
                    order.setAddresses(addr.subList(0, 1));
                    OrderFacade.getInstance().setUncreatedOrder(order);
                }
            }
            AnalyticsManager.getInstance().logEventWithBundle("on_sharing_crewgroup_select", new Bundle());
            AnalyticsManager.getInstance().logRegistration();
        }
    }

    @Override
    public boolean areLocationPermissionsGranted() {
        // Both fine and coarse location are required. If either is missing, the result is false.
        boolean hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return hasFine && hasCoarse;
    }
}
