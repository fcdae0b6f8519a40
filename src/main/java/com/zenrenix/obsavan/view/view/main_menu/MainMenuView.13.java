package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.view.View;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.AnimationHelper;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.view.fragments.StopListFragment;

import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;

import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import java.util.Queue;

import menu.CrewWebView;
import menu.RequirementsView;
import menu.CommentView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;
import menu.SetTimeView;
import menu.JaldaToListView;
import menu.JaldaToAttrsView;

import app.drararex.DraraRexManager;

/**
 * The main menu implements the listener interfaces of its child views and receives their callbacks
 * directly.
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
        MainMenuContentView.ContentListener,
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
        MainMenuListener,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener,
        OrderEntranceView.OrderEntranceListener,
        RequestAmountView.Listener,
        AuctionAmountView.AmountListener,
        StopListFragment.StopListCallback,
        StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener,
        CommentView.OnCommentDoneListener, RequirementsView.RequirementsListener {

    public CrewWebView crewWebView;
    public CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    public boolean firstLayoutPending;
    public MenuCommentView menuCommentView;
    public PhoneToDialView phoneToDialView;
    public MenuTrackListView menuTrackListView;
    public PromoCodeMenuView promoCodeMenuView;
    public boolean restorePending;
    public AuctionAmountView auctionAmountView;
    public MenuController menuController;
    public JaldaToRequestView jaldaToRequestView;
    public WorkTypesListView workTypesListView;
    public JaldaToAttrsView jaldaToAttrsView;
    public SetTimeView setTimeView;
    public final gn.a_2 disposables = new gn.a_2();
    public final eo.a_2 subject = eo.a_2.s0();

    // Steps that switch the main menu between its screens.
    public class ScreenTransitions {

        /**
         * This method moves the tariff and crew panels back for the current menu state when
         * leaving a screen.
         */
        public final void restoreDraraRexView() {
            // The panel rearrangement happens only when the animator has multiple flags.
            // prepareNavigation and the reset below run in every case.
            if (getMainMenuAnimator(MainMenuView.this).hasMultipleFlags()) {
                if (getMenuState(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                        || getMenuState(MainMenuView.this) == OrderScreen.ADDING_PHONE) {
                    AnimationHelper.collapseHeight(getMenuTariffView(MainMenuView.this));

                    getMenuTariffView(MainMenuView.this).setVisibility(View.VISIBLE);
                } else if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    // INVISIBLE keeps the tariff view's space in the layout while the crew panel
                    // collapses.
                    getMenuTariffView(MainMenuView.this).setVisibility(View.INVISIBLE);

                    AnimationHelper.collapseHeight(getCrewPanelView(MainMenuView.this));
                } else if (getMenuState(MainMenuView.this) != OrderScreen.COMBINED_INFO) {
                    getMenuTariffView(MainMenuView.this).setVisibility(View.INVISIBLE);

                    attachChildToDraraRex(MainMenuView.this, R.id.crew_types_view_container, getMenuTariffView(MainMenuView.this));
                }
                AnimationHelper.wrapContentHeight(getContentContainer(MainMenuView.this));
            }
            prepareNavigation(MainMenuView.this);

            // The invoice screen collapses both panels and puts the tariff view back into the
            // crew-types container. The guard keeps it from being added there twice.
            if (getMenuState(MainMenuView.this) == OrderScreen.INVOICE_AMOUNT) {
                AnimationHelper.collapseHeight(getInvoicePanelView(MainMenuView.this));
                AnimationHelper.collapseHeight(getMenuTariffView(MainMenuView.this));

                if (!hasChildInDraraRex(MainMenuView.this, R.id.crew_types_view_container, getMenuTariffView(MainMenuView.this))) {
                    addChildToDraraRexView(MainMenuView.this, R.id.crew_types_view_container, getMenuTariffView(MainMenuView.this));
                }
            }
            resetMenuViews(MainMenuView.this);

            // This runs after resetMenuViews so the content container's height fits the reset
            // views, whether or not the animator has multiple flags.
            if (getMenuState(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                    || getMenuState(MainMenuView.this) == OrderScreen.ADDING_PHONE) {
                AnimationHelper.wrapContentHeight(getContentContainer(MainMenuView.this));
            }
            if (getMenuState(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                getCombinedInfoContainer(MainMenuView.this).setVisibility(View.GONE);
            }
        }

        public final void showDraraRexView() {
            getMenuTariffView(MainMenuView.this).setVisibility(View.VISIBLE);

            getMenuTariffView(MainMenuView.this).showAlert();
        }

        /**
         * This method places the tariff view for the current state, or empties its container when
         * the animator lacks multiple flags.
         */
        public final void attachDraraRexView() {
            if (getMainMenuAnimator(MainMenuView.this).hasMultipleFlags()) {
                // post() runs showDraraRexView on a later turn of the UI thread, after the branch
                // below has already resized or re-parented the tariff view. So the view turns
                // visible and raises its alert only once those layout changes are in place.
                getMenuTariffView(MainMenuView.this).post(() -> showDraraRexView());

                if (getMenuState(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                        || getMenuState(MainMenuView.this) == OrderScreen.ADDING_PHONE) {
                    AnimationHelper.wrapContentHeight(getMenuTariffView(MainMenuView.this));
                } else if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    getOrderDetailsView(MainMenuView.this).setBottomSeparatorVisible(false);

                    showDraraRexChild(MainMenuView.this, R.id.crew_types_view_container, getMenuTariffView(MainMenuView.this));
                } else if (getMenuState(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                    // Both guards avoid adding a view that is already a child of its container.
                    if (!isChildInBottomContainer(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this))) {
                        addChildToBottomContainer(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this));
                    }

                    getMenuTariffView(MainMenuView.this).setVisibility(View.INVISIBLE);

                    if (!hasDraraRexChild(MainMenuView.this, R.id.crew_types_view_container, getMenuTariffView(MainMenuView.this))) {
                        addDraraRexChild(MainMenuView.this, R.id.crew_types_view_container, getMenuTariffView(MainMenuView.this));
                    }
                }
            } else {
                // Without multiple flags, the crew-types container is emptied instead.
                detachDraraRexChildren(MainMenuView.this, R.id.crew_types_view_container);
            }
        }

        public final void showPreScreenView() {
            prepareNavigation(MainMenuView.this);

            // Alpha is reset before showing, so a view left faded out by an earlier transition
            // appears fully opaque.
            getPreScreenView(MainMenuView.this).setAlpha(1.0f);
            getPreScreenView(MainMenuView.this).setVisibility(View.VISIBLE);
        }

        /**
         * This method ends the pre-screen transition by laying out the pre-screen and releasing
         * the transition runner.
         */
        public final void finishPreScreenTransition() {
            getCrewInfoView(MainMenuView.this).setVisibility(View.VISIBLE);
            getOrderDetailsView(MainMenuView.this).setVisibility(View.VISIBLE);
            // The pre-screen view is attached and the other containers are cleared before the
            // heights are re-wrapped, so the wrap measures the final content.
            attachChildToMainView(MainMenuView.this, R.id.main_view_container, getPreScreenView(MainMenuView.this));

            clearDraraRexChildren(MainMenuView.this, R.id.crew_types_view_container);
            clearBottomChildren(MainMenuView.this, R.id.bottom_view_container);
            AnimationHelper.wrapContentHeight(getInvoicePanelView(MainMenuView.this));
            AnimationHelper.wrapContentHeight(getContentContainer(MainMenuView.this));
            AnimationHelper.wrapContentHeight(getSlidingPanel(MainMenuView.this));

            getMenuBonusView(MainMenuView.this).setAlpha(1.0f);
            getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.PRE_SCREEN);

            // The runner is completed last, after the drag state is PRE_SCREEN, so nothing it
            // triggers sees the half-built layout.
            getTransitionRunner(MainMenuView.this).complete();
        }

        public final void hideOrderButton() {
            // GONE takes the button out of the layout, and later visibility checks on it choose
            // the fade path.
            getOrderButtonView(MainMenuView.this).setVisibility(View.GONE);
        }

        public final void refreshOrderDetails() {
            // These views can be null, and the method then does nothing.
            if (getOrderDetailsView(MainMenuView.this) != null) {
                getOrderDetailsView(MainMenuView.this).resetButtonLayout();
            }
        }

        public final void clickOrderButton(View view) {
            if (getOrderButtonView(MainMenuView.this) != null) {
                getOrderButtonView(MainMenuView.this).performClick();
            }
        }

        public final void clearMainContainers() {
            setPanelHeightHelper(MainMenuView.this, R.id.main_view_container);

            resetDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
        }

        public final void restoreOrderDetails() {
            // The separator shows only with crew sharing on, and the additional group also needs
            // an active order flow. resetMenuViews runs in every case.
            if (OrderFacade.getInstance().isCrewSharingOn()) {
                getOrderDetailsView(MainMenuView.this).showBottomSeparator();

                if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                    getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            resetMenuViews(MainMenuView.this);
        }

        public final void hideCrewInfoAndShowAdditional() {
            getCrewInfoView(MainMenuView.this).setVisibility(View.GONE);

            if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive() &&
                    (getMenuState(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                            || getMenuState(MainMenuView.this) == OrderScreen.ADDING_PHONE
                            || getMenuState(MainMenuView.this) == OrderScreen.CODE_INPUT
                            || getMenuState(MainMenuView.this) == OrderScreen.BONUS_SELECT)) {
                // The group is set to zero height first and only then made visible, so it appears
                // collapsed rather than at full size.
                AnimationHelper.collapseHeight(getOrderDetailsView(MainMenuView.this).getAdditionalGroup());
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }
            resetMenuViews(MainMenuView.this);
            if (getMenuState(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                // At alpha 0 the details view keeps its place in the layout but is not seen.
                getOrderDetailsView(MainMenuView.this).setAlpha(0.0f);
            } else if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS) {
                // Collapsing before making the group visible keeps it from appearing at full
                // height for a frame. It then starts at zero height, ready for the expand in
                // restoreBottomViews.
                AnimationHelper.collapseHeight(getOrderDetailsView(MainMenuView.this).getAdditionalGroup());
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                AnimationHelper.wrapContentHeight(getContentContainer(MainMenuView.this));
            }
        }

        public final void restoreBottomViews() {
            if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()
                    && (getMenuState(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                            || getMenuState(MainMenuView.this) == OrderScreen.ADDING_PHONE)) {
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }
            if (getMenuState(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                if (!hasChildInBottomView(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this))) {
                    addChildToBottomView(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this));
                }
            }
            if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()
                    && getMenuState(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS) {
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setAlpha(1.0f);
                // The target height comes from a dimen resource in pixels, and the int cast drops
                // the fraction: 47.6 becomes 47. The group was collapsed to zero height earlier,
                // so this grows it from nothing to about the height of its buttons.
                AnimationHelper.expandToHeight(getOrderDetailsView(MainMenuView.this).getAdditionalGroup(),
                        (int) MainMenuView.this.getContext().getResources()
                                .getDimension(R.dimen.additional_buttons_approximate_height));
            }
        }

        public final void showDralaRix() {
            // The guard skips the transition when sharing is already on display or the details
            // view does not exist yet, so repeated calls do not restart the animation.
            if (isDralaRixAvailable(MainMenuView.this) && getOrderDetailsView(MainMenuView.this) != null
                    && getOrderDetailsView(MainMenuView.this).getCurrentDisplayingType() != OrderState.VEHICLE_SHARING) {
                resetTransitionState(MainMenuView.this);
                hideAddressViews(MainMenuView.this);
                prepareNavigation(MainMenuView.this);

                Queue nextQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(false, null);
                Queue sharingQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.VEHICLE_SHARING,
                        () -> onDralaRixShown(),
                        () -> onDralaRixHidden()
                );
                // The queue for the target state goes first and the queue for leaving the current
                // screen goes second, the same order as every other caller. The static action is
                // built from this view's ScreenTransitions.
                getTransitionRunner(MainMenuView.this).execute(sharingQueue, nextQueue,
                        MainScreenTransitions.dralaRixStaticAction(getScreenTransitions(MainMenuView.this)));
            }
        }

        public final void showRouteSelection() {
            // Coming from the stops list, the selection panels and panel state stay as they are
            // and the running queue is reused. The route panel then replaces the stops list
            // without fading the whole menu.
            if (getMenuState(MainMenuView.this) != OrderScreen.SHOW_STOPS_LIST) {
                hideSelectionPanels(MainMenuView.this);
            }
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();

            if (!hasChildInRouteView(MainMenuView.this, R.id.main_view_container, getRoutePanelView(MainMenuView.this))) {
                if (isRouteSelectionAvailable(MainMenuView.this)) {
                    if (getMenuState(MainMenuView.this) != OrderScreen.SHOW_STOPS_LIST) {
                        resetPanelState(MainMenuView.this);
                    }

                    Queue routesQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.SELECTING_ROUTE,
                            () -> showRoutesPanel(),
                            () -> hideRoutesPanel()
                    );
                    Queue nextQueue;
                    if (getMenuState(MainMenuView.this) == OrderScreen.SHOW_STOPS_LIST) {
                        nextQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    } else {
                        nextQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, () -> onRouteFadeFinished());
                    }
                    getTransitionRunner(MainMenuView.this).execute(routesQueue, nextQueue,
                            MainScreenTransitions.routesStaticAction(getScreenTransitions(MainMenuView.this)));
                } else {
                    addRouteChildToMain(MainMenuView.this, R.id.main_view_container, getCrewGroupDetailViewOf(MainMenuView.this));

                    // This path has no animation. The indicator stays hidden only when the
                    // pre-order template is on for a group that is neither normal nor delivery.
                    if (orderFacade.isPreOrderTemplateOn() && !draraRexManager.isNormalOrDeliveryGroup()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else if (draraRexManager.isNormalOrDeliveryGroup()) {
                setIndicatorVisibility(View.VISIBLE);

                updateScrollState(false, false);
            }
        }

        public final void showStopsList() {
            resetTransitionState(MainMenuView.this);

            AnimationHelper.collapseHeight(getCrewPanelView(MainMenuView.this));

            prepareNavigation(MainMenuView.this);
            clearInputFocus(MainMenuView.this);

            Queue nextQueue;
            // This mirrors showRouteSelection: switching from the route panel keeps the current
            // queue and panel state, and any other screen resets the panel and fades.
            if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_ROUTE) {
                nextQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
            } else {
                nextQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
            }
            if (getMenuState(MainMenuView.this) != OrderScreen.SELECTING_ROUTE) {
                resetPanelState(MainMenuView.this);
            }
            Queue stopsQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.SHOW_STOPS_LIST,
                    () -> showStopsPanel(),
                    () -> hideStopsPanel()
            );
            getTransitionRunner(MainMenuView.this).execute(stopsQueue, nextQueue,
                    MainScreenTransitions.stopsListStaticAction(getScreenTransitions(MainMenuView.this)));
        }

        public final void showCrewSelection() {
            resetTransitionState(MainMenuView.this);

            prepareNavigation(MainMenuView.this);

            // The filter flag is set before the listener is notified, so onBusesFiltered sees
            // filtering already on. Both steps run even when the crew transition below is skipped.
            getCrewInfoView(MainMenuView.this).setNeedToFilterBuses(true);

            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onBusesFiltered();
            }
            // The transition starts only if the tracking view is not already in the main
            // container, so a repeated call does not restart it.
            if (!isChildInContainer(MainMenuView.this, R.id.main_view_container, getTrackingView(MainMenuView.this))) {
                resetPanelState(MainMenuView.this);

                AnimationHelper.wrapContentHeight(getContentContainer(MainMenuView.this));
                getOrderDetailsView(MainMenuView.this).showBottomSeparator();

                Queue nextQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                // Only a show callback is given for this state.
                Queue crewQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                        OrderScreen.SELECTING_CREW,
                        () -> showCrewPanel()
                );
                getTransitionRunner(MainMenuView.this).execute(crewQueue, nextQueue,
                        MainScreenTransitions.showSpecialOrdersStaticAction(getScreenTransitions(MainMenuView.this)));
            }
        }

        public final void showSidePanelScreen(OrderScreen targetState, View sidePanel) {
            resetTransitionState(MainMenuView.this);
            prepareNavigation(MainMenuView.this);

            // The side panel is handed over before the attachment check, so an already attached
            // bonus panel still switches to the new content.
            getBonusPanelView(MainMenuView.this).setRequirementView(sidePanel);

            // There are three outcomes. With crew sharing on, the screen animates in together with
            // the order details. With the pre-order template on during an order flow, the current
            // queue is reused. Otherwise nothing happens. If the panel is not ready, the bonus
            // panel is attached directly without animation.
            if (!hasChildInPanel(MainMenuView.this, R.id.main_view_container, getBonusPanelView(MainMenuView.this))) {
                if (isPanelReadyHelper(MainMenuView.this)) {
                    if (OrderFacade.getInstance().isCrewSharingOn()) {
                        AnimationHelper.wrapContentHeight(getContentContainer(MainMenuView.this));

                        Queue nextQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(targetState,
                                () -> showOrderDetails(),
                                () -> hideOrderDetails()
                        );
                        Queue bonusQueue;
                        // A visible order button means the current queue keeps running. Otherwise
                        // the panel state is reset and the whole menu fades out.
                        if (getOrderButtonView(MainMenuView.this).getVisibility() == View.VISIBLE) {
                            bonusQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                        } else {
                            resetPanelState(MainMenuView.this);

                            bonusQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                        }
                        getTransitionRunner(MainMenuView.this).execute(nextQueue, bonusQueue,
                                MainScreenTransitions.showStateWithOrderStaticAction(getScreenTransitions(MainMenuView.this)));
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()
                            && getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                        Queue nextQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();

                        Queue screenQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(targetState,
                                () -> resetMenuViews(MainMenuView.this),
                                () -> hideAddressPanel()
                        );
                        getTransitionRunner(MainMenuView.this).execute(screenQueue, nextQueue,
                                MainScreenTransitions.showStateWithOrderStaticAction(getScreenTransitions(MainMenuView.this)));
                    }
                } else {
                    addChildToSide(MainMenuView.this, R.id.main_view_container, getBonusPanelView(MainMenuView.this));
                }
            }
        }

        public final void showAdditionalScreen(OrderScreen targetState, View sidePanel) {
            resetTransitionState(MainMenuView.this);
            prepareNavigation(MainMenuView.this);

            // The side menu whose presence is checked depends on the side-menu state: the bonus
            // view for BONUS_SELECT, the address panel for every other state.
            BaseCustomView requiredSideMenu = getSideMenuState(MainMenuView.this) == OrderScreen.BONUS_SELECT
                    ? getBonusView(MainMenuView.this)
                    : getAddressPanelView(MainMenuView.this);
            if (!isChildInFront(MainMenuView.this, R.id.main_view_container, requiredSideMenu)) {
                if (isPanelReadyCheck(MainMenuView.this)) {
                    if (OrderFacade.getInstance().isCrewSharingOn()) {
                        AnimationHelper.wrapContentHeight(getContentContainer(MainMenuView.this));
                        if (!isChildInBottomBar(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this))) {
                            // The additional buttons are hidden before the details view joins the
                            // bottom bar, so it arrives without them.
                            getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);

                            addChildToBottomBar(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this));
                        }
                        Queue nextQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(targetState,
                                () -> resetDraraRex(),
                                () -> restoreMainScreen()
                        );
                        // Here a hidden order button means the panel state is reset and the
                        // current queue continues. A visible button means the whole menu fades.
                        // showSidePanelScreen uses the opposite test, so keep each method's own
                        // rule when editing either one.
                        if (getOrderButtonView(MainMenuView.this).getVisibility() != View.VISIBLE) {
                            resetPanelState(MainMenuView.this);
                        }
                        Queue rulesQueue;
                        if (getOrderButtonView(MainMenuView.this).getVisibility() != View.VISIBLE) {
                            rulesQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                        } else {
                            rulesQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                        }
                        getTransitionRunner(MainMenuView.this).execute(nextQueue, rulesQueue,
                                MainScreenTransitions.showViewStaticAction(getScreenTransitions(MainMenuView.this), sidePanel));
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()
                            && getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                        if (getOrderButtonView(MainMenuView.this).getVisibility() != View.VISIBLE) {
                            resetPanelState(MainMenuView.this);
                        }
                        if (!hasOrderDetailsInBottom(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this))) {
                            getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                            addBottomChild(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this));
                        }
                        Queue rulesQueue;
                        if (getOrderButtonView(MainMenuView.this).getVisibility() != View.VISIBLE) {
                            rulesQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                        } else {
                            rulesQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                        }
                        Queue nextQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(targetState,
                                () -> resetMenuViews(MainMenuView.this),
                                () -> showContent()
                        );
                        getTransitionRunner(MainMenuView.this).execute(nextQueue, rulesQueue,
                                MainScreenTransitions.showViewStaticAction(getScreenTransitions(MainMenuView.this), sidePanel));
                    }
                } else {
                    // Without the animation, the side panel passed in is attached, not the menu
                    // chosen above.
                    attachSidePanelToMainView(MainMenuView.this, R.id.main_view_container, sidePanel);
                }
            }
        }

        public final void showPartnerScreen() {
            resetTransitionState(MainMenuView.this);

            hideSelectionPanels(MainMenuView.this);

            // The work mode is set before the attachment check, so it changes even when the view
            // is already shown.
            getMenuBonusView(MainMenuView.this).setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);
            if (!containsChildInMainView(MainMenuView.this, R.id.main_view_container, getMenuBonusView(MainMenuView.this))) {
                if (isPartnerAnimationEnabled(MainMenuView.this)) {
                    Queue nextQueue;
                    // From the idle or address-picking screens the panel is reset and the menu
                    // fades. From any other screen the current queue continues.
                    if (getMenuState(MainMenuView.this) != OrderScreen.NOTHING_SELECTED
                            && getMenuState(MainMenuView.this) != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && getMenuState(MainMenuView.this) != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        nextQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    } else {
                        resetPanelState(MainMenuView.this);
                        nextQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                    }
                    Queue crewQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.PARTNER,
                            () -> hideBottomIfNotAvailable(),
                            () -> restoreBottomSeparator()
                    );
                    getTransitionRunner(MainMenuView.this).execute(crewQueue, nextQueue,
                            MainScreenTransitions.selectPageStaticAction(getScreenTransitions(MainMenuView.this)));
                } else {
                    attachToMainContainer(MainMenuView.this, R.id.main_view_container, getMenuBonusView(MainMenuView.this));
                }
            }
        }

        public final void showOfferScreen() {
            resetTransitionState(MainMenuView.this);

            hideSelectionPanels(MainMenuView.this);

            getMenuBonusView(MainMenuView.this).setWorkMode(CrewWebView.WorkMode.OFFER_SITE);
            // The offer site does not depend on a crew type, so any earlier selection is cleared.
            getMenuBonusView(MainMenuView.this).setCrewType(null);
            if (!hasChildInMainView(MainMenuView.this, R.id.main_view_container, getMenuBonusView(MainMenuView.this))) {
                if (isAnimationEnabled(MainMenuView.this)) {
                    Queue nextQueue;
                    // Unlike the partner screen, only NOTHING_SELECTED triggers the reset and fade
                    // here.
                    if (getMenuState(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                        resetPanelState(MainMenuView.this);

                        nextQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                    } else {
                        nextQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    }
                    // No show callback is given, only one for hiding.
                    Queue orderQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.OFFER,
                            null,
                            () -> hideDraraRexAndBottom()
                    );
                    getTransitionRunner(MainMenuView.this).execute(orderQueue, nextQueue,
                            MainScreenTransitions.selectPageStaticAction(getScreenTransitions(MainMenuView.this)));
                } else {
                    addChildToMainView(MainMenuView.this, R.id.main_view_container, getMenuBonusView(MainMenuView.this));
                }
            }
        }
    }
}
