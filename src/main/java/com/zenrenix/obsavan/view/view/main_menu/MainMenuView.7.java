package com.zenrenix.obsavan.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import logging.ErrorLogger;
import app.mainmenu.MainMenuAnimator;
import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;
import menubase.MenuDragHelper;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.order.OrderFacade;
import menu.CommentView;
import menu.CrewWebView;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import ordermenu.SpecialTransportMenu;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;
import jaldato.JaldaToRepository;

/**
 * Bottom menu of the order screen. It maps each OrderState to an OrderScreen held in
 * displayingType and runs the matching transition in applyDisplayingType. Callbacks from its child
 * views arrive through the listener interfaces below.
 */
public class MainMenuView extends BaseCustomView implements CrewListView.CrewListListener,
        MainMenuTabsAndButtonView.MenuActionListener,
        MenuSelectCrewTypeView.Listener,
        PaymentOptionsMenuView.PaymentOptionsListener,
        RequirementsMenuView.MenuListener,
        SimpleJaldaToRequestView.JaldaToListener,
        JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener,
        WorkTypesListView.WorkTypeListener,
        CrewGroupPagerView.CrewGroupListener,
        MainMenuView2.MainMenuListener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        MainMenuTabsView.TabListener,
        RequirementAdditionalView.RequirementListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialView.Listener,
        JaldaToAttrsView.OnSelectRequestListener,
        CrewWebView.Listener,
        SetTimeView.TimeListener,
        SelectCrewListView.SelectCrewListener,
        MenuBonusView.BonusChangeListener,
        PromoCodeMenuView.PromoCodeMenuListener,
        MenuScreenListener,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener,
        OrderEntranceView.OrderEntranceListener,
        RequestAmountView.Listener,
        AuctionAmountView.AmountListener,
        StopListFragment.StopListCallback,
        StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener,
        CommentView.OnCommentDoneListener,
        RequirementsView.RequirementsListener {

    public CrewWebView crewWebView;
    public float lastTouchY;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isExpanded;
    public MainMenuView2 addressSearchView;
    public boolean isDragging;
    public MainMenuTabsView menuTabsView;
    public RequirementAdditionalView preOrderView;
    public MenuCommentView commentView;
    public PhoneToDialView phoneToDialView;
    public MenuTrackListView trackListView;
    public PromoCodeMenuView addressPanelView;
    public MenuBonusView bonusView;
    public MenuPreScreenView preScreenView;
    public boolean hasFocus;
    public MenuComboAddressesView comboAddressesView;
    public OrderEntranceView orderEntranceView;
    public RequestAmountView invoiceRequestView;
    public CombinedOrderInfoView combinedOrderInfoView;
    public MainMenuDragAnimator dragAnimator;
    public MainMenuListener menuListener;
    public MainMenuAnimator addressesEditor;
    public OrderScreen displayingType;
    public OrderScreen savedDisplayingType;
    public ScreenTransitions dragAnimator2;
    public OrderScreen previousDisplayingType;
    public MenuStateHandler onTariffListener;
    public ViewGroup rootContainer;
    public ViewGroup preOrderContainer;
    public CrewScreenTransitions crewScreenTransitions;
    public ViewGroup bottomContainer;
    public AddressScreenTransitions addressScreenTransitions;
    public InterceptableFrameLayout mainContainer;
    public boolean crewGroupPagerTouched;
    public ViewGroup draraRexContainer;
    public ViewGroup bottomViewContainer;
    public CrewListView crewListView;
    public MainMenuTabsAndButtonView bottomPanel;
    public SelectCrewListView selectCrewListView;
    public boolean isPreOrder;
    public MenuSelectCrewTypeView draraRexView;
    public SimpleJaldaToRequestView simpleJaldaToView;
    public MenuDragHelper.Callback dragCallback;
    public CommentView jaldaToCommentView;
    public boolean errorOrderPending;
    public boolean needToCalculateOffer;
    public boolean isDraggingUp;
    public SpecialTransportMenu jaldaToMenu;
    public SetTimeView setTimeView;
    public boolean isBottomMenuEnabled;
    public RequirementsView jaldaToRequirementsView;
    public float firstTouchY;
    public final gn.a_2 disposables = new gn.a_2();
    public final eo.a_2 heightMeasureSubject = eo.a_2.s0();
    // These stay -1 until a tab or index is saved.
    public int lastSelectedTab = -1;
    public int savedFirstIndex = -1;
    public int savedSecondIndex = -1;
    public boolean isMenuEnabled = true;
    public boolean isDraraRexEnabled = true;
    public boolean isTabsEnabled = true;
    public boolean isLayoutLocked = false;
    public boolean isAnimating = false;
    // Stays true only until it is changed after the first layout; it starts as true.
    public boolean isFirstLayout = true;

    @Override
    public void onOrderStateSelected(OrderState state) {
        // Animation is on by default for every state; the cases that call setNeedToUseAnimation
        // again override it before showAlert reads the flag.
        setNeedToUseAnimation(true);
        switch (state) {
            case NOTHING_SELECTED:
                onSelectionCancelled();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                showAlert();
                menuTabsView.setSelectedTab(1);
                updatePaymentOptions();
                break;
            case SELECTING_REQUIREMENTS:
                registerListener(this);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                addressSearchView.prepareRequirementsPage();
                showAlert();
                menuTabsView.setSelectedTab(0);
                break;
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                showAlert();
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST: {
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                OrderScreen previous = previousDisplayingType;
                // No animation when coming back from one of the special transport sub-screens
                setNeedToUseAnimation(previous != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                        && previous != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        && previous != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                showAlert();
                break;
            }
            // Special transport sub-screens switch without animation, so returning to the options
            // screen also skips it, as checked above.
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                showAlert();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                showAlert();
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                showAlert();
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SELECTING_PRE_ORDER_TIME: {
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                // This page is always overridden whenever addressSearchView is present, because
                // the call further below selects page 1.
                addressSearchView.preparePreOrderPage();
                // Pre-order takes priority; the requirements page is chosen only when pre-order is
                // off and crew sharing is on.
                if (OrderFacade.getInstance().isPreOrderEnabled() && addressSearchView != null) {
                    addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().preOrderPage);
                } else if (OrderFacade.getInstance().isCrewSharingOn()) {
                    if (addressSearchView != null) {
                        addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().requirementsPage);
                    }
                }
                if (addressSearchView != null) {
                    addressSearchView.setSelectedPage(1);
                }
                showAlert();
                menuTabsView.setSelectedTab(2);
                break;
            }
            case PARTNER:
                setDisplayingType(OrderScreen.PARTNER);
                showAlert();
                break;
            case FRAME_PARTNER:
                setDisplayingType(OrderScreen.FRAME_PARTNER);
                showAlert();
                break;
            case BECOME_DRIVER:
                setDisplayingType(OrderScreen.BECOME_DRIVER);
                showAlert();
                break;
            case CODE_INPUT:
            // Code input and bonus selection both land on the payment options screen; the code and
            // bonus pages are opened later through CODE_INPUT or BONUS_SELECT in
            // applyDisplayingType.
            case BONUS_SELECT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                showAlert();
                break;
            case ADDING_PHONE:
                setDisplayingType(OrderScreen.ADDING_PHONE);
                showAlert();
                break;
            case BUS_SELECTED:
                setDisplayingType(OrderScreen.BUS_SELECTED);
                showAlert();
                break;
            case VEHICLE_SHARING:
                setDisplayingType(OrderScreen.VEHICLE_SHARING);
                showAlert();
                break;
            case OFFER:
                setDisplayingType(OrderScreen.OFFER);
                showAlert();
                break;
            case SELECTING_ROUTE:
                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SHOW_STOPS_LIST:
                setDisplayingType(OrderScreen.SHOW_STOPS_LIST);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                setDisplayingType(OrderScreen.SIMPLE_SPECIAL_TRANSPORT_ATTRS);
                showAlert();
                break;
            default:
                break;
        }
    }

    // This goes through onOrderStateSelected, so the animation flag is set to true before the
    // selection is cancelled.
    public void resetOrderState() {
        onOrderStateSelected(OrderState.NOTHING_SELECTED);
    }

    public final void refreshDraraRex() {
        draraRexView.showAlert();
    }

    public void updatePanelVisibility() {
        if (isPreOrder) {
            preOrderContainer.setVisibility(View.VISIBLE);
            View view = mainContainer.getChildAt(0);
            if (view != null) {
                view.setAlpha(0);
            }
            bottomPanel.setAlpha(0);
            // In pre-order mode the main content and bottom panel are hidden with alpha 0, so they
            // keep their layout space while the main container group is cleared. The menu then
            // expands, and address editing is reset only after the pending animation runs.
            clearGroupById(R.id.main_view_container);
            dragAnimator.updateState(BaseDragAnimator.State.EXPANDED).runPendingAnimation(
                    this::resetToAddressEditing);
        } else {
            preOrderContainer.setVisibility(View.GONE);
            // With stops the menu opens the all-address editor with animation; without stops it
            // returns to the idle screen without animation.
            if (OrderFacade.getInstance().hasStops()) {
                setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
                setNeedToUseAnimation(true);
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                setNeedToUseAnimation(false);
            }
            // Heights are reset to wrap content before showAlert, so the new screen is measured
            // from its content rather than from a height left by an earlier animation.
            ViewAnimations.wrapContentHeight(mainContainer);
            ViewAnimations.wrapContentHeight(bottomViewContainer);
            if (addressesEditor.isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(draraRexContainer);
                ViewAnimations.wrapContentHeight(draraRexView);
            }
            showAlert();

            if (OrderFacade.getInstance().isCrewSharingOn() &&
                    OrderFacade.getInstance().isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(bottomPanel.getAdditionalGroup());
            }
            // The drag animator goes back to MAIN_SCREEN last, and restoreMainPosition runs only
            // after its pending animation.
            dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN).runPendingAnimation(
                    this::restoreMainPosition);
        }
    }

    public final void refreshAllViews() {
        if (crewListView != null) {
            crewListView.showAlert();
        }
        if (bottomPanel != null) {
            bottomPanel.showAlert();
        }
        if (draraRexView != null) {
            draraRexView.showAlert();
        }
        if (addressSearchView != null) {
            addressSearchView.showAlert();
        }
        if (menuTabsView != null) {
            menuTabsView.showAlert();
        }
        // Some views are refreshed only when shown or attached, and the pre-screen only while it
        // is the current screen; detached views are skipped.
        if (trackListView != null && trackListView.isShown()) {
            trackListView.showAlert();
        }
        if (comboAddressesView != null) {
            comboAddressesView.showAlert();
            // Every refresh leaves the combined address view out of edit mode.
            comboAddressesView.setEditMode(false);
        }
        if (preScreenView != null && displayingType == OrderScreen.PRE_SCREEN) {
            preScreenView.showAlert();
        }
        if (orderEntranceView != null) {
            orderEntranceView.refreshEntrance();
        }
        if (bonusView != null && bonusView.isAttachedToWindow()) {
            bonusView.showAlert();
        }
        if (commentView != null && commentView.isAttachedToWindow()) {
            commentView.showAlert();
        }
        if (combinedOrderInfoView != null && combinedOrderInfoView.isAttachedToWindow()) {
            combinedOrderInfoView.showAlert();
        }
        if (addressPanelView != null && addressPanelView.isAttachedToWindow()) {
            addressPanelView.showAlert();
        }
        // Special transport views are refreshed only while the feature is enabled, even if they
        // were created earlier.
        if (JaldaToRepository.getInstance().isJaldaToEnabled()) {
            if (simpleJaldaToView != null) {
                simpleJaldaToView.showAlert();
            }
            if (jaldaToCommentView != null) {
                jaldaToCommentView.showAlert();
            }
            if (jaldaToRequirementsView != null) {
                jaldaToRequirementsView.showAlert();
            }
        }
    }

    @Override
    public void onValueSelected(String value) {
        if (menuListener != null) {
            menuListener.onValueSelected(value);
        }
    }

    @Override
    public void onLoginRequested() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        showAlert();
    }

    // This sums the last measured heights of the attached views only, and a detached view adds 0.
    // For example, an attached crew list of 300 and a bottom panel of 120, with the others
    // detached, gives 420.
    public int getChildViewsHeight() {
        int listHeight = 0;
        if (crewListView != null && crewListView.isAttachedToWindow()) {
            listHeight = crewListView.getMeasuredHeight();
        }
        if (bottomPanel != null && bottomPanel.isAttachedToWindow()) {
            listHeight += bottomPanel.getMeasuredHeight();
        }

        if (draraRexView != null && draraRexView.isAttachedToWindow()) {
            listHeight += draraRexView.getMeasuredHeight();
        }
        if (bottomContainer != null && bottomContainer.isAttachedToWindow()) {
            listHeight += bottomContainer.getMeasuredHeight();
        }
        return listHeight;
    }

    // Returns 0 while no bonus view exists.
    public double getComputedBonusMaxValue() {
        if (null != bonusView) {
            return bonusView.getComputedBonusMaxValue();
        }

        return 0;
    }

    public int getCrewTypeViewHeight() {
        if (draraRexView != null) {
            return draraRexView.getViewOriginalHeight();
        }

        return 0;
    }

    public OrderScreen getDisplayingType() {
        return displayingType;
    }

    public eo.a_2 getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    // Returns 0.0 while no invoice request view exists.
    public double getInvoiceRequestValue() {
        if (invoiceRequestView != null) {
            return invoiceRequestView.getValue();
        }
        return 0.0;
    }

    // Unlike getChildViewsHeight, this re-measures each non-null view through ViewAnimations
    // whether or not it is attached.
    public int getMenuHeight() {
        int height = 0;
        if (crewListView != null) {
            height = ViewAnimations.measureHeight(crewListView);
        }

        if (bottomPanel != null) {
            height += ViewAnimations.measureHeight(bottomPanel);
        }

        if (draraRexView != null) {
            height += ViewAnimations.measureHeight(draraRexView);
        }

        if (bottomContainer != null) {
            height += ViewAnimations.measureHeight(bottomContainer);
        }

        return height;
    }

    public View getMenuTabsAndButtonView() {
        return bottomPanel;
    }

    public OrderScreen getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    public CrewType getSingleHiddenCrewType() {
        return addressesEditor.getSingleHiddenCrewType();
    }

    public MainMenuTabsAndButtonView getTabsAndButtonView() {
        return bottomPanel;
    }

    public void resetPreOrderDate() {
        addressSearchView.refreshAdapter();
    }

    public final void onCrewGroupClick(View v) {
        if (crewGroupDetailPager != null) {
            // While the prize change info is shown, a click only hides it; otherwise it acts as
            // back inside the pager.
            if (crewGroupDetailPager.isPrizeChangeInfoShown()) {
                onPrizeInfoHidden();
            } else {
                crewGroupDetailPager.handleBackPressed();
            }
        }
    }

    // A null index is ignored. Departure and arrival have their own flows, and any other index is
    // an intermediate stop.
    public void editAddress(AddressIndex index) {
        if (index != null) {
            if (index == AddressIndex.DEPARTURE) {
                selectDepartureFromSuggested();
            } else if (index == AddressIndex.ARRIVAL) {
                selectArrivalFromSuggested();
            } else {
                // The index is stored in the order before editIntermediateAddress runs.
                OrderFacade.getInstance().setEditingAddressIndex(index.getValue());
                editIntermediateAddress();
            }
        }
    }

    public void refreshTabs() {
        bottomPanel.updateFooterState();
    }

    @Override
    public void onBackRequested() {
        if (menuListener != null) {
            menuListener.onBackRequested();
        }
    }

    @Override
    public void onDepartureRequested() {
        selectDepartureFromSuggested();
    }

    public final void updateDraraRexContainer() {
        // On the pre-screen the crew types view is placed and then the group is cleared, and only
        // while the view has no tag.
        if (displayingType == OrderScreen.PRE_SCREEN) {
            if (draraRexView.getTag() == null) {
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
                clearGroupById(R.id.crew_types_view_container);
            }
        } else if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)
                && addressesEditor.isCrewAvailable() && !isMenuExpanded()
                && displayingType == OrderScreen.NOTHING_SELECTED) {
            replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            if (JaldaToRepository.getInstance().isMultiStopEnabled() && draraRexView.getAlpha() != 1.0F) {
                draraRexView.setAlpha(1.0F);
            }
        } else if (addressesEditor.isCrewAvailable() && addressesEditor.getSingleHiddenCrewType() == null
                || JaldaToRepository.getInstance().isMultiStopEnabled()) {
            if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)
                    && JaldaToRepository.getInstance().isMultiStopEnabled()
                    && displayingType == OrderScreen.NOTHING_SELECTED) {
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
                if (draraRexView.getAlpha() != 1.0F) {
                    draraRexView.setAlpha(1.0F);
                }
            }
        } else {
            // In the remaining case the container drops back to wrap content and is emptied.
            ViewAnimations.wrapContentHeight(draraRexContainer);
            clearGroupById(R.id.crew_types_view_container);
        }
    }

    public final void onPreOrderClick(View v) {
        if (addressSearchView != null) {
            addressSearchView.handleBackPressed();
        }
    }

    public void refreshMenuLayout() {
        // The detail pager is reset only outside the crew type, route and stop list screens, and
        // only while multi-stop is off.
        if (crewGroupDetailPager != null && displayingType != OrderScreen.SELECTING_CREW_TYPE
                && displayingType != OrderScreen.SELECTING_ROUTE
                && displayingType != OrderScreen.SHOW_STOPS_LIST
                && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            crewGroupDetailPager.resetState();
            crewGroupDetailPager.showAlert();
        }
        if (bottomPanel != null) {
            // Controls are hidden before the crew types refresh; bottomPanel.onDataChanged and
            // refreshLists run after it.
            bottomPanel.hideControlsIfVisible();
        }
        if (draraRexView != null) {
            draraRexView.showAlert();
        }

        if (bottomPanel != null) {
            bottomPanel.onDataChanged();
        }
        if (draraRexView != null) {
            draraRexView.refreshLists();
        }
    }

    public void resetPreOrderView() {
        if (addressSearchView != null) {
            addressSearchView.startAdapter();
        }
    }

    @Override
    public void onSelectionCancelled() {
        // Unlike onSelectionConfirmed, this keeps whatever animation flag is already set.
        resetDisplayingType();
        showAlert();
        if (menuListener != null) {
            menuListener.onSelectionReset();
        }
    }

    @Override
    public void onCrewSelected(CrewInfo crewInfo) {
        // A null crew, or no listener to decide, ends the call with no effect.
        if (crewInfo == null || menuListener == null) {
            return;
        }

        // The listener decides whether the crew goes straight into the order or only becomes the
        // selection.
        if (menuListener.isCrewSelectionAllowed()) {
            applyCrewToOrder(crewInfo);
        } else {
            selectCrew(crewInfo);
        }
    }

    @Override
    public void onTimeReset() {
        // setTimeView must already exist here; there is no null check.
        setTimeView.resetTime();
    }

    @Override
    public void onRequirementsReset() {
        if (jaldaToRequirementsView != null) {
            jaldaToRequirementsView.resetRequirements();
        }
    }

    /**
     * Logs the current displaying type and runs the screen transition for it.
     */
    public final void applyDisplayingType() {
        // A null screen ends the call before logging, height reporting or any transition.
        if (displayingType == null) {
            return;
        }

        ErrorLogger.getInstance().log(MainMenuView.class, displayingType.name());

        // The listener gets the menu height before the transition starts, so it is measured from
        // the current layout.
        if (menuListener != null) {
            menuListener.onMenuHeightChanged(getMenuHeight());
        }

        if (draraRexView != null) {
            // Partial selection of crew types is switched off on every screen change; no case here
            // switches it back on.
            draraRexView.setPartialSelectable(false);
        }

        // Special transport screens go through MenuStateHandler with onTariffListener; all other
        // screens go through ScreenTransitions with dragAnimator2. Screens not listed change
        // nothing.
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                ScreenTransitions.showSuggestedAddresses(dragAnimator2);
                break;

            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                ScreenTransitions.showAddressSelection(dragAnimator2);
                break;

            case NOTHING_SELECTED:
                ScreenTransitions.showNothingSelected(dragAnimator2);
                break;

            case SELECTING_REQUIREMENTS:
                ScreenTransitions.selectPage(dragAnimator2, OrderScreen.SELECTING_REQUIREMENTS,
                        addressSearchView.getPagerAdapter().requirementsPage);
                break;

            case SELECTING_CREW_TYPE:
                ScreenTransitions.showCrewTypeSelection(dragAnimator2);
                break;

            case SELECTING_PAYMENT_OPTIONS:
                ScreenTransitions.selectPage(dragAnimator2, OrderScreen.SELECTING_PAYMENT_OPTIONS,
                        getPaymentPagerIndex());
                break;

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                MenuStateHandler.runShowVehicleInfo(onTariffListener);
                break;

            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                MenuStateHandler.runShowJaldaTo(onTariffListener);
                break;

            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                MenuStateHandler.runSelectTransportOptions(onTariffListener);
                break;

            case ADDING_SPECIAL_TRANSPORT:
                MenuStateHandler.runAddJaldaTo(onTariffListener);
                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                MenuStateHandler.runAddEntrance(onTariffListener);
                break;

            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                MenuStateHandler.runSelectTransportTime(onTariffListener);
                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                MenuStateHandler.runSelectAvailableTransport(onTariffListener);
                break;

            case SELECTING_PRE_ORDER_TIME:
                ScreenTransitions.selectPage(dragAnimator2, OrderScreen.SELECTING_PRE_ORDER_TIME,
                        addressSearchView.getPagerAdapter().preOrderPage);
                break;

            case ADDING_COMMENT:
                ScreenTransitions.showInputPage(dragAnimator2, OrderScreen.ADDING_COMMENT, commentView);
                break;

            case ADDING_PHONE:
                ScreenTransitions.showInputPage(dragAnimator2, OrderScreen.ADDING_PHONE, phoneToDialView);
                break;

            case EDITING_ALL_ADDRESS:
                ScreenTransitions.showAllAddressEditing(dragAnimator2);
                break;

            case PARTNER:
                ScreenTransitions.showPartner(dragAnimator2);
                break;

            case SELECTING_CREW:
                ScreenTransitions.showCrewSelection(dragAnimator2);
                break;

            case CODE_INPUT:
                ScreenTransitions.showViewPage(dragAnimator2, OrderScreen.CODE_INPUT, addressPanelView);
                break;

            case BONUS_SELECT:
                ScreenTransitions.showViewPage(dragAnimator2, OrderScreen.BONUS_SELECT, bonusView);
                break;

            case ADDING_ENTRANCE:
                // With multi-stop on, the entrance screen goes through the special transport
                // handler instead of the entrance transition.
                if (!JaldaToRepository.getInstance().isMultiStopEnabled()) {
                    ScreenTransitions.showEntrance(dragAnimator2);
                } else {
                    MenuStateHandler.runSelectJaldaTo(onTariffListener);
                }
                break;

            case BUS_SELECTED:
                ScreenTransitions.showBusSelected(dragAnimator2);
                break;

            case INVOICE_AMOUNT:
                ScreenTransitions.showInvoiceAmount(dragAnimator2);
                break;

            case AUCTION:
                ScreenTransitions.showAuction(dragAnimator2);
                break;

            case SELECTING_ROUTE:
                ScreenTransitions.showRoutes(dragAnimator2);
                break;

            case SHOW_STOPS_LIST:
                ScreenTransitions.showStopsList(dragAnimator2);
                break;

            case COMBINED_INFO:
                ScreenTransitions.showCombinedInfo(dragAnimator2);
                break;

            case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                MenuStateHandler.runShowPreOrder(onTariffListener);
                break;

            case OFFER:
                ScreenTransitions.showOffer(dragAnimator2);
                break;

            case PRE_SCREEN:
                ScreenTransitions.showPreScreen(dragAnimator2);
                break;

            case BECOME_DRIVER:
                ScreenTransitions.showBecomeDriver(dragAnimator2);
                break;

            case FRAME_PARTNER:
                ScreenTransitions.showFramePartner(dragAnimator2);
                break;

            case VEHICLE_SHARING:
                ScreenTransitions.showDralaRix(dragAnimator2);
                break;

            default:
                break;
        }
    }

    public final void onExtraServicesClick(View v) {
        if (preOrderView != null) {
            preOrderView.handleRequirementClick();
        }
    }

    public void onCrewTypeSelected(CrewType type) {
        draraRexView.setNeedToUpdateTypes(true);
        // On the bus screen a crew type choice first returns to the idle screen, and the list is
        // refreshed before the type is selected in it.
        if (displayingType == OrderScreen.BUS_SELECTED) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            draraRexView.showAlert();
            draraRexView.selectCrewType(type);
            showAlert();
        } else {
            // Outside the bus screen, a null type or a missing crew types view leaves the
            // selection unchanged.
            if (draraRexView != null && type != null) {
                draraRexView.selectCrewType(type);
            }
        }
    }

    public void resetPreOrderTime() {
        addressSearchView.showAdapter();
    }

    @Override
    public void selectDepartureFromSuggested() {
        // The animation flag is set before the screen changes, so showAlert animates the switch to
        // suggested departures.
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        showAlert();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        if (menuListener != null) {
            // The listener is told only after the screen and the combined address view have
            // switched to departure.
            menuListener.onDepartureSelectionStarted();
        }
    }

    @Override
    public void onSelectionConfirmed() {
        // Confirming always animates the return to the reset screen.
        resetDisplayingType();
        setNeedToUseAnimation(true);
        showAlert();
        if (menuListener != null) {
            menuListener.onSelectionReset();
        }
    }

    @Override
    public void onJaldaToChanged() {
        if (jaldaToMenu != null) {
            jaldaToMenu.handleJaldaToChanged();
        }
    }
}
