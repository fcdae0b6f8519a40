package com.zenrenix.obsavan.view.activities;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dialog.ObsavanBaseDialog;

import app.analytics.AnalyticsManager;

import config.AuthManager;

import callbacks.ActivityCallbacks;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressParser;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressSortHelper;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.AuctionAmountView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.main_menu.StopDetailView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.drararex.DraraRexManager;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.PointFocus;

import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;

import dn.n_2;

import app.geocoding.GeocodingManager;

import invoice.InvoiceSender;

import app.location.LocationStore;

import logging.ErrorLogger;

import app.order.OrderFacade;

import app.polls.PollStore;

import app.routes.RoutesState;

import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener, BlackListDialog.Listener, ActivityCallbacks, SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener {

    public static RouteInfo lastRouteInfo;
    public final gn.a_2 disposables3 = new gn.a_2();
    public int leftPanelHeight;
    public boolean isPreScreenVisible;
    public DraraRexSwitch draraRexSwitch;
    public PinView pinView;
    public TextView bottomTitleView;
    public FrameLayout mapFrameLayout;

    public View routeView;
    public Drawable cachedIconFirst;
    public Drawable cachedIconSecond;
    public Drawable cachedIconThird;

    public MainMenuView mainMenu;
    public AbstractAddressMap mapView;

    public ConstraintLayout bottomPanel;

    public boolean isMapLocked;

    public Handler bottomHandler;
    public Runnable deferredRunnable;

    public final void onVtmInfoLoaded(VtmInfo vtmInfo) {
        // A null info leaves every view as it was.
        if (vtmInfo != null) {
            setupMainViews();
            setupShowCrewsButton();
            updateCrewCount();

            RoutesState.getInstance().reset();
            AddressSortHelper.loadSettings();
            AddressParser.compileCityPattern();

            if (mainMenu != null) {
                // The old subscription is disposed before subscribing again, so height changes are
                // not delivered twice.
                disposeLoadSubscription();
                mainMenu.resetMainMenu();
                subscribeHeightChanges();
                mainMenu.setNeedToMeasureView(true);
                mainMenu.showAlert();
            }

            if (routeView != null) {
                // The route view is shown only while an order can be created.
                if (canCreateOrder()) {
                    routeView.setVisibility(View.VISIBLE);
                } else {
                    routeView.setVisibility(View.GONE);
                }
            }

            if (bottomPanel != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            }
            resolveMainAction();
        }
    }

    public final void startArrivalSelection() {
        // The menu mode, the map focus and the pin are switched together, so all three agree on
        // the arrival point.
        if (mainMenu != null) {
            mainMenu.setDisplayingType(MapDisplayMode.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.setPointFocus(PointFocus.ARRIVAL);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
    }

    @Override
    public void onMapTouchStarted() {}

    @Override
    public BundlesSimpleHistoryActivity.Callback getBundlesHistoryCallback() {
        return this::refreshBundleHistory;
    }

    public final void applyCrewSelection() {
        if (isOrderingAllowed()) {
            showNoPermissionsDialog();
            return;
        }
        boolean isOnlyDefaultCrewTypeEnabled = ApplicationProvider.getInstance().isSimpleOrdersOnly();
        boolean isSpecSelected = ApplicationProvider.getInstance().isSpecialMode();
        boolean isRouteTransport = ApplicationProvider.getInstance().canUseRouteTransport();
        DraraRexSwitch.Selection selectedType = draraRexSwitch != null ? draraRexSwitch.getSelection() : null;
        if (selectedType != null) {
            switch (selectedType) {
                case AUTO:
                    if (!isOnlyDefaultCrewTypeEnabled) {
                        if (isSpecSelected) {
                            onSpecSelected();
                        } else if (isRouteTransport) {
                            onBusSelected();
                        }
                    }
                    break;

                case BUS:
                    if (!isRouteTransport) {
                        if (isOnlyDefaultCrewTypeEnabled) {
                            onAutoSelected();
                        } else if (isSpecSelected) {
                            onSpecSelected();
                        }
                    }
                    break;

                case SPECIAL:
                    if (!isSpecSelected) {
                        if (isOnlyDefaultCrewTypeEnabled) {
                            onAutoSelected();
                        } else if (isRouteTransport) {
                            onBusSelected();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public final Drawable getPointerIcon() {
        // The tinted drawable is built once and reused.
        if (cachedIconThird == null) {
            cachedIconThird = BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, R.color.accent);
        }
        return cachedIconThird;
    }

    public final void loadBundleOrders(boolean hasCrew) {
        // Nothing is loaded without a crew. The disposable is kept in disposables3 so it can be
        // disposed together with the others.
        if (hasCrew) {
            JaldaToRepository repository = JaldaToRepository.getInstance();
            gn.b_2 disposable = repository.createBundleOrderAsync().E(co.a_2.b())
                    .n(response -> createOrderBundle(repository, response))
                    .n(params -> fetchOrdersByParams(repository, params))
                    .v(fn.a_2.a())
                    .C(bundleOrders -> handleBundleList(this, bundleOrders), throwable -> handleBundleError(this, throwable));
            disposables3.b(disposable);
        }
    }

    public final void applyRouteState(RoutesState routesState, List preselected) {
        // Saved route info is applied before the first route is selected and the stops are shown.
        routesState.setLoading(true);
        applyLastRouteInfo();
        refreshCrewGroupPager();
        hideLoadingViews();
        checkRouteTransportAvailability();
        routesState.selectFirstRoute();
        showStopsAndBuses();
        if (mainMenu != null) {
            // Crew types are selectable only when there is at least one trip.
            mainMenu.setDraraRexSelectable(!ArrayUtils.isNullOrEmpty(routesState.getTrips()));
        }
    }

    public final void clearLoadingState() {
        if (mainMenu != null) {
            setLoadingVisible(false);
            mainMenu.resetPreOrderDate();
        }
    }

    public final void onStartupDataLoaded(HashMap<String, Object> data) {
        // Missing keys give null, and the Boolean's null case is handled by the check.
        checkCustomizationValid(
                (Customization) data.get("customization"),
                (TaxiCompanyTimestamped) data.get("taxiCompanyTimestamped"),
                (Boolean) data.get("serverTimeCheckSucceed")
        );
    }

    public final void runCrewSelectionCheck() {
        runOrderChecks(this::onCrewSelectionChanged);
    }

    public final void cancelDeferredRunnable() {
        // Both fields are cleared after removal, so a second call does nothing.
        if (bottomHandler != null && deferredRunnable != null) {
            bottomHandler.removeCallbacks(deferredRunnable);
            bottomHandler = null;
            deferredRunnable = null;
        }
    }

    public final void updateAppShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // Dynamic shortcuts are removed whenever recommended crews are off or multi-stop is on.
        // They are refreshed only otherwise.
        if (!OrderFacade.getInstance().isRecommendedCrewEnabled()
                || JaldaToRepository.getInstance().isMultiStopEnabled()) {
            // getSystemService may return null, so both paths check before use.
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }
            return;
        }
        if (shortcutManager != null) {
            updateShortcuts();
        }
    }

    @Override
    public void onMapTouchFinished() {}

    @Override
    public Runnable getPendingAction() {
        return this::runPendingAction;
    }

    public final void checkCustomizationValid(Customization customization,
                                              TaxiCompanyTimestamped taxiCompany,
                                              Boolean serverTimeCheckSucceed) {
        boolean isCustomizationValid = CacheableData.isCachedDataValid(customization);
        boolean isTaxiCompanyValid = CacheableData.isCachedDataValid(taxiCompany);

        // A null or false time check shows the network error. Invalid cached data shows nothing.
        // The version check runs only when the work status is Ok.
        if (serverTimeCheckSucceed != null && serverTimeCheckSucceed) {
            if (isCustomizationValid && isTaxiCompanyValid) {
                if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
                    if (!ApplicationProvider.getInstance().isVersionSupported(getApplicationContext())) {
                        showDeprecatedVersionDialog();
                    }
                } else {
                    showNetworkErrorDialog(this);
                }
            }
        } else {
            showNetworkErrorDialog(this);
        }
    }

    public final void handleRouteTransportError(Throwable error) {
        // A blocked account still goes on to refresh and report the error, unlike the invoice path
        // below.
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        refreshCrewGroupPager();
        hideLoadingViews();
        showContentMessageRes(R.string.route_transport_load_error);
        checkRouteTransportAvailability();
        ErrorLogger.getInstance().logError(error);
    }

    public final void showInvoiceSuccess(Boolean success) {
        hideLoadingViews();
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.RequestState.REQUEST_SUCCESS);
        dialog.setListener(this);
        dialog.showOrQueue(getSupportFragmentManager(), null, this);
    }

    public final void showOrderCreateError() {
        // The button is re-enabled whether or not the message is shown. The message appears only
        // when the map is visible.
        mainMenu.setOrderButtonEnabled(true);
        if (isMapVisible()) {
            showViewMessageRes(contentLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    public final void checkPrivacyPolicy() {
        AuthManager authManager = AuthManager.getInstance();
        // Pending agreements take precedence over a changed code. Both checks require a stored
        // phone.
        if (authManager.hasStoredPhone() && authManager.hasPendingAgreements()) {
            PrivacyPolicyActivity.start(this, 3);
        } else if (authManager.hasStoredPhone() && authManager.isCodeChanged()) {
            PrivacyPolicyActivity.start(this, 1);
        }
    }

    @Override
    public void onBackRequested() {
        handleBackPress();
    }

    public final boolean hasCurrentLocation() {
        return LocationStore.getInstance().getLocation() != null;
    }

    public final Drawable getQuestionIcon() {
        if (cachedIconSecond == null) {
            // The tint is fixed when the icon is first built. A later mode change needs the cache
            // dropped for the icon to follow it.
            int colorRes = SystemUtils.isNightMode() ? R.color.black : R.color.primary_text_color;
            cachedIconSecond = BitmapUtils.getTintedDrawable(this, R.drawable.ic_question, colorRes);
        }
        return cachedIconSecond;
    }

    public final n_2 buildCreatePriorityObservable(List codes) {
        return buildPriorityObservable();
    }

    public final void setDestinationFromHistory(HistoryAddress address) {
        if (address != null) {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                uncreatedOrder.setDestinationAddress(new AddressBeforeCreating(address));
                if (mainMenu != null) {
                    mainMenu.showAlert();
                    // The pin is shown only while the order can be refreshed.
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, OrderFacade.getInstance().isOrderRefreshable(), null);
                }
            }
        }
    }

    public final void handleInvoiceError(Throwable throwable) {
        // A blocked account only triggers onMapReady. No dialog is shown and nothing is logged.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            hideLoadingViews();
            InvoiceRequestDialog dialog;
            // The limit exception gets its own dialog state. Every other error uses the generic
            // one.
            if (throwable instanceof InvoiceSender.InvoiceLimitException) {
                dialog = new InvoiceRequestDialog(InvoiceRequestDialog.RequestState.NO_MAIL_ERROR);
            } else {
                dialog = new InvoiceRequestDialog(InvoiceRequestDialog.RequestState.REQUEST_ERROR);
            }
            dialog.setListener(this);
            dialog.showOrQueue(getSupportFragmentManager(), null, this);
            ErrorLogger.getInstance().logError(throwable);
        }
    }

    public final void applyBottomPadding(Integer height) {
        // Zero and negative heights are ignored, so the map padding and margin keep their previous
        // values.
        if (mapView != null && height > 0) {
            mapView.setBottomPadding(height);
            if (isMainPanelExpanded()) {
                mapView.allowUpdates();
            }
            mapView.refreshCameraPadding();
            int baseExtra = 0;
            // The pre-order template branch takes precedence. The crew-sharing margin applies only
            // when sharing is on, the group is not buses, and the panel is both expanded and
            // shown.
            if (OrderFacade.getInstance().isPreOrderTemplateOn() &&
                    !JaldaToRepository.getInstance().isMultiStopEnabled() &&
                    !DraraRexManager.getInstance().isBusesGroup()) {
                baseExtra = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
            } else if (!OrderFacade.getInstance().isCrewSharingOn() ||
                    DraraRexManager.getInstance().isBusesGroup() ||
                    !isMainPanelExpanded() ||
                    !isMainMenuShown()) {
                baseExtra = 0;
            } else {
                baseExtra = (int) getResources().getDimension(R.dimen.location_button_margin);
            }
            int finalPadding = height;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                if (isMapLocked) {
                    int lockPadding = height + (int) getResources().getDimension(R.dimen.octa_1_margin);
                    finalPadding = lockPadding;
                } else {
                    // On this SDK level the padding adds the navigation bar height and subtracts a
                    // small margin. Example: height 300, bar 48 and margin 4 give 344, before
                    // baseExtra is added.
                    finalPadding = height + ScreenUtils.getNavigationBarHeight(this) - (int) getResources().getDimension(R.dimen.smallest_margin);
                }
            }
            animateBottomMargin(finalPadding + baseExtra);
            if (isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled()) {
                setRouteVisibility(true);
            }
        }
    }

    public final void applyLastRouteInfo() {
        if (lastRouteInfo != null) {
            RoutesState routesState = RoutesState.getInstance();

            List<RouteSuggest> suggests = lastRouteInfo.getRouteSuggests();
            if (!ArrayUtils.isNullOrEmpty(suggests)) {
                List<RouteTransportSuggest> stops = new ArrayList<>();
                for (RouteSuggest routeSuggest : suggests) {
                    long routeId = routeSuggest.getRouteId();
                    // A back-way suggestion maps to a non-exact direction. Route ids not found in
                    // the current state are skipped.
                    boolean isExactDirection = !routeSuggest.isBackWay();
                    Route suggestRoute = routesState.findRoute(routeId);
                    if (suggestRoute != null) {
                        stops.add(new RouteTransportSuggest(suggestRoute, isExactDirection));
                    }
                }
                // The pending stops are replaced even when no route resolved, which clears any
                // earlier list. Only a non-empty list changes the selected route.
                routesState.setPendingStops(stops);
                if (!ArrayUtils.isNullOrEmpty(stops)) {
                    routesState.setSelectedRoute(stops.get(0).getRoute());
                    if (mainMenu != null) {
                        mainMenu.updateRouteAddresses();
                    }
                }
            }

            Long sourceStopId = lastRouteInfo.getSourceStopId();
            // A stop id of 0 is treated the same as an absent id.
            if (sourceStopId != null && sourceStopId != 0) {
                Stop stop = routesState.findStop(sourceStopId);
                if (stop != null) {
                    routesState.setStartStop(stop);
                }
            }

            Long destStopId = lastRouteInfo.getDestStopId();
            if (destStopId != null && destStopId != 0) {
                Stop stop = routesState.findStop(destStopId);
                if (stop != null) {
                    routesState.setEndStop(stop);
                }
            }
        }
        // Runs even when nothing was stored, so saved route info is applied at most once. The
        // field is static, so it is shared by every instance and survives recreate().
        lastRouteInfo = null;
    }

    public final void showTransportErrorDialog(String str) {
        // Only the first call while the flag is set shows a dialog, so repeated errors do not
        // stack dialogs. The dialog cannot be cancelled, so the user must press one of its buttons
        // or dismiss it through the listener.
        if (!this.isPreScreenVisible) {
            this.isPreScreenVisible = true;
            // the message to show is enclosed between "^^^" markers
            String lastField = str.substring(str.indexOf("^^^") + 3, str.lastIndexOf("^^^"));
            MainActivity activity = this;
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(lastField)
                    .setButton0Res(R.string.sp_transport_attr_error_pos_btn, activity::finishPaymentFlow)
                    .setButton3Res(R.string.app_error_dialog_btn, activity::clearPaymentPending)
                    .setDismissListener(activity::clearOrderInProgressFlag)
                    .setCancelable(false)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    @Override
    public void onFundsRequested() {
        IxsaBexActivity.startNewOrder(this, this::refreshMainMenu);
    }

    public final void updateActiveAnswersCount(List answers) {
        // Active answers are counted only in simple-orders-only mode. Otherwise, and for a null or
        // empty list, the count is 0.
        if (answers != null && !answers.isEmpty() && ApplicationProvider.getInstance().isSimpleOrdersOnly()) {
            leftPanelHeight = OrderFacade.getInstance().filterActiveOrderAnswers(answers).size();
        } else {
            leftPanelHeight = 0;
        }
    }

    public final int findDestinationIndex(MapMarkerDescriptor descriptor) {
        int destIndex = 0;
        if (descriptor != null) {
            Integer key = descriptor.getType();
            if (key != null) {
                OrderFacade orderFacade = OrderFacade.getInstance();
                // For this type the index is the last destination when there are at least two.
                // Example: 3 destinations give 2, while 1 destination gives 0.
                if (key == -101) {
                    int size = orderFacade.getUncreatedOrder().getDestinationAddressesCount();
                    if (size >= 2) {
                        destIndex = size - 1;
                    }
                    return destIndex;
                }
                else if (key == -103) {
                    List<AddressBeforeCreating> list = orderFacade.getUncreatedOrder().getAddresses();
                    // Only the addresses strictly between the first and the last are searched.
                    // Example: with 4 addresses, indices 1 and 2 are checked, and a coordinate
                    // match at index 2 returns 1.
                    if (list != null && list.size() > 2) {
                        int size = list.size() - 1;
                        for (int i = 1; i < size; i++) {
                            AddressBeforeCreating a = list.get(i);
                            if (a == null) {
                                continue;
                            }
                            LatLng latLng = new LatLng(a.getLatitude(), a.getLongitude());
                            if (GeoUtils.latLngEquals(latLng, descriptor.getPosition())) {
                                int result = i - 1;
                                return result;
                            }
                        }
                        // A miss returns 0, the same value as a match at index 1, so callers
                        // cannot tell the two apart.
                        return destIndex;
                    }
                    return destIndex;
                }
            }
        }
        return destIndex;
    }

    public final n_2 buildCreateAddressObservable(String phone, ObsavanTimeZone timeZone) {
        return resolveAddress(phone).G();
    }

    public final void showPinAlert() {
        if (pinView != null) {
            pinView.showAlert();
        }
    }

    public final void handlePromoResponse(CodeResponse response) {
        if (response != null) {
            // Only the two kinds resume the session and show the snackbar. Any other kind is
            // ignored.
            if (response.getKind().equals("referral") || response.getKind().equals("promo")) {
                AuthManager.getInstance().resumeSession();
                showCodeAppliedSnackbar();
                handlePromoOrReferral(response.getKind());
            }
        }
    }

    public final void onMapPositionsChanged(MapGeoPosition[] positions) {
        if (isOrderPanelVisible()) {
            if (mainMenu != null) {
                // The pin is not moved while a suggestion is being picked.
                if (!mainMenu.isSelectingAnySuggestion()) {
                    updateAddressPin();
                }
            }
        }
    }

    public final void logAuctionCrewGroupSelect() {
        AnalyticsManager.getInstance().logEventWithBundle("on_auction_crewgroup_select", new Bundle());
    }

    @Override
    public void onAddressEntered(String address) {
        GeocodingManager geocodingManager = GeocodingManager.getInstance();
        if (geocodingManager.isAddressIncomplete() && geocodingManager.isEntrancePointSupported()) {
            AddressBeforeCreating addressBeforeCreating = OrderFacade.getInstance().getDepartureAddress();
            if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                // Old entrance points are cleared before the new request, so stale points are not
                // shown while it runs.
                OrderFacade.getInstance().setEntrancePoints(null);
                if (mapView != null) {
                    mapView.refreshCameraPadding();
                }
                // The query is biased to the departure coordinates. That is why a departure
                // address without coordinates skips the request.
                gn.b_2 disposable = geocodingManager.requestAddressAsync(address, addressBeforeCreating.getLatitude(), addressBeforeCreating.getLongitude())
                        .E(co.a_2.b())
                        .v(fn.a_2.a())
                        .C(suggestions -> onSuggestionsLoaded(this, (List) suggestions), throwable -> logSuggestionError((Throwable) throwable));
                disposables3.b(disposable);
            }
        }
    }

    public final void ensurePollLoaded() {
        PollStore pollStore = PollStore.getInstance();
        // A reset is skipped while a load is in flight, so that load is not restarted.
        if (!pollStore.isLoading()) {
            pollStore.resetPollCache(0L);
        }
    }

    /**
     * Returns the first active point, skipping null entries. Returns null for a null list, an
     * empty list, or a list with no active point.
     */
    public final EntrancePoint pickActiveEntrancePoint(List<EntrancePoint> entrancePoints) {
        if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
            for (EntrancePoint entrancePoint : entrancePoints) {
                if (entrancePoint != null && entrancePoint.isActive()) {
                    return entrancePoint;
                }
            }
        }
        return null;
    }

    public final n_2 loadPreliminaryData(List dates) {
        return loadPreliminaryInfo().G();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 421) {
                if (mainMenu != null) {
                    mainMenu.resetScroll();
                }
            } else if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 42) {
                handleGooglePayResult(data);
            }

            // This check sits outside the if-else chain, so it runs independently of the codes
            // above.
            if (requestCode == 457) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.getBoolean("change")) {
                    if (mainMenu != null) {
                        mainMenu.resetComboView();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // SYSTEM follows both night and day. DARK reacts only to night and WHITE only to day, so
        // the opposite system change leaves the cached value untouched.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(false);
                    g.e_2.M(1);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(true);
                    g.e_2.M(2);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(true);
                    g.e_2.M(2);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(false);
                    g.e_2.M(1);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    break;
            }
        }

        // Caches are cleared before recreate() so views and icons are rebuilt for the new mode.
        // The question icon keeps the tint chosen on its first use and would otherwise stay stale.
        if (mainMenu != null) {
            mainMenu.setNeedToUpdateList(true);
            mainMenu.resetChildViews();
        }
        if (draraRexSwitch != null) {
            draraRexSwitch.clearDrawableCache();
        }
        StopDetailView.clearIcons();
        AuctionAmountView.clearDrawableCache();
        clearDrawableCache();
        RoutesState.getInstance().setEnabled(false);
        applySystemBarsAppearance();
        // super must run before recreate(), which tears down this instance.
        super.onConfigurationChanged(newConfig);
        recreate();
    }
}
