package com.zenrenix.obsavan.view.activities;

import app.order.OrderFacade;
import dialog.DialogUtils;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.obsavan.view.view.main_menu.MenuActionListener;
import app.geocoding.GeocodingManager;
import co.Schedulers;
import app.schedulers.AndroidSchedulers;
import jaldato.AppSettings;
import gn.CompositeDisposable;
import gn.Disposable;
import company.cache.DistanceChecker;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.map.descriptor.PointFocus;
import app.session.ReferralData;
import config.AuthManager;
import app.location.LocationStore;
import app.vtm.selection.LocationTracker;
import pf.BrowserOptions;
import app.map2.LocationSettings;
import app.promotion.PromoCodeController;
import clientinfo.ClientInfoManager;
import geo.markers.GeoArea;
import geo.markers.GeoCircle;
import t1.ContextCompat;
import app.push2.PushMessageHandler;
import app.drararex.DraraRexManager;
import app.newaddresses.NewAddressManager;
import crews.CrewListManager;
import app.requirements2.RequirementsRepository;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BrowserUtils;
import com.zenrenix.obsavan.utils.animation_utils.PanelAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;

import java.util.List;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener,
        BlackListDialog.Listener, MenuActionListener, SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener {

    /**
     * Static, so the pending-route flag is shared across all instances of this screen and outlives
     * any one of them.
     */
    public static boolean hasPendingRouteOrder;
    public Runnable pinRunnable;
    public Disposable clockSubscription;

    public Handler autoCloseHandler;
    public Runnable autoCloseRunnable;
    public boolean isAutoCloseEnabled;

    public Handler hideHandler;
    public Runnable hideTask;

    public Handler delayedRefreshHandler;

    public AbstractAddressMap mapView;
    public MainMenuView mainMenu;

    public ConstraintLayout bonusesButton;
    public View routeView;
    public ConstraintLayout bottomPanel;
    public ConstraintLayout secondaryPanel;

    public PinView pinView;
    public Button orderButton;

    public final CompositeDisposable disposables = new CompositeDisposable();

    public boolean geocodeOnRelease = false;

    public boolean crewsLoadEnabled = true;
    public boolean googlePayStarted = false;

    public float maxSheetHeight = 50.0F;

    public final void requestReferralCode() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return;
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (clientInfo == null) {
            return;
        }

        String storedCode = PromoCodeController.getInstance().getStoredReferralCode();
        ReferralData referralData = AuthManager.getInstance().getReferralData();
        boolean referralRequested = AuthManager.getInstance().isReferralCodeRequested();
        boolean canUseReferralCodes = clientInfo.isCanUseReferralCodes();

        // A referral check is sent only if all hold: no stored promo code, referral codes allowed,
        // none used yet, no sharing code, active referral data and no earlier request.
        if ((storedCode == null || storedCode.isEmpty()) && canUseReferralCodes && !clientInfo.isRefCodeFromUsersUsed()
                && (clientInfo.getRefCodeForSharing() == null || clientInfo.getRefCodeForSharing().isEmpty())
                && referralData != null && referralData.isActive() && !referralRequested) {

            // Runs on the io scheduler, and both callbacks are delivered on the Android main
            // thread.
            Disposable subscription = PromoCodeController.getInstance().checkReferralCode(referralData.getCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> onReferralCodeLoaded(this, response),
                            throwable -> onReferralCodeError(this, throwable));

            // Kept in the shared container so it can be disposed together with the screen's other
            // subscriptions.
            disposables.add(subscription);
        }
    }

    @Override
    public void onAddressSet() {
        if (mainMenu != null) {

            mainMenu.postDraggingState(false);

            // Each call replaces the handler and runnable, so the fields refer only to the most
            // recently scheduled close, which runs 2000 ms later.
            autoCloseHandler = new Handler();
            autoCloseRunnable = this::finishPinSelection;

            autoCloseHandler.postDelayed(autoCloseRunnable, 2000L);
        }
    }

    @Override
    public void onAgreementClicked() {
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();

        if (mainMenu != null && crewType != null && crewType.isUseClientAgreement() && crewType.getAgreementOfferUrl() != null
                && !crewType.getAgreementOfferUrl().isEmpty()) {

            String agreementOfferUrl = crewType.getAgreementOfferUrl();

            if (agreementOfferUrl != null && !agreementOfferUrl.isEmpty()) {
                BrowserUtils.openUrl(this, agreementOfferUrl, BrowserOptions.defaults());
            } else {
                showMessage(R.string.download_agreement_error);
            }
        }
    }

    /**
     * Vibrates for 25 ms. Unlike the arrival pin, this also refreshes the stored location, and if
     * the pin is already hidden it shows crew progress and the alert instead.
     */
    public final void onDeparturePinPressed() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        LocationStore.getInstance().refresh();

        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestSingleLocation(createDepartureLocationListener(), true);

        if (pinView != null) {
            if (!pinView.isHidden()) {
                pinView.hideContent(true, this::refreshPinView);
            } else {
                pinView.showCrewsProgress();
                pinView.showAlert();
            }
        }

        // Stays disabled until geocoding completes and the bottom panel is visible again.
        setLocationControlsEnabled(false);

        if (mainMenu != null) {
            mainMenu.postDraggingState(true);
        }

    }

    /**
     * Returns false without any lookup when crewTypeId is 0 or negative. A crew that getCrewAt
     * cannot find counts as available, and only a busy crew turns a matching special type into
     * false.
     */
    public final boolean isJaldaToCrew(int id, int crewTypeId) {
        if (crewTypeId > 0) {
            CrewInfo crewInfo = CrewListManager.getInstance().getCrewAt(id);
            List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(true);
            if (!ArrayUtils.isNullOrEmpty(draraRex)) {
                for (CrewType type : draraRex) {
                    // The first special transport type with the given id decides the result
                    if (type != null && type.getCrewTypeId() == crewTypeId && type.isJaldaTo()) {
                        return crewInfo == null || !crewInfo.isBusy();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Crew loading is switched off and pending requests, the position subscription and geocoding
     * are cancelled first, so earlier results cannot overwrite the address for this location.
     */
    public final void onLocationReceived2(Location location) {
        crewsLoadEnabled = false;

        cancelPendingRequests();

        disposePositionSubscription();

        GeocodingManager.getInstance().cancelMainRequests();

        GeocodingManager.getInstance().setAutoCompleteEnabled(true);

        if (mapView != null) {
            mapView.markUpdated();
            mapView.refreshMarkers(location);
        }

        OrderFacade.getInstance().setCachedArrivalAddress(null);

        LocationStore.getInstance().markUpdateTime();

        GeoPosition position = new GeoPosition(location.getLatitude(), location.getLongitude());

        SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);

        // Periodic updates and the address request start only when the map exists. Without it the
        // location only updates stores and state.
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);

            startPeriodicUpdate();
            requestAddressForPosition(position);
        }
    }

    public final void animateBottomPanel() {
        ScreenSwitchAnimations.setBottomMargin(bottomPanel, getCrewTypeBarHeight());
    }

    public final void showCrewSelectionMenu() {
        if (mainMenu != null) {
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    /**
     * Returns true when one of the permissions needed by the screen is not granted.
     */
    public final boolean arePermissionsMissing() {

        final int sdk = Build.VERSION.SDK_INT;

        final boolean hasFineLocationPermission =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        final boolean hasCoarseLocationPermission =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        // Storage permissions below Android 13 are only checked together with the location ones
        final boolean hasWriteStoragePermission = sdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        final boolean hasReadStoragePermission = sdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        // Mirror of the check above: below Android 13 this is always true, and from 13 on it needs
        // READ_EXTERNAL_STORAGE granted.
        final boolean hasReadStoragePermissionOnTiramisu = sdk < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        // Parsed as (location required AND any location or storage permission missing) OR read
        // storage missing on Android 13+. The read check on 13+ therefore applies even when
        // location permission is not required.
        return isLocationPermissionRequired()
                && (!hasFineLocationPermission || !hasCoarseLocationPermission || !hasWriteStoragePermission || !hasReadStoragePermission)
                || !hasReadStoragePermissionOnTiramisu;
    }

    public final void setArrivalSelectionMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapView != null) {
            PointFocus arrival = PointFocus.ARRIVAL;
            mapView.setAddressTypeToSelectByMoving(arrival);
            mapView.showAddressMarker(arrival);
        }

        if (pinView != null) {
            // Pin point 1 is paired with arrival selection, and 0 with departure in the other
            // modes.
            pinView.setPoint(1);
        }
    }

    public void resetMapView() {
        if (mainMenu != null) {
            mainMenu.refreshDraraRexView();
        }
    }

    @Override
    public void onAddressSelected(GeoArea area, AddressBeforeCreating address) {
        // A request is made only for an address with coordinates while geocoding is available. The
        // earlier preliminary request is disposed first, and the search circle is centred on the
        // address.
        if (address != null && address.withCoordinates() && NewAddressManager.getInstance().isGeocodingAvailable()) {
            disposePreliminarySubscription();
            requestGeoPositionForAddress(address, new GeoCircle(address.getLatitude(), address.getLongitude(),
                    GeocodingManager.getInstance().getSearchRadius()));
        }
    }

    @Override
    public void onPaymentMethodsUpdated() {
        super.onPaymentMethodsUpdated();
    }

    /**
     * Same flow as the departure pin, except that no stored-location refresh happens and a visible
     * pin is simply hidden.
     */
    public final void onArrivalPinPressed() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestSingleLocation(createArrivalLocationListener(), true);

        if (pinView != null) {
            if (!pinView.isHidden()) {
                pinView.hide(true);
            }
        }

        setLocationControlsEnabled(false);

        if (mainMenu != null) {
            mainMenu.postDraggingState(true);
        }

    }

    public final boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    public final void resetMapToSelection() {
        if (mainMenu != null) {

            // The bus group resets to the bus screen, and everything else resets to the empty
            // screen.
            if (DraraRexManager.getInstance().isBusesGroup()) {
                mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
            } else {
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }

            mainMenu.showAlert();
        }

        if (pinView != null && !pinView.isHidden()) {
            pinView.hide(false);
        }

        scheduleDelayedRefresh(500L);

        preloadCacheableTiles();
    }

    public final void dismissMenuDialog() {
        if (mainMenu != null) {
            mainMenu.dismissActiveDialog();
        }
    }

    public final void onCrewSelectionCancelled() {
        if (mainMenu != null) {
            mainMenu.onCrewSelectionCancelled();
        }
    }

    public final boolean canShowRoutePanel() {
        // Requires route mode, plus either route selection or a pending route order.
        return OrderFacade.getInstance().isRouteMode() && (isRouteSelecting() || hasPendingRouteOrder);
    }

    public final void updateBonusesVisibility() {
        if (bonusesButton != null) {

            int visibility = AuthManager.getInstance().hasStoredPhone() ? View.VISIBLE : View.GONE;
            bonusesButton.setVisibility(visibility);
        }
    }

    public final void scheduleUpdate() {
        if (AuthManager.getInstance().hasStoredPhone()) {
            // As in onAddressSet, each call overwrites the fields, and loadPreliminaryCost runs
            // 500 ms later. Nothing is scheduled without a stored phone.
            hideHandler = new Handler();
            hideTask = () -> MainActivity.this.loadPreliminaryCost();
            hideHandler.postDelayed(hideTask, 500L);
        }
    }

    @Override
    public void onMapLoaded() {
        // mainMenu is not null-checked, so it must exist before the map reports loaded.
        mainMenu.showAlert();
    }

    @Override
    public void resetToDepartureSelection() {
        onResumeRefresh();
        if (mapView != null) {
            disableGeocoding();
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.refresh();

            AddressBeforeCreating addressBeforeCreating = OrderFacade.getInstance().getDepartureAddress();

            // The departure marker is drawn only when the stored departure address has
            // coordinates.
            if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                mapView.showAddressMarker(PointFocus.DEPARTURE);
            }
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.GONE);
        }

        if (routeView != null) {
            routeView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        refreshMapIfPending();

        final Handler handler = new Handler();
        // onDepartureSelectionReset runs 500 ms after the views are reset.
        handler.postDelayed(this::onDepartureSelectionReset, 500L);
    }

    @Override
    public void onPaymentMethodRequired() {
        super.onPaymentMethodRequired();
        if (mainMenu != null) {
            mainMenu.showState(OrderState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Only the first matching error branch acts, in this priority: attributes, source time, crew
     * group, client, source address, destination address. A client error with a single client, or
     * a destination error without recommended crews, changes no menu state.
     */
    public final void applyOrderState(OrderFormState orderFormState) {

        // Returning here also skips clearCrewFlag at the end, so the flag survives while there is
        // no menu.
        if (mainMenu == null) return;

        isAutoCloseEnabled = true;

        applyOrderTemplate(orderFormState);

        if (orderFormState.isAttributesError()) {
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(orderFormState.getCrewTypeId());
            List<?> requirements = RequirementsRepository.getInstance().getSortedCopy(crewType);

            if (requirements != null && !requirements.isEmpty() && mainMenu != null) {
                mainMenu.showState(OrderState.SELECTING_REQUIREMENTS);
            }
        } else if (orderFormState.isSourceTimeError()) {
            if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
                if (mainMenu != null) {
                    mainMenu.setNeedToOpenPreOrderView(true);
                    mainMenu.showState(OrderState.SELECTING_PRE_ORDER_TIME);
                }
            } else if (mainMenu != null) {
                mainMenu.showState(OrderState.NOTHING_SELECTED);
            }
        } else if (orderFormState.isCrewGroupError()) {
            if (mainMenu != null) {
                mainMenu.showState(OrderState.NOTHING_SELECTED);
            }
        } else if (orderFormState.isClientError() && ClientInfoManager.getInstance().hasMultipleClients()) {
            if (mainMenu != null) {
                mainMenu.showState(OrderState.SELECTING_PAYMENT_OPTIONS);
            }
        } else if (orderFormState.isSourceAddressError()) {
            if (mainMenu != null) {
                mainMenu.notifyAddressesUpdated();
            }
        } else if (orderFormState.isDestinationAddressError() && OrderFacade.getInstance().isRecommendedCrewEnabled()) {
            if (mainMenu != null) {
                mainMenu.onLastAddressSelected();
            }
        }
        // Runs after every branch, including when no error matched, as long as the menu exists.
        OrderFacade.getInstance().clearCrewFlag();
    }

    public final boolean isDepartureNearby() {
        // Max location age is multiplied by 1000 before the call, so a setting of 60 is passed as
        // 60000.
        return DistanceChecker.getInstance().isWithinDistance(OrderFacade.getInstance().getDepartureAddress(),
                LocationTracker.getInstance().getLastPosition(), LocationSettings.getInstance().getMaxDistance(),
                LocationSettings.getInstance().getMaxLocationAge() * 1000);
    }

    /**
     * mainMenu is used without a null check. Map interaction is re-enabled and geocoding on
     * release is turned off.
     */
    public final void closeCrewInfo() {
        mainMenu.hideCrewInfo();
        setMapInteractionEnabled(true);
        geocodeOnRelease = false;
    }

    public final void hidePinIfNotEditing() {
        // The pin is hidden only when the paid flag is not set, while the address pin is updated
        // in every case.
        if (!OrderFacade.getInstance().isPaidFlag()) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
        }
        updateAddressPin();
    }

    public final void restoreMenuAfterCrewSelection() {
        if (mainMenu != null) {
            mainMenu.restoreState();
            setMenuLocked(false);
        }
    }

    public final boolean canShowOrders() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // Parsed as (order created AND active order) OR an order in progress.
        return orderFacade.isOrderCreated() && orderFacade.hasActiveOrder(false) || isOrderInProgress();
    }

    public final void updateBonusesTitle(boolean secondTab) {
        if (bonusesButton != null) {

            TextView title = bonusesButton.findViewById(R.id.bonuses_title);

            // setFirstBaselineToTopHeight exists only from Android 9 (API 28).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                title.setFirstBaselineToTopHeight(0);
            }

            ImageView image = bonusesButton.findViewById(R.id.bonus_icon);

            if (secondTab) {
                image.setImageDrawable(getBonusDrawable());
                title.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
            } else {
                image.setImageDrawable(getBonusIcon2());
                title.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
            }
        }
    }

    public final void disposeReferralRequest() {
        // Nulled after disposing, so repeated calls do nothing.
        Disposable subscription = clockSubscription;
        if (subscription != null) {
            subscription.dispose();
            clockSubscription = null;
        }
    }

    @Override
    public void onCurrentOrdersClicked() {
        OrderFacade.getInstance().markCurrentOrdersOpened();
        CurrentOrdersActivity.start(this, getLaunchMode());
    }

    @Override
    public void onBecomeDriverClicked() {
        if (mainMenu != null) {
            mainMenu.showState(OrderState.BECOME_DRIVER);
        }
    }

    public final void handleOrderState() {

        OrderFormState orderFormState = OrderFacade.getInstance().getDialogState();

        // An active service takes precedence: push data is cleared and the dialog state is
        // ignored. Promo codes are checked only when there is no non-empty dialog state.
        if (isServiceActive()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            togglePaymentOptions();
        } else if (orderFormState != null && !orderFormState.isEmpty()) {
            applyOrderState(orderFormState);
        } else {
            checkPromoCode();
        }

    }

    public boolean isMenuReady() {
        // A missing menu counts as ready, so the pin is not held back for it.
        return mainMenu == null || !mainMenu.isMenuInProgress();
    }

    public final void onOrderButtonClick(View view) {
        startOrderCreation();
    }

    public final void showPinAlert() {
        pinView.showAlert();
    }

    /**
     * The order is: set the flags, close the crew dialog, stop polling, clear the selected crew
     * and markers, then mark crews for reload before SelectCrewActivity starts.
     */
    public final void onCrewSelectionStarted(Boolean accepted) {
        OrderFacade.getInstance().setCrewSelectionStarted(true);
        this.mainMenu.setOrderButtonEnabled(true);
        OrderFacade.getInstance().setCrewSelectionCancelled(false);
        DialogUtils.dismissDialog(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
        stopCrewsPolling();
        OrderFacade.getInstance().clearSelectedCrew();
        resetCrewMarkers();
        CrewListManager.getInstance().setNeedToReloadCrews(true);

        if (mapView != null) {
            mapView.showCrews(true);
        }

        if (mainMenu != null) {
            mainMenu.collapse();
        }

        SelectCrewActivity.start(this, () -> showCrewSelectionMenu(), () -> onCrewSelectionCancelled(), true);
        // Restores the menu and unlocks it 1000 ms later, whatever the outcome of the crew screen.
        new Handler().postDelayed(() -> restoreMenuAfterCrewSelection(), 1000L);
    }

    public final boolean isCrewSelectionAllowed() {
        return ApplicationProvider.getInstance().hasSpecialDraraRex() && ApplicationProvider.getInstance().isSimpleOrdersOnly();
    }

    public final void setBusSelectionMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
        }

        if (mapView != null) {
            PointFocus departure = PointFocus.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(departure);
            mapView.showAddressMarker(departure);
        }

        if (pinView != null) {
            pinView.setPoint(0);
            // In bus mode the pin is set to departure but stays hidden.
            pinView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGeocodingCompleted() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.postDraggingState(false);

            if (AuthManager.getInstance().hasStoredPhone()) {
                mainMenu.showBonuses();
            }
        }

        if (pinView != null) {
            pinView.setHintVisible(!AuthManager.getInstance().hasStoredPhone());
            pinView.setGeocodeInProgress(false);
        }

        // The pin is shown at once only when it is hidden and the menu is not mid-action.
        // Otherwise showPinDelayed is tried again after 200 ms.
        if (pinView != null && (isEditingDeparture() || isEditingArrival())) {
            if (pinView.isHidden() && isMenuReady()) {
                pinView.setShowPencil(isEditingDeparture());
                pinView.showContent(this::onPinShown);
            } else {
                new Handler().postDelayed(this::showPinDelayed, 200L);
            }
        }

        if (SavedAddressesProvider.getInstance().getState() == PointFocus.DEPARTURE) {
            loadTimeZoneAndApply();
        }

        cancelPendingRequests();
        disposeReferralRequest();
        updateOrderButton();
        updatePinView();
        updatePinContainerVisibility();

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        // orderButton and bottomPanel are dereferenced without null checks, so both must be bound
        // before any geocoding finishes.
        orderButton.setEnabled(true);

        // Re-enables the location controls that the pin-press handlers disabled, but only while
        // the bottom panel is visible.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            setLocationControlsEnabled(true);
        }

        if (mainMenu != null) {
            if (OrderFacade.getInstance().isNeedToRefreshRoute()) {
                List<?> routePoints = OrderFacade.getInstance().getRoutePoints();

                // Two or more route points go back to the full route screen. A single point is
                // handled as a single-address route.
                if (!ArrayUtils.isNullOrEmpty(routePoints) && mainMenu.isRouteShown()) {
                    if (routePoints.size() >= 2) {
                        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
                        mainMenu.showAlert();
                    } else {
                        mainMenu.onSingleAddressRoute();
                    }
                }
            }
            // Cleared whether or not the route was shown or refreshed, but only when the menu
            // exists.
            OrderFacade.getInstance().setNeedToRefreshRoute(false);
        }
    }

    @Override
    public void onCloseRequested() {
        closeScreen();
    }

    @Override
    public void onMenuLayoutChanged(MainMenuTabsAndButtonView menuView) {
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();

        // Bus types skip the panel animation. The secondary panel moves only in route mode.
        if (crewType != null && !crewType.isBusType()) {
            int margin = (int) getResources().getDimension(R.dimen.normal_margin);
            PanelAnimations.animatePanels(menuView, bottomPanel, OrderFacade.getInstance().isRouteMode() ? secondaryPanel : null,
                    AppSettings.getInstance().isAnimationEnabled(),
                    PanelAnimations.calculateOffset(PanelAnimations.getViewHeight(menuView.getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(), margin));
        }
    }

    @Override
    public void resetToDeparture2() {
        // mapView is used under the mainMenu check without its own check, so both must be set
        // together here.
        if (mainMenu != null) {
            OrderFacade.getInstance().clearUncreatedTrack();

            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.refresh();
        }

        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        showAddressOnMap(PointFocus.DEPARTURE);

        updatePinView();
        updatePinContainerVisibility();
        updateAddressPin();
    }
}
