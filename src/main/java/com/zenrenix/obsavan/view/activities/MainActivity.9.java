package com.zenrenix.obsavan.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import config.AuthManager;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthClient;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.ObsavanSwitchView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import crews.CrewListManager;
import app.drararex.DraraRexManager;
import dialog.DialogFragmentBase;
import app.geocoding.GeocodingManager;
import listeners.MapEventsListener;
import app.location.LocationStore;
import logging.ErrorLogger;
import app.news.NewsManager;
import app.order.OrderFacade;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.SelectCrewDialog;
import app.payment.PaymentManager;
import permissions.PermissionResult;
import crew.gps.RoadEventsRepository;
import jaldato.JaldaToRepository;
import app.map.descriptor.MapDisplayMode;
import states.MenuGroup;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.PointFocus;
import app.vtm.selection.VtmCityManager;

import dn.f_2;
import dn.o_2;
import dn.t_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener, BlackListDialog.Listener, MapEventsListener, SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener
{
    public final gn.a_2 disposables3 = new gn.a_2();
    public View badgeView;
    public AbstractAddressMap mapView;
    public ConstraintLayout bottomPanel;
    public boolean isOrderConfirmed;
    public boolean isBlockedByGps;
    public boolean geocodeOnRelease = false;
    public gn.b_2 addressSubscription;
    public gn.b_2 auctionDisposable;
    public TextView bottomTitleView;
    public ImageView centerIcon;
    public MainMenuView mainMenu;
    public boolean addressesLoaded;
    public final eo.b_2 crewsSubject = eo.b_2.s0();
    public boolean autoCrewMode;
    public boolean initialLoadStarted;
    public boolean bottomPaddingBlocked;
    public DraraRexSwitch draraRexSwitch;
    public boolean googlePayStarted = false;
    public PinView pinView;
    public Runnable pinRunnable;
    public Runnable delayedRunnable;
    public Runnable deferredRunnable;
    public Handler handler;
    public Drawable cachedIconFirst;
    public ConstraintLayout bonusesButton;
    public ConstraintLayout secondaryPanel;
    public boolean busMode;

    /**
     * The four wrappers differ only in their error filter. Each passes 3000 in milliseconds.
     */
    public final zq.a_2 withLoadTimeout(f_2 flowable)
    {
        return flowable.E(error -> loadTimeoutFilter(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    public final void refreshAddressPoint(boolean z)
    {
        OrderScreen orderScreen;
        if (this.mainMenu != null) {
            orderScreen = this.mainMenu.getDisplayingType();
        } else {
            orderScreen = OrderScreen.NOTHING_SELECTED;
        }
        // The uncreated track is cleared on every call, even when the departure check below skips
        // everything else.
        OrderFacade.getInstance().clearUncreatedTrack();
        // Read before onCityChanged runs, so the id check below compares the city selected on
        // entry with the departure's city.
        CityInfo selected = VtmCityManager.getInstance().getSelectedCity();
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        // Nothing more happens with no departure, an empty departure, or while an arrival is being
        // picked from suggestions.
        if (departure != null && !departure.isEmptyAddress() && orderScreen != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED)
        {
            CityInfo selectedCityNow = LocationStore.getInstance().findCityForAddress(departure, true);
            if (selectedCityNow != null)
            {
                onCityChanged(selectedCityNow);
            }
            if (this.mapView != null)
            {
                boolean hideMarkers = false;
                if (selectedCityNow != null)
                {
                    if (selected != null)
                    {
                        // The flag becomes true only when both cities are known and their geo
                        // object ids differ. It goes to setMarkersVisible unchanged.
                        if (selectedCityNow.getGeoObjectId() != selected.getGeoObjectId())
                        {
                            hideMarkers = true;
                        }
                    }
                }

                mapView.setMarkersVisible(hideMarkers);
                mapView.allowUpdates();
                mapView.refresh();
            }
        }
    }

    public final void updateAddressTypeToSelect()
    {
        // DEPARTURE is used on NOTHING_SELECTED and PRE_SCREEN. Every other screen, null included,
        // gets ARRIVAL. Nothing is set without a map.
        if (this.mainMenu != null && (this.mainMenu.getDisplayingType() == OrderScreen.NOTHING_SELECTED || this.mainMenu.getDisplayingType() == OrderScreen.PRE_SCREEN))
        {
            if (this.mapView != null) {
                this.mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            }
        }
        else if (this.mapView != null)
        {
            this.mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
        }
    }

    @Override
    public void onCrewSelectionRequested() {
        BundleSimpleStateActivity.startFrom(this, null);
        scheduleLocationRefresh();
    }

    public final Drawable getCrewsIcon()
    {
        // The tint is chosen once, from the night mode at the first call. Later calls return the
        // cached drawable until cachedIconFirst is cleared.
        if (this.cachedIconFirst == null)
        {
            int iconColor;

            if (SystemUtils.isNightMode(this))
            {
                iconColor = R.color.map_buttons_color_dark;
            }
            else
            {
                iconColor = R.color.map_buttons_color;
            }
            this.cachedIconFirst = BitmapUtils.getTintedDrawable(this, R.drawable.ic_crews, iconColor);
        }
        return this.cachedIconFirst;
    }

    public final void resetPinView2()
    {
        pinView.showAlert();
        pinView.setShowPencil(true);
        pinView.scheduleResetAlpha();
    }

    public final void handleLoadError(Throwable th)
    {
        // A blocked account still leads to onMapReady. Every error, blocked or not, is logged.
        if (th instanceof AuthClient.AccountBlockedException)
        {
            onMapReady();
        }
        ErrorLogger.getInstance().log(th);
    }

    public final void togglePaymentOptions()
    {
        // Payment options toggle only while isBlockedByGps is set. Otherwise showPaymentOptions is
        // only stored in delayedRunnable and not run here.
        if (this.isBlockedByGps)
        {
            if (this.mainMenu != null) {
                if (this.mainMenu.getDisplayingType() == OrderScreen.SELECTING_PAYMENT_OPTIONS)
                {
                    this.mainMenu.resetPreOrderView();
                }
                else
                {
                    this.mainMenu.onCrewGroupSelected(MenuGroup.SELECTING_PAYMENT_OPTIONS);
                }
            }
        }
        else
        {
            this.delayedRunnable = () -> showPaymentOptions();
        }
    }

    public final void restoreDisplayingType()
    {
        if (this.mainMenu != null)
        {
            // The type is filled in only when none is set and no service is active. An existing
            // type is never replaced.
            if (this.mainMenu.getDisplayingType() == null)
            {
                if (!isServiceActive())
                {
                    this.mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
                }
            }
        }
    }

    public final void updateBonusesPanel()
    {
        if (this.bonusesButton != null)
        {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (!isBonusAvailable())
            {
                ScreenSwitchAnimations.setVisibilityAnimated(this.bonusesButton, false, null);
            }
            else
            {
                ScreenSwitchAnimations.setVisibilityAnimated(this.bonusesButton, true, null);
                View bonusesClickable = this.bonusesButton.findViewById(R.id.bonuses_clickable);
                ObsavanSwitchView switchView = this.bonusesButton.findViewById(R.id.obsavan_checkbox_switch);
                View backView = this.bonusesButton.findViewById(R.id.bonuses_back);
                // Stays 0.0 when there is no client, so the title format always gets a number.
                double bonusValue = 0.0;
                if (clientInfo != null)
                {
                    bonusValue = clientInfo.getBonusValue();
                }
                TextView titleView = (TextView) this.bonusesButton.findViewById(R.id.bonuses_title);
                // setFirstBaselineToTopHeight exists only from API 28. Calling it on older devices
                // would fail at run time.
                if (Build.VERSION.SDK_INT >= 28)
                {
                    titleView.setFirstBaselineToTopHeight(0);
                }
                bonusesClickable.setOnClickListener(clickedView -> openBonusScreen(clickedView));
                PaymentManager paymentManager = PaymentManager.getInstance();
                // The switch is enabled only when two checks pass. First, there is no client, or
                // the bonus-left limit is off, or bonus left is at most bonus value. Second, there
                // is no client or its bonus value is above zero. Example: useBonusLeft true, bonus
                // left 150 and bonus value 100 fail the first check. A client with bonus value 0.0
                // fails the second.
                if (clientInfo == null || !clientInfo.useBonusLeft() || clientInfo.getBonusLeft() <= clientInfo.getBonusValue()) {
                    if (clientInfo == null || clientInfo.getBonusValue() > 0.0) {
                        switchView.setEnabled(true);
                        switchView.setClickable(true);
                        backView.setEnabled(true);
                        backView.setClickable(true);
                        updateBonusesTitle(true);
                        if (clientInfo != null && clientInfo.isObsavanCanViewBalance()) {
                            // The string from getCrewName is used as a format pattern with the
                            // bonus value as its one double argument.
                            titleView.setText(String.format(paymentManager.getCrewName(), Double.valueOf(bonusValue)));
                            titleView.setVisibility(0);
                        } else {
                            titleView.setText(null);
                            titleView.setVisibility(8);
                        }
                        switchView.setChecked(hasBonusPayment());
                        switchView.setOnCheckedChangeListener((booleanValue) -> onBonusSwitchChanged(paymentManager, booleanValue));
                        setBonusesVisible(false);
                        // This return skips the disabled setup below. That setup is reached only
                        // when one of the two checks above fails.
                        return;
                    }
                }
                switchView.setEnabled(false);
                switchView.setClickable(false);
                backView.setEnabled(false);
                backView.setClickable(false);
                updateBonusesTitle(false);
                switchView.setOnCheckedChangeListener(null);
                if (clientInfo.isObsavanCanViewBalance())
                {
                    titleView.setText(String.format(paymentManager.getCrewName(), bonusValue));
                    titleView.setVisibility(View.VISIBLE);
                }
                else
                {
                    titleView.setText(null);
                    titleView.setVisibility(View.GONE);
                }
                setBonusesVisible(true);
            }
        }
    }

    @Override
    public void onResumeRefresh()
    {
        if (this.mapView != null) {
            this.mapView.resetState();
        }
        // Both geocoding requests are cancelled before location resources are released and the
        // controls are enabled again.
        GeocodingManager.getInstance().cancelReverseGeocoding();
        GeocodingManager.getInstance().cancelGeocoding();
        releaseLocationResources();
        setLocationControlsEnabled(true);
    }

    @Override
    public void onOrderCreated()
    {
        // This path needs special transport mode and a selection. It closes the crew dialog by its
        // tag and hides loading. Otherwise loading stays shown while preliminary info loads.
        if (this.isJaldaToMode() && JaldaToRepository.getInstance().hasSelection())
        {
            BundleSimpleStateActivity.startFrom(this, null);
            DialogFragmentBase.dismissFragmentByTag(this.getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            scheduleLocationRefresh();
            setLoadingVisible(false);
        }
        else
        {
            setLoadingVisible(true);
            loadPreliminaryInfo2();
        }
    }

    @Override
    public void hidePinView() {
        ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
    }

    @Override
    public void applyMapBottomPadding(int bottomPadding)
    {
        if (this.mapView != null)
        {
            // Zero or negative padding is ignored. While bottomPaddingBlocked is set, positive
            // padding is ignored too.
            if (bottomPadding > 0)
            {
                if (!bottomPaddingBlocked)
                {
                    this.mapView.setBottomPadding(bottomPadding);
                    this.mapView.refresh();
                }
            }
        }
    }

    public final boolean canOrderNow()
    {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Every condition must hold, including all of canCreateOrder. A null crew type yields
        // false.
        return AuthManager.getInstance().hasStoredPhone() && this.canCreateOrder() && OrderFacade.getInstance().getUncreatedOrder().isDepartureTimeNow() && !JaldaToRepository.getInstance().isOrderInProgress() && crewType != null && !crewType.isPartnerType() && !crewType.isDeliveryType() && !crewType.isJaldaTo() && !isBonusAuctionApplicable() && !isAuctionAvailable();
    }

    public final t_2 buildPaymentSource()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String selectedCardId = paymentManager.getSelectedCardIdValue();
        String cachedDiscount = paymentManager.getCachedDiscount(selectedCardId);
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // Cards are loaded only when cards are enabled, options exist and use a card, and no
        // discount is cached for the selected card id. Otherwise the result comes from an empty
        // list.
        if (paymentManager.isCardsEnabled() && paymentOptions != null && paymentOptions.useCard() && cachedDiscount == null) {
            return paymentManager.loadCardsByCardId(selectedCardId, true);
        }
        return t_2.r(new ArrayList<>());
    }

    public final void showPinAfterLayout() {
        this.pinView.showContent(() -> resetPinView2());
    }

    public final void handleLocationPermission(PermissionResult permissionResult) {
        // Permission names are matched as raw strings. Fine and coarse location both count.
        if (permissionResult.name.equals("android.permission.ACCESS_FINE_LOCATION") || permissionResult.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            showLocationPermissionMessage(permissionResult);
        }
    }

    public final zq.a_2 withSyncTimeout(f_2 flowable)
    {
        return flowable.E(error -> syncTimeoutFilter(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    public final void handleAuthError2(Throwable th)
    {
        // Same handling as handleLoadError.
        if (th instanceof AuthClient.AccountBlockedException)
        {
            onMapReady();
        }
        ErrorLogger.getInstance().log(th);
    }

    public void setSkipNextUpdate(boolean z)
    {
        this.isOrderConfirmed = z;
    }

    public final void updateCrewSwitch()
    {
        if (!AuthManager.getInstance().hasStoredPhone())
        {
            this.draraRexSwitch.setVisibility(View.GONE);
        }
        else
        {
            DraraRexManager draraRexManager = DraraRexManager.getInstance();
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            int specIndex;
            if (draraRexManager.hasDraraRexAvailable() && hasJaldaToAccess())
            {
                specIndex = 1;
            }
            else
            {
                specIndex = 0;
            }
            boolean hasRouteTransport;
            if (clientInfo != null && clientInfo.canUseRouteTransport())
            {
                hasRouteTransport = true;
            }
            else
            {
                hasRouteTransport = false;
            }
            boolean showUsual = this.isCrewSelectionAllowed();
            int visibleCount = specIndex;
            if (hasRouteTransport)
            {
                visibleCount = specIndex + 1;
            }
            if (showUsual)
            {
                visibleCount += 1;
            }
            // visibleCount adds up the options: spec (0 or 1), bus (0 or 1) and usual (0 or 1).
            // The switch is shown only with two or more. Example: spec plus usual gives 2 and the
            // switch is shown. Usual alone gives 1 and it is hidden.
            if (visibleCount < 2)
                this.draraRexSwitch.setVisibility(View.GONE);
            else
            {
                // An existing selection is kept. The current crew type is used only when nothing
                // is selected yet.
                if (this.draraRexSwitch.getSelection() == null)
                {
                    this.draraRexSwitch.setSelection(getCurrentCrewType());
                }
                this.draraRexSwitch.setShowSpec(specIndex != 0);
                this.draraRexSwitch.setShowBus(hasRouteTransport);
                this.draraRexSwitch.setShowUsual(showUsual);
                this.draraRexSwitch.setVisibility(View.VISIBLE);
                this.draraRexSwitch.refresh();
                // autoCrewMode is set only on the path that shows the switch. Hiding the switch
                // leaves the flag as it was.
                this.autoCrewMode = true;
            }
        }
    }

    public final boolean canCreateOrder()
    {
        // Needs all four: pending payment, stored phone, no bonus auction, and combined orders
        // off.
        return OrderFacade.getInstance().isPaymentPending() && AuthManager.getInstance().hasStoredPhone() && !isBonusAuctionApplicable() && !DraraRexManager.getInstance().isCombinedOrdersEnabled();
    }

    public final EntrancePoint findActiveEntrancePoint(EntrancePoint entrancePoint1)
    {
        EntrancePoint selectedPoint = null;
        List<EntrancePoint> points = OrderFacade.getInstance().getEntrancePoints();
        if (!ArrayUtils.isNullOrEmpty(points))
        {
            if (entrancePoint1 != null)
            {
                for (EntrancePoint entrancePoint : points)
                {
                    // Returns the first point that equals the argument and is active. It returns
                    // null for a null or empty list, a null argument, or no active match.
                    if (entrancePoint1.equals(entrancePoint) && entrancePoint.isActive())
                    {
                        return entrancePoint;
                    }
                }
            }
        }
        return selectedPoint;
    }

    public final void onPreScreenClick(View view)
    {
        // Does nothing unless save-route is enabled. The camera moves only when the departure has
        // coordinates.
        if (OrderFacade.getInstance().isSaveRouteEnabled())
        {
            if (this.mainMenu != null) {
                this.mainMenu.switchToPreScreen();
            }
            if (this.mapView != null)
            {
                this.mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
                this.mapView.refresh();
                AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
                if (address != null && address.withCoordinates())
                {
                    MapGeoPosition mapGeoPosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    this.mapView.moveCamera(mapGeoPosition, true);
                }
            }
            // showPinAfterLayout is passed as the callback of the visibility animation.
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, () -> showPinAfterLayout());
        }
    }

    public final zq.a_2 withPollTimeout(f_2 flowable)
    {
        return flowable.E(error -> pollTimeoutFilter(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    public final void onPermissionResult(PermissionResult permissionResult)
    {
        if (permissionResult.name.equals("android.permission.ACCESS_FINE_LOCATION") || permissionResult.name.equals("android.permission.ACCESS_COARSE_LOCATION"))
        {
            showLocationPermissionMessage(permissionResult);
            if (permissionResult.granted)
            {
                // initialLoadStarted makes handleLocationButtonClick run at most once per activity
                // instance. It also does not run when the location store is already active.
                if (!initialLoadStarted)
                {
                    if (!LocationStore.getInstance().isActive())
                    {
                        initialLoadStarted = true;
                        handleLocationButtonClick();
                    }
                }

            }
        }
        else if (Build.VERSION.SDK_INT < 33)
        {
            if (permissionResult.name.equals("android.permission.WRITE_EXTERNAL_STORAGE") || permissionResult.name.equals("android.permission.READ_EXTERNAL_STORAGE"))
            {
                showStoragePermissionMessage(permissionResult);
            }
        }
    }

    public void onResumeSetup()
    {
        List crews = CrewListManager.getInstance().getCrews();
        // A null or empty crew list leaves the pin's crew progress untouched.
        if (crews != null && !crews.isEmpty()) {
            this.pinView.showCrewsProgress();
        }
        if (this.isOrderPanelVisible() || this.isCrewsPanelVisible()) {
            // Panels are collapsed only while geocodeOnRelease is false. Once set, later calls
            // skip the collapse but still drop the pending pin callback.
            if (!this.geocodeOnRelease) {
                this.mainMenu.collapseDragAnimator();
                this.hideVisiblePanels(false);
            }
            this.geocodeOnRelease = true;
            this.handler.removeCallbacks(this.pinRunnable);
        }
        // The pin is hidden only if it is shown. hide gets true here and false in
        // hidePinViewIfShown.
        if (!this.pinView.isHidden()) {
            this.pinView.hide(true);
        }
    }

    /**
     * A null city is ignored. Otherwise the city is stored as last selected and the selection is
     * locked before selectCity is called.
     */
    public final void saveCityInfo(CityInfo cityInfo) {
        if (cityInfo != null) {
            VtmCityManager.getInstance().selectCityOnly(cityInfo);
            VtmCityManager.getInstance().setLastSelectedCity(cityInfo);
            VtmCityManager.getInstance().setVtmSelectionLocked(true);
            VtmCityManager.getInstance().selectCity(cityInfo);
        }
    }

    public final void updateCrewCount() {
        if (!this.canCreateOrder() || JaldaToRepository.getInstance().isEnabled()) {
            // The text is reset to "0" as well as hidden, so no earlier count is kept.
            this.bottomTitleView.setText("0");
            this.bottomTitleView.setVisibility(View.GONE);
        } else {
            List list = this.filterCrewsByType(CrewListManager.getInstance().getCrewList());
            if (list != null) {
                this.bottomTitleView.setVisibility(View.VISIBLE);
                // For a hidden crew type the list is narrowed to the current type before counting.
                if (this.isHiddenCrewType()) {
                    list = this.filterCrewsByCurrentType(list);
                    this.bottomTitleView.setText(String.valueOf(list.size()));
                } else {
                    this.bottomTitleView.setText(String.valueOf(list.size()));
                }
                // Narrower padding once the shown count has two digits
                int n;
                if (list.size() < 10) {
                    n = (int)this.getResources().getDimension(R.dimen.smallest_margin);
                    this.bottomTitleView.setPadding(n, 0, n, 0);
                } else {
                    n = (int)this.getResources().getDimension(R.dimen.micro_margin);
                    this.bottomTitleView.setPadding(n, 0, n, 0);
                }
            } else {
                this.bottomTitleView.setText("0");
                this.bottomTitleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onError(int n) {
        this.showViewMessageRes(this.contentLayout, n, false);
    }

    @Override
    public void updateBottomPanelVisibility(boolean visible) {
        // Uses the non-short-circuit &, so isOrderRefreshable is called even when visible is
        // false. The panel shows only when both are true.
        boolean bl = visible & OrderFacade.getInstance().isOrderRefreshable();
        this.bottomPanel.setVisibility(bl ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLocationResolutionRequired()
    {
        if (this.isMapVisible())
        {
            setLocationControlsEnabled(true);
            // crewsSubject gets TRUE only in the buses group and only while the map is visible.
            if (DraraRexManager.getInstance().isBusesGroup())
            {
                this.crewsSubject.b(Boolean.TRUE);
            }
        }
    }

    public final boolean isJaldaToOrder()
    {
        // The crew type is null-checked before isJaldaTo is called on it.
        return AuthManager.getInstance().hasStoredPhone() && JaldaToRepository.getInstance().isEnabled()
                && JaldaToRepository.getInstance().isJaldaToAvailable()
                && DraraRexManager.getInstance().getCurrentCrewType() != null
                && DraraRexManager.getInstance().getCurrentCrewType().isJaldaTo();
    }

    public final ListDraraRex getDraraRexList()
    {
        return ApplicationProvider.getInstance().getDraraRex();
    }

    public final void hidePinViewIfShown()
    {
        if (this.pinView != null)
        {
            if (!this.pinView.isHidden())
            {
                this.pinView.hide(false);
            }
        }
    }

    public final void onOrdersLoaded(List orders)
    {
        if (this.mainMenu != null)
        {
            if (this.addressesLoaded)
            {
                this.addressesLoaded = false;
                this.mainMenu.updateRouteAddresses();
            }
        }
        updateAddressPin();
    }

    public final void applyPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo)
    {
        if (this.mainMenu != null)
        {
            // A null preliminary info still hides the footer and clears the indeterminate cost
            // state, but touches neither the map nor the bonus cache.
            if (orderPreliminaryInfo != null)
            {
                if (this.mapView != null)
                {
                    this.mapView.setNeedCheckAllPointVisible(true);
                    this.mapView.refresh();
                }

                this.mainMenu.setIndeterminateCostState(false);
                PaymentManager.getInstance().resetBonusCache();
                this.mainMenu.setFooterVisible(false);
                this.mainMenu.refreshMenuLayout();
                // The preliminary cost load starts only when no address subscription exists and a
                // phone is stored.
                if (this.addressSubscription == null && AuthManager.getInstance().hasStoredPhone())
                {
                    this.loadPreliminaryCostForOrder(60L);
                }
                if (this.pinView != null && OrderFacade.getInstance().isAutoSelectOn())
                {
                    this.pinView.updatePin(true);
                }
                if (this.mainMenu != null && AuthManager.getInstance().hasStoredPhone())
                {
                    this.mainMenu.refreshCrewsAndTypes();
                }
            } else {
                this.mainMenu.setFooterVisible(false);
                this.mainMenu.setIndeterminateCostState(false);
                this.mainMenu.refreshMenuLayout();
            }
        }
    }

    public final zq.a_2 withRetryTimeout(f_2 flowable)
    {
        return flowable.E(error -> retryFilter(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    public void showJaldaToOptions() {
        this.mainMenu.setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        this.mainMenu.refresh();
    }

    public final void startCrewCountUpdates()
    {
        if (AuthManager.getInstance().hasStoredPhone())
        {
            o_2 observable = NewsManager.getInstance().getChanges()
                    .p(500L, TimeUnit.MILLISECONDS)
                    .a0(fn.a_2.a());
            jn.e_2 consumer = newsCount -> onNewsCountChanged(this, (Integer) newsCount);
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            // Fails at once here if the logger is null, rather than later inside the error
            // callback.
            Objects.requireNonNull(errorLogger);
            gn.b_2 disposable = observable.f0(consumer, error -> errorLogger.log((Throwable) error));
            // Kept in disposables3 with the other subscriptions.
            this.disposables3.b(disposable);
        }
        else
        {
            // With no stored phone there is no news subscription, and the badge is just hidden.
            this.badgeView.setVisibility(View.GONE);
        }
    }

    public final void animateBottomMargin(int marginBottom)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.bottomPanel.getLayoutParams();
        // Null layout params skip all animation. Both panels animate from their current bottom
        // margin to marginBottom with 100 as the duration argument.
        if (params != null)
        {
            ViewPropertyTween bottomMarginAnimator = ViewAnimations.createAnimator(
                    this.bottomPanel,
                    ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                    params.bottomMargin,
                    marginBottom,
                    100);
            // The secondary panel moves only when the main panel is expanded and save-route is on.
            // Its animator is started before the bottom panel's.
            if (this.isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled()) {
                ViewGroup.MarginLayoutParams secondaryParams = (ViewGroup.MarginLayoutParams) this.secondaryPanel.getLayoutParams();
                ViewPropertyTween secondaryMarginAnimator = ViewAnimations.createAnimator(
                        this.secondaryPanel,
                        ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                        secondaryParams.bottomMargin,
                        marginBottom,
                        100);
                secondaryMarginAnimator.start2();
            }
            bottomMarginAnimator.start2();
        }
    }

    @Override
    public void onDepartureSelected()
    {
        if (SavedAddressesProvider.getInstance().getState() == PointFocus.DEPARTURE)
        {
            this.loadTimeZoneAndApply();
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent)
    {
        // Needs the database, a stored phone, and at least one event type. The map position is
        // taken from the touch coordinates.
        if (RoadEventsRepository.getInstance().hasDatabase() && AuthManager.getInstance().hasStoredPhone()
                && RoadEventsRepository.getInstance().getEventTypes() != null
                && RoadEventsRepository.getInstance().getEventTypes().size() > 0)
        {
            MapGeoPosition position = this.mapView.createPosition(motionEvent.getX(), motionEvent.getY());
            CreateRoadEventDialog dialog = new CreateRoadEventDialog();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.showDialog(this.getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    public final boolean canPayWithGooglePay()
    {
        // All five checks must hold. Bonus payment turns Google Pay off.
        return PaymentManager.getInstance().getPaymentOptions().useGooglePay()
                && !PaymentManager.getInstance().getPaymentOptions().useBonus()
                && !PaymentManager.getInstance().isGooglePayDisabled()
                && OrderFacade.getInstance().isRecommendedCrewEnabled()
                && OrderFacade.getInstance().isRecentAddressesEnabled();
    }

    public final void onBonusesClick(View view)
    {
        if (this.mainMenu != null && this.isAnyOverlayShown())
        {
            this.mainMenu.showCrewSelection();
            // hidePinViewIfShown rechecks for null and the hidden state when it runs 250 ms later,
            // since the pin may change meanwhile.
            if (this.isCrewsPanelVisible())
            {
                (new Handler()).postDelayed(() -> hidePinViewIfShown(), 250L);
            }
        }
    }
}
