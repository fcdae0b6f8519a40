package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import app.analytics.AnalyticsManager;

import app.map.descriptor.OrderScreen;

import app.map.descriptor.OrderState;

import app.payment.PaymentManager;

import app.requirements2.RequirementsRepository;

import app.drararex.DraraRexManager;

import app.routes.RoutesState;

import app.mainmenu.MainMenuAnimator;

import app.ui.base.BaseCustomView;

import app.ui.base.CrewGroupPagerView;

import app.ui.base.SwipeDetector;

import config.AuthManager;

import dialog.ObsavanBaseDialog;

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

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import androidx.core.content.ContextCompat;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import java.util.List;

public class MainMenuView extends BaseCustomView implements MainMenuAddressesView.AddressMenuListener,
        MainMenuTabsAndButtonView.MenuActionListener,
        MenuSelectCrewTypeView.Listener,
        PaymentOptionsMenuView.PaymentOptionsListener,
        RequirementsMenuView.MenuListener,
        SimpleJaldaToRequestView.JaldaToListener,
        JaldaToRequestView.OnActionListener,
        JaldaToListView.Listener, WorkTypesListView.WorkTypeListener,
        CrewGroupPagerView.CrewGroupListener,
        MainMenuView2.MainMenuListener, MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        MainMenuTabsView.TabListener,
        RequirementAdditionalView.RequirementListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialView.Listener,
        JaldaToAttrsView.OnSelectRequestListener,
        CrewWebView.Listener,
        SetTimeView.TimeListener, SelectCrewListView.SelectCrewListener, MenuBonusView.BonusChangeListener,
        PromoCodeMenuView.PromoCodeMenuListener,
        MainMenuCallbacks, MenuPreScreenView.Listener, MenuComboAddressesView.ComboAddressesListener,
        OrderEntranceView.OrderEntranceListener,
        RequestAmountView.Listener,
        AuctionAmountView.AmountListener, StopListFragment.StopListCallback, StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener, CommentView.OnCommentDoneListener,
        RequirementsView.RequirementsListener {

    public CrewWebView crewTypeView;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean crewSelectedFlag;
    public MainMenuView2 addressSearchView;
    public boolean additionalVisible;
    public MainMenuTabsView commentAddressView;
    public RequirementAdditionalView preOrderView;
    public boolean isWhiteBackground;
    public MenuCommentView commentView;
    public boolean isTransparentBackground;
    public PhoneToDialView phoneToDialView;
    public MenuTrackListView trackListView;
    public boolean framePartnerSelected;
    public PromoCodeMenuView addressPanelView;
    public MenuBonusView bonusView;
    public boolean isBonusVisible;
    public MenuPreScreenView preScreenView;
    public boolean isBottomPanelVisible;
    public boolean isDragging;
    public boolean isAutoPicking;
    public MenuComboAddressesView comboAddressesView;
    public OrderEntranceView menuDetailsView;
    public View bottomSheetView;
    public RequestAmountView paymentOptionsView;
    public AuctionAmountView auctionView;
    public StopsMenuView busSelectedView;
    public StopDetailView orderView;
    public CombinedOrderInfoView dralaRixView;
    public SwipeDetector dragDetector;
    public MainMenuDragAnimator dragAnimator;
    public MainMenuListener listener;
    public MainMenuAnimator addressesEditor;
    public OrderScreen displayingType;
    public OrderScreen previousDisplayingType;
    public OrderScreen defaultDisplayingType;
    public ViewGroup headerContainer;
    public ViewGroup preOrderContainer;
    public ViewGroup bottomContainer;
    public InterceptableFrameLayout mainContainer;
    public ViewGroup draraRexContainer;
    public ViewGroup bottomViewContainer;
    public MainMenuAddressesView crewListView;
    public MainMenuTabsAndButtonView bottomPanel;
    public SelectCrewListView orderHolder;
    public boolean hasFocus;
    public MenuSelectCrewTypeView draraRexView;
    public SimpleJaldaToRequestView addressView;
    public SwipeDetector.SwipeDirection dragDirection;
    public CommentView bottomPanelPresenter;
    public boolean animationRunning;
    public JaldaToRequestView addressesView;
    public JaldaToListView addressesView2;
    public WorkTypesListView addressView2;
    public boolean isBottomMenuEnabled;
    public JaldaToAttrsView bonusHolder;
    public JaldaToPanel dataSource;
    public SetTimeView addressPanel;
    public RequirementsView deliveryView;
    public final gn.a_2 disposables = new gn.a_2();
    public boolean isBottomVisible = true;
    public boolean firstLaunch = true;
    public boolean isDraggingUp = false;
    public boolean animationRunning2 = false;
    public boolean isDefaultBackground = true;
    public boolean addressesEditOpen = true;

    @Override
    public void animateExpand(View mainView, View secondaryView, View lastView, View[] views,
                              int previousState, int state, ViewPropertyTween.EndListener endListener) {
        // No expand animation runs when the default screen is BUS_SELECTED or no listener is set.
        // Both containers are reset to wrap content before the listener animates them.
        if (listener != null && defaultDisplayingType != OrderScreen.BUS_SELECTED) {
            ViewAnimations.wrapContentHeight(draraRexContainer);
            ViewAnimations.wrapContentHeight(draraRexView);
            listener.onExpandAnimation(mainView, secondaryView, lastView, views, draraRexView,
                    draraRexContainer, previousState, state, endListener);
        }
    }

    public void bindView(View view) {
        addressesEditor.setOverlayView(view);
    }

    public boolean isDraggerAtTop() {
        return dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.TOP_POSITION;
    }

    public final void setBottomVisible() {
        isBottomVisible = true;
    }

    public void selectJaldaTo() {
        // Switches only when multi-stop is enabled and the screen is not already showing, so
        // repeated calls do not redraw it.
        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            if (displayingType != OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                showAlert();
            }
        }
    }

    @Override
    public void onDismissed() {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void showPreScreen() {
        // The body runs only while animationRunning is set, and it clears the flag, so a repeated
        // call does nothing until the flag is set again.
        if (animationRunning) {
            animationRunning = false;
            dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.PRE_POSITION);
            ViewAnimations.wrapContentHeight(mainContainer);
            if (!isViewInGroupById(R.id.main_view_container, preScreenView)) {
                replaceViewInGroupById(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            if (preScreenView.getAlpha() != 1) {
                preScreenView.animate().alpha(1).setDuration(150).start();
            }
            if (isViewInGroupById(R.id.bottom_view_container, bottomPanel)) {
                clearGroupById(R.id.bottom_view_container);
            }
            if (isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                clearGroupById(R.id.crew_types_view_container);
            }

            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
        }

        // Cleared even when the body above was skipped, which stops handleTouch from forwarding
        // further moves in the current gesture.
        firstLaunch = false;
    }

    public boolean isSelectingAnySuggestion() {
        return displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == OrderScreen.SELECTING_CREW_TYPE ||
                displayingType == OrderScreen.SELECTING_ROUTE ||
                displayingType == OrderScreen.SHOW_STOPS_LIST ||
                displayingType == OrderScreen.SELECTING_REQUIREMENTS ||
                displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS;
    }

    public final void resetBackground() {
        // The default, white and transparent flags are mutually exclusive. Each setter clears the
        // other two and does nothing if its state is already set, so the background is not set
        // again needlessly.
        if (!isDefaultBackground) {
            isDefaultBackground = true;
            isTransparentBackground = isWhiteBackground = false;
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    public final void showBottomContainer() {
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEditorDone() {
        String phoneNumber = phoneToDialView.getPhoneNumber();
        // An empty number clears the phone to dial and moves on to requirements without checking
        // credentials.
        if (TextUtils.isEmpty(phoneNumber)) {
            OrderFacade.getInstance().setPhoneToDial(null);
            onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
        } else if (!AuthManager.getInstance().matchesStoredCredentials(phoneNumber, AuthManager.getInstance().getCountryCode())) {
            // The mismatch dialog is shown only for a g.b_2 context. Otherwise nothing happens and
            // the screen stays on the phone editor.
            if (getContext() instanceof g.b_2) {
                g.b_2 baseActivity = (g.b_2) getContext();
                new ObsavanBaseDialog.DialogBuilder(baseActivity)
                        .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessageRes(R.string.phone_to_dial_dialog_error)
                        .setButton0Res(
                                R.string.phone_to_dial_dialog_error_positive_btn,
                                this::resetCommentView)
                        .setButton3Res(R.string.app_cancel, this::clearOrderSelections)
                        .setCancelable(false)
                        .build(ObsavanBaseDialog.DialogBuilder.randomTag());
            }
        } else {
            OrderFacade.getInstance().setPhoneToDial(phoneNumber);
            onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
        }
    }

    @Override
    public boolean isAuctionWithBonus() {
        // Outside the auction screen this check always passes. On it, a missing auction view
        // counts as invalid.
        if (displayingType != OrderScreen.AUCTION) {
            return true;
        } else {
            return auctionView != null && auctionView.isValidOrEmpty();
        }
    }

    public final void setTouchListener() {
        mainContainer.setOnTouchListener((view, motionEvent) -> onMainContainerTouch(view, motionEvent));
    }

    public boolean isSelectingAddress() {
        // Also true whenever the drag animator rests at the bottom, whatever screen is displayed.
        return displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.BOTTOM_POSITION;
    }

    public final void setTransparentBackground() {
        if (!isTransparentBackground) {
            isTransparentBackground = true;
            isDefaultBackground = isWhiteBackground = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    public final void showSecondaryView() {
        // The secondary view is shown only while the bottom container is visible, so it never
        // appears on its own.
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            bottomSheetView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onContentChanged() {
        if (commentAddressView != null) {
            commentAddressView.showAlert();
        }
        if (bottomPanel != null) {
            bottomPanel.showAlert();
        }
    }

    @Override
    public void onValidityChanged(boolean valid) {
        // The argument is the inverse of validity, so the footer gets true when the input is
        // invalid.
        bottomPanel.setFooterButtonState(!valid);
    }

    @Override
    public void onOrderComplete() {
        if (listener != null) {
            listener.onOrderCompleted();
        }
    }

    // Each container is measured once after its first layout, then the menu heights are recalculated
    public void observeLayoutSizes() {
        draraRexContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each measurement runs only on the first
                // layout pass and never on later ones.
                getDraraRexContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // measure(0, 0) passes an UNSPECIFIED spec, so the measured height is the
                // content's unconstrained height, not the size the parent gave it.
                getDraraRexContainer(MainMenuView.this).measure(0, 0);
                setCrewPanelHeight(MainMenuView.this, getDraraRexContainer(MainMenuView.this).getMeasuredHeight());
                // A zero height while the menu should be shown means the container was still
                // empty, so the height is taken from the crew types view instead.
                if (getCrewPanelHeight(MainMenuView.this) == 0 && getMenuSettings(MainMenuView.this).shouldShowMenu()) {
                    setCrewPanelHeight(MainMenuView.this, ViewAnimations.measureHeight(getDraraRexView(MainMenuView.this)));
                }
                resetAnimations();
            }
        });

        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getMainContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getMainContainer(MainMenuView.this).measure(0, 0);
                setMainContainerHeight(MainMenuView.this, getMainContainer(MainMenuView.this).getMeasuredHeight());
                resetAnimations();
            }
        });

        bottomViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getBottomViewContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getBottomViewContainer(MainMenuView.this).measure(0, 0);
                setBottomViewHeight(MainMenuView.this, getBottomViewContainer(MainMenuView.this).getMeasuredHeight());

                // Unlike the crew panel, this fallback does not depend on the menu settings; any
                // zero height falls back to the bottom content view.
                if (getBottomViewHeight(MainMenuView.this) == 0) {
                    setBottomViewHeight(MainMenuView.this, ViewAnimations.measureHeight(getBottomContentView(MainMenuView.this)));
                }
                resetAnimations();
            }
        });
    }

    public boolean isSelectingFromSuggested() {
        return displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED;
    }

    public final void setWhiteBackground() {
        if (!isWhiteBackground) {
            isWhiteBackground = true;
            isDefaultBackground = false;
            isTransparentBackground = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    public final void showCancelDialog(final int reason) {
        Context context = getContext();
        if (context instanceof DialogsActivity) {
            DialogsActivity baseActivity = (DialogsActivity) context;
            if (!isBottomPanelVisible) {
                isBottomPanelVisible = true;
                // isBottomPanelVisible lets only the first call build the dialog. Nothing in this
                // class clears the flag, so later calls skip the dialog.
                new ObsavanBaseDialog.DialogBuilder(baseActivity)
                        .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessageRes(reason)
                        .setButton0Res(android.R.string.ok, null)
                        .setCancelable(true)
                        .build(ObsavanBaseDialog.DialogBuilder.randomTag());
            }
        }
        // Scheduled on every call, even when no dialog was built or the context is not a
        // DialogsActivity.
        postDelayed(() -> clearPreOrderPending(), 2000);
    }

    @Override
    public void onAmountChanged(double value) {
        // Amount changes are dropped entirely while there is no auction view.
        if (auctionView != null) {
            // Zero means no auction, so the flag is cleared and the cost is reset to 0.0. Any
            // other value, negative included, turns the auction on with that cost.
            if (value != 0) {
                PaymentManager.getInstance().setAuctionFlag(true);
                PaymentManager.getInstance().setAuctionCost(value);
            } else {
                PaymentManager.getInstance().setAuctionFlag(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
            }
        }
    }

    @Override
    public boolean isEntranceRequired() {
        return displayingType == OrderScreen.ADDING_ENTRANCE;
    }

    public boolean isSelectingAddressFields() {
        return displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS;
    }

    public final boolean hasCrewGroupData() {
        CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        boolean allowedComment = OrderFacade.getInstance().isCommentAllowed();
        boolean notFriendOrder = OrderFacade.getInstance().isNotFriendOrder();
        List<?> requirements = RequirementsRepository.getInstance().getSortedCopy(selectedCrewType);
        // && binds tighter than ||, so requirements count only when the list is non-null and
        // non-empty. Either of the two flags alone is enough.
        return allowedComment || notFriendOrder || requirements != null && !requirements.isEmpty();
    }

    public void updateDraraRex2() {
        if (draraRexView != null) {
            draraRexView.setNeedToUpdateTypes(true);
            draraRexView.showAlert();
            draraRexView.refreshRouteDraraRex();
        }
    }

    @Override
    public void onInputChanged(String text) {
        if (listener != null) {
            listener.onInputChanged(text);
        }
    }

    @Override
    public void onRefresh2() {
        if (listener != null) {
            listener.onRefresh2();
        }
    }

    @Override
    public void onEditRequested() {
        hasFocus = true;
        // The empty destination must be added before the count is read, so the status code points
        // at the new slot. With 2 destinations the count becomes 3 and the code is 2.
        OrderFacade.getInstance().getUncreatedOrder().addDestinationAddress(null);
        int statusCode = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressesCount() - 1;
        OrderFacade.getInstance().setCurrentStatusCode(statusCode);
        onLastAddressSelected();
        AnalyticsManager.getInstance().logPromoCodeEntered();
        AnalyticsManager.getInstance().logEventWithBundle("on_stop_add_from_track", new Bundle());
    }

    public final boolean hasStops() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // With no uncreated order there are no stops.
        if (order == null) {
            return false;
        } else {
            return order.isStopsExists();
        }
    }

    //===========================================================
    // Handle back press
    //===========================================================

    public boolean handleBackPress2() {
        // On the address field screens, back steps to the matching suggestion list instead of
        // leaving the menu.
        if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
            updatePanelVisibility();
            if (listener != null) {
                listener.onAddressSelecting();
            }
            return true;
        } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
            updatePanelVisibility();
            if (listener != null) {
                listener.onAddressSelecting();
            }
            return true;
        }

        if (crewGroupDetailPager != null && crewGroupDetailPager.handleBackPressed()) {
            if (crewGroupDetailPager.isPrizeChangeInfoShown()) {
                onPrizeInfoHidden();
            }
            return true;
        }

        if (addressesView != null && addressesView.handleBackPress()) {
            return true;
        }
        if (addressView != null && addressView.handleBackPress()) {
            return true;
        }
        if (addressesView2 != null && addressesView2.onBackPressed()) {
            return true;
        }
        if (dataSource != null && dataSource.trySelectJaldaTo()) {
            return true;
        }
        if (bottomPanelPresenter != null && bottomPanelPresenter.onBackRequested()) {
            return true;
        }
        if (addressPanel != null && addressPanel.handleBack()) {
            return true;
        }
        if (addressView2 != null && addressView2.handleBack()) {
            return true;
        }
        if (addressSearchView != null && addressSearchView.handleBackPressed()) {
            return true;
        }
        if (preOrderView != null && preOrderView.handleRequirementClick()) {
            return true;
        }
        if (trackListView != null && trackListView.handleBackPressed()) {
            AnalyticsManager.getInstance().logOrderCompleted();
            return true;
        }
        if (crewTypeView != null && crewTypeView.handleBackPressed()) {
            return true;
        }
        // submitComment() runs before the other two conditions are checked, so it takes effect
        // even when the press is not consumed here.
        if (commentView != null && commentView.submitComment() && JaldaToRepository.getInstance().isMultiStopEnabled() && OrderFacade.getInstance().isCommentAllowed()) {
            return true;
        }
        if (bonusHolder != null && bonusHolder.onBackRequested()) {
            return true;
        }
        if (orderHolder != null && orderHolder.handleBack()) {
            return true;
        }
        if (addressPanelView != null && addressPanelView.handleBack()) {
            return true;
        }
        if (bonusView != null && bonusView.handleBack()) {
            return true;
        }
        if (comboAddressesView != null && comboAddressesView.applyAddressChanges()) {
            setNeedToUseAnimation(true);
            return true;
        }
        if (menuDetailsView != null && menuDetailsView.handleBack()) {
            return true;
        }
        if (busSelectedView != null && busSelectedView.isAttachedToWindow() && busSelectedView.stopRouteTransportLoad()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
            showAlert();
            return true;
        }
        // Leaving stop details clears the selected stop and turns off route transport loading
        // before the default screen returns.
        if (orderView != null && orderView.isAttachedToWindow() && orderView.isDetailEnabled()) {
            RoutesState.getInstance().setSelectedStop(null);
            setDisplayingType(defaultDisplayingType);
            setNeedToLoadRouteTransport(false);
            showAlert();
            return true;
        }
        if (paymentOptionsView != null && paymentOptionsView.isAttachedToWindow() && paymentOptionsView.isAcceptable()) {
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            showAlert();
            return true;
        }
        if (auctionView != null && auctionView.isAttachedToWindow() && auctionView.isAuctionSupported()) {
            // With the pre-order template on, leaving the auction goes to NOTHING_SELECTED instead
            // of the default screen.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
            } else {
                setDisplayingType(defaultDisplayingType);
            }
            showAlert();
            return true;
        }
        if (dralaRixView != null && dralaRixView.isAttachedToWindow() && dralaRixView.handleBack()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            showAlert();
            return true;
        }
        // Whenever deliveryView exists, its result is the final answer. clearEdited runs first, so
        // edits are dropped even if the view does not consume the press.
        if (deliveryView != null) {
            deliveryView.clearEdited();
            return deliveryView.handleBackPressed();
        }
        return false;
    }

    public void setFooterVisible(boolean visible) {
        if (bottomPanel != null) {
            isBonusVisible = visible;
            bottomPanel.setFooterEnabled(visible);
        }
    }

    public final boolean canDrag() {
        // Dragging is blocked while picking a pre-order time, even when the menu is otherwise
        // available.
        return isMenuAvailable() && displayingType != OrderScreen.SELECTING_PRE_ORDER_TIME;
    }

    public void resetDraraRex() {
        if (draraRexView != null) {
            draraRexView.clearCrewTypeSelection();
        }
        setNeedToLoadRouteTransport(false);
    }

    public void refreshDraraRexView() {
        if (draraRexView != null) {
            draraRexView.showPlaceholder();
        }
    }

    @Override
    public void onHideBottom() {
        if (bottomPanel != null) {
            bottomPanel.setInProgress(false);
        }
        if (listener != null) {
            listener.onHideBottom();
        }
    }

    @Override
    public void onAddressChosen(AddressBeforeCreating address, boolean calcRequirements) {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // With no order or a null address the destination stays unchanged, but analytics and the
        // switch to the main screen still run.
        if (order != null && address != null) {
            order.setDestinationAddress(address);
        }

        if (calcRequirements) {
            AnalyticsManager.getInstance().logOrderStarted();
        }
        AnalyticsManager.getInstance().logEventWithBundle("on_pre_screen_template_click", new Bundle());
        // The crews open only after the state change to MAIN_SCREEN finishes its pending
        // animation.
        dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN).runPendingAnimation(() -> onMainCrewsOpened());
        preOrderContainer.setVisibility(GONE);
    }

    @Override
    public void onErrorDismissed() {
        addressSearchView.setScrollable(false);
    }

    @Override
    public void onAddPaymentRequested() {
        addressSearchView.setScrollable(true);
    }

    public final boolean isNotAuction() {
        return displayingType != OrderScreen.AUCTION;
    }

    public void refreshOrder() {
        if (auctionView != null) {
            auctionView.clearAmount();
        }
    }

    public void clearCrewTypeSelection() {
        if (draraRexView != null) {
            draraRexView.hidePlaceholder();
        }
    }

    @Override
    public void onCloseRequested() {
        if (listener != null) {
            listener.onCancelPayment();
        }
    }

    @Override
    public void hideContent() {
        if (listener != null && !isAutoPicking) {
            // The bus, vehicle sharing, route and stops list screens never report the bottom panel
            // to the listener.
            if (defaultDisplayingType != OrderScreen.BUS_SELECTED &&
                    defaultDisplayingType != OrderScreen.VEHICLE_SHARING &&
                    defaultDisplayingType != OrderScreen.SELECTING_ROUTE && defaultDisplayingType != OrderScreen.SHOW_STOPS_LIST) {
                listener.onBottomPanelShown(bottomPanel);
                isAutoPicking = false;
            }
        }
    }

    @Override
    public void onPartnerSelected(CrewType selectedCrewType) {
        // Only crew types of the PARTNER group open the partner screen, and crewTypeView must
        // already exist at that point.
        if (selectedCrewType != null && selectedCrewType.getCrewGroupProperties() != null &&
                selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
            setDisplayingType(OrderScreen.PARTNER);
            setNeedToUseAnimation(true);
            crewTypeView.setCrewType(selectedCrewType);
            showAlert();
            AnalyticsManager.getInstance().setTipAmount(selectedCrewType.getCrewTypeId());
            framePartnerSelected = true;
        }
    }

    public void resetScroll() {
        if (addressSearchView != null) {
            addressSearchView.pauseFromTab();
        }
    }

    // Always returns true, so the touch is consumed even when the menu is unavailable or the event
    // is null. In that case no branch runs and the drag detector never sees the event.
    public final boolean handleTouch(View view, MotionEvent motionEvent) {
        if (isMenuAvailable() && motionEvent != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // isBottomMenuEnabled makes onDragStarted fire once per gesture. UP and CANCEL
                    // clear it, so the next gesture reports again.
                    if (listener != null && !isBottomMenuEnabled) {
                        isBottomMenuEnabled = true;
                        listener.onDragStarted();
                    }

                    // Moves are ignored once firstLaunch is false, which showPreScreen sets, until
                    // the next DOWN, UP or CANCEL sets it back to true. A downward drag on the
                    // pre-screen is also never passed to the animator.
                    if (!firstLaunch || (dragDirection == SwipeDetector.SwipeDirection.DOWN && displayingType == OrderScreen.PRE_SCREEN)) {
                        break;
                    }

                    if (shouldExpandMenu(true) || isDraggedDown(true)) {
                        dragAnimator.onTouchEvent(createGestureParams(motionEvent), this);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    firstLaunch = true;
                    isBottomMenuEnabled = false;

                    // The target view is chosen before the animator gets the UP or CANCEL, so the
                    // release settles mainContainer.
                    dragAnimator.selectTargetView(mainContainer);
                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != OrderScreen.PRE_SCREEN) {
                        dragAnimator.onTouchEvent(createGestureParams(motionEvent), this);
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    firstLaunch = true;

                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != OrderScreen.PRE_SCREEN) {
                        dragAnimator.onTouchEvent(createGestureParams(motionEvent), this);
                    }
                    break;
                }
            }
            // Runs for every action that reaches the switch, including moves skipped by the break
            // above, so swipe detection still sees the whole gesture.
            dragDetector.handleEvent(motionEvent);
        }
        return true;
    }

    public void switchToPreScreen() {
        if (listener != null) {
            listener.onResetTransition(false);
            listener.onTransitionFlagChanged(false);
        }
        // The pre-screen layout is shown only after the state change to PRE_SCREEN finishes its
        // pending animation. The listener's transition flags are cleared first.
        dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN).runPendingAnimation(() -> showPreScreenLayout());
    }

    public final void setupConstraints() {
        // Subscriptions made by these bindings go into disposables, which is shared with this
        // view.
        ScreenTransitions transitions = new ScreenTransitions(disposables);
        ScreenTransitions.bindOrderAddress(transitions, addressSearchView);
        ScreenTransitions.bindOrderTabs(transitions, addressSearchView);
        ScreenTransitions.bindPreScreen(transitions, addressSearchView);
        ScreenTransitions.bindTransitions(transitions, addressSearchView, bottomPanel, draraRexView,
                commentAddressView);
    }

    @Override
    public void onScrollStateChanged2(boolean dragging, boolean scrolling) {
        this.isDraggingUp = dragging;
        this.animationRunning2 = scrolling;

        // The container stays in the dragging state while either a drag or a scroll is in
        // progress.
        if (scrolling || dragging) {
            setMainContainerDraggingState(true);
        } else {
            setMainContainerDraggingState(false);
        }
    }

    @Override
    public void onAmountConfirmed() {
        if (listener != null) {
            // Nothing is reported while there is no payment options view, even with a listener
            // set.
            if (paymentOptionsView != null) {
                listener.onAmountSelected(paymentOptionsView.getValue());
            }
        }
    }
}
