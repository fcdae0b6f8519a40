package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.ui.base.CrewGroupPagerView;
import app.ui.base.BaseCustomView;
import app.ui.base.SwipeDetector;

import jaldato.JaldaToRepository;

import app.map.descriptor.OrderScreen;
import app.map.descriptor.AddressSelectionType;
import app.map.descriptor.OrderState;

import app.mainmenu.MainMenuAnimator;
import menustate.MainMenuState;
import app.requirements2.RequirementsRepository;

import java.util.List;

import menu.CrewWebView;
import menu.RequirementsView;
import menu.CommentView;
import menu.SimpleJaldaToRequestView;
import menu.JaldaToRequestView;
import menu.JaldaToListView;
import menu.JaldaToAttrsView;
import menu.WorkTypesListView;
import menu.SetTimeView;

import logging.ErrorLogger;

import app.drararex.DraraRexManager;

/**
 * Root of the order menu. It implements the listeners of the child panels it hosts and switches
 * between them by OrderScreen.
 */
public class MainMenuView extends BaseCustomView implements MainMenuAddressesView.AddressMenuListener, MainMenuTabsAndButtonView.MenuActionListener, MenuSelectCrewTypeView.Listener, PaymentOptionsMenuView.PaymentOptionsListener, RequirementsMenuView.MenuListener, SimpleJaldaToRequestView.JaldaToListener, JaldaToRequestView.OnActionListener, JaldaToListView.Listener, WorkTypesListView.WorkTypeListener, CrewGroupPagerView.CrewGroupListener, MainMenuView2.MainMenuListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, MainMenuTabsView.TabListener, RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialView.Listener, JaldaToAttrsView.OnSelectRequestListener, CrewWebView.Listener, SetTimeView.TimeListener, SelectCrewListView.SelectCrewListener, MenuBonusView.BonusChangeListener, PromoCodeMenuView.PromoCodeMenuListener, MainMenuListener, MenuPreScreenView.Listener, MenuComboAddressesView.ComboAddressesListener, OrderEntranceView.OrderEntranceListener, RequestAmountView.Listener, AuctionAmountView.AmountListener, StopListFragment.StopListCallback, StopDetailView.StopDetailListener, CombinedOrderInfoView.CombinedOrderListener, CommentView.OnCommentDoneListener, RequirementsView.RequirementsListener {

    public OrderScreen displayingType;
    public OrderScreen defaultDisplayingType;

    public MainScreenTransitions firstPanel;
    public CrewScreenTransitions animationHelper;
    public AddressScreenTransitions addressTransitions;

    public InterceptableFrameLayout mainContainer;
    public ViewGroup bottomContainer, draraRexContainer, preOrderContainer, headerContainer;
    public MenuSelectCrewTypeView draraRexView;
    public MainMenuAddressesView crewListView;
    public MainMenuTabsAndButtonView bottomPanel;
    public ViewGroup bottomViewContainer;
    public TabLayout tabLayout;
    public MenuTrackListView trackListView;
    public MainMenuView2 addressSearchView;
    public JaldaToRequestView addressesView;
    public SimpleJaldaToRequestView addressView;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public CrewWebView crewTypeView;
    public MenuComboAddressesView comboAddressesView;
    public StopsMenuView busSelectedView;
    public StopDetailView orderView;
    public CombinedOrderInfoView dralaRixView;


    public SwipeDetector.SwipeDirection dragDirection;

    public boolean isBottomVisible = true;
    public boolean isMainPanelVisible;
    public boolean isDraraRexVisible;
    public boolean panelFlag;
    public boolean crewSelectedFlag;
    public boolean hasFocus;

    public MainMenuAnimator addressesEditor;
    public MainMenuState menuState;

    /**
     * Start at -1 until a value is stored.
     */
    public int bottomPadding = -1;
    public int lastTabPosition = -1;
    public int lastPagePosition = -1;
    public boolean isDraggingUp = false;
    public boolean animationRunning2 = false;

    /**
     * Allows expanding only on an upward drag while the container is still shorter than its
     * target. With tracks present the isDraggingUp flag is ignored. The target uses
     * getViewToShow(), which on INVOICE_AMOUNT also switches the pager to the payment page.
     */
    private boolean shouldExpandMenu(boolean hasTracks) {
        int height = computeContainerHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return ((hasTracks || !isDraggingUp) && dragDirection == SwipeDetector.SwipeDirection.UP && params.height < height);
    }

