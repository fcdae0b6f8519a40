package com.zenrenix.obsavan.view.activities;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.analytics.AnalyticsManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.map.descriptor.PointFocus;
import dialog.DialogFragmentBase;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;
import display.DisplayTypeListener;
import geo.markers.GeoCircle;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import logging.ErrorLogger;
import app.map2.MapSettings;
import app.media.MediaCache;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.routes.RoutesState;
import jaldato.JaldaToRepository;
import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.guides.GuidesActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main order screen. Most view and map fields can be null, so almost every method checks them
 * before use and skips that step when one is missing.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener, BlackListDialog.Listener, DisplayTypeListener, SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener {

    /**
     * Subscriptions from geocodeAddress, updateDepartureByLocation and startPinTimer are all added
     * here through b(...).
     */
    public final gn.a_2 disposables3 = new gn.a_2();

    public ImageView centerIcon;
    public Handler bottomHandler;
    public MainMenuView mainMenu;
    public PinView pinView;
    public boolean busMode;
    public ConstraintLayout secondaryPanel;
    public ConstraintLayout bottomPanel;
    public Button orderButton;
    public View routeView;
    public Runnable deferredRunnable;
    public ImageView currentLocationHoverImage;
    public AbstractAddressMap mapView;

    public CityInfo currentCity;
    public GpsStateChangeReceiver gpsStateReceiver;
    public boolean gpsReceiverRegistered;
    public gn.b_2 roadEventsSubscription;
    public Drawable bonusDrawable2;
    public Drawable bonusDrawable;

    public Handler handler;
    public Runnable pinRunnable;
    public Handler autoCloseHandler;
    public Runnable autoCloseRunnable;
    public boolean autoCrewMode;
    public gn.b_2 addressSubscription;
    public boolean isOrderConfirmed;
    public gn.b_2 auctionDisposable;
    public gn.b_2 addressDisposable2;
    public Runnable delayedRunnable;
    public boolean isBlockedByGps;
    public boolean isRetryPending;
    public boolean addressesLoaded;
    /**
     * startPinTimer reads each value from this subject as a Boolean, so only Boolean values should
     * be pushed into it.
     */
    public final eo.b_2 crewsSubject = eo.b_2.s0();

    @Override
    public void applyAnimatedTabsTransition(View fourth, View fifth, View additionalGroup, View[] tabsAndButton, View crewGroup, View crewBody, int heightDelta, ViewPropertyTween.EndListener endTr) {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Nothing animates when there is no current crew type or it is a bus type. In that case
        // this method never calls endTr.
        if (crewType != null && !crewType.isBusType()) {
            // The crew views are passed only when special transport is available, and the
            // secondary panel only when saving routes is enabled. Otherwise null goes in their
            // place.
            ViewAnimations.animateMenuTransition(fourth, fifth, additionalGroup, tabsAndButton, isJaldaToAvailable() ? crewGroup : null, isJaldaToAvailable() ? crewBody : null, bottomPanel, OrderFacade.getInstance().isSaveRouteEnabled() ? secondaryPanel : null, mainMenu.getMenuTabsAndButtonView(), heightDelta, ViewAnimations.computeOffset(ViewAnimations.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0), createCrewAnimationCallback(
                    isJaldaToAvailable() ? crewGroup : null,
                    isJaldaToAvailable() ? crewBody : null,
                    endTr
            ));
        }
    }

    @Override
    public void onSpecSelected() {
        JaldaToRepository stRepository = JaldaToRepository.getInstance();
        isOrderConfirmed = true;
        OrderFacade.getInstance().resetFirstAddress();
        RoutesState.getInstance().setSelectedRoute(null);
        RoutesState.getInstance().setEnabled(false);
        RoutesState.getInstance().clearStops();
        RoutesState.getInstance().setLoading(false);
        DraraRexManager.getInstance().setCrewTypeSelected(true);
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // By default this is the client's special transport crew type. It is replaced by the first
        // listed crew type only when hasJaldaToCrew() is true and that list is non-empty.
        CrewType type = DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
        if (hasJaldaToCrew()) {
            List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(true);
            if (!ArrayUtils.isNullOrEmpty(draraRex)) {
                type = draraRex.get(0);
            }
        }
        if (type != null && mainMenu != null) {
            // Outside the new flow the current crew type is left unchanged, and only the pager and
            // menu are refreshed.
            if (stRepository.isNewFlowEnabled()) {
                DraraRexManager.getInstance().selectCrewType(type);
            }
            refreshCrewGroupPager();
            stRepository.setMultiStop(true);
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.updateCrewAvailability();
            mainMenu.onCrewTypeChanged(type);
            if (stRepository.isNewFlowEnabled()) {
                mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
            }
        }
        if (mapView != null) {
            resetMapTouchState();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }
        if (pinView != null) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            if (!pinView.isHidden()) {
                pinView.hideContent(true, null);
            }
        }
        // The field is cleared after d() so that later null checks see no address subscription.
        if (addressSubscription != null) {
            addressSubscription.d();
            addressSubscription = null;
        }
        if (mainMenu != null) {
            mainMenu.setFooterVisible(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
        updateBonusesPanel();
    }

    public final Drawable getBonusIcon2() {
        if (bonusDrawable2 == null)
            bonusDrawable2 = BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main, R.color.order_history_header_text_color);
        return bonusDrawable2;
    }

    public final boolean isAllaLinVector() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS_VECTOR;
    }

    public final void onAddressesLoaded(List addresses) {
        // Pending requests are cancelled before the crew list loads. addressesLoaded is set only
        // after both calls have returned.
        cancelPendingRequests();
        loadCrewsList();
        this.addressesLoaded = true;
    }

    public final void resetPinState() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();
        autoCloseHandler = null;
        autoCloseRunnable = null;
        pinView.showAlert();
    }

    public final void showGuidesIfRequired() {
        if (MediaCache.getInstance().hasValidItems() && MediaCache.getInstance().isAvailable()) {
            synchronized (MainActivity.class) {
                if (mapView != null) {
                    mapView.cancelCityTask();
                }
                GuidesActivity.start(MainActivity.this, true, false);
                AnalyticsManager.getInstance().logRegistrationScreen();
            }
        }
    }

    public final void updateTopIcons(boolean mapNullOrMainInactive) {
        // The center icon is refreshed in both branches. The hover image is cleared and set to
        // GONE only when the flag is true.
        if (!mapNullOrMainInactive) {
            currentLocationHoverImage.setImageDrawable(getCurrentLocationIcon());
            centerIcon.setImageDrawable(getCenterIcon());
            currentLocationHoverImage.setVisibility(View.VISIBLE);
        } else {
            currentLocationHoverImage.setImageDrawable(null);
            currentLocationHoverImage.setVisibility(View.GONE);
            centerIcon.setImageDrawable(getCenterIcon());
        }
    }

    @Override
    public void onPositionSelected(MapGeoPosition position) {
        // Location controls are disabled only while the bottom panel is showing.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            setLocationControlsEnabled(false);
        }
        if (mainMenu != null) {
            mainMenu.postDraggingState(false);
        }
    }

    @Override
    public void onArrivalSelectionStarted() {
        onResumeRefresh();
        if (mapView != null) {
            disableGeocoding();
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.clearAddressOverlay();
            AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getDestinationAddress();
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                mapView.setPointFocus(PointFocus.ARRIVAL);
            }
        }
        // While the arrival point is chosen, all bottom panels are hidden and the pin switches to
        // point 1. setDepartureSelection switches it back to 0.
        if (bottomPanel != null) bottomPanel.setVisibility(View.GONE);
        if (secondaryPanel != null) secondaryPanel.setVisibility(View.GONE);
        if (routeView != null) routeView.setVisibility(View.GONE);
        if (pinView != null) pinView.setPoint(1);
        refreshMapIfPending();
    }

    @Override
    public void onConnected() {
        // The payment dialog is dismissed only when the connectivity check also reports online.
        if (isOnline()) dismissPaymentDialog();
    }

    @Override
    public void onCashPaymentSelected() {
        super.onCashPaymentSelected();
        // Choosing cash clears any crew already picked on the uncreated order.
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (PaymentManager.getInstance().isPaymentOptionsSelectionRequired() && mainMenu != null) {
            mainMenu.setDisplayingState(OrderState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    // Looks the city up in the selected VTM first, then in the full city list.
    public final CityInfo findMatchingCity(CityInfo city) {
        VtmInfo vtmInfo = VtmCityManager.getInstance().getSelectedVtm();
        // The full city list is searched only when a VTM is selected and its city list is
        // non-empty. With no VTM, an empty list, or no match anywhere, the argument is returned as
        // is.
        if (vtmInfo == null) return city;
        List<CityInfo> vtmCities = vtmInfo.getCities();
        if (vtmCities == null || vtmCities.isEmpty()) return city;
        for (CityInfo c : vtmCities) {
            // The list's own instance is returned, not the argument, even though the two are
            // equal.
            if (c != null && c.equals(city)) return c;
        }
        List<CityInfo> managerCities = VtmCityManager.getInstance().getCities(false);
        for (CityInfo c : managerCities) {
            if (c != null && c.equals(city)) return c;
        }
        return city;
    }

    public final boolean isYandexMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.YANDEX;
    }

    public final void handleAuthError(Throwable throwable) {
        if (mainMenu != null) {
            mainMenu.updateRouteAddresses();
        }
        // Only AccountBlockedException triggers onMapReady. Every error, including that one, is
        // logged.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    public final void finishPinSelection() {
        // The pin content is shown only if the pin is hidden and either the crews panel or
        // destination mode is active. resetPinState runs once it has been shown.
        if (pinView != null && pinView.isHidden() && (isCrewsPanelVisible() || isDestinationMode())) {
            updateMapLayout();
            pinView.showAlert();
            pinView.showContent(this::resetPinState);
        }
    }

    public final void refreshOrderState() {
        updateBadgeState();
        // autoCrewMode is reset whenever routes are disabled, so getCurrentCrewType can pick AUTO
        // again for bus groups.
        if (!RoutesState.getInstance().isEnabled()) {
            autoCrewMode = false;
            updateCrewSwitch();
        }
        updateCrewSwitch();
        updateBonusesPanel();
    }

    public final void refreshMainScreen() {
        if (mapView != null) {
            OrderFacade.getInstance().cloneAddresses();
            mapView.allowUpdates();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            mapView.setStopEditedNow(false);
            refreshMapIfPending();
            // This line needs a non-null uncreated order.
            int addressCount = OrderFacade.getInstance().getUncreatedOrder().getAddressesCount();
            boolean syncEnabled = OrderFacade.getInstance().isOrderSyncEnabled();
            boolean recentEnabled = OrderFacade.getInstance().isRecentAddressesEnabled();
            boolean multiStop = JaldaToRepository.getInstance().isMultiStopEnabled();
            // Example: with recent addresses on and multi-stop off, 0 addresses and sync off give
            // false. 1 address, or sync on, gives true. Multi-stop on always gives false.
            mainMenu.setIndeterminateCostState(recentEnabled && !multiStop && (addressCount >= 1 || syncEnabled));
            mainMenu.refreshMenuLayout();
        }
        if (mainMenu != null && mainMenu.isSelectingAddressFields()) {
            if (!pinView.isHidden()) {
                // If the pin is still visible, it is hidden first and the child views refresh when
                // that finishes. If it is already hidden, panel visibility updates straight away.
                pinView.hideContent(true, this::refreshChildViews);
            } else {
                mainMenu.updatePanelVisibility();
            }
        }
        if (pinView != null) {
            // Outside coverage the pin switches to point 4. Inside coverage it shows the time
            // instead.
            if (!isWithinCoverage()) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.showAlert();
        }
        schedulePinPoint();
        ScreenSwitchAnimations.setVisibilityAnimated(orderButton, false, null);
        if (!OrderFacade.getInstance().isOrderRefreshable()) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
        }
        if (OrderFacade.getInstance().isOrderRefreshable()) {
            // When the order cannot be refreshed, the bottom panel is made INVISIBLE rather than
            // GONE, so it keeps its layout space at the crew type bar margin.
            ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, this::animateBottomPanel);
        } else {
            ScreenSwitchAnimations.setBottomMargin(bottomPanel, getCrewTypeBarHeight());
            bottomPanel.setVisibility(View.INVISIBLE);
        }
        setAvailableCrewsButtonMargin(getCrewTypeBarHeight());
        updateMapLayout();
        GeocodingManager.getInstance().setHouseSearchEnabled(false);
        if (canCreateOrder() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            ScreenSwitchAnimations.setVisibilityAnimated(routeView, true, null);
        }
        if (currentCity != null) {
            // The 1000 ms delayed refresh is scheduled only once a city is known.
            scheduleDelayedRefresh(1000L);
        }
        if (secondaryPanel != null && OrderFacade.getInstance().isSaveRouteEnabled()) {
            // The panel shows only when no crew type is selected, multi-stop is off, and no crew
            // types are available. Any one of these being true hides it.
            boolean secondaryPanelVisible = !(DraraRexManager.getInstance().isCrewTypeSelected() || JaldaToRepository.getInstance().isMultiStopEnabled() || DraraRexManager.getInstance().hasAvailableDraraRex());
            ScreenSwitchAnimations.setVisibilityAnimated(secondaryPanel, secondaryPanelVisible, this::hideRoutePreview);
        }
    }

    public final void startDelayedRefresh() {
        resetMapTouchState();
        // A new Handler is created on every call, so a runnable posted by an earlier call is not
        // tracked by this field any more. lockZoomAnimation runs 2000 ms later.
        bottomHandler = new Handler();
        deferredRunnable = this::lockZoomAnimation;
        bottomHandler.postDelayed(deferredRunnable, 2000L);
    }

    public final void unregisterGpsReceiver() {
        // The flag stops a second unregister. Android throws IllegalArgumentException for a
        // receiver that is not registered; that is ignored here, and the flag is cleared either
        // way.
        if (gpsStateReceiver != null && gpsReceiverRegistered) {
            try {
                unregisterReceiver(gpsStateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            gpsReceiverRegistered = false;
        }
    }

    @Override
    public void onDismissed() {
        // The old position subscription is disposed before a new one is made, so only one stays
        // active after a dialog closes.
        disposePositionSubscription();
        subscribeToPositions();
    }

    @Override
    public void onDisplayingTypeChanged(OrderScreen newDisplayingType) {
        // A null type is ignored. The drawer is locked on every screen except NOTHING_SELECTED.
        if (newDisplayingType == null) return;
        switch (newDisplayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS: {
                boolean addressChanged = OrderFacade.getInstance().getUncreatedOrder().isAddressChanged();
                if (pinView != null && addressChanged) {
                    // The address-changed flag is cleared as soon as it is read, so the progress
                    // and cancel steps below run once per change, and only while the order is not
                    // ready.
                    OrderFacade.getInstance().getUncreatedOrder().setAddressChanged(false);
                    if (!OrderFacade.getInstance().isOrderReady()) {
                        pinView.showCrewsProgress();
                        cancelPendingRequests();
                        disposeReferralRequest();
                        updateBadgeState();
                    }
                }
                lockDrawerMenu();
                break;
            }
            case NOTHING_SELECTED:
                unlockDrawerMenu();
                break;
            default:
                lockDrawerMenu();
                break;
        }
    }

    public final ViewPropertyTween.EndListener createCrewAnimationCallback(View crewGroup, View crewBody, ViewPropertyTween.EndListener tr) {
        return () -> onPanelAnimationEnd(tr, crewBody, crewGroup);
    }

    public final void onCrewsReloaded(List addresses) {
        updateCrewSwitch();
        refreshCrewTypeState();
    }

    public final void onCrewSelectionChanged(boolean crewSelected) {
        if (crewSelected) {
            resetToDeparture();
            // On the Google Pay path the order button stays disabled while payment data loads. The
            // other path marks the order paid and not online, and closes all dialogs before crew
            // selection opens.
            if (canPayWithGooglePay()) {
                loadPaymentData();
                if (mainMenu != null) {
                    mainMenu.setOrderButtonEnabled(false);
                    if (mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED) {
                        scheduleLocationRefresh();
                    }
                }
            } else {
                OrderFacade.getInstance().setPaidFlag(true);
                OrderFacade.getInstance().setOnlineFlag(false);
                dismissAllDialogs();
                showCrewSelection();
            }
            if (mapView != null) {
                mapView.setMarkersVisible(true);
            }
        } else {
            // This tag must match the one used when the crew selection dialog is shown, or the
            // dialog stays open.
            DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    public void schedulePinPoint() {
        if (isOrderPanelVisible()) {
            // Only pinRunnable posted on handler is removed. The 1750 ms restore below is posted
            // on its own new Handler, so this call never cancels it.
            handler.removeCallbacks(pinRunnable);
            if (pinView != null && !pinView.isHidden()) {
                pinView.hideContent(true, this::hidePinIfNeeded);
            }
        } else if (isCrewsPanelVisible()) {
            new Handler().postDelayed(this::restorePinView, 1750L);
        }
    }

    public final void setDepartureSelection() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.setPointFocus(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            // Point 0 is the departure pin. Arrival uses 1.
            pinView.setPoint(0);
        }
    }

    public final void cancelPendingRequests() {
        if (addressDisposable2 != null) {
            addressDisposable2.d();
            addressDisposable2 = null;
        }
        if (auctionDisposable != null) {
            auctionDisposable.d();
            auctionDisposable = null;
        }
    }

    @Override
    public void geocodeAddress(String cardId) {
        PaymentManager pm = PaymentManager.getInstance();
        // Cards are requested only when cards are enabled and no discount is cached for this card
        // id. So a cached discount skips the request, and an uncached one fetches cards each time.
        if (pm.isCardsEnabled() && pm.getCachedDiscount(cardId) == null) {
            gn.b_2 d = pm.loadCardsByCardId(cardId, false).v(co.a_2.b()).E(co.a_2.b()).C(res -> onCardsLoaded((List) res), err -> onCardsLoadError((Throwable) err));
            disposables3.b(d);
        }
    }

    @Override
    public void onMapStateRefresh() {
        disableGeocoding();
    }

    @Override
    public boolean isJaldaToMode() {
        // All five conditions must hold. The current crew type is checked for null before
        // isJaldaTo is called on it.
        return AuthManager.getInstance().hasStoredPhone() && JaldaToRepository.getInstance().canCreateBundle() && JaldaToRepository.getInstance().isJaldaToAvailable() && DraraRexManager.getInstance().getCurrentCrewType() != null && DraraRexManager.getInstance().getCurrentCrewType().isJaldaTo();
    }

    public final void showAddressOnMap(PointFocus focus) {
        MapGeoPosition[] wayPoints = OrderFacade.getInstance().getOrderComment();
        if (mapView != null) {
            // With no waypoints (null or empty), the map focuses the given point. Otherwise the
            // preliminary route is shown instead.
            if (wayPoints == null || wayPoints.length <= 0) {
                mapView.setPointFocus(focus);
            } else {
                mapView.applyPreliminaryRoute();
            }
        }
    }

    public final ViewPropertyTween.EndListener createCrewAnimationCallbackAlt(View crewGroup, View crewBody, ViewPropertyTween.EndListener tr) {
        return () -> finishTransition(tr, crewBody, crewGroup);
    }

    public final void clearSelection() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
            setLoadingVisible(false);
        }
    }

    public final void handleUserError(Throwable err) {
        if (err instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().logError(err);
    }

    public final void moveToCityCenter(boolean animate) {
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        // The selected city's circle center is tried first and the stored location city position
        // second. If neither exists, the map does not move.
        if (selectedCity != null && selectedCity.getCityCircle() != null && selectedCity.getCityCircle().centerExists()) {
            MapGeoPosition cityCenter = new MapGeoPosition(selectedCity.getCityCircle().getLatitude(), selectedCity.getCityCircle().getLongitude());
            moveMapToPosition(cityCenter);
            return;
        }
        MapGeoPosition locationCityPos = LocationStore.getInstance().getCityPosition();
        if (locationCityPos != null) {
            moveMapToPosition(locationCityPos);
        }
    }

    public final void updateDepartureByLocation(Location location) {
        MapGeoPosition geoPosition = null;
        boolean isGeoPositionByLocation = false;
        // Nothing happens unless the order is refreshable and both the map and menu exist.
        if (!OrderFacade.getInstance().isOrderRefreshable()) return;
        if (mapView == null || mainMenu == null) return;
        if (!OrderFacade.getInstance().isMapPresent() && mainMenu.getDisplayingType() != OrderScreen.SELECTING_DEPARTURE_ADDRESS && mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED && mainMenu.getDisplayingType() != OrderScreen.PRE_SCREEN) {
            // Off-map and on any screen other than departure, nothing-selected or pre-screen, the
            // saved addresses state is cleared and the departure stays as it is.
            SavedAddressesProvider.getInstance().setState(null);
            return;
        }

        AddressBeforeCreating firstAddress = OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress();
        // A fresh location keeps the existing departure address. Otherwise the device location is
        // used unless the entrance is shown. If neither applies, a null position is passed on.
        if (firstAddress != null && isLocationFresh()) {
            geoPosition = new MapGeoPosition(firstAddress);
        } else if (location != null && !shouldShowEntrance()) {
            geoPosition = new MapGeoPosition(location);
            LocationStore.getInstance().markUpdateTime();
            isGeoPositionByLocation = true;
        }
        // The lambda below can only capture effectively final locals, so the reassigned values are
        // copied here.
        MapGeoPosition finalGeoPosition = geoPosition;
        boolean finalIsGeoPositionByLocation = isGeoPositionByLocation;
        // Handle the departure address first, then apply the resulting position after a short delay.
        dn.b_2 completable = dn.b_2.F(300L, TimeUnit.MILLISECONDS).E(co.a_2.b()).v(fn.a_2.a()).m(() -> handleAddressBeforeCreating(firstAddress)).j(300L, TimeUnit.MILLISECONDS).v(fn.a_2.a());
        jn.a_2 action = () -> applyGeoPosition(finalGeoPosition, finalIsGeoPositionByLocation, location);
        gn.b_2 disposable = completable.C(action, ErrorLogger.getInstance()::logError);
        disposables3.b(disposable);
    }

    public final void cancelTimerSubscription() {
        if (roadEventsSubscription != null) {
            roadEventsSubscription.d();
            roadEventsSubscription = null;
        }
    }

    @Override
    public void onAddressesChanged() {
        disposeReferralRequest();
        loadDraraRexData();
    }

    public final void startPinTimer() {
        gn.b_2 d = crewsSubject.p(750L, TimeUnit.MILLISECONDS).i0(co.a_2.b()).a0(fn.a_2.a()).e0(hasCrews -> onPinTimerTick(this, (Boolean) hasCrews));
        disposables3.b(d);
    }

    public final DraraRexSwitch.Selection getCurrentCrewType() {
        if (DraraRexManager.getInstance().isBusesGroup()) {
            // Example for a bus group: autoCrewMode false with crew types available gives AUTO.
            // autoCrewMode true, or nothing available, gives BUS. Non-bus groups give SPECIAL only
            // in multi-stop mode.
            boolean useAuto = !autoCrewMode && DraraRexManager.getInstance().hasAvailableDraraRex();
            return useAuto ? DraraRexSwitch.Selection.AUTO : DraraRexSwitch.Selection.BUS;
        }
        boolean isSpecial = JaldaToRepository.getInstance().isMultiStopEnabled();
        return isSpecial ? DraraRexSwitch.Selection.SPECIAL : DraraRexSwitch.Selection.AUTO;
    }

    public final void handleGeocodeError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
        setLoadingVisible(false);
    }

    public final void applyCrewSelection(GeoCircle circle, List addresses) {
        // Addresses are stored and the overlay is cleared before the geo circle is set.
        OrderFacade.getInstance().setUncreatedClientAddresses(addresses);
        if (mapView != null) {
            mapView.clearAddressOverlay();
        }
        OrderFacade.getInstance().setGeoCircle(circle);
    }

    public final void resetCrewAndPin() {
        togglePaymentOptions();
        syncReferralCode();
    }
}
