package com.zenrenix.obsavan.view.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import clientinfo.ClientInfoManager;
import config.AuthManager;
import crews.CrewListManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.PointFocus;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;
import dn.f_2;
import dn.o_2;
import dn.v_2;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import logging.ErrorLogger;
import mainscreen.OnMainScreenListener;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import app.routes.RoutesState;
import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener,
        MapViewTouchableLayer.TouchListener,
        CreateRoadEventDialog.RoadEventCreateListener,
        BlackListDialog.Listener,
        OnMainScreenListener,
        SelectCrewDialog.CrewSelectListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.StateChangeListener,
        DraraRexSwitch.Listener,
        PinView.PinViewListener {

    public boolean busMode;
    public boolean screenInitialized;
    public boolean initialLoadStarted;
    public gn.b_2 arrivalDisposable;
    public gn.b_2 roadEventsSubscription;
    public Drawable pinDrawable;
    public Handler mainHandler;
    public Runnable pendingRunnable;
    public Runnable deferredRunnable;
    public gn.b_2 auctionDisposable;
    public AbstractAddressMap mapView;
    public MapViewTouchableLayer mapTouchLayer;
    public MainMenuView mainMenu;
    public TextView countText;
    public ConstraintLayout bonusesButton;
    public View routeView;
    public TextView addressText;
    public ProgressBar loadProgressBar;
    public ConstraintLayout bottomPanel;
    public ConstraintLayout secondaryPanel;
    public PinView pinView;
    public ImageView centerIcon;
    public boolean isRetryPending;
    public final gn.a_2 disposables3 = new gn.a_2();
    /**
     * Set to false for 2000 ms after a location is received, then back to true in
     * resetLocationWait.
     */
    public boolean crewsLoadEnabled = true;

    public final void updateShortcuts() {
        // Shortcuts are published only with recommended crews on and multi-stop off. Load errors
        // are only logged.
        if (OrderFacade.getInstance().isRecommendedCrewEnabled() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            dn.t_2 addressesSingle = SavedAddressesProvider.getInstance()
                    .loadFavoriteAddresses()
                    .E(co.a_2.b())
                    .v(fn.a_2.a());
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            gn.b_2 adressesSubscription = addressesSingle.C(
                    addresses -> lambda$made$69(this, shortcuts, shortcutManager, (List) addresses),
                    error -> errorLogger.logError((Throwable) error));

            disposables3.b(adressesSubscription);
        }
    }

    public final void setupPinView() {
        pinView.setListener(this);
        // Starts at point 0, the value refreshMapState uses inside coverage.
        pinView.setPoint(0);
        pinView.setOnClickListener(this::onCrewsButtonClick);
    }

    /**
     * The listener runs first, then the menu refreshes. The map padding is read afterwards, so it
     * matches the refreshed menu height.
     */
    public final void finishTransition(ViewPropertyTween.EndListener listener, View currentTarget, View nextTarget) {
        if (listener != null) {
            listener.onAnimationEnd();
        }

        if (mainMenu != null) {
            mainMenu.refreshDisplay();
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled()) {
            setRouteVisibility(true);
        }

        // currentTarget must be a ViewGroup or the cast fails. It is emptied only when both
        // targets are given.
        if (currentTarget != null && nextTarget != null) {
            ((ViewGroup) currentTarget).removeAllViews();
        }
    }

    public final void setDepartureNow(OrderFacade orderFacade) {
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        if (uncreatedOrder != null) {
            OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

            // Switching to "now" also clears any flight number. The departure time is the
            // normalized current calendar time.
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(orderTimeManager.normalizeCalendar(orderTimeManager.getCalendar(true)).getTime());
            uncreatedOrder.setFlightNumber(null);
            // The order is written back before the pre-order templates call is reset.
            orderFacade.setUncreatedOrder(uncreatedOrder);
            orderFacade.resetPreOrderTemplatesCall();

            if (mainMenu != null) {
                mainMenu.showAlert();
            }
        }
    }

    public final void handleOrderCreationError(OrderForCreatingResponse createOrderResult) throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {
        // Codes map to exceptions as follows: 135 gives IncorrectAttrException, 140 and 122 give
        // InsufficientFundsException, and 112 gives DriverBusyException. Any other code, or 135
        // with null data, returns normally, so callers must not read a normal return as success.
        if (createOrderResult.code == 135) {
            OrderFacade.getInstance().setCreateResponse(createOrderResult);

            if (mapView != null) {
                mapView.redraw();
            }

            // The response is stored and the map redrawn before throwing, so the map reflects it
            // even though the caller gets an exception. Route info is passed along only when the
            // server sent it.
            if (createOrderResult.data != null && createOrderResult.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(createOrderResult.data.message, createOrderResult.data);
            } else if (createOrderResult.data != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(createOrderResult.data.message);
            }
        } else if (createOrderResult.code == 140) {
            // Codes 140 and 122 differ only in the first showMapOptions flag. Both throw after the
            // options are shown.
            showMapOptions(true, canRefillBalanceByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (createOrderResult.code == 122) {
            showMapOptions(false, canRefillBalanceByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (createOrderResult.code == 112) {
            showCrewUnavailableDialog();
            throw new OrderForCreatingResponse.DriverBusyException();
        }
    }

    public final void setBonusesVisible(boolean bonusesVisible) {
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning keeps every other constraint of the panel; only the clickable's end is replaced.
        constraintSet.clone(bonusesButton);
        if (bonusesVisible) {
            // ConstraintSet side 7 is END and 6 is START. When visible, the clickable area ends at
            // the button's end with no margin. When hidden, it ends at the barrier's start with
            // the smallest margin, truncated from float to int.
            constraintSet.connect(R.id.bonuses_clickable, 7, R.id.bonuses_button, 7, 0);
        } else {
            constraintSet.connect(R.id.bonuses_clickable, 7, R.id.barrier, 6, (int) getResources().getDimension(R.dimen.smallest_margin));
        }
        constraintSet.applyTo(bonusesButton);
        bonusesButton.requestLayout();
    }

    public final void scheduleMapCentering() {
        // The handler is local and the callback is not kept, so nothing here can cancel it. It
        // fires one second later even if the screen has gone.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showGuidesIfRequired, 1000L);
    }

    /**
     * Both mainMenu and mapView are non-null past the first check, so the later null checks on
     * them always pass.
     */
    @Override
    public void refreshMapState() {
        if (mainMenu == null || mapView == null) {
            return;
        }

        if (mainMenu.getPreviousDisplayingType() == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }

        if (mainMenu != null) {
            final int addressesCount = OrderFacade.getInstance().getUncreatedOrder().getAddressesCount();
            final boolean syncEnabled = OrderFacade.getInstance().isOrderSyncEnabled();
            final boolean recentAddressEnabled = OrderFacade.getInstance().isRecentAddressesEnabled();
            final boolean multiStopEnabled = JaldaToRepository.getInstance().isMultiStopEnabled();

            if (AuthManager.getInstance().hasStoredPhone()) {
                // The indeterminate cost state is updated only for a stored phone; otherwise it
                // keeps its previous value. It needs recent addresses on, multi-stop off, and at
                // least one address or order sync.
                mainMenu.setIndeterminateCostState(recentAddressEnabled &&
                        !multiStopEnabled &&
                        (addressesCount >= 1 || syncEnabled));
            }
            mainMenu.refreshMenuLayout();
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (OrderFacade.getInstance().isOrderRefreshable()) {
            // On departure, nothing-selected and pre-screen states, map dragging picks the
            // departure point. Every other state picks arrival. This applies only when the order
            // is refreshable.
            if (mainMenu.getDisplayingType() == OrderScreen.SELECTING_DEPARTURE_ADDRESS || mainMenu.getDisplayingType() == OrderScreen.NOTHING_SELECTED || mainMenu.getDisplayingType() == OrderScreen.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
                    mapView.applyPointFocus(PointFocus.DEPARTURE);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
                    mapView.applyPointFocus(PointFocus.ARRIVAL);
                }
            }
        }

        if (mapView != null) {
            // This marker mode is a default: when the crews panel is visible, it is replaced with
            // PRE_SCREEN_CREWS further down.
            if (RoutesState.getInstance().isEnabled() || RoutesState.getInstance().isReadyForRoute()) {
                mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            }
            mapView.allowUpdates();
            mapView.redraw();
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomPanel != null &&
                GeocodingManager.getInstance().isAddressIncomplete() &&
                !DraraRexManager.getInstance().isBusesGroup()) {
            ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            // The secondary panel is shown only when there are no active or available crew types,
            // multi-stop is off and the crews panel is hidden.
            ScreenSwitchAnimations.setVisibilityAnimated(
                    secondaryPanel,
                    !DraraRexManager.getInstance().hasActiveDraraRex() &&
                            !JaldaToRepository.getInstance().isMultiStopEnabled() &&
                            !DraraRexManager.getInstance().hasAvailableDraraRex() &&
                            !isCrewsPanelVisible(),
                    null
            );
        }

        // This only ever makes the route view visible; hiding it is left to updateRouteView.
        if (routeView != null && isAnyOverlayShown()) {
            routeView.setVisibility(View.VISIBLE);
        }

        if (pinView != null) {
            // Point 0 is used inside coverage and 4 outside. setupPinView starts from 0.
            if (isWithinCoverage()) {
                pinView.setPoint(0);

                if (JaldaToRepository.getInstance().isAvailableForCrew()) {
                    pinView.resetRequest();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.showAlert();
        }

        updatePinView();

        // The cost visibility is recomputed only while the count text is still empty.
        if (countText != null && TextUtils.isEmpty(countText.getText())) {
            updateCostVisibility();
        }

        updatePinContainerVisibility();

        // A multi-stop order that is not special transport stops here: pending and referral
        // requests are dropped and crew types are not loaded.
        if (JaldaToRepository.getInstance().isMultiStopEnabled() && !isJaldaToOrder()) {
            cancelPendingRequests();
            disposeReferralRequest();
        } else {
            updateBadgeState();

            if (canCreateOrder()) {
                disposeReferralRequest();
                loadDraraRexData();
            }
        }

        if (OrderFacade.getInstance().isOrderRefreshable() || isCrewsPanelVisible()) {
            if (pinView.getVisibility() != View.VISIBLE && !DraraRexManager.getInstance().isBusesGroup()) {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            }
        } else if (pinView.getVisibility() == View.VISIBLE) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
        }

        // This runs after the marker mode set above, so a visible crews panel always wins.
        if (isCrewsPanelVisible()) {
            mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
            mapView.redraw();
        }

        updateBonusesPanel();
    }

    @Override
    public void openStoreForUpdate() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri marketUrl = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUrl);

        // resolveActivity returns null when no installed app handles the market URI. In that case
        // a message is shown, and only while the map is visible.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
            Handler handler = new Handler(Looper.getMainLooper());
            // Finishing is posted rather than called, so it runs after startActivity has returned.
            handler.post(this::finishWithResult);
        } else {
            if (isMapVisible()) {
                showViewMessageRes(contentLayout, R.string.play_market_not_exists_error_msg, true);
            }
        }
    }

    @Override
    public void onAuctionPriceOutOfRange() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.AUCTION);
            mainMenu.showAlert();
        }
    }

    /**
     * A second call overwrites mainHandler and pendingRunnable, so only the latest post can be
     * removed through them.
     */
    public final void scheduleDelayedUpdate() {
        // The no-argument Handler binds to the calling thread's looper, so this must be called on
        // a thread that has one.
        mainHandler = new Handler();
        pendingRunnable = this::resetMainScreen;
        mainHandler.postDelayed(pendingRunnable, 150L);
    }

    public final void resetLocationWait() {
        crewsLoadEnabled = true;
        updateBadgeState();
        subscribeToPositions();
    }

    public final void refreshPinView2() {
        pinView.showAlert();
    }

    public final void moveMapToPosition(MapGeoPosition position) {
        if (mapView != null && position != null && position.withCoordinates()) {
            mapView.centerOnPosition(position, true);
        }
    }

    public final void createInvoice(CreateInvoiceParam invoiceParam) {
        showWorkInProgress();

        gn.b_2 orderDisposable = PaymentManager.getInstance()
                .createInvoiceObservable(invoiceParam)
                .E(co.a_2.b())
                .v(fn.a_2.a())
                .C(
                        success -> lambda$made$164(this, (Boolean) success),
                        error -> lambda$made$127(this, (Throwable) error)
                );

        disposables3.b(orderDisposable);
    }

    public final void startOrderSearch() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return;
        }

        if (!(CrewListManager.getInstance().isCrewTipsEnabled() ||
                DraraRexManager.getInstance().isBusesGroup())) {
            return;
        }

        if (JaldaToRepository.getInstance().isMultiStopEnabled() && !isJaldaToOrder()) {
            return;
        }

        // The four checks run in order: stored phone, then crew tips or a bus group, then the
        // multi-stop rule, then no request already held. updateBadgeState runs only when all pass.
        if (auctionDisposable != null) {
            return;
        }

        updateBadgeState();

        // A non-null auctionDisposable makes later calls return early, so at most one session
        // request is started through this method. This method never clears it.
        auctionDisposable = AuthManager.getInstance()
                .requestSession()
                .V()
                .E(co.a_2.b())
                .v(fn.a_2.a())
                .C(
                        this::refreshOrderState,
                        error -> lambda$made$157((Throwable) error)
                );

        disposables3.b(auctionDisposable);
    }

    @Override
    public void updateRouteView(boolean isTaxi) {
        // The route view shows only for a taxi with an overlay shown, in special transport mode or
        // when orders can be created without multi-stop. Otherwise it is hidden.
        if (isJaldaToMode() || (canCreateOrder() && !JaldaToRepository.getInstance().isMultiStopEnabled())) {
            if (routeView != null) {
                routeView.setVisibility(isTaxi && isAnyOverlayShown() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (routeView != null) {
                routeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNegativeConfirmed() {
        super.onNegativeConfirmed();
    }

    public final void loadClientOrders() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();

        // Nothing is loaded without a current client.
        if (client != null) {
            dn.t_2 employeesSingle = ClientInfoManager.getInstance()
                    .fetchEmployees(client.getId())
                    .E(co.a_2.b())
                    .v(fn.a_2.a());
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            gn.b_2 orderDisposable = employeesSingle.C(
                    employees -> lambda$made$120(this, (List) employees),
                    error -> errorLogger.logError((Throwable) error)
            );

            disposables3.b(orderDisposable);
        }
    }

    @Override
    public void onEditableEntranceAccepted() {
        if (mainMenu != null) {
            mainMenu.hideEntranceEditor();
            mainMenu.refreshEntranceState();
        }
    }

    public final void checkPromoCode() {
        AuthManager authManager = AuthManager.getInstance();
        PromoCodeController controller = PromoCodeController.getInstance();

        if (!authManager.hasStoredPhone()) {
            return;
        }

        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();

        if (client == null) {
            return;
        }

        String promoCode = PromoCodeController.getInstance().getEnteredCode();
        if (promoCode == null || promoCode.isEmpty()) {
            promoCode = AuthManager.getInstance().getStoredPromoCode();
        }

        String promoCodeForRefCode = ClientInfoManager.getInstance().getCurrentClient().getRefCodeForSharing();

        // The client's own referral code is never applied to the client
        if (promoCode != null && !promoCode.isEmpty() && promoCodeForRefCode != null && !promoCodeForRefCode.isEmpty()) {
            if (promoCode.equalsIgnoreCase(promoCodeForRefCode)) {
                AuthManager.getInstance().clearStoredPromoCode();
                return;
            }
        }

        boolean canUsePromoCode = client.isCanUsePromoCodes();
        boolean canUseRefCode = client.isCanUseReferralCodes();
        boolean hasRefCode = controller.hasReferralCode();

        // Returns when there is neither a pending code nor a stored one. It also returns when the
        // client may use neither promo codes nor referral codes. Referral codes count only while
        // the controller holds no referral code yet.
        if ((!authManager.hasPendingPromoCode() && (authManager.getStoredPromoCode() == null || authManager.getStoredPromoCode().isEmpty())) || (!canUsePromoCode && !(canUseRefCode && !hasRefCode)))
            return;

        String codeToCheck = null;

        // A link code takes precedence over the stored code. The entered code read above only
        // feeds the self-referral check.
        if (authManager.getLinkPromoCode() != null && !authManager.getLinkPromoCode().isEmpty()) {
            codeToCheck = authManager.getLinkPromoCode();
        } else {
            codeToCheck = AuthManager.getInstance().getStoredPromoCode();
        }

        String appliedPromoCode = PromoCodeController.getInstance().getAppliedCode();

        // A code equal to the already applied one is not checked again.
        if (codeToCheck == null || codeToCheck.isEmpty() || codeToCheck.equals(appliedPromoCode)) {
            return;
        }

        // The checking mark is set before the request is built, so it is already in place when the
        // response or error handlers run.
        authManager.markPromoCodeChecking();
        String finalCodeToCheck = codeToCheck;
        gn.b_2 wrapperDisposeable = o_2.k0(3000L, TimeUnit.MILLISECONDS)
                .J(time -> lambda$made$5(controller, finalCodeToCheck, (Long) time))
                .i0(co.a_2.b())
                .a0(fn.a_2.a())
                .f0(response -> lambda$made$79(this, authManager, finalCodeToCheck, (CodeResponse) response),
                        throwable -> lambda$made$106(this, (Throwable) throwable)
                );

        disposables3.b(wrapperDisposeable);
    }

    public final void onLocationReceived(Location location) {
        // Crew loading stays off from here until resetLocationWait runs 2000 ms later. That call
        // turns it back on and resubscribes to positions.
        crewsLoadEnabled = false;
        // Pending requests, the position subscription and geocoding requests are cancelled before
        // the map moves. Their results would otherwise arrive for the old position.
        cancelPendingRequests();
        disposePositionSubscription();
        GeocodingManager.getInstance().cancelMainRequests();
        GeocodingManager.getInstance().setAutoCompleteEnabled(true);
        if (pinView != null) {
            pinView.showCrewsProgress();
        }

        if (mapView != null) {
            mapView.markUpdated();
            mapView.refreshMarkers(location);
        }

        OrderFacade.getInstance().setCachedArrivalAddress(null);
        LocationStore.getInstance().markUpdateTime();

        MapGeoPosition geoPosition = new MapGeoPosition();
        geoPosition.setLatitude(location.getLatitude());
        geoPosition.setLongitude(location.getLongitude());

        if (mapView != null) {
            // Animation after geocoding is turned off before moveToPosition, so this programmatic
            // move does not trigger it.
            mapView.setNeedToAnimateAfterGeocoding(false);
            startPeriodicUpdate();
            mapView.moveToPosition(geoPosition);
        }

        setLocationControlsEnabled(true);
        new Handler().postDelayed(this::resetLocationWait, 2000L);
    }

    public final void refreshMainMenu() {
        if (mainMenu != null) {
            mainMenu.refreshContent();
        }
    }

    public final zq.a_2 withPaymentTimeout(f_2 loadOnlineCrewsObservable) {
        return loadOnlineCrewsObservable.E(throwable -> lambda$made$97(this, (Throwable) throwable))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    public final boolean isJaldaToAvailable() {
        ListDraraRex allDraraRex = DraraRexManager.getInstance().getAllDraraRex();
        // True only when there is exactly one crew type and it is special transport, it may be
        // ordered and a hidden crew type is found.
        if (allDraraRex != null && !ArrayUtils.isEmpty(allDraraRex.getDraraRex()) && allDraraRex.getDraraRex().size() == 1) {
            CrewType jaldaTo = allDraraRex.getDraraRex().get(0);
            return jaldaTo != null && jaldaTo.isJaldaTo() && canOrderJaldaTo() &&
                    DraraRexManager.getInstance().findHiddenCrewType(null) != null;
        }

        return false;
    }

    public final void loadOrderData() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        // Order data is loaded only for a stored phone. Each call replaces roadEventsSubscription
        // with the new request.
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return;
        }

        roadEventsSubscription = orderFacade
                .loadAllOrdersInfo(true)
                .t0(co.a_2.b())
                .l0(crews -> lambda$made$175(this, (f_2) crews))
                .w(draraRex -> lambda$made$114(this, (List) draraRex))
                .t0(co.a_2.b())
                .l0(crews -> lambda$made$96(this, (f_2) crews))
                .O(crewsList -> lambda$made$31(this, (List) crewsList))
                .w(crewsMap -> lambda$made$77(this, (Map) crewsMap))
                .a0(fn.a_2.a())
                .p0(crewsMap -> lambda$made$110(this, (Map) crewsMap),
                        error -> lambda$made$136(this, (Throwable) error));

        disposables3.b(roadEventsSubscription);
    }

    @Override
    public void onPositiveConfirmed() {
        mainMenu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        mainMenu.showAlert();
    }

    @Override
    public void onNewRouteRequested() {
        Handler handler = new Handler();
        // Posting defers hiding the crew panel until the current callback has returned.
        handler.post(this::hideCrewPanel);
    }

    @Override
    public void onEditableEntranceShown() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.showAlert();
        }
    }

    public final void disableGeocoding() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            GeocodingManager.getInstance().setPoiSearchEnabled(true);
            GeocodingManager.getInstance().cancelSecondaryRequests();
            (new Handler()).postDelayed(MainActivity::clearCityFlag, 1500L);
        }
    }

    public final boolean hasBonusPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // No payment options means no bonus payment. Otherwise either the bonus flag or a positive
        // bonus sum is enough.
        return paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0.0);
    }

    public final void onLocationUpdate(Location location) {
        // The departure is updated from location only when the cache is enabled and no promo check
        // is running. busMode is reset on every call either way.
        if (GeocodingManager.getInstance().isCacheEnabled()) {
            if (mainMenu != null) {
                mainMenu.postDraggingState(true);
            }

            if (!PromoCodeController.getInstance().isPromoCheckInProgress()) {
                startPeriodicUpdate();
                updateDepartureByLocation(location);
            }
        }
        busMode = false;
    }

    public final void refreshChildViews() {
        mainMenu.updatePanelVisibility();
    }

    public final v_2 createOrderObservable(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager
                .observePaymentData()
                .z(paymentData -> lambda$made$182(this, (f_2) paymentData))
                .E(co.a_2.b());
    }

    public final boolean isHiddenCrewType() {
        ListDraraRex visibleDraraRex = DraraRexManager.getInstance().getVisibleDraraRex();
        if (visibleDraraRex != null) {
            List<CrewType> differentDraraRex = visibleDraraRex.getDraraRex();
            // True only when exactly one visible crew type exists and it is hidden.
            return differentDraraRex != null && differentDraraRex.size() == 1 && differentDraraRex.get(0) != null && differentDraraRex.get(0).isHidden();
        }
        return false;
    }
}
