package com.zenrenix.obsavan.view.view.main_menu;

import app.analytics.AnalyticsManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.DisplayUtils;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.drararex.DraraRexManager;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.map.descriptor.PointFocus;

import app.mainmenu.MainMenuAnimator;

import menu.CommentView;
import menu.CrewWebView;
import com.zenrenix.obsavan.view.view.main_menu.MenuPanel;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;

import app.order.OrderFacade;

import app.routes.RoutesState;

import jaldato.JaldaToRepository;

import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;

/**
 * Main menu panel that hosts the order-flow sub-views and receives callbacks from each of them
 * through the listener interfaces below. Most of its callbacks switch the shown screen with
 * setDisplayingType and then redraw with showAlert.
 */
public class MainMenuView extends BaseCustomView implements CrewListView.CrewListListener, BottomPanelView.BottomPanelListener,
        RouteSelectView.RouteSelectListener, PaymentOptionsView.TariffListener, RequirementsListView.AddressListener,
        SimpleJaldaToRequestView.JaldaToListener, JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener, WorkTypesListView.WorkTypeListener, CrewGroupPagerView.CrewGroupListener,
        TabsView.TabsListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        OrderSummaryView.OrderSummaryListener, BonusCardView.BonusCardListener, MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener, PhoneToDialView.Listener, JaldaToAttrsView.OnSelectRequestListener,
        CrewWebView.Listener, SetTimeView.Listener, OrderListView.OrderListListener, MenuBonusView.BonusChangeListener,
        RouteMapView.RouteMapListener, MenuActionsListener, MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener, RouteSearchView.RouteSearchListener, StopListView.StopListListener,
        AuctionAmountView.AmountListener, StopListFragment.StopListCallback, MapSearchView.MapSearchListener,
        OrderButtonView.OrderButtonListener, CommentView.OnCommentDoneListener, RequirementsView.RequirementsListener {
    public CrewWebView crewTypeView;
    public float containerHeight;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isDragging;
    public TabsView addressSearchView;
    public boolean crewGroupPagerTouched;
    public OrderSummaryView commentAddressView;
    public boolean crewSelectedFlag;
    public boolean framePartnerSelected;
    public MenuPreScreenView preScreenView;
    public TabLayout tabLayout;
    public boolean additionalVisible;
    public MenuComboAddressesView comboAddressesView;
    public RouteSearchView menuDetailsView;
    public StopListView paymentOptionsView;
    public AuctionAmountView auctionView;
    public JaldaToPanel dataSource;
    public MainMenuDragAnimator dragAnimator;
    public MainMenuListener listener;
    public MainMenuAnimator addressesEditor;
    public OrderScreen displayingType;
    public OrderScreen defaultDisplayingType;
    public MainScreenTransitions firstPanel;
    public ViewGroup preOrderContainer;
    public CrewScreenTransitions animationHelper;
    public ViewGroup bottomContainer;
    public AddressScreenTransitions addressTransitions;
    public InterceptableFrameLayout mainContainer;
    public ViewGroup draraRexContainer;
    public ViewGroup bottomViewContainer;
    public CrewListView crewListView;
    public BottomPanelView bottomPanel;
    public RouteSelectView draraRexView;
    public CommentView bottomPanelPresenter;
    public boolean animationRunning;
    public JaldaToRequestView addressesView;
    public boolean isDraraRexShown;
    public WorkTypesListView workTypesListView;
    public JaldaToAttrsView bonusHolder;
    public MenuPanel menuPanel;
    public SetTimeView addressPanel;
    public float dragOffset;
    public final eo.a_2 subject = eo.a_2.s0();
    public boolean firstLaunch = true;
    public boolean isDraggingUp = false;
    public boolean isDraggingDown = false;

    @Override
    public void onOptionsShown() {
        // Both the family-open callback and its analytics event require a listener. Without one,
        // nothing is logged.
        if (listener != null) {
            listener.onFamilyOpened();
            AnalyticsManager.getInstance().logEventWithBundle("on_family_open", new Bundle());
        }
    }

    @Override
    public void restoreMainScreen() {
        // On API 36 and above, padding and the favourite icon are re-synced from the editor's
        // expanded state on every call, even when the animationRunning block below is skipped.
        if (Build.VERSION.SDK_INT >= 36) {
            setMainContainerPadding(addressesEditor.isPanelExpanded(), false);
            comboAddressesView.updateFavoriteIconPosition(addressesEditor.isPanelExpanded(), true);
        }
        // The restore body runs only while a screen animation is marked as running. The flag is
        // cleared first, so a repeated call does nothing until it is set again.
        if (animationRunning) {
            animationRunning = false;
            ViewAnimations.wrapContentHeight(bottomViewContainer);
            ViewAnimations.wrapContentHeight(bottomPanel);
            boolean isCrewsTypeSharingAvailable = OrderFacade.getInstance().isCrewSharingOn();
            boolean isPreOrderTemplate = OrderFacade.getInstance().isPreOrderTemplateOn();
            boolean isIntercity = DraraRexManager.getInstance().isBusesGroup();

            if (comboAddressesView != null) {
                // Finish-view events are switched off while pending address changes are applied,
                // then switched back on. The restore itself therefore emits none from these views.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.applyAddressChanges();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }
            if (menuDetailsView != null) {
                menuDetailsView.setCanSendFinishViewEvent(false);
                menuDetailsView.handleBack();
                menuDetailsView.setCanSendFinishViewEvent(true);
            }
            if (OrderFacade.getInstance().isOrderRefreshable()) {
                OrderFacade.getInstance().clearUncreatedTrack();
            }
            if (bottomPanel != null) {
                bottomPanel.setTabsBackground(false);
                if (isCrewsTypeSharingAvailable) {
                    bottomPanel.setBottomSeparatorVisible(false);
                }
            }

            ViewAnimations.wrapContentHeight(mainContainer);
            ViewAnimations.wrapContentHeight(draraRexContainer);
            ViewAnimations.wrapContentHeight(bottomViewContainer);
            // The route selector refresh is delayed by 250 ms rather than run inline with the
            // height resets above.
            draraRexView.postDelayed(this::refreshRouteSelect, 250L);
            preOrderContainer.removeAllViews();
            preOrderContainer.setVisibility(GONE);
            tabLayout.setVisibility(GONE);
            // The buses group takes a shorter layout. This return leaves the whole method, so the
            // display reset, the listener callbacks, the drag-state update, refreshDisplay,
            // updateCornerRadius and the firstLaunch reset below are all skipped on this path.
            if (isIntercity) {
                showBusSelectedLayout();
                hideDraraRexLayout();
                int defaultCornerRadius = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                ViewAnimations.setHeight(bottomContainer, defaultCornerRadius);
                replaceViewInGroupById(R.id.bottom_view_container, bottomPanel);
                if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                    replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
                }
                return;
            }
            // From here on this is the non-bus path: reset the screen state and hide departure
            // views before the views fade back in.
            resetDisplayingState();
            hideDepartureAddressViews();

            if (bottomViewContainer.getVisibility() != VISIBLE) {
                bottomViewContainer.setVisibility(VISIBLE);
            }

            crewListView.animate().alpha(1.0f).setDuration(150L).start();
            bottomPanel.animate().alpha(1.0f).setDuration(150L).start();
            preOrderContainer.animate().alpha(0.0f).setDuration(150L).start();

            if (addressesEditor.isCrewAvailable()) {
                draraRexView.animate().alpha(1.0f).setDuration(150L).start();
                // Uses the larger of the measured height and the stored original height. A
                // still-collapsed measure therefore cannot shrink the crew types view.
                int height = Math.max(ViewAnimations.measureHeight(draraRexView), draraRexView.getViewOriginalHeight());
                ViewAnimations.setHeight(draraRexView, height);
            }

            if (isCrewsTypeSharingAvailable && OrderFacade.getInstance().isCrewAvailable()) {
                OrderScreen type = defaultDisplayingType;
                // The additional group is made visible only when the default screen is one of
                // these. Its fade-in and height reset below run for any default screen.
                if (type == OrderScreen.SELECTING_CREW_TYPE || type == OrderScreen.SELECTING_ROUTE
                        || type == OrderScreen.EDITING_ALL_ADDRESS || type == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || type == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                        || type == OrderScreen.SELECTING_ARRIVAL_ADDRESS || type == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || type == OrderScreen.BONUS_SELECT || type == OrderScreen.CODE_INPUT
                        || type == OrderScreen.ADDING_ENTRANCE || type == OrderScreen.ADDING_COMMENT
                        || type == OrderScreen.ADDING_PHONE) {
                    bottomPanel.getAdditionalGroup().setVisibility(VISIBLE);
                }
                bottomPanel.getAdditionalGroup().animate().alpha(1.0f).setDuration(150L).start();

                int contentHeight = ViewAnimations.measureHeight(bottomPanel.getAdditionalGroup());
                ViewAnimations.setHeight(bottomPanel.getAdditionalGroup(), contentHeight);
                bottomPanel.getBottomSeparator().setTag(null);
                bottomPanel.setBottomSeparatorVisible(false);
            }

            // With a pre-order template, the bottom separator is shown at the corner-radius height
            // only for these default screens.
            if (isPreOrderTemplate) {
                OrderScreen type = defaultDisplayingType;
                if (type == OrderScreen.SELECTING_REQUIREMENTS || type == OrderScreen.SELECTING_CREW_TYPE
                        || type == OrderScreen.SELECTING_ROUTE || type == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || type == OrderScreen.SELECTING_PRE_ORDER_TIME || type == OrderScreen.COMBINED_INFO
                        || type == OrderScreen.BONUS_SELECT || type == OrderScreen.INVOICE_AMOUNT) {
                    bottomPanel.getBottomSeparator().setAlpha(1.0f);
                    bottomPanel.getBottomSeparator().setVisibility(VISIBLE);
                    int defaultCornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimations.setHeight(bottomPanel.getBottomSeparator(), defaultCornerRadius);
                    if (defaultDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                        ViewAnimations.wrapContentHeight(commentAddressView);
                    }
                }
            }

            if (addressesEditor.isCrewAvailable() && !isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            }

            // A pre-order template with no crews available leaves the crew types container empty.
            if (!addressesEditor.isCrewAvailable() && isPreOrderTemplate) {
                draraRexContainer.removeAllViews();
            }

            if (!isViewInGroupById(R.id.bottom_view_container, bottomPanel)) {
                replaceViewInGroupById(R.id.bottom_view_container, bottomPanel);
            }

            bottomContainer.setVisibility(VISIBLE);
            draraRexView.setVisibility(VISIBLE);
            bottomPanel.setVisibility(VISIBLE);
            // The anchor is set and then read back. The main view is shown only if the animator
            // reports MAIN_POSITION as its anchor.
            BaseDragAnimator.Position mainPosition = BaseDragAnimator.Position.MAIN_POSITION;
            dragAnimator.setAnchorPosition(mainPosition);
            bottomPanel.markAnimationDone();
            bottomPanel.showAlert();
            if (dragAnimator.getAnchorPosition() == mainPosition) {
                showMainView(crewListView);
            }

            setMainContainerDraggingState(true);

            addressesEditor.setState(displayingType);
            if (listener != null) {
                listener.onMainScreenRestored();
                listener.onOrderStateReset();
                listener.setSaveRouteEnabled(OrderFacade.getInstance().isSaveRouteEnabled());
            }
            // Both drag-direction flags are cleared before the animator is put back into the
            // MAIN_SCREEN state.
            isDraggingUp = false;
            isDraggingDown = false;
            dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN);
            refreshDisplay();
        }

        if (draraRexView != null) {
            if (!RoutesState.getInstance().isEnabled()) {
                draraRexView.setNeedToFilterBuses(false);
            }
            draraRexView.showAlert();
        }

        // This block runs on every call, whether or not the animation branch ran. It restores the
        // button container at auction-view height and the separator at corner-radius height.
        if (JaldaToRepository.getInstance().canCreateBundle()) {
            if (draraRexView != null && draraRexContainer != null) {
                ViewAnimations.wrapContentHeight(draraRexView);
                ViewAnimations.wrapContentHeight(draraRexContainer);
                float auctionViewHeight = getContext().getResources().getDimension(R.dimen.auction_view_height);
                ViewAnimations.setHeight(bottomPanel.getButtonContainer(), (int) auctionViewHeight);
                float cornerRadius = getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                ViewAnimations.setHeight(bottomPanel.getBottomSeparator(), (int) cornerRadius);
                bottomPanel.getButtonContainer().setVisibility(VISIBLE);
                bottomPanel.getButtonContainer().setAlpha(1f);
                bottomPanel.getBottomSeparator().setVisibility(VISIBLE);
                bottomPanel.getBottomSeparator().setAlpha(1f);
            }
        }

        // When the animation branch ran, refreshDisplay has already been called once. It is called
        // again here after the bundle layout changes.
        refreshDisplay();
        updateCornerRadius();
        // Cleared on every call that reaches the end, including calls where animationRunning was
        // false.
        firstLaunch = false;
    }

    @Override
    public void refreshOrderSummary() {
        if (commentAddressView != null) {
            commentAddressView.showAlert();
        }
    }

    @Override
    public void onPaymentTypeTabClick() {
        // Acts only with a pre-order template and a tab view. Tapping the tab of the screen
        // already shown goes back to NOTHING_SELECTED instead of reselecting it.
        if (OrderFacade.getInstance().isPreOrderTemplateOn() && addressSearchView != null) {
            if (displayingType != OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().paymentOptionsPosition);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                showAlert();
            }
        }
    }

    public final void onOrderControllerClick(View view) {
        if (bottomPanelPresenter != null) {
            bottomPanelPresenter.onBackRequested();
        }
    }

    @Override
    public void onOptionsHidden() {
        // The invoice amount screen is shown only when a listener exists and allows invoices.
        if (listener != null && listener.isInvoiceAllowed()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            showAlert();
        }
    }

    @Override
    public void onOrderCommentConfirmed() {
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        showAlert();
    }

    public final void onOrderPanelClicked(View view) {
        if (workTypesListView != null) {
            workTypesListView.handleBack();
        }
    }

    /**
     * Only logs the analytics event, and only when prior orders are usable for the crew. It does
     * not change the shown screen.
     */
    public final void openPreOrderScreen() {
        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            AnalyticsManager.getInstance().logEventWithBundle("on_pre_order_open", new Bundle());
        }
    }

    @Override
    public void onPointSelected(PointFocus focus, String text) {
        if (listener != null) {
            listener.onPointSelected(focus, text);
        }
    }

    public final void initPanels() {
        firstPanel = new MainScreenTransitions();
        animationHelper = new CrewScreenTransitions();
        addressTransitions = new AddressScreenTransitions();
    }

    public final void onDialogClicked(View view) {
        if (bonusHolder != null) {
            bonusHolder.onBackRequested();
        }
    }

    /**
     * Sums the corner radius and the measured heights of the three containers. The crew container
     * counts as 0 when no crews are available. Example: 16 + 300 + 0 + 120 = 436.
     */
    public final void updateCornerRadius() {
        int defaultCornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int mainContainerHeight = ViewAnimations.measureHeight(mainContainer);
        int crewsTypesContainerHeight = addressesEditor.isCrewAvailable() ? ViewAnimations.measureHeight(draraRexContainer) : 0;
        int bottomViewContainerHeight = ViewAnimations.measureHeight(bottomViewContainer);
        subject.b(defaultCornerRadius + mainContainerHeight + crewsTypesContainerHeight + bottomViewContainerHeight);
    }

    @Override
    public void onResumed() {
        // The crew type cache is not refreshed while the buses group is active.
        if (!DraraRexManager.getInstance().isBusesGroup()) {
            DraraRexManager.getInstance().refreshCache();
        }
        if (addressSearchView != null) {
            addressSearchView.markAdapterStale();
            addressSearchView.showAlert();
            // Each resume resets the pager to the payment options page.
            addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().paymentOptionsPosition);
        }
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            showPreOrderSelectionView();
            if (commentAddressView != null) {
                commentAddressView.showAlert();
            }
        }
        if (listener != null) {
            listener.onResumed();
        }
    }

    @Override
    public void onCrewTypeSelected(CrewType type) {
        // Only crew types whose group properties are FRAME_PARTNER switch the screen here. Other
        // types and null are ignored by this callback.
        if (type != null && type.getCrewGroupProperties() != null
                && type.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            setDisplayingType(OrderScreen.FRAME_PARTNER);
            setNeedToUseAnimation(true);
            crewTypeView.setCrewType(type);
            showAlert();
            framePartnerSelected = true;
        }
    }

    @Override
    public void refreshCrewGroupDetails() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.reload();
            crewGroupDetailPager.showAlert();
        }
    }

    public final void initPreOrderView() {
        commentAddressView = new OrderSummaryView(getContext());
        commentAddressView.setListener(this);
    }

    public final void onCommentsClicked(View view) {
        if (addressPanel != null) {
            addressPanel.handleBack();
        }
    }

    public void showArrivalAddresses() {
        if (OrderFacade.getInstance().hasArrivalAddresses()) {
            if (comboAddressesView != null) {
                comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
                comboAddressesView.showAlert();
            }
        }
    }

    @Override
    public void onCloseClicked() {
        closeOpenedPanel();
    }

    @Override
    public void onRequirementsTabClick() {
        // Same toggle as onPaymentTypeTabClick, but for the requirements page.
        if (OrderFacade.getInstance().isPreOrderTemplateOn() && addressSearchView != null) {
            if (displayingType != OrderScreen.SELECTING_REQUIREMENTS) {
                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().requirementsPosition);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                showAlert();
            }
        }
    }

    @Override
    public void onAddStopClicked() {
        // Animation is enabled before the screen switch so that the switch to the
        // suggested-arrival screen is animated. The bottom panel then moves to
        // EDITING_ALL_ADDRESS.
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        showAlert();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onArrivalAddressesPressed();
        }
        bottomPanel.setDisplayingType(OrderState.EDITING_ALL_ADDRESS);
        bottomPanel.showAlert();
    }

    @Override
    public void onPreScreenHeightChanged(int height) {
        // The animator's target heights are updated even when no listener is set. Only the
        // container height and pre-screen position updates depend on a listener.
        dragAnimator.setTargetMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setMenuExpandedHeight(getMenuExpandedHeight());
        addressesEditor.setPreScreenHeight(height);
        if (listener != null) {
            if (displayingType == OrderScreen.PRE_SCREEN) {
                applyPreScreenHeight(height, mainContainer);
            }
            // Posted to the view's message queue so it runs after the current pass, with the new
            // height captured in the lambda.
            preScreenView.post(() -> updatePreScreenPosition(height));
        }
    }

    public final void initDragAnimator() {
        // The constructor receives bottomPanel and draraRexView as they are at this moment. Call
        // this after both are assigned.
        dragAnimator = new MainMenuDragAnimator(this, bottomPanel, draraRexView, getContext());
    }

    public final void openMainScreenCrews() {
        showDraraRexList();
        if (listener != null) {
            listener.setMapDisplayMode(MapDisplayMode.MAIN_SCREEN_CREWS);
            listener.onMainScreenRestored();
        }
    }

    /**
     * Records the expanded state in both the editor and the drag animator before padding is
     * applied.
     */
    public void setMainContainerPadding(boolean expanded, boolean withoutBottomPadding) {
        addressesEditor.setPanelExpanded(expanded);
        dragAnimator.setPanelExpanded(expanded);
        // Only the bottom padding changes: the octa_1_margin dimension when expanded, the system
        // bottom inset when collapsed, and 0 in either case when withoutBottomPadding is set.
        if (expanded) {
            bottomViewContainer.setPaddingRelative(bottomViewContainer.getPaddingStart(), bottomViewContainer.getPaddingTop(),
                    bottomViewContainer.getPaddingEnd(),
                    !withoutBottomPadding ? (int) getContext().getResources().getDimension(R.dimen.octa_1_margin) : 0);
        } else {
            bottomViewContainer.setPaddingRelative(bottomViewContainer.getPaddingStart(), bottomViewContainer.getPaddingTop(),
                    bottomViewContainer.getPaddingEnd(),
                    !withoutBottomPadding ? DisplayUtils.getBottomInset(getContext()) : 0);
        }
        if (crewTypeView != null) {
            crewTypeView.updateBottomPadding();
        }
    }
}
