package com.zenrenix.obsavan.view.view.main_menu;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.OrderState;
import app.mainmenu.MainMenuAnimator;
import app.order.OrderFacade;
import app.requirements2.RequirementsRepository;
import app.routes.RoutesState;
import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;
import app.ui.base.SwipeDetector;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.utils.animation_utils.ViewTransitions;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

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

import jaldato.JaldaToRepository;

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
    MainMenuListener,
    MenuPreScreenView.Listener,
    MenuComboAddressesView.ComboAddressesListener,
    OrderEntranceView.OrderEntranceListener,
    RequestAmountView.Listener,
    AuctionAmountView.AmountListener,
    StopListFragment.StopListCallback,
    StopDetailView.StopDetailListener,
    CombinedOrderInfoView.CombinedOrderListener,
    menu.CommentView.OnCommentDoneListener,
    menu.RequirementsView.RequirementsListener {

  public final gn.a_2 disposables = new gn.a_2();

  public RequestAmountView paymentOptionsView;
  public CrewGroupDetailInfoPagerView crewGroupDetailPager;
  public StopsMenuView busSelectedView;
  public AuctionAmountView auctionView;

  public MainMenuTabsAndButtonView bottomPanel;
  public JaldaToPanel dataSource;
  public SetTimeView addressPanel;
  public JaldaToRequestView addressesView;
  public SimpleJaldaToRequestView addressView;
  public JaldaToAttrsView bonusHolder;
  public WorkTypesListView addressView2;
  //crew types view
  public MenuSelectCrewTypeView draraRexView;
  //addresses editing view
  public MainMenuAddressesView crewListView;
  public MainMenuTabsView commentAddressView;
  public SelectCrewListView orderHolder;
  public CrewWebView crewTypeView;
  public RequirementAdditionalView preOrderView;
  public MenuTrackListView trackListView;
  //comment
  public MenuCommentView commentView;
  public MainMenuView2 addressSearchView;
  public MenuComboAddressesView comboAddressesView;

  public SwipeDetector dragDetector;
  public MainMenuDragAnimator dragAnimator;
  public MainMenuAnimator addressesEditor;
  public MainMenuCallback listener;
  public SwipeDetector.SwipeDirection dragDirection;

  public InterceptableFrameLayout mainContainer;

  public ViewGroup preOrderContainer;
  public ViewGroup draraRexContainer;
  public ViewGroup bottomContainer;
  public ViewGroup bottomViewContainer;

  public OrderScreen defaultDisplayingType;
  public OrderScreen nextDisplayingType;
  public MenuPreScreenView preScreenView;

  public PhoneToDialView phoneToDialView;

  public float dragOffset;
  public float containerHeight;

  public boolean additionalVisible;

  public boolean isDragging;
  public boolean crewGroupPagerTouched;

  public boolean isMenuLocked;

  public int savedFirstIndex = -1;
  public int lastSelectedTab = -1;
  public int bottomPadding = -1;
  public boolean firstLaunch = true;
  public boolean isDraggingUp = false;
  public boolean animationRunning2 = false;

  @Override
  public void resetDisplayingState2() {
    // The auction amount is pushed only when its value is valid or empty.
    if (auctionView != null && auctionView.isValidOrEmpty()) {
      onAmountChanged(auctionView.getValue());
    }
    // Tabs and button are reset before the main displaying type, then the alert is shown.
    setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
    setDisplayingType(OrderScreen.NOTHING_SELECTED);
    showAlert();
  }

  public void resetChildViews() {
    if (comboAddressesView != null) {
      comboAddressesView.clearDrawableCache();
    }
    if (bottomPanel != null) {
      bottomPanel.clearCachedIcons();
    }
    if (commentAddressView != null) {
      commentAddressView.resetState();
    }
    if (addressSearchView != null) {
      addressSearchView.hideAdapter();
    }
    if (crewGroupDetailPager != null) {
      crewGroupDetailPager.refreshAdapter();
    }
    if (bonusHolder != null) {
      bonusHolder.clearState();
    }
    if (addressView2 != null) {
      addressView2.releaseAdapter();
    }
    if (draraRexView != null) {
      draraRexView.clearCache();
    }
    if (trackListView != null) {
      trackListView.clearAddresses();
    }
    if (crewListView != null) {
      crewListView.resetDepartureAddress();
    }
  }

  // Splits touches between the drag handling of the container and the child views
  public final boolean onMainContainerTouch(View v, MotionEvent event) {
    // Touch handling runs only when dragging is allowed and an event exists; otherwise every event
    // goes straight to the child views.
    if (canDrag() && event != null) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // The down point is kept in these two fields (raw Y in dragOffset, raw X in
          // containerHeight) until UP or CANCEL resets both to -1.
          dragOffset = event.getRawY();
          containerHeight = event.getRawX();
          // The down event goes to both the container and the child, so either one can take over
          // once a drag direction is known.
          dispatchToContainer(event);
          dispatchToChild(event);
          break;
        case MotionEvent.ACTION_MOVE:
          // Move events are dropped until a swipe direction has been detected.
          if (hasDragDirection()) {
            if (isSlideActive()) {
              if (shouldExpandMenu(false) || isDraggedDown(false)) {
                // crewGroupPagerTouched makes resetBackground run only once per gesture, on the
                // first move that drags the crew group pager.
                if (!crewGroupPagerTouched && dragAnimator.getTargetView() instanceof CrewGroupDetailInfoPagerView) {
                  crewGroupPagerTouched = true;
                  resetBackground();
                }
                // Once the child has taken the drag (isDragging), later moves no longer reach the
                // container.
                if (!isDragging) {
                  dispatchToContainer(event);
                }
              } else if (dragDirection == SwipeDetector.SwipeDirection.UP && isDraggingUp ||
                  dragDirection == SwipeDetector.SwipeDirection.DOWN && animationRunning2) {
                // From here the child owns the gesture: isMenuLocked makes sure it also receives
                // the final UP or CANCEL.
                isDragging = true;
                dispatchToChild(event);
                isMenuLocked = true;
              }
            } else {
              dispatchToChild(event);
              isMenuLocked = true;
            }
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          dispatchToContainer(event);
          // The child gets the closing event only if it was handed moves or the gesture counts as
          // a click. Otherwise it would see a down with no matching up.
          if (isMenuLocked || isClickAt(event.getRawY(), event.getRawX())) {
            dispatchToChild(event);
          }
          // Per-gesture state is cleared on both UP and CANCEL so the next ACTION_DOWN starts
          // fresh.
          dragDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
          crewGroupPagerTouched = false;
          isMenuLocked = false;
          dragOffset = -1f;
          containerHeight = -1f;
          isDragging = false;
          break;
      }
      // The swipe detector is fed every event after the switch, including UP and CANCEL after the
      // reset above.
      dragDetector.onTouchEvent(event);
    } else {
      if (event != null) {
        dispatchToChild(event);
      }
    }
    // Always returns false, so the event is never reported as consumed here.
    return false;
  }

  public void showBusSelectedLayout() {
    if (bottomContainer.getVisibility() != VISIBLE) {
      bottomContainer.setVisibility(VISIBLE);
    }
    if (addressesEditor.isCrewAvailable() && !isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
      replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
    }
    mainContainer.removeAllViews();
    ViewAnimations.wrapContentHeight(mainContainer);
    // The normal_margin dimension is used as the collapsed height for both bottomViewContainer and
    // bottomPanel.
    int measuredHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
    ViewAnimations.setHeight(bottomViewContainer, measuredHeight);
    ViewAnimations.setHeight(bottomPanel, measuredHeight);
    bottomPanel.setVisibility(INVISIBLE);
    bottomPanel.getAdditionalGroup().setVisibility(GONE);
    bottomPanel.getAdditionalGroup().setAlpha(1f);
    bottomPanel.setBottomSeparatorVisible(false);
    // measuredHeight is reused for the additional group's own measured height, which is applied
    // only after the group is set to GONE with full alpha.
    measuredHeight = ViewAnimations.measureHeight(bottomPanel.getAdditionalGroup());
    ViewAnimations.setHeight(bottomPanel.getAdditionalGroup(), measuredHeight);
    if (addressesEditor.isCrewAvailable()) {
      draraRexView.animate().alpha(1f).setDuration(150).start();
      // Never shrink the crew types view below its original height, even if it measures smaller
      // now.
      measuredHeight = Math.max(ViewAnimations.measureHeight(draraRexView), draraRexView.getViewOriginalHeight());
      ViewAnimations.setHeight(draraRexView, measuredHeight);
    }
    addressesEditor.setState(OrderScreen.BUS_SELECTED);
    preOrderContainer.setAlpha(0f);
    // The 250 ms delay is longer than the 150 ms fade-in above, so hideDraraRex runs after that
    // fade has had time to finish.
    draraRexView.postDelayed(() -> hideDraraRex(), 250);
    dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
    bottomPanel.showAlert();
    setDisplayingType(OrderScreen.BUS_SELECTED);
    setTabsAndButtonDisplayingType(OrderScreen.BUS_SELECTED);
    crewListView.setAlpha(1f);
    bottomPanel.setAlpha(1f);
    draraRexView.setAlpha(1f);
    bottomPanel.getBottomSeparator().setAlpha(1f);
    setMainContainerDraggingState(true);
    if (listener != null) {
      listener.onBusLayoutShown();
    }
    if (RoutesState.getInstance().isEnabled()) {
      ViewAnimations.wrapContentHeight(bottomViewContainer);
      ViewAnimations.wrapContentHeight(draraRexView);
    }
    // Drag flags are cleared so a drag left over from the previous screen cannot steer the next
    // touch.
    isDraggingUp = false;
    animationRunning2 = false;
    firstLaunch = false;
  }

  public final void animateBottomButtons() {
    ViewTransitions.fadeOutAndSlide(bottomPanel.getOrderActionButton(), bottomPanel.getAuctionControlButton(), bottomPanel.getGuideline(), this::refreshFooter);
  }

  @Override
  public void onBackRequested2() {
    // Going back reselects the payment options step.
    onCrewGroupSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
  }

  public void hideStopsView() {
    if (paymentOptionsView != null) {
      paymentOptionsView.clearInput();
    }
  }

  public final void postMainContainerDragging(boolean isDragging) {
    crewListView.setLoadingIndicator2(isDragging);
  }

  // Returns null for a null state, for SELECTING_ARRIVAL_ADDRESS and for any state not listed. The
  // edit-closing states call closeAddressesEdit when the listener is built, not when it is
  // clicked.
  public final View.OnClickListener createClickListenerForState(OrderScreen state) {
    if (state != null) {
      switch (state) {
        case EDITING_ALL_ADDRESS:
          closeAddressesEdit();
          return view -> onTrackListCloseClick(view);
        case SELECTING_DEPARTURE_ADDRESS:
          closeAddressesEdit();
          return view -> onTrackListHideClick(view);
        case SELECTING_DEPARTURE_FROM_SUGGESTED:
        case SELECTING_ARRIVAL_FROM_SUGGESTED:
          return view -> onClearComboAddresses(view);
        case SELECTING_ARRIVAL_ADDRESS:
          // This state closes address editing but gets no click listener.
          closeAddressesEdit();
          break;
        case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
          return view -> onOrderPanelClicked(view);
        case SELECTING_SPECIAL_TRANSPORT_ATTRS:
          return view -> onDialogClicked(view);
        case SELECTING_CREW_TYPE:
          return view -> onCrewGroupClick(view);
        case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
          return view -> onCommentsClicked(view);
        case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
          return view -> onServiceActionClick(view);
        case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
          return view -> onSavedAddressesClick(view);
        case SELECTING_REQUIREMENTS:
        case SELECTING_PAYMENT_OPTIONS:
        case SELECTING_PRE_ORDER_TIME:
          return view -> onPreOrderClick(view);
        case SELECTING_CREW:
          return view -> onCommentClick(view);
        case ADDING_COMMENT:
        case ADDING_PHONE:
          return view -> onExtraServicesClick(view);
        case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
          return view -> onOrderControllerClick(view);
        case ADDING_SPECIAL_TRANSPORT:
          return view -> onJaldaToAddClick(view);
        case CODE_INPUT:
          return view -> onBonusClick(view);
        case BONUS_SELECT:
          return view -> onBonusSelectClick(view);
        case PARTNER:
        case OFFER:
          return view -> onRequirementsClick(view);
        case SELECTING_ROUTE:
          return view -> onBusClick(view);
        case ADDING_ENTRANCE:
          return view -> onComboAddressesClick(view);
        case AUCTION:
          return view -> onBackButtonClick(view);
        case SHOW_STOPS_LIST:
          return view -> onRouteClick(view);
        case INVOICE_AMOUNT:
          return view -> onPaymentOptionsClick(view);
        case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
          return view -> onDeliveryClick(view);
        case COMBINED_INFO:
          return view -> onOrderButtonClick(view);
      }
    }
    return null;
  }

  // Waits 1000 ms before resumeInteraction runs. Failures go to ErrorLogger, and the handle is
  // added to disposables.
  public final void startDebounceTimer() {
    gn.b_2 disposable = dn.b_2.F(1000, TimeUnit.MILLISECONDS)
        .E(co.a_2.b())
        .v(fn.a_2.a())
        .C(this::resumeInteraction, ErrorLogger.getInstance()::logError);

    disposables.b(disposable);
  }

  @Override
  public void onStopListUpdated() {
    if (listener != null) {
      listener.onStopListUpdated();
    }
  }

  // -1 marks each saved value as unset.
  public final void resetSavedIndexes() {
    savedFirstIndex = -1;
    lastSelectedTab = -1;
    bottomPadding = -1;
  }

  public final void showMainScreen(ViewPropertyTween.AnimationEndListener action) {
    // The caller's action runs first, before any of the main screen is restored.
    action.onAnimationEnd();
    // Same condition as requestRequirementsIfNeeded: requirements must exist, the crew type must
    // require them and multi-stop must be off.
    if (RequirementsRepository.getInstance().hasRequirements() && DraraRexManager.getInstance().requiresRequirements() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
      onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
    }
    if (!isViewInGroupById(R.id.main_view_container, crewListView)) {
      replaceViewInGroupById(R.id.main_view_container, crewListView);
    }
    bottomPanel.setAlpha(1f);
    bottomPanel.setVisibility(VISIBLE);
    // The separator is made visible only with the pre-order template on; otherwise its visibility
    // is left unchanged, while its alpha is always reset to 1.
    if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
      bottomPanel.getBottomSeparator().setVisibility(VISIBLE);
    }
    bottomPanel.getBottomSeparator().setAlpha(1f);
    ViewAnimations.wrapContentHeight(draraRexContainer);
    ViewAnimations.wrapContentHeight(draraRexView);
    ViewAnimations.wrapContentHeight(bottomViewContainer);
    if (listener != null) {
      listener.onScreenModeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
    }
    // Saved indexes are cleared last, after the listener has been told about the mode change.
    resetSavedIndexes();
    resetAnimations();
  }

  public void onDraraRexChanged() {
    if (draraRexView != null) {
      draraRexView.clearSelection();
    }
  }

  public void refreshCrewsAndTypes() {
    if (draraRexView != null) {
      draraRexView.setNeedToUpdateTypes(true);
      draraRexView.showAlert();
    }
    if (bottomPanel != null) {
      bottomPanel.hideControlsIfVisible();
    }
  }

  @Override
  public void onRefresh() {
    setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
    setNeedToUseAnimation(true);
    setTabsAndButtonDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
    showAlert();
  }

  @Override
  public void onTransportItemSelected(TransportItem item) {
    addressPanel.setTransportItem(item);
  }

  @Override
  public void onCrewTypeChanged() {
    CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
    // With no current crew type the displaying type is left unchanged, but the rest of the refresh
    // still runs.
    if (crewType != null) {
      // Bus crew types disable route transport loading and switch both the panel and this view to
      // BUS_SELECTED.
      if (crewType.isBusType()) {
        setNeedToLoadRouteTransport(false);
        if (bottomPanel != null) {
          bottomPanel.setDisplayingType(OrderState.BUS_SELECTED);
        }
        setDisplayingType(OrderScreen.BUS_SELECTED);
      } else {
        if (bottomPanel != null) {
          bottomPanel.setDisplayingType(OrderState.NOTHING_SELECTED);
        }
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
      }
    }
    if (crewGroupDetailPager != null && crewGroupDetailPager.isAttachedToWindow()) {
      crewGroupDetailPager.selectCurrentCrewType();
    }
    // The route is selected only when the stops view is attached and routes are enabled.
    if (busSelectedView != null && busSelectedView.isAttachedToWindow() && RoutesState.getInstance().isEnabled()) {
      busSelectedView.selectCurrentRoute();
    }
    if (crewListView != null) {
      crewListView.adjustMenuHeight();
    }
    if (listener != null) {
      listener.onCrewTypeChanged();
    }
    onEntranceCleared();
    // With multi-stop on, the new flow refreshes departure time on addressView and the old flow
    // resets the date and time on addressesView.
    if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
      if (JaldaToRepository.getInstance().isNewFlowEnabled()) {
        addressView.refreshDepartureTime();
      } else {
        addressesView.setupDateTime();
      }
    }
    createTabsView();
    setNeedToUseAnimation(true);
    // The first child and the container share the same visibility. INVISIBLE still keeps their
    // layout space.
    bottomContainer.getChildAt(0).setVisibility(isMenuAvailable() ? View.VISIBLE : View.INVISIBLE);
    bottomContainer.setVisibility(!isMenuAvailable() ? View.INVISIBLE : View.VISIBLE);
  }

  public void hideCommentView() {
    commentView.clearComment();
  }

  public final void requestRequirementsIfNeeded() {
    if (RequirementsRepository.getInstance().hasRequirements() && DraraRexManager.getInstance().requiresRequirements() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
      onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
    }
  }

  public void refreshMainView() {
    if (crewListView != null) {
      crewListView.applyLayoutMode();
    }
  }

  public void updateRouteAddresses() {
    if (orderHolder != null) {
      orderHolder.reloadCurrentTab();
    }
  }

  @Override
  public void onCombinedInfoRequested() {
    DraraRexManager draraRexManager = DraraRexManager.getInstance();
    // Combined info opens only when a crew type is selected and combined orders are enabled;
    // otherwise nothing changes.
    if (draraRexManager.getCurrentCrewType() == null || !draraRexManager.isCombinedOrdersEnabled()) {
      return;
    }
    setNeedToUseAnimation(true);
    setTabsAndButtonDisplayingType(OrderScreen.COMBINED_INFO);
    setDisplayingType(OrderScreen.COMBINED_INFO);
    showAlert();
  }

  public void updateCrewAvailability() {
    if (draraRexView != null) {
      draraRexView.resetSelectedSuperGroup();
    }
  }

  public final void showArrivalAddressSelection() {
    // The main container is cleared before the combo addresses view is checked and inserted.
    clearGroupById(R.id.main_view_container);
    if (!isViewInGroupById(R.id.main_view_container, comboAddressesView)) {
      // Focus and ARRIVAL mode are set before the view is attached.
      comboAddressesView.focusSearchField();
      comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
      replaceViewInGroupById(R.id.main_view_container, comboAddressesView);
    }
    preOrderContainer.setVisibility(VISIBLE);
    preScreenView.setAlpha(1f);
    setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
    setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
    // Arrival selection opens with the menu anchored at the top position.
    dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
    AnalyticsManager.getInstance().logEventWithBundle("on_pre_screen_where_click", new Bundle());
    AnalyticsManager.getInstance().logOrderCompleted();
    comboAddressesView.setFocusable(true);
    if (listener != null) {
      listener.onArrivalSelectionShown();
    }
    // A status code of -1 is raised to 0; any other code is left as is.
    if (OrderFacade.getInstance().getCurrentStatusCode() == -1) {
      OrderFacade.getInstance().setCurrentStatusCode(0);
    }
    setNeedToUseAnimation(true);
  }

  public void updatePhoneToDial() {
    if (phoneToDialView != null) {
      phoneToDialView.refresh();
    }
  }

  public void setSelectedTabIndex(int index) {
    if (addressView != null) {
      addressView.setDurationValue(index);
    }
  }
}