    /**
     * Only UP and DOWN count as an active slide. Null or any other direction gives false.
     */
    private boolean isSlideActive() {
        return dragDirection != null && (dragDirection == SwipeDetector.SwipeDirection.DOWN || dragDirection == SwipeDetector.SwipeDirection.UP);
    }

    /**
     * The view depends on the special transport request mode: addressView in simple mode,
     * addressesView otherwise.
     */
    private View getBundleRequestView() {
        if (JaldaToRepository.getInstance().isSimpleRequestMode()) {
            return addressView;
        } else {
            return addressesView;
        }
    }

    private BaseCustomView getCrewGroupDetailView() {
        return crewGroupDetailPager;
    }

    /**
     * 120 dp for a large container, otherwise 60 dp. At density 3 that is 360 px or 180 px.
     */
    private int getMainContainerHeight() {
        return OrderFacade.getInstance().isLargeMainContainer() ? ScreenUtils.dpToPx(120) : ScreenUtils.dpToPx(60);
    }

    /**
     * Height of the fully expanded menu: screen height minus status bar and small header. On API
     * 35 exactly, one extra margin is also taken off. Example: 2400 - 80 - 150 = 2170 px, less the
     * margin on API 35.
     */
    private int getMenuExpandedHeight() {
        int mainContainerTop = ScreenUtils.getStatusBarHeight(getContext());
        int headerHeight = (int) getContext().getResources().getDimension(R.dimen.header_view_height_small);
        int sdk35Offset = Build.VERSION.SDK_INT == 35 ? (int) getContext().getResources().getDimension(R.dimen.medium_extra_large_margin) : 0;
        return ScreenUtils.getScreenHeight() - mainContainerTop - headerHeight - sdk35Offset;
    }

    /**
     * The alternative payment page is used only when payment selection is enabled, the default
     * screen is not INVOICE_AMOUNT, no requirement is active, and payment is neither locked nor
     * preset. Every other path gives the regular payment page.
     */
    private int getPaymentPagerIndex() {
        if (OrderFacade.getInstance().isPaymentSelectionEnabled()) {
            if (defaultDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                return addressSearchView.getPagerAdapter().paymentPageIndex;
            }

            boolean useAlternativePage = !RequirementsRepository.getInstance().hasActiveRequirements() && !OrderFacade.getInstance().isPaymentLocked() && !OrderFacade.getInstance().isPaymentPreset();

            if (useAlternativePage) {
                return addressSearchView.getPagerAdapter().alternativePaymentPageIndex;
            }

            return addressSearchView.getPagerAdapter().paymentPageIndex;
        }

        return addressSearchView.getPagerAdapter().paymentPageIndex;
    }

    /**
     * The event value is the string "true" or "false". A null or empty selection gives "false".
     */
    private Bundle getRequirementsEventBundle() {
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
        List selectedRequirements = RequirementsRepository.getInstance().getSelectedRequirements(crewType, true, true);
        Bundle eventBundle = new Bundle();
        eventBundle.putString("requirements_selected", selectedRequirements != null && !selectedRequirements.isEmpty() ? "true" : "false");

        return eventBundle;
    }

    /**
     * Collapsed main screen height: base container, plus crew types only while they are shown,
     * plus the bottom panel.
     */
    private int getTargetMainScreenHeight() {
        int height = getMainContainerHeight();

        if (addressesEditor.isDraraRexShown()) {
            height += ViewAnimations.measureHeight(draraRexView);
        }

        return height + ViewAnimations.measureHeight(bottomPanel);
    }

