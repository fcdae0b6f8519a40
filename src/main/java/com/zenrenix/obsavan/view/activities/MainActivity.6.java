package com.zenrenix.obsavan.view.activities;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.order.OrderFacade;
import app.routes.RoutesState;
import app.geocoding.GeocodingManager;
import app.drararex.DraraRexManager;
import app.customization.CustomizationManager;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.map.descriptor.PointFocus;
import mainscreen.MainScreenListener;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectBusDialog;
import app.dialogs4.SelectCrewDialog;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import crews.CrewListManager;
import dialog.DialogFragmentBase;
import logging.ErrorLogger;
import jaldato.JaldaToRepository;
import dn.f_2;
import dn.o_2;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToHelper;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener,
        BlackListDialog.Listener, MainScreenListener,
        SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener,
        GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener {
    /**
     * This tag also lets handleOrderCreationError dismiss the crew dialog.
     */
    private static final String SELECT_CREW_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";

    /**
     * This tag is used when the bus dialog is shown.
     */
    private static final String SELECT_BUS_DIALOG_TAG = "SELECT_BUS_DIALOG_TAG";

    public MainMenuView mainMenu;
    public Button orderButton;
    public PinView pinView;
    public AbstractAddressMap mapView;
    public final gn.a_2 disposables3 = new gn.a_2();
    public Handler handler;
    public DraraRexSwitch draraRexSwitch;

    public gn.b_2 cityLocationSubscription;
    public gn.b_2 addressSubscription;
    public boolean isMapLocked;
    public boolean emptyAddressHint;
    public Runnable deferredRunnable;
    public Runnable pinRunnable;
    public Runnable autoCloseRunnable;
    public boolean isOrderConfirmed;
    public boolean isNightMode;
    public boolean isAnimationBlocked;
    /**
     * These static fields are shared by all instances of the activity.
     */
    public static boolean hasPendingRouteOrder;
    public static RouteInfo lastRouteInfo;
    public boolean isStateRestored = false;

    /**
     * The pin is shown again only when route saving is on, the crews panel is visible, the pin is
     * hidden and the departure has coordinates.
     */
    @Override
    public void onDrawerClosed() {
        if (OrderFacade.getInstance().isSaveRouteEnabled() && isCrewsPanelVisible()) {
            AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
            boolean isHidden = pinView.isHidden();
            if (isHidden && address != null && address.withCoordinates()) {
                pinView.showContent(this::refreshPinView2);
            }
        }
        boolean tmp = mainMenu != null && mainMenu.isDraggerAtTop();
        if (tmp) {
            // pinRunnable runs 500 ms later, and only when the dragger is at the top.
            handler.postDelayed(pinRunnable, 500L);
        }
    }

    @Override
    public void onPhoneDialogCancelAction() {
        if (contentLayout != null) {
            hideKeyboard(contentLayout);
        }
        if (mainMenu != null) {
            mainMenu.resetSelection();
        }
    }

    /**
     * Entrances are shown only when the geocoder supports them and the order has at least one
     * entrance point.
     */
    public final boolean shouldShowEntrance() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        return GeocodingManager.getInstance().isEntrancePointSupported()
                && order != null
                && !ArrayUtils.isNullOrEmpty(order.getEntrancePoints());
    }

    /**
     * The shadow is visible exactly when GPS is off.
     */
    public final void applyGpsState(boolean enabled) {
        setShadowVisible(!enabled);
    }

    /**
     * The map is refreshed only when the pin was hidden and gets shown here.
     */
    public final void restorePinView() {
        boolean isHidden = pinView != null && pinView.isHidden();
        if (pinView != null && isHidden) {
            pinView.showContent(this::resetPinView);
            refreshMapIfPending();
        }
    }

    /**
     * lastRouteInfo is static, so the stored route info outlives this activity instance.
     */
    public final void applyRouteInfoFromError(final OrderForCreatingResponse.IncorrectAttrException exception) {
        lastRouteInfo = exception.getData().getRouteInfo();
        draraRexSwitch.requestBusSelection();
    }

    /**
     * Nothing happens without payment options. The menu value is set to its computed maximum
     * before listeners are told.
     */
    public final void applyMaxBonus() {
        if (mainMenu != null) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            boolean hasOptions = options != null;
            if (hasOptions) {
                double maxBonus = mainMenu.getComputedBonusMaxValue();
                mainMenu.setBonusCurrent(maxBonus);
                mainMenu.onBonusChanged();
                mainMenu.updateBonus();
                mainMenu.showAlert();
            }
        }
    }

    /**
     * Side 4 is ConstraintSet.BOTTOM. The current constraints are cloned first, so only this
     * margin changes.
     */
    public final void setAvailableCrewsButtonMargin(int margin) {
        if (canCreateOrder()) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);
            constraintSet.setMargin(R.id.show_available_crews_button, 4, margin);
            constraintSet.applyTo(contentLayout);
        }
    }

    public void refreshCrewGroupPager() {
        if (mainMenu == null) {
            return;
        }
        mainMenu.clearCrewTypeSelection();
    }

    /**
     * There are three outcomes. Cancel returns to the user info screen. A mail request creates an
     * invoice. Anything else goes back to payment options.
     */
    @Override
    public void onMailResult(boolean needSendMail, boolean isCanceled) {
        if (isCanceled) {
            if (mainMenu != null) {
                AuthActivity.startWithBackToUserInfo(this, false);
                mainMenu.setOrderState(OrderState.NOTHING_SELECTED);
            }
        } else if (needSendMail) {
            if (mapView != null) {
                double invoiceValue = mainMenu.getInvoiceRequestValue();
                ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
                boolean allowed = currentClient != null && invoiceValue > 0;
                // An invoice is created only for a known client and a positive value.
                if (allowed) {
                    createInvoice(new CreateInvoiceParam(currentClient.getId(), invoiceValue));
                }
            }
        } else {
            if (mainMenu != null) {
                mainMenu.hideStopsView();
                mainMenu.setOrderState(OrderState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    @Override
    public void updateMapBottomPadding() {
        if (mapView == null) {
            return;
        }
        if (mainMenu == null) {
            return;
        }
        mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        mapView.refreshMap();
    }

    /**
     * Addresses are reset before the uncreated order is read, and route state is cleared before
     * the first crew type is chosen as the default.
     */
    @Override
    public void onAutoSelected() {
        isOrderConfirmed = true;
        OrderFacade.getInstance().resetAddresses();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        boolean hasOrder = uncreatedOrder != null;
        if (hasOrder) {
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(new Date());
            OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
        }
        RoutesState.getInstance().setSelectedRoute(null);
        RoutesState.getInstance().setEnabled(false);
        RoutesState.getInstance().clearStops();
        RoutesState.getInstance().setLoading(false);
        OrderFacade.getInstance().setVisibleFlag(true);
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTime(new Date());
        ListDraraRex draraRexList = getDraraRexList();
        List<CrewType> draraRex = draraRexList != null ? draraRexList.getDraraRex() : null;
        boolean hasDraraRex = draraRex != null && !draraRex.isEmpty();
        if (hasDraraRex) {
            CrewType type = draraRex.get(0);
            boolean hasType = type != null;
            if (hasType) {
                if (mainMenu != null) {
                    mainMenu.updateCrewAvailability();
                    DraraRexManager.getInstance().selectCrewType(type);
                    refreshCrewGroupPager();
                    JaldaToRepository.getInstance().setMultiStop(false);
                    mainMenu.setCrewType2(type);
                    mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }
        }
        if (mapView != null) {
            // The map moves the departure point when the order has at most one address. It also
            // does so when there is no order.
            boolean needsDepartureFocus = uncreatedOrder == null || uncreatedOrder.getAddresses().size() <= 1;
            if (needsDepartureFocus) {
                mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            }
            DraraRexManager.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mapView.setTouchedByUser(false);
            mapView.refreshMap();
        }
        if (pinView != null) {
            // With the main panel expanded the pin is hidden. Otherwise it is shown only if the
            // crews panel is visible and the pin is hidden.
            boolean mainExpanded = isMainPanelExpanded();
            if (mainExpanded) {
                boolean isHidden = pinView.isHidden();
                boolean tmp = !isHidden;
                if (tmp) {
                    pinView.hide(false);
                }
            } else {
                boolean showPinContent = (isCrewsPanelVisible() && pinView.isHidden());
                if (showPinContent) {
                    pinView.showContent(null);
                }
            }
        }
        boolean canUpdatePin = OrderFacade.getInstance().isOrderRefreshable();
        boolean needsPinUpdate = !DraraRexManager.getInstance().isBusesGroup() && canUpdatePin;
        if (needsPinUpdate) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
        }
        // The preliminary cost is loaded only when no address subscription is held and a phone is
        // stored.
        boolean shouldLoadPreliminary = addressSubscription == null && AuthManager.getInstance().hasStoredPhone();
        if (shouldLoadPreliminary) {
            loadPreliminaryCostForOrder(60L);
        }
        updateBonusesPanel();
        JaldaToRepository.getInstance().setPassengers(0);
        JaldaToRepository.getInstance().setCrewInfo(null);
        // The crew fragment refresh runs 150 ms later, after the state changes above.
        new Handler().postDelayed(this::updateCrewFragment, 150L);
        startDelayedRefresh();
    }

    /**
     * This hides the pin that onDrawerClosed may show again.
     */
    @Override
    public void onDrawerOpened() {
        if (!pinView.isHidden()) {
            pinView.hide(false);
        }
    }

    @Override
    public void onPhoneDialogConfirmedAction() {
        if (contentLayout != null) {
            hideKeyboard(contentLayout);
        }
        if (mainMenu != null) {
            mainMenu.setOrderState(OrderState.ADDING_PHONE);
        }
    }

    /**
     * Returns the same list unchanged, even if null or empty, when the position has no
     * coordinates. Otherwise a new list is built. Null entries are dropped and entries without
     * coordinates are kept.
     */
    public final List<SuggestedAddress> filterAddressesByDistance(List<SuggestedAddress> addresses, GeoPosition position) {
        boolean shouldReturn = position == null || !position.withCoordinates() || addresses == null || addresses.isEmpty();
        if (shouldReturn) {
            return addresses;
        }
        double thresholdMeters = GeocodingManager.getInstance().getPrimaryLatitude();
        List<SuggestedAddress> result = new ArrayList<>();
        for (final SuggestedAddress address : addresses) {
            boolean skip = address == null;
            if (skip) {
                continue;
            }
            boolean hasCoordinates = address.withCoordinates();
            if (hasCoordinates) {
                double distanceKm = GeoUtils.haversineDistance(position.getLatitude(), position.getLongitude(), address.getLatitude(), address.getLongitude());
                // Haversine gives kilometres; the threshold is compared in meters and the bound is
                // inclusive. For example, 1.2 km becomes 1200 m and is kept when the threshold is
                // 1200 or more.
                double distanceMeters = distanceKm * 1000.0;
                boolean isWithinRadius = distanceMeters <= thresholdMeters;
                if (isWithinRadius) {
                    result.add(address);
                }
            } else {
                result.add(address);
            }
        }
        return result;
    }


    public boolean isMainPanelExpanded() {
        return mainMenu != null && mainMenu.isNothingSelectedWithOrder();
    }

    /**
     * The provider state is read on the calling thread, and the view change is posted to the UI
     * thread.
     */
    public final void checkGpsEnabled() {
        boolean gpsEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        runOnUiThread(() -> applyGpsState(gpsEnabled));
    }

    public final void hideCrewPanel() {
        if (mainMenu != null) {
            hideKeyboard(mainMenu);
        }
    }

    /**
     * A fresh GUID is generated on each attempt, before the order is started, and custom
     * validation is switched off.
     */
    public final void createOrder() {
        showProgressDialog(true, getString(R.string.progress_dialog_create_order));
        OrderFacade.getInstance().regenerateGuid();
        OrderFacade.getInstance().setNeedCustomValidate(false);
        startGooglePayOrder();
    }

    /**
     * useBonus is true while the menu's current bonus is set to 0. Then it is cleared along with
     * useBonusMax and the bonus sum. onBonusChanged runs only after the options are final.
     */
    public final void resetBonusUsage() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        boolean isOptionsChecked = paymentOptions != null;
        if (isOptionsChecked && mainMenu != null) {
            paymentOptions.setUseBonus(true);
            mainMenu.setBonusCurrent(0);
            paymentOptions.setUseBonus(false);
            paymentOptions.setUseBonusMax(false);
            paymentOptions.setBonusSum(0);
            mainMenu.onBonusChanged();
            mainMenu.showAlert();
        }
    }

    /**
     * This is the same as startDepartureSelection except for the screen type. Both move the
     * departure point and set pin point 0.
     */
    public final void resetToDepartureSelection2() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnAddress(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Address change events pass through a 500 ms step before onAddressesChanged runs.
     */
    public final void subscribeToMapMoves() {
        f_2 addressesChangeFlow = OrderFacade.getInstance()
                .getAddressesChangeSubject()
                .e0()
                .m(500L, TimeUnit.MILLISECONDS)
                .t0(co.a_2.b())
                .a0(fn.a_2.a());
        // Errors are only logged. The handle is kept in cityLocationSubscription and also added to
        // disposables3.
        cityLocationSubscription = addressesChangeFlow.p0(changed -> onAddressesChanged(this, (Boolean) changed), error -> {
            ErrorLogger.getInstance().logError((Throwable) error);
        });
        disposables3.b(cityLocationSubscription);
    }

    @Override
    public void onGeocodingStarted() {
        mainMenu.postDraggingState(true);
        orderButton.setEnabled(false);
    }

    @Override
    public void hideOrderButton() {
        orderButton.setVisibility(View.GONE);
    }

    /**
     * Returns the input unchanged when either the crews or the filtered crew types are null or
     * empty. Null crews are dropped.
     */
    public final List<CrewInfo> filterCrewsByType(List<CrewInfo> crews) {
        ListDraraRex filteredList = DraraRexManager.getInstance().loadFilteredDraraRex();
        List<CrewType> draraRex = filteredList != null ? filteredList.getDraraRex() : null;
        boolean needsFilter = !ArrayUtils.isNullOrEmpty(crews) && !ArrayUtils.isNullOrEmpty(draraRex);
        if (!needsFilter) {
            return crews;
        }
        List<CrewInfo> result = new ArrayList<>();
        boolean useJaldaTo = isJaldaToMode();
        for (final CrewInfo crew : crews) {
            boolean shouldSkip = crew == null;
            if (shouldSkip) {
                continue;
            }
            // In special transport mode only crews whose group resolves to a special transport
            // type are kept. Normal types are never checked in this mode.
            if (useJaldaTo) {
                CrewType type = JaldaToHelper.findCrewType(crew.getCrewGroupId());
                boolean isValid = type != null && type.isJaldaTo();
                if (isValid) {
                    result.add(crew);
                }
                continue;
            }
            CrewType type2 = DraraRexManager.getInstance().getCrewTypeByIdFromCurrent(crew.getCrewGroupId());
            boolean matchesNormal = type2 != null && type2.isNormalType();
            if (matchesNormal) {
                result.add(crew);
            }
        }
        return result;
    }


    public boolean isCrewsPanelVisible() {
        return mainMenu != null && mainMenu.isPreScreenMode();
    }

    public final void onMapPanelClick(View emptyMapPanel) {
        setShadowVisible(false);
        isAnimationBlocked = true;
    }

    public final void onMapPositionSelected(MapGeoPosition selectedPosition) {
        scheduleGeocodeAt(selectedPosition);
    }

    /**
     * The crew dialog is closed first, so no error dialog opens over it. The error is logged in
     * every branch.
     */
    public final void handleOrderCreationError(final Throwable error) {
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
        boolean isBlocked = error instanceof AuthCooldownHelper.AccountBlockedException;
        if (isBlocked) {
            onMapReady();
        }
        boolean isIncorrectAttr = error instanceof OrderForCreatingResponse.IncorrectAttrException;
        if (isIncorrectAttr) {
            final OrderForCreatingResponse.IncorrectAttrException errorResponse = (OrderForCreatingResponse.IncorrectAttrException) error;
            boolean hasRouteSuggests = errorResponse.getData() != null
                    && errorResponse.getData().getRouteInfo() != null
                    && !ArrayUtils.isNullOrEmpty(errorResponse.getData().getRouteInfo().getRouteSuggests());
            if (hasRouteSuggests) {
                // Accepting the suggestion stores the route info and asks for bus selection. The
                // second callback retries createOrder.
                showRouteOrderDialog(errorResponse.getData(), () -> applyRouteInfoFromError(errorResponse), this::createOrder, null);
            } else {
                OrderFormState formState = OrderFacade.getInstance().getDialogState();
                // A missing form state counts as not fixed-price.
                boolean isFixedPrice = formState != null && formState.getFixedPrice();
                showMessageDialog(error.getMessage(), isFixedPrice, false, createOrderCallbacks());
            }
        } else if (isBlocked) {
            onMapReady();
        }
        ErrorLogger.getInstance().logError(error);
    }

    public final void openBundlesScreen() {
        OrderFacade.getInstance().setPaidFlag(true);
        resetToDeparture();
        trackCreateOrderClick();
        JaldaToRepository.getInstance().setMultiStop(true);
        BundlesStatusActivity.start3(this);
        JaldaToRepository.getInstance().setDataCleared(false);
        if (mapView != null) {
            mapView.setMarkersVisible(true);
        }
    }

    public final void startDepartureSelection() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_DEPARTURE_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnAddress(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Crew type updates arrive as a Pair. Errors are only logged and the subscription is added to
     * disposables3.
     */
    public final void subscribeToSettings() {
        o_2 crewUpdatesObservable = DraraRexManager.getInstance()
                .getDraraRexUpdates()
                .a0(fn.a_2.a());
        disposables3.b(crewUpdatesObservable.f0(update -> onDraraRexUpdated(this, (Pair) update), error -> {
            ErrorLogger.getInstance().logError((Throwable) error);
        }));
    }

    @Override
    public void onInvoiceRequested(double value) {
        // hasClientPhone checks the stored email. Without one, the dialog opens in the
        // NO_MAIL_ERROR state with this activity as its listener, and no invoice is created.
        boolean hasPhone = hasClientPhone();
        if (!hasPhone) {
            InvoiceRequestDialog.InvoiceRequestState state = InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR;
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(state);
            dialog.setInvoiceRequestListener(this);
            dialog.showWithOwner(getSupportFragmentManager(), null, this);
            return;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // A zero or negative value creates no invoice.
        boolean canCreate = clientInfo != null && value > 0;
        if (canCreate) {
            createInvoice(new CreateInvoiceParam(clientInfo.getId(), value));
        }
    }

    @Override
    public void onMarkersDisplayTypeChanged(MapDisplayMode mapDisplayMode) {
        if (mapView == null) {
            return;
        }
        boolean hasMode = mapDisplayMode != null;
        if (hasMode) {
            mapView.setMarkersDisplayingType(mapDisplayMode);
        }
        mapView.refreshMap();
    }

    // Replays the tap as a press followed by a release.
    @Override
    public void onTap(android.view.MotionEvent event) {
        // The same event object is changed in place, so after this call its action is ACTION_UP.
        event.setAction(android.view.MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);
        event.setAction(android.view.MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    /**
     * Returns the input unchanged when there is no hidden crew type. Otherwise a crew is kept only
     * when its group id equals that type's id.
     */
    public final List<CrewInfo> filterCrewsByCurrentType(List<CrewInfo> crews) {
        CrewType currentType = getHiddenCrewType();
        boolean shouldFilter = crews != null && !crews.isEmpty() && currentType != null;
        if (!shouldFilter) {
            return crews;
        }
        List<CrewInfo> result = new ArrayList<>();
        for (final CrewInfo crew : crews) {
            boolean matchesType = crew != null && crew.getCrewGroupId() == currentType.getCrewTypeId();
            if (matchesType) {
                result.add(crew);
            }
        }
        return result;
    }


    /**
     * A null or empty email gives false.
     */
    public final boolean hasClientPhone() {
        String currentEmail = ClientInfoManager.getInstance().getCurrentEmail();
        boolean hasPhone = !TextUtils.isEmpty(currentEmail);
        return hasPhone;
    }

    /**
     * Several addresses select the arrival pin, otherwise the departure pin. isAnimationBlocked,
     * which onMapPanelClick sets, is cleared afterwards.
     */
    public final void onSwitchToggle(View draraRexSwitch) {
        setShadowVisible(false);
        boolean hasMultipleAddresses = OrderFacade.getInstance().hasMultipleUncreatedAddresses();
        if (hasMultipleAddresses) {
            onArrivalPinPressed();
        } else {
            onDeparturePinPressed();
        }
        isAnimationBlocked = false;
    }

    public final List<SuggestedAddress> filterAddresses(GeoPosition position, ArrayList<SuggestedAddress> addresses) {
        return filterAddressesByDistance(addresses, position);
    }

    /**
     * Non-positive ids are ignored. No dialog is shown when the crew is not found, and the header
     * is null when no route is selected.
     */
    public final void showSelectBusDialog(int crewId) {
        boolean hasValidId = crewId > 0;
        if (!hasValidId) {
            return;
        }
        CrewInfo crew = CrewListManager.getInstance().findCrewAt(crewId);
        Route selectedRoute = RoutesState.getInstance().getSelectedRoute();
        if (crew != null) {
            SelectBusDialog dialog = new SelectBusDialog();
            dialog.setCrew(crew);
            dialog.setHeaderText(selectedRoute != null ? selectedRoute.getName() : null);
            dialog.showWithTag(getSupportFragmentManager(), SELECT_BUS_DIALOG_TAG);
        }
    }

    /**
     * When crew types are available, bus selection takes priority and the pre-screen is not
     * checked.
     */
    public final void resolveMainAction() {
        boolean hasDraraRex = DraraRexManager.getInstance().hasAvailableDraraRex();
        if (hasDraraRex) {
            setBusSelectionMode();
            return;
        }
        // The pre-screen is shown only when every condition holds. Otherwise departure selection
        // starts.
        boolean shouldShowPreScreen = !hasPendingRouteOrder
                && !PromoCodeController.getInstance().isCompareLinkReady()
                && !PromoCodeController.getInstance().isPromoEnabled()
                && OrderFacade.getInstance().isSaveRouteEnabled()
                && !PromoCodeController.getInstance().isCompareLinkReady()
                && !DraraRexManager.getInstance().isCrewTypeListValid()
                && !DraraRexManager.getInstance().isSelectionLocked()
                && !JaldaToRepository.getInstance().isMultiStopEnabled();
        if (shouldShowPreScreen) {
            showPreScreen();
        } else {
            setDepartureSelection();
        }
    }

    /**
     * Customization, company settings and the date flag are combined by combineCustomizationData
     * into one map. Errors go to onCustomizationDataError.
     */
    public final void loadCustomizationAndCompanies() {
        gn.b_2 subscription = f_2.h(
                        CustomizationManager.getInstance().getUpdates(),
                        TaxiCompanyRepository.getInstance().getSettings(),
                        ApplicationProvider.getInstance().getDateSubject(),
                        (customization, timestamped, flag) -> combineCustomizationData((Customization) customization,
                                (TaxiCompanyTimestamped) timestamped, (Boolean) flag)
                )
                .t0(co.a_2.b())
                .a0(fn.a_2.a())
                .p0(map -> onCustomizationDataLoaded(this, (HashMap) map),
                        error -> onCustomizationDataError((Throwable) error));
        disposables3.b(subscription);
    }

    /**
     * Map preparation and isOrderConfirmed happen for every client. Everything after the return
     * happens only for clients that can use route transport.
     */
    @Override
    public void onBusSelected() {
        isOrderConfirmed = true;
        if (mapView != null) {
            prepareMapForBuses();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        boolean canUseRoutes = currentClient != null && currentClient.canUseRouteTransport();
        if (!canUseRoutes) {
            return;
        }
        RoutesState.getInstance().setEnabled(true);
        DraraRexManager.getInstance().setCrewTypeSelected(true);
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
        }
        resetMapView();
        if (mainMenu != null) {
            mainMenu.updateCrewAvailability();
            mainMenu.refreshDisplay();
            boolean isBusSelected = mainMenu.isBusSelected();
            // Both branches set the need-to-load flag and the default crew type. Only a selected
            // bus loads route transport data at once.
            if (isBusSelected) {
                mainMenu.setNeedToLoadRouteTransport(true);
                mainMenu.setCrewType2(DraraRexManager.getInstance().createDefaultCrewType());
                loadRouteTransportData();
            } else {
                mainMenu.setNeedToLoadRouteTransport(true);
                mainMenu.setCrewType2(DraraRexManager.getInstance().createDefaultCrewType());
            }
        }
        // The address subscription is disposed and set to null here. A later onAutoSelected sees
        // null and loads the preliminary cost again.
        if (addressSubscription != null) {
            addressSubscription.d();
            addressSubscription = null;
        }
        updateBonusesPanel();
        JaldaToRepository.getInstance().setPassengers(0);
        JaldaToRepository.getInstance().setCrewInfo(null);
    }

    /**
     * Result code 1 equals Activity.RESULT_FIRST_USER. It is set before finish so the caller
     * receives it.
     */
    public final void finishWithResult() {
        startExitActivity();
        setResult(1);
        finish();
    }

    public boolean isOrderPanelVisible() {
        return mainMenu != null && mainMenu.isDisplayingOrderFlow();
    }

    public final void onCrewsButtonClick(View b) {
        boolean isCrewsVisible = isCrewsPanelVisible();
        if (isCrewsVisible) {
            resetAndRefresh();
        } else if (isCrewsPanelVisible() && mainMenu != null) {
            refreshMainScreen();
        }
    }
}
