package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import app.analytics.AnalyticsManager;
import schedulers.UiSchedulers;
import app.drararex.DraraRexManager;
import app.customization.CustomizationManager;
import app.map.descriptor.MapDisplayMode;
import state.MenuState;
import app.map.descriptor.OrderScreen;
import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;
import app.ui.base.SwipeDetector;
import clientinfo.ClientInfoManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import disposables.DisposableBag;
import disposables.DisposableHandle;
import subjects.SignalSubject;

import java.util.Queue;

import logging.ErrorLogger;

import menu.CommentView;
import menu.CrewWebView;
import menu.PaymentOptionsView2;
import menu.RequirementsView;
import menu.SetTimeView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToPanel;
import menu.JaldaToRequestView;

public class MainMenuView extends BaseCustomView implements
        MainMenuAddressesView.AddressMenuListener, MainMenuTabsAndButtonView.MenuActionListener,
        MenuSelectCrewTypeView.Listener, PaymentOptionsMenuView.PaymentOptionsListener, RequirementsMenuView.MenuListener,
        SimpleJaldaToRequestView.JaldaToListener, JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener, PaymentOptionsView2.PaymentOptionsListener, CrewGroupPagerView.CrewGroupListener,
        MainMenuView2.MainMenuListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        MainMenuTabsView.TabListener, RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener, PhoneToDialView.Listener, JaldaToAttrsView.OnSelectRequestListener,
        CrewWebView.Listener, SetTimeView.TimeListener, SelectCrewListView.SelectCrewListener,
        MenuBonusView.BonusChangeListener, PromoCodeMenuView.PromoCodeMenuListener, MainMenuListener, MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener, OrderEntranceView.OrderEntranceListener, RequestAmountView.Listener,
        AuctionAmountView.AmountListener, StopListFragment.StopListCallback, StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener,
        CommentView.OnCommentDoneListener, RequirementsView.RequirementsListener {

    public CrewWebView crewWebView;
    public float dragOffset;
    public CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    public boolean isMainPanelVisible;
    public boolean isBottomPanelVisible;
    public MainMenuTabsView tabsView;
    public boolean isDraraRexVisible;
    public boolean isBonusVisible;
    public PhoneToDialView phoneToDialView;
    public boolean hasFocus;
    public boolean isSwitchingMode;
    public boolean isTransparentBackground;
    public boolean isDragging;
    public boolean isExpanded;
    public boolean isDraraRexShown;
    public boolean isAddressShown;
    public boolean isMenuLocked;
    public MenuComboAddressesView comboAddressesView;
    public View bottomSheetView;
    public StopDetailView stopDetailView;
    public MainMenuDragAnimator dragAnimator;
    public Callbacks callbacks;
    public MenuState menuState;
    public ViewGroup mainViewContainer;
    public DragAnimatorListener dragAnimatorListener;
    public ViewGroup bottomViewContainer;
    public MenuScrollListener scrollListener;
    public InterceptableFrameLayout mainContainer;
    public boolean additionalVisible;
    public ViewGroup draraRexContainer;
    public ViewGroup menuContainer;
    public MainMenuAddressesView addressesView;
    public MainMenuTabsAndButtonView bottomPanel;
    public SelectCrewListView selectCrewListView;
    public boolean isBottomMenuEnabled;
    public MenuSelectCrewTypeView draraRexView;
    public SimpleJaldaToRequestView simpleJaldaToRequestView;
    public SwipeDetector.State swipeState;
    public CommentView commentView;
    public boolean crewGroupPagerTouched;
    public boolean animationRunning;
    public JaldaToRequestView jaldaToRequestView;
    public JaldaToListView jaldaToListView;
    public PaymentOptionsView2 paymentOptionsView;
    public boolean isReverseAnimationRunning;
    public JaldaToAttrsView jaldaToAttrsView;
    public JaldaToPanel jaldaToPanel;
    public SetTimeView setTimeView;
    public boolean isEnabledByShow;
    public RequirementsView requirementsView;
    public float containerHeight;
    /**
     * Created once per view instance and never reassigned.
     */
    public final SignalSubject subject = SignalSubject.create();
    /**
     * These three start at -1 instead of 0, so a later value of 0 stays distinguishable from the
     * initial one.
     */
    public int savedDragPosition = -1;
    public int lastSelectedTab = -1;
    public int bottomPadding = -1;
    public boolean isAddressEditAllowed = true;
    public boolean firstLaunch = true;
    public boolean isAnimationEnabled = true;
    public boolean isCrewSelected = false;
    public boolean isPartnerFrameSelected = false;
    public boolean isFirstLayoutPass = true;
    public boolean isBottomVisible = true;

    /**
     * The check reads bottomViewContainer but hides bottomSheetView, a separate view. If the
     * container is INVISIBLE or GONE, the sheet keeps whatever visibility it has.
     */
    public final void hideBottomSheetIfBottomVisible() {
        if (bottomViewContainer.getVisibility() == View.VISIBLE) {
            bottomSheetView.setVisibility(View.GONE);
        }
    }

    /**
     * The panel field is read once into a local. Nothing happens when no special transport panel
     * exists.
     */
    public final void onJaldaToClick(View view) {
        JaldaToPanel panel = this.jaldaToPanel;
        if (panel != null) {
            panel.trySelectJaldaTo();
        }
    }

    /**
     * The event is logged with an empty bundle, so it carries no parameters.
     */
    public final void logPaymentOptionsOpen() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_payment_options_open", bundle);
    }

    /**
     * Every subscription is added to the bag passed in. Disposing that bag stops all of the loads
     * started here.
     */
    public static class InitialLoader {
        public final DisposableBag disposables;

        public InitialLoader(DisposableBag disposables) {
            this.disposables = disposables;
        }

        /**
         * Each argument may be null and is then skipped. The others still refresh, in the order
         * shown.
         */
        public static void reloadViews(MainMenuView2 adapter,
                                       MainMenuTabsAndButtonView bottomPanel,
                                       MenuSelectCrewTypeView menuSelectCrewTypeView,
                                       MainMenuTabsView tabsView) {
            if (adapter != null) {
                adapter.showAdapter();
            }
            if (bottomPanel != null) {
                bottomPanel.showAlert();
            }
            if (menuSelectCrewTypeView != null) {
                menuSelectCrewTypeView.showAlert();
            }
            if (tabsView != null) {
                tabsView.showAlert();
            }
        }

        /**
         * Only true values pass the filter, so a logout emission never refreshes the adapter. The
         * callback runs on the main thread because it touches views.
         */
        public final void startLoggedInLoad(MainMenuView2 adapter) {
            DisposableHandle disposable = ApplicationProvider.getInstance().loginStateUpdates()
                    .filter(isLogged -> isLogged)
                    .observeOn(UiSchedulers.mainThread())
                    .subscribe(isLogged -> {
                                if (adapter != null) {
                                    adapter.showAdapter();
                                }
                            },
                            throwable -> ErrorLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

        /**
         * Only transitions to online trigger a refresh. Going offline is filtered out.
         */
        public final void startOnlineLoad(MainMenuView2 adapter) {
            DisposableHandle disposable = ApplicationProvider.getInstance().connectionStateUpdates()
                    .filter(isOnline -> isOnline)
                    .observeOn(UiSchedulers.mainThread())
                    .subscribe(isOnline -> {
                                if (adapter != null) {
                                    adapter.showAdapter();
                                }
                            },
                            throwable -> ErrorLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

        /**
         * Customization updates refresh the adapter only when their cached data is valid.
         */
        public final void startCustomizationLoad(MainMenuView2 adapter) {
            DisposableHandle disposable = CustomizationManager.getInstance().getUpdates()
                    .filter(CacheableData::isCachedDataValid)
                    .observeOn(UiSchedulers.mainThread())
                    .subscribe(customization -> {
                                if (adapter != null) {
                                    adapter.showAdapter();
                                }
                            },
                            throwable -> ErrorLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

        /**
         * Every client list signal refreshes all four views through reloadViews, with no
         * filtering.
         */
        public final void startClientsLoad(MainMenuView2 adapter,
                                           MainMenuTabsAndButtonView bottomPanel,
                                           MenuSelectCrewTypeView menuSelectCrewTypeView,
                                           MainMenuTabsView tabsView) {
            DisposableHandle disposable = ClientInfoManager.getInstance().getLoadSubject().getClientList()
                    .observeOn(UiSchedulers.mainThread())
                    .subscribe(() -> reloadViews(adapter, bottomPanel, menuSelectCrewTypeView, tabsView),
                            throwable -> ErrorLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }
    }

    /**
     * ScreenTransitions null-checks the callbacks before calling them. Transitions still run when
     * no receiver is set.
     */
    public interface Callbacks {
        void onMenuClosed();

        void onBackToMainRequested();

        void setMapInteractionEnabled(boolean enabled);

        void openOrderScreen(OrderScreen screen, String argument);

        void onOrderCreated();

        void onDismissRequested();

        void onPaymentOptionsRequested();

        void onRequirementsRequested();

        void onPreOrderRequested();

        void setBottomPanelShown(boolean shown);

        void onBottomPositionReached();

        void onLoginRequested();

        void onPhoneCallRequested();

        void onBottomPanelAttached(MainMenuTabsAndButtonView panel);

        void onCommentRequested();

        void onDraraRexShown();

        void onBonusRequested();

        void onAmountChanged(double amount);

        void setMapDisplayMode(MapDisplayMode mode);

        void onPromoCodeRequested();

        void animatePanelsBetween(View first, View second, View third, View[] others, View fourth, View fifth,
                                  int fromHeight, int toHeight, ViewPropertyTween.EndListener listener);

        void onStopsListRequested();

        void onAddressesRequested();

        void animatePanelsTo(View first, View second, View third, View[] others, View fourth, View fifth,
                             int targetHeight, ViewPropertyTween.EndListener listener);

        void onTrackListRequested();

        void onMenuStateChanged(MenuState state);

        void onSearchTextChanged(String text);

        void onCrewInfoRequested();

        boolean isOrderInProgress();

        void onSettingsRequested();

        void onAuctionRequested();

        void onEntranceRequested();

        void onJaldaToRequested();

        void onDraraRexOpening();

        void onBottomOffsetChanged(int offset);

        void setMenuLocked(boolean locked);

        void onCombinedOrderRequested();

        void showMessage(String message);

        void hideKeyboard();

        void onPartnerFrameRequested();

        void onPreScreenRequested();

        void onMenuOpened();

        void onLinkClicked(String link);

        void onRouteRequested();

        void onOrderDetailsChanged();

        void onCrewSelected();

        void onMainPanelCollapsed();

        void onInvoiceRequested();

        void setStopEditedFlag(boolean edited);

        void onOfferRequested();

        void onTabSelected(int position);

        void onBecomeDriverRequested();

        void onDraraRexSwitchModeChanged(DraraRexSwitch.Mode mode);

        boolean isMapReady();

        void onBottomPanelDetached(MainMenuTabsAndButtonView panel);

        void onRoutesOpened();

        void onDriverInfoRequested();
    }

    /**
     * Inner class bound to one MainMenuView. Every helper reads that view's state through
     * MainMenuView.this.
     */
    public class ScreenTransitions {

        public final void hideAdditionalGroup() {
            bottomPanelOf(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * The tariff view is always hidden. Container content is shown only in NOTHING_SELECTED
         * and only when menuContainer has at least one child, since getChildAt(0) is null for an
         * empty group.
         */
        public final void resetNothingSelected() {
            tariffViewOf(MainMenuView.this).setVisibility(View.GONE);
            if (menuStateOf(MainMenuView.this) == MenuState.NOTHING_SELECTED
                    && menuContainerOf(MainMenuView.this).getChildAt(0) != null) {
                showContainerContent(MainMenuView.this, menuContainerOf(MainMenuView.this).getId());
            }
        }

        public final void showDefaultBottom() {
            bottomPanelOf(MainMenuView.this).resetSelection();
            bottomPanelOf(MainMenuView.this).setButtonEnabled(true);
            refreshMainMenuState(MainMenuView.this);
        }

        public final void hideAdditionalGroupOnly() {
            bottomPanelOf(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * hasOrder is evaluated first, so canEditOptions is only asked when an order exists. The
         * result is true only in the payment, requirements or pre-order time states.
         */
        public final boolean isSelectingOptions() {
            return OrderFacade.getInstance().hasOrder() && OrderFacade.getInstance().canEditOptions()
                    && (menuStateOf(MainMenuView.this) == MenuState.SELECTING_PAYMENT_OPTIONS
                    || menuStateOf(MainMenuView.this) == MenuState.SELECTING_REQUIREMENTS
                    || menuStateOf(MainMenuView.this) == MenuState.SELECTING_PRE_ORDER_TIME);
        }

        public final void hideCrewPannel() {
            tariffViewOf(MainMenuView.this).setVisibility(View.GONE);
        }

        /**
         * Cancels the running animation and rebinds the listener before anything else. The
         * transition below then starts from a settled state. The whole method does nothing when
         * the main content is already attached to main_view_container.
         */
        public final void showMainAfterTransition() {
            cancelCurrentAnimation(MainMenuView.this);
            updateMenuPanels(MainMenuView.this);
            bindListener(MainMenuView.this, MainMenuView.this);

            if (!isMainContentAttached(MainMenuView.this, R.id.main_view_container, mainContentOf(MainMenuView.this))) {
                if (shouldAnimateTransition(MainMenuView.this)) {
                    ViewAnimations.wrapContentHeight(bottomViewContainerOf(MainMenuView.this));
                    // The queued steps run in this order: restore the main panel, show all order
                    // panels, then show the bottom container.
                    Queue controlsQueue = viewAnimatorOf(MainMenuView.this)
                            .buildTransitionQueue(MenuState.EDITING_ALL_ADDRESS,
                                    this::restoreMainPanel,
                                    this::showOrderPanelsAll,
                                    this::showBottomContainer);

                    Queue draggingQueue;
                    // If the additional container is hidden, it is prepared first and the dragging
                    // views are collected fresh. If it is visible, the views already being dragged
                    // are reused.
                    if (additionalContainerOf(MainMenuView.this).getVisibility() != View.VISIBLE) {
                        prepareAdditionalContainer(MainMenuView.this);
                        draggingQueue = viewAnimatorOf(MainMenuView.this).collectDraggingViews(true, null);
                    } else {
                        draggingQueue = viewAnimatorOf(MainMenuView.this).currentDraggingViews();
                    }

                    transitionRunnerOf(MainMenuView.this).runTransition(controlsQueue, draggingQueue,
                            TransitionCallback.of(transitionListenerOf(MainMenuView.this)));
                } else {
                    if (bottomViewContainerOf(MainMenuView.this).getVisibility() != View.VISIBLE) {
                        bottomViewContainerOf(MainMenuView.this).setVisibility(View.VISIBLE);
                    }

                    // getChildAt returns null for an empty container. In that case only the bottom
                    // panel is faded, and null is passed to animateToMain.
                    View addressesViewUnwrapped = addressesContainerOf(MainMenuView.this).getChildAt(0);
                    if (addressesViewUnwrapped != null) {
                        addressesViewUnwrapped.setAlpha(0.f);
                    }
                    // Both views start at alpha 0 before animateToMain runs. finishMainTransition
                    // is called when the animation ends. The main-screen analytics event is logged
                    // only on this non-animated path.
                    bottomPanelOf(MainMenuView.this).setAlpha(0.f);

                    dragAnimatorOf(MainMenuView.this).animateToMain(bottomPanelOf(MainMenuView.this),
                            addressesViewUnwrapped, this::finishMainTransition);
                    AnalyticsManager.getInstance().logMainScreenShown();
                }
            }
        }

        /**
         * The crew types view is made transparent before it is attached. The attach happens only
         * when the animator has a crew types step and the view is not already in the container.
         */
        public final void prepareDraraRexView() {
            draraRexViewOf(MainMenuView.this).setAlpha(0.f);

            if (viewAnimatorOf(MainMenuView.this).hasDraraRexStep()) {
                boolean draraRexTransitionDetected = isDraraRexViewAttached(MainMenuView.this,
                        R.id.crew_types_view_container, draraRexViewOf(MainMenuView.this));
                if (!draraRexTransitionDetected) {
                    attachDraraRexView(MainMenuView.this, R.id.crew_types_view_container,
                            draraRexViewOf(MainMenuView.this));
                }
            }
            // The bottom panel is likewise set to alpha 0 and attached at most once.
            bottomPanelOf(MainMenuView.this).setAlpha(0.f);

            if (!isBottomPanelAttached(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this))) {
                attachBottomPanel(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this));
            }
        }

        /**
         * The menu state is refreshed whether or not an order exists. The selection is reset only
         * when one does.
         */
        public final void restoreMainPanel() {
            if (OrderFacade.getInstance().hasOrder()) {
                bottomPanelOf(MainMenuView.this).resetSelection();
            }
            refreshMainMenuState(MainMenuView.this);
        }

        /**
         * INVISIBLE keeps the layout space of both panels, unlike GONE.
         */
        public final void hideOrderPanels() {
            bottomPanelOf(MainMenuView.this).setVisibility(View.INVISIBLE);
            addressesViewOf(MainMenuView.this).setVisibility(View.INVISIBLE);
        }

        public final void showOrderPanelsAll() {
            bottomPanelOf(MainMenuView.this).setVisibility(View.VISIBLE);
            bottomPanelOf(MainMenuView.this).setButtonEnabled(true);
            bottomPanelOf(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            collapseDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            collapseMainContainer(MainMenuView.this, R.id.main_view_container);
        }

        /**
         * Alpha is restored to 1 together with visibility, because other paths leave these panels
         * at alpha 0.
         */
        public final void showAllPanels() {
            expandBottomContainer(MainMenuView.this, R.id.bottom_view_container);
            expandDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);

            ViewAnimations.wrapContentHeight(tariffViewOf(MainMenuView.this));
            ViewAnimations.wrapContentHeight(bottomViewContainerOf(MainMenuView.this));
            bottomPanelOf(MainMenuView.this).setAlpha(1.f);
            addressesViewOf(MainMenuView.this).setAlpha(1.f);
            bottomPanelOf(MainMenuView.this).setVisibility(View.VISIBLE);
            addressesViewOf(MainMenuView.this).setVisibility(View.VISIBLE);
        }

        /**
         * Guard so the bottom panel is shown only once per container.
         */
        public final void showBottomContainer() {
            if (!isBottomPanelShown(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this))) {
                showBottomPanel(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this));
            }
        }

        /**
         * Selection is reset only with an existing order. The panel is placed, made transparent
         * and set GONE only when not already placed. Otherwise its visibility is left as is. The
         * menu state is refreshed in every case.
         */
        public final void hideBottomContainer() {
            if (OrderFacade.getInstance().hasOrder()) {
                bottomPanelOf(MainMenuView.this).resetSelection();
            }
            if (!isBottomPanelPlaced(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this))) {
                placeBottomPanel(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this));
                bottomPanelOf(MainMenuView.this).setAlpha(0.f);
                bottomPanelOf(MainMenuView.this).setVisibility(View.GONE);
            }
            refreshMainMenuState(MainMenuView.this);
        }

        /**
         * The dragging state is cleared first and the transition-running flag last. The flag stays
         * true while the main and bottom containers are being finalized.
         */
        public final void finishMainTransition() {
            MainMenuView.this.setMainContainerDraggingState(false);
            finishMainContainerTransition(MainMenuView.this, R.id.main_view_container, mainContentOf(MainMenuView.this));
            finishBottomContainerTransition(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this));
            setTransitionRunning(MainMenuView.this, false);
        }

        public final void showDraraRexScreen() {
            resetDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            ViewAnimations.wrapContentHeight(menuContainerOf(MainMenuView.this));
            ViewAnimations.wrapContentHeight(bottomViewContainerOf(MainMenuView.this));
            bottomPanelOf(MainMenuView.this).setVisibility(View.VISIBLE);
            bottomPanelOf(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            bottomPanelOf(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);

            MainMenuView.this.updateSelectionState(false, false);

            // The combo addresses view is collapsed and refreshed only for the buses group, and
            // only when it exists.
            if (DraraRexManager.getInstance().isBusesGroup() && comboAddressesViewOf(MainMenuView.this) != null) {
                comboAddressesViewOf(MainMenuView.this).collapse();
                comboAddressesViewOf(MainMenuView.this).refresh();
            }

            // The stops list is closed only if it is the current state.
            if (menuStateOf(MainMenuView.this) == MenuState.SHOW_STOPS_LIST) {
                closeStopsList(MainMenuView.this);
            }

            // reset corners
            int defaultCornerRadius = (int) ObsavanApplication.instance()
                    .getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimations.setCornerRadius(trackListViewOf(MainMenuView.this), defaultCornerRadius);
        }

        /**
         * Main content is replaced and made non-focusable before the drag moves to
         * BOTTOM_POSITION. The callbacks then report the collapse before the bottom position.
         */
        public final void moveToBottomPosition() {
            replaceMainContent(MainMenuView.this, R.id.main_view_container, mainContentViewOf(MainMenuView.this));

            mainContentViewOf(MainMenuView.this).setFocusable(false);

            dragAnimatorOf(MainMenuView.this).moveTo(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
            showMainPanel(MainMenuView.this);
            // Callbacks may be null. In that case the move still happens, but nobody is told.
            if (callbacksOf(MainMenuView.this) != null) {
                callbacksOf(MainMenuView.this).onMainPanelCollapsed();
                callbacksOf(MainMenuView.this).onBottomPositionReached();
            }
        }

        /**
         * The indicator is shown only while the animator is idle. When it is busy, the current
         * visibility is kept.
         */
        public final void showIndicatorIfIdle() {
            if (!viewAnimatorOf(MainMenuView.this).isBusy()) {
                MainMenuView.this.setIndicatorVisibility(View.VISIBLE);
            }
        }

        public final void hideCrewAndBottom() {
            detachDraraRexContainer(MainMenuView.this, R.id.crew_types_view_container);
            detachBottomContainer(MainMenuView.this, R.id.bottom_view_container);
        }

        public final void hideCrewTopDivider() {
            draraRexViewOf(MainMenuView.this).getTopDivider().setVisibility(View.INVISIBLE);
        }

        public final void showAdditionalAlpha() {
            additionalContainerOf(MainMenuView.this).setVisibility(View.VISIBLE);
            additionalContainerOf(MainMenuView.this).setAlpha(1.f);
        }

        /**
         * The main container is restored before the crew views are placed. updateMenuPanels may
         * run twice: once here for SELECTING_CREW_TYPE, and again after the sizes are rewrapped.
         */
        public final void showDraraRexMain() {
            restoreMainContainer(MainMenuView.this, R.id.main_view_container);
            ViewAnimations.wrapContentHeight(addressesContainerOf(MainMenuView.this));
            if (menuStateOf(MainMenuView.this) == MenuState.SELECTING_CREW_TYPE) {
                updateMenuPanels(MainMenuView.this);
            }
            updateCrewSelection(MainMenuView.this);

            if (!isDraraRexViewInPlace(MainMenuView.this, R.id.crew_types_view_container, draraRexViewOf(MainMenuView.this))) {
                putDraraRexView(MainMenuView.this, R.id.crew_types_view_container, draraRexViewOf(MainMenuView.this));
            }
            if (!isBottomPanelInPlace(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this))) {
                putBottomPanel(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this));
            }

            additionalContainerOf(MainMenuView.this).setVisibility(View.GONE);
            // The crew selection is cleared before the callbacks run. onDraraRexOpening therefore
            // sees no selected crew.
            OrderFacade.getInstance().resetCrewSelection();

            // Order of calls: announce the opening, disable map interaction, then switch the map
            // to MAIN_SCREEN_CREWS. onDraraRexShown is sent only after the panels are updated.
            if (callbacksOf(MainMenuView.this) != null) {
                callbacksOf(MainMenuView.this).onDraraRexOpening();
                callbacksOf(MainMenuView.this).setMapInteractionEnabled(false);
                callbacksOf(MainMenuView.this).setMapDisplayMode(MapDisplayMode.MAIN_SCREEN_CREWS);
            }

            // Visibility is changed only when it differs. Alpha is not touched here.
            if (draraRexViewOf(MainMenuView.this).getVisibility() != View.VISIBLE) {
                draraRexViewOf(MainMenuView.this).setVisibility(View.VISIBLE);
            }

            ViewAnimations.wrapContentHeight(menuContainerOf(MainMenuView.this));
            ViewAnimations.wrapContentHeight(draraRexViewOf(MainMenuView.this));

            updateMenuPanels(MainMenuView.this);
            if (callbacksOf(MainMenuView.this) != null) {
                callbacksOf(MainMenuView.this).onDraraRexShown();
            }

            if (bottomPanelOf(MainMenuView.this) != null) {
                bottomPanelOf(MainMenuView.this).setButtonEnabled(true);
                bottomPanelOf(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            }
        }

        /**
         * Same sequence as hideBottomContainer, using dock instead of place.
         */
        public final void hideBottomWithRefresh() {
            if (OrderFacade.getInstance().hasOrder()) {
                bottomPanelOf(MainMenuView.this).resetSelection();
            }

            if (!isBottomPanelDocked(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this))) {
                dockBottomPanel(MainMenuView.this, R.id.bottom_view_container, bottomPanelOf(MainMenuView.this));
                bottomPanelOf(MainMenuView.this).setAlpha(0.f);
                bottomPanelOf(MainMenuView.this).setVisibility(View.GONE);
            }
            refreshMainMenuState(MainMenuView.this);
        }
    }
}
