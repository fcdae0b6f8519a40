package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;

import java.util.Queue;

import menu.CommentView;
import menu.CrewWebView;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToPanel;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;

import app.routes.RoutesState;

import settings.AppSettings;

import signals.SignalSubject;

import subscriptions.SubscriptionGroup;

import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;

/**
 * Host of the order menu. It implements the callback interfaces of its child views and panels so
 * they can report back here, and it tracks the current, previous and next order screens.
 */
public class MainMenuView extends BaseCustomView implements MainMenuAddressesView.AddressMenuListener,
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
        MainMenuCallbacks,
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
    public float panelOffset;
    public CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    public MainMenuView2 mainMenuView2;
    public MainMenuTabsView mainMenuTabsView;
    public RequirementAdditionalView requirementAdditionalView;
    public MenuCommentView menuCommentView;
    public PhoneToDialView phoneToDialView;
    public MenuTrackListView menuTrackListView;
    public PromoCodeMenuView promoCodeMenuView;
    public MenuBonusView menuBonusView;
    public MenuPreScreenView menuPreScreenView;
    public TabLayout tabLayout;
    public MainMenuListener listener;
    public OrderScreen currentScreen;
    public OrderScreen previousScreen;
    public OrderScreen nextScreen;
    public ViewGroup mainViewContainer;
    public InterceptableFrameLayout rootLayout;
    public ViewGroup draraRexViewContainer;
    public ViewGroup bottomViewContainer;
    public MainMenuAddressesView addressesView;
    public MainMenuTabsAndButtonView tabsAndButtonView;
    public SelectCrewListView selectCrewListView;
    public MenuSelectCrewTypeView selectCrewTypeView;
    public SimpleJaldaToRequestView simpleJaldaToRequestView;
    public CommentView commentView;
    public JaldaToRequestView jaldaToRequestView;
    public JaldaToListView jaldaToListView;
    public WorkTypesListView workTypesListView;
    public JaldaToAttrsView jaldaToAttrsView;
    public JaldaToPanel jaldaToPanel;
    public SetTimeView setTimeView;
    public RequirementsView requirementsView;
    public final SubscriptionGroup disposables = new SubscriptionGroup();
    public final SignalSubject subject = SignalSubject.create();

    // Steps run by the transition queues while switching between crew types, buses and the bottom panel.
    public class DraraRexTransitions {

        /**
         * Visibility 0 is View.VISIBLE and 8 is View.GONE. The tabs are shown with the footer
         * enabled and the additional group is removed from layout before both containers are
         * restored.
         */
        public final void showTabsAndRestoreContainers() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setVisibility(0);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setFooterEnabled(true);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(8);
            MainMenuView.restoreMainContainer(MainMenuView.this, R.id.main_view_container);
            MainMenuView.restoreDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
        }

        /**
         * Collapsing gives the tabs their background, stops the tab animation, marks the menu to
         * use animation and hides the tariff button.
         */
        public final void collapseDraraRex() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setTabsBackground(true);
            MainMenuView.collapseDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            ViewAnimations.stopAnimation(MainMenuView.getTabsView(MainMenuView.this));
            MainMenuView.this.setNeedToUseAnimation(true);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setSelectTariffButtonVisible(false);
        }

        public final void refreshTransitionHelper() {
            MainMenuView.getTransitionHelper(MainMenuView.this).refresh();
        }

        public final void prepareDraraRexAndBottom() {
            MainMenuView.prepareDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            MainMenuView.prepareBottomContainer(MainMenuView.this, R.id.bottom_view_container);
        }

        /**
         * INVISIBLE keeps the divider's space, so the crew type layout does not shift.
         */
        public final void hideCrewTypeTopDivider() {
            MainMenuView.getSelectCrewTypeView(MainMenuView.this).getTopDivider().setVisibility(4);
        }

        public final void showBuses() {
            // The routes flag is read once here so the track clearing and the map display mode
            // below use the same value. The stops check further down reads the flag again.
            boolean routesEnabled = RoutesState.getInstance().isEnabled();
            MainMenuView.showMainContainerForBuses(MainMenuView.this, R.id.main_view_container);
            ViewAnimations.stopAnimation(MainMenuView.getRootLayout(MainMenuView.this));
            // The menu state is refreshed early only when leaving crew type selection. It is
            // refreshed again unconditionally once the views are attached and visible.
            if (MainMenuView.getCurrentScreen(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                MainMenuView.refreshMenuState(MainMenuView.this);
            }
            MainMenuView.prepareBusesMode(MainMenuView.this);
            if (!MainMenuView.isSelectCrewTypeAttached(MainMenuView.this, R.id.crew_types_view_container,
                    MainMenuView.getSelectCrewTypeView(MainMenuView.this))) {
                MainMenuView.attachSelectCrewType(MainMenuView.this, R.id.crew_types_view_container,
                        MainMenuView.getSelectCrewTypeView(MainMenuView.this));
            }
            if (!MainMenuView.isTabsAndButtonAttachedForBuses(MainMenuView.this, R.id.bottom_view_container,
                    MainMenuView.getTabsAndButtonView(MainMenuView.this))) {
                // The additional group is hidden before the tabs view is attached for buses.
                MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(8);
                MainMenuView.attachTabsAndButtonForBuses(MainMenuView.this, R.id.bottom_view_container,
                        MainMenuView.getTabsAndButtonView(MainMenuView.this));
            }
            MainMenuView.getAuxiliaryView(MainMenuView.this).setVisibility(8);
            if (MainMenuView.getListener(MainMenuView.this) != null) {
                MainMenuView.getListener(MainMenuView.this).onMenuReset();
            }
            // The uncreated order is always reset, but its track is cleared only when routes are
            // disabled. With routes enabled, the track survives the switch to buses.
            OrderFacade.getInstance().resetUncreatedOrder();
            if (!routesEnabled) {
                OrderFacade.getInstance().clearUncreatedTrack();
            }
            if (MainMenuView.getListener(MainMenuView.this) != null) {
                MainMenuView.getListener(MainMenuView.this).onMenuReset();
                MainMenuView.getListener(MainMenuView.this).setOrderCreateMode(false);
                // With routes enabled the map shows stops, buses and addresses. Otherwise it shows
                // crews on the main screen.
                if (routesEnabled) {
                    MainMenuView.getListener(MainMenuView.this).setMapDisplayMode(MapDisplayMode.STOPS_BUSES_ADDRESSES);
                } else {
                    MainMenuView.getListener(MainMenuView.this).setMapDisplayMode(MapDisplayMode.MAIN_SCREEN_CREWS);
                }
            }
            // Only made visible if it is not already visible (0 is View.VISIBLE), so an already
            // shown view is left untouched.
            if (MainMenuView.getSelectCrewTypeView(MainMenuView.this).getVisibility() != 0) {
                MainMenuView.getSelectCrewTypeView(MainMenuView.this).setVisibility(0);
            }
            ViewAnimations.stopAnimation(MainMenuView.getHeaderView(MainMenuView.this));
            ViewAnimations.stopAnimation(MainMenuView.getSelectCrewTypeView(MainMenuView.this));
            MainMenuView.refreshMenuState(MainMenuView.this);
            // Stops are shown and the camera is moved only when the map is initialized, routes are
            // enabled at this point and a listener is present.
            if (MainMenuView.isMapInitialized(MainMenuView.this) && RoutesState.getInstance().isEnabled()
                    && MainMenuView.getListener(MainMenuView.this) != null) {
                MainMenuView.getListener(MainMenuView.this).showStops();
                MainMenuView.getListener(MainMenuView.this).updateStopsCamera();
            }
            // The buses flag is set before the BUS selection is reported, so it is already true
            // when the listener is told.
            MainMenuView.setBusesShown(MainMenuView.this, true);
            if (MainMenuView.getListener(MainMenuView.this) != null) {
                MainMenuView.getListener(MainMenuView.this).setDraraRexSelection(DraraRexSwitch.Selection.BUS);
            }
        }

        /**
         * Visibility 4 is View.INVISIBLE. Unlike GONE, it keeps the views' layout space while they
         * are hidden.
         */
        public final void hideTabsAndMenu() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setVisibility(4);
            MainMenuView.getMainMenuView2(MainMenuView.this).setVisibility(4);
            MainMenuView.hideMainContainer(MainMenuView.this, R.id.main_view_container);
        }

        /**
         * Running animations are stopped before alpha and visibility are forced, so every panel
         * ends fully opaque and visible whatever point a fade had reached.
         */
        public final void showAllPanels() {
            MainMenuView.showBottomContainer(MainMenuView.this, R.id.bottom_view_container);
            MainMenuView.showDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            ViewAnimations.stopAnimation(MainMenuView.getTabsView(MainMenuView.this));
            ViewAnimations.stopAnimation(MainMenuView.getContentContainer(MainMenuView.this));
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setAlpha(1.0F);
            MainMenuView.getMainMenuView2(MainMenuView.this).setAlpha(1.0F);
            MainMenuView.getSelectCrewTypeView(MainMenuView.this).setAlpha(1.0F);
            MainMenuView.getAddressesView(MainMenuView.this).setAlpha(1.0F);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setVisibility(0);
            MainMenuView.getMainMenuView2(MainMenuView.this).setVisibility(0);
            MainMenuView.getSelectCrewTypeView(MainMenuView.this).setVisibility(0);
            MainMenuView.getAddressesView(MainMenuView.this).setVisibility(0);
            MainMenuView.getCombinedOrderInfoView(MainMenuView.this).setVisibility(0);
        }

        public final void resetDraraRexAndBottom() {
            MainMenuView.resetDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            MainMenuView.resetBottomContainer(MainMenuView.this, R.id.bottom_view_container);
        }

        /**
         * Crew types shrink only when the order allows collapsing. Otherwise the container and the
         * tab animation are left as they are.
         */
        public final void shrinkDraraRexIfNeeded() {
            if (OrderFacade.getInstance().isDraraRexCollapsible()) {
                MainMenuView.shrinkDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
                ViewAnimations.stopAnimation(MainMenuView.getTabsView(MainMenuView.this));
            }
        }

        public final void expandDraraRexAndBottom() {
            MainMenuView.expandDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            MainMenuView.expandBottomContainer(MainMenuView.this, R.id.bottom_view_container);
        }

        /**
         * The bottom container keeps its content while an order is in progress.
         */
        public final void clearBottomIfNoOrder() {
            if (!MainMenuView.getMenuStateController(MainMenuView.this).hasOrderInProgress()) {
                MainMenuView.clearBottomContainer(MainMenuView.this, R.id.bottom_view_container);
            }
        }

        public final void showTabsWithSeparator() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getBottomSeparator().setVisibility(0);
            MainMenuView.revealDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            if (MainMenuView.getMenuStateController(MainMenuView.this).hasOrderInProgress()) {
                // The tabs are attached to the bottom container only with an order in progress and
                // only if they are not already there. The additional group is hidden in every
                // case.
                if (!MainMenuView.isTabsAndButtonAttached(MainMenuView.this, R.id.bottom_view_container,
                        MainMenuView.getTabsAndButtonView(MainMenuView.this))) {
                    MainMenuView.attachTabsAndButton(MainMenuView.this, R.id.bottom_view_container,
                            MainMenuView.getTabsAndButtonView(MainMenuView.this));
                }
            }
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(8);
        }

        /**
         * The tabs are reset and the footer enabled before the reset is finished.
         */
        public final void resetTabsAndState() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).resetTabs();
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setFooterEnabled(true);
            MainMenuView.finishTabsReset(MainMenuView.this);
        }
    }

    // Opens the special transport screens and holds the steps their transition queues run.
    public class JaldaToTransitions {

        public JaldaToTransitions() {}

        /**
         * The main container is switched to special transport before the adding step is finished.
         */
        public final void onAddingJaldaTo() {
            MainMenuView.showMainContainerForJaldaTo(MainMenuView.this, R.id.main_view_container);
            MainMenuView.finishAddingJaldaTo(MainMenuView.this);
        }

        /**
         * After the panel is added, the additional button and its group are hidden. They are shown
         * again only when available transport is selected.
         */
        public final void afterAddingJaldaTo() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setAdditionalButtonVisible(false);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(8);
        }

        public final void beforeSelectingWorkTime() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).resetTabs();
        }

        public final void onSelectingWorkTime() {
            MainMenuView.showMainContainerForWorkTime(MainMenuView.this, R.id.main_view_container);
        }

        public final void afterSelectingWorkTime() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setAdditionalButtonVisible(false);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(8);
        }

        public final void beforeSelectingAvailableTransport() {
            // The group is prepared for a fade-in before it becomes visible.
            ViewAnimations.prepareFadeIn(MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup());
            ViewAnimations.stopAnimation(MainMenuView.getContentContainer(MainMenuView.this));
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(0);
        }

        public final void onSelectingAvailableTransport() {
            MainMenuView.showMainContainerForAvailableTransport(MainMenuView.this, R.id.main_view_container);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setAdditionalButtonVisible(true);
            // Alpha is forced to 1 so the group is fully opaque here, whatever the fade reached.
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setAlpha(1.0F);
            // The footer stays disabled while transport is being picked. onAddingEntrance,
            // onSelectingJaldaToOptions and the crew types transitions enable it again.
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setFooterEnabled(false);
        }

        public final void onAddingEntrance() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setVisibility(0);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setFooterEnabled(true);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(8);
            MainMenuView.restoreMainContainerAfterEntrance(MainMenuView.this, R.id.main_view_container);
            MainMenuView.restoreDraraRexContainerAfterEntrance(MainMenuView.this, R.id.crew_types_view_container);
        }

        public final void showJaldaToAttrs() {
            // Running transitions are stopped and the menu state refreshed before the attachment
            // check, so the check sees the settled state.
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            if (!MainMenuView.isJaldaToAttrsAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getJaldaToAttrsView(MainMenuView.this))) {
                MainMenuView.attachJaldaToAttrs(MainMenuView.this, R.id.main_view_container,
                        MainMenuView.getJaldaToAttrsView(MainMenuView.this));
                // The drag animator is anchored at the top and targeted at the root layout only on
                // first attach. A repeated call leaves the current drag position alone.
                MainMenuView.getDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.getDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.getRootLayout(MainMenuView.this));
            }
        }

        public final void showWorkTimeSelection() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            // The queued transition runs only when the time view is not yet attached and animation
            // is wanted for work time.
            if (!MainMenuView.isSetTimeViewAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getSetTimeView(MainMenuView.this))
                    && MainMenuView.shouldAnimateWorkTime(MainMenuView.this)) {
                MainMenuView.stopRunningTransitions(MainMenuView.this);
                MainMenuView.refreshMenuState(MainMenuView.this);
                MainMenuView.bindSetTimeListener(MainMenuView.this, MainMenuView.this);
                Queue queue = MainMenuView.getMenuStateController(MainMenuView.this).buildExitQueue();
                JaldaToTransitions transitions = this;
                // The before step resets the tabs, the on step shows the main container for work
                // time, and the after step hides the additional button and group.
                Queue queue1 = MainMenuView.getMenuStateController(MainMenuView.this)
                        .buildQueueForState(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                                () -> transitions.beforeSelectingWorkTime(),
                                () -> transitions.onSelectingWorkTime(),
                                () -> transitions.afterSelectingWorkTime());
                // The queue for the target state is passed first and the exit queue of the current
                // state second, together with the work time action.
                MainMenuView.getTransitionQueueRunner(MainMenuView.this).enqueue(queue1, queue,
                        JaldaToActions.workTimeAction(MainMenuView.getJaldaToActions(MainMenuView.this)));
            }
        }

        public final void showWorkTypes() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            if (!MainMenuView.isWorkTypesListAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getWorkTypesListView(MainMenuView.this))) {
                MainMenuView.attachWorkTypesList(MainMenuView.this, R.id.main_view_container,
                        MainMenuView.getWorkTypesListView(MainMenuView.this));
                // As with the attributes view, the drag anchor is reset only when the list is
                // newly attached.
                MainMenuView.getDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.getDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.getRootLayout(MainMenuView.this));
            }
        }

        public final void showAvailableJaldaTo() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            // The listener is bound before the attachment check, so it is bound again even when
            // the list is already attached.
            MainMenuView.bindJaldaToListListener(MainMenuView.this, MainMenuView.this);
            if (!MainMenuView.isJaldaToListAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getJaldaToListView(MainMenuView.this))) {
                // Without animation, the list is attached directly and both the exit and state
                // queues are skipped.
                if (MainMenuView.shouldAnimateAvailableTransport(MainMenuView.this)) {
                    Queue queue = MainMenuView.getMenuStateController(MainMenuView.this).buildExitQueue();
                    JaldaToTransitions transitions = this;
                    Queue queue1 = MainMenuView.getMenuStateController(MainMenuView.this)
                            .buildQueueForState(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                                    () -> transitions.beforeSelectingAvailableTransport(),
                                    () -> transitions.onSelectingAvailableTransport());
                    MainMenuView.getTransitionQueueRunner(MainMenuView.this).enqueue(queue1, queue,
                            JaldaToActions.availableTransportAction(MainMenuView.getJaldaToActions(MainMenuView.this)));
                } else {
                    MainMenuView.attachJaldaToList(MainMenuView.this, R.id.main_view_container,
                            MainMenuView.getJaldaToListView(MainMenuView.this));
                }
            }
        }

        public final void showOrderEntrance() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            // The listener is bound on every call, even when the entrance view is already
            // attached.
            MainMenuView.bindOrderEntranceListener(MainMenuView.this, MainMenuView.this);
            if (!MainMenuView.isOrderEntranceAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getOrderEntranceView(MainMenuView.this))
                    && MainMenuView.shouldAnimateEntrance(MainMenuView.this)) {
                // Entering the entrance screen always starts from a reset. The order state is
                // cleared and the reset queue takes the place of the current screen's exit queue.
                MainMenuView.resetOrderState(MainMenuView.this);
                Queue queue = MainMenuView.getMenuStateController(MainMenuView.this).buildResetQueue(true, null);
                JaldaToTransitions transitions = this;
                Queue queue1 = MainMenuView.getMenuStateController(MainMenuView.this)
                        .buildQueueForState(OrderScreen.ADDING_ENTRANCE, null, () -> transitions.onAddingEntrance());
                MainMenuView.getTransitionQueueRunner(MainMenuView.this).enqueue(queue1, queue,
                        AddressActions.entranceAction(MainMenuView.getAddressActions(MainMenuView.this)));
            }
        }

        public final void showRequirements() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            if (!MainMenuView.isRequirementsViewAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getRequirementsView(MainMenuView.this))) {
                // The requirements view is activated before it is attached, and deactivated again
                // when the options screen opens.
                if (MainMenuView.getRequirementsView(MainMenuView.this) != null) {
                    MainMenuView.getRequirementsView(MainMenuView.this).setActive(true);
                }
                MainMenuView.attachRequirementsView(MainMenuView.this, R.id.main_view_container,
                        MainMenuView.getRequirementsView(MainMenuView.this));
                // The drag anchor and target change only when the requirements view is newly
                // attached.
                MainMenuView.getDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.getDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.getRootLayout(MainMenuView.this));
            }
        }

        public final void showComment() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            // The same chosen view is used for both the attachment check and the attach, so the
            // check matches what is shown.
            View view = selectCommentView();
            if (!MainMenuView.isCommentViewAttached(MainMenuView.this, R.id.main_view_container, view)) {
                MainMenuView.attachCommentView(MainMenuView.this, R.id.main_view_container, view);
                MainMenuView.getDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.getDragAnimator(MainMenuView.this).selectTargetView(MainMenuView.getRootLayout(MainMenuView.this));
            }
        }

        public final void showJaldaToOptions() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            if (!MainMenuView.isJaldaToOptionsAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getJaldaToOptionsView(MainMenuView.this))) {
                // The requirements view is deactivated while the options screen is opened, and
                // showRequirements activates it again. It is null-checked in every place it is
                // used.
                if (MainMenuView.getRequirementsView(MainMenuView.this) != null) {
                    MainMenuView.getRequirementsView(MainMenuView.this).setActive(false);
                }
                if (!MainMenuView.isOptionsShown(MainMenuView.this) && MainMenuView.shouldAnimateOptions(MainMenuView.this)) {
                    // The flag is set before the queue is built. A repeated call while the
                    // transition is still pending therefore takes the direct-attach branch instead
                    // of enqueueing a second transition.
                    MainMenuView.setOptionsShown(MainMenuView.this, true);
                    Queue queue;
                    // Past the address screens, the options screen is entered through the exit
                    // queue of the current screen. From no selection or an address screen, the
                    // order state is reset first and the reset queue is used instead.
                    if (MainMenuView.getCurrentScreen(MainMenuView.this) != OrderScreen.NOTHING_SELECTED
                            && MainMenuView.getCurrentScreen(MainMenuView.this) != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.getCurrentScreen(MainMenuView.this) != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        queue = MainMenuView.getMenuStateController(MainMenuView.this).buildExitQueue();
                    } else {
                        MainMenuView.resetOrderState(MainMenuView.this);
                        queue = MainMenuView.getMenuStateController(MainMenuView.this).buildResetQueue(true, null);
                    }
                    JaldaToTransitions transitions = this;
                    Queue queue1 = MainMenuView.getMenuStateController(MainMenuView.this)
                            .buildQueueForState(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null,
                                    () -> transitions.onSelectingJaldaToOptions());
                    MainMenuView.getTransitionQueueRunner(MainMenuView.this).enqueue(queue1, queue,
                            JaldaToActions.optionsAction(MainMenuView.getJaldaToActions(MainMenuView.this)));
                } else {
                    if (MainMenuView.getRequirementsView(MainMenuView.this) != null) {
                        MainMenuView.getRequirementsView(MainMenuView.this).setActive(false);
                    }
                    MainMenuView.attachJaldaToOptions(MainMenuView.this, R.id.main_view_container,
                            MainMenuView.getJaldaToOptionsView(MainMenuView.this));
                    // After a direct attach, the menu is marked to use animation again.
                    MainMenuView.this.setNeedToUseAnimation(true);
                }
            }
        }

        public final void showJaldaToPanel() {
            MainMenuView.stopRunningTransitions(MainMenuView.this);
            MainMenuView.refreshMenuState(MainMenuView.this);
            // The listener is bound on every call, including when the panel is already attached.
            MainMenuView.bindJaldaToPanelListener(MainMenuView.this, MainMenuView.this);
            if (!MainMenuView.isJaldaToPanelAttached(MainMenuView.this, R.id.main_view_container,
                    MainMenuView.getJaldaToPanel(MainMenuView.this))) {
                // Without animation, the panel is attached directly. With animation, it enters
                // through the exit queue of the current screen and the before, on and after steps.
                if (MainMenuView.shouldAnimateJaldaToPanel(MainMenuView.this)) {
                    Queue queue = MainMenuView.getMenuStateController(MainMenuView.this).buildExitQueue();
                    JaldaToTransitions transitions = this;
                    Queue queue1 = MainMenuView.getMenuStateController(MainMenuView.this)
                            .buildQueueForState(OrderScreen.ADDING_SPECIAL_TRANSPORT,
                                    () -> transitions.beforeAddingJaldaTo(),
                                    () -> transitions.onAddingJaldaTo(),
                                    () -> transitions.afterAddingJaldaTo());
                    MainMenuView.getTransitionQueueRunner(MainMenuView.this).enqueue(queue1, queue,
                            JaldaToActions.panelAction(MainMenuView.getJaldaToActions(MainMenuView.this)));
                } else {
                    MainMenuView.attachJaldaToPanel(MainMenuView.this, R.id.main_view_container,
                            MainMenuView.getJaldaToPanel(MainMenuView.this));
                }
            }
        }

        public final View selectCommentView() {
            // The comment screen setting picks CommentView. Otherwise the menu comment view is
            // used.
            if (AppSettings.getInstance().isCommentScreenEnabled()) {
                return MainMenuView.getCommentView(MainMenuView.this);
            }
            return MainMenuView.getMenuCommentView(MainMenuView.this);
        }

        public final void onSelectingJaldaToOptions() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setVisibility(0);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).setFooterEnabled(true);
            MainMenuView.getTabsAndButtonView(MainMenuView.this).getAdditionalGroup().setVisibility(8);
            MainMenuView.restoreMainContainerAfterOptions(MainMenuView.this, R.id.main_view_container);
            MainMenuView.restoreDraraRexContainerAfterOptions(MainMenuView.this, R.id.crew_types_view_container);
        }

        public final void beforeAddingJaldaTo() {
            MainMenuView.getTabsAndButtonView(MainMenuView.this).resetTabs();
        }
    }
}