    /**
     * On INVOICE_AMOUNT this also selects the payment page before returning, so calling it for a
     * height check changes the visible page too.
     */
    private View getViewToShow() {
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().paymentPageIndex);
            return addressSearchView;
        } else if (hasStops()) {
            return trackListView;
        }

        return comboAddressesView;
    }

    /**
     * Only the first child of the main container receives the event. Any exception is logged and
     * not rethrown, so a failing child cannot break the touch sequence. A null event is ignored.
     */
    private void dispatchToChild(MotionEvent event) {
        if (event != null) {
            try {
                if (mainContainer != null && mainContainer.getChildCount() > 0) {
                    View child = mainContainer.getChildAt(0);

                    if (child != null) {
                        child.dispatchTouchEvent(event);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.getInstance().logException(ex);
            }
        }
    }

    /**
     * A null event is ignored. bottomContainer must already be set.
     */
    private void dispatchToContainer(MotionEvent event) {
        if (event != null) {
            bottomContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * The changed params are set back and a layout is requested so the new height takes effect.
     */
    private void setMainContainerTargetHeight(boolean hasTracks) {
        int height = computeContainerHeight(hasTracks);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = height;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * Suggested and manual variants map to the same selection type. NOTHING_SELECTED falls back to
     * departure. Other screens and null leave the address view unchanged.
     */
    private void setSelectedAddressType(OrderScreen orderScreen) {
        if (orderScreen != null) {
            switch (orderScreen) {
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_ARRIVAL_ADDRESS:
                    crewListView.setDisplayingType(AddressSelectionType.SELECTING_ARRIVAL_ADDRESS);
                    break;

                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_ADDRESS:
                case NOTHING_SELECTED:
                    crewListView.setDisplayingType(AddressSelectionType.SELECTING_DEPARTURE_ADDRESS);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Maps each order screen to its bottom panel state. Some names differ, e.g.
     * SELECTING_SPECIAL_TRANSPORT_OPTIONS shows SELECTING_SPECIAL_TRANSPORT_REQUEST. Unlisted
     * screens reset the panel to NOTHING_SELECTED. Null leaves it unchanged.
     */
    private void setTabsAndButtonDisplayingType(OrderScreen orderScreen) {
        if (orderScreen != null) {
            switch (orderScreen) {
                case SELECTING_REQUIREMENTS:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_REQUIREMENTS);
                    break;

                case SELECTING_CREW_TYPE:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_CREW_TYPE);
                    break;

                case SELECTING_PAYMENT_OPTIONS:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_PAYMENT_OPTIONS);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
                    break;

                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                    break;

                case ADDING_SPECIAL_TRANSPORT:
                    bottomPanel.setDisplayingType(OrderState.ADDING_SPECIAL_TRANSPORT);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_WORK_TYPE);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_WORK_ATTRS);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_WORK_TIME);
                    break;

                case SELECTING_PRE_ORDER_TIME:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_PRE_ORDER_TIME);
                    break;

                case ADDING_COMMENT:
                    bottomPanel.setDisplayingType(OrderState.ADDING_COMMENT);
                    break;

                case ADDING_PHONE:
                    bottomPanel.setDisplayingType(OrderState.ADDING_PHONE);
                    break;

                case EDITING_ALL_ADDRESS:
                    bottomPanel.setDisplayingType(OrderState.EDITING_ALL_ADDRESS);
                    break;
                case PARTNER:
                    bottomPanel.setDisplayingType(OrderState.PARTNER);
                    break;

                case SELECTING_CREW:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_CREW);
                    break;

                case CODE_INPUT:
                    bottomPanel.setDisplayingType(OrderState.CODE_INPUT);
                    break;

                case BONUS_SELECT:
                    bottomPanel.setDisplayingType(OrderState.BONUS_SELECT);
                    break;

                case ADDING_ENTRANCE:
                    bottomPanel.setDisplayingType(OrderState.ADDING_ENTRANCE);
                    break;
                case BUS_SELECTED:
                    bottomPanel.setDisplayingType(OrderState.BUS_SELECTED);
                    break;

                case INVOICE_AMOUNT:
                    bottomPanel.setDisplayingType(OrderState.INVOICE_AMOUNT);
                    break;

                case AUCTION:
                    bottomPanel.setDisplayingType(OrderState.AUCTION);
                    break;

                case SELECTING_ROUTE:
                    bottomPanel.setDisplayingType(OrderState.SELECTING_ROUTE);
                    break;

                case SHOW_STOPS_LIST:
                    bottomPanel.setDisplayingType(OrderState.SHOW_STOPS_LIST);
                    break;

                case COMBINED_INFO:
                    bottomPanel.setDisplayingType(OrderState.COMBINED_INFO);
                    break;

                case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                    bottomPanel.setDisplayingType(OrderState.SIMPLE_SPECIAL_TRANSPORT_ATTRS);
                    break;

                default:
                    bottomPanel.setDisplayingType(OrderState.NOTHING_SELECTED);
                    break;
            }
        }
    }
}
