package com.zenrenix.obsavan.view.view.main_menu;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.analytics.AnalyticsManager;

import app.drararex.DraraRexManager;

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

import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.map.descriptor.PointFocus;

import app.order.OrderFacade;

import app.ordertime.OrderTimeManager;

import app.requirements2.RequirementsRepository;

import jaldato.JaldaToRepository;

import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;

import java.util.List;

public class MainMenuView extends BaseCustomView implements MenuCrewListView.Listener, MainMenuTabsAndButtonView.Listener,
        MenuSelectCrewTypeView.Listener, MainMenuTabsView.TabListener, PaymentOptionsMenuView.PaymentOptionsListener,
        SimpleJaldaToRequestView.JaldaToListener, JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener, WorkTypesListView.WorkTypeListener, CrewGroupPagerView.CrewGroupListener,
        MainMenuView2.Listener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        RequirementAdditionalView.RequirementListener, PaymentTypeView.Listener, MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener, PhoneToDialView.Listener, JaldaToAttrsView.OnSelectRequestListener,
        CrewWebView.Listener, SetTimeView.TimeListener, SelectCrewListView.SelectCrewListener, MenuBonusView.BonusChangeListener,
        PromoCodeMenuView.PromoCodeMenuListener, MenuStateListener, MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener, OrderEntranceView.OrderEntranceListener, RequestAmountView.Listener,
        AuctionAmountView.AmountListener, StopListFragment.StopListCallback, StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener, CommentView.OnCommentDoneListener, RequirementsView.RequirementsListener {

    public CrewWebView crewWebView;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isBonusVisible;
    public MainMenuView2 tabsView;
    public boolean crewSelected;
    public RequirementAdditionalView requirementAdditionalView;
    public MenuBonusView bonusView;
    public boolean isBottomPanelVisible;
    public MenuPreScreenView preScreenView;
    public boolean isPreOrderShown;
    public boolean isAnimationPending;
    public boolean refreshSuppressed;
    public boolean isAutoPicking;
    public MenuComboAddressesView comboAddressesView;
    public OrderEntranceView entranceView;
    public BusSelectedView busSelectedView;
    public CombinedOrderInfoView combinedOrderInfoView;
    public com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator dragAnimator;
    public MainMenuListener listener;
    public MainMenuAnimator mainMenuAnimator;
    public OrderScreen displayingType;
    public OrderScreen nextDisplayingType;
    public OrderScreen previousDisplayingType;
    public ViewGroup preOrderContainer;
    public ViewGroup bottomContainer;
    public InterceptableFrameLayout mainContainer;
    public boolean needMenuHeightUpdate;
    public ViewGroup draraRexContainer;
    public ViewGroup bottomViewContainer;
    public MenuCrewListView crewListView;
    public MainMenuTabsAndButtonView bottomPanel;
    public SelectCrewListView selectCrewListView;
    public MenuSelectCrewTypeView draraRexView;
    public SimpleJaldaToRequestView simpleRequestView;
    public boolean menuShown;
    public JaldaToRequestView requestView;
    public JaldaToListView jaldaToListView;
    public SetTimeView setTimeView;
    public RequirementsView requirementsView;
    public int savedFirstIndex = -1;
    public boolean isDraraRexVisible = true;
    public boolean isDraggingUp = false;

    @Override
    public void notifyCrewTypeChanged() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        DraraRexManager draraRexManager = DraraRexManager.getInstance();

        // The tabs are rebuilt with a new view before the pre-order view is set up and the panels
        // refresh.
        createTabsView();
        initPreOrderView();

        if (bottomPanel != null) {
            bottomPanel.setUseAnimation(true);
            bottomPanel.setLockRequestPreliminaryCost(true);
            bottomPanel.refresh();
        }

        CrewType crewType = draraRexManager.getCurrentCrewType();
        if (crewListView != null) {
            crewListView.setNeedAnimation(true);

            // The menu height is adjusted and the list refreshed only for the listed kinds of
            // type. A null type leaves the list as it is.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType() || crewType.isNormalOrBusType()
                    || crewType.isSuperGroup() || crewType.isHidden() || crewType.isJaldaTo())) {
                crewListView.adjustMenuHeight();
                crewListView.refresh();
            }
        }

        if (listener != null) {
            listener.onCrewTypeChanged();
        }

        if (tabsView != null) {
            tabsView.markAdapterStale();
        }

        // With multi-stop on and no panel shown, the departure time of the active request form is
        // refreshed first. Address screens keep their state; all other screens go back to crew
        // types.
        if (jaldaToRepository.isMultiStopEnabled() && !isPanelVisible()) {
            if (jaldaToRepository.isNewFlowEnabled()) {
                simpleRequestView.refreshDepartureTime();
            } else {
                requestView.setupDateTime();
            }
            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                if (bottomPanel != null) {
                    bottomPanel.setUseAnimation(true);
                }
                onBackToDraraRex();
            }
        }

        // Partner types go back to crew types unless an address is being picked. On the bus screen
        // this happens only when the type is also a normal or bus type.
        if (crewType != null && crewType.isPartnerType() && displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS && (displayingType != OrderScreen.BUS_SELECTED || crewType.isNormalOrBusType())
                && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
            onBackToDraraRex();
        }

        if (crewWebView != null && crewType != null && crewType.isPartnerType()) {
            crewWebView.setCrewType(crewType);
        }
        // A bus type moves to the bus group only from the listed screens and only when multi-stop
        // is off. Any other screen keeps its current state.
        if (crewType != null && crewType.isBusType() && (displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.SELECTING_CREW || displayingType == OrderScreen.PRE_SCREEN || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS || displayingType == OrderScreen.VEHICLE_SHARING) && !jaldaToRepository.isMultiStopEnabled()) {
            onCrewGroupSelected(OrderState.BUS_SELECTED);

            // previousDisplayingType is checked so the listener is not told about a bus selection
            // again when the bus screen was the previous one.
            if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED) {
                listener.onBusSelected();
            }
        } else if (crewType != null && crewType.isDralaRix() && (displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.SELECTING_CREW || displayingType == OrderScreen.PRE_SCREEN || displayingType == OrderScreen.BUS_SELECTED || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS) && !jaldaToRepository.isMultiStopEnabled()) {

            // Vehicle sharing departs now, so the order time is reset before the group is
            // switched.
            setOrderDepartureNow();
            onCrewGroupSelected(OrderState.VEHICLE_SHARING);
        } else if (crewType != null && !crewType.isBusType() && !crewType.isDralaRix() && (displayingType == OrderScreen.BUS_SELECTED || displayingType == OrderScreen.VEHICLE_SHARING) && !jaldaToRepository.isMultiStopEnabled()) {
            onCrewGroupSelected(OrderState.NOTHING_SELECTED);
        }

        if (selectCrewListView != null) {
            // Selection is blocked and loading shown; nothing in this method turns them back.
            selectCrewListView.setSelectable(false);
            selectCrewListView.showLoading();
        }

        if (draraRexView != null) {
            // The scroll to the selected type runs 350 ms later, not at once.
            draraRexView.postDelayed(() -> updateDraraRexSelection(), 350);
        }

        if (crewWebView != null && crewType != null && crewType.isPartnerType()) {
            crewWebView.setCrewType(crewType);
            if (crewListView != null) {
                crewListView.onCrewTypeUpdated();
            }
        } else {
            if (crewListView != null) {
                crewListView.onCrewTypeUpdated();
            }

            setNeedToUseAnimation(true);
            // Expects bottomContainer to hold at least one child. Its first child is shown only
            // while the menu is available; otherwise it is INVISIBLE and still takes space.
            bottomContainer.getChildAt(0).setVisibility(isMenuAvailable() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void createTabsView() {
        // Each call replaces tabsView with a new instance.
        tabsView = new MainMenuView2(getContext());

        // Must run after the assignment above, because applyWorkMode writes to tabsView.
        applyWorkMode();
        tabsView.setListener(this);
        tabsView.setPaymentOptionsListener(this);
        tabsView.setRequirementsListListener(this);
        tabsView.setRequirementsPreOrderListener(this);
        tabsView.setRequirementsListener(this);
        tabsView.setPreOrderListener(this);
        tabsView.setScrollable(false);
        tabsView.refresh();
    }

    /**
     * Anchors the menu at the top for editing all addresses. refresh runs before the listener
     * hears about the new drag position and layout.
     */
    public final void resetToAddressEditing() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.wrapContentHeight(bottomViewContainer);
        com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.wrapContentHeight(draraRexContainer);

        // Containers are cleared only while they hold these views, so other content is left in
        // place.
        if (isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
            clearGroupById(R.id.crew_types_view_container);
        }

        if (isViewInGroupById(R.id.bottom_view_container, bottomPanel)) {
            clearGroupById(R.id.bottom_view_container);
        }

        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        refresh();
        if (listener != null) {
            listener.onDragPositionChanged();
            listener.onMenuLayoutChanged();
        }
    }

    // Remembers the measured height of the bottom panel in its tag
    public final void rememberBottomPanelHeight() {
        // Measured only once: a non-null tag blocks later measurement, so the first height is
        // kept.
        if (bottomPanel.getTag() == null) {
            setViewTag(com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(bottomPanel), bottomPanel);
        }
    }

    @Override
    public void openCrewSite() {
        if (crewWebView != null) {
            crewWebView.openSiteInBrowser();
        }
    }

    @Override
    public void setDraraRexVisible(boolean visible) {
        isDraraRexVisible = visible;
    }

    @Override
    public void collapseMenu() {
        // collapseMapSearch runs after the pending animation, once the state is COLLAPSE.
        dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE).runPendingAnimation(this::collapseMapSearch);
    }

    public final void restoreMainPosition() {
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
        // Focus is given only while the address view is attached.
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        if (listener != null) {
            listener.onDragPositionChanged();
            listener.onMenuLayoutChanged();
        }
        isDraggingUp = false;
    }

    public final void restoreSavedAddressDisplay() {
        PointFocus focus = SavedAddressesProvider.getInstance().getState();
        // Any focus other than departure or arrival leaves the displayed screen unchanged.
        if (focus == PointFocus.DEPARTURE) {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_ADDRESS);
        } else if (focus == PointFocus.ARRIVAL) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }
    }

    @Override
    public void notifyMenuAction() {
        if (listener != null) {
            listener.onMenuActionRequested();
        }
    }

    /**
     * Works as a toggle, and only while the pre-order template is on and the tabs exist. A second
     * tap returns to the plain screen.
     */
    @Override
    public void onPreOrderTimeTabClick() {
        if (OrderFacade.getInstance().isPreOrderTemplateOn() && tabsView != null) {
            if (displayingType != OrderScreen.SELECTING_PRE_ORDER_TIME) {
                tabsView.setSelectedPage(tabsView.getPagerAdapter().preOrderTimeTabIndex);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                // Dragging is turned off while the time is being picked.
                setMainContainerDraggingState(false);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                refresh();
            }
        }
    }

    public final void setupLayoutListener() {
        // One-shot listener: it removes itself on the first global layout, so the height is
        // reported once, after measuring.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (MainMenuView.getListener(MainMenuView.this) != null) {
                    MainMenuView.getListener(MainMenuView.this).onMenuHeightChanged(MainMenuView.this.getMenuHeight());
                }
            }
        });
    }

    public final void refreshDraraRexView() {
        draraRexView.refresh();
    }

    // Remembers the measured height of the crew types view in its tag
    public final void rememberDraraRexViewHeight() {
        // Measured only once: a non-null tag keeps the first height.
        if (draraRexView.getTag() == null) {
            setViewTag(com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(draraRexView), draraRexView);
        }
    }

    @Override
    public void expandMenu() {
        // showArrivalAddressSelection runs after the pending animation, once the state is
        // EXPANDED.
        dragAnimator.updateState(BaseDragAnimator.State.EXPANDED).runPendingAnimation(this::showArrivalAddressSelection);
    }

    @Override
    public void onClose() {
        if (bottomPanel != null) {
            bottomPanel.refresh();
        }
        if (requirementAdditionalView != null) {
            requirementAdditionalView.refresh();
        }
        if (listener != null) {
            listener.onOptionsClosed();
        }
    }

    public boolean canUseAuctionOrders() {
        if (bottomPanel != null) {
            return bottomPanel.canUseAuctionOrders();
        }
        return false;
    }

    public final void setSavedPageIndex(int savedFirstIndex) {
        this.savedFirstIndex = savedFirstIndex;
        resetAnimations();
    }

    // Fills the requirements of the current crew type from the sorted copy when none are set
    public final void restoreDefaultRequirements() {
        CrewType selectedCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        List crewTypeRequirements = RequirementsRepository.getInstance().getRequirementsFiltered(selectedCrewType, false, false);
        List copy = RequirementsRepository.getInstance().getSortedCopy(selectedCrewType);

        // Defaults are added only when the type has no requirements and the sorted copy has some,
        // so existing requirements are never replaced here. This runs on every refresh.
        if ((crewTypeRequirements == null || crewTypeRequirements.isEmpty()) && copy != null && !copy.isEmpty()) {
            RequirementsRepository.getInstance().addRequirements(selectedCrewType, copy);
        }
    }

    /**
     * The flag follows the argument but is cleared 500 ms after every call, so true lasts until
     * the oldest pending clear runs. The no-argument Handler binds to the calling thread's looper,
     * so this must be called on a looper thread.
     */
    @Override
    public void setLoadingVisible(boolean loading) {
        isAutoPicking = loading;
        new Handler().postDelayed(this::clearDelayedFlag, 500);
    }

    @Override
    public void onValueChanged(double value) {
        if (bottomPanel != null && bottomPanel.isAttachedToWindow()) {
            // The footer button is enabled only for a positive value; zero or a negative amount
            // disables it.
            bottomPanel.setFooterButtonState(value > 0);
        }
    }

    @Override
    public void onCardRequested() {
        if (bottomPanel != null) {
            bottomPanel.refresh();
        }
        if (requirementAdditionalView != null) {
            requirementAdditionalView.refresh();
        }
    }

    @Override
    public void onCrewSelectionCancelled() {
        applyCrewType();
        setNeedToUseAnimation(true);
        refresh();
        if (listener != null) {
            listener.onCrewSelectionReset();
        }
    }

    public final void collapseMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
        restoreSavedAddressDisplay();
        preOrderContainer.setVisibility(View.GONE);

        if (listener != null) {
            listener.onMapSearchSelected();
            listener.onMenuCollapsed();
        }
        // The map search selection is logged both through its own method and as a generic event
        // with an empty bundle.
        AnalyticsManager.getInstance().logMapSearchTabSelected();
        AnalyticsManager.getInstance().logEventWithBundle("on_map_search_tab_select", new Bundle());
    }

    public final void resetDisplayingState() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
    }

    @Override
    public void showPhoneAdding() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        refresh();
    }

    @Override
    public void showCodeInput() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        refresh();
    }

    @Override
    public void onPrizeInfoHidden() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setInPrizeChangeInfoState(false);
        }
        if (bottomPanel != null) {
            bottomPanel.refresh();
        }
        if (displayingType == OrderScreen.SELECTING_CREW_TYPE) {
            setIndicatorVisibility(View.VISIBLE);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.enablePaging();
        }
    }

    @Override
    public void showAllAddressEditing() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        refresh();
    }

    @Override
    public void onAddressCleared() {
        applyCrewType();
        refresh();
        if (listener != null) {
            listener.onCrewSelectionReset();
        }
    }

    public final void clearRefreshSuppressed() {
        refreshSuppressed = false;
    }

    /**
     * The current screen is stored before it changes. With stops the full address editor is
     * chosen, from the pre-screen the arrival suggestions, otherwise the departure suggestions.
     */
    public final void saveCurrentDisplay() {
        previousDisplayingType = displayingType;
        if (hasStops()) {
            setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        } else if (previousDisplayingType == OrderScreen.PRE_SCREEN) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        } else {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        }
    }

    @Override
    public void showArrivalSuggestions() {
        setNeedToUseAnimation(true);

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onArrivalSuggestionsShown();
        }
    }

    public boolean isMenuShown() {
        return menuShown;
    }

    public final void updateDraraRexSelection() {
        draraRexView.scrollToSelected();
    }

    public void updateBonus() {
        if (bonusView != null) {
            bonusView.refreshBonus();
        }
    }

    @Override
    public void onBonusChanged() {
        bottomPanel.updateBonusState();
    }

    @Override
    public void onNextStep() {
        // The order button is disabled and a new GUID generated before the routes are reloaded.
        if (combinedOrderInfoView != null) {
            combinedOrderInfoView.setOrderButtonStateEnabled(false);
        }

        OrderFacade.getInstance().regenerateGuid();
        refreshRoutes();
    }

    @Override
    public void onEntranceConfirmClick() {
        if (entranceView != null) {
            if (entranceView.isEntranceSatisfied()) {
                entranceView.submit();
            } else {
                entranceView.showEntranceRequiredDialog();
            }
        }
    }

    public final void clearDelayedFlag() {
        isAutoPicking = false;
    }

    public final void applyWorkMode() {
        // The fast template takes precedence over the full one. With neither on, the work mode is
        // left unchanged.
        if (OrderFacade.getInstance().isFastPreOrderTemplateOn()) {
            tabsView.setWorkMode(MainMenuView2.WorkMode.FAST);
        } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            tabsView.setWorkMode(MainMenuView2.WorkMode.FULL);
        }
    }

    @Override
    public void setRefreshSuppressed(boolean suppressed) {
        refreshSuppressed = suppressed;
    }

    @Override
    public void onEntranceClick() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(OrderScreen.ADDING_ENTRANCE);
        refresh();

        if (listener != null) {
            listener.onEntranceEditingStarted();
        }
    }

    public boolean isBusSelected() {
        return displayingType == OrderScreen.BUS_SELECTED;
    }

    public final void hideDragArea() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
        dragAnimator.selectTargetView(mainContainer);
    }

    public final void setOrderDepartureNow() {
        // Expects an uncreated order to exist. Departure is set to now with the normalized current
        // time and the flight number is dropped. The order is stored back before the pre-order
        // template call is reset.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
        order.setDepartureTimeNow(true);
        order.setDepartureTime(orderTimeManager.normalizeCalendar(orderTimeManager.getCalendar(true)).getTime());
        order.setFlightNumber(null);

        OrderFacade.getInstance().setUncreatedOrder(order);
        OrderFacade.getInstance().resetPreOrderTemplatesCall();
    }

    @Override
    public void onLastAddressSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onArrivalSelectionStarted();
        }
    }

    @Override
    public void refresh() {
        // A refresh before the view is attached and laid out is dropped, not deferred.
        if (isAttachedAndLaidOut()) {
            if (bottomPanel != null) {
                bottomPanel.setInProgress(true);
            }

            hideBottomContainerAnimation();
            applyDisplayingType();
            updateIndicatorVisibility();
            showBottomViewContainer();
            hideAllViews();

            // The flag is cleared before the listener is added, so each request queues a single
            // height report.
            if (needMenuHeightUpdate) {
                needMenuHeightUpdate = false;
                setupLayoutListener();
            }

            restoreDefaultRequirements();

            if (draraRexView != null) {
                draraRexView.refreshDraraRex();
            }

            if (comboAddressesView != null) {
                comboAddressesView.refresh();
            }
        }
    }

    @Override
    public boolean isMainScreenShown() {
        return displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onRouteChosen(Route route) {
        busSelectedView.setCurrentRoute(route);
    }

    public final void showMainView(View view) {
        if (view == null) {
            return;
        }

        // The main view is replaced only if the container is empty or shows another view. The same
        // view is not added again, and null is ignored.
        if (mainContainer.getChildCount() == 0) {
            replaceViewInGroupById(R.id.main_view_container, view);
        } else if (mainContainer.getChildAt(0) != view) {
            replaceViewInGroupById(R.id.main_view_container, view);
        }
    }

    /**
     * True only while route saving is enabled.
     */
    public boolean isNothingSelectedWithOrder() {
        return OrderFacade.getInstance().isSaveRouteEnabled() && displayingType == OrderScreen.NOTHING_SELECTED;
    }

    /**
     * The queued screen is applied once and then cleared, so nextDisplayingType must be set before
     * the expand finishes.
     */
    public final void onExpandFinished() {
        setDisplayingType(nextDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
        dragAnimator.selectTargetView(mainContainer);
        nextDisplayingType = null;
        if (displayingType == OrderScreen.PRE_SCREEN) {
            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    public void markCrewSelected() {
        crewSelected = true;
    }

    @Override
    public void showCommentAdding() {
        setDisplayingType(OrderScreen.ADDING_COMMENT);
        refresh();
    }

    // Returns true when every field is valid, otherwise shows the first invalid one
    @Override
    public boolean validateJaldaToFields() {
        int invalidIndex;
        if (JaldaToRepository.getInstance().isNewFormEnabled()) {
            invalidIndex = simpleRequestView.findFirstInvalidFieldIndex();
        } else {
            invalidIndex = requestView.findFirstInvalidFieldIndex();
        }
        if (invalidIndex != -1) {
            showInvalidField(invalidIndex);
        }
        return invalidIndex == -1;
    }

    /**
     * Paging and the indicator are turned off only when the pager exists. onPrizeInfoHidden turns
     * the indicator back on only on the crew type screen.
     */
    @Override
    public void onPrizeInfoRequested() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setInPrizeChangeInfoState(true);
            crewGroupDetailPager.disablePaging();
            setIndicatorVisibility(View.GONE);
        }

        if (bottomPanel != null) {
            bottomPanel.refresh();
        }

        AnalyticsManager.getInstance().logTariffChangeInfoEnter();
        AnalyticsManager.getInstance().logEventWithBundle("on_tariff_change_info_enter", new Bundle());
    }

    // Moves the additional requirement view in or out of the crew types container and resizes the main container
    public final void updateDraraRexHeight() {
        // Acts only when the wanted state and the actual container content differ, so repeated
        // calls do not shrink or grow the container twice.
        if (requirementAdditionalView.shouldBeShown() && !isViewInGroupById(R.id.crew_types_view_container, requirementAdditionalView)) {
            replaceViewInGroupById(R.id.crew_types_view_container, requirementAdditionalView);
            int height = draraRexView.getViewOriginalHeight();
            // The crew types view's original height is used; when it is 0, the additional view is
            // measured instead.
            int additionalViewHeight = height == 0 ? com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(requirementAdditionalView) : height;

            ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
            // The main container gives up the height the additional view takes: 800 px minus 120
            // px leaves 680 px, and the branch below adds the 120 px back. This assumes
            // params.height holds a pixel size.
            params.height -= additionalViewHeight;
            mainContainer.setLayoutParams(params);

            mainContainer.requestLayout();
        } else if (!requirementAdditionalView.shouldBeShown() && isViewInGroupById(R.id.crew_types_view_container, requirementAdditionalView)) {
            int height = draraRexView.getViewOriginalHeight();
            int additionalViewHeight = height == 0 ? com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(requirementAdditionalView) : height;

            clearGroupById(R.id.crew_types_view_container);

            ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
            params.height += additionalViewHeight;
            mainContainer.setLayoutParams(params);

            mainContainer.requestLayout();
        }
    }

    public boolean isPreScreenMode() {
        return OrderFacade.getInstance().isSaveRouteEnabled() && displayingType == OrderScreen.PRE_SCREEN;
    }

    public final void clearAnimationPending() {
        isAnimationPending = false;
    }

    public void reloadJaldaToList() {
        jaldaToListView.reload();
    }

    @Override
    public void onBeforeRefresh() {
        // The listener is asked only outside auction mode and while refresh is not suppressed.
        // Every call clears suppression 750 ms later.
        if (listener != null && isNotAuction() && !refreshSuppressed) {
            listener.onRefreshRequested();
        }
        postDelayed(this::clearRefreshSuppressed, 750);
    }

    @Override
    public void onBackToDraraRex() {
        applyCrewType();
        setNeedToUseAnimation(true);
        refresh();

        // Going back also drops the crew chosen on the unsent order, if one exists.
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (listener != null) {
            listener.onCrewSelectionReset();
        }
    }

    @Override
    public void showJaldaToOptions() {
        setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        refresh();
    }

    @Override
    public void refreshRoutes() {
        if (listener != null) {
            listener.onRoutesRefreshed();
        }

        if (draraRexView != null) {
            draraRexView.reloadDraraRex();
        }
    }

    public void attachMapView(View view) {
        mainMenuAnimator.setActiveView(view);
    }

    public boolean isDisplayingOrderFlow() {
        return !isPreScreenMode() && !isSelectingAddressFields();
    }

    public final void refreshFooter() {
        bottomPanel.updateFooter();
    }

    public final void setViewTag(int height, View view) {
        // A null view is ignored. The tag holds the height as an Integer, which the remember
        // methods test for null.
        if (view != null) {
            view.setTag(height);
        }
    }

    @Override
    public void onAddFavoriteRequested() {
        FavoriteActivity.startForAdding(getContext());
    }
}
