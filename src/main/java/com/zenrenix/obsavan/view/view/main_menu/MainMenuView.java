package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.MainMenuDragAnimator;
import com.zenrenix.obsavan.view.fragments.StopListFragment;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;

import app.ui.base.BaseCustomView;
import app.ui.base.CrewGroupPagerView;
import app.ui.base.SwipeDetector;

import app.map.descriptor.OrderScreen;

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

import adapters.AttributesAdapter;

import app.analytics.AnalyticsManager;

import app.animation.AnimationQueueManager;

import app.mainmenu.MainMenuAnimator;

import app.drararex.DraraRexManager;

/**
 * This view listens to each child menu view it creates: initViews registers this instance as the
 * listener of each one.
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
        MenuOptionsView.Listener,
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
        MenuComboAddressesView.ComboAddressesListener, OrderEntranceView.OrderEntranceListener,
        RequestAmountView.Listener,
        AuctionAmountView.AmountListener,
        StopListFragment.StopListCallback,
        StopDetailView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener,
        CommentView.OnCommentDoneListener,
        RequirementsView.RequirementsListener {

    public CrewWebView crewWebView;
    public float touchDownX;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isPreScreenShown;
    public MenuOptionsView menuOptionsView;
    public boolean isCrewSelected;
    public MainMenuTabsView tabsView;
    public RequirementAdditionalView requirementAdditionalView;
    public boolean isBonusShown;
    public MenuCommentView commentView;
    public boolean isCommentShown;
    public PhoneToDialView phoneToDialView;
    public boolean isTrackListShown;
    public MenuTrackListView trackListView;
    public boolean isPhoneShown;
    public PromoCodeMenuView promoCodeView;
    public MenuBonusView bonusView;
    public boolean isAuctionShown;
    public MenuPreScreenView preScreenView;
    public boolean isStopsShown;
    public TabLayout tabLayout;
    public boolean isRequirementsShown;
    public boolean isKeyboardShown;
    public boolean isPromoCodeShown;
    public boolean isEntranceShown;
    public boolean isCombinedOrderShown;
    public MenuComboAddressesView comboAddressesView;
    public OrderEntranceView orderEntranceView;
    public View draggableContainerAnchor;
    public RequestAmountView requestAmountView;
    public AuctionAmountView auctionAmountView;
    public StopsMenuView stopsMenuView;
    public StopDetailView stopDetailView;
    public CombinedOrderInfoView combinedOrderInfoView;
    public SwipeDetector swipeDetector;
    public MainMenuDragAnimator dragAnimator;
    public MenuStateListener listener;
    public MainMenuAnimator menuAnimator;
    public OrderScreen displayingType;
    public AnimationQueueManager animationQueueManager;
    public OrderScreen defaultDisplayingType;
    public LayoutChangeHandler layoutChangeHandler;
    public OrderScreen nextDisplayingType;
    public PanelStateHandler panelStateHandler;
    public ViewGroup allMenuContainer;
    public ViewGroup topViewContainer;
    public TabSelectionHandler tabSelectionHandler;
    public ViewGroup draggableContainer;
    public CrewSelectionHandler crewSelectionHandler;
    public InterceptableFrameLayout mainViewContainer;
    public OrderStateHandler orderStateHandler;
    public ViewGroup draraRexViewContainer;
    public boolean isLayoutReady;
    public ViewGroup bottomViewContainer;
    public MainMenuAddressesView addressesView;
    public MainMenuTabsAndButtonView tabsAndButtonView;
    public SelectCrewListView selectCrewListView;
    public boolean isTabsInitialized;
    public MenuSelectCrewTypeView crewTypeView;
    public SimpleJaldaToRequestView simpleJaldaToRequestView;
    public SwipeDetector.SwipeDirection swipeDirection;
    public CommentView jaldaToCommentView;
    public boolean isMenuLocked;
    public JaldaToRequestView jaldaToRequestView;
    public boolean isBottomPanelVisible;
    public JaldaToListView jaldaToListView;
    public WorkTypesListView workTypesListView;
    public boolean isSwitchingMode;
    public JaldaToAttrsView jaldaToAttrsView;
    public JaldaToPanel jaldaToPanel;
    public SetTimeView setTimeView;
    public boolean isDragging;
    public RequirementsView requirementsView;
    public float touchDownY;
    public final gn.a_2 disposables = new gn.a_2();
    public final eo.a_2 subject = eo.a_2.s0();
    public int savedFirstIndex = -1;
    public int lastSelectedTab = -1;
    public int bottomPadding = -1;
    public boolean addressesEditOpen = true;
    public boolean firstLaunch = true;
    public boolean isBottomMenuEnabled = true;
    public boolean isDraggingUp = false;
    public boolean animationRunning = false;
    public boolean isAnimationEnabled = true;
    public boolean isBottomVisible = true;

    // All child views are created and wired here, in the constructor.
    public MainMenuView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        // The layout is attached to this view, so every findViewById below depends on this call
        // coming first.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);
        (preScreenView = new MenuPreScreenView(context)).setListener(this);
        attachPreScreen();
        draggableContainer = (ViewGroup) findViewById(R.id.draggable_container);
        tabLayout = (TabLayout) findViewById(R.id.indicator);
        draggableContainerAnchor = findViewById(R.id.draggable_container_anchor);
        allMenuContainer = (ViewGroup) findViewById(R.id.all_menu_container);
        (mainViewContainer = (InterceptableFrameLayout) findViewById(R.id.main_view_container)).setInterceptable(true);
        bottomViewContainer = (ViewGroup) findViewById(R.id.bottom_view_container);
        (topViewContainer = (ViewGroup) findViewById(R.id.top_view_container)).setVisibility(View.GONE);
        (comboAddressesView = new MenuComboAddressesView(context)).setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setEditable(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        (orderEntranceView = new OrderEntranceView(context)).setListener(this);
        (addressesView = new MainMenuAddressesView(context)).setListener(this);
        draraRexViewContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);
        (crewTypeView = new MenuSelectCrewTypeView(context)).setListener(this);
        crewTypeView.initialize();
        (crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context)).setListener(this);
        // The same TabLayout is shared by crewGroupDetailPager, jaldaToPanel and
        // stopsMenuView. Each gets it before its initialize() call.
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.initialize();
        (crewWebView = new CrewWebView(context)).setListener(this);
        // These run after crewTypeView, crewGroupDetailPager and crewWebView exist, so they can
        // work with those views.
        initCrewViews();
        initDraraRex();
        (tabsAndButtonView = new MainMenuTabsAndButtonView(context)).setListener(this);
        (selectCrewListView = new SelectCrewListView(context)).setListener(this);
        (jaldaToRequestView = new JaldaToRequestView(context)).setListener(this);
        (simpleJaldaToRequestView = new SimpleJaldaToRequestView(context)).setListener(this);
        (jaldaToCommentView = new CommentView(context)).setListener(this);
        (jaldaToListView = new JaldaToListView(context)).setListener(this);
        (workTypesListView = new WorkTypesListView(context)).setListener(this);
        (jaldaToAttrsView = new JaldaToAttrsView(context)).setDisplayMode(AttributesAdapter.DisplayMode.PARAMS);
        jaldaToAttrsView.setListener(this);
        (jaldaToPanel = new JaldaToPanel(context)).setListener(this);
        jaldaToPanel.setIndicator(tabLayout);
        jaldaToPanel.initialize();
        (setTimeView = new SetTimeView(context)).setListener(this);
        (requirementAdditionalView = new RequirementAdditionalView(context)).setListener(this);
        (commentView = new MenuCommentView(context)).setListener(this);
        (trackListView = new MenuTrackListView(context)).setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);
        (phoneToDialView = new PhoneToDialView(context)).setListener(this);
        (promoCodeView = new PromoCodeMenuView(context)).setListener(this);
        (bonusView = new MenuBonusView(context)).setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        (requestAmountView = new RequestAmountView(context)).setListener(this);
        requestAmountView.setDisplayMode(RequestAmountView.DisplayMode.MAIN_SCREEN);
        (auctionAmountView = new AuctionAmountView(context)).setListener(this);
        auctionAmountView.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);
        (stopsMenuView = new StopsMenuView(context)).setListener(this);
        stopsMenuView.setIndicator(tabLayout);
        stopsMenuView.initialize();
        (stopDetailView = new StopDetailView(context)).setListener(this);
        (combinedOrderInfoView = new CombinedOrderInfoView(context)).setListener(this);
        (requirementsView = new RequirementsView(context)).setListener(this);
        // These steps must follow the creation of every child view above. initMenuAnimators passes
        // tabsAndButtonView and crewTypeView to MainMenuAnimator, and the touch listeners attach
        // to containers found after inflation.
        initJaldaToViews();
        initSwipeDetector();
        updateTabs();
        setupLayoutListeners();
        setupChildTouchListener();
        setupDraggableTouchListener();
        initMenuAnimators();
        subscribeToUpdates();
    }

    /**
     * Sends the analytics event for the screen that is being opened: requirements or pre-order.
     */
    private void logMenuOpenEvent() {
        // The requirements event wins over the pre-order one. When neither applies, nothing is
        // logged.
        if (isRequirementsSelected()) {
            AnalyticsManager.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderFacade.getInstance().isPreOrder()) {
            AnalyticsManager.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    // The global-layout callback below reads menuAnimator. It cannot fire while this method is
    // still running, so menuAnimator is assigned by the time it does.
    private void initMenuAnimators() {
        // The menu animator needs the container's size, so it is set up after the first layout pass.
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global-layout callbacks fire on every layout pass. Removing the listener first
                // means onContainerLaidOut is called only once, for the first measured size.
                MainMenuView.getAllMenuContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView.getMenuAnimator(MainMenuView.this).onContainerLaidOut(MainMenuView.getAllMenuContainer(MainMenuView.this));
            }
        });
        menuAnimator = new MainMenuAnimator(allMenuContainer, tabsAndButtonView, tabsView, crewTypeView, getContext());
        // The queue manager and the handlers are created after the animator, once the animator's
        // views exist.
        animationQueueManager = new AnimationQueueManager();
        layoutChangeHandler = new LayoutChangeHandler();
        panelStateHandler = new PanelStateHandler();
    }

    private void initSwipeDetector() {
        swipeDetector = new SwipeDetector(getContext()) {
            @Override
            public void onSwipe(SwipeDetector.SwipeDirection direction) {
                // Swipes from the detector go through a single handler.
                MainMenuView.onSwipeDetected(MainMenuView.this, direction);
            }
        };
    }

    /**
     * @param ignoreAnimation whether a running animation should not prevent the check
     * @return true if the menu was swiped down while being taller than its peek height
     */
    private boolean isDraggedDown(boolean ignoreAnimation) {
        // dragAnimator must be assigned before this is called; it is used without a null check.
        int peekHeight = dragAnimator.getBottomPeekHeight();
        ViewGroup.LayoutParams layoutParams = mainViewContainer.getLayoutParams();
        // Only a downward swipe on a container taller than the peek height counts. A MATCH_PARENT
        // (-1) or WRAP_CONTENT (-2) height is negative, so it never passes this check.
        return (ignoreAnimation || !animationRunning) && swipeDirection == SwipeDetector.SwipeDirection.DOWN && layoutParams.height > peekHeight;
    }

    /**
     * @return true if the point lies within 30 px of the last touch-down point on both axes
     */
    private boolean isClickAt(float x, float y) {
        float downY = touchDownY;
        boolean isClick = false;
        // A -1 on either axis means no touch-down was recorded, and that never counts as a click.
        if (downY != -1.0F && touchDownX != -1.0F) {
            float distanceY = Math.abs(downY - y);
            float distanceX = Math.abs(touchDownX - x);
            // The bounds are strict: down at (100, 200) and up at (120, 229) is a click, since 20
            // and 29 are both under 30. Up at (100, 230) is not, since 30 is not under 30.
            if (distanceY < 30.0F && distanceX < 30.0F) {
                isClick = true;
            }
        }
        return isClick;
    }

    private boolean hasDragDirection() {
        SwipeDetector.SwipeDirection direction = this.swipeDirection;
        // Both a null direction and NOT_DETECTED mean no drag direction.
        return direction != null && direction != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }

    private void setupDraggableTouchListener() {
        // The handler's return value decides whether the touch is consumed or passed on.
        draggableContainer.setOnTouchListener((view, event) -> onDraggableContainerTouch(view, event));
    }

    private boolean canInteract() {
        MenuStateListener menuListener = listener;
        // Without a listener, interaction is always refused.
        return menuListener != null && menuListener.isInteractionAllowed();
    }

    /**
     * @return true if the current screen is a regular order screen, not a vehicle sharing,
     * special transport, partner or driver screen
     */
    private boolean isRegularOrderScreen() {
        // Vehicle sharing or special mode rules out a regular screen whatever displayingType is.
        if (!DraraRexManager.getInstance().isDralaRix() && !DraraRexManager.getInstance().isSpecialMode()) {
            OrderScreen screen = displayingType;
            // A null displayingType is not in this list, so it counts as a regular screen when
            // neither DraraRexManager mode is active.
            if (screen != OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT && screen != OrderScreen.PRE_SCREEN
                    && screen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                    && screen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME && screen != OrderScreen.ADDING_SPECIAL_TRANSPORT
                    && screen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE && screen != OrderScreen.BUS_SELECTED
                    && screen != OrderScreen.FRAME_PARTNER && screen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS && screen != OrderScreen.BECOME_DRIVER) {
                return true;
            }
        }
        return false;
    }
}
