package com.zenrenix.obsavan.view.activities;

import app.order.OrderFacade;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.routes.RoutesState;

import app.geocoding.GeocodingManager;
import app.analytics.AnalyticsManager;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderErrors;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.payment.PaymentManager;

import jaldato.JaldaToRepository;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.PointFocus;
import java.util.Collections;
import java.util.List;

import clientinfo.ClientInfoManager;

import app.newaddresses.NewAddressManager;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;
import app.drararex.DraraRexManager;
import app.promotion.PromoCodeController;
import app.vtm.selection.VtmCityManager;
import crews.CrewListManager;
import config.AuthManager;
import logging.ErrorLogger;
import dialog.ObsavanBaseDialog;
import geo.markers.GeoCircle;
import poll.PollItem;
import mapstate.MapStateListener;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener, BlackListDialog.Listener, MapStateListener,
        SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener {

    private static final double PIN_ZOOM = 16.0;

    public Runnable pinRunnable;
    public ConstraintLayout noGpsContainer;
    public boolean isAnimationBlocked;
    public boolean bottomPaddingBlocked;
    public boolean isRetryPending;
    public gn.b_2 arrivalDisposable;
    public gn.b_2 addressDisposable;
    public float touchDownX;
    public gn.b_2 clockSubscription;
    public float touchDownY;
    public Handler autoCloseHandler;
    public Runnable autoCloseRunnable;
    public boolean isMapLocked;
    public CityInfo currentCity;
    public AbstractAddressMap mapView;
    public View loadingContainer;
    public ProgressBar loadingProgressBar;
    public MainMenuView mainMenu;
    public TextView loadingTitleText;
    public TextView loadingSubtitleText;
    public TextView countText;
    public ConstraintLayout bonusesButton;
    public View routeView;
    public TextView bottomTitleView;
    public ProgressBar loadProgressBar;
    public ConstraintLayout bottomPanel;
    public PinView pinView;
    public Button orderButton;
    public Handler callbackHandler;
    public Runnable deferredUpdate;
    public ImageView centerIcon;
    public boolean busMode;
    /**
     * Collects the subscriptions started by the crew, address and route requirement loads.
     */
    public final gn.a_2 disposables3 = new gn.a_2();
    /**
     * Used as the per-axis movement threshold, in pixels, for showing the hidden pin again after a
     * touch.
     */
    public float maxSheetHeight = 50.0F;

    /**
     * Mobile: Reset the promo state when the client has no referral code but a stored code exists
     */
    public final void syncReferralCode() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            String w = PromoCodeController.getInstance().getStoredStringW();
            String refCodeFromUsers = client.getRefCodeFromUsers();

            // The promo state is reset only when the client has no referral code of its own but a
            // stored code exists. Without a current client nothing happens.
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty())
                    && w != null && !w.isEmpty()) {
                PromoCodeController.getInstance().resetState();
            }
        }
    }

    /**
     * Mobile: Create special transport requirement with work duration
     */
    public final PollItem buildWorkDurationItem(int hours) {
        Requirement req = new Requirement();
        String durationStr = getResources().getString(R.string.special_transport_request_work_duration);
        req.setName(durationStr);

        Requirement.Value val = new Requirement.Value();
        val.setValueType(Requirement.ValueType.NUM);
        val.setCurrentValue(hours);
        // The duration is a whole number of hours, with step 1 and minimum 0.
        val.setTypeNumFracLen(0);
        val.setTypeNumIncrement(1);
        val.setTypeNumMinValue(0);

        req.setValue(val);
        return new PollItem(null, req, PollItem.ItemType.ATTRIBUTE_NUM);
    }

    /**
     * Mobile: Handle preliminary cost info
     */
    public final void handlePreliminaryInfo(OrderPreliminaryInfo info) {
        refreshPreliminaryInfo();

    }

    /**
     * Mobile: Reset pin view after pin interaction
     */
    public final void resetPinAfterMove() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();
        // Dropping these references makes the auto-close step unreachable once the pin has been
        // reset.
        autoCloseHandler = null;
        autoCloseRunnable = null;
    }

    /**
     * Mobile: Move map to position, selecting the departure address
     */
    public final void moveMapToPosition2(MapGeoPosition position) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnPosition(position, false);
        }
    }

    /**
     * Mobile: Open bonus selection screen
     */
    public final void openBonusScreen(View v) {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.BONUS_SELECT);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.setOpenedFromMainScreenButton(true);
            mainMenu.showAlert();
            AnalyticsManager.getInstance().logEventWithBundle("on_open_bonus_main", new Bundle());
            AnalyticsManager.getInstance().logOrderScreen();
        }
    }

    /**
     * Mobile: Log analytics event for create order button click
     */
    public final void trackCreateOrderClick() {
        AnalyticsManager.getInstance()
                .logEventWithBundle("on_create_order_btn_click", new Bundle());
    }

    /**
     * Mobile: Show work in progress message
     */
    public final void showWorkInProgress() {
        loadingTitleText.setLines(1);
        loadingTitleText.setGravity(Gravity.START);
        loadingTitleText.setText(R.string.work_in_progress_title);
        loadingSubtitleText.setText(R.string.work_in_progress_msg);
        loadingContainer.setBackgroundResource(R.color.funds_filling_shadow_color);
        loadingContainer.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingTitleText.setVisibility(View.VISIBLE);
        loadingSubtitleText.setVisibility(View.VISIBLE);
    }

    /**
     * Mobile: Handle city change
     */
    @Override
    public void onCityChanged(CityInfo city) {
        // A repeated report for the same city returns before any state change, so no deferred
        // update is scheduled.
        if (isSameCity(city)) return;

        // The selected crew type is read before the sorted lists are cleared, so it can later be
        // checked against the reloaded list.
        CrewType selectedCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        // Cities are only switched outside destination mode and when isCityChangeNeeded agrees.
        // Otherwise only the pin is refreshed and currentCity is stored.
        if (!isDestinationMode() && isCityChangeNeeded(city)) {
            CityInfo matchedCity = findMatchingCity(city);
            DraraRexManager.getInstance().clearSortedLists();
            CityInfo visibleCity = findVisibleCity(matchedCity);

            if (visibleCity == null) {
                if (isCityNotInList(matchedCity)) {
                    if (!isDestinationMode()) {
                        // Outside coverage the pin gets point 4, inside it gets point 0. The same
                        // rule is repeated in all three branches of this method, so any change
                        // must be made in every copy.
                        if (!isWithinCoverage()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.showAlert();
                            }
                        } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.showAlert();
                        }
                        }
                    }

                    if (mainMenu != null) {
                        mainMenu.showAlert();
                    }
                }
            } else {
                DraraRexManager.getInstance().clearSortedCaches();
                // An unknown city name asks the user through a dialog with the matched city. A
                // known name is saved directly.
                if (isCityNameUnknown(visibleCity.getName())) {
                    showCityChangeDialog(matchedCity);
                } else {
                    saveCityInfo(visibleCity);
                }

                if (mainMenu != null) {
                    mainMenu.showAlert();
                }

                if (!isDestinationMode()) {
                        if (!isWithinCoverage()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.showAlert();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(0);
                                pinView.showAlert();
                            }
                        }
                }
            }

        } else {
            if (!isDestinationMode()) {
                if (!isWithinCoverage()) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.showAlert();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.showAlert();
                    }
                }
            }
            // currentCity is only assigned in this branch. The switching branches leave it to
            // saveCityInfo or the dialog.
            currentCity = city;
        }

        ListDraraRex draraRex = DraraRexManager.getInstance().loadFilteredDraraRex();
        if (draraRex != null) {
            List<CrewType> types = draraRex.getDraraRex();

            // If the filtered list holds exactly one crew type and it is hidden, the types are
            // updated so the user is not left with only a hidden type.
            if (types != null && types.size() == 1) {
                CrewType singleType = types.get(0);
                if (singleType != null && singleType.isHidden()) {
                    DraraRexManager.getInstance().updateDraraRex();
                }
            }

            // Falls back to the first crew type only if the list is non-empty, multi-stop is off,
            // a type was selected before, and that type is missing from the new list. With no
            // prior selection, nothing is changed.
            if (!ArrayUtils.isNullOrEmpty(types) && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
                CrewType firstType = types.get(0);
                if (firstType != null && selectedCrewType != null && !types.contains(selectedCrewType)) {
                    DraraRexManager.getInstance().selectCrewType(firstType);
                }
            }
        }

        // Cancels any update still pending from an earlier city change, so a burst of changes ends
        // in a single applyCurrentCrewType call. Both fields are always set together below, so
        // checking both is enough.
        if (callbackHandler != null && deferredUpdate != null) {
            callbackHandler.removeCallbacks(deferredUpdate);
            callbackHandler = null;
            deferredUpdate = null;
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one.
        callbackHandler = new Handler();
        deferredUpdate = () -> applyCurrentCrewType();
        prepareCityChange();
        // prepareCityChange runs right away, while the crew type is applied 150 ms later through
        // the handler.
        callbackHandler.postDelayed(deferredUpdate, 150L);
    }

    /**
     * Mobile: Update visibility of route view
     */
    @Override
    public void updateRouteViewVisibility() {
        if (routeView != null && !isDestinationMode()) {
            routeView.setVisibility(isAnyOverlayShown() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Mobile: Handle map address selection
     */
    @Override
    public void onMapAddressSelected() {
        PointFocus focus = SavedAddressesProvider.getInstance().getState();
        OrderFacade order = OrderFacade.getInstance();

        if (focus != null) {
            switch (focus) {
                case DEPARTURE:
                    startDepartureSelection();
                    break;
                case ARRIVAL:
                    // A status code of -1 falls back to the last destination index. With 3
                    // destinations, -1 gives index 2, which equals count - 1, so
                    // setArrivalSelectionMode runs. An index of 0 or 1 calls startArrivalSelection
                    // instead.
                    int currentAddr = order.getCurrentStatusCode() != -1
                            ? order.getCurrentStatusCode()
                            : order.getUncreatedOrder().getDestinationAddressesCount() - 1;

                    if (currentAddr < order.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        startArrivalSelection();
                    } else {
                        setArrivalSelectionMode();
                    }
                default:
                    break;
            }
        }

        ScreenSwitchAnimations.setVisibilityAnimated(orderButton, true, null);

        if (mapView != null) {
            DraraRexManager.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
            mapView.refreshMarkers();
        }

        resetPanelState();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.hide(false);
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
        }

        ScreenSwitchAnimations.resetBottomMargin(bottomPanel);
        bottomPanel.setVisibility(View.VISIBLE);

        // The route view is hidden with animation once an order can be created and the view is
        // visible.
        if (canCreateOrder() && routeView.getVisibility() == View.VISIBLE) {
            ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
        }

    }

    /**
     * Mobile: Check if route transport is available
     */
    public final void checkRouteTransportAvailability() {
        // Without a stored phone, no availability check or fallback happens.
        if (!AuthManager.getInstance().hasStoredPhone()) return;

        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client == null || !client.canUseRouteTransport()) {
            onAutoSelected();
            showContentMessageRes(R.string.route_transport_load_error);
        }

        RoutesState state = RoutesState.getInstance();
        List stops = state.getStops();
        List trips = state.getTrips();

        // With no stops and no trips, simple orders are preferred. Special transport is chosen
        // only if the client may use it and it is currently available.
        if ((stops == null || stops.isEmpty()) && (trips == null || trips.isEmpty())) {
            if (client != null && client.canUseSimpleOrders()) {
                onAutoSelected();
                showContentMessageRes(R.string.route_transport_load_error);
            } else if (client != null && client.canUseJaldaTo()) {
                if (isJaldaToAvailable()) {
                    onSpecSelected();
                    showContentMessageRes(R.string.route_transport_load_error);
                }
            }
        }
    }

    /**
     * Mobile: Handle errors of the order request
     */
    public final void handleAuthError3(Throwable error) {
        setLoadingVisible(false);
        OrderFacade.getInstance().clearGuid();

        // Every error hides the loading state, clears the order guid and is logged. A blocked
        // account returns to onMapReady, and all other errors clear the create state.
        boolean isBlocked = error instanceof AuthErrors.AccountBlockedException;

        if (isBlocked) {
            onMapReady();
        } else if (error instanceof OrderErrors.PreliminaryCostException) {
            showOrderCostChangedDialog(new MainActivityListener(this));
        } else if (error instanceof AuthErrors.PhoneBlockedException) {
            showBlackListDialog();
        }

        if (isBlocked) {
            onMapReady();
        } else {
            clearCreateState();
        }

        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Mobile: Show the hidden pin again once the touch has moved far enough
     */
    public final void onPinTouchDown(MotionEvent event) {
        if (pinView != null && pinView.isHidden()) {
            updateMapLayout();
            // Distance is measured per axis from touchDownX/touchDownY, not as a straight line. A
            // move of 40 by 40 px stays under the 50 threshold even though the diagonal is about
            // 57.
            float dx = Math.abs(event.getX() - touchDownX);
            float dy = Math.abs(event.getY() - touchDownY);

            if (dx > maxSheetHeight || dy > maxSheetHeight) {
                pinView.showContent(this::resetPinAfterMove);
            }
        }
    }

    /**
     * Mobile: Move map to position and stop the menu dragging state
     */
    public final void moveMapAndCollapse(MapGeoPosition position) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnPosition(position, false);
        }

        if (mainMenu != null) {
            mainMenu.postDraggingState(false);
        }
    }

    /**
     * Mobile: Update bonus state based on selection
     */
    public final void updateBonusState(PaymentManager payment, boolean hasSelected) {
        // Deselecting also clears the SBP flag, while selecting leaves it as it was.
        if (hasSelected) {
            payment.setBonusApplied(true);
            applyMaxBonus();
        } else {
            payment.setSbpFlag(false);
            payment.setBonusApplied(false);
            resetBonusUsage();
        }
    }

    /**
     * Mobile: Track pre-screen open event
     */
    public final void trackPreScreenOpen() {
        boolean isRouteTransport = OrderFacade.getInstance().isSaveRouteEnabled();
        if (isRouteTransport) {
            AnalyticsManager.getInstance()
                    .logEventWithBundle("on_pre_screen_open", new Bundle());
        }
    }

    /**
     * Mobile: Set container visibility with animation unless animation is blocked
     */
    public final void setShadowVisible(boolean isVisible) {
        if (!isAnimationBlocked) {
            ScreenSwitchAnimations.setVisibilityAnimated(noGpsContainer, isVisible, null);
        }
    }

    /**
     * Mobile: Check if address is allowed based on zoom level
     */
    @Override
    public boolean isAddressAllowed() {
        // Returns false when there is no map. The zoom is rounded to zero decimals before the
        // comparison with PIN_ZOOM.
        return mapView != null && NumberUtils2.round(mapView.getCurrentMapZoom(), 0) >= PIN_ZOOM;
    }

    /**
     * Mobile: Toggle route state and screen
     */
    public final boolean toggleOrderRoute(int currentStopIndex) {
        // Reaching the minimum stop count resets the screen and marks routes as loading. The
        // return value is the opposite: true while more stops remain.
        boolean isLast = currentStopIndex == RoutesState.getInstance().minimumCount();
        if (isLast) {
            initScreenState();
        }

        RoutesState.getInstance().setLoading(isLast);
        return !isLast;
    }

    /**
     * Mobile: Check registration and handle login
     */
    public final boolean checkAuthAndLogin(Boolean isFirstAuth) {
        boolean hasStoredPhone = AuthManager.getInstance().hasStoredPhone();

        // For a registered client, the auth screen opens when there is no stored phone or the
        // client is already authorized. True is returned only for a stored phone without
        // authorization. An unregistered client just reports whether a phone is stored.
        if (isClientRegistered()) {
            boolean isAuthorized = AuthManager.getInstance().isAuthorized();
            if (!hasStoredPhone || isAuthorized) {
                AuthActivity.startWithBackToUserInfo(this, true);
                setLoadingVisible(false);
            }
            return hasStoredPhone && !isAuthorized;
        }

        return hasStoredPhone;
    }

    public final void resetPinAfterTouchUp() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();

        autoCloseHandler = null;
        autoCloseRunnable = null;
    }

    /**
     * Mobile: Lock zoom animation
     */
    public final void lockZoomAnimation() {
        if (mapView != null) {
            mapView.setLockZoomAnimation(true);
        }
    }

    public final void loadDraraRexData() {
        // A non-null clockSubscription means a load has already been started, so a second call
        // does nothing. Nothing is loaded without a stored phone.
        if (!AuthManager.getInstance().hasStoredPhone() || clockSubscription != null) return;

        boolean isJaldaTo = JaldaToRepository.getInstance().canCreateBundle();
        boolean shouldShowCrews = isJaldaTo || canCreateOrder();
        // The bundle type is only requested when crews are shown. Otherwise 0 is passed.
        int bundleType = shouldShowCrews
                ? JaldaToRepository.getInstance().getBundleType()
                : 0;

        gn.b_2 subscription = clockSubscription = CrewListManager.getInstance().loadCrewsPaged(shouldShowCrews, bundleType)
                .l0(crews -> createCrewPublisher(this, crews))
                .t0(co.a_2.b())
                .a0(fn.a_2.a())
                .p0(
                        crew -> handleDraraRexLoaded(this, crew),
                        error -> handleCrewLoadError(this, error)
                );

        // Registered in disposables3 so the subscription is disposed together with the other
        // requests of this screen.
        disposables3.b(subscription);
    }

    public final void showRouteTransportLoading() {
        loadingTitleText.setLines(2);
        loadingTitleText.setGravity(Gravity.CENTER);
        loadingTitleText.setText(R.string.route_transport_load_msg);
        loadingSubtitleText.setText(null);
        loadingContainer.setBackgroundResource(R.color.route_transport_shadow_color);
        loadingContainer.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingTitleText.setVisibility(View.VISIBLE);
        loadingSubtitleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMainScreenPinReady() {
        // When the order is refreshable and the pin is visible, its content is hidden first and
        // updatePinView runs as the completion callback. Otherwise it runs at once.
        boolean isRefreshable = OrderFacade.getInstance().isOrderRefreshable();
        if (isRefreshable) {
            if (pinView != null && !pinView.isHidden()) {
                onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
                pinView.setPoint(0);
                pinView.hideContent(true, this::updatePinView);
            }
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            }
        } else {
            updatePinView();
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        observeOrderStatus();
    }

    @Override
    public void setStopEditedFlag(boolean isEdited) {
        if (mapView != null) mapView.setStopEditedNow(isEdited);
    }

    public final void clearSelectedCrew2() {
        // Crews are cleared only in crew mode 1. Animations are cancelled first, and the crew type
        // is then marked selected.
        if (CrewListManager.getInstance().getCrewMode() == 1) {
            if (mapView != null) {
                mapView.cancelAnimations();
            }
            CrewListManager.getInstance().clearCrews();
            DraraRexManager.getInstance().setCrewTypeSelected(true);
        }
    }

    public final void resetPanelState() {
        hideVisiblePanels(false);
    }

    public final void onPinTouchEnd(MotionEvent event) {
        if (pinView != null && pinView.isHidden()) {
            updateMapLayout();
            // Same per-axis threshold as onPinTouchDown, but on release the reset goes through
            // resetPinAfterTouchUp.
            float dx2 = Math.abs(event.getX() - touchDownX);
            float dy2 = Math.abs(event.getY() - touchDownY);

            if (dx2 > maxSheetHeight || dy2 > maxSheetHeight) {
                pinView.showContent(this::resetPinAfterTouchUp);
            }
        }
    }

    public final void refreshPin() {
        pinView.showAlert();
    }

    public final void trackMainScreenMode() {
        boolean isFastMode = OrderFacade.getInstance().isCrewSharingOn();
        Bundle bundle = new Bundle();
        bundle.putString("mode", isFastMode ? "fast" : "full");
        AnalyticsManager.getInstance().logEventWithBundle("main_screen_mode", bundle);
    }

    /**
     * Mobile: Show stops and buses on map
     */
    public void showStopsAndBuses() {
        if (mainMenu != null) {
            // The crews view is refreshed 100 ms later through the menu's message queue. Markers
            // switch to stops and buses at once.
            mainMenu.postDelayed(this::refreshCrewsView, 100L);
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
            mapView.allowUpdates();
            mapView.refreshMarkers();
        }
    }

    /**
     * Mobile: Handle bonus dialog close event
     */
    @Override
    public void onBonusDialogClosed() {
        // The order button stays disabled until the address check reports its result.
        mainMenu.setOrderButtonEnabled(false);
        checkOrderAddresses(isValid -> onOrderAddressesChecked(isValid));
    }

    public final void disposeLoadSubscription() {
        // The reference is nulled after disposing, so repeated calls do nothing.
        if (arrivalDisposable != null) {
            arrivalDisposable.d();
            arrivalDisposable = null;
        }
    }

    public final void updateDynamicShortcuts(List<ShortcutInfo> dynamicShortcuts, ShortcutManager shortcutManager, List<HistoryAddress> addresses) {
        // With no addresses, all dynamic shortcuts are removed and dynamicShortcuts is left
        // untouched.
        if (addresses == null || addresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        List<HistoryAddress> filtered =
                SavedAddressesProvider.getInstance().filterBySubtitle(addresses, selectedCity);

        // The caller's list is changed in place: it is replaced by the entries filtered for the
        // selected city, then sorted.
        addresses.clear();
        addresses.addAll(filtered);
        Collections.sort(addresses, new HistoryAddress.AddressComparator());

        for (HistoryAddress address : addresses) {
            String name = address.getName();
            // At most 5 shortcuts are built, counting any already present in dynamicShortcuts.
            // Addresses with a null or empty name are skipped.
            if (name != null && !name.isEmpty() &&
                    dynamicShortcuts.size() < 5) {
                // The address id becomes the shortcut id through string concatenation.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "" + address.getId())
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(createOrderIntent(address.getId()))
                        .build();

                dynamicShortcuts.add(shortcut);
            }
        }

        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(dynamicShortcuts);
    }

    public final void retryPendingLoad() {
        boolean orderRefreshable = OrderFacade.getInstance().isOrderRefreshable();
        // The pending flag is cleared before the relayout, so one pending retry leads to only one
        // updateMapLayout call.
        if (orderRefreshable || isRetryPending) {
            isRetryPending = false;
            updateMapLayout();
        }
    }

    public final void handleAddressBeforeCreating(AddressBeforeCreating address) {
        boolean isRouteTransport = OrderFacade.getInstance().isSaveRouteEnabled();
        // This runs once: bottomPaddingBlocked is cleared as soon as the hidden pin is shown for
        // an address with coordinates.
        if (bottomPaddingBlocked && isRouteTransport && isCrewsPanelVisible()) {
            if (pinView != null && pinView.isHidden() && address != null && address.withCoordinates()) {
                bottomPaddingBlocked = false;
                pinView.showContent(this::refreshPin);
            }
        }
    }

    public final void requestGeoPositionForAddress(AddressBeforeCreating address, GeoCircle geoCircle) {
        // A search that is still running, held in addressDisposable, blocks new ones. The search
        // also requires coordinates, geocoding availability and a zoom level that passes
        // isAddressAllowed.
        boolean shouldRequest = addressDisposable == null
                && address != null
                && address.withCoordinates()
                && NewAddressManager.getInstance().isGeocodingAvailable()
                && isAddressAllowed();

        if (shouldRequest) {
            GeoPosition position = new GeoPosition(address.getLatitude(), address.getLongitude());
            // Without a geo circle, the search radius is 0.
            double radius = geoCircle != null ? geoCircle.getRadius() : 0.0d;

            gn.b_2 disposable = GeocodingManager.getInstance()
                    .searchAddressesAsync(position, radius, true, true, false)
                    .s(results -> filterAddressResults(this, results))
                    .E(co.a_2.b())
                    .v(fn.a_2.a())
                    .C(
                            results -> handleGeoCircleResults(this, geoCircle, results),
                            error -> handleAddressSearchError(error)
                    );

            addressDisposable = disposable;
            disposables3.b(disposable);
        }
    }

    public final void loadRouteRequirements() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        gn.b_2 disposable = ClientInfoManager.getInstance()
                .fetchClients()
                .o(images -> buildAvatarImage(paymentManager, images))
                .E(co.a_2.b())
                .v(fn.a_2.a())
                .C(
                        () -> resetCrewAndPin(),
                        error -> handleRouteRequirementsError(this, error)
                );

        disposables3.b(disposable);
    }

    /**
     * Mobile: Dialog informing that special transport is unavailable
     */
    public void showSpTransUnavailableDialog() {
        // busMode is set before the dialog is built, so repeated calls cannot stack a second
        // dialog.
        if (!busMode) {
            busMode = true;
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.sp_trans_unavailable_msg)
                    .setButton0Res(R.string.sp_trans_unavailable_try_again_msg, this::refreshDetailInfo)
                    .setCancelable(false)
                    .setDismissListener(this::clearCrewSelectionPending)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

}
