package com.zenrenix.obsavan.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.mainmenu.MainMenuAnimator;
import app.routes.RoutesState;
import app.settings.AppSettings;
import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;
import app.ui.base.SwipeDetector;

import java.util.List;

import menu.AddressesEditorView;
import menu.CommentView;
import menu.CrewWebView;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;

/**
 * Hosts the bottom order menu. It is the listener for every panel it can show and switches between
 * them with the three transition groups below. Each transition returns a
 * ViewPropertyTween.Listener, so none of its work runs until the tween invokes it.
 */
public class MainMenuView extends BaseCustomView implements
        MainMenuAddressesView.AddressMenuListener,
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
        MainMenuTabsView.TabListener, RequirementAdditionalView.RequirementListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialView.Listener,
        JaldaToAttrsView.OnSelectRequestListener,
        CrewWebView.Listener,
        SetTimeView.TimeListener,
        SelectCrewListView.SelectCrewListener,
        MenuBonusView.BonusChangeListener,
        PromoCodeMenuView.PromoCodeMenuListener,
        MainMenuListener,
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

    public CrewWebView crewTypeView;
    public float dragOffset;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isDragging;
    public MainMenuView2 addressSearchView;
    public MainMenuTabsView commentAddressView;
    public RequirementAdditionalView preOrderView;
    public MenuCommentView commentView;
    public PhoneToDialView phoneToDialView;
    public MenuTrackListView trackListView;
    public PromoCodeMenuView addressPanelView;
    public MenuBonusView bonusView;
    public MenuPreScreenView preScreenView;
    public TabLayout tabLayout;
    public boolean isExpanded;
    public MenuComboAddressesView comboAddressesView;
    public View indicatorView;
    public RequestAmountView paymentOptionsView;
    public AuctionAmountView auctionView;
    public StopsMenuView busSelectedView;
    public StopDetailView orderView;
    public CombinedOrderInfoView dralaRixView;
    public SwipeDetector dragDetector;
    public MainMenuDragAnimator dragAnimator;
    public MainMenuPresenter presenter;
    public RoutesState routesState;
    public OrderScreen displayingType;
    public MainMenuAnimator menuAnimator;
    public OrderScreen nextDisplayingType;
    public MenuStateHandler menuStateHandler;
    public OrderScreen defaultDisplayingType;
    public MenuEventHandler menuEventHandler;
    public ViewGroup mainViewContainer;
    public MainScreenTransitions mainScreenTransitions;
    public AddressScreenTransitions addressTransitions;
    public ViewGroup draraRexViewContainer;
    public CrewScreenTransitions crewScreenTransitions;
    public InterceptableFrameLayout mainContainer;
    public boolean hasFocus;
    public ViewGroup topViewContainer;
    public ViewGroup bottomViewContainer;
    public MainMenuAddressesView crewListView;
    public MainMenuTabsAndButtonView bottomPanel;
    public SelectCrewListView orderHolder;
    public boolean additionalVisible;
    public SwipeDetector.SwipeDirection dragDirection;
    public CommentView bottomPanelPresenter;
    public JaldaToRequestView addressesView;
    public JaldaToListView addressesView2;
    public WorkTypesListView addressView2;
    public JaldaToAttrsView bonusHolder;
    public AddressesEditorView addressesEditor;
    public SetTimeView addressPanel;
    public RequirementsView deliveryView;
    public final gn.a_2 disposables = new gn.a_2();
    public final eo.a_2 subject = eo.a_2.s0();
    // Starts at -1, which is outside any list index, until a value is stored.
    public int savedFirstIndex = -1;
    // Starts at -1, which is outside any tab index, so no tab counts as selected at first.
    public int lastSelectedTab = -1;
    // Holds -1 until a padding value is stored.
    public int bottomPadding = -1;
    public boolean isFirstLayoutPass = true;
    public boolean addressesEditOpen = true;
    public boolean isBottomVisible = true;

    /** Start actions of the transitions between the main menu screens. */
    public class MainScreenTransitions {

        public MainScreenTransitions() {}

        /**
         * Options screen. Dragging is switched off while it is shown.
         */
        public final ViewPropertyTween.Listener showOptions() {
            return () -> {
                MainMenuView.attachOptionsView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessOptionsView(MainMenuView.this));
                // Panel screens pin the drag anchor to TOP_POSITION and then reselect the drag
                // target, because the view in main_view_container has just changed.
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                MainMenuView.this.setMainContainerDraggingState(false);
                // The options view reloads only when the reload flag is set. Otherwise it keeps
                // its previous content.
                if (MainMenuView.accessOptionsNeedReload(MainMenuView.this)) {
                    MainMenuView.accessOptionsView(MainMenuView.this).reload();
                }
                MainMenuView.accessMainContainer(MainMenuView.this).resetLayoutState();
                // The opening flag is cleared last, so it stays set until the options screen is
                // fully attached and configured.
                MainMenuView.accessSetOptionsOpening(MainMenuView.this, false);
            };
        }

        /**
         * This is the only transition here that turns combined-info mode and aggregators on.
         * Auction, invoice, stops list, main and addresses all turn them back off.
         */
        public final ViewPropertyTween.Listener showCombinedInfo() {
            return () -> {
                MainMenuView.attachCombinedInfoView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessCombinedInfoView(MainMenuView.this));
                MainMenuView.accessSetDisplayingType(MainMenuView.this, OrderScreen.COMBINED_INFO);
                MainMenuView.accessSetCombinedInfoMode(MainMenuView.this, true);
                MainMenuView.accessSetShowAggregators(MainMenuView.this, true);
                MainMenuView.accessCombinedInfoView(MainMenuView.this).setActive(true);
                MainMenuView.accessCombinedInfoView(MainMenuView.this).refreshInfo();
            };
        }

        /**
         * Bonus screen. The pager indicator is hidden, the screen open is reported to analytics,
         * dragging is switched off, and the opening flag is cleared last.
         */
        public final ViewPropertyTween.Listener showBonus() {
            return () -> {
                MainMenuView.attachBonusView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessBonusView(MainMenuView.this));
                MainMenuView.accessBonusView(MainMenuView.this).onShown();
                MainMenuView.this.setIndicatorVisibility(View.GONE);
                AnalyticsManager.getInstance().trackBonusScreenOpen();
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                MainMenuView.this.setMainContainerDraggingState(false);
                MainMenuView.accessSetBonusOpening(MainMenuView.this, false);
            };
        }

        /**
         * Generic start action for any view. It sets no displaying type, dragging state or opening
         * flag. It only attaches the view and rebinds dragging to it.
         */
        public final ViewPropertyTween.Listener showView(View view) {
            return () -> {
                MainMenuView.attachCustomView(MainMenuView.this, R.id.main_view_container, view);
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }

        public final ViewPropertyTween.Listener showComment() {
            return () -> {
                MainMenuView.attachCommentView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessCommentView(MainMenuView.this));
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }

        public final ViewPropertyTween.Listener showPhone() {
            return () -> {
                MainMenuView.attachPhoneView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessPhoneView(MainMenuView.this));
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }

        public final ViewPropertyTween.Listener showSelectCrew() {
            return () -> {
                // The work mode is set before the view is attached, so the list is already in the
                // right mode when it appears. Special-order mode selects SPECIAL_ORDERS and every
                // other case selects SIMPLE_ORDERS.
                MainMenuView.accessSelectCrewListView(MainMenuView.this).setWorkMode(MainMenuView.accessSpecialOrderMode(MainMenuView.this) ? SelectCrewListView.WorkMode.SPECIAL_ORDERS : SelectCrewListView.WorkMode.SIMPLE_ORDERS);
                MainMenuView.attachSelectCrewView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessSelectCrewListView(MainMenuView.this));
                AnalyticsManager.getInstance().logEventWithBundle("on_main_select_crew_screen_open", new Bundle());
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }

        public final ViewPropertyTween.Listener showCrewDetails() {
            return () -> {
                // Preparation runs first because the detail view is read afterwards and may be
                // either the pager variant or another BaseCustomView.
                MainMenuView.prepareCrewDetails(MainMenuView.this, MainMenuView.this);
                BaseCustomView detailView = MainMenuView.accessCrewDetailView(MainMenuView.this);
                MainMenuView.attachCrewDetailView(MainMenuView.this, R.id.main_view_container, detailView);
                // The pager indicator is bound only when the detail view is a
                // CrewGroupDetailInfoPagerView.
                if (detailView instanceof CrewGroupDetailInfoPagerView) {
                    MainMenuView.accessBindPagerIndicator(MainMenuView.this);
                }
                // A panel collapsed to BOTTOM_POSITION stays there. Any other anchor moves to
                // MAIN_POSITION. The same rule is used by the main, addresses, stops list and
                // route screens.
                if (MainMenuView.accessDragAnimator(MainMenuView.this).getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }

        /**
         * Return to the main screen. Screen state is reset before the screen is prepared, so the
         * preparation works from the reset state.
         */
        public final ViewPropertyTween.Listener showMainScreen() {
            return () -> {
                MainMenuView.this.resetScreenState();
                MainMenuView.prepareMainScreen(MainMenuView.this, MainMenuView.this);
                if (MainMenuView.accessDragAnimator(MainMenuView.this).getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                // Route, crew visibility and camera are updated only when a map view is present.
                if (MainMenuView.accessMapView(MainMenuView.this) != null) {
                    MainMenuView.accessMapView(MainMenuView.this).resetRoute();
                    MainMenuView.accessMapView(MainMenuView.this).setCrewsVisible(true);
                    MainMenuView.accessMapView(MainMenuView.this).updateCamera();
                }
                MainMenuView.accessSetCombinedInfoMode(MainMenuView.this, false);
                MainMenuView.accessSetShowAggregators(MainMenuView.this, false);
                // In the buses group the bottom and main containers keep their heights. Otherwise
                // both are wrapped to their content.
                if (!DraraRexManager.getInstance().isBusesGroup()) {
                    ViewAnimations.wrapContentHeight(MainMenuView.accessBottomContainer(MainMenuView.this));
                    ViewAnimations.wrapContentHeight(MainMenuView.accessMainContainer(MainMenuView.this));
                }
                // The drag animator is switched to MAIN_SCREEN before the relayout below is
                // posted.
                MainMenuView.accessDragAnimator(MainMenuView.this).updateState(BaseDragAnimator.State.MAIN_SCREEN);
                // Layout and invalidate are posted, so they run on a later pass after the height
                // changes above have been applied.
                MainMenuView.accessMainContainer(MainMenuView.this).post(() -> {
                    MainMenuView.accessMainContainer(MainMenuView.this).requestLayout();
                    MainMenuView.accessMainContainer(MainMenuView.this).invalidate();
                });
                // Crew-type panel heights are wrapped only when the panel is not hidden in
                // settings.
                if (!AppSettings.getInstance().isDraraRexPanelHidden()) {
                    ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexContainer(MainMenuView.this));
                    ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexView(MainMenuView.this));
                }
                MainMenuView.this.refreshDisplay();
                DraraRexManager.getInstance().setCrewTypeSelected(true);
                // The map mode is chosen in order. With nothing selected it becomes
                // MAIN_SCREEN_CREWS. In pre-screen mode it becomes PRE_SCREEN_CREWS. Otherwise the
                // current map mode is left unchanged.
                if (MainMenuView.this.isNothingSelectedWithOrder()) {
                    MainMenuView.accessMapView(MainMenuView.this).setDisplayMode(MapDisplayMode.MAIN_SCREEN_CREWS);
                } else if (MainMenuView.this.isPreScreenMode()) {
                    MainMenuView.accessMapView(MainMenuView.this).setDisplayMode(MapDisplayMode.PRE_SCREEN_CREWS);
                }
            };
        }

        /**
         * Shows the crew pager at the given page. The page is selected only after the pager is
         * attached.
         */
        public final ViewPropertyTween.Listener selectPage(OrderScreen type, int page) {
            return () -> {
                MainMenuView.attachCrewPager(MainMenuView.this, R.id.main_view_container, MainMenuView.accessCrewPager(MainMenuView.this));
                MainMenuView.accessCrewPager(MainMenuView.this).setSelectedPage(page);
                // Pre-screen mode is cleared and the pages refreshed once. A later call in the
                // same session skips the refresh.
                if (MainMenuView.accessPreScreenMode(MainMenuView.this)) {
                    MainMenuView.accessSetPreScreenMode(MainMenuView.this, false);
                    MainMenuView.accessCrewPager(MainMenuView.this).refreshPages();
                }
                // The crew-types container is emptied and then wrapped to its content, so it
                // collapses while the pager is shown.
                MainMenuView.clearContainer(MainMenuView.this, R.id.crew_types_view_container);
                ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexContainer(MainMenuView.this));
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                // Only SELECTING_REQUIREMENTS and SELECTING_PAYMENT_OPTIONS trigger a follow-up
                // selection. Any other type just shows the page.
                if (type == OrderScreen.SELECTING_REQUIREMENTS) {
                    MainMenuView.accessSelectRequirements(MainMenuView.this);
                } else if (type == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                    MainMenuView.accessSelectPaymentOptions(MainMenuView.this);
                }
            };
        }

        /**
         * Auction screen. It only attaches the view, records AUCTION as the displaying type and
         * turns off combined-info mode and aggregators. The drag anchor is not touched.
         */
        public final ViewPropertyTween.Listener showAuction() {
            return () -> {
                MainMenuView.attachAuctionView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessAuctionView(MainMenuView.this));
                MainMenuView.accessSetDisplayingType(MainMenuView.this, OrderScreen.AUCTION);
                MainMenuView.accessSetCombinedInfoMode(MainMenuView.this, false);
                MainMenuView.accessSetShowAggregators(MainMenuView.this, false);
            };
        }

        /**
         * Everything here depends on the map view. Without a map nothing changes, and that
         * includes the crew-type selected flag.
         */
        public final ViewPropertyTween.Listener showStopsBusesAddresses() {
            return () -> {
                if (MainMenuView.accessMapView(MainMenuView.this) != null) {
                    MainMenuView.accessMapView(MainMenuView.this).setCrewsVisible(false);
                    DraraRexManager.getInstance().setCrewTypeSelected(true);
                    MainMenuView.accessMapView(MainMenuView.this).setDisplayMode(MapDisplayMode.STOPS_BUSES_ADDRESSES);
                    ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexContainer(MainMenuView.this));
                    ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexView(MainMenuView.this));
                }
            };
        }

        /**
         * Invoice screen. It follows the same pattern as the auction screen, with INVOICE_AMOUNT
         * as the displaying type.
         */
        public final ViewPropertyTween.Listener showInvoiceAmount() {
            return () -> {
                MainMenuView.attachInvoiceView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessInvoiceView(MainMenuView.this));
                MainMenuView.accessSetDisplayingType(MainMenuView.this, OrderScreen.INVOICE_AMOUNT);
                MainMenuView.accessSetCombinedInfoMode(MainMenuView.this, false);
                MainMenuView.accessSetShowAggregators(MainMenuView.this, false);
            };
        }

        /**
         * The load flag is cleared only after the route transport view is attached and dragging is
         * switched off.
         */
        public final ViewPropertyTween.Listener showRouteTransport() {
            return () -> {
                MainMenuView.attachRouteTransportView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessRouteTransportView(MainMenuView.this));
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                MainMenuView.this.setMainContainerDraggingState(false);
                MainMenuView.this.setNeedToLoadRouteTransport(false);
            };
        }

        public final ViewPropertyTween.Listener showStopsList() {
            return () -> {
                // The route is read from the route view when the tween starts. It is handed to the
                // list before the list is attached.
                MainMenuView.accessStopsListView(MainMenuView.this).setRoute(MainMenuView.accessRouteView(MainMenuView.this).getCurrentRoute());
                MainMenuView.attachStopsListView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessStopsListView(MainMenuView.this));
                MainMenuView.accessSetDisplayingType(MainMenuView.this, OrderScreen.SHOW_STOPS_LIST);
                MainMenuView.accessSetCombinedInfoMode(MainMenuView.this, false);
                MainMenuView.accessSetShowAggregators(MainMenuView.this, false);
                // Only the anchor is adjusted here. The drag target is not reselected for the
                // stops list.
                if (MainMenuView.accessDragAnimator(MainMenuView.this).getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
            };
        }

        /**
         * Same as the stops-buses-addresses start action, except that the map display mode is left
         * unchanged. Without a map view nothing happens.
         */
        public final ViewPropertyTween.Listener showMapPanels() {
            return () -> {
                if (MainMenuView.accessMapView(MainMenuView.this) != null) {
                    MainMenuView.accessMapView(MainMenuView.this).setCrewsVisible(false);
                    DraraRexManager.getInstance().setCrewTypeSelected(true);
                    ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexContainer(MainMenuView.this));
                    ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexView(MainMenuView.this));
                }
            };
        }

        /**
         * The route screen is prepared before its view is attached, and the pager indicator is
         * bound after attaching.
         */
        public final ViewPropertyTween.Listener showRoute() {
            return () -> {
                MainMenuView.prepareRouteScreen(MainMenuView.this, MainMenuView.this);
                MainMenuView.attachRouteView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessRouteView(MainMenuView.this));
                MainMenuView.accessBindPagerIndicator(MainMenuView.this);
                if (MainMenuView.accessDragAnimator(MainMenuView.this).getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }
    }

    // Start actions for the address-entry screens.
    public class AddressScreenTransitions {

        public AddressScreenTransitions() {}

        /**
         * Screen state is reset before the addresses screen is prepared. This is the same order as
         * the main screen.
         */
        public final ViewPropertyTween.Listener showAddresses() {
            return () -> {
                MainMenuView.this.resetScreenState();
                MainMenuView.prepareAddressesScreen(MainMenuView.this, MainMenuView.this);
                if (MainMenuView.accessDragAnimator(MainMenuView.this).getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                MainMenuView.attachAddressesView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessAddressesView(MainMenuView.this));
                // The crew-types view is attached only when the order editor has crew types.
                // Otherwise its container keeps whatever it already holds.
                if (MainMenuView.accessOrderEditor(MainMenuView.this).hasDraraRex()) {
                    MainMenuView.attachDraraRexView(MainMenuView.this, R.id.crew_types_view_container, MainMenuView.accessDraraRexView(MainMenuView.this));
                }
                MainMenuView.accessSetCombinedInfoMode(MainMenuView.this, false);
                MainMenuView.accessSetShowAggregators(MainMenuView.this, false);
                if (MainMenuView.accessMapView(MainMenuView.this) != null) {
                    MainMenuView.accessMapView(MainMenuView.this).setCrewsVisible(true);
                    MainMenuView.accessMapView(MainMenuView.this).updateCamera();
                }
                // As on the main screen, the containers are wrapped to their content except in the
                // buses group.
                if (!DraraRexManager.getInstance().isBusesGroup()) {
                    ViewAnimations.wrapContentHeight(MainMenuView.accessBottomContainer(MainMenuView.this));
                    ViewAnimations.wrapContentHeight(MainMenuView.accessMainContainer(MainMenuView.this));
                }
                MainMenuView.this.refreshDisplay();
                // The drag state is set last, after refreshDisplay. The main screen sets it before
                // its posted relayout.
                MainMenuView.accessDragAnimator(MainMenuView.this).updateState(BaseDragAnimator.State.MAIN_SCREEN);
            };
        }

        /**
         * Address-screen variant of selectPage. The main container is wrapped as well as the
         * crew-types container. The top panel is told it is shown only after both heights are
         * wrapped.
         */
        public final ViewPropertyTween.Listener selectAddressPage(OrderScreen type, int page) {
            return () -> {
                MainMenuView.attachAddressCrewPager(MainMenuView.this, R.id.main_view_container, MainMenuView.accessCrewPager(MainMenuView.this));
                MainMenuView.accessCrewPager(MainMenuView.this).setSelectedPage(page);
                ViewAnimations.wrapContentHeight(MainMenuView.accessDraraRexContainer(MainMenuView.this));
                ViewAnimations.wrapContentHeight(MainMenuView.accessMainContainer(MainMenuView.this));
                MainMenuView.accessTopPanelView(MainMenuView.this).onShown();
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                // Only these two types trigger a follow-up selection. Any other type just shows
                // the page.
                if (type == OrderScreen.SELECTING_REQUIREMENTS) {
                    MainMenuView.accessSelectRequirements(MainMenuView.this);
                } else if (type == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                    MainMenuView.accessSelectPaymentOptions(MainMenuView.this);
                }
            };
        }
    }

    // Start actions for the crew-type, work-type, special-transport and time screens.
    public class CrewScreenTransitions {

        public CrewScreenTransitions() {}

        public final ViewPropertyTween.Listener showCrewTypeSelect() {
            return () -> {
                MainMenuView.attachCrewTypeSelectView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessCrewTypeSelectView(MainMenuView.this));
                MainMenuView.accessBindPagerIndicator(MainMenuView.this);
                List<?> list = DraraRexManager.getInstance().getCrewTypeList(false);
                // The indicator is shown only when there are at least two crew types. A null list
                // or a list of 1 hides it, and a list of 2 shows it.
                MainMenuView.this.setIndicatorVisibility(list == null || list.size() <= 1 ? View.GONE : View.VISIBLE);
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }

        public final ViewPropertyTween.Listener showWorkTypes() {
            return () -> {
                MainMenuView.attachWorkTypesView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessWorkTypesView(MainMenuView.this));
                // The pager indicator is reset and hidden, because the work-types list has no
                // pages to indicate.
                MainMenuView.accessResetPagerIndicator(MainMenuView.this);
                MainMenuView.this.setIndicatorVisibility(View.GONE);
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }

        public final ViewPropertyTween.Listener showJaldaTo() {
            return () -> {
                MainMenuView.attachJaldaToView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessJaldaToView(MainMenuView.this));
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
                // The opening flag is cleared only after the view is attached and dragging is
                // rebound to it.
                MainMenuView.accessSetJaldaToOpening(MainMenuView.this, false);
            };
        }

        public final ViewPropertyTween.Listener showTime() {
            return () -> {
                MainMenuView.attachTimeView(MainMenuView.this, R.id.main_view_container, MainMenuView.accessTimeView(MainMenuView.this));
                MainMenuView.accessDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.accessDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.accessDragTarget(MainMenuView.this));
            };
        }
    }
}
