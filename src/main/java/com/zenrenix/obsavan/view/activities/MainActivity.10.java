package com.zenrenix.obsavan.view.activities;

import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import config.AuthManager;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import app.drararex.DraraRexManager;
import app.dialogs4.AttrErrorDialog;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import geometry.CityGeometry;
import logging.ErrorLogger;
import mainscreen.MainScreenCallbacks;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.PointFocus;
import app.media.MediaCache;
import app.news.NewsManager;
import app.order.OrderFacade;
import app.polls.PollStore;
import crew.gps.RoadEventsRepository;
import app.routes.RoutesState;
import jaldato.JaldaToRepository;
import timing.TimeUtils;
import app.vtm.selection.VtmCityManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressSortHelper;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.add_card.AddCardActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.LocationActivity;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import dn.f_2;
import dn.v_2;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener,
        MapViewTouchableLayer.TouchListener,
        CreateRoadEventDialog.RoadEventCreateListener,
        BlackListDialog.Listener,
        MainScreenCallbacks,
        SelectCrewDialog.CrewSelectListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.StateChangeListener,
        DraraRexSwitch.Listener,
        PinView.PinViewListener {
    public boolean mapUpdatePending;
    public Handler mainHandler;
    public Runnable pendingRunnable;
    public Handler flapHandler;
    public Runnable flapRunnable;
    public Handler hideHandler;
    public Runnable hideTask;
    public Runnable deferredTask;
    public int leftPanelHeight;
    public int mapItemCount;
    public boolean cityCenterApplied;
    public boolean cityDialogShown;
    public boolean isNightMode;
    public AbstractAddressMap mapView;
    public MainMenuView mainMenu;
    public View badgeView2;
    public TextView countText;
    public ConstraintLayout bottomPanel;
    public PinView pinView;
    public CrewType currentCrewType;

    /**
     * Refreshes the route addresses, handles a blocked account and logs the error.
     *
     * @param throwable load error
     */
    public final void handleLoadError2(Throwable throwable) {
        if (mainMenu != null) {
            // Route addresses are refreshed before the error is classified, for every error type.
            mainMenu.updateRouteAddresses();
        }
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Handles a blocked account, logs the error and resets the footer and cost state of the menu.
     *
     * @param error request error
     */
    public final void handleOrderError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(error);
        if (mainMenu != null) {
            mainMenu.setFooterVisible(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    public final v_2 createOrderSingle(List costLevels) {
        return getPaymentCardsSource()
                .E(co.a_2.b())
                .z(source -> withRetryPolicy(this, (f_2) source));
    }

    public void refreshDetailInfo() {
        if (mainMenu != null) {
            mainMenu.selectJaldaTo();
        }
    }

    public final void updatePinContainerVisibility() {
        if (bottomPanel != null) {
            boolean pinVisible = isDestinationMode()
                    || isOrderInfoShown()
                    || OrderFacade.getInstance().isOrderRefreshable();
            // INVISIBLE keeps the panel's layout space while an overlay is shown. GONE collapses
            // it when nothing needs it.
            int visibility = pinVisible ? View.VISIBLE : (isAnyOverlayShown() ? View.INVISIBLE : View.GONE);
            bottomPanel.setVisibility(visibility);
        }
    }

    public final boolean isPaymentRequired() {
        // The checks run in order and the first that applies decides. Valid, available media means
        // no payment is needed.
        if (MediaCache.getInstance().hasValidItems() && MediaCache.getInstance().isAvailable()) {
            return false;
        }

        // Action news with expired media also skips payment, but only for a user with a stored
        // phone.
        if (NewsManager.getInstance().hasActionItems()
                && MediaCache.getInstance().isCacheExpired(new Date())
                && AuthManager.getInstance().hasStoredPhone()) {
            return false;
        }

        // Otherwise payment is required when there is no stored phone or the code has not changed.
        return !AuthManager.getInstance().hasStoredPhone() || !AuthManager.getInstance().isCodeChanged();
    }

    public final AttrErrorDialog.AttrErrorListener createOrderCallbacks() {
        return new AttrErrorDialog.AttrErrorListener() {
            @Override
            public void onNegative() {
                OrderFormState dialogState = OrderFacade.getInstance().getDialogState();
                if (dialogState != null && !dialogState.isEmpty()) {
                    MainActivity.handleOrderEvent(MainActivity.this, dialogState);
                }
            }

            @Override
            public void onError(int errorCode) {
                MainActivity.this.onError(errorCode);
            }

            @Override
            public void onPositive() {
                OrderFacade.getInstance().regenerateGuid();
                OrderFacade.getInstance().setNeedCustomValidate(false);
                MainActivity.continueOrderCreation(MainActivity.this);
            }
        };
    }

    public final void onCancelClick(View sender) {
        onDeparturePinPressed();
    }

    public final void updateMapItemCount(Map addresses) {
        // Counts addresses only when canGoBack() holds. Null, an empty map or no back step gives
        // 0.
        if (addresses != null && !addresses.isEmpty() && canGoBack()) {
            mapItemCount = addresses.size();
        } else {
            mapItemCount = 0;
        }
    }

    public final void refreshMainScreen2() {
        if (mainMenu != null) {
            OrderFacade.getInstance().resetChatManager();
            CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                boolean multi = crewType.isJaldaTo();
                JaldaToRepository.getInstance().setMultiStop(multi);
                // Read after setMultiStop so the pager mode reflects the crew type just selected.
                boolean canCreateBundle = JaldaToRepository.getInstance().canCreateBundle();
                if (canCreateBundle) {
                    mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
                } else {
                    mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }

            mainMenu.refreshList();
            mainMenu.showAlert();
            mainMenu.onDraraRexChanged();
            updateCrewSwitch();
            loadClientOrders();
        }
    }

    public final void moveToCurrentPosition() {
        if (mapView == null) {
            return;
        }

        final MapGeoPosition position = LocationStore
                .getInstance()
                .getCityPosition();

        final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // With no uncreated order, the city position is always geocoded.
        if (order == null) {
            scheduleGeocodeAt(position);
        } else if ((order.getDepartureAddress() == null || order.getDepartureAddress().isEmptyAddress())
                && (!hasLocationPermission() || !isLocationProviderEnabled())
                && !GeocodingManager.getInstance().isLocalSearchEnabled()) {
            scheduleGeocodeAt(position);
        }
    }

    /**
     * Determines whether bonus controls should be shown based on client, crew state, and special transport usage.
     *
     * @return true if bonus is usable and allowed by conditions
     */
    public final boolean isBonusAvailable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        // A simple user on a family account loses the bonus unless the family account allows bonus
        // use, whatever the other conditions say.
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            return false;
        }

        // The bonus also needs a stored phone, and is off in multi-stop, vehicle sharing, routes
        // and bus-group modes.
        boolean clientHasBonus = clientInfo != null
                && clientInfo.useBonus()
                && AuthManager.getInstance().hasStoredPhone()
                && !JaldaToRepository.getInstance().isMultiStopEnabled()
                && !DraraRexManager.getInstance().isDralaRix()
                && !RoutesState.getInstance().isEnabled()
                && !DraraRexManager.getInstance().isBusesGroup();

        return clientHasBonus;
    }

    public final int getCrewTypeBarHeight() {
        View bar = mainMenu.getTabsAndButtonView().getAdditionalGroup();
        int barHeight = ViewAnimations.measureHeight(bar);
        int margin = mainMenu.getCrewTypeViewHeight();
        return ViewAnimations.computeOffset(barHeight, margin, 0);
    }

    /**
     * Opens the current orders screen.
     *
     * @param sender clicked view
     */
    public final void onCurrentOrdersClick(View sender) {
        OrderFacade.getInstance().applyCrewTemplate();
        CurrentOrdersActivity.start(MainActivity.this, getBundleType());
    }

    /**
     * Closes the menu when the time zone changes.
     *
     * @param timeZone unused
     */
    public final void onTimeZoneChanged(final ObsavanTimeZone timeZone) {
        if (mainMenu != null) {
            mainMenu.onClose();
        }
    }

    /**
     * Updates the badge counters and checks polls while they are loading.
     *
     * @param stats unused
     */
    public final void updateCountsView(Map stats) {
        // The unread message badge is refreshed only while the client's entity list is empty.
        if (ClientInfoManager.getInstance().isEntityListEmpty()) {
            int unreadMessages = countUnreadMessages();
            updateBadgeCount(unreadMessages);
        }

        // Badge total, for example leftPanelHeight 2 plus mapItemCount 3 gives 5. A total of 0
        // hides the badge unless special transport is available for the crew, which always shows
        // it.
        int pendingItems = leftPanelHeight + mapItemCount;

        if (JaldaToRepository.getInstance().isAvailableForCrew()) {
            badgeView2.setVisibility(View.VISIBLE);
        } else {
            badgeView2.setVisibility(pendingItems > 0 ? View.VISIBLE : View.GONE);
        }

        updateCounterView(pendingItems, countText);

        PollStore store = PollStore.getInstance();
        // Poll availability is only rechecked while the poll store is still loading.
        if (store.isLoading()) {
            checkPollsAvailability();
        }
    }

    public void clearAddressRequest() {
        isNightMode = false;
    }

    /**
     * Switches the menu to the pre-screen and the map and pin to departure selection.
     */
    public final void showPreScreen() {

        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.PRE_SCREEN);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.selectPointType(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            // Point 0 goes with PointFocus.DEPARTURE here, as 1 goes with ARRIVAL in
            // onArrivalSelected.
            pinView.setPoint(0);
        }

        if (mainMenu != null) {
            mainMenu.showAlert();
        }
    }

    public final boolean isAnyOverlayShown() {
        return canOrderNow() || isJaldaToMode();
    }

    public final LocationActivity.LocationConsumer createLocationListener() {
        return location -> MainActivity.this.onLocationReceived(location);
    }

    public final void onErrorMessage(final String description) {
        if (mainMenu != null) {
            mainMenu.updatePhoneToDial();
        }
    }

    public final zq.a_2 withTimeout(f_2 source) {
        return source.E(error -> isRetryableError(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Restarts with the current departure address passed as JSON.
     */
    public void saveDraftOrder() {
        TimeUtils.getInstance().stop();
        // The restart happens only when there is a departure. The polls are reset just before it.
        AddressBeforeCreating newAddress = OrderFacade.getInstance().getDepartureAddress();
        if (newAddress != null) {
            String key = new Gson().toJson(newAddress);
            PollStore.getInstance().reset();
            restartWithDepartureString(key);
        }
        // Cleared whether or not a restart was started.
        isNightMode = false;
    }

    /**
     * Switches the menu to requirement selection and the map and pin to departure selection.
     */
    public final void showSelectingRequirements() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.selectPointType(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }

        if (mainMenu != null) {
            mainMenu.showAlert();
        }
    }

    /**
     * Allows the map to update tracks once a pending flag is flipped.
     */
    public final void refreshMapIfPending() {
        // The pending flag is not cleared here, so every call refreshes again while it stays set.
        if (mapView != null && mapUpdatePending) {
            mapView.allowUpdates();
            mapView.refresh();
        }
    }

    @Override
    public void openAddCardScreen(final String lastCardNumber) {
        AddCardActivity.launch(MainActivity.this, lastCardNumber);
    }

    @Override
    public void onCameraIdle() {
        // Set on every idle event, even when the early return below is taken.
        cityCenterApplied = true;

        if (cityDialogShown || OrderFacade.getInstance().isOrderCompleted()) {
            return;
        }

        LocationStore store = LocationStore.getInstance();
        // Runs at most once: tracking is switched off and cityDialogShown is set before geocoding
        // starts. Later camera stops then do not move the departure again.
        if (store.isTrackingEnabled()) {
            store.setTrackingEnabled(false);
            Location location = store.getLocation();
            if (location != null) {
                final MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                cityDialogShown = true;
                store.setTrackingEnabled(false);

                if (isYandexMap()) {
                    // On the Yandex map the selection is posted 500 ms later on the handler of the
                    // calling thread, not geocoded at once.
                    new Handler().postDelayed(() -> onMapPositionSelected(position), 500L);
                } else {
                    scheduleGeocodeAt(position);
                }
            }
        }
    }

    public final LocationActivity.LocationConsumer createLocationListenerG() {
        return location -> MainActivity.this.onLocationUpdate(location);
    }

    public final void onPreliminaryInfoLoaded(OrderPreliminaryInfo preliminaryInfo) {
        if (preliminaryInfo != null && mainMenu != null) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    public final zq.a_2 withRetryTimeout2(f_2 source) {
        return source.E(error -> isRetryableRequestError(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    public final void resetAndRefresh() {
        startDepartureSelection();
        if (mainMenu != null) {
            mainMenu.notifyAddressesUpdated();
        }
    }

    public final void initScreenState() {
        RoutesState routesState = RoutesState.getInstance();

        loadCrewsList();
        // The route state is restored before the routes list loads. The first route is selected
        // only when the restore left none selected.
        routesState.restore();
        loadRoutesList();

        if (routesState.getSelectedRoute() == null) {
            routesState.selectFirstRoute();
        }

        hideLoadingViews();
        checkRouteTransportAvailability();
        refreshCrewGroupPager();
        showStopsAndBuses();
        if (mainMenu != null) {
            // Crew types can be selected only when the route state has at least one trip.
            mainMenu.setDraraRexSelectable(!ArrayUtils.isNullOrEmpty(routesState.getTrips()));
            mainMenu.setFooterVisible(false);
        }
    }

    @Override
    public void onMapReady() {
        super.onMapReady();
    }

    /**
     * Dials the taxi office phone when one is known.
     */
    @Override
    public void showServerMessage() {
        String officePhone;

        // Dials and finishes only when the office phone is non-empty. Otherwise nothing happens.
        if (!TextUtils.isEmpty(officePhone = TaxiCompanyRepository.getInstance().getOfficePhone())) {
            PhoneUtils.dialPhone(MainActivity.this, officePhone);
            finishWithResult();
        }
    }

    @Override
    public void onFamilyRefresh() {
        if (mainMenu != null) {
            mainMenu.resetPreOrderView();
        }
    }

    public final void cancelHideTask() {
        // Cancels only when both handler and task are set, then clears both so the call can be
        // repeated safely.
        if (hideHandler != null && hideTask != null) {
            hideHandler.removeCallbacks(hideTask);
            hideHandler = null;
            hideTask = null;
        }
    }

    public final LocationActivity.LocationConsumer createLocationListenerH() {
        return location -> MainActivity.this.onLocationReceived2(location);
    }

    public final void resetToNothingSelected() {
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        mainMenu.showAlert();
        mainMenu.setOrderButtonEnabled(true);
    }

    public final void handleRequestError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(error);
        if (mainMenu != null) {
            mainMenu.setFooterVisible(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    public final void onAddressListUpdated(List addresses) {
        RoadEventsRepository.getInstance().setUpdating(true);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public final void cancelPrepareTask() {
        // Both are nulled after removal, so repeated calls do nothing until a new task is set.
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
            pendingRunnable = null;
        }
    }

    public final List markActiveEntrance(List entrancePoints, EntrancePoint departure) {
        // Nothing is marked unless the departure has coordinates.
        if (!ArrayUtils.isNullOrEmpty(entrancePoints) && departure != null && departure.withCoordinates()) {
            for (EntrancePoint entrance : (List<EntrancePoint>) entrancePoints) {
                // Only the first equal entrance is marked. Others keep their current flag, and the
                // same list is returned changed in place.
                if (entrance != null && entrance.equals(departure)) {
                    entrance.setActive(true);
                    break;
                }
            }
        }
        return entrancePoints;
    }

    /**
     * Shows, hides or animates the pin depending on the crew, auth and order state.
     */
    public final void updatePinView() {
        // The bus group always hides the pin and skips the rest.
        if (DraraRexManager.getInstance().isBusesGroup()) {
            pinView.setVisibility(View.GONE);
            return;
        }
        if (pinView != null) {
            // Auth state is applied to the pin before any visibility change. Crews and types are
            // refreshed only for a user with a stored phone.
            pinView.updatePin(!AuthManager.getInstance().hasStoredPhone());
            if (mainMenu != null && AuthManager.getInstance().hasStoredPhone()) {
                mainMenu.refreshCrewsAndTypes();
            }

            // Multi-stop always shows the pin.
            if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            } else if (isOrderPanelVisible()) {
                if (OrderFacade.getInstance().isOrderRefreshable()) {
                    // While the order is refreshable the pin is only ever shown here, and only if
                    // it is hidden and the address is incomplete outside vehicle sharing and
                    // buses. It is never hidden in this branch.
                    if (pinView.getVisibility() != View.VISIBLE
                            && GeocodingManager.getInstance().isAddressIncomplete()
                            && !DraraRexManager.getInstance().isDralaRix()
                            && !DraraRexManager.getInstance().isBusesGroup()) {
                        ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
                    }
                } else if (pinView.getVisibility() == View.VISIBLE) {
                    // A non-refreshable order hides a visible pin.
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
                }
            } else {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            }
        }
    }

    /**
     * Detect and set city based on current departure address using VtmCityManager geometry.
     */
    public final void detectCityFromDeparture() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }
        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure == null) {
            return;
        }
        Location loc = new Location("");
        loc.setLatitude(departure.getLatitude());
        loc.setLongitude(departure.getLongitude());

        // When cities overlap, the last matching city across all VTMs wins, because the loop does
        // not stop at the first hit.
        CityInfo found = null;
        for (VtmInfo vtm : (List<VtmInfo>) VtmCityManager.getInstance().getVtmList()) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }
            for (CityInfo city : vtm.getCities()) {
                if (city != null && CityGeometry.contains(loc, city, true)) {
                    found = city;
                }
            }
        }

        // The city is left unchanged when the departure lies in no known city.
        if (found != null) {
            onCityChanged(found);
        }
    }

    /**
     * Picks the entrance nearest to the address within the configured limit and marks only it as active.
     */
    public final EntrancePoint findNearestEntrance(AddressBeforeCreating address, List points) {
        // Picks the entrance closest to the address, but only one nearer than both the page size
        // (read as metres) and 1000 m. Returns null when there is no uncreated order, the address
        // lacks coordinates, the list is null or empty, or the page size is zero or less.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null || address == null || !address.withCoordinates() || ArrayUtils.isNullOrEmpty(points)) {
            return null;
        }
        int pageSize = GeocodingManager.getInstance().getPageSize();
        if (pageSize <= 0) {
            return null;
        }
        double maxMeters = 1000.0;
        EntrancePoint result = null;
        EntrancePoint activeEntrance = null;
        // The limit shrinks to each accepted distance, and the comparison is strict, so the first
        // of two equally near entrances wins. With page size 300 and entrances at 120 m and 80 m,
        // 120 is taken first and then replaced by 80.
        for (EntrancePoint entrance : (List<EntrancePoint>) points) {
            if (entrance == null || !entrance.withCoordinates()) {
                continue;
            }
            double distance = AddressSortHelper.distanceMeters(address.getLatitude(), address.getLongitude(),
                    entrance.getLatitude(), entrance.getLongitude());
            if (distance < pageSize && maxMeters > distance) {
                activeEntrance = entrance;
                result = entrance;
                maxMeters = distance;
            }
        }
        // Clears the flag on every other entrance, so afterwards at most one entrance is active.
        // If none was within range, all end up inactive and null is returned.
        for (EntrancePoint entrance : (List<EntrancePoint>) points) {
            if (entrance != null) {
                entrance.setActive(entrance == activeEntrance);
            }
        }
        return result;
    }

    /**
     * Resets the menu after a delay and opens the bundles screen.
     */
    public final void showAddressesAfterDelay(List addresses) {
        if (mainMenu != null) {
            // Runs one second later, after the bundles screen has been opened below.
            new Handler().postDelayed(() -> resetToNothingSelected(), 1000L);
        }
        openBundlesScreen();
        mainMenu.hideCommentView();
    }

    public final void enableDefaultState() {
        if (mainMenu != null) {
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    public final void logRequestError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(error);
    }

    public void cancelRetryTask() {
        // Same rule as the other cancel methods: both fields must be set, and both are cleared
        // afterwards.
        if (flapHandler != null && flapRunnable != null) {
            flapHandler.removeCallbacks(flapRunnable);
            flapHandler = null;
            flapRunnable = null;
        }
    }

    /**
     * Markers at latitude or longitude exactly 0.0 are ignored.
     */
    public final void removeMatchingAddress(MapMarkerDescriptor mapMarkerDescriptor) {
        if (mapMarkerDescriptor != null && mapMarkerDescriptor.getPosition() != null && mapMarkerDescriptor.getPosition().latitude != 0.0 && mapMarkerDescriptor.getPosition().longitude != 0.0) {
            // Both sides are rounded to 6 decimal places before the exact double comparison, so
            // tiny coordinate differences still match.
            LatLng mapLatLng = new LatLng(NumberUtils2.roundByDirection(mapMarkerDescriptor.getPosition().latitude, 6), NumberUtils2.roundByDirection(mapMarkerDescriptor.getPosition().longitude, 6));
            List addressForOrderList = OrderFacade.getInstance().getAddressesForOrder();
            if (addressForOrderList != null && !addressForOrderList.isEmpty()) {
                int size = addressForOrderList.size();

                for (int i = 0; i < size; ++i) {
                    AddressBeforeCreating addressBeforeCreating = (AddressBeforeCreating) addressForOrderList.get(i);
                    if (addressBeforeCreating != null) {
                        // Rounds a copy, so the stored order addresses keep their own coordinates.
                        AddressBeforeCreating adrForOrder = new AddressBeforeCreating(addressBeforeCreating);
                        adrForOrder.setLatitude(NumberUtils2.roundByDirection(adrForOrder.getLatitude(), 6));
                        adrForOrder.setLongitude(NumberUtils2.roundByDirection(adrForOrder.getLongitude(), 6));
                        if (mapLatLng.longitude == adrForOrder.getLongitude() && mapLatLng.latitude == adrForOrder.getLatitude()) {
                            // A match at index i stores i - 1, so a match at index 0 stores -1.
                            // Only the first match counts.
                            OrderFacade.getInstance().setCurrentStatusCode(i - 1);
                            break;
                        }
                    }
                }

            }

        }
    }

    @Override
    public void onArrivalSelected() {
        // The uncreated track is cleared before the map switches to arrival selection, so no stale
        // track is drawn on refresh.
        OrderFacade.getInstance().clearUncreatedTrack();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.refresh();
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }
        if (mainMenu != null) {
            mainMenu.refreshTabs();
        }
    }

    public final void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && !RoutesState.getInstance().isEnabled() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            if (currentCrewType != null) {
                // The snackbar appears only when a previous type was recorded and its id differs.
                // The first call only records the type.
                if (!currentCrewType.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                    showCrewTypeSnackbar(rootLayout);
                }
            }
        }
        // Taken from the manager rather than the argument, so it follows whatever type is selected
        // there.
        currentCrewType = DraraRexManager.getInstance().getSelectedCrewType();
    }

    /**
     * Computes the count badge value based on visible bundles and simple orders.
     *
     * @return total relevant count for the left menu badge
     */
    public final int getTotalCount() {
        int orderCount = 0;
        int bundleCount = 0;

        // Each count is added only when its own condition holds. For example, 2 simple orders and
        // 1 bundle order give 3.
        if (ApplicationProvider.getInstance().isSimpleOrdersOnly()) {
            orderCount = OrderFacade.getInstance().countOrders(true);

        }
        if (canGoBack()) {
            bundleCount = JaldaToRepository.getInstance().getBundleOrdersCount();
        }

        return orderCount + bundleCount;
    }

    public final void handleGeneralError(Throwable error) {
        // The order matters: a blocked account is handled first. The special transport text must
        // match exactly, and the attribute error only by prefix. A null message falls through to
        // the generic error.
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailableDialog();
            mainMenu.refreshPreOrder();
            mainMenu.setOrderButtonEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showAttrErrorDialog(error.getMessage());
        } else {
            showGenericError();
        }
    }

    public final void refreshPanelInfo() {
        if (mainMenu != null) {
            mainMenu.resetPreOrderView();
        }
    }

    public final void onBackPressedAction() {
        DrawerLayout drawer = drawerLayout;
        // An open start drawer is closed first. Then address selection is left. Only otherwise is
        // the exit action cleared and back handled.
        if (drawer != null && drawer.A(Gravity.START)) {
            closeDrawer();
        } else if (mainMenu != null && mainMenu.isSelectingAddress()) {
            refreshMainScreen();
        } else {
            onExitAction = null;
            handleBackPress();
        }
    }
}
