package com.zenrenix.obsavan.view.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.analytics.AnalyticsManager;
import app.comment.dialogs.NumberQuestionDialog;
import app.drararex.DraraRexManager;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;
import app.geocoding.GeocodingManager;
import app.gps.GpsDialogState;
import app.location.LocationStore;
import app.map.descriptor.MapDisplayMode;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import app.vtm.selection.VtmCityManager;
import city.CityCheckListener;
import city.CityMessages;
import crews.CrewListManager;
import dialog.ObsavanBaseDialog;
import logging.ErrorLogger;
import orders.OrderProvider;
import permissions.PermissionResult;
import poll.PollItem;
import jaldato.JaldaToRepository;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.utils.animation_utils.MenuAnimations;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import dn.f_2;
import dn.o_2;

import g2.v0_2;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener, BlackListDialog.Listener, CityCheckListener, SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener {

    public Handler handler;
    public GpsStateChangeReceiver gpsStateReceiver;
    public Runnable pinRunnable;
    public boolean pendingFlag;
    public gn.b_2 addressDisposable2;
    public Handler autoCloseHandler;
    public Runnable autoCloseRunnable;
    public gn.b_2 addressSubscription;
    public boolean gpsReceiverRegistered; // Флаг регистрации BroadcastReceiver
    public Handler delayedRefreshHandler;
    public Runnable delayedRefreshRunnable;
    public boolean cityDialogShown;
    public AbstractAddressMap mapView;
    public MainMenuView mainMenu;
    public DraraRexSwitch draraRexSwitch;
    public ConstraintLayout bonusesButton;
    public View routeView;
    public TextView bottomTitleView;
    public ConstraintLayout bottomPanel;
    public ConstraintLayout secondaryPanel;
    public PinView pinView;
    public CrewType currentCrewType;
    public Button orderButton;
    public View currentLocationButton;
    public View backToPreScreenButton;
    public boolean isPreScreenVisible;
    public boolean busMode;
    public final gn.a_2 disposables3 = new gn.a_2();
    public boolean crewsLoadEnabled = true;
    public boolean googlePayStarted = false;

    @Override
    public void showNumberQuestionDialog(int pollItem) {
        NumberQuestionDialog dialog = new NumberQuestionDialog();
        // Zero is accepted as a minimum answer, so the index can be 0.
        dialog.setAllowZeroMin(true);
        dialog.setItem(buildWorkDurationItem(pollItem));
        dialog.setListener(new NumberQuestionDialog.OnAnswerListener() {
            @Override
            public void onAnswer(PollItem item, Integer answer) {
                // Both null checks are needed: the menu may already be gone when the answer
                // arrives, and the item may carry no requirement or value.
                if (MainActivity.getMainMenu(MainActivity.this) != null && item != null) {
                    Requirement requirement = item.getRequirement();
                    if (requirement != null) {
                        Requirement.Value value = requirement.getValue();
                        if (value != null) {
                            // The cast truncates toward zero, so a number value of 2.7 selects tab
                            // index 2.
                            int number = (int) value.getNumberValue();
                            MainActivity.getMainMenu(MainActivity.this).setSelectedTabIndex(number);
                        }
                    }
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        dialog.setPosition(0);
        dialog.showDialog(this.getSupportFragmentManager(), "NUMBER_QUESTION_DIALOG_TAG");
    }

    @Override
    public void loadPreliminaryInfo2() {

        // The previous cost is captured before the order button is disabled and the state check
        // starts.
        this.savedCost = getPreliminaryCost();

        // Отключаем кнопку заказа
        mainMenu.setOrderButtonEnabled(false);

        // Получаем ID выбранной карты оплаты
        String cardId = PaymentManager.getInstance().getSelectedCardIdValue();

        // Results go to applyPreliminaryInfo and failures to handlePreliminaryError. The order
        // button stays disabled until one of them runs.
        gn.b_2 disposable = OrderProvider.getInstance()
                .checkOrderState()
                .E(co.a_2.b())
                .v(fn.a_2.a())
                .m(orderState -> checkPreliminaryFlag(this, (Boolean) orderState))
                .s(co.a_2.b())
                .j(orderState -> wrapBoolean((Boolean) orderState))
                .j(mapPredicateResult -> wrapBooleanResult((Boolean) mapPredicateResult))
                .j(loadedOrders -> loadAddressesForList(this, (List) loadedOrders))
                .j(timeZone -> loadOrdersForZone(this, cardId, (ObsavanTimeZone) timeZone))
                .j(fullOrderAddressList -> loadCrewsForList(this, (List) fullOrderAddressList))
                .s(fn.a_2.a())
                .x(
                        preliminaryInfo -> applyPreliminaryInfo(this, (OrderPreliminaryInfo) preliminaryInfo),
                        throwable -> handlePreliminaryError(this, (Throwable) throwable)
                );

        disposables3.b(disposable);
    }

    public void preloadCacheableTiles() {
        dn.b_2 preloadTiles = OrdersHistoryManager.getInstance().observeOrders()
                .E(co.a_2.b())
                .e(CacheableTileProvider.prepareCache())
                .E(co.a_2.b())
                .v(co.a_2.b());

        gn.b_2 tilesLoadDisposable = preloadTiles.C(() -> noOp(), throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));

        disposables3.b(tilesLoadDisposable);
    }

    public final void initRefreshHandler() {
        this.handler = new Handler();
        this.pinRunnable = this::finishOrderFlow;
    }

    public final void resetMainScreen() {
        onResumeSetup();
        resetPanelState();
    }

    public final void resetPinView3() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();

        // Сброс состояния
        this.autoCloseHandler = null;
        this.autoCloseRunnable = null;
    }

    public final void applyGeoPosition(MapGeoPosition geoPosition, boolean chooseMode, Location currentLocation) {
        if (geoPosition != null) {
            mapView.setCanGeocodeFromCurrentPosition(chooseMode);
            mapView.centerOnPosition(geoPosition, true);  // центрируем карту на адресе
            if (currentLocation != null) {
                mapView.refreshMarkers(currentLocation);
            }
        }
    }

    public final void loadCrewsList() {
        // This starts only one crew load at a time. While addressDisposable2 holds a subscription,
        // later calls do nothing, even if crewsLoadEnabled is true.
        if (this.addressDisposable2 == null && crewsLoadEnabled) {
            boolean canCreateBundle = JaldaToRepository.getInstance().canCreateBundle();
            this.addressDisposable2 = CrewListManager.getInstance()
                    .loadCrewsSingle(canCreateBundle)
                    .l0(crewList -> createCrewPublisher(this, (f_2) crewList))
                    .t0(co.a_2.b())
                    .a0(fn.a_2.a())
                    .p0(crews -> applyCrewList(this, (List) crews),
                            throwable -> handleCrewLoadError(this, (Throwable) throwable));
            disposables3.b(addressDisposable2);
        }
    }

    public final void removeMapView() {
        if (mapView != null) {
            // Once the map has been detached, a repeated call finds no ViewGroup parent and does
            // nothing.
            if (mapView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) mapView.getParent();
                parent.removeView(mapView);
            }
        }
    }

    public final void showCodeAppliedSnackbar() {
        // A duration of -1 is Snackbar.LENGTH_SHORT.
        Snackbar snackbar = Snackbar.make(super.contentLayout, R.string.code_applied_success_msg, -1);
        snackbar.setAction(R.string.code_applied_action_msg, view -> onPaymentOptionsClick(view));
        snackbar.Y();
    }

    @Override
    public void onRefreshRequested() {
        finishWithResult();
    }

    @Override
    public void setCrewTypeSelection(DraraRexSwitch.Selection type) {
        if (draraRexSwitch != null && type != null) {
            draraRexSwitch.setSelection(type);
            draraRexSwitch.updateView();
        }
    }

    public final void scheduleLocationRefresh() {
        gn.b_2 geocoding = dn.b_2.F(1000L, TimeUnit.MILLISECONDS)
                .E(co.a_2.b())
                .v(fn.a_2.a())
                .C(this::clearSelection, throwable -> handleGeocodingError(this, (Throwable) throwable));
        disposables3.b(geocoding);

        // The flag is cleared right away, about 1000 ms before clearSelection runs, and not when
        // the timer fires.
        GeocodingManager.getInstance().setUpdateRequired(false);
    }

    public final void setupBonusesButton() {
        bonusesButton = findViewById(R.id.bonuses_button);

        ImageView bonusIcon = bonusesButton.findViewById(R.id.bonus_icon);
        bonusIcon.setImageDrawable(getBonusDrawable());

        TextView supTitle = bonusesButton.findViewById(R.id.bonuses_sup_title);

        // setFirstBaselineToTopHeight exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            supTitle.setFirstBaselineToTopHeight(0);
        }
        supTitle.setText(R.string.select_payment_options_bonus);

    }

    public final void hidePinIfNotEditing() {
        if (pinView != null && !pinView.isHidden()) { // Если маркер виден
            pinView.hide(false); // Прячем
        }
    }

    public final void schedulePinReset() {
        // The pin content is shown only while the pin is hidden. Its callback then clears the
        // auto-close handler and runnable.
        if (pinView != null && pinView.isHidden()) { // Только если маркер скрыт
            pinView.showContent(() -> resetPinView3());
        }
    }

    public final void finishPaymentFlow() {
        showJaldaToOptions();
        isPreScreenVisible = false;
    }

    public final dn.j_2 buildPriorityObservable() {
        // A prior order takes its zone from the uncreated order. Otherwise the current time zone
        // is emitted as a single value.
        if (OrderFacade.getInstance().getUncreatedOrder().isPrior()) {
            return OrderTimeManager.getInstance().observeUncreatedOrderZone().G();
        }
        return dn.t_2.r(OrderTimeManager.getInstance().getTimeZone()).G();
    }

    public final void observeOrderStatus() {
        o_2 working3 = requestRequiredPermissions().i0(co.a_2.b()).a0(fn.a_2.a());
        gn.b_2 statusDisposable = working3.f0(result -> handleDriverStatus(this, (PermissionResult) result),
                throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
        disposables3.b(statusDisposable);
    }

    public final void showCityChangeDialog(CityInfo cityInfo) {
        // The flag is set before the null checks, so a call with a null city, or with no selected
        // city, still blocks every later city dialog.
        if (cityDialogShown) return;
        cityDialogShown = true;

        CityInfo selectedGroupCity = VtmCityManager.getInstance().getSelectedCity();

        if (cityInfo == null || selectedGroupCity == null) return;

        new ObsavanBaseDialog.DialogBuilder(this).setTitleRes(R.string.dialog_alert_title).setMessage(CityMessages.buildMismatchMessage(selectedGroupCity.getName(), cityInfo.getName())).setButton0Res(android.R.string.yes, this::saveDraftOrder).setButton3Res(android.R.string.no, this::clearAddressRequest).setCancelable(false).build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    @Override
    public boolean validateEmailOrShowError() {
        // The method returns false and shows the NO_MAIL_ERROR dialog when there is no client
        // phone.
        if (!hasClientPhone()) {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), (String) null, this);
            return false;
        }
        return true;
    }

    public final void setupBackToPreScreenButton() {
        secondaryPanel = findViewById(R.id.back_to_pre_screen_button);
        if (OrderFacade.getInstance().isSaveRouteEnabled()) {
            mainMenu.bindView(secondaryPanel);
            backToPreScreenButton.setOnClickListener(v -> onPreScreenClick(v));
            ImageView imageView = secondaryPanel.findViewById(R.id.back_to_pre_screen_image);
            imageView.setImageDrawable(getBackArrowDrawable());
        } else {
            secondaryPanel.setVisibility(View.GONE);
        }
    }

    public final void setupDraraRexSwitch() {
        draraRexSwitch = findViewById(R.id.crew_types_switch);
        draraRexSwitch.setListener(this);
    }

    public final void updateCrewFragment() {
        if (mainMenu != null) {
            mainMenu.observeLayoutSizes();
        }
    }

    public final void clearPaymentPending() {
        isPreScreenVisible = false;
    }

    public final void loadTimeZoneAndApply() {
        dn.j_2 uiFetch = OrderTimeManager.getInstance().observeUncreatedOrderZone().G().A(co.a_2.b()).s(fn.a_2.a());
        gn.b_2 tmpDisposable = uiFetch.x(timeZone -> applyTimeZone(this, (ObsavanTimeZone) timeZone), throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
        this.disposables3.b(tmpDisposable);
    }

    public final void refreshCurrentLocation() {
        if (LocationStore.getInstance().isUpdating()) {
            return;
        }
        // The method returns quietly while a location update is running or the permission is
        // missing. No prompt is shown.
        if (!hasLocationPermission()) {
            return;
        }
        if (isGpsEnabled()) {
            updateDepartureByLocation(null);
            if (mainMenu != null) {
                mainMenu.setLocationSearchActive(false);
            }
        } else {
            // Both GPS branches reset the departure from the location. Without GPS, the user is
            // additionally asked to enable it.
            updateDepartureByLocation(null);
            requestGpsEnabling(createGpsCallback(), true);
        }
    }

    public final void setupShowCrewsButton() {
        routeView = findViewById(R.id.show_available_crews_button);
        routeView.setEnabled(false);
        // INVISIBLE, not GONE, keeps the button's space in the layout while no overlay is shown.
        routeView.setVisibility(isAnyOverlayShown() ? View.VISIBLE : View.INVISIBLE);

        bottomTitleView = findViewById(R.id.crews_count);
        // A "0" placeholder appears only when an order can be created and no special-transport
        // bundle is possible.
        if (canCreateOrder() && !JaldaToRepository.getInstance().canCreateBundle()) {
            bottomTitleView.setText("0");
            bottomTitleView.setVisibility(View.VISIBLE);
        } else {
            bottomTitleView.setText(null);
            bottomTitleView.setVisibility(View.GONE);
        }

        View crewsClickable = findViewById(R.id.crews_clickable);
        crewsClickable.setOnClickListener(v -> onBonusesClick(v));

        ImageView imageView = findViewById(R.id.crews_img);
        imageView.setImageDrawable(getCrewsIcon());
    }

    public final void setupReferralCodeButton() {
        orderButton.setText(R.string.fragment_referral_code_checked_button);
        orderButton.setVisibility(View.GONE);
        orderButton.setOnClickListener(v -> onCloseClick(v));
    }

    public final void applyReferralCode(OrderProvider provider, String code, CodeResponse response) {
        // A kind of "unknown" leaves the current promo code untouched. Any other kind replaces it.
        if (!response.getKind().equals("unknown")) {
            // The old promo code is reset before the new one is set, so the two codes never
            // combine.
            provider.resetPromoCode();
            provider.setPromoCode(code);
            showCodeAppliedSnackbar();
            AnalyticsManager.getInstance().logEvent("on_open_link_referral_code", new Bundle());
            handlePromoOrReferral(response.getKind());
        }
    }

    public final void applyCurrentCrewType() {
        applyCrewType(DraraRexManager.getInstance().getCurrentCrewType());
    }

    public final void clearCrewSelectionPending() {
        isPreScreenVisible = false;
    }

    public final void observePermissions() {
        o_2 permissions = requestRequiredPermissions().i0(co.a_2.b()).a0(fn.a_2.a());
        gn.b_2 permissionsDisposable = permissions.f0(result -> handlePermissionResult(this, (PermissionResult) result),
                throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
        disposables3.b(permissionsDisposable);
    }

    public final void scheduleDelayedRefresh(long delay) {
        // Any pending refresh is cancelled before a new one is posted, so only the latest request
        // fires. For example, a call with 500 followed by a call with 200 gives a single
        // onDelayedRefresh, 200 ms after the second call.
        if (delayedRefreshHandler != null && delayedRefreshRunnable != null) {
            delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
        }
        delayedRefreshHandler = new Handler();
        delayedRefreshRunnable = this::onDelayedRefresh;
        delayedRefreshHandler.postDelayed(delayedRefreshRunnable, delay);
    }

    @Override
    public void onCancelRequested() {
        cancelCurrentAction();
    }

    @Override
    public void animateAdditionalGroup(MainMenuTabsAndButtonView tabsView) {
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Bus crew types, and a missing current crew type, skip the animation.
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            // The secondary panel is passed only when route saving is enabled. This matches
            // setupBackToPreScreenButton, which hides that panel otherwise.
            MenuAnimations.animateMenuOut(tabsView, bottomPanel, OrderFacade.getInstance().isSaveRouteEnabled() ? secondaryPanel : null,
                    MenuAnimations.computeOffset(MenuAnimations.measureHeight(tabsView.getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(), 0));
        }
    }

    @Override
    public OrdersHistoryActivity.HistoryCallback getHistoryCallback() {
        return () -> onHistoryOrderSelected();
    }

    public final void setupMainViews() {
        checkReferralStatus();
        // The pin is shown only when a departure address exists and the crews panel is visible.
        // Otherwise it is hidden without a callback.
        if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null && isCrewsPanelVisible()) {
            if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null && isCrewsPanelVisible()) {
                pinView.showContent(null);
            }
        } else {
            pinView.hideContent(false, null);
        }
        if (!v0_2.N(mainMenu)) {
            setViewById(R.id.main_activity_view_container, mainMenu);
        }
        initOrdersButton();
        setupShowCrewsButton();
        updateCostVisibility();
        setupCurrentLocationButton();
        setupBackToPreScreenButton();
    }

    public final void registerGpsStateReceiver() {
        // The receiver object is created once and reused, but it is registered again on every
        // call.
        if (gpsStateReceiver == null) {
            gpsStateReceiver = new GpsStateChangeReceiver();
            gpsStateReceiver.setListener(this);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // Both branches mark the receiver as registered, so unregistering can rely on
            // gpsReceiverRegistered.
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), 2); // Use RECEIVER_EXPORTED
            gpsReceiverRegistered = true;
        } else {
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
            gpsReceiverRegistered = true;
        }
        // checkGpsEnabled runs on a new single-thread executor, off the main thread. Each call
        // creates another executor.
        Executors.newSingleThreadExecutor().execute(this::checkGpsEnabled);
    }

    public final void handleLoadError3(Throwable e) {
        // A blocked account goes to onMapReady instead of the promo error. The error is logged in
        // both cases.
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            showPromoCodeError();
        }
        ErrorLogger.getInstance().logError(e);
    }

    public final void onPinViewDismissed() {
        pinView.showAlert();
    }

    public final void refreshCrewsView() {
        mainMenu.updateDraraRex();
    }

    public final dn.t_2 getPaymentCardsSource() {
        // When special transport is unavailable, an empty map is emitted, so downstream still gets
        // a result instead of nothing.
        if (JaldaToRepository.getInstance().isAvailableForCrew()) {
            return JaldaToRepository.getInstance().loadCarsOnlyAsync();
        }
        return dn.t_2.r(new HashMap<>());
    }

    public final void handleGooglePayResult(Intent resultData) {
        mainMenu.setOrderButtonEnabled(true);
        OrderFacade.getInstance().setPaidFlag(true);
        PaymentData paymentData = PaymentData.getFromIntent(resultData);
        String paymentToken = parsePaymentToken(paymentData);
        PaymentManager.getInstance().getPaymentOptionsId().setgPayCardInfo(parseCardInfo(paymentData));
        // The card info is stored before the token check, so it is updated even when this method
        // returns early. The order button is re-enabled and the paid flag is set on every result
        // as well, including a null or empty token.
        if (paymentData == null || TextUtils.isEmpty(paymentToken)) {
            return;
        }
        PaymentManager.getInstance().getPaymentOptionsId().setgPayToken(paymentToken);
        // The online flag is cleared and crew selection opens only when both the payment data and
        // a non-empty token are present.
        OrderFacade.getInstance().setOnlineFlag(false);
        showCrewSelection();
    }

    @Override
    public void showCrewMarkers() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            mapView.redrawMarkers();
        }
    }

    @Override
    public void moveToCurrentLocation() {
        Location location = LocationStore.getInstance().getLocation();
        // A fix lying exactly on 0.0 latitude or 0.0 longitude counts as no location. In that case
        // the method asks for permission instead of centering the map.
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            if (mapView != null) {
                MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                mapView.centerOnPosition(position, true);
            }
        } else if (!GpsDialogState.getInstance().isShown()) {
            requestLocationPermission(createPermissionCallback(), true);
        }
    }

    @Override
    public void enableOrderButton() {
        if (mainMenu != null) {
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    public final void setupCurrentLocationButton() {
        bottomPanel = findViewById(R.id.find_current_location_button);
        mainMenu.attachMapView(bottomPanel);
        bottomPanel.setVisibility(View.VISIBLE);
        currentLocationButton.setOnClickListener(v -> onCancelClick(v));
        // When no receiver exists yet, GPS counts as disabled for the top icons.
        boolean gpsEnabled = gpsStateReceiver != null && gpsStateReceiver.getGpsEnabled();
        updateTopIcons(gpsEnabled);
    }

    public final void schedulePinViewHide() {
        if (isCrewsPanelVisible() && OrderFacade.getInstance().isSaveRouteEnabled() && OrderFacade.getInstance().getDepartureAddress() != null) {
            pinView.showContent(this::onPinViewDismissed);
        }
    }

    public final void resetBusMode() {
        busMode = false;
    }

    public final void loadPreliminaryCostForOrder(long blank) {
        String paymentCards = PaymentManager.getInstance().getSelectedCardId();
        // The subscription is kept in addressSubscription and is also added to disposables3, so
        // clearing the composite disposes it too.
        gn.b_2 preliminaryCostDisposable = addressSubscription = buildPaymentSource().F()
                .H(addresses -> createPreliminaryPublisher(blank, paymentCards, (List) addresses))
                .l0(crewList -> createAddressPublisher(this, (f_2) crewList))
                .e0()
                .t0(co.a_2.b())
                .a0(fn.a_2.a())
                .p0(result -> applyCostInfo(this, (OrderPreliminaryInfo) result), error -> handlePreliminaryCostError(this, (Throwable) error));
        disposables3.b(preliminaryCostDisposable);
    }

    public final void startGooglePayOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The helper message is read once before subscribing and reused for the transaction.
        String helperMessage = PaymentManager.getInstance().getPaymentHelperMessage(this);
        gn.b_2 gpayDisposable = paymentManager.getGpayObservable()
                .n(gpayTransaction -> createGpayTransaction(helperMessage, (GpayTransaction) gpayTransaction))
                .n(deviceInfo -> createDeviceInfoSource((DeviceInfo) deviceInfo))
                .v(fn.a_2.a())
                .E(co.a_2.b())
                .j(orderForCreatingResponse -> handleOrderCreated(this, (OrderForCreatingResponse) orderForCreatingResponse))
                .n(orderForCreatingResponse -> createPaymentStep(this, paymentManager, (OrderForCreatingResponse) orderForCreatingResponse))
                .v(fn.a_2.a())
                .C(paymentResult -> handlePaymentResult(this, (Boolean) paymentResult), error -> handlePaymentError(this, (Throwable) error));
        disposables3.b(gpayDisposable);
    }
}
