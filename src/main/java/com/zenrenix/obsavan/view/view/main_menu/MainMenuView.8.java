package com.zenrenix.obsavan.view.view.main_menu;

import app.analytics.AnalyticsManager;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.drararex.DraraRexManager;

import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;

import app.mainmenu.MainMenuAnimator;

import menu.CommentView;
import menu.CrewWebView;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;

import app.order.OrderFacade;

import app.payment.PaymentManager;

import app.requirements2.RequirementsRepository;

import app.routes.RoutesState;

import rx.DisposableSet;

import jaldato.JaldaToRepository;

import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;

import app.vtm.selection.VtmCityManager;

/**
 * Main menu of the order screen: switches between the address, crew type, crew, requirement and
 * pre-screen views and forwards their events to {@link MainMenuListener}.
 */
public class MainMenuView extends BaseCustomView implements MainMenuAddressesView.AddressMenuListener,
        MainMenuTabsAndButtonView.MenuActionListener, MenuSelectCrewTypeView.Listener,
        PaymentOptionsMenuView.PaymentOptionsListener, RequirementsMenuView.MenuListener,
        SimpleJaldaToRequestView.JaldaToListener, JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener, WorkTypesListView.WorkTypeListener, CrewGroupPagerView.CrewGroupListener,
        OrderOptionsPagerView.OrderOptionsListener, MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener, MainMenuTabsView.TabListener,
        RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener, PhoneToDialView.Listener,
        JaldaToAttrsView.OnSelectRequestListener, CrewWebView.Listener, SetTimeView.TimeListener,
        SelectCrewListView.SelectCrewListener, MenuBonusView.BonusChangeListener,
        PromoCodeMenuView.PromoCodeMenuListener, MainMenuContract, MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener, OrderEntranceView.OrderEntranceListener,
        RequestAmountView.Listener, AuctionAmountView.AmountListener, StopListFragment.StopListCallback,
        StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener,
        CommentView.OnCommentDoneListener, RequirementsView.RequirementsListener {
    public CrewWebView crewWebView;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean additionalVisible;
    public OrderOptionsPagerView orderOptionsPager;
    public MainMenuTabsView tabsView;
    public RequirementAdditionalView requirementAdditionalView;
    public MenuCommentView commentView;
    public MenuTrackListView trackListView;
    public PromoCodeMenuView promoCodeView;
    public MenuBonusView bonusView;
    public MenuPreScreenView preScreenView;
    public boolean isSwitchingMode;
    public boolean hasFocus;
    public MenuComboAddressesView comboAddressesView;
    public OrderEntranceView orderEntranceView;
    public RequestAmountView requestAmountView;
    public AuctionAmountView auctionView;
    public CombinedOrderInfoView combinedOrderView;
    public MainMenuDragAnimator dragAnimator;
    public MainMenuListener listener;
    public MainMenuAnimator menuAnimator;
    public OrderScreen displayingType;
    public OrderScreen savedDisplayingType;
    public OrderScreen defaultDisplayingType;
    public ViewGroup rootContainer;
    public InterceptableFrameLayout mainContainer;
    public ViewGroup draraRexContainer;
    public ViewGroup bottomViewContainer;
    public MainMenuAddressesView addressesView;
    public MainMenuTabsAndButtonView bottomPanel;
    public SelectCrewListView selectCrewListView;
    public boolean isDragging;
    public MenuSelectCrewTypeView draraRexView;
    public boolean animationRunning;
    public JaldaToAttrsView jaldaToAttrsView;
    public RequirementsView requirementsView;
    public final DisposableSet disposables = new DisposableSet();
    public int lastSelectedTab = -1;

    public final void updateIndicatorVisibility() {
        if (displayingType != null) {
            // The manager instance is fetched before the switch.
            DraraRexManager.getInstance();
            switch (displayingType) {
                case SELECTING_CREW_TYPE:
                    // On the crew-type screen, the indicator is hidden while the prize change info
                    // is shown. When no screen is set, visibility is left as it is.
                    if (crewGroupDetailPager.isPrizeChangeInfoShown()) {
                        setIndicatorVisibility(GONE);
                        break;
                    }
                    setIndicatorVisibility(VISIBLE);
                    break;
                case SELECTING_ROUTE:
                    setIndicatorVisibility(VISIBLE);
                    break;
                default:
                    setIndicatorVisibility(GONE);
                    break;
            }
        }
    }

    public final void onTrackListCloseClick(final View view) {
        if (trackListView != null) {
            trackListView.handleBackPressed();
            AnalyticsManager.getInstance().onTrackListClosed();
        }
    }

    public final void selectCrewForOrder(CrewInfo info) {
        // A fresh GUID is generated before the search flag and crew are set. The state switch
        // happens before the listener hears of the applied crew.
        OrderFacade.getInstance().regenerateGuid();
        OrderFacade.getInstance().setCrewSearchActive(true);
        OrderFacade.getInstance().getUncreatedOrder().setSelectedCrew(info);
        switchToState(OrderState.NOTHING_SELECTED);
        listener.onCrewApplied();
    }

    public final void updateDestinationDisplayType() {
        final CrewType type = DraraRexManager.getInstance().getCurrentCrewType();
        // With no current crew type, the order is treated as not a delivery.
        final boolean delivery = type != null && type.isDeliveryType();

        // The destination is usable only when recommended crews are on, multi-stop is off and the
        // crew type is not a delivery.
        if (OrderFacade.getInstance().isRecommendedCrewEnabled() && !JaldaToRepository.getInstance().isMultiStopEnabled()
                && !delivery) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    @Override
    public void clearSelection() {
        // The flag is set here and not cleared in this method.
        animationRunning = true;
        hideDepartureAddressViews();
        // The combo view is reset to departure only at the bottom, main or no anchor. Other
        // positions keep its current display type.
        if (dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.BOTTOM_POSITION ||
                dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.MAIN_POSITION ||
                dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    public final void showBottomViewContainer() {
        if (displayingType == OrderScreen.PRE_SCREEN) {
            // While the tag is null, the panel is first swapped into the bottom container and then
            // the container is cleared, which leaves it empty on the pre-screen.
            if (bottomPanel.getTag() == null) {
                replaceViewInGroupById(R.id.bottom_view_container, bottomPanel);
                clearGroupById(R.id.bottom_view_container);
            }
        } else if (!isViewInGroupById(R.id.bottom_view_container, bottomPanel) && !getNeedToUseAnimation()
                && displayingType == OrderScreen.NOTHING_SELECTED) {
            replaceViewInGroupById(R.id.bottom_view_container, bottomPanel);
        }
    }

    public final void onTrackListHideClick(final View view) {
        if (trackListView != null) {
            trackListView.handleBackPressed();
        }
    }

    public final void applyCrewToOrder(CrewInfo info) {
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        // A new UUID and the searching flag are set before crew, driver and car ids are copied
        // from info, which must not be null.
        jaldaToRepository.generateNewUuid();
        jaldaToRepository.setSearching(true);
        jaldaToRepository.setCrewId(info.getCrewId());
        jaldaToRepository.setCrewInfo(info);
        jaldaToRepository.setDriverId(info.getDriverId());
        jaldaToRepository.setCarId(info.getCarId());

        switchToState(OrderState.NOTHING_SELECTED);
        listener.onCrewApplied();
    }

    @Override
    public void onBottomPanelShown() {
        if (listener != null) {
            listener.onBottomPanelReady(bottomPanel);
        }
    }

    public void postDraggingState(final boolean state) {
        if (addressesView != null &&
                (displayingType == null || displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS)) {
            // Posted to the addresses view's message queue, so the change runs after the current
            // frame's work.
            addressesView.post(() -> postMainContainerDragging(state));
        }
    }

    public final void onCrewWebCloseClick(View v) {
        if (crewWebView != null) {
            crewWebView.handleBackPressed();
        }
    }

    public void resetMainMenu() {
        // Without a selected VTM, the reset returns before touching any view.
        if (VtmCityManager.getInstance().getSelectedVtm() == null) {
            return;
        }

        final OrderFacade orderFacade = OrderFacade.getInstance();
        final DraraRexManager draraRexManager = DraraRexManager.getInstance();

        hideAllViewsForReset();

        if (orderOptionsPager != null) {
            orderOptionsPager.markAdapterStale();
            orderOptionsPager.refresh();
        }

        if (draraRexView != null) {
            draraRexView.refresh();
            draraRexView.setTag(null);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetState();
            crewGroupDetailPager.refresh();
        }

        if (bottomPanel != null) {
            ViewAnimations.wrapContentHeight(bottomPanel);
            bottomPanel.setTag(null);
        }

        if (bottomViewContainer != null) {
            ViewAnimations.wrapContentHeight(bottomViewContainer);
        }

        // With crew sharing on, the additional group and separator change only while the order
        // flow is active; otherwise they keep their state. With sharing off, the separator is
        // always shown.
        if (orderFacade.isCrewSharingOn()) {
            if (menuAnimator.isOrderFlowActive()) {
                bottomPanel.getAdditionalGroup().setVisibility(VISIBLE);
                bottomPanel.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            bottomPanel.getBottomSeparator().setVisibility(VISIBLE);
        }

        if (comboAddressesView != null) {
            comboAddressesView.reloadSavedAddresses(false);
        }
        if (mainContainer != null) {
            mainContainer.setTag(null);
        }

        if (auctionView != null) {
            auctionView.clearAmount();
        }

        if (combinedOrderView != null) {
            combinedOrderView.updateOrderButtonText();
        }

        // The crew-type container is emptied when neither crew-type selection nor special crew
        // types are needed. Otherwise a new view is built only when the container has no children,
        // so an existing view is kept.
        if (!(draraRexManager.needsCrewTypeSelection(orderFacade.isPreOrderTemplateOn())
                || draraRexManager.hasSpecialDraraRex())) {
            ViewAnimations.wrapContentHeight(draraRexContainer);
            draraRexContainer.removeAllViews();
        } else {
            if (draraRexContainer.getChildCount() == 0) {
                ViewAnimations.wrapContentHeight(draraRexContainer);
                // The container field is looked up again by id before the new view is placed in
                // it.
                draraRexContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);

                draraRexView = new MenuSelectCrewTypeView(getContext());
                draraRexView.setListener(this);
                draraRexView.refresh();
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            }
        }

        // With save-route enabled the reset lands on the pre-screen, otherwise on the main screen.
        if (OrderFacade.getInstance().isSaveRouteEnabled()) {
            setDisplayingType(OrderScreen.PRE_SCREEN);
            ViewAnimations.wrapContentHeight(mainContainer);
        } else {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }

        showRouteSelectIfHidden();
        showBottomViewIfHidden();

        // The reset shows its final layout without animation.
        setNeedToUseAnimation(false);

        // Display and size observers are refreshed only after the displaying type is set, so they
        // see the new screen.
        refreshDisplay();
        observeLayoutSizes();
        refresh();
    }

    public void dispose() {
        // Child views release their subscriptions before this view's own set is cleared.
        if (bottomPanel != null) {
            bottomPanel.ensureDisposablesCleared();
        }
        if (orderOptionsPager != null) {
            orderOptionsPager.destroy();
        }
        if (draraRexView != null) {
            draraRexView.clearDisposables();
        }
        disposables.clear();
    }

    @Override
    public void onBackToMain() {
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            refresh();
        } else if (listener != null) {
            listener.onBackToMain();
        }
    }

    @Override
    public boolean canHandleBack() {
        // Back is blocked on the invoice amount screen until the amount view has a value. Every
        // other screen allows it.
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            return requestAmountView.hasValue();
        }
        return true;
    }

    @Override
    public void onCreateOrder() {
        // Open the first step that still needs input before the order can be created
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            if (RequirementsRepository.getInstance().needsReload()) {
                switchToState(OrderState.SELECTING_REQUIREMENTS);
                bottomPanel.sendNextButtonClickEvent();
            } else if (PaymentManager.getInstance().needsPaymentSelection()) {
                switchToState(OrderState.SELECTING_PAYMENT_OPTIONS);
                bottomPanel.sendNextButtonClickEvent();
            } else if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
                switchToState(OrderState.SELECTING_PRE_ORDER_TIME);
                bottomPanel.sendNextButtonClickEvent();
            } else {
                refreshRoutes();
            }
        }
    }

    public final void showDraraRexContainer() {
        // The view is placed only when a crew is available, it is not already in the container and
        // its tag is null. resetMainMenu sets the tag back to null, which allows placement again.
        if (menuAnimator.isCrewAvailable() && !isViewInGroupById(R.id.crew_types_view_container, draraRexView)
                && draraRexView.getTag() == null) {
            placeDraraRexView();
            // Apply actual size to views when layout is ready
            final ViewTreeObserver observer = draraRexView.getViewTreeObserver();
            // Adding a listener to an observer that is no longer alive throws
            // IllegalStateException, so the height step is skipped in that case.
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so it measures and applies the height
                        // only on the first layout pass after placement.
                        MainMenuView.draraRexViewOf(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int height = ViewAnimations.measureHeight(MainMenuView.draraRexViewOf(MainMenuView.this));
                        final MainMenuView menuView = MainMenuView.this;
                        MainMenuView.applyMeasuredHeight(menuView, height, MainMenuView.draraRexViewOf(menuView));
                        if (MainMenuView.displayingTypeOf(MainMenuView.this) == OrderScreen.PRE_SCREEN) {
                            // The pre-screen container is shown only after the height is applied,
                            // and only if the pre-screen is still displayed when layout finishes.
                            MainMenuView.showPreScreenContainer(MainMenuView.this, R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    public final void onSelectCrewCloseClick(View v) {
        if (selectCrewListView != null) {
            selectCrewListView.handleBack();
        }
    }

    public void showCrewSelection() {
        setDisplayingType(OrderScreen.SELECTING_CREW);
        refresh();
    }

    @Override
    public void onCloseRequested() {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    @Override
    public void onPageSelected(int position) {
        hideKeyboard(this);
        // Positions are compared with the adapter's page indices. Tab indices used here are 1 for
        // payment, 0 for requirements and 2 for pre-order.
        if (position == orderOptionsPager.getPagerAdapter().paymentOptionsPage) {
            final OrderScreen screen = OrderScreen.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            onPaymentTabShown();
            if (tabsView != null) {
                tabsView.setSelectedTab(1);
            }
            // Dragging is enabled on the payment page only while a payment still has to be
            // selected.
            if (PaymentManager.getInstance().needsPaymentSelection()) {
                setMainContainerDraggingState(true);
            } else {
                setMainContainerDraggingState(false);
            }
        } else if (position == orderOptionsPager.getPagerAdapter().requirementsPage) {
            // While switching mode, the requirements page changes nothing, but the bottom panel is
            // still refreshed below.
            if (!isSwitchingMode) {
                final OrderScreen screen = OrderScreen.SELECTING_REQUIREMENTS;
                setTabsAndButtonDisplayingType(screen);
                setDisplayingType(screen);
                onRequirementsTabShown();
                if (tabsView != null) {
                    tabsView.setSelectedTab(0);
                }
                // Dragging is left unchanged when the repository blocks it.
                if (!RequirementsRepository.getInstance().isDraggingBlocked()) {
                    setMainContainerDraggingState(true);
                }
            }
        } else if (position == orderOptionsPager.getPagerAdapter().preOrderPage
                && OrderFacade.getInstance().isPreOrderTemplateOn()) {
            final OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            if (tabsView != null) {
                tabsView.setSelectedTab(2);
            }
            setMainContainerDraggingState(false);
            onPreOrderTabShown();
        }
        bottomPanel.refresh();
    }

    @Override
    public boolean isPrizeChangeInfoShown() {
        final CrewGroupPagerView pager = crewGroupDetailPager;
        // Returns false when there is no detail pager.
        if (pager != null) {
            return pager.isPrizeChangeInfoShown();
        }
        return false;
    }

    public final void showBottomContainerWhenLaidOut() {
        // Runs only while the panel is outside the bottom container and its tag is null.
        // resetMainMenu clears the tag.
        if (!isViewInGroupById(R.id.bottom_view_container, bottomPanel) && bottomPanel.getTag() == null) {
            showBottomViewContainer();
            // Apply actual size to views when layout is ready
            final ViewTreeObserver observer = bottomPanel.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first call, so later layout passes keep the height
                        // measured here.
                        MainMenuView.bottomPanelOf(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int height = ViewAnimations.measureHeight(MainMenuView.bottomPanelOf(MainMenuView.this));
                        final MainMenuView menuView = MainMenuView.this;
                        MainMenuView.applyMeasuredHeight(menuView, height, MainMenuView.bottomPanelOf(menuView));
                        if (MainMenuView.displayingTypeOf(MainMenuView.this) == OrderScreen.PRE_SCREEN) {
                            MainMenuView.showPreScreenBottomContainer(MainMenuView.this, R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    public final void onPromoCodeCloseClick(View v) {
        if (promoCodeView != null) {
            promoCodeView.handleBack();
        }
        if (bottomPanel != null) {
            bottomPanel.sendCodeDoneEvent();
        }
    }

    public void clearOrderSelections() {
        // Phone and passenger name are cleared before the requirements step opens.
        OrderFacade.getInstance().setPhoneToDial(null);
        OrderFacade.getInstance().setPassengerName(null);
        switchToState(OrderState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onPassengerNameChanged(String name) {
        if (listener != null) {
            listener.onPassengerNameChanged(name);
        }
    }

    @Override
    public void onScrollStateChanged(boolean stateChanged) {}

    public final void onBonusCloseClick(View v) {
        if (bonusView != null) {
            bonusView.handleBack();
        }
        if (bottomPanel != null) {
            bottomPanel.sendBonusDoneEvent();
        }
    }

    public void resetCommentView() {
        commentView.refresh();
    }

    @Override
    public void onStateChanged(boolean state) {
        if (bottomPanel != null) {
            bottomPanel.setFooterButtonState(state);
        }
    }

    @Override
    public void onResetRequested() {
        if (listener != null) {
            listener.onResetRequested();
        }
    }

    public final void onOrderEntranceCloseClick(View v) {
        if (orderEntranceView != null) {
            orderEntranceView.handleBack();
        }
    }

    public final void refreshRootAlpha() {
        // Toggling visibility around the alpha change leaves the root visible but fully
        // transparent.
        rootContainer.setVisibility(GONE);
        rootContainer.setAlpha(0f);
        rootContainer.setVisibility(VISIBLE);
    }

    @Override
    public void onCitySelected(CityInfo info) {}

    @Override
    public void onStopSelected(int id) {
        // An unknown stop id is ignored. Otherwise the state switches to the stop list before the
        // stop is selected.
        final Stop stop = RoutesState.getInstance().findStop(id);
        if (stop != null) {
            switchToState(OrderState.SHOW_STOPS_LIST);
            RoutesState.getInstance().setSelectedStop(stop);
        }
    }

    public final void showMainScreen() {
        final OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        if (!isViewInGroupById(R.id.bottom_view_container, bottomPanel)) {
            replaceViewInGroupById(R.id.bottom_view_container, bottomPanel);
        }
        // Crew types are shown only when a crew is available. Otherwise their container is
        // emptied.
        if (menuAnimator.isCrewAvailable()) {
            if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                ViewAnimations.wrapContentHeight(draraRexContainer);
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            }
        } else {
            clearGroupById(R.id.crew_types_view_container);
        }

        // The main container is cleared first, so it ends up holding only the addresses view.
        clearGroupById(R.id.main_view_container);
        if (!isViewInGroupById(R.id.main_view_container, addressesView)) {
            replaceViewInGroupById(R.id.main_view_container, addressesView);
        }
        preScreenView.setAlpha(1f);
        // The separator is hidden only when crew sharing is on and a crew is available.
        if (OrderFacade.getInstance().isCrewSharingOn() && OrderFacade.getInstance().isCrewAvailable()) {
            bottomPanel.setBottomSeparatorVisible(false);
        }

        refreshDisplay();
        refresh();
        if (listener != null) {
            listener.onMainScreenReset();
            listener.setBottomViewVisible(true);
            listener.setMainContentVisible(true);
            listener.onMainScreenShown();
        }

        // The animator state is set after the listener is notified. Container heights are wrapped
        // last.
        menuAnimator.setState(screen);
        ViewAnimations.wrapContentHeight(mainContainer);
        ViewAnimations.wrapContentHeight(bottomViewContainer);
    }

    public final void onRequestAmountCloseClick(View v) {
        if (requestAmountView != null) {
            // The amount is confirmed before returning to the payment options screen.
            requestAmountView.confirm();
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refresh();
        }
    }

    public void collapseDragAnimator() {
        // The screen shown at collapse time is kept in savedDisplayingType.
        savedDisplayingType = displayingType;
        // Running animations are cancelled before the new state starts. The end action runs only
        // after the collapse finishes.
        dragAnimator.cancelAnimations();
        dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE).withEndAction(() -> hideDragArea());
    }

    public final void showPreScreenLayout() {
        // Bottom and crew-type containers are emptied and re-wrapped before the pre-screen view
        // takes the main container.
        clearGroupById(R.id.bottom_view_container);
        ViewAnimations.wrapContentHeight(bottomViewContainer);
        clearGroupById(R.id.crew_types_view_container);
        ViewAnimations.wrapContentHeight(draraRexContainer);
        replaceViewInGroupById(R.id.main_view_container, preScreenView);
        preScreenView.refresh();
        ViewAnimations.wrapContentHeight(mainContainer);
        resetAnimations();
        if (listener != null) {
            listener.setBottomViewVisible(true);
            listener.setMainContentVisible(false);
        }
        // The displaying type is set only after the layout and listener visibility are updated.
        setDisplayingType(OrderScreen.PRE_SCREEN);
        refresh();
    }

    public final void onAuctionCloseClick(View v) {
        // The amount is applied only when it has changed.
        if (auctionView != null && auctionView.hasChanges()) {
            auctionView.applyAmount();
        }
        // With the pre-order template on, closing returns to the main screen. Otherwise it returns
        // to the default screen.
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
        } else {
            setDisplayingType(defaultDisplayingType);
        }

        refresh();
    }

    public void expandDragAnimator() {
        // Pending animations are cancelled so the expand starts from the current position.
        dragAnimator.cancelAnimations();
        dragAnimator.updateState(BaseDragAnimator.State.EXPANDED).withEndAction(() -> onExpandFinished());
    }
}
