package com.zenrenix.obsavan.view.view.main_menu;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.analytics.AnalyticsManager;
import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;
import app.drararex.DraraRexManager;
import descriptor.AddressPointType;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.mainmenu.MainMenuAnimator;
import app.order.OrderFacade;
import app.requirements2.RequirementsRepository;
import app.routes.RoutesState;
import app.ui.state.ScreenState;
import app.ui.state.ScreenStateFactory;

import menu.CommentView;
import menu.CrewWebView;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;

import jaldato.JaldaToRepository;

import static app.map.descriptor.OrderScreen.*;

/**
 * Central menu view that receives callbacks from every sub-view listed below. Most handlers change
 * the screen through setDisplayingType() and then call showAlert(), so the current OrderScreen
 * decides what each later callback does.
 */
public class MainMenuView extends BaseCustomView implements CrewListView.CrewListListener, BottomPanelView.MenuActionListener, MenuSelectCrewTypeView.Listener, PaymentOptionsMenuView.PaymentOptionsListener, RequirementsMenuView.MenuListener, SimpleJaldaToRequestView.JaldaToListener,
        JaldaToRequestView.OnActionListener, JaldaToListView.Listener, WorkTypesListView.WorkTypeListener, CrewGroupPagerView.CrewGroupListener, MainMenuView2.MainMenuListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        MainMenuTabsView.TabListener, RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialView.Listener, JaldaToAttrsView.OnSelectRequestListener, CrewWebView.Listener, SetTimeView.TimeListener, SelectCrewListView.SelectCrewListener, MenuBonusView.BonusChangeListener, PromoCodeMenuView.PromoCodeMenuListener, MainMenuActions, MenuPreScreenView.Listener, MenuComboAddressesView.ComboAddressesListener, OrderEntranceView.OrderEntranceListener, RequestAmountView.Listener, AuctionAmountView.AmountListener, StopListFragment.StopListCallback, StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener, CommentView.OnCommentDoneListener, RequirementsView.RequirementsListener {
    public OrderScreen displayingType;
    public OrderScreen savedDisplayingType;
    public boolean needToMeasureView;

    public ViewGroup draraRexContainer;
    public boolean addressesEditOpen = true;

    public final eo.a_2 subject = eo.a_2.s0();

    public boolean animationRunning;

    /**
     * -1 means "not measured yet". resetAnimations() skips the branches that need savedFirstIndex
     * or lastSelectedTab while either is still -1.
     */
    public int savedFirstIndex = -1;
    public int lastSelectedTab = -1;

    public int bottomPadding = -1;

    public CrewWebView crewTypeView;
    public RequirementsView deliveryView;

    public JaldaToRequestView addressesView;
    public JaldaToListView addressesView2;
    public StopsMenuView busSelectedView;
    public StopDetailView orderView;
    public CommentView bottomPanelPresenter;
    public MenuSelectCrewTypeView draraRexView;
    public MenuPreScreenView preScreenView;
    public MenuComboAddressesView comboAddressesView;
    public MenuBonusView bonusView;
    public MainMenuListener listener;
    public MenuCommentView commentView;
    public MainMenuTabsView commentAddressView;

    public ViewGroup bottomContainer;
    public ViewGroup headerContainer, preOrderContainer, bottomViewContainer;

    public boolean firstLaunch = true;
    public BottomPanelView bottomPanel;
    public PhoneToDialView phoneToDialView;
    public CombinedOrderInfoView dralaRixView;

    public boolean isMainPanelVisible;

    public SimpleJaldaToRequestView addressView;
    public InterceptableFrameLayout mainContainer;

    /**
     * Idempotent: a container that is already hidden is left as it is.
     */
    public final void hideSecondaryContainer() {

        if (bottomContainer.getVisibility() == View.VISIBLE) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    public MainMenuDragAnimator dragAnimator;
    public float containerHeight;
    public boolean crewGroupPagerTouched;
    public float dragOffset;
    public boolean hasFocus;
    public boolean additionalVisible;
    /**
     * Holds the screen that was current before the last setDisplayingType() call. onRouteClick()
     * uses it to go back one step.
     */
    public OrderScreen defaultDisplayingType;
    public boolean framePartnerSelected;
    public MainMenuView2 addressSearchView;
    public boolean isDraraRexVisible;
    public boolean isFirstLayoutPass = true;

    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isSwitchingMode;

    public boolean isDraggingUp = false;
    public boolean isBottomVisible = true;
    public TabLayout tabLayout;
    public boolean animationRunning2 = false;
    public JaldaToAttrsView enumAttrsView;
    public MainMenuAnimator addressesEditor;
    public boolean isExpanded = false;

    @Override
    public void notifyCrewTypeDoubleClick(CrewType type) {
        // Handled only while isFirstLayoutPass is set. In route mode the route for this crew type
        // is opened; otherwise the crew type detail is opened and a ride start is logged.
        if (isFirstLayoutPass) {
            if (RoutesState.getInstance().isEnabled()) {
                Route route = RoutesState.getInstance().findRoute(type.getCrewTypeId());
                busSelectedView.setCurrentRoute(route);
                setDisplayingType(SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                showAlert();
            } else {
                crewGroupDetailPager.setSelectedCrewType(type);
                setDisplayingType(SELECTING_CREW_TYPE);
                setNeedToUseAnimation(true);
                showAlert();
                AnalyticsManager.getInstance().logRideStart();
            }
        }
    }

    @Override
    public void setDraraRexSelectable(boolean selectable) {
        draraRexView.setSelectable(selectable);
    }

    public void setOrderButtonEnabled(boolean enabled) {
        if (bottomPanel != null) {
            bottomPanel.setInProgress(enabled);
        }
        if (dralaRixView != null && dralaRixView.isAttachedToWindow()) {
            dralaRixView.setOrderButtonStateEnabled(enabled);
        }
    }

    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    public void setEnableGpsBlock(boolean hide) {
        if (comboAddressesView != null) {
            comboAddressesView.setEnableGpsBlock(hide);
        }
    }

    /**
     * Does nothing unless animationRunning is set. Only the NOTHING_SELECTED / PRE_SCREEN branch
     * clears the flag, so for every other screen the fade-ins run again on the next call.
     */
    @Override
    public void updateAnimations() {
        if (animationRunning) {

                final View view = getViewToShow();

                // On this API level and newer, bottomViewContainer gets an explicit height here.
                // Older levels reset its animation in the main-screen branch instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.BAKLAVA) {
                    setMainContainerPadding(addressesEditor.isPaddingRequired(), true);
                    comboAddressesView.updateFavoriteIconPosition(addressesEditor.isPaddingRequired(), false);
                    if (displayingType == SELECTING_CREW_TYPE
                            || displayingType == EDITING_ALL_ADDRESS
                            || displayingType == ADDING_COMMENT
                            || displayingType == ADDING_PHONE
                            || displayingType == BONUS_SELECT
                            || displayingType == CODE_INPUT
                    ) {

                        // Height = bar height + corner radius + navigation bar. For example 56 +
                        // 16 + 48 = 120 px. Each dimension is cast to int before adding, so
                        // fractions are dropped separately.
                        int menuBarHeight = (int) getContext().getResources().getDimension(R.dimen.auction_view_height) + (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                        int buttonPanelHeight = ScreenUtils.getNavigationBarHeight(getContext());

                        ViewAnimations.setHeight(bottomViewContainer, menuBarHeight + buttonPanelHeight);
                    } else if (displayingType == SELECTING_REQUIREMENTS || displayingType == SELECTING_PRE_ORDER_TIME || displayingType == SELECTING_PAYMENT_OPTIONS) {

                        int menuBarHeight = (int) getContext().getResources().getDimension(R.dimen.auction_view_height) + (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius) ;
                        int buttonPanelHeight = ScreenUtils.getNavigationBarHeight(getContext());
                        // The extra group is counted only while crew sharing is on and the order
                        // flow is active. Otherwise it adds 0, e.g. 120 + 0 = 120 px, or 120 + 64
                        // = 184 px with the group shown.
                        int additionalHeight = OrderFacade.getInstance().isCrewSharingOn() && addressesEditor.isOrderFlowActive()
                                ? ViewAnimations.measureHeight(bottomPanel.getAdditionalGroup()) :
                                0;

                        ViewAnimations.setHeight(bottomViewContainer, menuBarHeight + buttonPanelHeight + additionalHeight);
                    }
                }

                if (displayingType == NOTHING_SELECTED || displayingType == PRE_SCREEN) {

                    animationRunning = false;
                    ViewAnimations.resetAnimation(draraRexContainer);

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.BAKLAVA) {
                        ViewAnimations.resetAnimation(bottomViewContainer);
                    }

                    if (dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.TOP_POSITION) {
                        showMainView(view);
                    } else {

                        final View currentChild = mainContainer.getChildAt(0);
                        if (currentChild != null) {
                            currentChild
                                    .animate()
                                    .alpha(1f)
                                    .setDuration(150L)
                                    .start();
                        }
                    }

                    boolean trackShown = view instanceof MenuTrackListView;
                    setMainContainerTargetHeight(trackShown);

                    hideGroupById(R.id.crew_types_view_container);
                    bottomPanel.getAdditionalGroup().setVisibility(View.GONE);

                    // With the combo addresses view, the bottom container is hidden and the tabs
                    // stay in NOTHING_SELECTED mode. Any other view gets the EDITING_ALL_ADDRESS
                    // tab layout, a bottom separator, and main-container drag interception
                    // switched off.
                    if (view instanceof MenuComboAddressesView) {
                        hideGroupById(R.id.bottom_view_container);
                        setTabsAndButtonDisplayingType(NOTHING_SELECTED);
                    } else {

                        setTabsAndButtonDisplayingType(EDITING_ALL_ADDRESS);
                        bottomPanel.setBottomSeparatorVisible(true);
                        setMainContainerDraggingState(false);
                    }

                    bottomPanel.showAlert();
                    draraRexView.setAlpha(1f);
                    bottomPanel.setAlpha(1f);

                    preOrderContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    if (listener != null) {
                        listener.onMainScreenShown();
                    }

                    // The display is saved before the anchor and editor state change, so the saved
                    // value reflects this screen's layout.
                    saveCurrentDisplay();
                    dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                    addressesEditor.setState(displayingType);
                    setNeedToUseAnimation(true);
                    isDraggingUp = false;
                    animationRunning2 = false;

                } else if (displayingType == SELECTING_CREW_TYPE || displayingType == SELECTING_ROUTE) {

                    resetBackground();
                    // The transparent background is applied 500 ms after the reset, on the looper
                    // of the calling thread, which the no-argument Handler binds to.
                    new Handler().postDelayed(this::setTransparentBackground, 500);
                    crewGroupDetailPager
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();
                    bottomPanel
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();
                    mainContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    final View currentChild = mainContainer.getChildAt(0);
                    if (currentChild != null && currentChild.getAlpha() < 1f) {
                        currentChild.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                } else if (displayingType == INVOICE_AMOUNT) {

                    // INVOICE_AMOUNT is never kept as the shown screen: it switches to payment
                    // options, and setDisplayingType() stores INVOICE_AMOUNT as the previous
                    // screen.
                    setDisplayingType(SELECTING_PAYMENT_OPTIONS);
                    showMainView(view);
                    preOrderContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    View currentChild = mainContainer.getChildAt(0);
                    if (currentChild != null && currentChild.getAlpha() < 1f) {
                        currentChild.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    // The additional group appears only when a crew is available. Its animation is
                    // reset first, so the fade starts from a reset state and not from a
                    // half-finished one.
                    if (OrderFacade.getInstance().isCrewAvailable()) {
                        ViewAnimations.resetAnimation(bottomPanel.getAdditionalGroup());
                        bottomPanel.getAdditionalGroup().setVisibility(View.VISIBLE);
                        bottomPanel.getAdditionalGroup()
                                .animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    if (bottomPanel.getAlpha() < 1f) {

                        bottomPanel.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }
                } else {

                    preOrderContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    View currentChild = mainContainer.getChildAt(0);
                    if (currentChild != null && currentChild.getAlpha() < 1f) {
                        currentChild.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    if (bottomPanel.getAlpha() < 1f) {

                        bottomPanel.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    View currentChild2 = draraRexContainer.getChildAt(0);
                    // Only the crew selection screen fades in the first crew-types child, and only
                    // when that child is visible and not yet opaque.
                    if (displayingType == SELECTING_CREW && currentChild2 != null && currentChild2.getVisibility() == VISIBLE && currentChild2.getAlpha() < 1f) {
                        currentChild2.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }
                }

        }

        // Cleared on every call, including calls made while no animation is running.
        firstLaunch = false;
    }


    public void refreshDisplay() {

        resetSavedIndexes();

        observeLayoutSizes();
    }

    /**
     * Branch order matters: the first match wins, so bus and vehicle-sharing crew types take
     * priority over every defaultDisplayingType check. framePartnerSelected is cleared on every
     * path.
     */
    public final void applyCrewType() {

        CrewType crew = DraraRexManager.getInstance().getCurrentCrewType();
        if (crew != null && crew.isBusType()) {

            setDisplayingType(BUS_SELECTED);
        } else if (crew != null && crew.isDralaRix()) {

            // Departure is set to "now" before switching to VEHICLE_SHARING, so that screen never
            // starts from a pre-order time.
            setOrderDepartureNow();
            setDisplayingType(VEHICLE_SHARING);
        } else if (defaultDisplayingType == SELECTING_CREW_TYPE && OrderFacade.getInstance().isPreOrderTemplateOn() && crewTypeView.isAttachedToWindow() && crew != null && crew.isPartnerType()) {

            setDisplayingType(SELECTING_CREW_TYPE);
        } else if (framePartnerSelected && defaultDisplayingType == PRE_SCREEN && OrderFacade.getInstance().isSaveRouteEnabled()) {

            setDisplayingType(PRE_SCREEN);
            framePartnerSelected = false;
        } else if (defaultDisplayingType == SELECTING_CREW_TYPE && crew != null && crew.isDeliveryType() && RequirementsRepository.getInstance().hasRequirements()) {

            // With the pre-order template, the pager is moved to the requirements page only while
            // the state is set, then returned to the main page with tab 0. If neither the template
            // nor crew sharing is on, the screen is left unchanged.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {

                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().requirementsPage);

                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);

                onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);

                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().mainPage);

                commentAddressView.setSelectedTab(0);
                commentAddressView.showAlert();

            } else if (OrderFacade.getInstance().isCrewSharingOn()) {

                setDisplayingType(SELECTING_REQUIREMENTS);
                onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
            }
        } else if (displayingType == SELECTING_CREW_TYPE && crewGroupDetailPager != null && crewGroupDetailPager.isPrizeChangeInfoShown()) {

            // Keeps the crew type screen while the price change info is shown, instead of falling
            // back to NOTHING_SELECTED.
            setDisplayingType(SELECTING_CREW_TYPE);
        } else {
            setDisplayingType(NOTHING_SELECTED);
        }

        framePartnerSelected = false;
    }

    public boolean isPreScreenShown() {
        return defaultDisplayingType == OrderScreen.PRE_SCREEN;
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    /**
     * A null type is ignored completely: neither field changes and no listener is told. A non-null
     * type always moves the old screen into defaultDisplayingType, so setting the same type twice
     * leaves both fields equal and the earlier screen can no longer be restored.
     */
    public void setDisplayingType(OrderScreen type) {
        if (type != null) {
            // the current type becomes the previous one
            defaultDisplayingType = displayingType;
            displayingType = type;
            // The focused point type is updated before the tabs and listener react, so they read
            // the new focus. Other types leave the focus as it was.
            if (type == SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setFocusedPointType(AddressPointType.ARRIVAL);
            } else if (type == SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setFocusedPointType(AddressPointType.DEPARTURE);
            }
            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);
            if (preOrderContainer != null) {
                // The click handler depends on the screen, so it is rebuilt on every change rather
                // than set once.
                preOrderContainer.setOnClickListener(createClickListenerForState(displayingType));
            }
            if (listener != null) {
                listener.onDisplayingTypeChanged(type);
            }
        }
    }

    @Override
    public void onEntranceFocusRequested() {
        // Guard so that repeated focus requests do not re-run the transition.
        if (displayingType != ADDING_ENTRANCE) {
            setDisplayingType(ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            showAlert();
        }
    }

    @Override
    public void onAuctionStarted() {
        // The auction screen needs preliminary order info. Without it the request is ignored.
        if (OrderFacade.getInstance().getPreliminaryInfo() != null) {
            setTabsAndButtonDisplayingType(AUCTION);
            setDisplayingType(AUCTION);
            showAlert();
        }
    }

    @Override
    public void onMainButtonClick() {
        if (listener != null) {
            listener.setBottomHidden(false);
            listener.setHeaderHidden(false);
        }
        ViewAnimations.resetAnimation(bottomPanel);

        // The pre-screen is shown only after the drag animation reaches the main-screen state.
        dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN).setOnEndAction(() -> {
            showMainPreScreen();
        });
        AnalyticsManager.getInstance().logEventWithBundle("on_pre_screen_switch", new Bundle());
    }

    public final void onOrderButtonClick(View alertView) {
        if (dralaRixView != null && dralaRixView.isAttachedToWindow()) {
            dralaRixView.handleBack();
        }
    }

    public final void onDeliveryClick(View alertView) {
        if (deliveryView != null) {
            deliveryView.handleBackPressed();
            deliveryView.clearEdited();
        }
    }

    public final void onSavedAddressesClick(View alertView) {
        if (addressesView2 != null) {
            addressesView2.onBackPressed();
        }

    }

    public final void onBusClick(View alertView) {
        if (busSelectedView != null && busSelectedView.isAttachedToWindow()) {
            busSelectedView.stopRouteTransportLoad();
            setDisplayingType(BUS_SELECTED);
            showAlert();
        }
    }

    public final void onRouteClick(View alertView) {
        if (orderView != null && orderView.isAttachedToWindow()) {

            // The selected stop is cleared before going back, so the restored screen does not show
            // it.
            RoutesState.getInstance().setSelectedStop(null);

            orderView.isDetailEnabled();
            // Returns to the screen stored by the last setDisplayingType() call.
            setDisplayingType(defaultDisplayingType);
            setNeedToLoadRouteTransport(false);
            showAlert();
        }
    }

    public final void onClearComboAddresses(View alertView) {
        if (comboAddressesView != null) {
            comboAddressesView.applyAddressChanges();
        }
    }

    public final void closeAddressesEdit() {
        // The debounce and analytics run only on the first close while the flag is true. Later
        // calls do nothing.
        if (addressesEditOpen) {
            addressesEditOpen = false;
            startDebounceTimer();

            AnalyticsManager.getInstance().logEventWithBundle("on_addresses_edit_close", new Bundle());
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean enabled) {
        mainContainer.setInterceptable(enabled);
    }

    /**
     * With a callback, the transition ends in showMainScreen(callback). With null, it only
     * requests requirements.
     */
    public final ViewPropertyTween.AnimationEndAction createTransitionCallback(ViewPropertyTween.AnimationEndAction callback) {
        return callback != null
                ? () -> showMainScreen(callback)
                : () -> {
            requestRequirementsIfNeeded();
        };
    }

    @Override
    public void animateCollapse(View arrivalView, View departureView, View centerPoint, View[] selectedViews, int duration, final ViewPropertyTween.AnimationEndAction callback) {

        if (listener != null) {
            listener.animateMenuCollapse(arrivalView, departureView, centerPoint, selectedViews, draraRexView, draraRexContainer, duration, createTransitionCallback(callback));
        }
    }

    public void onCrewTypeChanged(CrewType crewType) {
        draraRexView.setNeedToUpdateTypes(true);

        if (displayingType == BUS_SELECTED) {
            draraRexView.showAlert();
            draraRexView.updateCrewType(crewType);
        }

        if (draraRexView != null) {
            draraRexView.onClientInfoChanged();
        }
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onDurationChanged(int duration) {
        if (listener != null) {
            listener.onDurationChanged(duration);
        }
    }

    public void setOpenedFromMainScreenButton(boolean fromMainScreenButton) {
        isDraraRexVisible = fromMainScreenButton;
    }

    @Override
    public void onCommentRequested() {
        onOrderCommentConfirmed();
    }

    @Override
    public void onSubMenuClosed() {
        // The state chosen depends on whether the menu was opened from the main screen button.
        if (isDraraRexVisible) {
            onCrewGroupSelected(OrderState.NOTHING_SELECTED);
        } else {
            onCrewGroupSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onTrackShown() {
        if (listener != null) {
            listener.onTrackShownHandled();
        }
    }

    public final void onOrderCommentConfirmed() {
        JaldaToRepository transportRepository = JaldaToRepository.getInstance();
        // The comment is read from a different view depending on canCreateBundle(), and it is
        // stored in the matching repository. The next state depends only on the multi-stop
        // setting.
        if (transportRepository.canCreateBundle()) {
            transportRepository.setComment(bottomPanelPresenter.getOrderComment());
        } else {
            OrderFacade.getInstance().setComment(commentView.getOrderComment());
        }

        if (transportRepository.isMultiStopEnabled()) {
            onCrewGroupSelected(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
        }
    }

    @Override
    public void setNeedToLoadRouteTransport(boolean needToLoadRouteTransport) {
        isBottomVisible = needToLoadRouteTransport;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    @Override
    public void onSelectionCleared() {
        hasFocus = true;
        comboAddressesView.setReturnToTrack(true);
    }

    public void resetComboView() {
        if (comboAddressesView != null) {
            comboAddressesView.reloadSavedAddresses(true);
        }

        if (preScreenView != null) {
            preScreenView.showAlert();
        }
    }

    /**
     * Both branches fill the same views, event and bus-group flag. Only the factory differs:
     * inactive when there are stops, active otherwise.
     */
    public final ScreenState createGestureParams(final MotionEvent event) {
        if (hasStops()) {

            final ScreenState screenState = ScreenStateFactory.createInactiveState(displayingType);
            screenState.tertiaryView = preScreenView;
            screenState.primaryView = draraRexView;
            screenState.secondaryView = bottomPanel;
            screenState.touchEvent = event;
            screenState.visible = DraraRexManager.getInstance().isBusesGroup();
            return screenState;
        }

        final ScreenState screenState = ScreenStateFactory.createActiveState(displayingType);
        screenState.tertiaryView = preScreenView;
        screenState.primaryView = draraRexView;
        screenState.secondaryView = bottomPanel;
        screenState.touchEvent = event;
        screenState.visible = DraraRexManager.getInstance().isBusesGroup();
        return screenState;
    }

    public void setNeedToOpenPreOrderView(boolean needToOpenPreOrderView) {
        isMainPanelVisible = needToOpenPreOrderView;
    }

    public final void onServiceActionClick(final View v) {

        if (JaldaToRepository.getInstance().canCreateBundle()) {
            if (addressView != null) {
                addressView.handleBackPress();
            }
        } else {
            if (addressesView != null) {
                addressesView.handleBackPress();
            }
        }
    }

    public void setBonusCurrent(final double bonus) {

        if (bonusView != null) {
            bonusView.setBonusCurrent(bonus);
        }
    }

    @Override
    public void setStopEditedFlag(boolean edited) {
        if (listener != null) {
            listener.setStopEditedFlag(edited);
        }
    }

    public void setIndeterminateCostState(boolean indeterminate) {

        if (draraRexView != null) {
            // The cost is never shown as indeterminate while the additional group is visible.
            draraRexView.setIndeterminateCostState(!additionalVisible && indeterminate);
        }

        if (bottomPanel != null) {
            if (indeterminate) {
                bottomPanel.hideCombinedControl();
            } else {
                bottomPanel.hideAuctionOrCombined();
            }
        }
    }

    public void setNeedToUpdateList(boolean needToUpdateList) {
        if (draraRexView != null) {
            draraRexView.setNeedToUpdateTypes(needToUpdateList);
        }
    }

    public void setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode mode) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setWorkMode(mode);
            crewGroupDetailPager.resetState();
        }
    }

    public void setLockPager(boolean locked) {
        isSwitchingMode = locked;
    }

    public void setIndicatorVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    @Override
    public void setPagerState(boolean active) {
        addressSearchView.setScrollable(active);
    }

    /**
     * Example: header 600, toolbar 56, corner 16 gives 528. Bottom container 200, minus 48 of
     * buttons when crew sharing is on and a crew is available, gives 152. With the panel, 528 -
     * 152 = 376, then minus the 16 px screen corner with crew sharing = 360.
     */
    public final int computeContainerHeight(boolean withBottomPanel) {

        OrderFacade orderFacade = OrderFacade.getInstance();
        int toolbarHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int topCornerRadiusExtra = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        int topPanelHeight = headerContainer.getMeasuredHeight();
        int calculatedHeight = bottomViewContainer.getMeasuredHeight();

        if (orderFacade.isCrewSharingOn() && orderFacade.isCrewAvailable()) {
            calculatedHeight -= bottomPanel.getButtonsViewHeight();
        }

        int finalHeight = topPanelHeight - toolbarHeight - topCornerRadiusExtra;

        if (withBottomPanel) {

            finalHeight -= calculatedHeight;
            if (orderFacade.isCrewSharingOn()) {
                finalHeight -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }

        return finalHeight;
    }

    public void resetPager() {
        if (addressSearchView != null) {
            addressSearchView.markAdapterStale();
        }
    }

    /**
     * Each branch emits at most one value to subject. PRE_SCREEN emits nothing until
     * savedFirstIndex is measured.
     */
    public void resetAnimations() {
        int topCornerRadiusExtra = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        JaldaToRepository repository = JaldaToRepository.getInstance();
        boolean multiJaldaTo = repository.isMultiStopEnabled();
        boolean prelOrderTemplate = OrderFacade.getInstance().isPreOrderTemplateOn();

        if (displayingType == PRE_SCREEN) {

            if (savedFirstIndex != -1) {
                // With the pre-order template, the pre-screen correction is subtracted from the
                // corner. Example: index 400, corner 16, correction 8 gives 408; without the
                // template it gives 416.
                int correction = prelOrderTemplate ? topCornerRadiusExtra - (int) getResources().getDimension(R.dimen.pre_screen_height_correction) : topCornerRadiusExtra;
                subject.b(savedFirstIndex + correction);
            }
        } else if (displayingType == BUS_SELECTED && !multiJaldaTo) {

            // Single-stop bus screen: for example a 72 px item + 16 corner + 12 reserve = 100.
            int busItemHeight = (int) getResources().getDimension(R.dimen.crew_types_container_approximate_height);
            int leastHeightReserve = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            subject.b(busItemHeight + topCornerRadiusExtra + leastHeightReserve);
        } else {
            if (DraraRexManager.getInstance().hasAvailableDraraRex()) {

                int leastHeightReserve = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                subject.b(bottomPadding + topCornerRadiusExtra + leastHeightReserve);
            } else if (savedFirstIndex != -1 && lastSelectedTab != -1) {

                // Only applies on main or pre-screen, and only when no crew is available or
                // bottomPadding has been measured.
                if ((displayingType == NOTHING_SELECTED || displayingType == PRE_SCREEN) && (!addressesEditor.isCrewAvailable() || bottomPadding != -1)) {
                    // The buttons height is subtracted only when multi-stop or the pre-order
                    // template is on. Example: 400 + 120 - 48 + 60 + 16 = 548.
                    int buttonsCorrection = (!multiJaldaTo && !prelOrderTemplate) ? 0 : bottomPanel.getButtonsViewHeight();
                    subject.b(savedFirstIndex + lastSelectedTab - buttonsCorrection + bottomPadding + topCornerRadiusExtra);
                }
            }

        }
    }

    @Override
    public void onArrivalDeselected() {
        // The screen is changed before the listener is told, so the listener sees
        // NOTHING_SELECTED.
        setDisplayingType(NOTHING_SELECTED);
        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    @Override
    public void onArrivalAddressNotFound() {

    }
}
