package com.zenrenix.obsavan.view.view.main_menu;

import android.view.View;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import java.util.Queue;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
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
 * Класс, отвечающий за отображение главного и вторых меню, а также за анимацию между состояниями
 */
public class MainMenuView extends BaseCustomView
        implements MainMenuAddressesView.AddressMenuListener,
        MainMenuTabsAndButtonView.MenuActionListener,
        MenuSelectCrewTypeView.Listener,
        PaymentOptionsMenuView.PaymentOptionsListener,
        RequirementsMenuView.MenuListener,
        SimpleJaldaToRequestView.JaldaToListener,
        JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener,
        WorkTypesListView.WorkTypeListener,
        CrewGroupPagerView.CrewGroupListener,
        SecondaryMenuView.MainMenuListener,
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
    public float slideOffset;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isDraraRexHidden;
    public SecondaryMenuView secondaryMenuView;
    public MainMenuTabsView commentAddressView;
    public RequirementAdditionalView requirementAdditionalView;
    public boolean isDraraRexShown;
    public MenuCommentView commentView;
    public boolean additionalVisible;
    public Listener listener;
    public InterceptableFrameLayout bottomContainer;
    public CommentView bottomPanelPresenter;
    public JaldaToRequestView jaldaToRequestView;
    public MenuPanel menuPanel;
    public final eo.a_2 mainMenuEmptyPhonesSubject = eo.a_2.s0();

    /**
     * Класс, который иннкапсулирует текущее состояние главного меню и применяет к нему
     * стратегии перехода между экранами
     */
    public class ScreenTransitions {

        /**
         * Показ превью заказа.
         */
        public final void openPreScreen() {
            // Only an expanded panel gets a queued transition; a collapsed panel is switched to
            // the pre-screen at once, with no queue.
            if (isPanelExpanded(MainMenuView.this)) {
                // Skipped when the pre-screen view is already in the bottom panel, so repeated
                // calls neither re-add it nor queue a second animation.
                if (!isChildInBottomPanel(MainMenuView.this, R.id.main_view_container, getPreScreenView(MainMenuView.this))) {
                    resetPanelState(MainMenuView.this);
                    removeChildFromTop(MainMenuView.this, MainMenuView.this);
                    setMainContainerDraggingState(true);
                    getCrewInfoView(MainMenuView.this).setNeedToFilterBuses(false);

                    Queue preScreenQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.PRE_SCREEN,
                            ScreenTransitions.this::showPreviewGroup,
                            ScreenTransitions.this::resetToPreScreen);

                    Queue fadeQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(false,
                            ScreenTransitions.this::hideDepartureView);
                    // The state queue goes first, then the fade queue built from the current
                    // content. The last slot is the one other transitions fill with a
                    // TransitionCallbacks finish handler.
                    getQueueManager(MainMenuView.this).enqueue(preScreenQueue, fadeQueue,
                            ScreenTransitions.this::refreshAdditional);
                }
            } else {
                getTabLayout(MainMenuView.this).setVisibility(View.GONE);
                // The click listener is attached while the tab layout is GONE, so it only fires
                // once something makes the layout visible again.
                getTabLayout(MainMenuView.this).setOnClickListener(ScreenTransitions.this::clickAddressView);
                removeChildFromSide(MainMenuView.this, MainMenuView.this);
                // State and anchor are set directly here because no queue runs on this path.
                getDragAnimator(MainMenuView.this).updateState(BaseDragAnimator.State.PRE_SCREEN);
                addChildToFront(MainMenuView.this, R.id.main_view_container, getPreScreenView(MainMenuView.this));
                setPanelPaddingHelper(MainMenuView.this, R.id.crew_types_view_container);
                setBottomMargin(MainMenuView.this, R.id.bottom_view_container);
                getDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.AnchorPosition.PRE_POSITION);
                clearLayoutState(MainMenuView.this);
                resetMainLayoutHelper(MainMenuView.this);
            }

            // Runs after either branch, so with an expanded panel these steps take effect as soon
            // as enqueue returns, not when the queued animation ends.
            getTabLayout(MainMenuView.this).setVisibility(View.GONE);

            removeChildFromBack(MainMenuView.this, MainMenuView.this);
            getDragAnimator(MainMenuView.this).updateState(BaseDragAnimator.State.PRE_SCREEN);
            addChildToBottom(MainMenuView.this, R.id.main_view_container, getPreScreenView(MainMenuView.this));
            getDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.AnchorPosition.PRE_POSITION);
            clearLayoutState(MainMenuView.this);
            resetMainLayoutHelper(MainMenuView.this);

            setDraraRexPadding(MainMenuView.this, R.id.crew_types_view_container);
            setBottomPanelPadding(MainMenuView.this, R.id.bottom_view_container);

            // The listener can be null, and every call through it is guarded.
            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).setDraraRexSelection(DraraRexSwitch.Selection.AUTO);
            }

            // Null-checked here, so the button reset is skipped when there is no details view.
            if (getOrderDetailsView(MainMenuView.this) != null) {
                getOrderDetailsView(MainMenuView.this).resetButtonLayout();
            }

            // Cleared on both paths, including the expanded one where a queue was just handed to
            // the queue manager.
            setAnimationRunning(MainMenuView.this, false);
        }

        public final void showMainScreen() {
            // The crew info view is shown and attached only when crews are available. Otherwise
            // its container view is removed.
            if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                getCrewInfoView(MainMenuView.this).setVisibility(View.VISIBLE);
            }

            getOrderDetailsView(MainMenuView.this).setVisibility(View.VISIBLE);

            addViewToMain(MainMenuView.this, R.id.main_view_container, getAddressesView(MainMenuView.this));
            if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                addCrewInfoToContainer(MainMenuView.this, R.id.crew_types_view_container, getCrewInfoView(MainMenuView.this));
            } else {
                removeDraraRexView(MainMenuView.this, R.id.crew_types_view_container);
            }

            if (getMainMenuAnimator(MainMenuView.this).isSuggestedSelection()) {
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            // getDimension returns pixels as a float; the cast truncates toward zero.
            int height = (int) MainMenuView.this.getResources().getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimations.setHeight(getOrderDetailsView(MainMenuView.this).getBottomSeparator(), height);

            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).setSaveRouteEnabled(OrderFacade.getInstance().isSaveRouteEnabled());
            }

            // The drag state is updated only after the views are attached.
            getDragAnimator(MainMenuView.this).updateState(BaseDragAnimator.State.MAIN_SCREEN);

            // Set to full opacity whatever alpha an earlier animation left.
            getOrderDetailsView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
        }

        public final void showEntranceScreen() {
            resetPanelState(MainMenuView.this);
            clearPanelState(MainMenuView.this);
            prepareViews(MainMenuView.this, MainMenuView.this);

            // Only acts when the entrance view is not already shown and canShowEntrance allows it;
            // otherwise the method ends after the panel resets above.
            if (!isEntranceViewShown(MainMenuView.this, R.id.main_view_container, getEntranceView(MainMenuView.this))
                    && canShowEntrance(MainMenuView.this)) {
                // The outgoing queue depends on this result. True reuses the animator's current
                // queue. False first resets the bottom panel and uses buildFadeQueue(true, null)
                // instead.
                if (onCommentConfirmed()) {
                    ViewAnimations.wrapContentHeight(getAddressesContainer(MainMenuView.this));

                    // Both branches apply this step, and only when crew sharing is on and an order
                    // flow is active.
                    if (OrderFacade.getInstance().isCrewSharingOn()
                            && getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                        getOrderDetailsView(MainMenuView.this).prepareForEntrance();
                    }
                    Queue currentQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    Queue entranceQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.ADDING_ENTRANCE,
                            () -> prepareShowAnimation(MainMenuView.this),
                            ScreenTransitions.this::onEntranceShown);

                    getQueueManager(MainMenuView.this).enqueue(entranceQueue, currentQueue,
                            TransitionCallbacks.onEntranceFinished(getTransitionCallbacks(MainMenuView.this)));
                } else {
                    resetBottomState(MainMenuView.this);
                    ViewAnimations.wrapContentHeight(getAddressesContainer(MainMenuView.this));

                    if (OrderFacade.getInstance().isCrewSharingOn()
                            && getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                        getOrderDetailsView(MainMenuView.this).prepareForEntrance();
                    }

                    Queue fadeQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);

                    Queue entranceQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.ADDING_ENTRANCE,
                            ScreenTransitions.this::refreshCombined,
                            ScreenTransitions.this::restoreDraraRex);

                    getQueueManager(MainMenuView.this).enqueue(entranceQueue, fadeQueue,
                            TransitionCallbacks.onEntranceFinished(getTransitionCallbacks(MainMenuView.this)));
                }
            }
        }

        public final void refreshSelectionState() {
            ViewAnimations.wrapContentHeight(getDraraRexContainer(MainMenuView.this));
            ViewAnimations.wrapContentHeight(getAddressesContainer(MainMenuView.this));

            // The same selection checks are repeated in refreshDraraRex.
            if (getMenuState(MainMenuView.this) == OrderScreen.BUS_SELECTED
                    || getMenuState(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                updateNothingSelected(MainMenuView.this);
            }

            // The footer follows focus only in the auction state, and only when a details view
            // exists.
            if (getMenuState(MainMenuView.this) == OrderScreen.AUCTION && getOrderDetailsView(MainMenuView.this) != null) {
                getOrderDetailsView(MainMenuView.this).setFooterEnabled(isHasFocus(MainMenuView.this));
            }
        }

        public final void showAuction() {
            // A full auction transition is only built while the invoice view is not yet in the
            // side container.
            if (!isChildInSide(MainMenuView.this, R.id.main_view_container, getInvoiceView(MainMenuView.this))) {
                resetPanelState(MainMenuView.this);
                clearPanelState(MainMenuView.this);
                resetBottomState(MainMenuView.this);
                if (getOrderDetailsView(MainMenuView.this) != null) {
                    getOrderDetailsView(MainMenuView.this).prepareForAuction();
                }
                ViewAnimations.wrapContentHeight(getAddressesContainer(MainMenuView.this));

                Queue fadeQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);

                Queue auctionQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.AUCTION,
                        () -> prepareShowAnimation(MainMenuView.this),
                        ScreenTransitions.this::showCombinedInfoInner);

                getQueueManager(MainMenuView.this).enqueue(auctionQueue, fadeQueue,
                        TransitionCallbacks.onAuctionFinished(getTransitionCallbacks(MainMenuView.this)));
            } else {
                // The invoice view is already in the side container, so nothing is rebuilt now.
                // retryShowAuction is posted through the invoice view after 300 ms and therefore
                // runs on the UI thread.
                getInvoiceView(MainMenuView.this).postDelayed(ScreenTransitions.this::retryShowAuction, 300L);
            }
        }

        public final void clearScreens() {
            // All children are dropped before heights go back to wrap content, so the sizes are
            // measured without the old screens.
            getSlidingPanel(MainMenuView.this).removeAllViews();
            ViewAnimations.wrapContentHeight(getDraraRexContainer(MainMenuView.this));
            ViewAnimations.wrapContentHeight(getAddressesContainer(MainMenuView.this));
            ViewAnimations.wrapContentHeight(getCrewInfoView(MainMenuView.this));
            clearPanelState(MainMenuView.this);
        }

        public final void showBecomeDriver() {
            resetPanelState(MainMenuView.this);
            prepareWorkModePanel(MainMenuView.this);
            // The work mode is set and the crew type cleared before the containment check, so an
            // already shown web view is still reconfigured.
            getCrewWebView(MainMenuView.this).setWorkMode(CrewWebView.WorkMode.BECOME_DRIVER);
            getCrewWebView(MainMenuView.this).setCrewType(null);

            if (!isChildInMainView(MainMenuView.this, R.id.main_view_container, getCrewWebView(MainMenuView.this))) {
                if (isBecomeDriverAllowed(MainMenuView.this)) {
                    Queue currentQueue;
                    // From NOTHING_SELECTED or PRE_SCREEN the bottom panel is reset and a fresh
                    // fade queue serves as the outgoing queue. Every other state reuses the
                    // current queue.
                    if (getMenuState(MainMenuView.this) != OrderScreen.NOTHING_SELECTED
                            && getMenuState(MainMenuView.this) != OrderScreen.PRE_SCREEN) {
                        currentQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    } else {
                        resetBottomState(MainMenuView.this);
                        currentQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                    }

                    Queue becomeDriverQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.BECOME_DRIVER,
                            null,
                            ScreenTransitions.this::showDraraRexIfAvailable);

                    getQueueManager(MainMenuView.this).enqueue(becomeDriverQueue, currentQueue,
                            TransitionCallbacks.onWorkModeFinished(getTransitionCallbacks(MainMenuView.this)));
                } else {
                    // When the transition is not allowed, the web view is attached directly, with
                    // no queue and no state change.
                    addMainView(MainMenuView.this, R.id.main_view_container, getCrewWebView(MainMenuView.this));
                }
            }
        }

        public final void showMainAndBottom() {
            getCrewInfoView(MainMenuView.this).setVisibility(View.VISIBLE);
            getOrderDetailsView(MainMenuView.this).setVisibility(View.VISIBLE);
            addChildToPanel(MainMenuView.this, R.id.main_view_container, getAddressesView(MainMenuView.this));
            if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                addChildToTop(MainMenuView.this, R.id.crew_types_view_container, getCrewInfoView(MainMenuView.this));
            }
            // The details view is added to the bottom container only when it is not already there.
            if (!isChildInBack(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this))) {
                addChildToBack(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this));
            }

            MainMenuView.this.refreshPanels(true, true);

            // The separator and button container are forced visible and fully opaque only when a
            // bundle can be created.
            if (JaldaToRepository.getInstance().canCreateBundle()) {
                int height = (int) MainMenuView.this.getContext().getResources()
                        .getDimension(R.dimen.screen_default_corner_radius);
                ViewAnimations.setHeight(getOrderDetailsView(MainMenuView.this).getBottomSeparator(), height);
                getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                getOrderDetailsView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                getOrderDetailsView(MainMenuView.this).getButtonContainer().setVisibility(View.VISIBLE);
                getOrderDetailsView(MainMenuView.this).getButtonContainer().setAlpha(1.0F);
            }
        }

        public final void showBusSelected() {
            if (isBusSelectionAllowed(MainMenuView.this)) {
                resetPanelState(MainMenuView.this);
                prepareBusPanel(MainMenuView.this);
                clearPanelState(MainMenuView.this);

                Queue fadeQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(false, null);

                Queue busQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.BUS_SELECTED,
                        ScreenTransitions.this::showStopsList,
                        ScreenTransitions.this::showBusesMenu);

                getQueueManager(MainMenuView.this).enqueue(busQueue, fadeQueue,
                        TransitionCallbacks.onBusSelectedFinished(getTransitionCallbacks(MainMenuView.this)));
            } else {
                // When bus selection is not allowed, the bus layout is built synchronously and the
                // state is set by hand. No queue or finish callback runs on this path.
                clearPanelState(MainMenuView.this);
                resetPanelState(MainMenuView.this);
                prepareBusPanel(MainMenuView.this);

                detachMainView(MainMenuView.this, R.id.main_view_container);

                // getDimension returns pixels as a float; the cast truncates. The same height is
                // given to both the addresses container and the details view.
                int height = (int) MainMenuView.this.getContext().getResources().getDimension(R.dimen.normal_margin);
                ViewAnimations.setHeight(getAddressesContainer(MainMenuView.this), height);
                ViewAnimations.setHeight(getOrderDetailsView(MainMenuView.this), height);
                ViewAnimations.wrapContentHeight(getSlidingPanel(MainMenuView.this));

                addDraraRexView(MainMenuView.this, R.id.crew_types_view_container, getCrewInfoView(MainMenuView.this));

                // The additional group is hidden only when the details view is freshly added. A
                // view already in the container keeps its current visibility.
                if (!isChildInBottomContainer(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this))) {
                    getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                    addBottomPanelToContainer(MainMenuView.this, R.id.bottom_view_container, getOrderDetailsView(MainMenuView.this));
                }

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).resetCrewSelection();
                }

                // The map display mode is changed only while routes are disabled.
                if (getListener(MainMenuView.this) != null && !RoutesState.getInstance().isEnabled()) {
                    getListener(MainMenuView.this).setDisplayMode(MapDisplayMode.MAIN_SCREEN_CREWS);
                }

                MainMenuView.this.setDraraRexSelectable(true);
                // Set by hand because this path does not go through buildQueueForState.
                getMainMenuAnimator(MainMenuView.this).setState(OrderScreen.BUS_SELECTED);

                getCrewInfoView(MainMenuView.this).getTopDivider().setVisibility(View.INVISIBLE);

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).setDraraRexSelection(DraraRexSwitch.Selection.BUS);
                }
            }
        }

        public final void hideFrame() {
            getStatusView(MainMenuView.this).setVisibility(View.GONE);
        }

        public final void showCombinedInfo() {
            resetPanelState(MainMenuView.this);
            clearPanelState(MainMenuView.this);
            updateNothingSelected(MainMenuView.this);

            if (!isChildInTopPanel(MainMenuView.this, R.id.main_view_container, getCombinedInfoView(MainMenuView.this))) {
                if (canShowCombinedInfo(MainMenuView.this)) {
                    Queue currentQueue;
                    // Only NOTHING_SELECTED switches to a fade queue. All other states reuse the
                    // current queue as the outgoing one.
                    if (getMenuState(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                        resetBottomState(MainMenuView.this);
                        currentQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                    } else {
                        currentQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    }

                    Queue combinedInfoQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.COMBINED_INFO,
                            ScreenTransitions.this::onCombinedInfoStart,
                            ScreenTransitions.this::hideMainView);

                    getQueueManager(MainMenuView.this).enqueue(combinedInfoQueue, currentQueue,
                            TransitionCallbacks.onCombinedInfoFinished(getTransitionCallbacks(MainMenuView.this)));
                } else {
                    // When the combined info cannot be shown through a transition, the view is
                    // attached at once without animation.
                    addCombinedInfoToMain(MainMenuView.this, R.id.main_view_container, getCombinedInfoView(MainMenuView.this));
                }
            }
        }

        public final void resetScreenState() {
            getSlidingPanel(MainMenuView.this).removeAllViews();
            if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(getDraraRexContainer(MainMenuView.this));
                ViewAnimations.wrapContentHeight(getCrewInfoView(MainMenuView.this));
            }
            ViewAnimations.wrapContentHeight(getAddressesContainer(MainMenuView.this));
            // Panel state is cleared only when leaving these three states.
            if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE
                    || getMenuState(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                    || getMenuState(MainMenuView.this) == OrderScreen.OFFER) {
                clearPanelState(MainMenuView.this);
            }

            // The additional group is made visible again only during an active order flow.
            if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        public final void showPartnerFrame() {
            resetPanelState(MainMenuView.this);
            prepareWorkModePanel(MainMenuView.this);

            getCrewWebView(MainMenuView.this).setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);
            if (!isChildInMainPanel(MainMenuView.this, R.id.main_view_container, getCrewWebView(MainMenuView.this))) {
                if (isPartnerFrameAllowed(MainMenuView.this)) {
                    Queue currentQueue;
                    // NOTHING_SELECTED and both address-selection states use a fresh fade queue
                    // after a bottom reset. Other states reuse the current queue.
                    if (getMenuState(MainMenuView.this) != OrderScreen.NOTHING_SELECTED
                            && getMenuState(MainMenuView.this) != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && getMenuState(MainMenuView.this) != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        currentQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    } else {
                        resetBottomState(MainMenuView.this);
                        currentQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                    }

                    Queue partnerFrameQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.FRAME_PARTNER,
                            null,
                            ScreenTransitions.this::onPartnerFrameShown);

                    getQueueManager(MainMenuView.this).enqueue(partnerFrameQueue, currentQueue,
                            TransitionCallbacks.onWorkModeFinished(getTransitionCallbacks(MainMenuView.this)));
                } else {
                    // When the frame is not allowed, the view is attached directly, with no queue
                    // and no state change.
                    addWorkModeView(MainMenuView.this, R.id.main_view_container, getCrewWebView(MainMenuView.this));
                }
            }
        }

        public final void refreshDraraRex() {
            getCrewInfoView(MainMenuView.this).setVisibility(View.VISIBLE);
            getOrderDetailsView(MainMenuView.this).setVisibility(View.VISIBLE);

            addDraraRexToMain(MainMenuView.this, R.id.main_view_container, getAddressesView(MainMenuView.this));

            // Opacity is restored only when an order flow is active and a fade has left the group
            // partly transparent.
            if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()
                    && getOrderDetailsView(MainMenuView.this).getAdditionalGroup().getAlpha() < 1.0F) {
                getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setAlpha(1.0F);
            }

            if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                // The containment check keeps the crew info view from being added to the container
                // twice.
                if (!isChildInDraraRex(MainMenuView.this, R.id.crew_types_view_container, getCrewInfoView(MainMenuView.this))) {
                    addViewToContainer(MainMenuView.this, R.id.crew_types_view_container, getCrewInfoView(MainMenuView.this));
                }
            } else {
                // Without available crews the container is emptied and collapsed rather than left
                // at its previous height.
                getDraraRexContainer(MainMenuView.this).removeAllViews();
                ViewAnimations.collapseHeight(getDraraRexContainer(MainMenuView.this));
            }

            if (getMenuState(MainMenuView.this) == OrderScreen.BUS_SELECTED
                    || getMenuState(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                updateNothingSelected(MainMenuView.this);
            }

            if (getMenuState(MainMenuView.this) == OrderScreen.AUCTION && getOrderDetailsView(MainMenuView.this) != null) {
                getOrderDetailsView(MainMenuView.this).setFooterEnabled(isHasFocus(MainMenuView.this));
            }

            getCrewInfoView(MainMenuView.this).getTopDivider().setVisibility(View.VISIBLE);

            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).setSaveRouteEnabled(OrderFacade.getInstance().isSaveRouteEnabled());
            }

            // The flag is raised before showAlert, so the alert runs with the types marked for
            // update.
            getCrewInfoView(MainMenuView.this).setNeedToUpdateTypes(true);
            getCrewInfoView(MainMenuView.this).showAlert();
        }

        public final void showInvoiceAmount() {
            resetPanelState(MainMenuView.this);
            clearPanelState(MainMenuView.this);

            Queue fadeQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);

            // Builds and enqueues the transition on every call; this screen has no containment
            // check.
            Queue invoiceQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(OrderScreen.INVOICE_AMOUNT,
                    () -> prepareShowAnimation(MainMenuView.this),
                    ScreenTransitions.this::showAllViews);

            getQueueManager(MainMenuView.this).enqueue(invoiceQueue, fadeQueue,
                    TransitionCallbacks.onInvoiceAmountFinished(getTransitionCallbacks(MainMenuView.this)));
        }
    }
}
