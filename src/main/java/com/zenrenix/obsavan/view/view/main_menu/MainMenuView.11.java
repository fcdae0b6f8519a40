package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.StopListFragment;

import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;

import jaldato.JaldaToRepository;

import app.map.descriptor.OrderScreen;
import java.util.Queue;

import menu.CrewWebView;
import menu.PreScreenView;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToPanel;
import menu.JaldaToRequestView;
import menu.TimeSelectorView;
import menu.WorkTypesListView;

import app.drararex.DraraRexManager;

import app.requirements2.RequirementsRepository;

/**
 * A single view that receives callbacks from every submenu it hosts. Screen switching is done by
 * the inner ScreenTransitions class.
 */
public class MainMenuView extends BaseCustomView
        implements MainMenuAddressesView.AddressMenuListener,
        MainMenuTabsAndButtonView.MenuActionListener,
        MenuSelectCrewTypeView.Listener,
        PaymentOptionsMenuView.PaymentOptionsListener,
        RequirementsMenuView.MenuListener,
        TimeSelectorView.TimeSelectorListener,
        JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener,
        WorkTypesListView.WorkTypeListener,
        CrewGroupPagerView.CrewGroupListener,
        MenuTabsPagerView.MainMenuListener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.OnChangeListener,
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
        com.zenrenix.obsavan.view.view.main_menu.MainMenuListener,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener,
        OrderEntranceView.OrderEntranceListener,
        RequestAmountView.Listener,
        AuctionAmountView.AmountListener,
        StopListFragment.StopListCallback,
        StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener,
        PreScreenView.PreScreenListener,
        RequirementsView.RequirementsListener {
    public CrewWebView crewTypeView;
    public float dragOffset;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isBottomPanelVisible;
    public MenuTabsPagerView addressSearchView;
    public boolean isAutoPicking;
    public boolean isSwitchingMode;
    public boolean isDraraRexVisible;
    public boolean isMainPanelVisible;
    public boolean additionalVisible;
    public boolean isDragging;
    public AuctionAmountView auctionView;
    public PromoView promoView;
    public MenuListener listener;
    public OrderScreen displayingType;
    public ViewGroup containerForAlert;
    public PreScreenView preScreenView;
    public JaldaToRequestView addressesView;
    public JaldaToAttrsView bonusHolder;
    public JaldaToPanel dataSource;
    public RequirementsView deliveryView;
    public final eo.a_2 subject = eo.a_2.s0();
    public boolean firstLaunch = true;

    // Switches the menu between its screens and the containers that show them.
    public class ScreenTransitions {

        /**
         * Nothing happens once the drag anchor is already at the bottom, so repeated calls are
         * harmless.
         */
        public final void collapseToMain() {
            if (getDragAnimator(MainMenuView.this).getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                clearTransitions(MainMenuView.this);
                hideDraraRexPanel(MainMenuView.this);
                prepareMainScreen(MainMenuView.this, MainMenuView.this);
                // The collapse animation runs, with onCollapseFinished after it, only when the
                // main container was not replaced.
                if (!replaceMainContainerView(MainMenuView.this, R.id.main_view_container,
                        getComboAddressesView(MainMenuView.this))) {
                    getDragAnimator(MainMenuView.this)
                            .updateState(BaseDragAnimator.State.COLLAPSE)
                            .runPendingAnimation(this::onCollapseFinished);
                }
            }
        }

        /**
         * Removes whatever view is in the crew types container and lets both crew containers size
         * to their content. It then shows the order details with the additional group hidden.
         */
        public final void showDraraRex() {
            removeViewFromContainer(MainMenuView.this, R.id.crew_types_view_container);

            ViewAnimations.wrapContentHeight(getCrewInfoContainer(MainMenuView.this));
            ViewAnimations.wrapContentHeight(getDraraRexContainer(MainMenuView.this));

            getOrderDetailsView(MainMenuView.this).setVisibility(View.VISIBLE);
            getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            MainMenuView.this.onScrollStateChanged(false, false);

            DraraRexManager ctm = DraraRexManager.getInstance();
            // The pager is refreshed only for the buses group, and only if it has been created.
            if (ctm.isBusesGroup()) {
                if (getCrewGroupDetailInfoPager(MainMenuView.this) != null) {
                    getCrewGroupDetailInfoPager(MainMenuView.this).resetState();
                    getCrewGroupDetailInfoPager(MainMenuView.this).showContent();
                }
            }
            JaldaToRepository stRepository = JaldaToRepository.getInstance();

            // The separator alpha is restored to fully opaque only when a bundle can be created.
            // Otherwise it keeps its current alpha.
            if (stRepository.canCreateBundle()) {
                getOrderDetailsView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
            }
        }

        /**
         * The anchor is set to MAIN_POSITION before the container swap is attempted, so it is set
         * even when the swap succeeds.
         */
        public final void showMainPosition() {
            clearTransitions(MainMenuView.this);
            hideDraraRexPanel(MainMenuView.this);
            getDragAnimator(MainMenuView.this).setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
            if (!replaceMainContainerViewOnArrival(MainMenuView.this, R.id.main_view_container,
                    getComboAddressesView(MainMenuView.this))) {
                if (isArrivalFlowActive(MainMenuView.this)) {
                    Queue arrivalQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                            OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED,
                            this::showArrivalSuggestions,
                            this::hideArrivalSuggestions);
                    Queue mainQueue;

                    // From NOTHING_SELECTED the main panel is reset and gets a fresh fade-in
                    // queue. From any other state the queue already in progress is reused.
                    if (getMenuState(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                        resetMainPanel(MainMenuView.this);
                        mainQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(
                                true,
                                null);
                    } else {
                        mainQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    }

                    getQueueManager(MainMenuView.this).enqueue(arrivalQueue, mainQueue,
                            MainScreenTransitions.showStopsListStaticAction(getMainTransitions(MainMenuView.this)));
                } else {
                    // Without the arrival flow, the container is shown directly and no animation
                    // queues are built.
                    showMainContainerView(MainMenuView.this, R.id.main_view_container,
                            getComboAddressesView(MainMenuView.this));
                }
            }
        }

        /**
         * This only ever makes the indicator visible. It is used as a fade completion, so the
         * indicator returns only when crew type selection is not enabled.
         */
        public final void showIndicatorIfIdle() {
            if (!getMainMenuAnimator(MainMenuView.this).isCrewTypeEnabled()) {
                MainMenuView.this.setIndicatorVisibility(View.VISIBLE);
            }
        }

        public final void showDraraRexOrMain() {
            refreshSlidingLayout(MainMenuView.this);
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();

            if (!replaceMainContainerViewOnDraraRex(MainMenuView.this, R.id.main_view_container,
                    getCrewGroupDetailViewOf(MainMenuView.this))) {
                if (isDraraRexFlowActive(MainMenuView.this)) {
                    resetMainPanel(MainMenuView.this);
                    Queue crewQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                            OrderScreen.SELECTING_CREW_TYPE,
                            this::prepareDraraRex,
                            this::showDraraRex);

                    Queue mainContentQueue = getMainMenuAnimator(MainMenuView.this)
                            .buildFadeQueue(true, this::showIndicatorIfIdle);

                    getQueueManager(MainMenuView.this).enqueue(crewQueue, mainContentQueue,
                            MainScreenTransitions.showCrewDetailsStaticAction(getMainTransitions(MainMenuView.this)));
                } else {
                    showMainContainerCrewInfo(MainMenuView.this, R.id.main_view_container,
                            getCrewGroupDetailViewOf(MainMenuView.this));
                    // With the pre-order template on, the indicator is hidden for every group
                    // except normal and delivery. Otherwise it is always shown.
                    if (orderFacade.isPreOrderTemplateOn() && !draraRexManager.isNormalOrDeliveryGroup()) {
                        MainMenuView.this.setIndicatorVisibility(View.GONE);
                    } else {
                        MainMenuView.this.setIndicatorVisibility(View.VISIBLE);
                    }
                }

            } else {
                // After a replacement, the indicator is forced visible only for normal or delivery
                // groups. For other groups it keeps its current visibility.
                if (draraRexManager.isNormalOrDeliveryGroup()) {
                    MainMenuView.this.setIndicatorVisibility(View.VISIBLE);
                    MainMenuView.this.onScrollStateChanged(false, false);
                }

                // The detail pager may not exist yet, so it is reset and shown only when present.
                if (getCrewGroupDetailInfoPager(MainMenuView.this) != null) {
                    getCrewGroupDetailInfoPager(MainMenuView.this).resetState();
                    getCrewGroupDetailInfoPager(MainMenuView.this).showContent();
                }
            }
        }

        /**
         * Used as the completion of the crew-sharing fade queue. It only hides the frame container
         * and never shows it again.
         */
        public final void hideSecondaryContainer() {
            getFrameContainer(MainMenuView.this).setVisibility(View.GONE);
        }

        /**
         * Returns the menu to its base screen. Three modes are checked in a fixed priority:
         * multi-stop first, then crew sharing, then the pre-order template. Only the first one
         * that is on shapes the animation. If none is on while the bottom panel is active, nothing
         * is queued.
         */
        public final void resetMenuState() {
            clearTransitions(MainMenuView.this);
            resetDraraRexScreen(MainMenuView.this, MainMenuView.this);

            MainMenuView.this.setMainContainerDraggingState(true);
            getCrewInfoView(MainMenuView.this).setNeedToFilterBuses(false);
            getOrderDetailsView(MainMenuView.this).markAnimationDone();
            getOrderDetailsView(MainMenuView.this).setTabsBackground(false);
            DraraRexManager.getInstance().setSelectedCrewType(null);
            setInProgress(MainMenuView.this, false);
            // The padding is updated only on API level BAKLAVA and newer. Older levels keep
            // whatever padding the container already has.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                MainMenuView.this.setMainContainerPadding(
                        getMainMenuAnimator(MainMenuView.this).isMainPanelExpanded(), false);
            }
            // A true result means the main container was swapped for the crew types view. The
            // branch below then only adjusts visibility and heights, without queued animations.
            if (!replaceMainContainerViewOnReset(MainMenuView.this, R.id.main_view_container,
                    getDraraRexView(MainMenuView.this))) {
                if (isBottomPanelActive(MainMenuView.this)) {

                    if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                        getCrewInfoView(MainMenuView.this).setVisibility(View.GONE);
                        if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                            hideDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container,
                                    getCrewInfoView(MainMenuView.this));
                        }
                        Queue mainQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                                OrderScreen.NOTHING_SELECTED,
                                this::clearScreens,
                                this::showMainAndBottom);
                        Queue crewQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(false, this::hideFrame);

                        getQueueManager(MainMenuView.this).enqueue(mainQueue, crewQueue,
                                MainScreenTransitions.mainScreenStaticAction(getMainTransitions(MainMenuView.this)));
                    } else if (OrderFacade.getInstance().isCrewSharingOn()) {
                        // In BUS_SELECTED the order details get a fixed height from a dimension
                        // resource. In every other state they wrap their content.
                        if (getMenuState(MainMenuView.this) != OrderScreen.BUS_SELECTED) {
                            ViewAnimations.wrapContentHeight(getOrderDetailsView(MainMenuView.this));
                        } else {
                            // getDimension returns a float in pixels and the cast truncates it.
                            // For example, 12.6 becomes a height of 12.
                            int height = (int) MainMenuView.this.getContext().getResources()
                                    .getDimension(R.dimen.add_arrival_address_padding_start);
                            ViewAnimations.setHeight(getOrderDetailsView(MainMenuView.this), height);
                        }

                        // While the order flow is active, the bottom separator is hidden in every
                        // state except ADDING_ENTRANCE.
                        if (getMenuState(MainMenuView.this) != OrderScreen.ADDING_ENTRANCE
                                && getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                            getOrderDetailsView(MainMenuView.this).setBottomSeparatorVisible(false);
                        }

                        // These screens hide the order details and the bottom container entirely.
                        // The crew type screen below hides only the additional group.
                        if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                                getMenuState(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                                getMenuState(MainMenuView.this) == OrderScreen.BECOME_DRIVER ||
                                getMenuState(MainMenuView.this) == OrderScreen.OFFER ||
                                getMenuState(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                            getOrderDetailsView(MainMenuView.this).setVisibility(View.GONE);
                            hideBottomContainerView(MainMenuView.this, R.id.bottom_view_container,
                                    getOrderDetailsView(MainMenuView.this));
                        } else if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                            getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                        }

                        // The crew info view is re-attached to the crew types container unless a
                        // bus or vehicle-sharing screen is showing. Both branches of the inner
                        // call end with it attached.
                        if (getMenuState(MainMenuView.this) != OrderScreen.BUS_SELECTED &&
                                getMenuState(MainMenuView.this) != OrderScreen.VEHICLE_SHARING &&
                                getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                            getCrewInfoView(MainMenuView.this).setVisibility(View.GONE);
                            if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                                if (!replaceDraraRexContainerView(MainMenuView.this, R.id.crew_types_view_container,
                                        getCrewInfoView(MainMenuView.this))) {
                                    showDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container,
                                            getCrewInfoView(MainMenuView.this));
                                }
                            }
                        }

                        // The current menu state is written back to the animator before the
                        // NOTHING_SELECTED queue below is built.
                        if (getMenuState(MainMenuView.this) == OrderScreen.EDITING_ALL_ADDRESS) {
                            getMainMenuAnimator(MainMenuView.this).setState(OrderScreen.EDITING_ALL_ADDRESS);
                        }

                        Queue mainQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                                OrderScreen.NOTHING_SELECTED,
                                this::resetScreenState, this::refreshDraraRex);
                        Queue crewQueue = getMainMenuAnimator(MainMenuView.this)
                                .buildFadeQueue(false, this::hideSecondaryContainer);

                        getQueueManager(MainMenuView.this).enqueue(mainQueue, crewQueue,
                                MainScreenTransitions.mainScreenStaticAction(getMainTransitions(MainMenuView.this)));
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        // Java binds && tighter than ||, so the hasPartnerLink check applies only
                        // to PARTNER. The other listed screens hide the order details whether or
                        // not a partner link exists.
                        if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                || getMenuState(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                || getMenuState(MainMenuView.this) == OrderScreen.FRAME_PARTNER
                                || getMenuState(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                                || getMenuState(MainMenuView.this) == OrderScreen.OFFER
                                || getMenuState(MainMenuView.this) == OrderScreen.COMBINED_INFO
                                || getMenuState(MainMenuView.this) == OrderScreen.PARTNER
                                && !getMainMenuAnimator(MainMenuView.this).hasPartnerLink()) {
                            getOrderDetailsView(MainMenuView.this).setVisibility(View.GONE);
                            hideBottomContainerOnPartner(MainMenuView.this, R.id.bottom_view_container,
                                    getOrderDetailsView(MainMenuView.this));
                        }

                        // When the separator is not visible, its height is collapsed before it is
                        // made visible. It then appears collapsed rather than at full height.
                        if (getOrderDetailsView(MainMenuView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                            ViewAnimations.collapseHeight(getOrderDetailsView(MainMenuView.this).getBottomSeparator());
                            getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                        }

                        Queue mainQueue = getMainMenuAnimator(MainMenuView.this)
                                .buildFadeQueue(false, this::hideAdditionalContainer);
                        Queue crewQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                                OrderScreen.NOTHING_SELECTED,
                                this::resetCrewTypeView, this::showMainScreen, this::refreshSelectionState);

                        // This branch passes the crew queue first and uses the crew transitions
                        // action. The multi-stop and crew-sharing branches pass the main queue
                        // first and use the main transitions action.
                        getQueueManager(MainMenuView.this).enqueue(crewQueue, mainQueue,
                                CrewScreenTransitions.showCrewMainStaticAction(getCrewTransitions(MainMenuView.this)));
                    }

                } else {
                    getOrderDetailsView(MainMenuView.this).setVisibility(View.VISIBLE);

                    if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                        getOrderDetailsView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                    }

                    showMainContainerDraraRex(MainMenuView.this, R.id.main_view_container,
                            getDraraRexView(MainMenuView.this));
                    showBottomContainer(MainMenuView.this, R.id.bottom_view_container,
                            getOrderDetailsView(MainMenuView.this));

                    if (OrderFacade.getInstance().isCrewSharingOn()
                            && getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()) {
                        getOrderDetailsView(MainMenuView.this).setBottomSeparatorVisible(false);
                    }

                    applyMeasuredHeight(MainMenuView.this,
                            ViewAnimations.measureHeight(getOrderDetailsView(MainMenuView.this)),
                            getOrderDetailsView(MainMenuView.this));
                    applyMeasuredHeight(MainMenuView.this,
                            ViewAnimations.measureHeight(getCrewInfoView(MainMenuView.this)),
                            getCrewInfoView(MainMenuView.this));
                    getMainMenuAnimator(MainMenuView.this).setState(OrderScreen.NOTHING_SELECTED);
                }
                // Return-to-track is cleared on every path where the main container was not
                // replaced.
                getComboAddressesView(MainMenuView.this).setReturnToTrack(false);
            } else {
                getOrderDetailsView(MainMenuView.this).setVisibility(View.VISIBLE);

                if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                    getOrderDetailsView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                    getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                    getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                    // The float pixel size is truncated by the cast, so 10.9 becomes 10. The
                    // separator then takes this fixed height instead of wrapping its content.
                    int height = (int) MainMenuView.this.getContext().getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimations.setHeight(getOrderDetailsView(MainMenuView.this).getBottomSeparator(), height);
                    getOrderDetailsView(MainMenuView.this).showAlert();
                    if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                        ViewAnimations.wrapContentHeight(getCrewInfoContainer(MainMenuView.this));
                        ViewAnimations.wrapContentHeight(getCrewInfoView(MainMenuView.this));
                    }
                } else if (OrderFacade.getInstance().isCrewSharingOn()) {
                    if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()
                            && getOrderDetailsView(MainMenuView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                        getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.GONE);
                        getOrderDetailsView(MainMenuView.this).showAlert();

                        if (getOrderDetailsView(MainMenuView.this).getAdditionalGroup().getAlpha() != 1.0F) {
                            getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setAlpha(1.0F);
                        }
                    }

                    if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                        ViewAnimations.wrapContentHeight(getCrewInfoContainer(MainMenuView.this));
                        ViewAnimations.wrapContentHeight(getCrewInfoView(MainMenuView.this));
                    }

                } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {

                    if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                        ViewAnimations.wrapContentHeight(getCrewInfoContainer(MainMenuView.this));
                        ViewAnimations.wrapContentHeight(getCrewInfoView(MainMenuView.this));
                    }
                }
            }

            // This runs on every path. If the bottom container was not replaced, it is shown with
            // the default behaviour.
            if (!replaceBottomContainerView(MainMenuView.this, R.id.bottom_view_container,
                    getOrderDetailsView(MainMenuView.this))) {
                showBottomContainerDefault(MainMenuView.this, R.id.bottom_view_container,
                        getOrderDetailsView(MainMenuView.this));
            }
            // The listener hears SPECIAL when multi-stop is enabled and AUTO otherwise. If no
            // listener is set, the notification is skipped.
            if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onCrewTypeSwitched(DraraRexSwitch.Selection.SPECIAL);
                }

                if (getOrderDetailsView(MainMenuView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                    getOrderDetailsView(MainMenuView.this).setBottomSeparatorVisible(true);
                }

                if (getOrderDetailsView(MainMenuView.this).getBottomSeparator().getAlpha() != 1.0F) {
                    getOrderDetailsView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                }

                // Auto-picking and switching are turned off only in multi-stop mode. The other
                // branch leaves them unchanged.
                setAutoPickingEnabled(MainMenuView.this, false);
                setSwitchingEnabled(MainMenuView.this, false);
            } else {
                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onCrewTypeSwitched(DraraRexSwitch.Selection.AUTO);
                }

                if (getMainMenuAnimator(MainMenuView.this).isOrderFlowActive()
                        && OrderFacade.getInstance().isCrewSharingOn()
                        && getOrderDetailsView(MainMenuView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    getOrderDetailsView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                    getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.GONE);
                }
            }

            // This runs last, so when crew sharing and the pre-order template are both on, it
            // overrides any GONE set on the separator earlier in this method.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                getOrderDetailsView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Used as the completion of the pre-order fade queue. It has the same effect as
         * hideSecondaryContainer.
         */
        public final void hideAdditionalContainer() {
            getFrameContainer(MainMenuView.this).setVisibility(View.GONE);
        }

        /**
         * Opens the given page for the given screen. The crew types panel stays up only while crew
         * types are being selected.
         */
        public final void selectPageForState(OrderScreen screen, int page) {
            clearTransitions(MainMenuView.this);

            if (getMenuState(MainMenuView.this) != OrderScreen.SELECTING_CREW_TYPE) {
                hideDraraRexPanel(MainMenuView.this);
            }

            if (!replaceMainContainerViewOnRequirements(MainMenuView.this, R.id.main_view_container,
                    getTabsPager(MainMenuView.this))) {
                if (isMainContainerShown(MainMenuView.this)) {
                    Queue tabsQueue;

                    // When the frame container is hidden, the panel is reset, faded in from
                    // scratch and the state reset to NOTHING_SELECTED. Otherwise the running queue
                    // is continued.
                    if (getFrameContainer(MainMenuView.this).getVisibility() != View.VISIBLE) {
                        resetMainPanel(MainMenuView.this);
                        tabsQueue = getMainMenuAnimator(MainMenuView.this).buildFadeQueue(true, null);
                        getMainMenuAnimator(MainMenuView.this).setState(OrderScreen.NOTHING_SELECTED);
                    } else {
                        tabsQueue = getMainMenuAnimator(MainMenuView.this).getCurrentQueue();
                    }

                    if (OrderFacade.getInstance().isCrewSharingOn()) {
                        Queue combinedQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                                screen,
                                this::showCombinedInfo,
                                this::showSelectingRequirements);
                        // The queue manager is marked ready before enqueueing in both branches. If
                        // neither crew sharing nor the pre-order template is on, nothing is queued
                        // here.
                        getQueueManager(MainMenuView.this).setReady(true);
                        getQueueManager(MainMenuView.this).enqueue(combinedQueue, tabsQueue,
                                MainScreenTransitions.selectPageStaticAction(getMainTransitions(MainMenuView.this),
                                        screen, page));
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        Queue preOrderQueue = getMainMenuAnimator(MainMenuView.this).buildQueueForState(
                                screen,
                                this::showCrewPage,
                                this::hideDraraRex);
                        getQueueManager(MainMenuView.this).setReady(true);
                        getQueueManager(MainMenuView.this).enqueue(preOrderQueue, tabsQueue,
                                CrewScreenTransitions.selectCrewPageStaticAction(getCrewTransitions(MainMenuView.this),
                                        screen, page));
                    }
                } else {
                    showTabsContainer(MainMenuView.this, R.id.main_view_container, getTabsPager(MainMenuView.this));
                }

                // Dragging is turned off when there are no current requirements. This method never
                // turns it back on.
                if (!RequirementsRepository.getInstance().hasCurrentRequirements()) {
                    MainMenuView.this.setMainContainerDraggingState(false);
                }
            } else {
                // After a replacement, only the page changes, and only if the tabs pager exists.
                if (getTabsPager(MainMenuView.this) != null) {
                    getTabsPager(MainMenuView.this).setSelectedPage(page);
                }
            }
        }

        /**
         * Empties the sliding panel and resets container heights. Partner, offer and crew-type
         * screens then hide the crew types panel. Requirement, payment and pre-order time screens
         * show the bottom separator. Other states get neither.
         */
        public final void resetCrewTypeView() {
            if (getMainMenuAnimator(MainMenuView.this).isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(getCrewInfoContainer(MainMenuView.this));
                ViewAnimations.wrapContentHeight(getCrewInfoView(MainMenuView.this));
            }
            getSlidingPanel(MainMenuView.this).removeAllViews();
            ViewAnimations.wrapContentHeight(getDraraRexContainer(MainMenuView.this));

            if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE ||
                    getMenuState(MainMenuView.this) == OrderScreen.PARTNER ||
                    getMenuState(MainMenuView.this) == OrderScreen.BECOME_DRIVER ||
                    getMenuState(MainMenuView.this) == OrderScreen.OFFER ||
                    getMenuState(MainMenuView.this) == OrderScreen.FRAME_PARTNER) {
                hideDraraRexPanel(MainMenuView.this);
            } else if (getMenuState(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS ||
                    getMenuState(MainMenuView.this) == OrderScreen.SELECTING_PAYMENT_OPTIONS ||
                    getMenuState(MainMenuView.this) == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                getOrderDetailsView(MainMenuView.this).setBottomSeparatorVisible(true);
            }
        }
    }
}
