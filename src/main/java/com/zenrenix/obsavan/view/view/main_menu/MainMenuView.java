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
import menu.TimeSelectorView;
import menu.JaldaToAttrsView;
import menu.JaldaToListView;
import menu.JaldaToPanel;
import menu.JaldaToRequestView;
import menu.WorkTypesListView;

import app.ui.RequirementsAdapter2;

import app.analytics.AnalyticsManager;

import app.animation.AnimationQueueManager;

import app.mainmenu.MainMenuAnimator;

import app.drararex.DraraRexManager;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import android.os.Build;
import android.view.MotionEvent;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import jaldato.JaldaToRepository;
import app.map.descriptor.AddressSelectionType;
import app.map.descriptor.OrderState;
import requirements.RequirementsRepository;
import java.util.List;
import logging.ErrorLogger;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import com.zenrenix.obsavan.view.view.main_menu.MenuPanel;
import app.routes.RoutesState;
import android.os.Handler;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import config.AuthManager;
import dialog.ObsavanBaseDialog;
import android.text.TextUtils;
import androidx.core.content.ContextCompat;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import androidx.appcompat.app.AppCompatActivity;
import com.zenrenix.obsavan.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.obsavan.utils.animation_utils.ViewTransitions;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import app.vtm.selection.VtmCityManager;
import app.ui.state.ScreenState;
import app.ui.state.ScreenStateFactory;
import static app.map.descriptor.OrderScreen.*;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.customization.CustomizationManager;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;


import java.util.Queue;
import settings.AppSettings;

/**
 * This view listens to each child menu view it creates: initViews registers this instance as the
 * listener of each one.
 */
public class MainMenuView extends BaseCustomView implements MainMenuAddressesView.AddressMenuListener,
        MainMenuTabsAndButtonView.MenuActionListener,
        MenuSelectCrewTypeView.Listener,
        PaymentOptionsMenuView.PaymentOptionsListener,
        RequirementsMenuView.MenuListener,
        TimeSelectorView.JaldaToListener,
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
        MenuPreScreenView.Listener,
        MenuComboAddressesView.ComboAddressesListener, OrderEntranceView.OrderEntranceListener,
        RequestAmountView.Listener,
        AuctionAmountView.AmountListener,
        StopListFragment.StopListCallback,
        MapSearchView.StopDetailListener,
        CombinedOrderInfoView.CombinedOrderListener,
        CommentView.OnCommentDoneListener,
        RequirementsView.RequirementsListener {

    public CrewWebView crewWebView;
    public float touchDownX;
    public CrewGroupDetailInfoPagerView crewGroupDetailPager;
    public boolean isPreScreenShown;
    public boolean isCrewSelected = false;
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
    public MapSearchView stopDetailView;
    public CombinedOrderInfoView combinedOrderInfoView;
    public SwipeDetector swipeDetector;
    public MainMenuDragAnimator dragAnimator;
    public MainMenuListener listener;
    public MainMenuAnimator menuAnimator;
    public OrderScreen displayingType;
    public AnimationQueueManager animationQueueManager;
    public OrderScreen defaultDisplayingType;
    public OrderScreen nextDisplayingType;
    public ViewGroup allMenuContainer;
    public ViewGroup topViewContainer;
    public ViewGroup draggableContainer;
    public InterceptableFrameLayout mainViewContainer;
    public ViewGroup draraRexViewContainer;
    public boolean isLayoutReady;
    public ViewGroup bottomViewContainer;
    public MainMenuAddressesView addressesView;
    public MainMenuTabsAndButtonView tabsAndButtonView;
    public SelectCrewListView selectCrewListView;
    public boolean isTabsInitialized;
    public MenuSelectCrewTypeView crewTypeView;
    public TimeSelectorView simpleJaldaToRequestView;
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
    public final CompositeDisposable disposables = new CompositeDisposable();
    public final BehaviorSubject subject = BehaviorSubject.create();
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
        comboAddressesView.setFocusable(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        (orderEntranceView = new OrderEntranceView(context)).setListener(this);
        (addressesView = new MainMenuAddressesView(context)).setListener(this);
        draraRexViewContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);
        (crewTypeView = new MenuSelectCrewTypeView(context)).setListener(this);
        crewTypeView.showAlert();
        (crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context)).setListener(this);
        // The same TabLayout is shared by crewGroupDetailPager, jaldaToPanel and
        // stopsMenuView. Each gets it before its initialize() call.
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.showAlert();
        (crewWebView = new CrewWebView(context)).setListener(this);
        // These run after crewTypeView, crewGroupDetailPager and crewWebView exist, so they can
        // work with those views.
        initCrewViews();
        initDraraRex();
        (tabsAndButtonView = new MainMenuTabsAndButtonView(context)).setListener(this);
        (selectCrewListView = new SelectCrewListView(context)).setListener(this);
        (jaldaToRequestView = new JaldaToRequestView(context)).setListener(this);
        (simpleJaldaToRequestView = new TimeSelectorView(context)).setListener(this);
        (jaldaToCommentView = new CommentView(context)).setListener(this);
        (jaldaToListView = new JaldaToListView(context)).setListener(this);
        (workTypesListView = new WorkTypesListView(context)).setListener(this);
        (jaldaToAttrsView = new JaldaToAttrsView(context)).setDisplayMode(RequirementsAdapter2.Mode.PARAMS);
        jaldaToAttrsView.setListener(this);
        (jaldaToPanel = new JaldaToPanel(context)).setListener(this);
        jaldaToPanel.setIndicator(tabLayout);
        jaldaToPanel.showAlert();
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
        stopsMenuView.showAlert();
        (stopDetailView = new MapSearchView(context)).setListener(this);
        (combinedOrderInfoView = new CombinedOrderInfoView(context)).setListener(this);
        (requirementsView = new RequirementsView(context)).setListener(this);
        // These steps must follow the creation of every child view above. initMenuAnimators passes
        // tabsAndButtonView and crewTypeView to MainMenuAnimator, and the touch listeners attach
        // to containers found after inflation.
        initJaldaToViews();
        initPanels();
        initDragAnimator();
        initSwipeDetector();
        createTabsView();
        setupLayoutListener();
        setTouchListener();
        setupDraggableTouchListener();
        initMenuAnimators();
        subscribeToUpdates();
    }

    /** Refreshes the tabs, the crew types and the pager on login, going online, customization and client list updates. */
    private void subscribeToUpdates() {
        InitialLoader loader = new InitialLoader(disposables);
        loader.startLoggedInLoad(addressSearchView);
        loader.startOnlineLoad(addressSearchView);
        loader.startCustomizationLoad(addressSearchView);
        loader.startClientsLoad(addressSearchView, tabsAndButtonView, crewTypeView, tabsView);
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
                // means the maximum height is computed only once, for the first measured size.
                MainMenuView.this.allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView.this.menuAnimator.computeMaxHeight(MainMenuView.this.allMenuContainer);
            }
        });
        menuAnimator = new MainMenuAnimator(allMenuContainer, tabsAndButtonView, tabsView, crewTypeView, getContext());
        // The queue manager and the handlers are created after the animator, once the animator's
        // views exist.
        animationQueueManager = new AnimationQueueManager();
    }

    private void initSwipeDetector() {
        swipeDetector = new SwipeDetector(getContext()) {
            @Override
            public void onSwipe(SwipeDetector.SwipeDirection direction) {
                // Swipes from the detector go through a single handler.
                MainMenuView.this.dragDirection = direction;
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
        return (ignoreAnimation || !animationRunning) && dragDirection == SwipeDetector.SwipeDirection.DOWN && layoutParams.height > peekHeight;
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
        SwipeDetector.SwipeDirection direction = this.dragDirection;
        // Both a null direction and NOT_DETECTED mean no drag direction.
        return direction != null && direction != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }

    private void setupDraggableTouchListener() {
        // The handler's return value decides whether the touch is consumed or passed on.
        draggableContainer.setOnTouchListener((view, event) -> onDraggableContainerTouch(view, event));
    }

    private boolean canInteract() {
        MainMenuListener menuListener = listener;
        // Without a listener, interaction is always refused.
        return menuListener != null && menuListener.isInteractionAllowed();
    }

    /**
     * @return true if the current screen is a regular order screen, not a vehicle sharing,
     * special transport, partner or driver screen
     */
    private boolean isRegularOrderScreen() {
        // Vehicle sharing or special mode rules out a regular screen whatever displayingType is.
        if (!DraraRexManager.getInstance().isDralaRix() && !DraraRexManager.getInstance().isJaldaTo()) {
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

    public MainScreenTransitions firstPanel;

    public CrewScreenTransitions animationHelper;

    public AddressScreenTransitions addressTransitions;


    public ViewGroup bottomContainer, draraRexContainer, preOrderContainer, headerContainer;

    public MenuSelectCrewTypeView draraRexView;

    public MainMenuAddressesView crewListView;


    public MainMenuView2 addressSearchView;


    public StopsMenuView busSelectedView;




    public SwipeDetector.SwipeDirection dragDirection;

    public boolean isMainPanelVisible;

    public boolean isDraraRexVisible;

    public boolean panelFlag;

    public boolean crewSelectedFlag;

    public boolean hasFocus;


    public int lastTabPosition = -1;

    public int lastPagePosition = -1;

    public boolean animationRunning2 = false;

    /**
     * Allows expanding only on an upward drag while the container is still shorter than its
     * target. With tracks present the isDraggingUp flag is ignored. The target uses
     * getViewToShow(), which on INVOICE_AMOUNT also switches the pager to the payment page.
     */
    private boolean shouldExpandMenu(boolean hasTracks) {
        int height = computeContainerHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();
        return ((hasTracks || !isDraggingUp) && dragDirection == SwipeDetector.SwipeDirection.UP && params.height < height);
    }

    /** All addresses are edited in the stop list while the order has stops, otherwise in the address rows. */
    private View getAddressesEditView() {
        return hasStops() ? trackListView : addressesView;
    }

    /**
     * Only UP and DOWN count as an active slide. Null or any other direction gives false.
     */
    private boolean isSlideActive() {
        return dragDirection != null && (dragDirection == SwipeDetector.SwipeDirection.DOWN || dragDirection == SwipeDetector.SwipeDirection.UP);
    }

    /**
     * The view depends on the special transport request mode: simpleJaldaToRequestView in simple mode,
     * jaldaToRequestView otherwise.
     */
    private View getBundleRequestView() {
        if (JaldaToRepository.getInstance().isNewFlowEnabled()) {
            return simpleJaldaToRequestView;
        } else {
            return jaldaToRequestView;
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
        int sdk35Offset = Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM ? (int) getContext().getResources().getDimension(R.dimen.medium_extra_large_margin) : 0;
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
                return addressSearchView.getPagerAdapter().previousIndex;
            }

            boolean useAlternativePage = !RequirementsRepository.getInstance().hasCurrentRequirements() && !OrderFacade.getInstance().isPaymentLocked() && !OrderFacade.getInstance().isPaymentPreset();

            if (useAlternativePage) {
                return addressSearchView.getPagerAdapter().previousIndex;
            }

            return addressSearchView.getPagerAdapter().previousIndex;
        }

        return addressSearchView.getPagerAdapter().previousIndex;
    }

    /**
     * The event value is the string "true" or "false". A null or empty selection gives "false".
     */
    private Bundle getRequirementsEventBundle() {
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
        List selectedRequirements = RequirementsRepository.getInstance().getRequirementsFiltered(crewType, true, true);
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

        if (menuAnimator.isCrewAvailable()) {
            height += ViewAnimations.measureHeight(draraRexView);
        }

        return height + ViewAnimations.measureHeight(tabsAndButtonView);
    }

    /**
     * On INVOICE_AMOUNT this also selects the payment page before returning, so calling it for a
     * height check changes the visible page too.
     */
    private View getViewToShow() {
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().previousIndex);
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
                if (mainViewContainer != null && mainViewContainer.getChildCount() > 0) {
                    View child = mainViewContainer.getChildAt(0);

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
        ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();
        params.height = height;
        mainViewContainer.setLayoutParams(params);
        mainViewContainer.requestLayout();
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
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_REQUIREMENTS);
                    break;

                case SELECTING_CREW_TYPE:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_CREW_TYPE);
                    break;

                case SELECTING_PAYMENT_OPTIONS:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_PAYMENT_OPTIONS);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
                    break;

                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                    break;

                case ADDING_SPECIAL_TRANSPORT:
                    tabsAndButtonView.setDisplayingType(OrderState.ADDING_SPECIAL_TRANSPORT);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_WORK_TYPE);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_WORK_ATTRS);
                    break;

                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_WORK_TIME);
                    break;

                case SELECTING_PRE_ORDER_TIME:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_PRE_ORDER_TIME);
                    break;

                case ADDING_COMMENT:
                    tabsAndButtonView.setDisplayingType(OrderState.ADDING_COMMENT);
                    break;

                case ADDING_PHONE:
                    tabsAndButtonView.setDisplayingType(OrderState.ADDING_PHONE);
                    break;

                case EDITING_ALL_ADDRESS:
                    tabsAndButtonView.setDisplayingType(OrderState.EDITING_ALL_ADDRESS);
                    break;
                case PARTNER:
                    tabsAndButtonView.setDisplayingType(OrderState.PARTNER);
                    break;

                case SELECTING_CREW:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_CREW);
                    break;

                case CODE_INPUT:
                    tabsAndButtonView.setDisplayingType(OrderState.CODE_INPUT);
                    break;

                case BONUS_SELECT:
                    tabsAndButtonView.setDisplayingType(OrderState.BONUS_SELECT);
                    break;

                case ADDING_ENTRANCE:
                    tabsAndButtonView.setDisplayingType(OrderState.ADDING_ENTRANCE);
                    break;
                case BUS_SELECTED:
                    tabsAndButtonView.setDisplayingType(OrderState.BUS_SELECTED);
                    break;

                case INVOICE_AMOUNT:
                    tabsAndButtonView.setDisplayingType(OrderState.INVOICE_AMOUNT);
                    break;

                case AUCTION:
                    tabsAndButtonView.setDisplayingType(OrderState.AUCTION);
                    break;

                case SELECTING_ROUTE:
                    tabsAndButtonView.setDisplayingType(OrderState.SELECTING_ROUTE);
                    break;

                case SHOW_STOPS_LIST:
                    tabsAndButtonView.setDisplayingType(OrderState.SHOW_STOPS_LIST);
                    break;

                case COMBINED_INFO:
                    tabsAndButtonView.setDisplayingType(OrderState.COMBINED_INFO);
                    break;

                case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                    tabsAndButtonView.setDisplayingType(OrderState.SIMPLE_SPECIAL_TRANSPORT_ATTRS);
                    break;

                default:
                    tabsAndButtonView.setDisplayingType(OrderState.NOTHING_SELECTED);
                    break;
            }
        }
    }

    public float containerHeight;

    public boolean crewGroupPagerTouched;

    public MainMenuTabsView commentAddressView;

    public boolean framePartnerSelected;

    public boolean additionalVisible;


    public RequestAmountView paymentOptionsView;




    public boolean isDraraRexShown;


    public MenuPanel menuPanel;


    public float dragOffset;

    public boolean isDraggingDown = false;

    @Override
    public void onOptionsShown() {
        // Both the family-open callback and its analytics event require a listener. Without one,
        // nothing is logged.
        if (listener != null) {
            listener.openFamilyScreen();
            AnalyticsManager.getInstance().logEventWithBundle("on_family_open", new Bundle());
        }
    }

    public void restoreMainScreen() {
        // On API 36 and above, padding and the favourite icon are re-synced from the editor's
        // expanded state on every call, even when the animationRunning block below is skipped.
        if (Build.VERSION.SDK_INT >= 36) {
            setMainContainerPadding(isExpanded, false);
            comboAddressesView.updateFavoriteIconPosition(isExpanded, true);
        }
        // The restore body runs only while a screen animation is marked as running. The flag is
        // cleared first, so a repeated call does nothing until it is set again.
        if (animationRunning) {
            animationRunning = false;
            ViewAnimations.wrapContentHeight(bottomViewContainer);
            ViewAnimations.wrapContentHeight(tabsAndButtonView);
            boolean isCrewsTypeSharingAvailable = OrderFacade.getInstance().isCrewSharingOn();
            boolean isPreOrderTemplate = OrderFacade.getInstance().isPreOrderTemplateOn();
            boolean isIntercity = DraraRexManager.getInstance().isBusesGroup();

            if (comboAddressesView != null) {
                // Finish-view events are switched off while pending address changes are applied,
                // then switched back on. The restore itself therefore emits none from these views.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.applyAddressChanges();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }
            if (orderEntranceView != null) {
                orderEntranceView.setCanSendFinishViewEvent(false);
                orderEntranceView.handleBack();
                orderEntranceView.setCanSendFinishViewEvent(true);
            }
            if (OrderFacade.getInstance().isOrderRefreshable()) {
                OrderFacade.getInstance().clearUncreatedTrack();
            }
            if (tabsAndButtonView != null) {
                tabsAndButtonView.setPreScreenBackground(false);
                if (isCrewsTypeSharingAvailable) {
                    tabsAndButtonView.setBottomSeparatorVisible(false);
                }
            }

            ViewAnimations.wrapContentHeight(mainViewContainer);
            ViewAnimations.wrapContentHeight(draraRexContainer);
            ViewAnimations.wrapContentHeight(bottomViewContainer);
            // The route selector refresh is delayed by 250 ms rather than run inline with the
            // height resets above.
            draraRexView.postDelayed(this::refreshRouteSelect, 250L);
            preOrderContainer.removeAllViews();
            preOrderContainer.setVisibility(GONE);
            tabLayout.setVisibility(GONE);
            // The buses group takes a shorter layout. This return leaves the whole method, so the
            // display reset, the listener callbacks, the drag-state update, refreshDisplay,
            // updateCornerRadius and the firstLaunch reset below are all skipped on this path.
            if (isIntercity) {
                showBusSelectedLayout();
                hideDraraRexLayout();
                int defaultCornerRadius = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                ViewAnimations.setHeight(bottomContainer, defaultCornerRadius);
                replaceViewInGroupById(R.id.bottom_view_container, tabsAndButtonView);
                if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                    replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
                }
                return;
            }
            // From here on this is the non-bus path: reset the screen state and hide departure
            // views before the views fade back in.
            resetDisplayingState();
            hideDepartureAddressViews();

            if (bottomViewContainer.getVisibility() != VISIBLE) {
                bottomViewContainer.setVisibility(VISIBLE);
            }

            crewListView.animate().alpha(1.0f).setDuration(150L).start();
            tabsAndButtonView.animate().alpha(1.0f).setDuration(150L).start();
            preOrderContainer.animate().alpha(0.0f).setDuration(150L).start();

            if (menuAnimator.isCrewAvailable()) {
                draraRexView.animate().alpha(1.0f).setDuration(150L).start();
                // Uses the larger of the measured height and the stored original height. A
                // still-collapsed measure therefore cannot shrink the crew types view.
                int height = Math.max(ViewAnimations.measureHeight(draraRexView), draraRexView.getViewOriginalHeight());
                ViewAnimations.setHeight(draraRexView, height);
            }

            if (isCrewsTypeSharingAvailable && OrderFacade.getInstance().isCrewAvailable()) {
                OrderScreen type = defaultDisplayingType;
                // The additional group is made visible only when the default screen is one of
                // these. Its fade-in and height reset below run for any default screen.
                if (type == OrderScreen.SELECTING_CREW_TYPE || type == OrderScreen.SELECTING_ROUTE
                        || type == OrderScreen.EDITING_ALL_ADDRESS || type == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || type == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                        || type == OrderScreen.SELECTING_ARRIVAL_ADDRESS || type == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || type == OrderScreen.BONUS_SELECT || type == OrderScreen.CODE_INPUT
                        || type == OrderScreen.ADDING_ENTRANCE || type == OrderScreen.ADDING_COMMENT
                        || type == OrderScreen.ADDING_PHONE) {
                    tabsAndButtonView.getAdditionalGroup().setVisibility(VISIBLE);
                }
                tabsAndButtonView.getAdditionalGroup().animate().alpha(1.0f).setDuration(150L).start();

                int contentHeight = ViewAnimations.measureHeight(tabsAndButtonView.getAdditionalGroup());
                ViewAnimations.setHeight(tabsAndButtonView.getAdditionalGroup(), contentHeight);
                tabsAndButtonView.getBottomSeparator().setTag(null);
                tabsAndButtonView.setBottomSeparatorVisible(false);
            }

            // With a pre-order template, the bottom separator is shown at the corner-radius height
            // only for these default screens.
            if (isPreOrderTemplate) {
                OrderScreen type = defaultDisplayingType;
                if (type == OrderScreen.SELECTING_REQUIREMENTS || type == OrderScreen.SELECTING_CREW_TYPE
                        || type == OrderScreen.SELECTING_ROUTE || type == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || type == OrderScreen.SELECTING_PRE_ORDER_TIME || type == OrderScreen.COMBINED_INFO
                        || type == OrderScreen.BONUS_SELECT || type == OrderScreen.INVOICE_AMOUNT) {
                    tabsAndButtonView.getBottomSeparator().setAlpha(1.0f);
                    tabsAndButtonView.getBottomSeparator().setVisibility(VISIBLE);
                    int defaultCornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimations.setHeight(tabsAndButtonView.getBottomSeparator(), defaultCornerRadius);
                    if (defaultDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                        ViewAnimations.wrapContentHeight(commentAddressView);
                    }
                }
            }

            if (menuAnimator.isCrewAvailable() && !isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            }

            // A pre-order template with no crews available leaves the crew types container empty.
            if (!menuAnimator.isCrewAvailable() && isPreOrderTemplate) {
                draraRexContainer.removeAllViews();
            }

            if (!isViewInGroupById(R.id.bottom_view_container, tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, tabsAndButtonView);
            }

            bottomContainer.setVisibility(VISIBLE);
            draraRexView.setVisibility(VISIBLE);
            tabsAndButtonView.setVisibility(VISIBLE);
            // The anchor is set and then read back. The main view is shown only if the animator
            // reports MAIN_POSITION as its anchor.
            BaseDragAnimator.DragPosition mainPosition = BaseDragAnimator.DragPosition.MAIN_POSITION;
            dragAnimator.setAnchorPosition(mainPosition);
            tabsAndButtonView.setUseAnimation(false);
            tabsAndButtonView.showAlert();
            if (dragAnimator.getAnchorPosition() == mainPosition) {
                showMainView(crewListView);
            }

            setMainContainerDraggingState(true);

            menuAnimator.setSelectionState(displayingType);
            if (listener != null) {
                listener.onMainScreenRestored();
                listener.onOrderStateReset();
                listener.setRouteVisibility(OrderFacade.getInstance().isSaveRouteEnabled());
            }
            // Both drag-direction flags are cleared before the animator is put back into the
            // MAIN_SCREEN state.
            isDraggingUp = false;
            isDraggingDown = false;
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            refreshDisplay();
        }

        if (draraRexView != null) {
            if (!RoutesState.getInstance().isEnabled()) {
                draraRexView.setNeedToFilterBuses(false);
            }
            draraRexView.showAlert();
        }

        // This block runs on every call, whether or not the animation branch ran. It restores the
        // button container at auction-view height and the separator at corner-radius height.
        if (JaldaToRepository.getInstance().canCreateBundle()) {
            if (draraRexView != null && draraRexContainer != null) {
                ViewAnimations.wrapContentHeight(draraRexView);
                ViewAnimations.wrapContentHeight(draraRexContainer);
                float auctionViewHeight = getContext().getResources().getDimension(R.dimen.auction_view_height);
                ViewAnimations.setHeight(tabsAndButtonView.getButtonContainer(), (int) auctionViewHeight);
                float cornerRadius = getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                ViewAnimations.setHeight(tabsAndButtonView.getBottomSeparator(), (int) cornerRadius);
                tabsAndButtonView.getButtonContainer().setVisibility(VISIBLE);
                tabsAndButtonView.getButtonContainer().setAlpha(1f);
                tabsAndButtonView.getBottomSeparator().setVisibility(VISIBLE);
                tabsAndButtonView.getBottomSeparator().setAlpha(1f);
            }
        }

        // When the animation branch ran, refreshDisplay has already been called once. It is called
        // again here after the bundle layout changes.
        refreshDisplay();
        updateCornerRadius();
        // Cleared on every call that reaches the end, including calls where animationRunning was
        // false.
        firstLaunch = false;
    }

    public void refreshOrderSummary() {
        if (commentAddressView != null) {
            commentAddressView.showAlert();
        }
    }

    @Override
    public void onPaymentTypeTabClick() {
        // Acts only with a pre-order template and a tab view. Tapping the tab of the screen
        // already shown goes back to NOTHING_SELECTED instead of reselecting it.
        if (OrderFacade.getInstance().isPreOrderTemplateOn() && addressSearchView != null) {
            if (displayingType != OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().previousIndex);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                showAlert();
            }
        }
    }

    public final void onOrderControllerClick(View view) {
        if (jaldaToCommentView != null) {
            jaldaToCommentView.onBackRequested();
        }
    }

    @Override
    public void onOptionsHidden() {
        // The invoice amount screen is shown only when a listener exists and allows invoices.
        if (listener != null && listener.isInvoiceAllowed()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            showAlert();
        }
    }

    public final void onOrderCommentConfirmed() {
        JaldaToRepository transportRepository = JaldaToRepository.getInstance();
        // The comment is read from a different view depending on canCreateBundle(), and it is
        // stored in the matching repository. The next state depends only on the multi-stop
        // setting.
        if (transportRepository.canCreateBundle()) {
            transportRepository.setComment(jaldaToCommentView.getOrderComment());
        } else {
            OrderFacade.getInstance().setComment(commentView.getOrderComment());
        }

        if (transportRepository.isMultiStopEnabled()) {
            onCrewGroupSelected(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        } else {
            onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
        }
    }

    public final void onOrderPanelClicked(View view) {
        if (workTypesListView != null) {
            workTypesListView.handleBack();
        }
    }

    /**
     * Only logs the analytics event, and only when prior orders are usable for the crew. It does
     * not change the shown screen.
     */
    public final void openPreOrderScreen() {
        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            AnalyticsManager.getInstance().logEventWithBundle("on_pre_order_open", new Bundle());
        }
    }

    @Override
    public void setSearchText(PointFocus focus, String text) {
        if (listener != null) {
            listener.onAddressTypeChanged(focus, text);
        }
    }

    public final void initPanels() {
        firstPanel = new MainScreenTransitions();
        animationHelper = new CrewScreenTransitions();
        addressTransitions = new AddressScreenTransitions();
    }

    public final void onDialogClicked(View view) {
        if (jaldaToAttrsView != null) {
            jaldaToAttrsView.onBackRequested();
        }
    }

    /**
     * Sums the corner radius and the measured heights of the three containers. The crew container
     * counts as 0 when no crews are available. Example: 16 + 300 + 0 + 120 = 436.
     */
    public final void updateCornerRadius() {
        int defaultCornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int mainContainerHeight = ViewAnimations.measureHeight(mainViewContainer);
        int crewsTypesContainerHeight = menuAnimator.isCrewAvailable() ? ViewAnimations.measureHeight(draraRexContainer) : 0;
        int bottomViewContainerHeight = ViewAnimations.measureHeight(bottomViewContainer);
        subject.onNext(defaultCornerRadius + mainContainerHeight + crewsTypesContainerHeight + bottomViewContainerHeight);
    }

    @Override
    public void onResumed() {
        // The crew type cache is not refreshed while the buses group is active.
        if (!DraraRexManager.getInstance().isBusesGroup()) {
            DraraRexManager.getInstance().refreshDraraRex();
        }
        if (addressSearchView != null) {
            addressSearchView.markAdapterStale();
            addressSearchView.showAlert();
            // Each resume resets the pager to the payment options page.
            addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().previousIndex);
        }
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            showPreOrderSelectionView();
            if (commentAddressView != null) {
                commentAddressView.showAlert();
            }
        }
        if (listener != null) {
            listener.onResumed();
        }
    }

    public void onCrewTypeSelected(CrewType type) {
        draraRexView.setNeedToUpdateTypes(true);
        // On the bus screen a crew type choice first returns to the idle screen, and the list is
        // refreshed before the type is selected in it.
        if (displayingType == OrderScreen.BUS_SELECTED) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            draraRexView.showAlert();
            draraRexView.selectCrewType(type);
            showAlert();
        } else {
            // Outside the bus screen, a null type or a missing crew types view leaves the
            // selection unchanged.
            if (draraRexView != null && type != null) {
                draraRexView.selectCrewType(type);
            }
        }
    }

    public void refreshCrewGroupDetails() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.updateDraraRexList();
            crewGroupDetailPager.showAlert();
        }
    }

    public final void initPreOrderView() {
        commentAddressView = new MainMenuTabsView(getContext());
        commentAddressView.setListener(this);
        tabsView = menuTabsView = mainMenuTabsView = commentAddressView;
    }

    public final void onCommentsClicked(View view) {
        if (setTimeView != null) {
            setTimeView.handleBack();
        }
    }

    public void showArrivalAddresses() {
        if (OrderFacade.getInstance().hasArrivalAddresses()) {
            if (comboAddressesView != null) {
                comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
                comboAddressesView.showAlert();
            }
        }
    }

    @Override
    public void closePanel() {
        closeOpenedPanel();
    }

    @Override
    public void onRequirementsTabClick() {
        // Same toggle as onPaymentTypeTabClick, but for the requirements page.
        if (OrderFacade.getInstance().isPreOrderTemplateOn() && addressSearchView != null) {
            if (displayingType != OrderScreen.SELECTING_REQUIREMENTS) {
                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().selectedIndex);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                showAlert();
            }
        }
    }

    public void onAddStopClicked() {
        // Animation is enabled before the screen switch so that the switch to the
        // suggested-arrival screen is animated. The bottom panel then moves to
        // EDITING_ALL_ADDRESS.
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        showAlert();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onArrivalAddressesPressed();
        }
        tabsAndButtonView.setDisplayingType(OrderState.EDITING_ALL_ADDRESS);
        tabsAndButtonView.showAlert();
    }

    public void onPreScreenHeightChanged(int height) {
        // The animator's target heights are updated even when no listener is set. Only the
        // container height and pre-screen position updates depend on a listener.
        dragAnimator.setCollapsedHeight(getTargetMainScreenHeight());
        dragAnimator.setMaxHeight(getMenuExpandedHeight());
        menuAnimator.setPanelOffset(height);
        if (listener != null) {
            if (displayingType == OrderScreen.PRE_SCREEN) {
                applyPreScreenHeight(height, mainViewContainer);
            }
            // Posted to the view's message queue so it runs after the current pass, with the new
            // height captured in the lambda.
            preScreenView.post(() -> updatePreScreenPosition(height));
        }
    }

    public final void initDragAnimator() {
        // The constructor receives tabsAndButtonView and draraRexView as they are at this moment. Call
        // this after both are assigned.
        dragAnimator = new MainMenuDragAnimator(this, tabsAndButtonView, draraRexView, getContext());
    }

    public final void openMainScreenCrews() {
        showDraraRexList();
        if (listener != null) {
            listener.onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
            listener.onMainScreenRestored();
        }
    }

    /**
     * Records the expanded state in both the editor and the drag animator before padding is
     * applied.
     */
    public void setMainContainerPadding(boolean expanded, boolean withoutBottomPadding) {
        isExpanded = expanded;
        dragAnimator.setOctaMarginEnabled(expanded);
        // Only the bottom padding changes: the octa_1_margin dimension when expanded, the system
        // bottom inset when collapsed, and 0 in either case when withoutBottomPadding is set.
        if (expanded) {
            bottomViewContainer.setPaddingRelative(bottomViewContainer.getPaddingStart(), bottomViewContainer.getPaddingTop(),
                    bottomViewContainer.getPaddingEnd(),
                    !withoutBottomPadding ? (int) getContext().getResources().getDimension(R.dimen.octa_1_margin) : 0);
        } else {
            bottomViewContainer.setPaddingRelative(bottomViewContainer.getPaddingStart(), bottomViewContainer.getPaddingTop(),
                    bottomViewContainer.getPaddingEnd(),
                    !withoutBottomPadding ? ScreenUtils.getNavigationBarHeight(getContext()) : 0);
        }
        if (crewTypeView != null) {
            crewTypeView.requestLayout();
        }
    }

    public boolean isBonusVisible;

    public boolean crewSelected;

    public boolean isPreOrderShown;

    public boolean isAnimationPending;

    public boolean refreshSuppressed;

    public boolean isAutoPicking;



    public OrderScreen previousDisplayingType;

    public boolean needMenuHeightUpdate;


    public boolean menuShown;


    public void notifyCrewTypeChanged() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        DraraRexManager draraRexManager = DraraRexManager.getInstance();

        // The tabs are rebuilt with a new view before the pre-order view is set up and the panels
        // refresh.
        createTabsView();
        initPreOrderView();

        if (tabsAndButtonView != null) {
            tabsAndButtonView.setUseAnimation(true);
            tabsAndButtonView.setLockRequestPreliminaryCost(true);
            tabsAndButtonView.refreshViews();
        }

        CrewType crewType = draraRexManager.getCurrentCrewType();
        if (crewListView != null) {
            crewListView.setNeedAnimation(true);

            // The menu height is adjusted and the list refreshed only for the listed kinds of
            // type. A null type leaves the list as it is.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType() || crewType.isNormalOrBusType()
                    || crewType.isSuperGroup() || crewType.isHidden() || crewType.isJaldaTo())) {
                crewListView.adjustMenuHeight();
                crewListView.showAlert();
            }
        }

        if (listener != null) {
            listener.onCrewTypeChanged();
        }

        if (addressSearchView != null) {
            addressSearchView.markAdapterStale();
        }

        // With multi-stop on and no panel shown, the departure time of the active request form is
        // refreshed first. Address screens keep their state; all other screens go back to crew
        // types.
        if (jaldaToRepository.isMultiStopEnabled() && !isPanelVisible()) {
            if (jaldaToRepository.isNewFlowEnabled()) {
                simpleJaldaToRequestView.refreshDepartureTime();
            } else {
                jaldaToRequestView.setupDateTime();
            }
            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                if (tabsAndButtonView != null) {
                    tabsAndButtonView.setUseAnimation(true);
                }
                onBackToDraraRex();
            }
        }

        // Partner types go back to crew types unless an address is being picked. On the bus screen
        // this happens only when the type is also a normal or bus type.
        if (crewType != null && crewType.isPartnerType() && displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS && (displayingType != OrderScreen.BUS_SELECTED || crewType.isNormalOrBusType())
                && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
            onBackToDraraRex();
        }

        if (crewWebView != null && crewType != null && crewType.isPartnerType()) {
            crewWebView.setCrewType(crewType);
        }
        // A bus type moves to the bus group only from the listed screens and only when multi-stop
        // is off. Any other screen keeps its current state.
        if (crewType != null && crewType.isBusType() && (displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.SELECTING_CREW || displayingType == OrderScreen.PRE_SCREEN || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS || displayingType == OrderScreen.VEHICLE_SHARING) && !jaldaToRepository.isMultiStopEnabled()) {
            onCrewGroupSelected(OrderState.BUS_SELECTED);

            // previousDisplayingType is checked so the listener is not told about a bus selection
            // again when the bus screen was the previous one.
            if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED) {
                listener.onBusSelected();
            }
        } else if (crewType != null && crewType.isDralaRix() && (displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.SELECTING_CREW || displayingType == OrderScreen.PRE_SCREEN || displayingType == OrderScreen.BUS_SELECTED || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS) && !jaldaToRepository.isMultiStopEnabled()) {

            // Vehicle sharing departs now, so the order time is reset before the group is
            // switched.
            setOrderDepartureNow();
            onCrewGroupSelected(OrderState.VEHICLE_SHARING);
        } else if (crewType != null && !crewType.isBusType() && !crewType.isDralaRix() && (displayingType == OrderScreen.BUS_SELECTED || displayingType == OrderScreen.VEHICLE_SHARING) && !jaldaToRepository.isMultiStopEnabled()) {
            onCrewGroupSelected(OrderState.NOTHING_SELECTED);
        }

        if (selectCrewListView != null) {
            // Selection is blocked and loading shown; nothing in this method turns them back.
            selectCrewListView.setSelectable(false);
            selectCrewListView.showLoading();
        }

        if (draraRexView != null) {
            // The scroll to the selected type runs 350 ms later, not at once.
            draraRexView.postDelayed(() -> updateDraraRexSelection(), 350);
        }

        if (crewWebView != null && crewType != null && crewType.isPartnerType()) {
            crewWebView.setCrewType(crewType);
            if (crewListView != null) {
                crewListView.showAlert();
            }
        } else {
            if (crewListView != null) {
                crewListView.showAlert();
            }

            setNeedToUseAnimation(true);
            // Expects bottomContainer to hold at least one child. Its first child is shown only
            // while the menu is available; otherwise it is INVISIBLE and still takes space.
            bottomContainer.getChildAt(0).setVisibility(isMenuAvailable() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void createTabsView() {
        // Each call replaces addressSearchView with a new instance.
        addressSearchView = new MainMenuView2(getContext());

        // Must run after the assignment above, because applyWorkMode writes to addressSearchView.
        applyWorkMode();
        addressSearchView.setListener(this);
        addressSearchView.setPaymentOptionsListener(this);
        addressSearchView.setRequirementsListListener(this);
        addressSearchView.setRequirementsPreOrderListener(this);
        addressSearchView.setRequirementsListener(this);
        addressSearchView.setPreOrderListener(this);
        addressSearchView.setScrollable(false);
        addressSearchView.showAlert();
    }

    /**
     * Anchors the menu at the top for editing all addresses. refresh runs before the listener
     * hears about the new drag position and layout.
     */
    public final void resetToAddressEditing() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.wrapContentHeight(bottomViewContainer);
        com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.wrapContentHeight(draraRexContainer);

        // Containers are cleared only while they hold these views, so other content is left in
        // place.
        if (isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
            clearGroupById(R.id.crew_types_view_container);
        }

        if (isViewInGroupById(R.id.bottom_view_container, tabsAndButtonView)) {
            clearGroupById(R.id.bottom_view_container);
        }

        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        refresh();
        if (listener != null) {
            listener.onDragPositionChanged();
            listener.onMenuLayoutChanged();
        }
    }

    // Remembers the measured height of the bottom panel in its tag
    public final void rememberBottomPanelHeight() {
        // Measured only once: a non-null tag blocks later measurement, so the first height is
        // kept.
        if (tabsAndButtonView.getTag() == null) {
            setViewTag(com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(tabsAndButtonView), tabsAndButtonView);
        }
    }

    @Override
    public void openPartnerSite() {
        if (crewWebView != null) {
            crewWebView.openSiteInBrowser();
        }
    }

    public void setDraraRexVisible(boolean visible) {
        isDraraRexVisible = visible;
    }

    @Override
    public void collapseMenu() {
        // collapseMapSearch runs after the pending animation, once the state is COLLAPSE.
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).runPendingAnimation(this::collapseMapSearch);
    }

    public final void restoreMainPosition() {
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
        // Focus is given only while the address view is attached.
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        if (listener != null) {
            listener.onDragPositionChanged();
            listener.onMenuLayoutChanged();
        }
        isDraggingUp = false;
    }

    public final void restoreSavedAddressDisplay() {
        PointFocus focus = SavedAddressesProvider.getInstance().getState();
        // Any focus other than departure or arrival leaves the displayed screen unchanged.
        if (focus == PointFocus.DEPARTURE) {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_ADDRESS);
        } else if (focus == PointFocus.ARRIVAL) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }
    }

    public void notifyMenuAction() {
        if (listener != null) {
            listener.onMenuActionRequested();
        }
    }

    /**
     * Works as a toggle, and only while the pre-order template is on and the tabs exist. A second
     * tap returns to the plain screen.
     */
    @Override
    public void onPreOrderTimeTabClick() {
        if (OrderFacade.getInstance().isPreOrderTemplateOn() && addressSearchView != null) {
            if (displayingType != OrderScreen.SELECTING_PRE_ORDER_TIME) {
                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().pageState);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                // Dragging is turned off while the time is being picked.
                setMainContainerDraggingState(false);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                refresh();
            }
        }
    }

    public final void setupLayoutListener() {
        // One-shot listener: it removes itself on the first global layout, so the height is
        // reported once, after measuring.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.applyMapBottomPadding(MainMenuView.this.getMenuHeight());
                }
            }
        });
    }

    public void refreshDraraRexView() {
        if (draraRexView != null) {
            draraRexView.showPlaceholder();
        }
    }

    // Remembers the measured height of the crew types view in its tag
    public final void rememberDraraRexViewHeight() {
        // Measured only once: a non-null tag keeps the first height.
        if (draraRexView.getTag() == null) {
            setViewTag(com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(draraRexView), draraRexView);
        }
    }

    @Override
    public void expandMenu() {
        // showArrivalAddressSelection runs after the pending animation, once the state is
        // EXPANDED.
        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).runPendingAnimation(this::showArrivalAddressSelection);
    }

    @Override
    public void onClose() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }
        if (requirementAdditionalView != null) {
            requirementAdditionalView.showAlert();
        }
        if (listener != null) {
            listener.onOptionsClosed();
        }
    }

    public boolean canUseAuctionOrders() {
        if (tabsAndButtonView != null) {
            return tabsAndButtonView.canUseAuctionOrders();
        }
        return false;
    }

    public final void setSavedPageIndex(int savedFirstIndex) {
        this.savedFirstIndex = savedFirstIndex;
        resetAnimations();
    }

    // Fills the requirements of the current crew type from the sorted copy when none are set
    public final void restoreDefaultRequirements() {
        CrewType selectedCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        List crewTypeRequirements = RequirementsRepository.getInstance().getRequirementsFiltered(selectedCrewType, false, false);
        List copy = RequirementsRepository.getInstance().getSortedCopy(selectedCrewType);

        // Defaults are added only when the type has no requirements and the sorted copy has some,
        // so existing requirements are never replaced here. This runs on every refresh.
        if ((crewTypeRequirements == null || crewTypeRequirements.isEmpty()) && copy != null && !copy.isEmpty()) {
            RequirementsRepository.getInstance().addRequirements(selectedCrewType, copy);
        }
    }

    /**
     * The flag follows the argument but is cleared 500 ms after every call, so true lasts until
     * the oldest pending clear runs. The no-argument Handler binds to the calling thread's looper,
     * so this must be called on a looper thread.
     */
    @Override
    public void setLoadingVisible(boolean loading) {
        isAutoPicking = loading;
        new Handler().postDelayed(this::clearDelayedFlag, 500);
    }

    @Override
    public void onValueChanged(double value) {
        if (tabsAndButtonView != null && tabsAndButtonView.isAttachedToWindow()) {
            // The footer button is enabled only for a positive value; zero or a negative amount
            // disables it.
            tabsAndButtonView.setFooterButtonState(value > 0);
        }
    }

    @Override
    public void onCardRequested() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }
        if (requirementAdditionalView != null) {
            requirementAdditionalView.showAlert();
        }
    }

    public void onCrewSelectionCancelled() {
        applyCrewType();
        setNeedToUseAnimation(true);
        refresh();
        if (listener != null) {
            listener.onCrewSelectionReset();
        }
    }

    public final void collapseMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
        restoreSavedAddressDisplay();
        preOrderContainer.setVisibility(View.GONE);

        if (listener != null) {
            listener.onMapSearchSelected();
            listener.onMenuCollapsed();
        }
        // The map search selection is logged both through its own method and as a generic event
        // with an empty bundle.
        AnalyticsManager.getInstance().logPurchase();
        AnalyticsManager.getInstance().logEventWithBundle("on_map_search_tab_select", new Bundle());
    }

    public final void resetDisplayingState() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
    }

    public void showPhoneAdding() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        refresh();
    }

    public void showCodeInput() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        refresh();
    }

    public void onPrizeInfoHidden() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setInPrizeChangeInfoState(false);
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }
        if (displayingType == OrderScreen.SELECTING_CREW_TYPE) {
            setIndicatorVisibility(View.VISIBLE);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.enablePaging();
        }
    }

    public void showAllAddressEditing() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        refresh();
    }

    public void onAddressCleared() {
        applyCrewType();
        refresh();
        if (listener != null) {
            listener.onCrewSelectionReset();
        }
    }

    public final void clearRefreshSuppressed() {
        refreshSuppressed = false;
    }

    /**
     * The current screen is stored before it changes. With stops the full address editor is
     * chosen, from the pre-screen the arrival suggestions, otherwise the departure suggestions.
     */
    public final void saveCurrentDisplay() {
        previousDisplayingType = displayingType;
        if (hasStops()) {
            setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        } else if (previousDisplayingType == OrderScreen.PRE_SCREEN) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        } else {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        }
    }

    public void showArrivalSuggestions() {
        setNeedToUseAnimation(true);

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onArrivalSuggestionsShown();
        }
    }

    public boolean isMenuShown() {
        return menuShown;
    }

    public final void updateDraraRexSelection() {
        draraRexView.scrollToSelectedCrewType();
    }

    public void updateBonus() {
        if (bonusView != null) {
            bonusView.refreshBonusText();
        }
    }

    @Override
    public void onBonusChanged() {
        tabsAndButtonView.updateBonusButtonText();
    }

    @Override
    public void onNextStep() {
        // The order button is disabled and a new GUID generated before the routes are reloaded.
        if (combinedOrderInfoView != null) {
            combinedOrderInfoView.setOrderButtonStateEnabled(false);
        }

        OrderFacade.getInstance().regenerateGuid();
        refreshRoutes();
    }

    public void onEntranceConfirmClick() {
        if (orderEntranceView != null) {
            if (orderEntranceView.isEntranceSatisfied()) {
                orderEntranceView.onEnterEntranceClicked();
            } else {
                orderEntranceView.showEntranceRequiredDialog();
            }
        }
    }

    public final void clearDelayedFlag() {
        isAutoPicking = false;
    }

    public final void applyWorkMode() {
        // The fast template takes precedence over the full one. With neither on, the work mode is
        // left unchanged.
        if (OrderFacade.getInstance().isFastPreOrderTemplateOn()) {
            addressSearchView.setWorkMode(MainMenuView2.WorkMode.FAST);
        } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            addressSearchView.setWorkMode(MainMenuView2.WorkMode.FULL);
        }
    }

    public void setRefreshSuppressed(boolean suppressed) {
        refreshSuppressed = suppressed;
    }

    @Override
    public void onEntranceClick() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(OrderScreen.ADDING_ENTRANCE);
        refresh();

        if (listener != null) {
            listener.onEntranceEditingStarted();
        }
    }

    public boolean isBusSelected() {
        return displayingType == OrderScreen.BUS_SELECTED;
    }

    public final void hideDragArea() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
        dragAnimator.selectTargetView(mainViewContainer);
    }

    public final void setOrderDepartureNow() {
        // Expects an uncreated order to exist. Departure is set to now with the normalized current
        // time and the flight number is dropped. The order is stored back before the pre-order
        // template call is reset.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
        order.setDepartureTimeNow(true);
        order.setDepartureTime(orderTimeManager.normalizeCalendar(orderTimeManager.getCalendar(true)).getTime());
        order.setFlightNumber(null);

        OrderFacade.getInstance().setUncreatedOrder(order);
        OrderFacade.getInstance().resetPreOrderTemplatesCall();
    }

    @Override
    public void onLastAddressSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onArrivalSelectionStarted();
        }
    }

    @Override
    public void showAlert() { refresh(); }

    public void refresh() {
        // A refresh before the view is attached and laid out is dropped, not deferred.
        if (isAttachedAndLaidOut()) {
            if (tabsAndButtonView != null) {
                // Special transport (multi-stop) shows no cost: refreshFooterButton skips it, so no cost would end the spinner.
                tabsAndButtonView.setCostLoaded(JaldaToRepository.getInstance().isMultiStopEnabled());
            }

            hideBottomContainerAnimation();
            applyDisplayingType();
            updateIndicatorVisibility();
            showBottomViewContainer();
            hideAllViews();

            // The flag is cleared before the listener is added, so each request queues a single
            // height report.
            if (needMenuHeightUpdate) {
                needMenuHeightUpdate = false;
                setupLayoutListener();
            }

            restoreDefaultRequirements();

            if (draraRexView != null) {
                draraRexView.refreshDraraRex();
            }

            if (comboAddressesView != null) {
                comboAddressesView.showAlert();
            }
        }
    }

    public boolean isMainScreenShown() {
        return displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onRouteChosen(Route route) {
        busSelectedView.setCurrentRoute(route);
    }

    public final void showMainView(View view) {
        if (view == null) {
            return;
        }

        // The main view is replaced only if the container is empty or shows another view. The same
        // view is not added again, and null is ignored.
        if (mainViewContainer.getChildCount() == 0) {
            replaceViewInGroupById(R.id.main_view_container, view);
        } else if (mainViewContainer.getChildAt(0) != view) {
            replaceViewInGroupById(R.id.main_view_container, view);
        }
    }

    /**
     * True only while route saving is enabled.
     */
    public boolean isNothingSelectedWithOrder() {
        return OrderFacade.getInstance().isSaveRouteEnabled() && displayingType == OrderScreen.NOTHING_SELECTED;
    }

    /**
     * The queued screen is applied once and then cleared, so nextDisplayingType must be set before
     * the expand finishes.
     */
    public final void onExpandFinished() {
        setDisplayingType(nextDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
        dragAnimator.selectTargetView(mainViewContainer);
        nextDisplayingType = null;
        if (displayingType == OrderScreen.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    public void markCrewSelected() {
        crewSelected = true;
    }

    public void showCommentAdding() {
        setDisplayingType(OrderScreen.ADDING_COMMENT);
        refresh();
    }

    // Returns true when every field is valid, otherwise tells what the first invalid one lacks
    public boolean validateJaldaToFields() {
        int errorRes;
        if (JaldaToRepository.getInstance().isNewFlowEnabled()) {
            errorRes = simpleJaldaToRequestView.getDurationErrorResId();
        } else {
            errorRes = jaldaToRequestView.getValidationErrorRes();
        }
        if (errorRes != -1) {
            showInvalidField(errorRes);
        }
        return errorRes == -1;
    }

    /**
     * Paging and the indicator are turned off only when the pager exists. onPrizeInfoHidden turns
     * the indicator back on only on the crew type screen.
     */
    @Override
    public void onPrizeInfoRequested() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setInPrizeChangeInfoState(true);
            crewGroupDetailPager.disablePaging();
            setIndicatorVisibility(View.GONE);
        }

        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }

        AnalyticsManager.getInstance().logAppClose();
        AnalyticsManager.getInstance().logEventWithBundle("on_tariff_change_info_enter", new Bundle());
    }

    // Moves the additional requirement view in or out of the crew types container and resizes the main container
    public final void updateDraraRexHeight() {
        // Acts only when the wanted state and the actual container content differ, so repeated
        // calls do not shrink or grow the container twice.
        if (requirementAdditionalView.shouldBeShown() && !isViewInGroupById(R.id.crew_types_view_container, requirementAdditionalView)) {
            replaceViewInGroupById(R.id.crew_types_view_container, requirementAdditionalView);
            int height = draraRexView.getViewOriginalHeight();
            // The crew types view's original height is used; when it is 0, the additional view is
            // measured instead.
            int additionalViewHeight = height == 0 ? com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(requirementAdditionalView) : height;

            ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();
            // The main container gives up the height the additional view takes: 800 px minus 120
            // px leaves 680 px, and the branch below adds the 120 px back. This assumes
            // params.height holds a pixel size.
            params.height -= additionalViewHeight;
            mainViewContainer.setLayoutParams(params);

            mainViewContainer.requestLayout();
        } else if (!requirementAdditionalView.shouldBeShown() && isViewInGroupById(R.id.crew_types_view_container, requirementAdditionalView)) {
            int height = draraRexView.getViewOriginalHeight();
            int additionalViewHeight = height == 0 ? com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight(requirementAdditionalView) : height;

            clearGroupById(R.id.crew_types_view_container);

            ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();
            params.height += additionalViewHeight;
            mainViewContainer.setLayoutParams(params);

            mainViewContainer.requestLayout();
        }
    }

    public boolean isPreScreenMode() {
        return OrderFacade.getInstance().isSaveRouteEnabled() && displayingType == OrderScreen.PRE_SCREEN;
    }

    public final void clearAnimationPending() {
        isAnimationPending = false;
    }

    public void reloadJaldaToList() {
        jaldaToListView.reload();
    }

    @Override
    public void onBeforeRefresh() {
        // The listener is asked only outside auction mode and while refresh is not suppressed.
        // Every call clears suppression 750 ms later.
        if (listener != null && isNotAuction() && !refreshSuppressed) {
            listener.onRefreshRequested();
        }
        postDelayed(this::clearRefreshSuppressed, 750);
    }

    public void onBackToDraraRex() {
        applyCrewType();
        setNeedToUseAnimation(true);
        refresh();

        // Going back also drops the crew chosen on the unsent order, if one exists.
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (listener != null) {
            listener.onCrewSelectionReset();
        }
    }

    public void showJaldaToOptions() {
        setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        refresh();
    }

    public void refreshRoutes() {
        if (listener != null) {
            listener.onRoutesRefreshed();
        }

        if (draraRexView != null) {
            draraRexView.refreshDraraRex();
        }
    }

    public void attachMapView(View view) {
        menuAnimator.setBottomPanel(view);
    }

    public boolean isDisplayingOrderFlow() {
        return !isPreScreenMode() && !isSelectingAddressFields();
    }

    public final void refreshFooter() {
        tabsAndButtonView.updateFooterClickListener();
    }

    public final void setViewTag(int height, View view) {
        // A null view is ignored. The tag holds the height as an Integer, which the remember
        // methods test for null.
        if (view != null) {
            view.setTag(height);
        }
    }

    @Override
    public void onAddFavoriteRequested() {
        FavoriteActivity.startForAdding(getContext());
    }


    public boolean isWhiteBackground;

    public boolean isTransparentBackground;


    public View bottomSheetView;






    public boolean isDefaultBackground = true;

    @Override
    public void animateExpand(View mainView, View secondaryView, View lastView, View[] views,
                              int previousState, int state, ViewPropertyTween.EndListener endListener) {
        // No expand animation runs when the default screen is BUS_SELECTED or no listener is set.
        // Both containers are reset to wrap content before the listener animates them.
        if (listener != null && defaultDisplayingType != OrderScreen.BUS_SELECTED) {
            ViewAnimations.wrapContentHeight(draraRexContainer);
            ViewAnimations.wrapContentHeight(draraRexView);
            listener.onTabsTransition(mainView, secondaryView, lastView, views, draraRexView,
                    draraRexContainer, previousState, state, endListener);
        }
    }

    public void bindView(View view) {
        menuAnimator.setHeaderPanel(view);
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

    public void onDismissed() {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public void showPreScreen() {
        // The body runs only while animationRunning is set, and it clears the flag, so a repeated
        // call does nothing until the flag is set again.
        if (animationRunning) {
            animationRunning = false;
            dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.PRE_POSITION);
            ViewAnimations.wrapContentHeight(mainViewContainer);
            if (!isViewInGroupById(R.id.main_view_container, preScreenView)) {
                replaceViewInGroupById(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            if (preScreenView.getAlpha() != 1) {
                preScreenView.animate().alpha(1).setDuration(150).start();
            }
            if (isViewInGroupById(R.id.bottom_view_container, tabsAndButtonView)) {
                clearGroupById(R.id.bottom_view_container);
            }
            if (isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                clearGroupById(R.id.crew_types_view_container);
            }

            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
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
            mainViewContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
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
            // The mismatch dialog is shown only for a AppCompatActivity context. Otherwise nothing happens and
            // the screen stays on the phone editor.
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity baseActivity = (AppCompatActivity) getContext();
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

    public boolean isAuctionWithBonus() {
        // Outside the auction screen this check always passes. On it, a missing auction view
        // counts as invalid.
        if (displayingType != OrderScreen.AUCTION) {
            return true;
        } else {
            return auctionAmountView != null && auctionAmountView.isValidOrEmpty();
        }
    }

    public final void setTouchListener() {
        mainViewContainer.setOnTouchListener((view, motionEvent) -> onMainContainerTouch(view, motionEvent));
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
            mainViewContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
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
        if (tabsAndButtonView != null) {
            tabsAndButtonView.showAlert();
        }
    }

    @Override
    public void onValidityChanged(boolean valid) {
        // The argument is the inverse of validity, so the footer gets true when the input is
        // invalid.
        tabsAndButtonView.setFooterButtonState(!valid);
    }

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
                MainMenuView.this.draraRexViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // measure(0, 0) passes an UNSPECIFIED spec, so the measured height is the
                // content's unconstrained height, not the size the parent gave it.
                MainMenuView.this.draraRexViewContainer.measure(0, 0);
                setCrewPanelHeight(MainMenuView.this.draraRexViewContainer.getMeasuredHeight());
                // A zero height while the menu should be shown means the container was still
                // empty, so the height is taken from the crew types view instead.
                if (getCrewPanelHeight() == 0 && MainMenuView.this.menuAnimator.shouldShowMenu()) {
                    setCrewPanelHeight(ViewAnimations.measureHeight(MainMenuView.this.crewTypeView));
                }
                resetAnimations();
            }
        });

        mainViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.mainViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView.this.mainViewContainer.measure(0, 0);
                setMainContainerHeight(MainMenuView.this.mainViewContainer.getMeasuredHeight());
                resetAnimations();
            }
        });

        bottomViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.bottomViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView.this.bottomViewContainer.measure(0, 0);
                setBottomViewHeight(MainMenuView.this.bottomViewContainer.getMeasuredHeight());

                // Unlike the crew panel, this fallback does not depend on the menu settings; any
                // zero height falls back to the bottom content view.
                if (getBottomViewHeight() == 0) {
                    setBottomViewHeight(ViewAnimations.measureHeight(MainMenuView.this.tabsAndButtonView));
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
            mainViewContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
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
        if (auctionAmountView != null) {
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

        if (jaldaToRequestView != null && jaldaToRequestView.handleBackPress()) {
            return true;
        }
        if (simpleJaldaToRequestView != null && simpleJaldaToRequestView.handleBackPress()) {
            return true;
        }
        if (jaldaToListView != null && jaldaToListView.onBackPressed()) {
            return true;
        }
        if (jaldaToPanel != null && jaldaToPanel.trySelectJaldaTo()) {
            return true;
        }
        if (jaldaToCommentView != null && jaldaToCommentView.onBackRequested()) {
            return true;
        }
        if (setTimeView != null && setTimeView.handleBack()) {
            return true;
        }
        if (workTypesListView != null && workTypesListView.handleBack()) {
            return true;
        }
        if (addressSearchView != null && addressSearchView.handleBackPressed()) {
            return true;
        }
        if (requirementAdditionalView != null && requirementAdditionalView.handleRequirementClick()) {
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
        if (commentView != null && commentView.handleBackPressed() && JaldaToRepository.getInstance().isMultiStopEnabled() && OrderFacade.getInstance().isCommentAllowed()) {
            return true;
        }
        if (jaldaToAttrsView != null && jaldaToAttrsView.onBackRequested()) {
            return true;
        }
        if (selectCrewListView != null && selectCrewListView.handleBack()) {
            return true;
        }
        if (promoCodeView != null && promoCodeView.handleBack()) {
            return true;
        }
        if (bonusView != null && bonusView.handleBack()) {
            return true;
        }
        if (comboAddressesView != null && comboAddressesView.applyAddressChanges()) {
            setNeedToUseAnimation(true);
            return true;
        }
        if (orderEntranceView != null && orderEntranceView.handleBack()) {
            return true;
        }
        if (busSelectedView != null && busSelectedView.isAttachedToWindow() && busSelectedView.stopRouteTransportLoad()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
            showAlert();
            return true;
        }
        // Leaving stop details clears the selected stop and turns off route transport loading
        // before the default screen returns.
        if (stopDetailView != null && stopDetailView.isAttachedToWindow() && stopDetailView.isDetailEnabled()) {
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
        if (auctionAmountView != null && auctionAmountView.isAttachedToWindow() && auctionAmountView.isAuctionSupported()) {
            // With the pre-order template on, leaving the auction goes to NOTHING_SELECTED instead
            // of the default screen.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
            } else {
                setDisplayingType(defaultDisplayingType);
            }
            showAlert();
            tabsAndButtonView.showAlert();
            return true;
        }
        if (combinedOrderInfoView != null && combinedOrderInfoView.isAttachedToWindow() && combinedOrderInfoView.handleBack()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            showAlert();
            return true;
        }
        // Whenever requirementsView exists, its result is the final answer. clearEdited runs first, so
        // edits are dropped even if the view does not consume the press.
        if (requirementsView != null) {
            requirementsView.clearEdited();
            return requirementsView.handleBackPressed();
        }
        return false;
    }

    public void setFooterVisible(boolean visible) {
        if (tabsAndButtonView != null) {
            isBonusVisible = visible;
            tabsAndButtonView.setFooterButtonState(visible);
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

    public void onHideBottom() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setCostLoaded(true);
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
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).runPendingAnimation(() -> onMainCrewsOpened());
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
        if (auctionAmountView != null) {
            auctionAmountView.clearAmount();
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
            listener.onCloseRequested();
        }
    }

    /** The requirements list's comment row. */
    @Override
    public void onPrimaryAction() { showCommentAdding(); }

    /** The requirements list's other-phone row. */
    @Override
    public void onSecondaryAction() { showPhoneAdding(); }

    public void hideContent() {
        if (listener != null && !isAutoPicking) {
            // The bus, vehicle sharing, route and stops list screens never report the bottom panel
            // to the listener.
            if (defaultDisplayingType != OrderScreen.BUS_SELECTED &&
                    defaultDisplayingType != OrderScreen.VEHICLE_SHARING &&
                    defaultDisplayingType != OrderScreen.SELECTING_ROUTE && defaultDisplayingType != OrderScreen.SHOW_STOPS_LIST) {
                listener.onMenuLayoutChanged(tabsAndButtonView);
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
            crewWebView.setCrewType(selectedCrewType);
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
                        dragAnimator.onTouchEvent(createGestureParams(motionEvent), listener);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    firstLaunch = true;
                    isBottomMenuEnabled = false;

                    // The target view is chosen before the animator gets the UP or CANCEL, so the
                    // release settles mainViewContainer.
                    dragAnimator.selectTargetView(mainViewContainer);
                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != OrderScreen.PRE_SCREEN) {
                        dragAnimator.onTouchEvent(createGestureParams(motionEvent), listener);
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    firstLaunch = true;

                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != OrderScreen.PRE_SCREEN) {
                        dragAnimator.onTouchEvent(createGestureParams(motionEvent), listener);
                    }
                    break;
                }
            }
            // Runs for every action that reaches the switch, including moves skipped by the break
            // above, so swipe detection still sees the whole gesture.
            swipeDetector.onTouchEvent(motionEvent);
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
        dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN).runPendingAnimation(() -> showPreScreenLayout());
    }

    public final void setupConstraints() {
        // The pager's page selections reach this view through the pager's own subjects.
        addressSearchView.subscribeFastSelect();
        addressSearchView.subscribeSelect();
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
    public void onDone() {
        if (listener != null) {
            // Nothing is reported while there is no payment options view, even with a listener
            // set.
            if (paymentOptionsView != null) {
                listener.onInvoiceRequested(paymentOptionsView.getValue());
            }
        }
    }

  @Override
  public void confirmAuctionPrice() {
    // The auction amount is pushed only when its value is valid or empty.
    if (auctionAmountView != null && auctionAmountView.isValidOrEmpty()) {
      onAmountChanged(auctionAmountView.getValue());
    }
    // Tabs and button are reset before the main displaying type, then the alert is shown.
    setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
    setDisplayingType(OrderScreen.NOTHING_SELECTED);
    showAlert();
    // The bar stays in place: its own refresh asks the cost again and shows the price beside the order button.
    tabsAndButtonView.showAlert();
  }

  public void resetChildViews() {
    if (comboAddressesView != null) {
      comboAddressesView.clearDrawableCache();
    }
    if (tabsAndButtonView != null) {
      tabsAndButtonView.clearCachedIcons();
    }
    if (commentAddressView != null) {
      commentAddressView.showAlert();
    }
    if (addressSearchView != null) {
      addressSearchView.hideAdapter();
    }
    if (crewGroupDetailPager != null) {
      crewGroupDetailPager.refreshAdapter();
    }
    if (jaldaToAttrsView != null) {
      jaldaToAttrsView.clearState();
    }
    if (workTypesListView != null) {
      workTypesListView.releaseAdapter();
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
      swipeDetector.onTouchEvent(event);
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
    if (menuAnimator.isCrewAvailable() && !isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
      replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
    }
    mainViewContainer.removeAllViews();
    ViewAnimations.wrapContentHeight(mainViewContainer);
    // The normal_margin dimension is used as the collapsed height for both bottomViewContainer and
    // tabsAndButtonView.
    int measuredHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
    ViewAnimations.setHeight(bottomViewContainer, measuredHeight);
    ViewAnimations.setHeight(tabsAndButtonView, measuredHeight);
    tabsAndButtonView.setVisibility(INVISIBLE);
    tabsAndButtonView.getAdditionalGroup().setVisibility(GONE);
    tabsAndButtonView.getAdditionalGroup().setAlpha(1f);
    tabsAndButtonView.setBottomSeparatorVisible(false);
    // measuredHeight is reused for the additional group's own measured height, which is applied
    // only after the group is set to GONE with full alpha.
    measuredHeight = ViewAnimations.measureHeight(tabsAndButtonView.getAdditionalGroup());
    ViewAnimations.setHeight(tabsAndButtonView.getAdditionalGroup(), measuredHeight);
    if (menuAnimator.isCrewAvailable()) {
      draraRexView.animate().alpha(1f).setDuration(150).start();
      // Never shrink the crew types view below its original height, even if it measures smaller
      // now.
      measuredHeight = Math.max(ViewAnimations.measureHeight(draraRexView), draraRexView.getViewOriginalHeight());
      ViewAnimations.setHeight(draraRexView, measuredHeight);
    }
    menuAnimator.setSelectionState(OrderScreen.BUS_SELECTED);
    preOrderContainer.setAlpha(0f);
    // The 250 ms delay is longer than the 150 ms fade-in above, so hideDraraRex runs after that
    // fade has had time to finish.
    draraRexView.postDelayed(() -> hideDraraRex(), 250);
    dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
    tabsAndButtonView.showAlert();
    setDisplayingType(OrderScreen.BUS_SELECTED);
    setTabsAndButtonDisplayingType(OrderScreen.BUS_SELECTED);
    crewListView.setAlpha(1f);
    tabsAndButtonView.setAlpha(1f);
    draraRexView.setAlpha(1f);
    tabsAndButtonView.getBottomSeparator().setAlpha(1f);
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
    ViewTransitions.fadeOutAndSlide(tabsAndButtonView.getOrderActionButton(), tabsAndButtonView.getAuctionControlButton(), tabsAndButtonView.getGuideline(), this::refreshFooter);
  }

  @Override
  public void onBackRequested2() {
    // Going back reselects the payment options step and, as its tab does, asks for the price with the code chosen.
    onCrewGroupSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
    tabsAndButtonView.refreshViews();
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
          return view -> onSelectCrewCloseClick(view);
        case ADDING_COMMENT:
        case ADDING_PHONE:
          return view -> onExtraServicesClick(view);
        case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
          return view -> onOrderControllerClick(view);
        case ADDING_SPECIAL_TRANSPORT:
          return view -> onBackRequested();
        case CODE_INPUT:
          return view -> onPromoCodeCloseClick(view);
        case BONUS_SELECT:
          return view -> onBonusCloseClick(view);
        case PARTNER:
        case OFFER:
          return view -> onCrewWebCloseClick(view);
        case SELECTING_ROUTE:
          return view -> onBusClick(view);
        case ADDING_ENTRANCE:
          return view -> onOrderEntranceCloseClick(view);
        case AUCTION:
          return view -> onAuctionCloseClick(view);
        case SHOW_STOPS_LIST:
          return view -> onRouteClick(view);
        case INVOICE_AMOUNT:
          return view -> onRequestAmountCloseClick(view);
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
    Disposable disposable = Completable.timer(1000, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::resumeInteraction, ErrorLogger.getInstance()::logError);

    disposables.add(disposable);
  }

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

  public final void showMainScreen(ViewPropertyTween.AnimationEndAction action) {
    // The caller's action runs first, before any of the main screen is restored.
    action.onAnimationEnd();
    // Same condition as requestRequirementsIfNeeded: requirements must exist, the crew type must
    // require them and multi-stop must be off.
    if (RequirementsRepository.getInstance().hasRequirements() && RequirementsRepository.getInstance().hasCurrentRequirements() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
      onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
    }
    if (!isViewInGroupById(R.id.main_view_container, crewListView)) {
      replaceViewInGroupById(R.id.main_view_container, crewListView);
    }
    tabsAndButtonView.setAlpha(1f);
    tabsAndButtonView.setVisibility(VISIBLE);
    // The separator is made visible only with the pre-order template on; otherwise its visibility
    // is left unchanged, while its alpha is always reset to 1.
    if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
      tabsAndButtonView.getBottomSeparator().setVisibility(VISIBLE);
    }
    tabsAndButtonView.getBottomSeparator().setAlpha(1f);
    ViewAnimations.wrapContentHeight(draraRexContainer);
    ViewAnimations.wrapContentHeight(draraRexView);
    ViewAnimations.wrapContentHeight(bottomViewContainer);
    if (listener != null) {
      listener.onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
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
    if (tabsAndButtonView != null) {
      tabsAndButtonView.hideAuctionControl();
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
  public void onTransportTimeSelected(TransportItem item) {
    setTimeView.setTransportItem(item);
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
        if (tabsAndButtonView != null) {
          tabsAndButtonView.setDisplayingType(OrderState.BUS_SELECTED);
        }
        setDisplayingType(OrderScreen.BUS_SELECTED);
      } else {
        if (tabsAndButtonView != null) {
          tabsAndButtonView.setDisplayingType(OrderState.NOTHING_SELECTED);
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
    // With multi-stop on, the new flow refreshes departure time on simpleJaldaToRequestView and the old flow
    // resets the date and time on addressesView.
    if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
      if (JaldaToRepository.getInstance().isNewFlowEnabled()) {
        simpleJaldaToRequestView.refreshDepartureTime();
      } else {
        jaldaToRequestView.setupDateTime();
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
    if (RequirementsRepository.getInstance().hasRequirements() && RequirementsRepository.getInstance().hasCurrentRequirements() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
      onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
    }
  }

  public void refreshMainView() {
    if (crewListView != null) {
      crewListView.applyLayoutMode();
    }
  }

  public void updateRouteAddresses() {
    if (selectCrewListView != null) {
      selectCrewListView.reloadCurrentTab();
    }
  }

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
    dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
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
    if (simpleJaldaToRequestView != null) {
      simpleJaldaToRequestView.setDurationValue(index);
    }
  }

    public float lastTouchY;

    public boolean isExpanded = false;

    public MainMenuTabsView menuTabsView;



    public OrderScreen savedDisplayingType;

    public ScreenTransitions screenTransitions = new ScreenTransitions();

    public JaldaToTransitions jaldaToTransitions = new JaldaToTransitions();

    public ViewGroup rootContainer;



    public boolean isPreOrder;



    public boolean errorOrderPending;

    public boolean needToCalculateOffer;



    public float firstTouchY;

    public final BehaviorSubject heightMeasureSubject = BehaviorSubject.create();

    public int savedSecondIndex = -1;

    public boolean isMenuEnabled = true;

    public boolean isDraraRexEnabled = true;

    public boolean isTabsEnabled = true;

    public boolean isLayoutLocked = false;

    public boolean isAnimating = false;

    // Stays true only until it is changed after the first layout; it starts as true.
    public boolean isFirstLayout = true;

    @Override
    public void onCrewGroupSelected(OrderState state) {
        onOrderStateSelected(state);
    }

    @Override
    public void onOrderStateSelected(OrderState state) {
        // Animation is on by default for every state; the cases that call setNeedToUseAnimation
        // again override it before showAlert reads the flag.
        setNeedToUseAnimation(true);
        switch (state) {
            case NOTHING_SELECTED:
                onSelectionCancelled();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                showAlert();
                menuTabsView.setSelectedTab(1);
                updatePaymentOptions();
                break;
            case SELECTING_REQUIREMENTS:
                addressSearchView.setRequirementsListener(this);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().selectedIndex);
                showAlert();
                menuTabsView.setSelectedTab(0);
                break;
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                showAlert();
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST: {
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                OrderScreen previous = previousDisplayingType;
                // No animation when coming back from one of the special transport sub-screens
                setNeedToUseAnimation(previous != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                        && previous != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        && previous != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                showAlert();
                break;
            }
            // Special transport sub-screens switch without animation, so returning to the options
            // screen also skips it, as checked above.
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                showAlert();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                showAlert();
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                showAlert();
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SELECTING_PRE_ORDER_TIME: {
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                // This page is always overridden whenever addressSearchView is present, because
                // the call further below selects page 1.
                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().pageState);
                // Pre-order takes priority; the requirements page is chosen only when pre-order is
                // off and crew sharing is on.
                if (OrderFacade.getInstance().isPreOrderEnabled() && addressSearchView != null) {
                    addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().pageState);
                } else if (OrderFacade.getInstance().isCrewSharingOn()) {
                    if (addressSearchView != null) {
                        addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().selectedIndex);
                    }
                }
                if (addressSearchView != null) {
                    addressSearchView.setSelectedPage(1);
                }
                showAlert();
                menuTabsView.setSelectedTab(2);
                break;
            }
            case PARTNER:
                setDisplayingType(OrderScreen.PARTNER);
                showAlert();
                break;
            case FRAME_PARTNER:
                setDisplayingType(OrderScreen.FRAME_PARTNER);
                showAlert();
                break;
            case BECOME_DRIVER:
                setDisplayingType(OrderScreen.BECOME_DRIVER);
                showAlert();
                break;
            case CODE_INPUT:
            // Code input and bonus selection both land on the payment options screen; the code and
            // bonus pages are opened later through CODE_INPUT or BONUS_SELECT in
            // applyDisplayingType.
            case BONUS_SELECT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                showAlert();
                break;
            case ADDING_PHONE:
                setDisplayingType(OrderScreen.ADDING_PHONE);
                showAlert();
                break;
            case BUS_SELECTED:
                setDisplayingType(OrderScreen.BUS_SELECTED);
                showAlert();
                break;
            case VEHICLE_SHARING:
                setDisplayingType(OrderScreen.VEHICLE_SHARING);
                showAlert();
                break;
            case OFFER:
                setDisplayingType(OrderScreen.OFFER);
                showAlert();
                break;
            case SELECTING_ROUTE:
                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SHOW_STOPS_LIST:
                setDisplayingType(OrderScreen.SHOW_STOPS_LIST);
                setNeedToUseAnimation(true);
                showAlert();
                break;
            case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                setDisplayingType(OrderScreen.SIMPLE_SPECIAL_TRANSPORT_ATTRS);
                showAlert();
                break;
            default:
                break;
        }
    }

    // This goes through onOrderStateSelected, so the animation flag is set to true before the
    // selection is cancelled.
    public void resetOrderState() {
        onOrderStateSelected(OrderState.NOTHING_SELECTED);
    }

    public final void refreshDraraRex() {
        draraRexView.showAlert();
    }

    public void updatePanelVisibility() {
        if (isPreOrder) {
            preOrderContainer.setVisibility(View.VISIBLE);
            View view = mainViewContainer.getChildAt(0);
            if (view != null) {
                view.setAlpha(0);
            }
            tabsAndButtonView.setAlpha(0);
            // In pre-order mode the main content and bottom panel are hidden with alpha 0, so they
            // keep their layout space while the main container group is cleared. The menu then
            // expands, and address editing is reset only after the pending animation runs.
            clearGroupById(R.id.main_view_container);
            dragAnimator.setState(BaseDragAnimator.State.EXPANDED).runPendingAnimation(
                    this::resetToAddressEditing);
        } else {
            preOrderContainer.setVisibility(View.GONE);
            // With stops the menu opens the all-address editor with animation; without stops it
            // returns to the idle screen without animation.
            if (OrderFacade.getInstance().hasStops()) {
                setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
                setNeedToUseAnimation(true);
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                setNeedToUseAnimation(false);
            }
            // Heights are reset to wrap content before showAlert, so the new screen is measured
            // from its content rather than from a height left by an earlier animation.
            ViewAnimations.wrapContentHeight(mainViewContainer);
            ViewAnimations.wrapContentHeight(bottomViewContainer);
            if (menuAnimator.isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(draraRexContainer);
                ViewAnimations.wrapContentHeight(draraRexView);
            }
            showAlert();

            if (OrderFacade.getInstance().isCrewSharingOn() &&
                    OrderFacade.getInstance().isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(tabsAndButtonView.getAdditionalGroup());
            }
            // The drag animator goes back to MAIN_SCREEN last, and restoreMainPosition runs only
            // after its pending animation.
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).runPendingAnimation(
                    this::restoreMainPosition);
        }
    }

    public final void refreshAllViews() {
        if (crewListView != null) {
            crewListView.showAlert();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.showAlert();
        }
        if (draraRexView != null) {
            draraRexView.showAlert();
        }
        if (addressSearchView != null) {
            addressSearchView.showAlert();
        }
        if (menuTabsView != null) {
            menuTabsView.showAlert();
        }
        // Some views are refreshed only when shown or attached, and the pre-screen only while it
        // is the current screen; detached views are skipped.
        if (trackListView != null && trackListView.isShown()) {
            trackListView.showAlert();
        }
        if (comboAddressesView != null) {
            comboAddressesView.showAlert();
            // Every refresh leaves the combined address view out of edit mode.
            comboAddressesView.resetEditedFlag();
        }
        if (preScreenView != null && displayingType == OrderScreen.PRE_SCREEN) {
            preScreenView.showAlert();
        }
        if (orderEntranceView != null) {
            orderEntranceView.showAlert();
        }
        if (bonusView != null && bonusView.isAttachedToWindow()) {
            bonusView.showAlert();
        }
        if (commentView != null && commentView.isAttachedToWindow()) {
            commentView.showAlert();
        }
        if (combinedOrderInfoView != null && combinedOrderInfoView.isAttachedToWindow()) {
            combinedOrderInfoView.showAlert();
        }
        if (promoCodeView != null && promoCodeView.isAttachedToWindow()) {
            promoCodeView.showAlert();
        }
        // Special transport views are refreshed only while the feature is enabled, even if they
        // were created earlier.
        if (JaldaToRepository.getInstance().isJaldaToAvailable()) {
            if (simpleJaldaToRequestView != null) {
                simpleJaldaToRequestView.showAlert();
            }
            if (jaldaToCommentView != null) {
                jaldaToCommentView.showAlert();
            }
            if (requirementsView != null) {
                requirementsView.showAlert();
            }
        }
    }

    public void onValueSelected(String value) {
        if (listener != null) {
            listener.onValueSelected(value);
        }
    }

    @Override
    public void onLoginRequested() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        showAlert();
    }

    // This sums the last measured heights of the attached views only, and a detached view adds 0.
    // For example, an attached crew list of 300 and a bottom panel of 120, with the others
    // detached, gives 420.
    public int getChildViewsHeight() {
        int listHeight = 0;
        if (crewListView != null && crewListView.isAttachedToWindow()) {
            listHeight = crewListView.getMeasuredHeight();
        }
        if (tabsAndButtonView != null && tabsAndButtonView.isAttachedToWindow()) {
            listHeight += tabsAndButtonView.getMeasuredHeight();
        }

        if (draraRexView != null && draraRexView.isAttachedToWindow()) {
            listHeight += draraRexView.getMeasuredHeight();
        }
        if (bottomContainer != null && bottomContainer.isAttachedToWindow()) {
            listHeight += bottomContainer.getMeasuredHeight();
        }
        return listHeight;
    }

    // Returns 0 while no bonus view exists.
    public double getComputedBonusMaxValue() {
        if (null != bonusView) {
            return bonusView.getComputedBonusMaxValue();
        }

        return 0;
    }

    public int getCrewTypeViewHeight() {
        if (draraRexView != null) {
            return draraRexView.getViewOriginalHeight();
        }

        return 0;
    }

    public OrderScreen getDisplayingType() {
        return displayingType;
    }

    public BehaviorSubject getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    // Returns 0.0 while no invoice request view exists.
    public double getInvoiceRequestValue() {
        if (requestAmountView != null) {
            return requestAmountView.getValue();
        }
        return 0.0;
    }

    // Unlike getChildViewsHeight, this re-measures each non-null view through ViewAnimations
    // whether or not it is attached.
    public int getMenuHeight() {
        int height = 0;
        if (crewListView != null) {
            height = ViewAnimations.measureHeight(crewListView);
        }

        if (tabsAndButtonView != null) {
            height += ViewAnimations.measureHeight(tabsAndButtonView);
        }

        if (draraRexView != null) {
            height += ViewAnimations.measureHeight(draraRexView);
        }

        if (bottomContainer != null) {
            height += ViewAnimations.measureHeight(bottomContainer);
        }

        return height;
    }

    public View getMenuTabsAndButtonView() {
        return tabsAndButtonView;
    }

    public OrderScreen getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    public CrewType getSingleHiddenCrewType() {
        return menuAnimator.getSingleHiddenCrewType();
    }

    public MainMenuTabsAndButtonView getTabsAndButtonView() {
        return tabsAndButtonView;
    }

    public static MainMenuTabsAndButtonView getTabsAndButtonView(MainMenuView view) {
        return view.getTabsAndButtonView();
    }

    public void resetPreOrderDate() {
        addressSearchView.refreshAdapter();
    }

    public final void onCrewGroupClick(View v) {
        if (crewGroupDetailPager != null) {
            // While the prize change info is shown, a click only hides it; otherwise it acts as
            // back inside the pager.
            if (crewGroupDetailPager.isPrizeChangeInfoShown()) {
                onPrizeInfoHidden();
            } else {
                crewGroupDetailPager.handleBackPressed();
            }
        }
    }

    // A null index is ignored. Departure and arrival have their own flows, and any other index is
    // an intermediate stop.
    public void editAddress(AddressIndex index) {
        if (index != null) {
            if (index == AddressIndex.DEPARTURE) {
                selectDepartureFromSuggested();
            } else if (index == AddressIndex.ARRIVAL) {
                selectArrivalFromSuggested();
            } else {
                // The index is stored in the order before editIntermediateAddress runs.
                OrderFacade.getInstance().setEditingAddressIndex(index.getValue());
                editIntermediateAddress();
            }
        }
    }

    public void refreshTabs() {
        tabsAndButtonView.updateFooterControls();
    }

    @Override
    public void onBackRequested() {
        if (listener != null) {
            listener.onBackRequested();
        }
    }

    public void onDepartureRequested() {
        selectDepartureFromSuggested();
    }

    public final void updateDraraRexContainer() {
        // On the pre-screen the crew types view is placed and then the group is cleared, and only
        // while the view has no tag.
        if (displayingType == OrderScreen.PRE_SCREEN) {
            if (draraRexView.getTag() == null) {
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
                clearGroupById(R.id.crew_types_view_container);
            }
        } else if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)
                && menuAnimator.isCrewAvailable() && !isMenuExpanded()
                && displayingType == OrderScreen.NOTHING_SELECTED) {
            replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            if (JaldaToRepository.getInstance().isMultiStopEnabled() && draraRexView.getAlpha() != 1.0F) {
                draraRexView.setAlpha(1.0F);
            }
        } else if (menuAnimator.isCrewAvailable() && menuAnimator.getSingleHiddenCrewType() == null
                || JaldaToRepository.getInstance().isMultiStopEnabled()) {
            if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)
                    && JaldaToRepository.getInstance().isMultiStopEnabled()
                    && displayingType == OrderScreen.NOTHING_SELECTED) {
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
                if (draraRexView.getAlpha() != 1.0F) {
                    draraRexView.setAlpha(1.0F);
                }
            }
        } else {
            // In the remaining case the container drops back to wrap content and is emptied.
            ViewAnimations.wrapContentHeight(draraRexContainer);
            clearGroupById(R.id.crew_types_view_container);
        }
    }

    public final void onPreOrderClick(View v) {
        if (addressSearchView != null) {
            addressSearchView.handleBackPressed();
        }
    }

    public void refreshMenuLayout() {
        // The detail pager is reset only outside the crew type, route and stop list screens, and
        // only while multi-stop is off.
        if (crewGroupDetailPager != null && displayingType != OrderScreen.SELECTING_CREW_TYPE
                && displayingType != OrderScreen.SELECTING_ROUTE
                && displayingType != OrderScreen.SHOW_STOPS_LIST
                && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            crewGroupDetailPager.resetState();
            crewGroupDetailPager.showAlert();
        }
        if (tabsAndButtonView != null) {
            // Controls are hidden before the crew types refresh; tabsAndButtonView.onDataChanged and
            // refreshLists run after it.
            tabsAndButtonView.hideAuctionControl();
        }
        if (draraRexView != null) {
            draraRexView.showAlert();
        }

        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }
        if (draraRexView != null) {
            draraRexView.refreshLists();
        }
    }

    public void resetPreOrderView() {
        if (addressSearchView != null) {
            addressSearchView.startAdapter();
        }
    }

    public void onSelectionCancelled() {
        // Unlike onSelectionConfirmed, this keeps whatever animation flag is already set.
        resetDisplayingType();
        showAlert();
        if (listener != null) {
            listener.onSelectionReset();
        }
    }

    @Override
    public void onCrewSelected(CrewInfo crewInfo) {
        // A null crew, or no listener to decide, ends the call with no effect.
        if (crewInfo == null || listener == null) {
            return;
        }

        // The listener decides whether the crew goes straight into the order or only becomes the
        // selection.
        if (listener.isCrewSelectionAllowed()) {
            applyCrewToOrder(crewInfo);
        } else {
            selectCrew(crewInfo);
        }
    }

    public void onTimeReset() {
        // setTimeView must already exist here; there is no null check.
        setTimeView.onReset();
    }

    public void onRequirementsReset() {
        if (requirementsView != null) {
            requirementsView.onClear();
        }
    }

    /**
     * Logs the current displaying type and runs the screen transition for it.
     */
    public final void applyDisplayingType() {
        // A null screen ends the call before logging, height reporting or any transition.
        if (displayingType == null) {
            return;
        }

        ErrorLogger.getInstance().log(MainMenuView.class, displayingType.name());

        // The listener gets the menu height before the transition starts, so it is measured from
        // the current layout.
        if (listener != null) {
            listener.applyMapBottomPadding(getMenuHeight());
        }

        if (draraRexView != null) {
            // Partial selection of crew types is switched off on every screen change; no case here
            // switches it back on.
            draraRexView.setPartialSelectable(false);
        }

        // Special transport screens go through jaldaToTransitions; all other screens go through
        // screenTransitions. Screens not listed change nothing.
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                screenTransitions.showMainPosition();
                break;

            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                screenTransitions.collapseToMain();
                break;

            case NOTHING_SELECTED:
                screenTransitions.showMainScreen();
                break;

            case SELECTING_REQUIREMENTS:
                screenTransitions.selectPageForState(OrderScreen.SELECTING_REQUIREMENTS,
                        addressSearchView.getPagerAdapter().selectedIndex);
                break;

            case SELECTING_CREW_TYPE:
                screenTransitions.showDraraRexOrMain();
                break;

            case SELECTING_PAYMENT_OPTIONS:
                screenTransitions.selectPageForState(OrderScreen.SELECTING_PAYMENT_OPTIONS,
                        getPaymentPagerIndex());
                break;

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                jaldaToTransitions.showComment();
                break;

            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                jaldaToTransitions.showJaldaToOptions();
                break;

            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                jaldaToTransitions.showAvailableJaldaTo();
                break;

            case ADDING_SPECIAL_TRANSPORT:
                jaldaToTransitions.showJaldaToPanel();
                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                jaldaToTransitions.showWorkTypes();
                break;

            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                jaldaToTransitions.showJaldaToAttrs();
                break;

            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                jaldaToTransitions.showWorkTimeSelection();
                break;

            case SELECTING_PRE_ORDER_TIME:
                screenTransitions.selectPageForState(OrderScreen.SELECTING_PRE_ORDER_TIME,
                        addressSearchView.getPagerAdapter().pageState);
                break;

            case ADDING_COMMENT:
                screenTransitions.showSidePanelScreen(OrderScreen.ADDING_COMMENT, commentView);
                break;

            case ADDING_PHONE:
                screenTransitions.showSidePanelScreen(OrderScreen.ADDING_PHONE, phoneToDialView);
                break;

            case EDITING_ALL_ADDRESS:
                screenTransitions.showMainAfterTransition();
                break;

            case PARTNER:
                screenTransitions.showPartnerScreen();
                break;

            case SELECTING_CREW:
                screenTransitions.showCrewSelection();
                break;

            case CODE_INPUT:
                screenTransitions.showAdditionalScreen(OrderScreen.CODE_INPUT, promoCodeView);
                break;

            case BONUS_SELECT:
                screenTransitions.showAdditionalScreen(OrderScreen.BONUS_SELECT, bonusView);
                break;

            case ADDING_ENTRANCE:
                // With multi-stop on, the entrance screen goes through the special transport
                // handler instead of the entrance transition.
                if (!JaldaToRepository.getInstance().isMultiStopEnabled()) {
                    screenTransitions.showEntranceScreen();
                } else {
                    jaldaToTransitions.showOrderEntrance();
                }
                break;

            case BUS_SELECTED:
                screenTransitions.showBusSelected();
                break;

            case INVOICE_AMOUNT:
                screenTransitions.showInvoiceAmount();
                break;

            case AUCTION:
                screenTransitions.showAuction();
                break;

            case SELECTING_ROUTE:
                screenTransitions.showRouteSelection();
                break;

            case SHOW_STOPS_LIST:
                screenTransitions.showStopsList();
                break;

            case COMBINED_INFO:
                screenTransitions.showCombinedInfo();
                break;

            case SIMPLE_SPECIAL_TRANSPORT_ATTRS:
                jaldaToTransitions.showRequirements();
                break;

            case OFFER:
                screenTransitions.showOfferScreen();
                break;

            case PRE_SCREEN:
                screenTransitions.openPreScreen();
                break;

            case BECOME_DRIVER:
                screenTransitions.showBecomeDriver();
                break;

            case FRAME_PARTNER:
                screenTransitions.showPartnerFrame();
                break;

            case VEHICLE_SHARING:
                screenTransitions.showDralaRix();
                break;

            default:
                break;
        }
    }

    public final void onExtraServicesClick(View v) {
        if (requirementAdditionalView != null) {
            requirementAdditionalView.handleRequirementClick();
        }
    }

    public void resetPreOrderTime() {
        addressSearchView.showAdapter();
    }

    public void selectDepartureFromSuggested() {
        // The animation flag is set before the screen changes, so showAlert animates the switch to
        // suggested departures.
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        showAlert();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        if (listener != null) {
            // The listener is told only after the screen and the combined address view have
            // switched to departure.
            listener.onDepartureSelectionStarted();
        }
    }

    public void onSelectionConfirmed() {
        // Confirming always animates the return to the reset screen.
        resetDisplayingType();
        setNeedToUseAnimation(true);
        showAlert();
        if (listener != null) {
            listener.onSelectionReset();
        }
    }

    public void onJaldaToChanged() {
        jaldaToPanel.showAlert();
    }



    public final void updateIndicatorVisibility() {
        if (displayingType != null) {
            // The manager instance is fetched before the switch.
            DraraRexManager.getInstance();
            switch (displayingType) {
                case SELECTING_CREW_TYPE:
                    // On the crew-type screen, the indicator is hidden while the prize change info
                    // is shown. When no screen is set, visibility is left as it is.
                    if (crewGroupDetailPager.isPrizeChangeInfoShown()) {
                        setIndicatorVisibility(GONE);
                        break;
                    }
                    setIndicatorVisibility(VISIBLE);
                    break;
                case SELECTING_ROUTE:
                    setIndicatorVisibility(VISIBLE);
                    break;
                default:
                    setIndicatorVisibility(GONE);
                    break;
            }
        }
    }

    public final void onTrackListCloseClick(final View view) {
        if (trackListView != null) {
            trackListView.handleBackPressed();
            AnalyticsManager.getInstance().onTrackListClosed();
        }
    }

    public final void selectCrewForOrder(CrewInfo info) {
        // A fresh GUID is generated before the search flag and crew are set. The state switch
        // happens before the listener hears of the applied crew.
        OrderFacade.getInstance().regenerateGuid();
        OrderFacade.getInstance().setCrewSearchActive(true);
        OrderFacade.getInstance().getUncreatedOrder().setSelectedCrew(info);
        onOrderStateSelected(OrderState.NOTHING_SELECTED);
        listener.onCrewApplied();
    }

    public final void updateDestinationDisplayType() {
        final CrewType type = DraraRexManager.getInstance().getCurrentCrewType();
        // With no current crew type, the order is treated as not a delivery.
        final boolean delivery = type != null && type.isDeliveryType();

        // The destination is usable only when recommended crews are on, multi-stop is off and the
        // crew type is not a delivery.
        if (OrderFacade.getInstance().isRecommendedCrewEnabled() && !JaldaToRepository.getInstance().isMultiStopEnabled()
                && !delivery) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    public void clearSelection() {
        // The flag is set here and not cleared in this method.
        animationRunning = true;
        hideDepartureAddressViews();
        // The combo view is reset to departure only at the bottom, main or no anchor. Other
        // positions keep its current display type.
        if (dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.BOTTOM_POSITION ||
                dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.MAIN_POSITION ||
                dragAnimator.getAnchorPosition() == BaseDragAnimator.DragPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    public final void showBottomViewContainer() {
        if (displayingType == OrderScreen.PRE_SCREEN) {
            // While the tag is null, the panel is first swapped into the bottom container and then
            // the container is cleared, which leaves it empty on the pre-screen.
            if (tabsAndButtonView.getTag() == null) {
                replaceViewInGroupById(R.id.bottom_view_container, tabsAndButtonView);
                clearGroupById(R.id.bottom_view_container);
            }
        } else if (!isViewInGroupById(R.id.bottom_view_container, tabsAndButtonView) && !getNeedToUseAnimation()
                && displayingType == OrderScreen.NOTHING_SELECTED) {
            replaceViewInGroupById(R.id.bottom_view_container, tabsAndButtonView);
        }
    }

    public final void onTrackListHideClick(final View view) {
        if (trackListView != null) {
            trackListView.handleBackPressed();
        }
    }

    public final void applyCrewToOrder(CrewInfo info) {
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        // A new UUID and the searching flag are set before the crew (with its crew, driver and car
        // ids) is copied from info, which must not be null.
        jaldaToRepository.generateNewUuid();
        jaldaToRepository.setSearching(true);
        jaldaToRepository.setPassengers(info.getCrewId());
        jaldaToRepository.setCrewInfo(info);
        jaldaToRepository.setCrewAmount(info.getDriverId());
        jaldaToRepository.setLastTimestamp(info.getCarId());

        onOrderStateSelected(OrderState.NOTHING_SELECTED);
        listener.onCrewApplied();
    }

    public void onBottomPanelShown() {
        if (listener != null) {
            listener.animateAdditionalGroup(tabsAndButtonView);
        }
    }

    public void postDraggingState(final boolean state) {
        if (addressesView != null &&
                (displayingType == null || displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS)) {
            // Posted to the addresses view's message queue, so the change runs after the current
            // frame's work.
            addressesView.post(() -> postMainContainerDragging(state));
        }
    }

    public final void onCrewWebCloseClick(View v) {
        if (crewWebView != null) {
            crewWebView.handleBackPressed();
        }
    }

    public void resetMainMenu() {
        // Without a selected VTM, the reset returns before touching any view.
        if (VtmCityManager.getInstance().getSelectedVtm() == null) {
            return;
        }

        final OrderFacade orderFacade = OrderFacade.getInstance();
        final DraraRexManager draraRexManager = DraraRexManager.getInstance();

        hideAllViewsForReset();

        if (addressSearchView != null) {
            addressSearchView.markAdapterStale();
            addressSearchView.showAlert();
        }

        if (draraRexView != null) {
            draraRexView.showAlert();
            draraRexView.setTag(null);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetState();
            crewGroupDetailPager.showAlert();
        }

        if (tabsAndButtonView != null) {
            ViewAnimations.wrapContentHeight(tabsAndButtonView);
            tabsAndButtonView.setTag(null);
        }

        if (bottomViewContainer != null) {
            ViewAnimations.wrapContentHeight(bottomViewContainer);
        }

        // With crew sharing on, the additional group and separator change only while the order
        // flow is active; otherwise they keep their state. With sharing off, the separator is
        // always shown.
        if (orderFacade.isCrewSharingOn()) {
            if (menuAnimator.isOrderFlowActive()) {
                tabsAndButtonView.getAdditionalGroup().setVisibility(VISIBLE);
                tabsAndButtonView.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            tabsAndButtonView.getBottomSeparator().setVisibility(VISIBLE);
        }

        if (comboAddressesView != null) {
            comboAddressesView.reloadSavedAddresses(false);
        }
        if (mainViewContainer != null) {
            mainViewContainer.setTag(null);
        }

        if (auctionAmountView != null) {
            auctionAmountView.clearAmount();
        }

        if (combinedOrderInfoView != null) {
            combinedOrderInfoView.updateOrderButtonText();
        }

        // The crew-type container is emptied when neither crew-type selection nor special crew
        // types are needed. Otherwise a new view is built only when the container has no children,
        // so an existing view is kept.
        if (!(draraRexManager.needsCrewTypeSelection(orderFacade.isPreOrderTemplateOn())
                || draraRexManager.hasSpecialDraraRex())) {
            ViewAnimations.wrapContentHeight(draraRexContainer);
            draraRexContainer.removeAllViews();
        } else {
            if (draraRexContainer.getChildCount() == 0) {
                ViewAnimations.wrapContentHeight(draraRexContainer);
                // The container field is looked up again by id before the new view is placed in
                // it.
                draraRexContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);

                draraRexView = new MenuSelectCrewTypeView(getContext());
                draraRexView.setListener(this);
                draraRexView.showAlert();
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            }
        }

        // With save-route enabled the reset lands on the pre-screen, otherwise on the main screen.
        if (OrderFacade.getInstance().isSaveRouteEnabled()) {
            setDisplayingType(OrderScreen.PRE_SCREEN);
            ViewAnimations.wrapContentHeight(mainViewContainer);
        } else {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }

        showRouteSelectIfHidden();
        showBottomViewIfHidden();

        // The reset shows its final layout without animation.
        setNeedToUseAnimation(false);

        // Display and size observers are refreshed only after the displaying type is set, so they
        // see the new screen.
        refreshDisplay();
        observeLayoutSizes();
        refresh();
    }

    public void dispose() {
        // Child views release their subscriptions before this view's own set is cleared.
        if (tabsAndButtonView != null) {
            tabsAndButtonView.dispose();
        }
        if (addressSearchView != null) {
            addressSearchView.destroy();
        }
        if (draraRexView != null) {
            draraRexView.clearDisposables();
        }
        disposables.clear();
    }

    public void onBackToMain() {
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            refresh();
        } else if (listener != null) {
            listener.onBackToMain();
        }
    }

    public boolean canHandleBack() {
        // Back is blocked on the invoice amount screen until the amount view has a value. Every
        // other screen allows it.
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            return requestAmountView.hasValue();
        }
        return true;
    }

    @Override
    public void onCreateOrder() {
        // Open the first step that still needs input before the order can be created
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            if (RequirementsRepository.getInstance().needsReload()) {
                onOrderStateSelected(OrderState.SELECTING_REQUIREMENTS);
                tabsAndButtonView.sendNextButtonClickEvent();
            } else if (PaymentManager.getInstance().needsPaymentSelection()) {
                onOrderStateSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
                tabsAndButtonView.sendNextButtonClickEvent();
            } else if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
                onOrderStateSelected(OrderState.SELECTING_PRE_ORDER_TIME);
                tabsAndButtonView.sendNextButtonClickEvent();
            } else {
                refreshRoutes();
            }
        }
    }

    public final void showDraraRexContainer() {
        // The view is placed only when a crew is available, it is not already in the container and
        // its tag is null. resetMainMenu sets the tag back to null, which allows placement again.
        if (menuAnimator.isCrewAvailable() && !isViewInGroupById(R.id.crew_types_view_container, draraRexView)
                && draraRexView.getTag() == null) {
            placeDraraRexView();
            // Apply actual size to views when layout is ready
            final ViewTreeObserver observer = draraRexView.getViewTreeObserver();
            // Adding a listener to an observer that is no longer alive throws
            // IllegalStateException, so the height step is skipped in that case.
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so it measures and applies the height
                        // only on the first layout pass after placement.
                        MainMenuView.this.crewTypeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int height = ViewAnimations.measureHeight(MainMenuView.this.crewTypeView);
                        final MainMenuView menuView = MainMenuView.this;
                        ViewAnimations.setHeight(menuView.crewTypeView, height);
                        if (MainMenuView.this.displayingType == OrderScreen.PRE_SCREEN) {
                            // The pre-screen container is shown only after the height is applied,
                            // and only if the pre-screen is still displayed when layout finishes.
                            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));
                        }
                    }
                });
            }
        }
    }

    public final void onSelectCrewCloseClick(View v) {
        if (selectCrewListView != null) {
            selectCrewListView.handleBack();
        }
    }

    public void showCrewSelection() {
        setDisplayingType(OrderScreen.SELECTING_CREW);
        refresh();
    }

    @Override
    public void onPageSelected(int position) {
        hideKeyboard(this);
        // Positions are compared with the adapter's page indices. Tab indices used here are 1 for
        // payment, 0 for requirements and 2 for pre-order.
        if (position == addressSearchView.getPagerAdapter().previousIndex) {
            final OrderScreen screen = OrderScreen.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            onPaymentTabShown();
            if (tabsView != null) {
                tabsView.setSelectedTab(1);
            }
            // Dragging is enabled on the payment page only while a payment still has to be
            // selected.
            if (PaymentManager.getInstance().needsPaymentSelection()) {
                setMainContainerDraggingState(true);
            } else {
                setMainContainerDraggingState(false);
            }
        } else if (position == addressSearchView.getPagerAdapter().selectedIndex) {
            // While switching mode, the requirements page changes nothing, but the bottom panel is
            // still refreshed below.
            if (!isSwitchingMode) {
                final OrderScreen screen = OrderScreen.SELECTING_REQUIREMENTS;
                setTabsAndButtonDisplayingType(screen);
                setDisplayingType(screen);
                onRequirementsTabShown();
                if (tabsView != null) {
                    tabsView.setSelectedTab(0);
                }
                // Dragging is left unchanged when the crew type has no requirements to scroll.
                if (RequirementsRepository.getInstance().hasCurrentRequirements()) {
                    setMainContainerDraggingState(true);
                }
            }
        } else if (position == addressSearchView.getPagerAdapter().pageState
                && OrderFacade.getInstance().isPreOrderTemplateOn()) {
            final OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            if (tabsView != null) {
                tabsView.setSelectedTab(2);
            }
            setMainContainerDraggingState(false);
            onPreOrderTabShown();
        }
        tabsAndButtonView.refreshViews();
    }

    public boolean isPrizeChangeInfoShown() {
        final CrewGroupPagerView pager = crewGroupDetailPager;
        // Returns false when there is no detail pager.
        if (pager != null) {
            return pager.isPrizeChangeInfoShown();
        }
        return false;
    }

    public final void showBottomContainerWhenLaidOut() {
        // Runs only while the panel is outside the bottom container and its tag is null.
        // resetMainMenu clears the tag.
        if (!isViewInGroupById(R.id.bottom_view_container, tabsAndButtonView) && tabsAndButtonView.getTag() == null) {
            showBottomViewContainer();
            // Apply actual size to views when layout is ready
            final ViewTreeObserver observer = tabsAndButtonView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first call, so later layout passes keep the height
                        // measured here.
                        MainMenuView.this.tabsAndButtonView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int height = ViewAnimations.measureHeight(MainMenuView.this.tabsAndButtonView);
                        final MainMenuView menuView = MainMenuView.this;
                        ViewAnimations.setHeight(menuView.tabsAndButtonView, height);
                        if (MainMenuView.this.displayingType == OrderScreen.PRE_SCREEN) {
                            ViewAnimations.wrapContentHeight(findViewById(R.id.bottom_view_container));
                        }
                    }
                });
            }
        }
    }

    public final void onPromoCodeCloseClick(View v) {
        if (promoCodeView != null) {
            promoCodeView.handleBack();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.sendCodeDoneEvent();
        }
    }

    public void clearOrderSelections() {
        // Phone and passenger name are cleared before the requirements step opens.
        OrderFacade.getInstance().setPhoneToDial(null);
        OrderFacade.getInstance().setPassengerName(null);
        onOrderStateSelected(OrderState.SELECTING_REQUIREMENTS);
    }

    public void onPassengerNameChanged(String name) {
        if (listener != null) {
            listener.onPassengerNameChanged(name);
        }
    }

    @Override
    public void onScrollStateChanged3(boolean stateChanged) {}

    public final void onBonusCloseClick(View v) {
        if (bonusView != null) {
            bonusView.handleBack();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.sendBonusDoneEvent();
        }
    }

    public void resetCommentView() {
        commentView.showAlert();
    }

    @Override
    public void onStateChanged(boolean state) {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setFooterButtonState(state);
        }
    }

    public void onResetRequested() {
        if (listener != null) {
            listener.onResetRequested();
        }
    }

    public final void onOrderEntranceCloseClick(View v) {
        if (orderEntranceView != null) {
            orderEntranceView.handleBack();
        }
    }

    public final void refreshRootAlpha() {
        // Toggling visibility around the alpha change leaves the root visible but fully
        // transparent.
        rootContainer.setVisibility(GONE);
        rootContainer.setAlpha(0f);
        rootContainer.setVisibility(VISIBLE);
    }

    @Override
    public void onCityChanged(CityInfo info) {}

    @Override
    public void onStopSelected(int id) {
        // An unknown stop id is ignored. Otherwise the state switches to the stop list before the
        // stop is selected.
        final Stop stop = RoutesState.getInstance().findStop(id);
        if (stop != null) {
            onOrderStateSelected(OrderState.SHOW_STOPS_LIST);
            RoutesState.getInstance().setSelectedStop(stop);
        }
    }

    public final void showMainScreen() {
        final OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        if (!isViewInGroupById(R.id.bottom_view_container, tabsAndButtonView)) {
            replaceViewInGroupById(R.id.bottom_view_container, tabsAndButtonView);
        }
        // Crew types are shown only when a crew is available. Otherwise their container is
        // emptied.
        if (menuAnimator.isCrewAvailable()) {
            if (!isViewInGroupById(R.id.crew_types_view_container, draraRexView)) {
                ViewAnimations.wrapContentHeight(draraRexContainer);
                replaceViewInGroupById(R.id.crew_types_view_container, draraRexView);
            }
        } else {
            clearGroupById(R.id.crew_types_view_container);
        }

        // The main container is cleared first, so it ends up holding only the addresses view.
        clearGroupById(R.id.main_view_container);
        if (!isViewInGroupById(R.id.main_view_container, addressesView)) {
            replaceViewInGroupById(R.id.main_view_container, addressesView);
        }
        preScreenView.setAlpha(1f);
        // The separator is hidden only when crew sharing is on and a crew is available.
        if (OrderFacade.getInstance().isCrewSharingOn() && OrderFacade.getInstance().isCrewAvailable()) {
            tabsAndButtonView.setBottomSeparatorVisible(false);
        }

        refreshDisplay();
        refresh();
        if (listener != null) {
            listener.onMainScreenReset();
            listener.updateBottomPanelVisibility(true);
            listener.setMainContentVisible(true);
            listener.onMainScreenShown();
        }

        // The animator state is set after the listener is notified. Container heights are wrapped
        // last.
        menuAnimator.setSelectionState(screen);
        ViewAnimations.wrapContentHeight(mainViewContainer);
        ViewAnimations.wrapContentHeight(bottomViewContainer);
    }

    public final void onRequestAmountCloseClick(View v) {
        if (requestAmountView != null) {
            // The amount is confirmed before returning to the payment options screen.
            requestAmountView.onDoneClicked(requestAmountView);
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refresh();
        }
    }

    public void collapseDragAnimator() {
        // The screen shown at collapse time is kept in savedDisplayingType.
        savedDisplayingType = displayingType;
        // Running animations are cancelled before the new state starts. The end action runs only
        // after the collapse finishes.
        dragAnimator.cancelAnimations();
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).runPendingAnimation(() -> hideDragArea());
    }

    public final void showPreScreenLayout() {
        // Bottom and crew-type containers are emptied and re-wrapped before the pre-screen view
        // takes the main container.
        clearGroupById(R.id.bottom_view_container);
        ViewAnimations.wrapContentHeight(bottomViewContainer);
        clearGroupById(R.id.crew_types_view_container);
        ViewAnimations.wrapContentHeight(draraRexContainer);
        replaceViewInGroupById(R.id.main_view_container, preScreenView);
        preScreenView.showAlert();
        ViewAnimations.wrapContentHeight(mainViewContainer);
        resetAnimations();
        if (listener != null) {
            listener.updateBottomPanelVisibility(true);
            listener.setMainContentVisible(false);
        }
        // The displaying type is set only after the layout and listener visibility are updated.
        setDisplayingType(OrderScreen.PRE_SCREEN);
        refresh();
    }

    public final void onAuctionCloseClick(View v) {
        // The amount is applied only when it has changed.
        if (auctionAmountView != null && auctionAmountView.hasChanges()) {
            auctionAmountView.applyAmount();
        }
        // With the pre-order template on, closing returns to the main screen. Otherwise it returns
        // to the default screen.
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
        } else {
            setDisplayingType(defaultDisplayingType);
        }

        refresh();
        tabsAndButtonView.showAlert();
    }

    public void expandDragAnimator() {
        // Pending animations are cancelled so the expand starts from the current position.
        dragAnimator.cancelAnimations();
        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).runPendingAnimation(() -> onExpandFinished());
    }

    public boolean needToMeasureView;

    /**
     * Idempotent: a container that is already hidden is left as it is.
     */
    public final void hideSecondaryContainer() {

        if (bottomContainer.getVisibility() == View.VISIBLE) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    public boolean isFirstLayoutPass = true;


    @Override
    public void onCrewTypeDoubleClick(CrewType type) {
        // Handled only while isFirstLayoutPass is set. In route mode the route for this crew type
        // is opened; otherwise the crew type detail is opened and a ride start is logged.
        if (isFirstLayoutPass) {
            if (RoutesState.getInstance().isEnabled()) {
                Route route = RoutesState.getInstance().findRoute(type.getCrewTypeId());
                busSelectedView.setCurrentRoute(route);
                setDisplayingType(SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                showAlert();
            } else {
                crewGroupDetailPager.setSelectedCrewType(type);
                setDisplayingType(SELECTING_CREW_TYPE);
                setNeedToUseAnimation(true);
                showAlert();
                AnalyticsManager.getInstance().logRideStart();
            }
        }
    }

    public void setDraraRexSelectable(boolean selectable) {
        draraRexView.setSelectable(selectable);
    }

    public void setOrderButtonEnabled(boolean enabled) {
        if (tabsAndButtonView != null) {
            // As in refresh: special transport (multi-stop) loads no cost that would end the spinner.
            tabsAndButtonView.setCostLoaded(!(enabled) || JaldaToRepository.getInstance().isMultiStopEnabled());
        }
        if (combinedOrderInfoView != null && combinedOrderInfoView.isAttachedToWindow()) {
            combinedOrderInfoView.setOrderButtonStateEnabled(enabled);
        }
    }

    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    public void setEnableGpsBlock(boolean hide) {
        if (comboAddressesView != null) {
            comboAddressesView.setEnableGpsBlock(hide);
        }
    }

    /**
     * Does nothing unless animationRunning is set. Only the NOTHING_SELECTED / PRE_SCREEN branch
     * clears the flag, so for every other screen the fade-ins run again on the next call.
     */
    public void updateAnimations() {
        if (animationRunning) {

                final View view = getViewToShow();

                // On this API level and newer, bottomViewContainer gets an explicit height here.
                // Older levels reset its animation in the main-screen branch instead.
                if (android.os.Build.VERSION.SDK_INT >= 36) {
                    setMainContainerPadding(isExpanded, true);
                    comboAddressesView.updateFavoriteIconPosition(isExpanded, false);
                    if (displayingType == SELECTING_CREW_TYPE
                            || displayingType == EDITING_ALL_ADDRESS
                            || displayingType == ADDING_COMMENT
                            || displayingType == ADDING_PHONE
                            || displayingType == BONUS_SELECT
                            || displayingType == CODE_INPUT
                    ) {

                        // Height = bar height + corner radius + navigation bar. For example 56 +
                        // 16 + 48 = 120 px. Each dimension is cast to int before adding, so
                        // fractions are dropped separately.
                        int menuBarHeight = (int) getContext().getResources().getDimension(R.dimen.auction_view_height) + (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                        int buttonPanelHeight = ScreenUtils.getNavigationBarHeight(getContext());

                        ViewAnimations.setHeight(bottomViewContainer, menuBarHeight + buttonPanelHeight);
                    } else if (displayingType == SELECTING_REQUIREMENTS || displayingType == SELECTING_PRE_ORDER_TIME || displayingType == SELECTING_PAYMENT_OPTIONS) {

                        int menuBarHeight = (int) getContext().getResources().getDimension(R.dimen.auction_view_height) + (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius) ;
                        int buttonPanelHeight = ScreenUtils.getNavigationBarHeight(getContext());
                        // The extra group is counted only while crew sharing is on and the order
                        // flow is active. Otherwise it adds 0, e.g. 120 + 0 = 120 px, or 120 + 64
                        // = 184 px with the group shown.
                        int additionalHeight = OrderFacade.getInstance().isCrewSharingOn() && menuAnimator.isOrderFlowActive()
                                ? ViewAnimations.measureHeight(tabsAndButtonView.getAdditionalGroup()) :
                                0;

                        ViewAnimations.setHeight(bottomViewContainer, menuBarHeight + buttonPanelHeight + additionalHeight);
                    }
                }

                if (displayingType == NOTHING_SELECTED || displayingType == PRE_SCREEN) {

                    animationRunning = false;
                    ViewAnimations.resetAnimation(draraRexContainer);

                    if (android.os.Build.VERSION.SDK_INT < 36) {
                        ViewAnimations.resetAnimation(bottomViewContainer);
                    }

                    if (dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.TOP_POSITION) {
                        showMainView(view);
                    } else {

                        final View currentChild = mainViewContainer.getChildAt(0);
                        if (currentChild != null) {
                            currentChild
                                    .animate()
                                    .alpha(1f)
                                    .setDuration(150L)
                                    .start();
                        }
                    }

                    boolean trackShown = view instanceof MenuTrackListView;
                    setMainContainerTargetHeight(trackShown);

                    hideGroupById(R.id.crew_types_view_container);
                    tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);

                    // With the combo addresses view, the bottom container is hidden and the tabs
                    // stay in NOTHING_SELECTED mode. Any other view gets the EDITING_ALL_ADDRESS
                    // tab layout, a bottom separator, and main-container drag interception
                    // switched off.
                    if (view instanceof MenuComboAddressesView) {
                        hideGroupById(R.id.bottom_view_container);
                        setTabsAndButtonDisplayingType(NOTHING_SELECTED);
                    } else {

                        setTabsAndButtonDisplayingType(EDITING_ALL_ADDRESS);
                        tabsAndButtonView.setBottomSeparatorVisible(true);
                        setMainContainerDraggingState(false);
                    }

                    tabsAndButtonView.showAlert();
                    draraRexView.setAlpha(1f);
                    tabsAndButtonView.setAlpha(1f);

                    preOrderContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    if (listener != null) {
                        listener.onMainScreenShown();
                    }

                    // The display is saved before the anchor and editor state change, so the saved
                    // value reflects this screen's layout.
                    saveCurrentDisplay();
                    dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                    menuAnimator.setSelectionState(displayingType);
                    setNeedToUseAnimation(true);
                    isDraggingUp = false;
                    animationRunning2 = false;

                } else if (displayingType == SELECTING_CREW_TYPE || displayingType == SELECTING_ROUTE) {

                    resetBackground();
                    // The transparent background is applied 500 ms after the reset, on the looper
                    // of the calling thread, which the no-argument Handler binds to.
                    new Handler().postDelayed(this::setTransparentBackground, 500);
                    crewGroupDetailPager
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();
                    tabsAndButtonView
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();
                    mainViewContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    final View currentChild = mainViewContainer.getChildAt(0);
                    if (currentChild != null && currentChild.getAlpha() < 1f) {
                        currentChild.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                } else if (displayingType == INVOICE_AMOUNT) {

                    // INVOICE_AMOUNT is never kept as the shown screen: it switches to payment
                    // options, and setDisplayingType() stores INVOICE_AMOUNT as the previous
                    // screen.
                    setDisplayingType(SELECTING_PAYMENT_OPTIONS);
                    showMainView(view);
                    preOrderContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    View currentChild = mainViewContainer.getChildAt(0);
                    if (currentChild != null && currentChild.getAlpha() < 1f) {
                        currentChild.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    // The additional group appears only when a crew is available. Its animation is
                    // reset first, so the fade starts from a reset state and not from a
                    // half-finished one.
                    if (OrderFacade.getInstance().isCrewAvailable()) {
                        ViewAnimations.resetAnimation(tabsAndButtonView.getAdditionalGroup());
                        tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        tabsAndButtonView.getAdditionalGroup()
                                .animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    if (tabsAndButtonView.getAlpha() < 1f) {

                        tabsAndButtonView.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }
                } else {

                    preOrderContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(150L)
                            .start();

                    View currentChild = mainViewContainer.getChildAt(0);
                    if (currentChild != null && currentChild.getAlpha() < 1f) {
                        currentChild.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    if (tabsAndButtonView.getAlpha() < 1f) {

                        tabsAndButtonView.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }

                    View currentChild2 = draraRexContainer.getChildAt(0);
                    // Only the crew selection screen fades in the first crew-types child, and only
                    // when that child is visible and not yet opaque.
                    if (displayingType == SELECTING_CREW && currentChild2 != null && currentChild2.getVisibility() == VISIBLE && currentChild2.getAlpha() < 1f) {
                        currentChild2.animate()
                                .alpha(1f)
                                .setDuration(150L)
                                .start();
                    }
                }

        }

        // Cleared on every call, including calls made while no animation is running.
        firstLaunch = false;
    }


    public void refreshDisplay() {

        resetSavedIndexes();

        observeLayoutSizes();
    }

    /**
     * Branch order matters: the first match wins, so bus and vehicle-sharing crew types take
     * priority over every defaultDisplayingType check. framePartnerSelected is cleared on every
     * path.
     */
    public final void applyCrewType() {

        CrewType crew = DraraRexManager.getInstance().getCurrentCrewType();
        if (crew != null && crew.isBusType()) {

            setDisplayingType(BUS_SELECTED);
        } else if (crew != null && crew.isDralaRix()) {

            // Departure is set to "now" before switching to VEHICLE_SHARING, so that screen never
            // starts from a pre-order time.
            setOrderDepartureNow();
            setDisplayingType(VEHICLE_SHARING);
        } else if (defaultDisplayingType == SELECTING_CREW_TYPE && OrderFacade.getInstance().isPreOrderTemplateOn() && crewTypeView.isAttachedToWindow() && crew != null && crew.isPartnerType()) {

            setDisplayingType(SELECTING_CREW_TYPE);
        } else if (framePartnerSelected && defaultDisplayingType == PRE_SCREEN && OrderFacade.getInstance().isSaveRouteEnabled()) {

            setDisplayingType(PRE_SCREEN);
            framePartnerSelected = false;
        } else if (defaultDisplayingType == SELECTING_CREW_TYPE && crew != null && crew.isDeliveryType() && RequirementsRepository.getInstance().hasRequirements()) {

            // With the pre-order template, the pager is moved to the requirements page only while
            // the state is set, then returned to the main page with tab 0. If neither the template
            // nor crew sharing is on, the screen is left unchanged.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {

                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().selectedIndex);

                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);

                onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);

                addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().selectedIndex);

                commentAddressView.setSelectedTab(0);
                commentAddressView.showAlert();

            } else if (OrderFacade.getInstance().isCrewSharingOn()) {

                setDisplayingType(SELECTING_REQUIREMENTS);
                onCrewGroupSelected(OrderState.SELECTING_REQUIREMENTS);
            }
        } else if (displayingType == SELECTING_CREW_TYPE && crewGroupDetailPager != null && crewGroupDetailPager.isPrizeChangeInfoShown()) {

            // Keeps the crew type screen while the price change info is shown, instead of falling
            // back to NOTHING_SELECTED.
            setDisplayingType(SELECTING_CREW_TYPE);
        } else {
            setDisplayingType(NOTHING_SELECTED);
        }

        framePartnerSelected = false;
    }

    public boolean isPreScreenShown() {
        return defaultDisplayingType == OrderScreen.PRE_SCREEN;
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    /**
     * A null type is ignored completely: neither field changes and no listener is told. A non-null
     * type always moves the old screen into defaultDisplayingType, so setting the same type twice
     * leaves both fields equal and the earlier screen can no longer be restored.
     */
    public void setDisplayingType(OrderScreen type) {
        if (type != null) {
            // the current type becomes the previous one
            defaultDisplayingType = displayingType;
            displayingType = type;
            // The focused point type is updated before the tabs and listener react, so they read
            // the new focus. Other types leave the focus as it was.
            if (type == SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setState(PointFocus.ARRIVAL);
            } else if (type == SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);
            }
            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);
            if (preOrderContainer != null) {
                // The click handler depends on the screen, so it is rebuilt on every change rather
                // than set once.
                preOrderContainer.setOnClickListener(createClickListenerForState(displayingType));
            }
            if (listener != null) {
                listener.onDisplayingTypeChanged(type);
            }
        }
    }

    @Override
    public void onEntranceFocusRequested() {
        // Guard so that repeated focus requests do not re-run the transition.
        if (displayingType != ADDING_ENTRANCE) {
            setDisplayingType(ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            showAlert();
        }
    }

    @Override
    public void openAuction() {
        // The auction screen needs preliminary order info. Without it the request is ignored.
        if (OrderFacade.getInstance().getPreliminaryInfo() != null) {
            setTabsAndButtonDisplayingType(AUCTION);
            setDisplayingType(AUCTION);
            showAlert();
        }
    }

    @Override
    public void onMainButtonClick() {
        if (listener != null) {
            listener.setBottomHidden(false);
            listener.setHeaderHidden(false);
        }
        ViewAnimations.resetAnimation(tabsAndButtonView);

        // The pre-screen is shown only after the drag animation reaches the main-screen state.
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).runPendingAnimation(() -> {
            showMainPreScreen();
        });
        AnalyticsManager.getInstance().logEventWithBundle("on_pre_screen_switch", new Bundle());
    }

    public final void onOrderButtonClick(View alertView) {
        if (combinedOrderInfoView != null && combinedOrderInfoView.isAttachedToWindow()) {
            combinedOrderInfoView.handleBack();
        }
    }

    public final void onDeliveryClick(View alertView) {
        if (requirementsView != null) {
            requirementsView.handleBackPressed();
            requirementsView.clearEdited();
        }
    }

    public final void onSavedAddressesClick(View alertView) {
        if (jaldaToListView != null) {
            jaldaToListView.onBackPressed();
        }

    }

    public final void onBusClick(View alertView) {
        if (busSelectedView != null && busSelectedView.isAttachedToWindow()) {
            busSelectedView.stopRouteTransportLoad();
            setDisplayingType(BUS_SELECTED);
            showAlert();
        }
    }

    public final void onRouteClick(View alertView) {
        if (stopDetailView != null && stopDetailView.isAttachedToWindow()) {

            // The selected stop is cleared before going back, so the restored screen does not show
            // it.
            RoutesState.getInstance().setSelectedStop(null);

            stopDetailView.isDetailEnabled();
            // Returns to the screen stored by the last setDisplayingType() call.
            setDisplayingType(defaultDisplayingType);
            setNeedToLoadRouteTransport(false);
            showAlert();
        }
    }

    public final void onClearComboAddresses(View alertView) {
        if (comboAddressesView != null) {
            comboAddressesView.applyAddressChanges();
        }
    }

    public final void closeAddressesEdit() {
        // The debounce and analytics run only on the first close while the flag is true. Later
        // calls do nothing.
        if (addressesEditOpen) {
            addressesEditOpen = false;
            startDebounceTimer();

            AnalyticsManager.getInstance().logEventWithBundle("on_addresses_edit_close", new Bundle());
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean enabled) {
        mainViewContainer.setInterceptable(enabled);
    }

    /**
     * With a callback, the transition ends in showMainScreen(callback). With null, it only
     * requests requirements.
     */
    public final ViewPropertyTween.AnimationEndAction createTransitionCallback(ViewPropertyTween.AnimationEndAction callback) {
        return callback != null
                ? () -> showMainScreen(callback)
                : () -> {
            requestRequirementsIfNeeded();
        };
    }

    @Override
    public void animateCollapse(View arrivalView, View departureView, View centerPoint, View[] selectedViews, int duration, final ViewPropertyTween.EndListener callback) {

        if (listener != null) {
            listener.applyAnimatedTabsTransition(arrivalView, departureView, centerPoint, selectedViews, draraRexView, draraRexContainer, duration, createTransitionCallback(callback == null ? null : callback::onEnd));
        }
    }

    public void onCrewTypeChanged(CrewType crewType) {
        draraRexView.setNeedToUpdateTypes(true);

        if (displayingType == BUS_SELECTED) {
            draraRexView.showAlert();
            draraRexView.updateCrewType(crewType);
        }

        if (draraRexView != null) {
            draraRexView.onClientInfoChanged();
        }
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onDurationChanged(int duration) {
        if (listener != null) {
            listener.onDurationChanged(duration);
        }
    }

    public void setOpenedFromMainScreenButton(boolean fromMainScreenButton) {
        isDraraRexVisible = fromMainScreenButton;
    }

    @Override
    public void onCommentRequested() {
        onOrderCommentConfirmed();
    }

    public void onSubMenuClosed() {
        // The state chosen depends on whether the menu was opened from the main screen button.
        if (isDraraRexVisible) {
            onCrewGroupSelected(OrderState.NOTHING_SELECTED);
        } else {
            onCrewGroupSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    public void onTrackShown() {
        if (listener != null) {
            listener.onTrackShownHandled();
        }
    }

    @Override
    public void setNeedToLoadRouteTransport(boolean needToLoadRouteTransport) {
        isBottomVisible = needToLoadRouteTransport;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    @Override
    public void onSelectionCleared() {
        hasFocus = true;
        comboAddressesView.setReturnToTrack(true);
    }

    public void resetComboView() {
        if (comboAddressesView != null) {
            comboAddressesView.reloadSavedAddresses(true);
        }

        if (preScreenView != null) {
            preScreenView.showAlert();
        }
    }

    /**
     * Both branches fill the same views, event and bus-group flag. Only the factory differs:
     * inactive when there are stops, active otherwise.
     */
    public final ScreenState createGestureParams(final MotionEvent event) {
        if (hasStops()) {

            final ScreenState screenState = ScreenStateFactory.createInactiveState(displayingType);
            screenState.tertiaryView = preScreenView;
            screenState.primaryView = draraRexView;
            screenState.secondaryView = tabsAndButtonView;
            screenState.touchEvent = event;
            screenState.visible = DraraRexManager.getInstance().isBusesGroup();
            return screenState;
        }

        final ScreenState screenState = ScreenStateFactory.createActiveState(displayingType);
        screenState.tertiaryView = preScreenView;
        screenState.primaryView = draraRexView;
        screenState.secondaryView = tabsAndButtonView;
        screenState.touchEvent = event;
        screenState.visible = DraraRexManager.getInstance().isBusesGroup();
        return screenState;
    }

    public void setNeedToOpenPreOrderView(boolean needToOpenPreOrderView) {
        isMainPanelVisible = needToOpenPreOrderView;
    }

    public final void onServiceActionClick(final View v) {

        if (JaldaToRepository.getInstance().canCreateBundle()) {
            if (simpleJaldaToRequestView != null) {
                simpleJaldaToRequestView.handleBackPress();
            }
        } else {
            if (jaldaToRequestView != null) {
                jaldaToRequestView.handleBackPress();
            }
        }
    }

    public void setBonusCurrent(final double bonus) {

        if (bonusView != null) {
            bonusView.setBonusCurrent(bonus);
        }
    }

    @Override
    public void setStopEditedFlag(boolean edited) {
        if (listener != null) {
            listener.setStopEditedFlag(edited);
        }
    }

    public void setIndeterminateCostState(boolean indeterminate) {

        if (draraRexView != null) {
            // The cost is never shown as indeterminate while the additional group is visible.
            draraRexView.setIndeterminateCostState(!additionalVisible && indeterminate);
        }

        if (tabsAndButtonView != null) {
            if (indeterminate) {
                tabsAndButtonView.onCombinedHidden();
            } else {
                tabsAndButtonView.onAuctionHidden();
            }
        }
    }

    public void setNeedToUpdateList(boolean needToUpdateList) {
        if (draraRexView != null) {
            draraRexView.setNeedToUpdateTypes(needToUpdateList);
        }
    }

    public void setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode mode) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.setWorkMode(mode);
            crewGroupDetailPager.resetState();
        }
    }

    public void setLockPager(boolean locked) {
        isSwitchingMode = locked;
    }

    public void setIndicatorVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    @Override
    public void setPagerState(boolean active) {
        addressSearchView.setScrollable(active);
    }

    /**
     * Example: header 600, toolbar 56, corner 16 gives 528. Bottom container 200, minus 48 of
     * buttons when crew sharing is on and a crew is available, gives 152. With the panel, 528 -
     * 152 = 376, then minus the 16 px screen corner with crew sharing = 360.
     */
    public final int computeContainerHeight(boolean withBottomPanel) {

        OrderFacade orderFacade = OrderFacade.getInstance();
        int toolbarHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int topCornerRadiusExtra = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        int topPanelHeight = headerContainer.getMeasuredHeight();
        int calculatedHeight = bottomViewContainer.getMeasuredHeight();

        if (orderFacade.isCrewSharingOn() && orderFacade.isCrewAvailable()) {
            calculatedHeight -= tabsAndButtonView.getButtonsViewHeight();
        }

        int finalHeight = topPanelHeight - toolbarHeight - topCornerRadiusExtra;

        if (withBottomPanel) {

            finalHeight -= calculatedHeight;
            if (orderFacade.isCrewSharingOn()) {
                finalHeight -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }

        return finalHeight;
    }

    public void resetPager() {
        if (addressSearchView != null) {
            addressSearchView.markAdapterStale();
        }
    }

    /**
     * Each branch emits at most one value to subject. PRE_SCREEN emits nothing until
     * savedFirstIndex is measured.
     */
    public void resetAnimations() {
        int topCornerRadiusExtra = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        JaldaToRepository repository = JaldaToRepository.getInstance();
        boolean multiJaldaTo = repository.isMultiStopEnabled();
        boolean prelOrderTemplate = OrderFacade.getInstance().isPreOrderTemplateOn();

        if (displayingType == PRE_SCREEN) {

            if (savedFirstIndex != -1) {
                // With the pre-order template, the pre-screen correction is subtracted from the
                // corner. Example: index 400, corner 16, correction 8 gives 408; without the
                // template it gives 416.
                int correction = prelOrderTemplate ? topCornerRadiusExtra - (int) getResources().getDimension(R.dimen.pre_screen_height_correction) : topCornerRadiusExtra;
                subject.onNext(savedFirstIndex + correction);
            }
        } else if (displayingType == BUS_SELECTED && !multiJaldaTo) {

            // Single-stop bus screen: for example a 72 px item + 16 corner + 12 reserve = 100.
            int busItemHeight = (int) getResources().getDimension(R.dimen.crew_types_container_approximate_height);
            int leastHeightReserve = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            subject.onNext(busItemHeight + topCornerRadiusExtra + leastHeightReserve);
        } else {
            if (DraraRexManager.getInstance().hasAvailableDraraRex()) {

                int leastHeightReserve = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                subject.onNext(bottomPadding + topCornerRadiusExtra + leastHeightReserve);
            } else if (savedFirstIndex != -1 && lastSelectedTab != -1) {

                // Only applies on main or pre-screen, and only when no crew is available or
                // bottomPadding has been measured.
                if ((displayingType == NOTHING_SELECTED || displayingType == PRE_SCREEN) && (!menuAnimator.isCrewAvailable() || bottomPadding != -1)) {
                    // The buttons height is subtracted only when multi-stop or the pre-order
                    // template is on. Example: 400 + 120 - 48 + 60 + 16 = 548.
                    int buttonsCorrection = (!multiJaldaTo && !prelOrderTemplate) ? 0 : tabsAndButtonView.getButtonsViewHeight();
                    subject.onNext(savedFirstIndex + lastSelectedTab - buttonsCorrection + bottomPadding + topCornerRadiusExtra);
                }
            }

        }
    }

    @Override
    public void onArrivalDeselected() {
        // The screen is changed before the listener is told, so the listener sees
        // NOTHING_SELECTED.
        setDisplayingType(NOTHING_SELECTED);
        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    public void onArrivalAddressNotFound() {

    }


    public boolean isAddressShown;

    public Callbacks callbacks;



    public ViewGroup menuContainer;


    public boolean isReverseAnimationRunning;

    public boolean isEnabledByShow;

    /**
     * These three start at -1 instead of 0, so a later value of 0 stays distinguishable from the
     * initial one.
     */
    public int savedDragPosition = -1;

    public boolean isAddressEditAllowed = true;

    public boolean isPartnerFrameSelected = false;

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

    // Entry points that MainActivity calls by these names.
    public void updateDraraRex() { updateDraraRex2(); }
    /** After an address is found the bonus line shows the client's current bonuses. */
    public void showBonuses() { updateBonus(); }
    public void setLocationSearchActive(boolean active) { comboAddressesView.setFocusable(active); }
    public void setCrewType2(CrewType crewType) { onCrewTypeSelected(crewType); }
    public void restoreState() { restoreMainScreen(); }
    public void resetSelection() { clearSelection(); }
    public void refreshPreOrder() { resetPreOrderView(); }
    public void refreshList() { refreshAllViews(); }
    public void refreshEntranceState() { orderEntranceView.showAlert(); }
    public void hideEntranceEditor() { hideKeyboard(orderEntranceView); }
    public void refreshCost() { tabsAndButtonView.refreshFooterButton(); }
    public void onSingleAddressRoute() { onLastAddressSelected(); }
    public void onPause2() { addressSearchView.pauseAdapter(); }
    public void onAddressIndexSelected(AddressIndex index) { editAddress(index); }
    public boolean isSelectingDestination() {
        return displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS
                || displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED;
    }
    public boolean isRouteShown() { return displayingType == OrderScreen.SELECTING_ROUTE; }
    public boolean isMenuInProgress() { return animationRunning; }
    public boolean isBottomViewVisible() { return isBottomVisible; }
    public void hideCrewInfo() { hideContent(); }
    public boolean handleBack() { return handleBackPress2(); }
    public void collapse() { collapseMenu(); }

    // The child views' listener methods that hand on to this view's own steps.
    @Override
    public void onMenuCollapsed() {
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    @Override
    public boolean isExpanded() { return isPanelExpanded(); }

    @Override
    public void notifyAddressesUpdated() { refreshDisplay(); }

    @Override
    public void openMyOrders() {
        if (listener != null) {
            listener.onCurrentOrdersClicked();
        }
    }

    @Override
    public boolean isSpecialRequestReady() { return validateJaldaToFields(); }

    @Override
    public void requestPreliminaryCost() {
        if (listener != null) {
            listener.requestPreliminaryCost();
        }
    }

    @Override
    public void createOrder() {
        if (listener != null) {
            listener.onOrderClicked();
        }
    }

    @Override
    public void confirmPhone() { showCodeInput(); }

    @Override
    public boolean isCrewSelecting() { return displayingType == OrderScreen.SELECTING_CREW; }

    @Override
    public void showOrderConfirmation() { onCombinedInfoRequested(); }

    @Override
    public void resetSpecialRequest() { resetOrderState(); }

    @Override
    public void showMiddleScreen() { showMainScreen(); }

    @Override
    public void confirmInvoiceAmount() { onDone(); }

    @Override
    public void applyCode() { promoCodeView.onCodeApplied(); }

    @Override
    public void openCrewSelection() { showCrewSelection(); }

    @Override
    public void selectDisplayingType(OrderState orderState) { onOrderStateSelected(orderState); }

    @Override
    public void applyNewTime() { onSelectionConfirmed(); }

    @Override
    public void updateSpecialRequest() { onJaldaToChanged(); }

    @Override
    public void confirmAddresses() {
        // Back on the form the footer is the order button again, for the route's new price.
        onSelectionConfirmed();
        tabsAndButtonView.showAlert();
    }

    @Override
    public void addTech() { onRequirementsTabClick(); }

    @Override
    public void animateFastMode() { updateAnimations(); }

    @Override
    public boolean isInvoiceRequired() { return listener == null || !listener.isInvoiceAllowed(); }

    @Override
    public void confirmComment() { onOrderCommentConfirmed(); }

    @Override
    public void createJaldaToOrder() {
        if (listener != null) {
            listener.createJaldaToOrder();
        }
    }

    @Override
    public void applyBonus() { updateBonus(); }

    @Override
    public void setCrewSelectionEnabled(boolean enabled) { setDraraRexSelectable(enabled); }

    @Override
    public void onSuperGroupChanged() { notifyCrewTypeChanged(); }

    @Override
    public void onLoadingChanged(boolean loading) { setLoadingVisible(loading); }

    @Override
    public void onSelectionChanged(boolean selected) { setDraraRexVisible(selected); }

    @Override
    public void onSettingsRequested() { showCodeInput(); }

    @Override
    public void onMapReady() { refreshDisplay(); }

    @Override
    public void onClientNameChanged(String aName) { onPassengerNameChanged(aName); }

    @Override
    public void onLoadCompleted() { setLoadingVisible(false); }

    @Override
    public void onResume2() { clearRefreshSuppressed(); }

    @Override
    public void onPause3() { setRefreshSuppressed(true); }

    @Override
    public void onEntranceCleared() { refreshFooter(); }

    @Override
    public void selectState(OrderState state) { onOrderStateSelected(state); }

    @Override
    public void onDismissRequested() { onDismissed(); }

    @Override
    public void onCommentDone() { onOrderCommentConfirmed(); }

    @Override
    public void onCommentConfirmed() { onOrderCommentConfirmed(); }

    @Override
    public void onAddressesReset() { onAddressCleared(); }

    @Override
    public void onMiddleAddressSelected() { onEditRequested(); }

    @Override
    public void onBackRequested3() { onBackToDraraRex(); }

    @Override
    public void onBonusConfirmed() { onSubMenuClosed(); }

    @Override
    public void onDepartureClick() { onDepartureRequested(); }

    @Override
    public void onPartnerFrameSelected(CrewType partnerId) {
        framePartnerSelected = true;
        onPartnerSelected(partnerId);
    }

    @Override
    public void onWidthMeasured(int newWidth) { requestLayout(); }

    @Override
    public void onAddressChanged() { refresh(); }

    @Override
    public void onDisplayTypeChanged() { updateDestinationDisplayType(); }

    @Override
    public void openFavorites() { onAddFavoriteRequested(); }

    @Override
    public void openSearchScreen() { showAllAddressEditing(); }

    @Override
    public void notifyAddressUpdated(String query) { onInputChanged(query); }

    @Override
    public void openDestinationSearch() {
        // The address search is done: with a destination the form returns (priced for the route, as the stop list's Done
        // does), without one the destination search opens.
        if (OrderFacade.getInstance().hasArrivalAddresses()) confirmAddresses();
        else showArrivalSuggestions();
    }

    @Override
    public void openRouteStops() { onAddStopClicked(); }

    @Override
    public void openGpsSearch() { selectDepartureFromSuggested(); }

    @Override
    public void closeSearchPanel() { restoreMainScreen(); }

    @Override
    public void onAddressInfoClicked() { onEntranceClick(); }

    @Override
    public void onReset() { onSelectionCancelled(); }

    @Override
    public void onCancel() { onResetRequested(); }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) { onScrollStateChanged2(canScrollDown, canScrollUp); }

    /** Tells the user what the first invalid special transport field lacks (a message resource). */
    private void showInvalidField(int messageRes) {
        if (getContext() instanceof DialogsActivity) {
            new ObsavanBaseDialog.DialogBuilder((DialogsActivity) getContext())
                    .setMessageRes(messageRes)
                    .setButton0Res(android.R.string.ok, null)
                    .setCancelable(true)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    /** The pre-screen is the first content of the main container. */
    private void attachPreScreen() {
        replaceViewInGroupById(R.id.main_view_container, preScreenView);
    }

    /** The address and crew type views also serve under their older field names. */
    private void initCrewViews() {
        crewListView = addressesView;
        draraRexView = crewTypeView;
        draraRexContainer = draraRexViewContainer;
    }

    private void initDraraRex() {
        replaceViewInGroupById(R.id.crew_types_view_container, crewTypeView);
    }

    /** Binds the container aliases and creates the tabs view before the animators need it. */
    private void initJaldaToViews() {
        busSelectedView = stopsMenuView;
        bottomContainer = bottomViewContainer;
        preOrderContainer = topViewContainer;
        headerContainer = topViewContainer;
        rootContainer = allMenuContainer;
        menuContainer = draggableContainer;
        bottomSheetView = tabsAndButtonView;
        initPreOrderView();
    }

    private boolean isRequirementsSelected() { return displayingType == OrderScreen.SELECTING_REQUIREMENTS; }
    private boolean onDraggableContainerTouch(View view, MotionEvent event) { return handleTouch(view, event); }
    private void refreshRouteSelect() { refreshRoutes(); }
    private void hideDraraRexLayout() { clearGroupById(R.id.crew_types_view_container); }
    private void hideDepartureAddressViews() { clearGroupById(R.id.top_view_container); }
    private void hideAllViews() { topViewContainer.setVisibility(View.GONE); }
    private void hideAllViewsForReset() { clearGroupById(R.id.top_view_container); }
    private void hideGroupById(int groupId) { clearGroupById(groupId); }
    private void hideBottomContainerAnimation() { ViewAnimations.stopAnimation(bottomViewContainer); }
    private void showPreOrderSelectionView() { addressSearchView.setSelectedPage(addressSearchView.getPagerAdapter().pageState); }
    private void updatePaymentOptions() { addressSearchView.setSelectedPage(getPaymentPagerIndex()); }
    private void closeOpenedPanel() { onBackRequested(); }
    private void applyPreScreenHeight(int height, InterceptableFrameLayout container) { ViewAnimations.setHeight(container, height); }
    private void updatePreScreenPosition(int height) { ViewAnimations.wrapContentHeight(preScreenView); }
    private void showDraraRexList() { replaceViewInGroupById(R.id.crew_types_view_container, crewTypeView); }
    private void placeDraraRexView() { replaceViewInGroupById(R.id.crew_types_view_container, draraRexView); }
    private void hideDraraRex() { crewTypeView.setVisibility(View.GONE); }
    private boolean isPanelVisible() { return mainViewContainer.getVisibility() == View.VISIBLE; }
    private boolean isMenuAvailable() { return isMenuEnabled; }
    private boolean isMenuExpanded() { return isDraggerAtTop(); }
    private void clearPreOrderPending() { isPreOrder = false; }
    private void resumeInteraction() { isMenuLocked = false; }
    private void onMainCrewsOpened() {
        if (listener != null) {
            listener.onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
        }
    }
    private void selectArrivalFromSuggested() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        showAlert();
    }
    private void editIntermediateAddress() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        showAlert();
    }
    private void resetDisplayingType() { setDisplayingType(OrderScreen.NOTHING_SELECTED); }
    private void selectCrew(CrewInfo crewInfo) { selectCrewForOrder(crewInfo); }
    private void showRouteSelectIfHidden() {
        if (mainViewContainer.getVisibility() != View.VISIBLE) {
            mainViewContainer.setVisibility(View.VISIBLE);
        }
    }
    private void showBottomViewIfHidden() {
        if (bottomViewContainer.getVisibility() != View.VISIBLE) {
            bottomViewContainer.setVisibility(View.VISIBLE);
        }
    }
    private void onPaymentTabShown() { logPaymentOptionsOpen(); }
    private void onRequirementsTabShown() { logMenuOpenEvent(); }
    private void onPreOrderTabShown() { logMenuOpenEvent(); }
    private void showMainPreScreen() { screenTransitions.openPreScreen(); }

    // Helpers of the screen transitions below.
    private int crewPanelHeight;
    private int mainContainerHeight;
    private int bottomViewHeight;
    private boolean showAggregators;
    private boolean optionsNeedReload = true;

    private void setCrewPanelHeight(int height) { crewPanelHeight = height; }
    private int getCrewPanelHeight() { return crewPanelHeight; }
    private void setMainContainerHeight(int height) { mainContainerHeight = height; }
    private void setBottomViewHeight(int height) { bottomViewHeight = height; }
    private int getBottomViewHeight() { return bottomViewHeight; }

    /** Animations are wanted when both this menu and the app settings allow them. */
    private boolean shouldAnimate() {
        return isAnimationEnabled && AppSettings.getInstance().isAnimationEnabled();
    }
    private boolean shouldAnimateWorkTime() { return shouldAnimate(); }
    private boolean shouldAnimateTransition() { return shouldAnimate(); }
    private boolean shouldAnimateOptions() { return shouldAnimate(); }
    private boolean shouldAnimateJaldaToPanel() { return shouldAnimate(); }
    private boolean shouldAnimateEntrance() { return shouldAnimate(); }
    private boolean shouldAnimateAvailableTransport() { return shouldAnimate(); }
    private boolean isPartnerAnimationEnabled() { return shouldAnimate(); }

    /** A panel that is not collapsed to the bottom counts as expanded. */
    private boolean isPanelExpanded() {
        return dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION;
    }
    private boolean isOptionsShown() { return isViewInGroupById(R.id.main_view_container, jaldaToListView); }
    /** The options list is loaded the first time it is shown. */
    private boolean accessOptionsNeedReload() {
        boolean reload = optionsNeedReload;
        optionsNeedReload = false;
        return reload;
    }
    private boolean isMapInitialized() { return listener != null; }
    private boolean isRouteSelectionAvailable() { return RoutesState.getInstance().isEnabled(); }
    private boolean isPartnerFrameAllowed() { return menuAnimator.hasPartnerLink(); }
    private boolean isBecomeDriverAllowed() { return menuAnimator.hasPartnerLink(); }
    private boolean isPanelReadyHelper() { return isLayoutReady; }
    private boolean isPanelReadyCheck() { return isLayoutReady; }
    private boolean isMainContainerShown() { return mainViewContainer.getVisibility() == View.VISIBLE; }
    private boolean isDraraRexFlowActive() { return menuAnimator.isCrewTypeEnabled(); }
    private boolean isDralaRixAvailable() { return DraraRexManager.getInstance().isDralaRix(); }
    private boolean isBusSelectionAllowed() { return DraraRexManager.getInstance().isBusesGroup(); }
    private boolean isBottomPanelActive() { return isBottomPanelVisible; }
    private boolean isArrivalFlowActive() { return menuAnimator.isOrderFlowActive(); }
    private boolean canShowEntrance() { return isEntranceRequired(); }
    private boolean canShowCombinedInfo() { return menuAnimator.isOrderFlowActive(); }
    private boolean accessSpecialOrderMode() { return DraraRexManager.getInstance().isJaldaTo(); }

    private void accessSetShowAggregators(boolean show) { showAggregators = show; }
    private void accessSetJaldaToOpening(boolean opening) { isSwitchingMode = opening; }
    private void setInProgress(boolean inProgress) { setLoadingVisible(inProgress); }
    private void setBusesShown(boolean shown) { crewTypeView.setNeedToFilterBuses(!shown); }

    private void accessBindPagerIndicator() { crewGroupDetailPager.setIndicator(tabLayout); }
    private void accessResetPagerIndicator() { tabLayout.removeAllTabs(); }
    // Run once the page is shown: the screen is already selected, so these must not toggle it back.
    private void accessSelectRequirements() { logMenuOpenEvent(); }
    private void accessSelectPaymentOptions() { updatePaymentOptions(); }
    private void finishTabsReset() { refreshTabs(); }
    private void finishAddingJaldaTo() { reloadJaldaToList(); }

    /** Stops the view animations of the containers before a new transition. */
    private void resetPanelState() {
        ViewAnimations.stopAnimation(mainViewContainer);
        ViewAnimations.stopAnimation(bottomViewContainer);
    }
    /** Drops the transitions still queued. */
    private void stopRunningTransitions() { animationQueueManager.reset(); }
    private void clearTransitions() { animationQueueManager.reset(); }
    private void cancelCurrentAnimation() { animationQueueManager.reset(); }
    private void refreshMenuState() { menuAnimator.setSelectionState(displayingType); }
    private void refreshMainMenuState() { refreshDisplay(); }
    private void updateNothingSelected() { refreshDisplay(); }
    private void clearPanelState() { animationRunning = false; }
    private void resetTransitionState() { clearAnimationPending(); }
    private void prepareNavigation() { tabLayout.setVisibility(View.GONE); }
    private void resetMenuViews() { resetAnimations(); }
    private void prepareViews() { resetAnimations(); }
    private void resetBottomState() { clearGroupById(R.id.bottom_view_container); }
    private void removeChildFromTop() { clearGroupById(R.id.top_view_container); }
    private void removeChildFromSide() { clearGroupById(R.id.crew_types_view_container); }
    private void removeChildFromBack() { clearGroupById(R.id.bottom_view_container); }
    private void hideAddressViews() { clearGroupById(R.id.top_view_container); }
    private void hideDraraRexPanel() { crewTypeView.setVisibility(View.GONE); }
    private void prepareWorkModePanel() { crewTypeView.setVisibility(View.GONE); }
    private void hideSelectionPanels() { topViewContainer.setVisibility(View.GONE); }
    private void prepareAdditionalContainer() { topViewContainer.setVisibility(View.VISIBLE); }
    private void refreshSlidingLayout() { ViewAnimations.wrapContentHeight(topViewContainer); }
    private void resetMainPanel() { ViewAnimations.wrapContentHeight(mainViewContainer); }
    private void resetMainLayoutHelper() { ViewAnimations.wrapContentHeight(mainViewContainer); }
    private void prepareShowAnimation() { ViewAnimations.wrapContentHeight(mainViewContainer); }
    private void clearLayoutState() { mainViewContainer.requestLayout(); }
    private void showMainPanel() { mainViewContainer.setVisibility(View.VISIBLE); }
    private void showContainerContent(int id) { findViewById(id).setVisibility(View.VISIBLE); }
    private void updateMenuPanels() { refreshMenuLayout(); }
    private void updateCrewSelection() { updateDraraRexSelection(); }
    private void prepareBusesMode() { crewTypeView.setNeedToFilterBuses(true); }
    private void prepareBusPanel() { prepareBusesMode(); }
    private void resetDraraRexScreen() { resetDraraRex(); }
    private void closeStopsList() { isStopsShown = false; }
    private void clearInputFocus() { comboAddressesView.clearFocus(); }
    private void prepareMainScreen() {
        setMainContainerDraggingState(true);
        tabsAndButtonView.setVisibility(View.VISIBLE);
    }
    private void prepareAddressesScreen() { setMainContainerDraggingState(true); }
    private void prepareRouteScreen() { setIndicatorVisibility(View.VISIBLE); }
    private void prepareCrewDetails() { refreshCrewGroupDetails(); }

    /**
     * Every subscription is added to the bag passed in. Disposing that bag stops all of the loads
     * started here.
     */
    public static class InitialLoader {
        public final CompositeDisposable disposables;

        public InitialLoader(CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        /**
         * Each argument may be null and is then skipped. The others still refresh, in the order
         * shown.
         */
        public static void reloadViews(MainMenuView2 adapter,
                                       MainMenuTabsAndButtonView tabsAndButtonView,
                                       MenuSelectCrewTypeView menuSelectCrewTypeView,
                                       MainMenuTabsView tabsView) {
            if (adapter != null) {
                adapter.showAdapter();
            }
            if (tabsAndButtonView != null) {
                tabsAndButtonView.showAlert();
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
            Disposable disposable = ApplicationProvider.getInstance().getLoggedInSubject()
                    .filter(isLogged -> isLogged)
                    .observeOn(AndroidSchedulers.mainThread())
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
            Disposable disposable = ApplicationProvider.getInstance().getOnlineSubject()
                    .filter(isOnline -> isOnline)
                    .observeOn(AndroidSchedulers.mainThread())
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
            Disposable disposable = CustomizationManager.getInstance().getUpdates()
                    .filter(data -> CacheableData.isCachedDataValid((CacheableData) data))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(customization -> {
                                if (adapter != null) {
                                    adapter.showAdapter();
                                }
                            },
                            throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
            disposables.add(disposable);
        }

        /**
         * Every client list signal refreshes all four views through reloadViews, with no
         * filtering.
         */
        public final void startClientsLoad(MainMenuView2 adapter,
                                           MainMenuTabsAndButtonView tabsAndButtonView,
                                           MenuSelectCrewTypeView menuSelectCrewTypeView,
                                           MainMenuTabsView tabsView) {
            Disposable disposable = ClientInfoManager.getInstance().getLoadSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(clients -> reloadViews(adapter, tabsAndButtonView, menuSelectCrewTypeView, tabsView),
                            throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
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

        void onMenuStateChanged(OrderScreen state);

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

        void onDraraRexSwitchModeChanged(DraraRexSwitch.Selection mode);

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
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * The tariff view is always hidden. Container content is shown only in NOTHING_SELECTED
         * and only when menuContainer has at least one child, since getChildAt(0) is null for an
         * empty group.
         */
        public final void resetNothingSelected() {
            MainMenuView.this.crewTypeView.setVisibility(View.GONE);
            if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED
                    && MainMenuView.this.menuContainer.getChildAt(0) != null) {
                showContainerContent(MainMenuView.this.menuContainer.getId());
            }
        }

        public final void showDefaultBottom() {
            MainMenuView.this.tabsAndButtonView.updateTabs();
            MainMenuView.this.tabsAndButtonView.setFooterButtonState(true);
            refreshMainMenuState();
        }

        public final void hideAdditionalGroupOnly() {
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * hasOrder is evaluated first, so canEditOptions is only asked when an order exists. The
         * result is true only in the payment, requirements or pre-order time states.
         */
        public final boolean isSelectingOptions() {
            return OrderFacade.getInstance().hasOrder() && OrderFacade.getInstance().canEditOptions()
                    && (MainMenuView.this.displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || MainMenuView.this.displayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || MainMenuView.this.displayingType == OrderScreen.SELECTING_PRE_ORDER_TIME);
        }

        public final void hideCrewPannel() {
            MainMenuView.this.crewTypeView.setVisibility(View.GONE);
        }

        /**
         * Cancels the running animation and rebinds the listener before anything else. The
         * transition below then starts from a settled state. The whole method does nothing when
         * the main content is already attached to main_view_container.
         */
        public final void showMainAfterTransition() {
            cancelCurrentAnimation();
            updateMenuPanels();
            MainMenuView.this.trackListView.showAlert();
            MainMenuView.this.tabsAndButtonView.setListener(MainMenuView.this);

            if (!isViewInGroupById(R.id.main_view_container, getAddressesEditView())) {
                if (shouldAnimateTransition()) {
                    ViewAnimations.wrapContentHeight(MainMenuView.this.bottomViewContainer);
                    // The queued steps run in this order: restore the main panel, show all order
                    // panels, then show the bottom container.
                    Queue controlsQueue = MainMenuView.this.menuAnimator
                            .buildQueue(OrderScreen.EDITING_ALL_ADDRESS,
                                    this::restoreMainPanel,
                                    this::showOrderPanelsAll,
                                    this::showBottomContainer);

                    Queue draggingQueue;
                    // If the additional container is hidden, it is prepared first and the dragging
                    // views are collected fresh. If it is visible, the views already being dragged
                    // are reused.
                    if (MainMenuView.this.topViewContainer.getVisibility() != View.VISIBLE) {
                        prepareAdditionalContainer();
                        draggingQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                    } else {
                        draggingQueue = MainMenuView.this.menuAnimator.createQueue();
                    }

                    MainMenuView.this.animationQueueManager.enqueue(controlsQueue, draggingQueue,
                            MainMenuView.this.addressTransitions.showAddresses());
                } else {
                    if (MainMenuView.this.bottomViewContainer.getVisibility() != View.VISIBLE) {
                        MainMenuView.this.bottomViewContainer.setVisibility(View.VISIBLE);
                    }

                    // getChildAt returns null for an empty container. In that case only the bottom
                    // panel is faded, and null is passed to animateToMain.
                    View addressesViewUnwrapped = MainMenuView.this.mainViewContainer.getChildAt(0);
                    if (addressesViewUnwrapped != null) {
                        addressesViewUnwrapped.setAlpha(0.f);
                    }
                    // Both views start at alpha 0 before animateToMain runs. finishMainTransition
                    // is called when the animation ends. The main-screen analytics event is logged
                    // only on this non-animated path.
                    MainMenuView.this.tabsAndButtonView.setAlpha(0.f);

                    MainMenuView.this.dragAnimator.animateHideButtons(MainMenuView.this.tabsAndButtonView,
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
            MainMenuView.this.crewTypeView.setAlpha(0.f);

            if (MainMenuView.this.menuAnimator.isCrewTypeEnabled()) {
                boolean draraRexTransitionDetected = isViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                if (!draraRexTransitionDetected) {
                    replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                }
            }
            // The bottom panel is likewise set to alpha 0 and attached at most once.
            MainMenuView.this.tabsAndButtonView.setAlpha(0.f);

            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
            }
        }

        /**
         * The menu state is refreshed whether or not an order exists. The selection is reset only
         * when one does.
         */
        public final void restoreMainPanel() {
            if (OrderFacade.getInstance().hasOrder()) {
                MainMenuView.this.tabsAndButtonView.updateTabs();
            }
            refreshMainMenuState();
        }

        /**
         * INVISIBLE keeps the layout space of both panels, unlike GONE.
         */
        public final void hideOrderPanels() {
            MainMenuView.this.tabsAndButtonView.setVisibility(View.INVISIBLE);
            MainMenuView.this.addressesView.setVisibility(View.INVISIBLE);
        }

        public final void showOrderPanelsAll() {
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setFooterButtonState(true);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
            ViewAnimations.collapseHeight(findViewById(R.id.crew_types_view_container));
            ViewAnimations.collapseHeight(findViewById(R.id.main_view_container));
        }

        /**
         * Alpha is restored to 1 together with visibility, because other paths leave these panels
         * at alpha 0.
         */
        public final void showAllPanels() {
            ViewAnimations.wrapContentHeight(findViewById(R.id.bottom_view_container));
            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));

            ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
            ViewAnimations.wrapContentHeight(MainMenuView.this.bottomViewContainer);
            MainMenuView.this.tabsAndButtonView.setAlpha(1.f);
            MainMenuView.this.addressesView.setAlpha(1.f);
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.addressesView.setVisibility(View.VISIBLE);
        }

        /**
         * Guard so the bottom panel is shown only once per container.
         */
        public final void showBottomContainer() {
            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
            }
        }

        /**
         * Selection is reset only with an existing order. The panel is placed, made transparent
         * and set GONE only when not already placed. Otherwise its visibility is left as is. The
         * menu state is refreshed in every case.
         */
        public final void hideBottomContainer() {
            if (OrderFacade.getInstance().hasOrder()) {
                MainMenuView.this.tabsAndButtonView.updateTabs();
            }
            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                MainMenuView.this.tabsAndButtonView.setAlpha(0.f);
                MainMenuView.this.tabsAndButtonView.setVisibility(View.GONE);
            }
            refreshMainMenuState();
        }

        /**
         * The dragging state is cleared first and the transition-running flag last. The flag stays
         * true while the main and bottom containers are being finalized.
         */
        public final void finishMainTransition() {
            MainMenuView.this.setMainContainerDraggingState(false);
            replaceViewInGroupById(R.id.main_view_container, getAddressesEditView());
            replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
            MainMenuView.this.isAnimating = false;
        }

        public final void showDraraRexScreen() {
            clearGroupById(R.id.crew_types_view_container);
            ViewAnimations.wrapContentHeight(MainMenuView.this.menuContainer);
            ViewAnimations.wrapContentHeight(MainMenuView.this.bottomViewContainer);
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
            MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);

            MainMenuView.this.onScrollStateChanged2(false, false);

            // The combo addresses view is collapsed and refreshed only for the buses group, and
            // only when it exists.
            if (DraraRexManager.getInstance().isBusesGroup() && MainMenuView.this.comboAddressesView != null) {
                MainMenuView.this.comboAddressesView.setFocusable(false);
                MainMenuView.this.comboAddressesView.showAlert();
            }

            // The stops list is closed only if it is the current state.
            if (MainMenuView.this.displayingType == OrderScreen.SHOW_STOPS_LIST) {
                closeStopsList();
            }

            // reset corners
            int defaultCornerRadius = (int) ObsavanApplication.instance()
                    .getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimations.setCornerRadius(MainMenuView.this.trackListView, defaultCornerRadius);
        }

        /**
         * Main content is replaced and made non-focusable before the drag moves to
         * BOTTOM_POSITION. The callbacks then report the collapse before the bottom position.
         */
        public final void moveToBottomPosition() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressesView);

            MainMenuView.this.addressesView.setFocusable(false);

            MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
            showMainPanel();
            // Callbacks may be null. In that case the move still happens, but nobody is told.
            if (MainMenuView.this.callbacks != null) {
                MainMenuView.this.callbacks.onMainPanelCollapsed();
                MainMenuView.this.callbacks.onBottomPositionReached();
            }
        }

        /**
         * This only ever makes the indicator visible. It is used as a fade completion, so the
         * indicator returns only when crew type selection is not enabled.
         */
        public final void showIndicatorIfIdle() {
            if (!MainMenuView.this.menuAnimator.isCrewTypeEnabled()) {
                MainMenuView.this.setIndicatorVisibility(View.VISIBLE);
            }
        }

        public final void hideCrewAndBottom() {
            clearGroupById(R.id.crew_types_view_container);
            clearGroupById(R.id.bottom_view_container);
        }

        public final void hideCrewTopDivider() {
            MainMenuView.this.crewTypeView.getTopDivider().setVisibility(View.INVISIBLE);
        }

        public final void showAdditionalAlpha() {
            MainMenuView.this.topViewContainer.setVisibility(View.VISIBLE);
            MainMenuView.this.topViewContainer.setAlpha(1.f);
        }

        /**
         * The main container is restored before the crew views are placed. updateMenuPanels may
         * run twice: once here for SELECTING_CREW_TYPE, and again after the sizes are rewrapped.
         */
        public final void showDraraRexMain() {
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
            ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
            if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                updateMenuPanels();
            }
            updateCrewSelection();

            if (!isViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView)) {
                replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
            }
            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
            }

            MainMenuView.this.topViewContainer.setVisibility(View.GONE);
            // The crew selection is cleared before the callbacks run. onDraraRexOpening therefore
            // sees no selected crew.
            OrderFacade.getInstance().resetCrewSelection();

            // Order of calls: announce the opening, disable map interaction, then switch the map
            // to MAIN_SCREEN_CREWS. onDraraRexShown is sent only after the panels are updated.
            if (MainMenuView.this.callbacks != null) {
                MainMenuView.this.callbacks.onDraraRexOpening();
                MainMenuView.this.callbacks.setMapInteractionEnabled(false);
                MainMenuView.this.callbacks.setMapDisplayMode(MapDisplayMode.MAIN_SCREEN_CREWS);
            }

            // Visibility is changed only when it differs. Alpha is not touched here.
            if (MainMenuView.this.crewTypeView.getVisibility() != View.VISIBLE) {
                MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
            }

            ViewAnimations.wrapContentHeight(MainMenuView.this.menuContainer);
            ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);

            updateMenuPanels();
            if (MainMenuView.this.callbacks != null) {
                MainMenuView.this.callbacks.onDraraRexShown();
            }

            if (MainMenuView.this.tabsAndButtonView != null) {
                MainMenuView.this.tabsAndButtonView.setFooterButtonState(true);
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
            }
        }

        /**
         * Same sequence as hideBottomContainer, using dock instead of place.
         */
        public final void hideBottomWithRefresh() {
            if (OrderFacade.getInstance().hasOrder()) {
                MainMenuView.this.tabsAndButtonView.updateTabs();
            }

            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                MainMenuView.this.tabsAndButtonView.setAlpha(0.f);
                MainMenuView.this.tabsAndButtonView.setVisibility(View.GONE);
            }
            refreshMainMenuState();
        }

        /**
         * Nothing happens once the drag anchor is already at the bottom, so repeated calls are
         * harmless.
         */
        public final void collapseToMain() {
            if (MainMenuView.this.dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                clearTransitions();
                hideDraraRexPanel();
                prepareMainScreen();
                // The collapse animation runs, with onCollapseFinished after it, only when the
                // main container was not replaced.
                if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.comboAddressesView)) {
                    MainMenuView.this.dragAnimator
                            .setState(BaseDragAnimator.State.COLLAPSE)
                            .runPendingAnimation(this::onCollapseFinished);
                }
            }
        }

        /**
         * Removes whatever view is in the crew types container and lets both crew containers size
         * to their content. It then shows the order details with the additional group hidden.
         */
        public final void showDraraRex() {
            clearGroupById(R.id.crew_types_view_container);

            ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
            ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);

            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
            MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
            MainMenuView.this.onScrollStateChanged2(false, false);

            DraraRexManager ctm = DraraRexManager.getInstance();
            // The pager is refreshed only for the buses group, and only if it has been created.
            if (ctm.isBusesGroup()) {
                if (MainMenuView.this.crewGroupDetailPager != null) {
                    MainMenuView.this.crewGroupDetailPager.resetState();
                    MainMenuView.this.crewGroupDetailPager.showAlert();
                }
            }
            JaldaToRepository stRepository = JaldaToRepository.getInstance();

            // The separator alpha is restored to fully opaque only when a bundle can be created.
            // Otherwise it keeps its current alpha.
            if (stRepository.canCreateBundle()) {
                MainMenuView.this.tabsAndButtonView.getBottomSeparator().setAlpha(1.0F);
            }
        }

        /**
         * The anchor is set to MAIN_POSITION before the container swap is attempted, so it is set
         * even when the swap succeeds.
         */
        public final void showMainPosition() {
            clearTransitions();
            hideDraraRexPanel();
            MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.comboAddressesView)) {
                if (isArrivalFlowActive()) {
                    Queue arrivalQueue = MainMenuView.this.menuAnimator.buildQueue(
                            OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED,
                            this::showArrivalSuggestions,
                            this::hideArrivalSuggestions);
                    Queue mainQueue;

                    // From NOTHING_SELECTED the main panel is reset and gets a fresh fade-in
                    // queue. From any other state the queue already in progress is reused.
                    if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                        resetMainPanel();
                        mainQueue = MainMenuView.this.menuAnimator.buildFadeQueue(
                                true,
                                null);
                    } else {
                        mainQueue = MainMenuView.this.menuAnimator.createQueue();
                    }

                    MainMenuView.this.animationQueueManager.enqueue(arrivalQueue, mainQueue,
                            MainMenuView.this.firstPanel.showStopsList());
                } else {
                    // Without the arrival flow, the container is shown directly and no animation
                    // queues are built.
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.comboAddressesView);
                }
            }
        }

        public final void showDraraRexOrMain() {
            refreshSlidingLayout();
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();

            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.crewGroupDetailPager)) {
                if (isDraraRexFlowActive()) {
                    resetMainPanel();
                    Queue crewQueue = MainMenuView.this.menuAnimator.buildQueue(
                            OrderScreen.SELECTING_CREW_TYPE,
                            this::prepareDraraRex,
                            this::showDraraRex);

                    Queue mainContentQueue = MainMenuView.this.menuAnimator
                            .buildFadeQueue(true, this::showIndicatorIfIdle);

                    MainMenuView.this.animationQueueManager.enqueue(crewQueue, mainContentQueue,
                            MainMenuView.this.firstPanel.showCrewDetails());
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewGroupDetailPager);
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
                    MainMenuView.this.onScrollStateChanged2(false, false);
                }

                // The detail pager may not exist yet, so it is reset and shown only when present.
                if (MainMenuView.this.crewGroupDetailPager != null) {
                    MainMenuView.this.crewGroupDetailPager.resetState();
                    MainMenuView.this.crewGroupDetailPager.showAlert();
                }
            }
        }

        /**
         * Used as the completion of the crew-sharing fade queue. It only hides the frame container
         * and never shows it again.
         */
        public final void hideSecondaryContainer() {
            MainMenuView.this.topViewContainer.setVisibility(View.GONE);
        }

        /**
         * Returns the menu to its base screen. Three modes are checked in a fixed priority:
         * multi-stop first, then crew sharing, then the pre-order template. Only the first one
         * that is on shapes the animation. If none is on while the bottom panel is active, nothing
         * is queued.
         */
        public final void resetMenuState() {
            clearTransitions();
            resetDraraRexScreen();

            MainMenuView.this.setMainContainerDraggingState(true);
            MainMenuView.this.crewTypeView.setNeedToFilterBuses(false);
            MainMenuView.this.tabsAndButtonView.setUseAnimation(false);
            MainMenuView.this.tabsAndButtonView.setPreScreenBackground(false);
            DraraRexManager.getInstance().setSelectedCrewType(null);
            setInProgress(false);
            // The padding is updated only on API level BAKLAVA and newer. Older levels keep
            // whatever padding the container already has.
            if (Build.VERSION.SDK_INT >= 36) {
                MainMenuView.this.setMainContainerPadding(
                        MainMenuView.this.isExpanded, false);
            }
            // A true result means the main container was swapped for the crew types view. The
            // branch below then only adjusts visibility and heights, without queued animations.
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.crewTypeView)) {
                if (isBottomPanelActive()) {

                    if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                        MainMenuView.this.crewTypeView.setVisibility(View.GONE);
                        if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                            replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                        }
                        Queue mainQueue = MainMenuView.this.menuAnimator.buildQueue(
                                OrderScreen.NOTHING_SELECTED,
                                this::clearScreens,
                                this::showMainAndBottom);
                        Queue crewQueue = MainMenuView.this.menuAnimator.buildFadeQueue(false, this::hideFrame);

                        MainMenuView.this.animationQueueManager.enqueue(mainQueue, crewQueue,
                                MainMenuView.this.firstPanel.showMainScreen());
                    } else if (OrderFacade.getInstance().isCrewSharingOn()) {
                        // In BUS_SELECTED the order details get a fixed height from a dimension
                        // resource. In every other state they wrap their content.
                        if (MainMenuView.this.displayingType != OrderScreen.BUS_SELECTED) {
                            ViewAnimations.wrapContentHeight(MainMenuView.this.tabsAndButtonView);
                        } else {
                            // getDimension returns a float in pixels and the cast truncates it.
                            // For example, 12.6 becomes a height of 12.
                            int height = (int) MainMenuView.this.getContext().getResources()
                                    .getDimension(R.dimen.add_arrival_address_padding_start);
                            ViewAnimations.setHeight(MainMenuView.this.tabsAndButtonView, height);
                        }

                        // While the order flow is active, the bottom separator is hidden in every
                        // state except ADDING_ENTRANCE.
                        if (MainMenuView.this.displayingType != OrderScreen.ADDING_ENTRANCE
                                && MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                            MainMenuView.this.tabsAndButtonView.setBottomSeparatorVisible(false);
                        }

                        // These screens hide the order details and the bottom container entirely.
                        // The crew type screen below hides only the additional group.
                        if (MainMenuView.this.displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                                MainMenuView.this.displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                                MainMenuView.this.displayingType == OrderScreen.BECOME_DRIVER ||
                                MainMenuView.this.displayingType == OrderScreen.OFFER ||
                                MainMenuView.this.displayingType == OrderScreen.COMBINED_INFO) {
                            MainMenuView.this.tabsAndButtonView.setVisibility(View.GONE);
                            replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                        } else if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
                        }

                        // The crew info view is re-attached to the crew types container unless a
                        // bus or vehicle-sharing screen is showing. Both branches of the inner
                        // call end with it attached.
                        if (MainMenuView.this.displayingType != OrderScreen.BUS_SELECTED &&
                                MainMenuView.this.displayingType != OrderScreen.VEHICLE_SHARING &&
                                MainMenuView.this.menuAnimator.isCrewAvailable()) {
                            MainMenuView.this.crewTypeView.setVisibility(View.GONE);
                            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                                if (!isViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView)) {
                                    replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                                }
                            }
                        }

                        // The current menu state is written back to the animator before the
                        // NOTHING_SELECTED queue below is built.
                        if (MainMenuView.this.displayingType == OrderScreen.EDITING_ALL_ADDRESS) {
                            MainMenuView.this.menuAnimator.setSelectionState(OrderScreen.EDITING_ALL_ADDRESS);
                        }

                        Queue mainQueue = MainMenuView.this.menuAnimator.buildQueue(
                                OrderScreen.NOTHING_SELECTED,
                                this::resetScreenState, this::refreshDraraRex);
                        Queue crewQueue = MainMenuView.this.menuAnimator
                                .buildFadeQueue(false, this::hideSecondaryContainer);

                        MainMenuView.this.animationQueueManager.enqueue(mainQueue, crewQueue,
                                MainMenuView.this.firstPanel.showMainScreen());
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        // Java binds && tighter than ||, so the hasPartnerLink check applies only
                        // to PARTNER. The other listed screens hide the order details whether or
                        // not a partner link exists.
                        if (MainMenuView.this.displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                || MainMenuView.this.displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                || MainMenuView.this.displayingType == OrderScreen.FRAME_PARTNER
                                || MainMenuView.this.displayingType == OrderScreen.BECOME_DRIVER
                                || MainMenuView.this.displayingType == OrderScreen.OFFER
                                || MainMenuView.this.displayingType == OrderScreen.COMBINED_INFO
                                || MainMenuView.this.displayingType == OrderScreen.PARTNER
                                && !MainMenuView.this.menuAnimator.hasPartnerLink()) {
                            MainMenuView.this.tabsAndButtonView.setVisibility(View.GONE);
                            replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                        }

                        // When the separator is not visible, its height is collapsed before it is
                        // made visible. It then appears collapsed rather than at full height.
                        if (MainMenuView.this.tabsAndButtonView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                            ViewAnimations.collapseHeight(MainMenuView.this.tabsAndButtonView.getBottomSeparator());
                            MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
                        }

                        Queue mainQueue = MainMenuView.this.menuAnimator
                                .buildFadeQueue(false, this::hideAdditionalContainer);
                        Queue crewQueue = MainMenuView.this.menuAnimator.buildQueue(
                                OrderScreen.NOTHING_SELECTED,
                                this::resetCrewTypeView, this::showMainScreen, this::refreshSelectionState);

                        // This branch passes the crew queue first and uses the crew transitions
                        // action. The multi-stop and crew-sharing branches pass the main queue
                        // first and use the main transitions action.
                        MainMenuView.this.animationQueueManager.enqueue(crewQueue, mainQueue,
                                MainMenuView.this.animationHelper.showCrewTypeSelect());
                    }

                } else {
                    MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);

                    if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
                        MainMenuView.this.tabsAndButtonView.getBottomSeparator().setAlpha(1.0F);
                    }

                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewTypeView);
                    replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);

                    if (OrderFacade.getInstance().isCrewSharingOn()
                            && MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                        MainMenuView.this.tabsAndButtonView.setBottomSeparatorVisible(false);
                    }

                    ViewAnimations.setHeight(MainMenuView.this.tabsAndButtonView, ViewAnimations.measureHeight(MainMenuView.this.tabsAndButtonView));
                    ViewAnimations.setHeight(MainMenuView.this.crewTypeView, ViewAnimations.measureHeight(MainMenuView.this.crewTypeView));
                    MainMenuView.this.menuAnimator.setSelectionState(OrderScreen.NOTHING_SELECTED);
                }
                // Return-to-track is cleared on every path where the main container was not
                // replaced.
                MainMenuView.this.comboAddressesView.setReturnToTrack(false);
            } else {
                MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);

                if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                    MainMenuView.this.tabsAndButtonView.getBottomSeparator().setAlpha(1.0F);
                    MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
                    MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
                    // The float pixel size is truncated by the cast, so 10.9 becomes 10. The
                    // separator then takes this fixed height instead of wrapping its content.
                    int height = (int) MainMenuView.this.getContext().getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimations.setHeight(MainMenuView.this.tabsAndButtonView.getBottomSeparator(), height);
                    MainMenuView.this.tabsAndButtonView.showAlert();
                    if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                        ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                        ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
                    }
                } else if (OrderFacade.getInstance().isCrewSharingOn()) {
                    if (MainMenuView.this.menuAnimator.isOrderFlowActive()
                            && MainMenuView.this.tabsAndButtonView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.GONE);
                        MainMenuView.this.tabsAndButtonView.showAlert();

                        if (MainMenuView.this.tabsAndButtonView.getAdditionalGroup().getAlpha() != 1.0F) {
                            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setAlpha(1.0F);
                        }
                    }

                    if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                        ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                        ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
                    }

                } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {

                    if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                        ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                        ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
                    }
                }
            }

            // This runs on every path. If the bottom container was not replaced, it is shown with
            // the default behaviour.
            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
            }
            // The listener hears SPECIAL when multi-stop is enabled and AUTO otherwise. If no
            // listener is set, the notification is skipped.
            if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.setCrewTypeSelection(DraraRexSwitch.Selection.SPECIAL);
                }

                if (MainMenuView.this.tabsAndButtonView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    MainMenuView.this.tabsAndButtonView.setBottomSeparatorVisible(true);
                }

                if (MainMenuView.this.tabsAndButtonView.getBottomSeparator().getAlpha() != 1.0F) {
                    MainMenuView.this.tabsAndButtonView.getBottomSeparator().setAlpha(1.0F);
                }

                // Auto-picking and switching are turned off only in multi-stop mode. The other
                // branch leaves them unchanged.
                MainMenuView.this.isAutoPicking = false;
                MainMenuView.this.isSwitchingMode = false;
            } else {
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.setCrewTypeSelection(DraraRexSwitch.Selection.AUTO);
                }

                if (MainMenuView.this.menuAnimator.isOrderFlowActive()
                        && OrderFacade.getInstance().isCrewSharingOn()
                        && MainMenuView.this.tabsAndButtonView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.GONE);
                }
            }

            // This runs last, so when crew sharing and the pre-order template are both on, it
            // overrides any GONE set on the separator earlier in this method.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Used as the completion of the pre-order fade queue. It has the same effect as
         * hideSecondaryContainer.
         */
        public final void hideAdditionalContainer() {
            MainMenuView.this.topViewContainer.setVisibility(View.GONE);
        }

        /**
         * Opens the given page for the given screen. The crew types panel stays up only while crew
         * types are being selected.
         */
        public final void selectPageForState(OrderScreen screen, int page) {
            clearTransitions();

            if (MainMenuView.this.displayingType != OrderScreen.SELECTING_CREW_TYPE) {
                hideDraraRexPanel();
            }

            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.addressSearchView)) {
                if (isMainContainerShown()) {
                    Queue tabsQueue;

                    // When the frame container is hidden, the panel is reset, faded in from
                    // scratch and the state reset to NOTHING_SELECTED. Otherwise the running queue
                    // is continued.
                    if (MainMenuView.this.topViewContainer.getVisibility() != View.VISIBLE) {
                        resetMainPanel();
                        tabsQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                        MainMenuView.this.menuAnimator.setSelectionState(OrderScreen.NOTHING_SELECTED);
                    } else {
                        tabsQueue = MainMenuView.this.menuAnimator.createQueue();
                    }

                    if (OrderFacade.getInstance().isCrewSharingOn()) {
                        Queue combinedQueue = MainMenuView.this.menuAnimator.buildQueue(
                                screen,
                                this::showCombinedInfo,
                                this::showSelectingRequirements);
                        // The queue manager is marked ready before enqueueing in both branches. If
                        // neither crew sharing nor the pre-order template is on, nothing is queued
                        // here.
                        MainMenuView.this.animationQueueManager.setReady(true);
                        MainMenuView.this.animationQueueManager.enqueue(combinedQueue, tabsQueue,
                                MainMenuView.this.firstPanel.selectPage(screen, page));
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        Queue preOrderQueue = MainMenuView.this.menuAnimator.buildQueue(
                                screen,
                                this::showCrewPage,
                                this::hideDraraRex);
                        MainMenuView.this.animationQueueManager.setReady(true);
                        MainMenuView.this.animationQueueManager.enqueue(preOrderQueue, tabsQueue,
                                MainMenuView.this.addressTransitions.selectAddressPage(screen, page));
                    }
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressSearchView);
                }

                // Dragging is turned off when there are no current requirements. This method never
                // turns it back on.
                if (!RequirementsRepository.getInstance().hasCurrentRequirements()) {
                    MainMenuView.this.setMainContainerDraggingState(false);
                }
            } else {
                // After a replacement, only the page changes, and only if the tabs pager exists.
                if (MainMenuView.this.addressSearchView != null) {
                    MainMenuView.this.addressSearchView.setSelectedPage(page);
                }
            }
        }

        /**
         * Empties the sliding panel and resets container heights. Partner, offer and crew-type
         * screens then hide the crew types panel. Requirement, payment and pre-order time screens
         * show the bottom separator. Other states get neither.
         */
        public final void resetCrewTypeView() {
            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
            }
            MainMenuView.this.topViewContainer.removeAllViews();
            ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);

            if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE ||
                    MainMenuView.this.displayingType == OrderScreen.PARTNER ||
                    MainMenuView.this.displayingType == OrderScreen.BECOME_DRIVER ||
                    MainMenuView.this.displayingType == OrderScreen.OFFER ||
                    MainMenuView.this.displayingType == OrderScreen.FRAME_PARTNER) {
                hideDraraRexPanel();
            } else if (MainMenuView.this.displayingType == OrderScreen.SELECTING_REQUIREMENTS ||
                    MainMenuView.this.displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS ||
                    MainMenuView.this.displayingType == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                MainMenuView.this.tabsAndButtonView.setBottomSeparatorVisible(true);
            }
        }

        /**
         * Показ превью заказа.
         */
        public final void openPreScreen() {
            // Only an expanded panel gets a queued transition; a collapsed panel is switched to
            // the pre-screen at once, with no queue.
            if (isPanelExpanded()) {
                // Skipped when the pre-screen view is already in the bottom panel, so repeated
                // calls neither re-add it nor queue a second animation.
                if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.preScreenView)) {
                    resetPanelState();
                    removeChildFromTop();
                    setMainContainerDraggingState(true);
                    MainMenuView.this.crewTypeView.setNeedToFilterBuses(false);

                    Queue preScreenQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.PRE_SCREEN,
                            ScreenTransitions.this::showPreviewGroup,
                            ScreenTransitions.this::resetToPreScreen);

                    Queue fadeQueue = MainMenuView.this.menuAnimator.buildFadeQueue(false,
                            ScreenTransitions.this::hideDepartureView);
                    // The state queue goes first, then the fade queue built from the current
                    // content. The last slot is the one other transitions fill with a
                    // TransitionCallbacks finish handler.
                    MainMenuView.this.animationQueueManager.enqueue(preScreenQueue, fadeQueue,
                            ScreenTransitions.this::refreshAdditional);
                }
            } else {
                MainMenuView.this.tabLayout.setVisibility(View.GONE);
                // The click listener is attached while the tab layout is GONE, so it only fires
                // once something makes the layout visible again.
                MainMenuView.this.tabLayout.setOnClickListener(ScreenTransitions.this::clickAddressView);
                removeChildFromSide();
                // State and anchor are set directly here because no queue runs on this path.
                MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.preScreenView);
                clearGroupById(R.id.crew_types_view_container);
                clearGroupById(R.id.bottom_view_container);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.PRE_POSITION);
                clearLayoutState();
                resetMainLayoutHelper();
            }

            // Runs after either branch, so with an expanded panel these steps take effect as soon
            // as enqueue returns, not when the queued animation ends.
            MainMenuView.this.tabLayout.setVisibility(View.GONE);

            removeChildFromBack();
            MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.preScreenView);
            MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.PRE_POSITION);
            clearLayoutState();
            resetMainLayoutHelper();

            clearGroupById(R.id.crew_types_view_container);
            clearGroupById(R.id.bottom_view_container);

            // The listener can be null, and every call through it is guarded.
            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.setCrewTypeSelection(DraraRexSwitch.Selection.AUTO);
            }

            // Null-checked here, so the button reset is skipped when there is no details view.
            if (MainMenuView.this.tabsAndButtonView != null) {
                MainMenuView.this.tabsAndButtonView.updateButtonLayout();
            }

            // Cleared on both paths, including the expanded one where a queue was just handed to
            // the queue manager.
            MainMenuView.this.animationRunning = false;
        }

        public final void showMainScreen() {
            // The crew info view is shown and attached only when crews are available. Otherwise
            // its container view is removed.
            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
            }

            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);

            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressesView);
            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
            } else {
                clearGroupById(R.id.crew_types_view_container);
            }

            if (MainMenuView.this.menuAnimator.isSuggestedSelection()) {
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            // getDimension returns pixels as a float; the cast truncates toward zero.
            int height = (int) MainMenuView.this.getResources().getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimations.setHeight(MainMenuView.this.tabsAndButtonView.getBottomSeparator(), height);

            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.setRouteVisibility(OrderFacade.getInstance().isSaveRouteEnabled());
            }

            // The drag state is updated only after the views are attached.
            MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);

            // Set to full opacity whatever alpha an earlier animation left.
            MainMenuView.this.tabsAndButtonView.getBottomSeparator().setAlpha(1.0F);
        }

        public final void showEntranceScreen() {
            resetPanelState();
            clearPanelState();
            prepareViews();

            // Only acts when the entrance view is not already shown and canShowEntrance allows it;
            // otherwise the method ends after the panel resets above.
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.orderEntranceView)
                    && canShowEntrance()) {
                // The outgoing queue depends on this result. True reuses the animator's current
                // queue. False first resets the bottom panel and uses buildFadeQueue(true, null)
                // instead.
                if (MainMenuView.this.tabsAndButtonView.getVisibility() == View.VISIBLE) {
                    ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);

                    // Both branches apply this step, and only when crew sharing is on and an order
                    // flow is active.
                    if (OrderFacade.getInstance().isCrewSharingOn()
                            && MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                        MainMenuView.this.tabsAndButtonView.updateButtonLayout();
                    }
                    Queue currentQueue = MainMenuView.this.menuAnimator.createQueue();
                    Queue entranceQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.ADDING_ENTRANCE,
                            () -> prepareShowAnimation(),
                            ScreenTransitions.this::onEntranceShown);

                    MainMenuView.this.animationQueueManager.enqueue(entranceQueue, currentQueue,
                            MainMenuView.this.firstPanel.showView(MainMenuView.this.orderEntranceView));
                } else {
                    resetBottomState();
                    ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);

                    if (OrderFacade.getInstance().isCrewSharingOn()
                            && MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                        MainMenuView.this.tabsAndButtonView.updateButtonLayout();
                    }

                    Queue fadeQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);

                    Queue entranceQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.ADDING_ENTRANCE,
                            ScreenTransitions.this::refreshCombined,
                            ScreenTransitions.this::restoreDraraRex);

                    MainMenuView.this.animationQueueManager.enqueue(entranceQueue, fadeQueue,
                            MainMenuView.this.firstPanel.showView(MainMenuView.this.orderEntranceView));
                }
            }
        }

        public final void refreshSelectionState() {
            ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
            ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);

            // The same selection checks are repeated in refreshDraraRex.
            if (MainMenuView.this.displayingType == OrderScreen.BUS_SELECTED
                    || MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                updateNothingSelected();
            }

            // The footer follows focus only in the auction state, and only when a details view
            // exists.
            if (MainMenuView.this.displayingType == OrderScreen.AUCTION && MainMenuView.this.tabsAndButtonView != null) {
                MainMenuView.this.tabsAndButtonView.setFooterButtonState(MainMenuView.this.hasFocus);
            }
        }

        public final void showAuction() {
            // A full auction transition is only built while the invoice view is not yet in the
            // side container.
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.auctionAmountView)) {
                resetPanelState();
                clearPanelState();
                resetBottomState();
                if (MainMenuView.this.tabsAndButtonView != null) {
                    MainMenuView.this.tabsAndButtonView.onAuctionShown();
                }
                ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);

                Queue fadeQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);

                Queue auctionQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.AUCTION,
                        () -> prepareShowAnimation(),
                        ScreenTransitions.this::showBottomContainer);

                MainMenuView.this.animationQueueManager.enqueue(auctionQueue, fadeQueue,
                        MainMenuView.this.firstPanel.showAuction());
            } else {
                // The invoice view is already in the side container, so nothing is rebuilt now.
                // retryShowAuction is posted through the invoice view after 300 ms and therefore
                // runs on the UI thread.
                MainMenuView.this.auctionAmountView.postDelayed(ScreenTransitions.this::retryShowAuction, 300L);
            }
        }

        public final void clearScreens() {
            // All children are dropped before heights go back to wrap content, so the sizes are
            // measured without the old screens.
            MainMenuView.this.topViewContainer.removeAllViews();
            ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
            ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
            ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
            clearPanelState();
        }

        public final void showBecomeDriver() {
            resetPanelState();
            prepareWorkModePanel();
            // The work mode is set and the crew type cleared before the containment check, so an
            // already shown web view is still reconfigured.
            MainMenuView.this.crewWebView.setWorkMode(CrewWebView.WorkMode.BECOME_DRIVER);
            MainMenuView.this.crewWebView.setCrewType(null);

            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView)) {
                if (isBecomeDriverAllowed()) {
                    Queue currentQueue;
                    // From NOTHING_SELECTED or PRE_SCREEN the bottom panel is reset and a fresh
                    // fade queue serves as the outgoing queue. Every other state reuses the
                    // current queue.
                    if (MainMenuView.this.displayingType != OrderScreen.NOTHING_SELECTED
                            && MainMenuView.this.displayingType != OrderScreen.PRE_SCREEN) {
                        currentQueue = MainMenuView.this.menuAnimator.createQueue();
                    } else {
                        resetBottomState();
                        currentQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                    }

                    Queue becomeDriverQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.BECOME_DRIVER,
                            null,
                            ScreenTransitions.this::showDraraRexIfAvailable);

                    MainMenuView.this.animationQueueManager.enqueue(becomeDriverQueue, currentQueue,
                            MainMenuView.this.animationHelper.showWorkTypes());
                } else {
                    // When the transition is not allowed, the web view is attached directly, with
                    // no queue and no state change.
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView);
                }
            }
        }

        public final void showMainAndBottom() {
            MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressesView);
            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
            }
            // The details view is added to the bottom container only when it is not already there.
            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
            }

            MainMenuView.this.setMainContainerPadding(true, true);

            // The separator and button container are forced visible and fully opaque only when a
            // bundle can be created.
            if (JaldaToRepository.getInstance().canCreateBundle()) {
                int height = (int) MainMenuView.this.getContext().getResources()
                        .getDimension(R.dimen.screen_default_corner_radius);
                ViewAnimations.setHeight(MainMenuView.this.tabsAndButtonView.getBottomSeparator(), height);
                MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
                MainMenuView.this.tabsAndButtonView.getBottomSeparator().setAlpha(1.0F);
                MainMenuView.this.tabsAndButtonView.getButtonContainer().setVisibility(View.VISIBLE);
                MainMenuView.this.tabsAndButtonView.getButtonContainer().setAlpha(1.0F);
            }
        }

        public final void showBusSelected() {
            if (isBusSelectionAllowed()) {
                resetPanelState();
                prepareBusPanel();
                clearPanelState();

                Queue fadeQueue = MainMenuView.this.menuAnimator.buildFadeQueue(false, null);

                Queue busQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.BUS_SELECTED,
                        ScreenTransitions.this::showStopsList,
                        ScreenTransitions.this::showBusesMenu);

                MainMenuView.this.animationQueueManager.enqueue(busQueue, fadeQueue,
                        MainMenuView.this.firstPanel.showStopsBusesAddresses());
            } else {
                // When bus selection is not allowed, the bus layout is built synchronously and the
                // state is set by hand. No queue or finish callback runs on this path.
                clearPanelState();
                resetPanelState();
                prepareBusPanel();

                clearGroupById(R.id.main_view_container);

                // getDimension returns pixels as a float; the cast truncates. The same height is
                // given to both the addresses container and the details view.
                int height = (int) MainMenuView.this.getContext().getResources().getDimension(R.dimen.normal_margin);
                ViewAnimations.setHeight(MainMenuView.this.mainViewContainer, height);
                ViewAnimations.setHeight(MainMenuView.this.tabsAndButtonView, height);
                ViewAnimations.wrapContentHeight(MainMenuView.this.topViewContainer);

                replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);

                // The additional group is hidden only when the details view is freshly added. A
                // view already in the container keeps its current visibility.
                if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                    MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
                    replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                }

                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.resetCrewSelection();
                }

                // The map display mode is changed only while routes are disabled.
                if (MainMenuView.this.listener != null && !RoutesState.getInstance().isEnabled()) {
                    MainMenuView.this.listener.onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
                }

                MainMenuView.this.setDraraRexSelectable(true);
                // Set by hand because this path does not go through buildQueue.
                MainMenuView.this.menuAnimator.setSelectionState(OrderScreen.BUS_SELECTED);

                MainMenuView.this.crewTypeView.getTopDivider().setVisibility(View.INVISIBLE);

                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.setCrewTypeSelection(DraraRexSwitch.Selection.BUS);
                }
            }
        }

        public final void hideFrame() {
            MainMenuView.this.crewWebView.setVisibility(View.GONE);
        }

        public final void showCombinedInfo() {
            resetPanelState();
            clearPanelState();
            updateNothingSelected();

            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.combinedOrderInfoView)) {
                if (canShowCombinedInfo()) {
                    Queue currentQueue;
                    // Only NOTHING_SELECTED switches to a fade queue. All other states reuse the
                    // current queue as the outgoing one.
                    if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                        resetBottomState();
                        currentQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                    } else {
                        currentQueue = MainMenuView.this.menuAnimator.createQueue();
                    }

                    Queue combinedInfoQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.COMBINED_INFO,
                            ScreenTransitions.this::onCombinedInfoStart,
                            ScreenTransitions.this::hideMainView);

                    MainMenuView.this.animationQueueManager.enqueue(combinedInfoQueue, currentQueue,
                            MainMenuView.this.firstPanel.showCombinedInfo());
                } else {
                    // When the combined info cannot be shown through a transition, the view is
                    // attached at once without animation.
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.combinedOrderInfoView);
                }
            }
        }

        public final void resetScreenState() {
            MainMenuView.this.topViewContainer.removeAllViews();
            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
            }
            ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
            // Panel state is cleared only when leaving these three states.
            if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE
                    || MainMenuView.this.displayingType == OrderScreen.BECOME_DRIVER
                    || MainMenuView.this.displayingType == OrderScreen.OFFER) {
                clearPanelState();
            }

            // The additional group is made visible again only during an active order flow.
            if (MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        public final void showPartnerFrame() {
            resetPanelState();
            prepareWorkModePanel();

            MainMenuView.this.crewWebView.setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView)) {
                if (isPartnerFrameAllowed()) {
                    Queue currentQueue;
                    // NOTHING_SELECTED and both address-selection states use a fresh fade queue
                    // after a bottom reset. Other states reuse the current queue.
                    if (MainMenuView.this.displayingType != OrderScreen.NOTHING_SELECTED
                            && MainMenuView.this.displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        currentQueue = MainMenuView.this.menuAnimator.createQueue();
                    } else {
                        resetBottomState();
                        currentQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                    }

                    Queue partnerFrameQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.FRAME_PARTNER,
                            null,
                            ScreenTransitions.this::onPartnerFrameShown);

                    MainMenuView.this.animationQueueManager.enqueue(partnerFrameQueue, currentQueue,
                            MainMenuView.this.animationHelper.showWorkTypes());
                } else {
                    // When the frame is not allowed, the view is attached directly, with no queue
                    // and no state change.
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView);
                }
            }
        }

        public final void refreshDraraRex() {
            MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);

            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressesView);

            // Opacity is restored only when an order flow is active and a fade has left the group
            // partly transparent.
            if (MainMenuView.this.menuAnimator.isOrderFlowActive()
                    && MainMenuView.this.tabsAndButtonView.getAdditionalGroup().getAlpha() < 1.0F) {
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setAlpha(1.0F);
            }

            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                // The containment check keeps the crew info view from being added to the container
                // twice.
                if (!isViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView)) {
                    replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                }
            } else {
                // Without available crews the container is emptied and collapsed rather than left
                // at its previous height.
                MainMenuView.this.draraRexViewContainer.removeAllViews();
                ViewAnimations.collapseHeight(MainMenuView.this.draraRexViewContainer);
            }

            if (MainMenuView.this.displayingType == OrderScreen.BUS_SELECTED
                    || MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                updateNothingSelected();
            }

            if (MainMenuView.this.displayingType == OrderScreen.AUCTION && MainMenuView.this.tabsAndButtonView != null) {
                MainMenuView.this.tabsAndButtonView.setFooterButtonState(MainMenuView.this.hasFocus);
            }

            MainMenuView.this.crewTypeView.getTopDivider().setVisibility(View.VISIBLE);

            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.setRouteVisibility(OrderFacade.getInstance().isSaveRouteEnabled());
            }

            // The flag is raised before showAlert, so the alert runs with the types marked for
            // update.
            MainMenuView.this.crewTypeView.setNeedToUpdateTypes(true);
            MainMenuView.this.crewTypeView.showAlert();
        }

        public final void showInvoiceAmount() {
            resetPanelState();
            clearPanelState();

            Queue fadeQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);

            // Builds and enqueues the transition on every call; this screen has no containment
            // check.
            Queue invoiceQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.INVOICE_AMOUNT,
                    () -> prepareShowAnimation(),
                    ScreenTransitions.this::showAllViews);

            MainMenuView.this.animationQueueManager.enqueue(invoiceQueue, fadeQueue,
                    MainMenuView.this.firstPanel.showInvoiceAmount());
        }

        /**
         * This method moves the tariff and crew panels back for the current menu state when
         * leaving a screen.
         */
        public final void restoreDraraRexView() {
            // The panel rearrangement happens only when the animator has multiple flags.
            // prepareNavigation and the reset below run in every case.
            if (MainMenuView.this.menuAnimator.hasMultipleFlags()) {
                if (MainMenuView.this.displayingType == OrderScreen.ADDING_COMMENT
                        || MainMenuView.this.displayingType == OrderScreen.ADDING_PHONE) {
                    ViewAnimations.collapseHeight(MainMenuView.this.crewTypeView);

                    MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
                } else if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                    // INVISIBLE keeps the tariff view's space in the layout while the crew panel
                    // collapses.
                    MainMenuView.this.crewTypeView.setVisibility(View.INVISIBLE);

                    ViewAnimations.collapseHeight(MainMenuView.this.draraRexViewContainer);
                } else if (MainMenuView.this.displayingType != OrderScreen.COMBINED_INFO) {
                    MainMenuView.this.crewTypeView.setVisibility(View.INVISIBLE);

                    replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                }
                ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
            }
            prepareNavigation();

            // The invoice screen collapses both panels and puts the tariff view back into the
            // crew-types container. The guard keeps it from being added there twice.
            if (MainMenuView.this.displayingType == OrderScreen.INVOICE_AMOUNT) {
                ViewAnimations.collapseHeight(MainMenuView.this.requestAmountView);
                ViewAnimations.collapseHeight(MainMenuView.this.crewTypeView);

                if (!isViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView)) {
                    replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                }
            }
            resetMenuViews();

            // This runs after resetMenuViews so the content container's height fits the reset
            // views, whether or not the animator has multiple flags.
            if (MainMenuView.this.displayingType == OrderScreen.ADDING_COMMENT
                    || MainMenuView.this.displayingType == OrderScreen.ADDING_PHONE) {
                ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
            }
            if (MainMenuView.this.displayingType == OrderScreen.COMBINED_INFO) {
                MainMenuView.this.combinedOrderInfoView.setVisibility(View.GONE);
            }
        }

        public final void showDraraRexView() {
            MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);

            MainMenuView.this.crewTypeView.showAlert();
        }

        /**
         * This method places the tariff view for the current state, or empties its container when
         * the animator lacks multiple flags.
         */
        public final void attachDraraRexView() {
            if (MainMenuView.this.menuAnimator.hasMultipleFlags()) {
                // post() runs showDraraRexView on a later turn of the UI thread, after the branch
                // below has already resized or re-parented the tariff view. So the view turns
                // visible and raises its alert only once those layout changes are in place.
                MainMenuView.this.crewTypeView.post(() -> showDraraRexView());

                if (MainMenuView.this.displayingType == OrderScreen.ADDING_COMMENT
                        || MainMenuView.this.displayingType == OrderScreen.ADDING_PHONE) {
                    ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
                } else if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                    MainMenuView.this.tabsAndButtonView.setBottomSeparatorVisible(false);

                    replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                } else if (MainMenuView.this.displayingType == OrderScreen.COMBINED_INFO) {
                    // Both guards avoid adding a view that is already a child of its container.
                    if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                        replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                    }

                    MainMenuView.this.crewTypeView.setVisibility(View.INVISIBLE);

                    if (!isViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView)) {
                        replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                    }
                }
            } else {
                // Without multiple flags, the crew-types container is emptied instead.
                clearGroupById(R.id.crew_types_view_container);
            }
        }

        public final void showPreScreenView() {
            prepareNavigation();

            // Alpha is reset before showing, so a view left faded out by an earlier transition
            // appears fully opaque.
            MainMenuView.this.preScreenView.setAlpha(1.0f);
            MainMenuView.this.preScreenView.setVisibility(View.VISIBLE);
        }

        /**
         * This method ends the pre-screen transition by laying out the pre-screen and releasing
         * the transition runner.
         */
        public final void finishPreScreenTransition() {
            MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            // The pre-screen view is attached and the other containers are cleared before the
            // heights are re-wrapped, so the wrap measures the final content.
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.preScreenView);

            clearGroupById(R.id.crew_types_view_container);
            clearGroupById(R.id.bottom_view_container);
            ViewAnimations.wrapContentHeight(MainMenuView.this.requestAmountView);
            ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
            ViewAnimations.wrapContentHeight(MainMenuView.this.topViewContainer);

            MainMenuView.this.bonusView.setAlpha(1.0f);
            MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);

            // The runner is completed last, after the drag state is PRE_SCREEN, so nothing it
            // triggers sees the half-built layout.
            MainMenuView.this.animationQueueManager.reset();
        }

        public final void hideOrderButton() {
            // GONE takes the button out of the layout, and later visibility checks on it choose
            // the fade path.
            MainMenuView.this.tabsAndButtonView.setVisibility(View.GONE);
        }

        public final void refreshOrderDetails() {
            // These views can be null, and the method then does nothing.
            if (MainMenuView.this.tabsAndButtonView != null) {
                MainMenuView.this.tabsAndButtonView.updateButtonLayout();
            }
        }

        public final void clickOrderButton(View view) {
            if (MainMenuView.this.tabsAndButtonView != null) {
                MainMenuView.this.tabsAndButtonView.performClick();
            }
        }

        public final void clearMainContainers() {
            clearGroupById(R.id.main_view_container);

            clearGroupById(R.id.crew_types_view_container);
        }

        public final void restoreOrderDetails() {
            // The separator shows only with crew sharing on, and the additional group also needs
            // an active order flow. resetMenuViews runs in every case.
            if (OrderFacade.getInstance().isCrewSharingOn()) {
                MainMenuView.this.tabsAndButtonView.showBottomSeparator();

                if (MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                    MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            resetMenuViews();
        }

        public final void hideCrewInfoAndShowAdditional() {
            MainMenuView.this.crewTypeView.setVisibility(View.GONE);

            if (MainMenuView.this.menuAnimator.isOrderFlowActive() &&
                    (MainMenuView.this.displayingType == OrderScreen.ADDING_COMMENT
                            || MainMenuView.this.displayingType == OrderScreen.ADDING_PHONE
                            || MainMenuView.this.displayingType == OrderScreen.CODE_INPUT
                            || MainMenuView.this.displayingType == OrderScreen.BONUS_SELECT)) {
                // The group is set to zero height first and only then made visible, so it appears
                // collapsed rather than at full size.
                ViewAnimations.collapseHeight(MainMenuView.this.tabsAndButtonView.getAdditionalGroup());
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
            resetMenuViews();
            if (MainMenuView.this.displayingType == OrderScreen.COMBINED_INFO) {
                // At alpha 0 the details view keeps its place in the layout but is not seen.
                MainMenuView.this.tabsAndButtonView.setAlpha(0.0f);
            } else if (MainMenuView.this.displayingType == OrderScreen.SELECTING_REQUIREMENTS) {
                // Collapsing before making the group visible keeps it from appearing at full
                // height for a frame. It then starts at zero height, ready for the expand in
                // restoreBottomViews.
                ViewAnimations.collapseHeight(MainMenuView.this.tabsAndButtonView.getAdditionalGroup());
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
            }
        }

        public final void restoreBottomViews() {
            if (MainMenuView.this.menuAnimator.isOrderFlowActive()
                    && (MainMenuView.this.displayingType == OrderScreen.ADDING_COMMENT
                            || MainMenuView.this.displayingType == OrderScreen.ADDING_PHONE)) {
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
            if (MainMenuView.this.displayingType == OrderScreen.COMBINED_INFO) {
                if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                    replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                }
            }
            if (MainMenuView.this.menuAnimator.isOrderFlowActive()
                    && MainMenuView.this.displayingType == OrderScreen.SELECTING_REQUIREMENTS) {
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setAlpha(1.0f);
                // The target height comes from a dimen resource in pixels, and the int cast drops
                // the fraction: 47.6 becomes 47. The group was collapsed to zero height earlier,
                // so this grows it from nothing to about the height of its buttons.
                ViewAnimations.setHeight(MainMenuView.this.tabsAndButtonView.getAdditionalGroup(),
                        (int) MainMenuView.this.getContext().getResources()
                                .getDimension(R.dimen.additional_buttons_approximate_height));
            }
        }

        public final void showDralaRix() {
            // The guard skips the transition when sharing is already on display or the details
            // view does not exist yet, so repeated calls do not restart the animation.
            if (isDralaRixAvailable() && MainMenuView.this.tabsAndButtonView != null
                    && MainMenuView.this.tabsAndButtonView.getCurrentDisplayingType() != OrderState.VEHICLE_SHARING) {
                resetTransitionState();
                hideAddressViews();
                prepareNavigation();

                Queue nextQueue = MainMenuView.this.menuAnimator.buildFadeQueue(false, null);
                Queue sharingQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.VEHICLE_SHARING,
                        () -> onDralaRixShown(),
                        () -> onDralaRixHidden()
                );
                // The queue for the target state goes first and the queue for leaving the current
                // screen goes second, the same order as every other caller. The static action is
                // built from this view's ScreenTransitions.
                MainMenuView.this.animationQueueManager.enqueue(sharingQueue, nextQueue,
                        MainMenuView.this.firstPanel.showMapPanels());
            }
        }

        public final void showRouteSelection() {
            // Coming from the stops list, the selection panels and panel state stay as they are
            // and the running queue is reused. The route panel then replaces the stops list
            // without fading the whole menu.
            if (MainMenuView.this.displayingType != OrderScreen.SHOW_STOPS_LIST) {
                hideSelectionPanels();
            }
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();

            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.stopsMenuView)) {
                if (isRouteSelectionAvailable()) {
                    if (MainMenuView.this.displayingType != OrderScreen.SHOW_STOPS_LIST) {
                        resetPanelState();
                    }

                    Queue routesQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.SELECTING_ROUTE,
                            () -> showRoutesPanel(),
                            () -> hideRoutesPanel()
                    );
                    Queue nextQueue;
                    if (MainMenuView.this.displayingType == OrderScreen.SHOW_STOPS_LIST) {
                        nextQueue = MainMenuView.this.menuAnimator.createQueue();
                    } else {
                        nextQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, () -> onRouteFadeFinished());
                    }
                    MainMenuView.this.animationQueueManager.enqueue(routesQueue, nextQueue,
                            MainMenuView.this.firstPanel.showRoute());
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewGroupDetailPager);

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
            resetTransitionState();

            ViewAnimations.collapseHeight(MainMenuView.this.draraRexViewContainer);

            prepareNavigation();
            clearInputFocus();

            Queue nextQueue;
            // This mirrors showRouteSelection: switching from the route panel keeps the current
            // queue and panel state, and any other screen resets the panel and fades.
            if (MainMenuView.this.displayingType == OrderScreen.SELECTING_ROUTE) {
                nextQueue = MainMenuView.this.menuAnimator.createQueue();
            } else {
                nextQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
            }
            if (MainMenuView.this.displayingType != OrderScreen.SELECTING_ROUTE) {
                resetPanelState();
            }
            Queue stopsQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.SHOW_STOPS_LIST,
                    () -> showStopsPanel(),
                    () -> hideStopsPanel()
            );
            MainMenuView.this.animationQueueManager.enqueue(stopsQueue, nextQueue,
                    MainMenuView.this.firstPanel.showStopsList());
        }

        public final void showCrewSelection() {
            resetTransitionState();

            prepareNavigation();

            // The filter flag is set before the listener is notified, so onBusesFiltered sees
            // filtering already on. Both steps run even when the crew transition below is skipped.
            MainMenuView.this.crewTypeView.setNeedToFilterBuses(true);

            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onBusesFiltered();
            }
            // The transition starts only if the tracking view is not already in the main
            // container, so a repeated call does not restart it.
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.trackListView)) {
                resetPanelState();

                ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
                MainMenuView.this.tabsAndButtonView.showBottomSeparator();

                Queue nextQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                // Only a show callback is given for this state.
                Queue crewQueue = MainMenuView.this.menuAnimator.buildQueue(
                        OrderScreen.SELECTING_CREW,
                        () -> showCrewPanel()
                );
                MainMenuView.this.animationQueueManager.enqueue(crewQueue, nextQueue,
                        MainMenuView.this.firstPanel.showSelectCrew());
            }
        }

        public final void showSidePanelScreen(OrderScreen targetState, View sidePanel) {
            resetTransitionState();
            prepareNavigation();

            // The side panel is handed over before the attachment check, so an already attached
            // bonus panel still switches to the new content.
            MainMenuView.this.requirementAdditionalView.setRequirementView(sidePanel);

            // There are three outcomes. With crew sharing on, the screen animates in together with
            // the order details. With the pre-order template on during an order flow, the current
            // queue is reused. Otherwise nothing happens. If the panel is not ready, the bonus
            // panel is attached directly without animation.
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.bonusView)) {
                if (isPanelReadyHelper()) {
                    if (OrderFacade.getInstance().isCrewSharingOn()) {
                        ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);

                        Queue nextQueue = MainMenuView.this.menuAnimator.buildQueue(targetState,
                                () -> showOrderDetails(),
                                () -> hideOrderDetails()
                        );
                        Queue bonusQueue;
                        // A visible order button means the current queue keeps running. Otherwise
                        // the panel state is reset and the whole menu fades out.
                        if (MainMenuView.this.tabsAndButtonView.getVisibility() == View.VISIBLE) {
                            bonusQueue = MainMenuView.this.menuAnimator.createQueue();
                        } else {
                            resetPanelState();

                            bonusQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                        }
                        MainMenuView.this.animationQueueManager.enqueue(nextQueue, bonusQueue,
                                MainMenuView.this.firstPanel.showBonus());
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()
                            && MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                        Queue nextQueue = MainMenuView.this.menuAnimator.createQueue();

                        Queue screenQueue = MainMenuView.this.menuAnimator.buildQueue(targetState,
                                () -> resetMenuViews(),
                                () -> hideAddressPanel()
                        );
                        MainMenuView.this.animationQueueManager.enqueue(screenQueue, nextQueue,
                                MainMenuView.this.firstPanel.showBonus());
                    }
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.bonusView);
                }
            }
        }

        public final void showAdditionalScreen(OrderScreen targetState, View sidePanel) {
            resetTransitionState();
            prepareNavigation();

            // The side menu whose presence is checked depends on the side-menu state: the bonus
            // view for BONUS_SELECT, the address panel for every other state.
            BaseCustomView requiredSideMenu = MainMenuView.this.displayingType == OrderScreen.BONUS_SELECT
                    ? MainMenuView.this.bonusView
                    : MainMenuView.this.promoCodeView;
            if (!isViewInGroupById(R.id.main_view_container, requiredSideMenu)) {
                if (isPanelReadyCheck()) {
                    if (OrderFacade.getInstance().isCrewSharingOn()) {
                        ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
                        if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                            // The additional buttons are hidden before the details view joins the
                            // bottom bar, so it arrives without them.
                            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);

                            replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                        }
                        Queue nextQueue = MainMenuView.this.menuAnimator.buildQueue(targetState,
                                () -> resetDraraRex(),
                                () -> restoreMainScreen()
                        );
                        // Here a hidden order button means the panel state is reset and the
                        // current queue continues. A visible button means the whole menu fades.
                        // showSidePanelScreen uses the opposite test, so keep each method's own
                        // rule when editing either one.
                        if (MainMenuView.this.tabsAndButtonView.getVisibility() != View.VISIBLE) {
                            resetPanelState();
                        }
                        Queue rulesQueue;
                        if (MainMenuView.this.tabsAndButtonView.getVisibility() != View.VISIBLE) {
                            rulesQueue = MainMenuView.this.menuAnimator.createQueue();
                        } else {
                            rulesQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                        }
                        MainMenuView.this.animationQueueManager.enqueue(nextQueue, rulesQueue,
                                MainMenuView.this.firstPanel.showView(sidePanel));
                    } else if (OrderFacade.getInstance().isPreOrderTemplateOn()
                            && MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                        if (MainMenuView.this.tabsAndButtonView.getVisibility() != View.VISIBLE) {
                            resetPanelState();
                        }
                        if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
                            replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                        }
                        Queue rulesQueue;
                        if (MainMenuView.this.tabsAndButtonView.getVisibility() != View.VISIBLE) {
                            rulesQueue = MainMenuView.this.menuAnimator.createQueue();
                        } else {
                            rulesQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                        }
                        Queue nextQueue = MainMenuView.this.menuAnimator.buildQueue(targetState,
                                () -> resetMenuViews(),
                                () -> showContent()
                        );
                        MainMenuView.this.animationQueueManager.enqueue(nextQueue, rulesQueue,
                                MainMenuView.this.firstPanel.showView(sidePanel));
                    }
                } else {
                    // Without the animation, the side panel passed in is attached, not the menu
                    // chosen above.
                    replaceViewInGroupById(R.id.main_view_container, sidePanel);
                }
            }
        }

        public final void showPartnerScreen() {
            resetTransitionState();

            hideSelectionPanels();

            // The work mode is set before the attachment check, so it changes even when the view
            // is already shown.
            MainMenuView.this.crewWebView.setWorkMode(CrewWebView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView)) {
                if (isPartnerAnimationEnabled()) {
                    Queue nextQueue;
                    // From the idle or address-picking screens the panel is reset and the menu
                    // fades. From any other screen the current queue continues.
                    if (MainMenuView.this.displayingType != OrderScreen.NOTHING_SELECTED
                            && MainMenuView.this.displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        nextQueue = MainMenuView.this.menuAnimator.createQueue();
                    } else {
                        resetPanelState();
                        nextQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                    }
                    Queue crewQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.PARTNER,
                            () -> hideBottomIfNotAvailable(),
                            () -> restoreBottomSeparator()
                    );
                    MainMenuView.this.animationQueueManager.enqueue(crewQueue, nextQueue,
                            MainMenuView.this.firstPanel.showView(MainMenuView.this.crewWebView));
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView);
                }
            }
        }

        public final void showOfferScreen() {
            resetTransitionState();

            hideSelectionPanels();

            MainMenuView.this.crewWebView.setWorkMode(CrewWebView.WorkMode.OFFER_SITE);
            // The offer site does not depend on a crew type, so any earlier selection is cleared.
            MainMenuView.this.crewWebView.setCrewType(null);
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView)) {
                if (MainMenuView.this.isAnimationEnabled) {
                    Queue nextQueue;
                    // Unlike the partner screen, only NOTHING_SELECTED triggers the reset and fade
                    // here.
                    if (MainMenuView.this.displayingType == OrderScreen.NOTHING_SELECTED) {
                        resetPanelState();

                        nextQueue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                    } else {
                        nextQueue = MainMenuView.this.menuAnimator.createQueue();
                    }
                    // No show callback is given, only one for hiding.
                    Queue orderQueue = MainMenuView.this.menuAnimator.buildQueue(OrderScreen.OFFER,
                            null,
                            () -> hideDraraRexAndBottom()
                    );
                    MainMenuView.this.animationQueueManager.enqueue(orderQueue, nextQueue,
                            MainMenuView.this.firstPanel.showView(MainMenuView.this.crewWebView));
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewWebView);
                }
            }
        }

        // Steps of the transition queues above: each runs at its point of an animation.
        public final void onCollapseFinished() {
            MainMenuView.this.animationRunning = false;
        }

        public final void showArrivalSuggestions() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.comboAddressesView);
        }

        public final void hideArrivalSuggestions() {
            clearGroupById(R.id.top_view_container);
        }

        public final void prepareDraraRex() {
            ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
        }

        public final void showSelectingRequirements() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressSearchView);
        }

        public final void showCrewPage() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewGroupDetailPager);
        }

        public final void hideDraraRex() {
            MainMenuView.this.crewTypeView.setVisibility(View.GONE);
        }

        public final void restoreDraraRex() {
            MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
        }

        public final void showDraraRexIfAvailable() {
            if (MainMenuView.this.menuAnimator.isCrewAvailable()) {
                restoreDraraRex();
            }
        }

        public final void hideDraraRexAndBottom() {
            hideDraraRex();
            clearGroupById(R.id.bottom_view_container);
        }

        public final void showPreviewGroup() {
            MainMenuView.this.preScreenView.setVisibility(View.VISIBLE);
        }

        public final void resetToPreScreen() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.preScreenView);
        }

        public final void hideDepartureView() {
            clearGroupById(R.id.crew_types_view_container);
        }

        public final void refreshAdditional() {
            MainMenuView.this.tabsAndButtonView.showAlert();
        }

        public final void clickAddressView(View view) {
            MainMenuView.this.showAllAddressEditing();
        }

        public final void onEntranceShown() {
            MainMenuView.this.orderEntranceView.showAlert();
        }

        public final void refreshCombined() {
            MainMenuView.this.combinedOrderInfoView.showAlert();
        }

        public final void onCombinedInfoStart() {
            MainMenuView.this.isCombinedOrderShown = true;
        }

        public final void hideMainView() {
            clearGroupById(R.id.main_view_container);
        }

        public final void retryShowAuction() {
            showAuction();
        }

        public final void showBusesMenu() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.stopsMenuView);
        }

        public final void onPartnerFrameShown() {
            MainMenuView.this.framePartnerSelected = true;
        }

        public final void showAllViews() {
            MainMenuView.this.mainViewContainer.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
        }

        public final void onDralaRixShown() {
            MainMenuView.this.isDraraRexShown = true;
        }

        public final void onDralaRixHidden() {
            MainMenuView.this.isDraraRexShown = false;
        }

        public final void showRoutesPanel() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.stopsMenuView);
        }

        public final void hideRoutesPanel() {
            clearGroupById(R.id.crew_types_view_container);
        }

        public final void onRouteFadeFinished() {
            ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
        }

        public final void updateScrollState(boolean dragging, boolean scrolling) {
            MainMenuView.this.onScrollStateChanged2(dragging, scrolling);
        }

        public final void showStopsPanel() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.stopsMenuView);
        }

        public final void hideStopsPanel() {
            clearGroupById(R.id.crew_types_view_container);
        }

        public final void showCrewPanel() {
            replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.selectCrewListView);
        }

        public final void showOrderDetails() {
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
        }

        public final void hideOrderDetails() {
            clearGroupById(R.id.crew_types_view_container);
        }

        public final void hideAddressPanel() {
            clearGroupById(R.id.crew_types_view_container);
        }

        public final void showContent() {
            MainMenuView.this.mainViewContainer.setVisibility(View.VISIBLE);
        }

        public final void hideBottomIfNotAvailable() {
            if (!MainMenuView.this.isBottomPanelVisible) {
                clearGroupById(R.id.bottom_view_container);
            }
        }

        public final void restoreBottomSeparator() {
            MainMenuView.this.tabsAndButtonView.getBottomSeparator().setAlpha(1.0F);
        }
    }


    public ViewGroup containerForAlert;

    public float slideOffset;

    public boolean isDraraRexHidden;


    public final BehaviorSubject mainMenuEmptyPhonesSubject = BehaviorSubject.create();

    public boolean firstLayoutPending;




    public boolean restorePending;


    public float panelOffset;


    public MainMenuTabsView mainMenuTabsView;



    public OrderScreen currentScreen;

    public OrderScreen previousScreen;

    public OrderScreen nextScreen;


    public MenuSelectCrewTypeView selectCrewTypeView;

    // Steps run by the transition queues while switching between crew types, buses and the bottom panel.
    public class DraraRexTransitions {

        /**
         * The tabs are shown with the footer
         * enabled and the additional group is removed from layout before both containers are
         * restored.
         */
        public final void showTabsAndRestoreContainers() {
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setFooterButtonState(true);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));
        }

        /**
         * Collapsing gives the tabs their background, stops the tab animation, marks the menu to
         * use animation and hides the tariff button.
         */
        public final void collapseDraraRex() {
            MainMenuView.this.tabsAndButtonView.setPreScreenBackground(true);
            ViewAnimations.collapseHeight(findViewById(R.id.crew_types_view_container));
            ViewAnimations.stopAnimation(MainMenuView.this.tabsView);
            MainMenuView.this.setNeedToUseAnimation(true);
            MainMenuView.this.tabsAndButtonView.setAddTechVisible(false);
        }

        public final void refreshTransitionHelper() {
            MainMenuView.this.tabsAndButtonView.showAlert();
        }

        public final void prepareDraraRexAndBottom() {
            clearGroupById(R.id.crew_types_view_container);
            clearGroupById(R.id.bottom_view_container);
        }

        /**
         * INVISIBLE keeps the divider's space, so the crew type layout does not shift.
         */
        public final void hideCrewTypeTopDivider() {
            MainMenuView.this.crewTypeView.getTopDivider().setVisibility(View.INVISIBLE);
        }

        public final void showBuses() {
            // The routes flag is read once here so the track clearing and the map display mode
            // below use the same value. The stops check further down reads the flag again.
            boolean routesEnabled = RoutesState.getInstance().isEnabled();
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
            ViewAnimations.stopAnimation(MainMenuView.this.allMenuContainer);
            // The menu state is refreshed early only when leaving crew type selection. It is
            // refreshed again unconditionally once the views are attached and visible.
            if (MainMenuView.this.displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                refreshMenuState();
            }
            prepareBusesMode();
            if (!isViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView)) {
                replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
            }
            if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                // The additional group is hidden before the tabs view is attached for buses.
                MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
                replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
            }
            MainMenuView.this.topViewContainer.setVisibility(View.GONE);
            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onMenuReset();
            }
            // The uncreated order is always reset, but its track is cleared only when routes are
            // disabled. With routes enabled, the track survives the switch to buses.
            OrderFacade.getInstance().resetUncreatedOrder();
            if (!routesEnabled) {
                OrderFacade.getInstance().clearUncreatedTrack();
            }
            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.onMenuReset();
                MainMenuView.this.listener.setOrderCreateMode(false);
                // With routes enabled the map shows stops, buses and addresses. Otherwise it shows
                // crews on the main screen.
                if (routesEnabled) {
                    MainMenuView.this.listener.onMarkersDisplayTypeChanged(MapDisplayMode.STOPS_BUSES_ADDRESSES);
                } else {
                    MainMenuView.this.listener.onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
                }
            }
            // Only made visible if it is not already visible, so an already
            // shown view is left untouched.
            if (MainMenuView.this.crewTypeView.getVisibility() != View.VISIBLE) {
                MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
            }
            ViewAnimations.stopAnimation(MainMenuView.this.draraRexViewContainer);
            ViewAnimations.stopAnimation(MainMenuView.this.crewTypeView);
            refreshMenuState();
            // Stops are shown and the camera is moved only when the map is initialized, routes are
            // enabled at this point and a listener is present.
            if (isMapInitialized() && RoutesState.getInstance().isEnabled()
                    && MainMenuView.this.listener != null) {
                MainMenuView.this.listener.showStops();
                MainMenuView.this.listener.updateStopsCamera();
            }
            // The buses flag is set before the BUS selection is reported, so it is already true
            // when the listener is told.
            setBusesShown(true);
            if (MainMenuView.this.listener != null) {
                MainMenuView.this.listener.setCrewTypeSelection(DraraRexSwitch.Selection.BUS);
            }
        }

        /**
         * Unlike GONE, INVISIBLE keeps the views' layout space while they
         * are hidden.
         */
        public final void hideTabsAndMenu() {
            MainMenuView.this.tabsAndButtonView.setVisibility(View.INVISIBLE);
            MainMenuView.this.addressSearchView.setVisibility(View.INVISIBLE);
            ViewAnimations.collapseHeight(findViewById(R.id.main_view_container));
        }

        /**
         * Running animations are stopped before alpha and visibility are forced, so every panel
         * ends fully opaque and visible whatever point a fade had reached.
         */
        public final void showAllPanels() {
            ViewAnimations.wrapContentHeight(findViewById(R.id.bottom_view_container));
            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));
            ViewAnimations.stopAnimation(MainMenuView.this.tabsView);
            ViewAnimations.stopAnimation(MainMenuView.this.mainViewContainer);
            MainMenuView.this.tabsAndButtonView.setAlpha(1.0F);
            MainMenuView.this.addressSearchView.setAlpha(1.0F);
            MainMenuView.this.crewTypeView.setAlpha(1.0F);
            MainMenuView.this.addressesView.setAlpha(1.0F);
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.addressSearchView.setVisibility(View.VISIBLE);
            MainMenuView.this.crewTypeView.setVisibility(View.VISIBLE);
            MainMenuView.this.addressesView.setVisibility(View.VISIBLE);
            MainMenuView.this.combinedOrderInfoView.setVisibility(View.VISIBLE);
        }

        public final void resetDraraRexAndBottom() {
            clearGroupById(R.id.crew_types_view_container);
            clearGroupById(R.id.bottom_view_container);
        }

        /**
         * Crew types shrink only when the order allows collapsing. Otherwise the container and the
         * tab animation are left as they are.
         */
        public final void shrinkDraraRexIfNeeded() {
            if (OrderFacade.getInstance().isDraraRexCollapsible()) {
                ViewAnimations.collapseHeight(findViewById(R.id.crew_types_view_container));
                ViewAnimations.stopAnimation(MainMenuView.this.tabsView);
            }
        }

        public final void expandDraraRexAndBottom() {
            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));
            ViewAnimations.wrapContentHeight(findViewById(R.id.bottom_view_container));
        }

        /**
         * The bottom container keeps its content while an order is in progress.
         */
        public final void clearBottomIfNoOrder() {
            if (!MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                clearGroupById(R.id.bottom_view_container);
            }
        }

        public final void showTabsWithSeparator() {
            MainMenuView.this.tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));
            if (MainMenuView.this.menuAnimator.isOrderFlowActive()) {
                // The tabs are attached to the bottom container only with an order in progress and
                // only if they are not already there. The additional group is hidden in every
                // case.
                if (!isViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView)) {
                    replaceViewInGroupById(R.id.bottom_view_container, MainMenuView.this.tabsAndButtonView);
                }
            }
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * The tabs are reset and the footer enabled before the reset is finished.
         */
        public final void resetTabsAndState() {
            MainMenuView.this.tabsAndButtonView.updateTabs();
            MainMenuView.this.tabsAndButtonView.setFooterButtonState(true);
            finishTabsReset();
        }
    }

    // Opens the special transport screens and holds the steps their transition queues run.
    public class JaldaToTransitions {

        public JaldaToTransitions() {}

        /**
         * The main container is switched to special transport before the adding step is finished.
         */
        public final void onAddingJaldaTo() {
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
            finishAddingJaldaTo();
        }

        /**
         * After the panel is added, the additional button and its group are hidden. They are shown
         * again only when available transport is selected.
         */
        public final void afterAddingJaldaTo() {
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility((false) ? View.VISIBLE : View.GONE);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
        }

        public final void beforeSelectingWorkTime() {
            MainMenuView.this.tabsAndButtonView.updateTabs();
        }

        public final void onSelectingWorkTime() {
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
        }

        public final void afterSelectingWorkTime() {
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility((false) ? View.VISIBLE : View.GONE);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
        }

        public final void beforeSelectingAvailableTransport() {
            // The group is prepared for a fade-in before it becomes visible.
            ViewAnimations.prepareFadeIn(MainMenuView.this.tabsAndButtonView.getAdditionalGroup());
            ViewAnimations.stopAnimation(MainMenuView.this.mainViewContainer);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        public final void onSelectingAvailableTransport() {
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility((true) ? View.VISIBLE : View.GONE);
            // Alpha is forced to 1 so the group is fully opaque here, whatever the fade reached.
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setAlpha(1.0F);
            // The footer stays disabled while transport is being picked. onAddingEntrance,
            // onSelectingJaldaToOptions and the crew types transitions enable it again.
            MainMenuView.this.tabsAndButtonView.setFooterButtonState(false);
        }

        public final void onAddingEntrance() {
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setFooterButtonState(true);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));
        }

        public final void showJaldaToAttrs() {
            // Running transitions are stopped and the menu state refreshed before the attachment
            // check, so the check sees the settled state.
            stopRunningTransitions();
            refreshMenuState();
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.jaldaToAttrsView)) {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.jaldaToAttrsView);
                // The drag animator is anchored at the top and targeted at the root layout only on
                // first attach. A repeated call leaves the current drag position alone.
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.allMenuContainer);
            }
        }

        public final void showWorkTimeSelection() {
            stopRunningTransitions();
            refreshMenuState();
            // The queued transition runs only when the time view is not yet attached and animation
            // is wanted for work time.
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.setTimeView)
                    && shouldAnimateWorkTime()) {
                stopRunningTransitions();
                refreshMenuState();
                MainMenuView.this.setTimeView.setListener(MainMenuView.this);
                Queue queue = MainMenuView.this.menuAnimator.buildFadeQueue(false, null);
                JaldaToTransitions transitions = this;
                // The before step resets the tabs, the on step shows the main container for work
                // time, and the after step hides the additional button and group.
                Queue queue1 = MainMenuView.this.menuAnimator
                        .buildQueue(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                                () -> transitions.beforeSelectingWorkTime(),
                                () -> transitions.onSelectingWorkTime(),
                                () -> transitions.afterSelectingWorkTime());
                // The queue for the target state is passed first and the exit queue of the current
                // state second, together with the work time action.
                MainMenuView.this.animationQueueManager.enqueue(queue1, queue,
                        MainMenuView.this.animationHelper.showTime());
            }
        }

        public final void showWorkTypes() {
            stopRunningTransitions();
            refreshMenuState();
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.workTypesListView)) {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.workTypesListView);
                // As with the attributes view, the drag anchor is reset only when the list is
                // newly attached.
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.allMenuContainer);
            }
        }

        public final void showAvailableJaldaTo() {
            stopRunningTransitions();
            refreshMenuState();
            // The listener is bound before the attachment check, so it is bound again even when
            // the list is already attached.
            MainMenuView.this.jaldaToListView.setListener(MainMenuView.this);
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.jaldaToListView)) {
                // Without animation, the list is attached directly and both the exit and state
                // queues are skipped.
                if (shouldAnimateAvailableTransport()) {
                    Queue queue = MainMenuView.this.menuAnimator.buildFadeQueue(false, null);
                    JaldaToTransitions transitions = this;
                    Queue queue1 = MainMenuView.this.menuAnimator
                            .buildQueue(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                                    () -> transitions.beforeSelectingAvailableTransport(),
                                    () -> transitions.onSelectingAvailableTransport());
                    MainMenuView.this.animationQueueManager.enqueue(queue1, queue,
                            MainMenuView.this.animationHelper.showJaldaTo());
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.jaldaToListView);
                }
            }
        }

        public final void showOrderEntrance() {
            stopRunningTransitions();
            refreshMenuState();
            // The listener is bound on every call, even when the entrance view is already
            // attached.
            MainMenuView.this.orderEntranceView.setListener(MainMenuView.this);
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.orderEntranceView)
                    && shouldAnimateEntrance()) {
                // Entering the entrance screen always starts from a reset. The order state is
                // cleared and the reset queue takes the place of the current screen's exit queue.
                MainMenuView.this.resetOrderState();
                Queue queue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                JaldaToTransitions transitions = this;
                Queue queue1 = MainMenuView.this.menuAnimator
                        .buildQueue(OrderScreen.ADDING_ENTRANCE, null, () -> transitions.onAddingEntrance());
                MainMenuView.this.animationQueueManager.enqueue(queue1, queue,
                        MainMenuView.this.firstPanel.showView(MainMenuView.this.orderEntranceView));
            }
        }

        public final void showRequirements() {
            stopRunningTransitions();
            refreshMenuState();
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.requirementsView)) {
                // The requirements view is activated before it is attached, and deactivated again
                // when the options screen opens.
                if (MainMenuView.this.requirementsView != null) {
                    MainMenuView.this.requirementsView.setActive(true);
                }
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.requirementsView);
                // The drag anchor and target change only when the requirements view is newly
                // attached.
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.allMenuContainer);
            }
        }

        public final void showComment() {
            stopRunningTransitions();
            refreshMenuState();
            // The same chosen view is used for both the attachment check and the attach, so the
            // check matches what is shown.
            View view = selectCommentView();
            if (!isViewInGroupById(R.id.main_view_container, view)) {
                replaceViewInGroupById(R.id.main_view_container, view);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.allMenuContainer);
            }
        }

        public final void showJaldaToOptions() {
            stopRunningTransitions();
            refreshMenuState();
            if (!isViewInGroupById(R.id.main_view_container, getBundleRequestView())) {
                // The requirements view is deactivated while the options screen is opened, and
                // showRequirements activates it again. It is null-checked in every place it is
                // used.
                if (MainMenuView.this.requirementsView != null) {
                    MainMenuView.this.requirementsView.setActive(false);
                }
                if (!isOptionsShown() && shouldAnimateOptions()) {
                    // The flag is set before the queue is built. A repeated call while the
                    // transition is still pending therefore takes the direct-attach branch instead
                    // of enqueueing a second transition.
                    MainMenuView.this.isRequirementsShown = true;
                    Queue queue;
                    // Past the address screens, the options screen is entered through the exit
                    // queue of the current screen. From no selection or an address screen, the
                    // order state is reset first and the reset queue is used instead.
                    if (MainMenuView.this.displayingType != OrderScreen.NOTHING_SELECTED
                            && MainMenuView.this.displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        queue = MainMenuView.this.menuAnimator.buildFadeQueue(false, null);
                    } else {
                        MainMenuView.this.resetOrderState();
                        queue = MainMenuView.this.menuAnimator.buildFadeQueue(true, null);
                    }
                    JaldaToTransitions transitions = this;
                    Queue queue1 = MainMenuView.this.menuAnimator
                            .buildQueue(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null,
                                    () -> transitions.onSelectingJaldaToOptions());
                    MainMenuView.this.animationQueueManager.enqueue(queue1, queue,
                            MainMenuView.this.firstPanel.showOptions());
                } else {
                    if (MainMenuView.this.requirementsView != null) {
                        MainMenuView.this.requirementsView.setActive(false);
                    }
                    replaceViewInGroupById(R.id.main_view_container, getBundleRequestView());
                    // After a direct attach, the menu is marked to use animation again.
                    MainMenuView.this.setNeedToUseAnimation(true);
                }
            }
        }

        public final void showJaldaToPanel() {
            stopRunningTransitions();
            refreshMenuState();
            // The listener is bound on every call, including when the panel is already attached.
            MainMenuView.this.jaldaToPanel.setListener(MainMenuView.this);
            if (!isViewInGroupById(R.id.main_view_container, MainMenuView.this.jaldaToPanel)) {
                // Without animation, the panel is attached directly. With animation, it enters
                // through the exit queue of the current screen and the before, on and after steps.
                if (shouldAnimateJaldaToPanel()) {
                    Queue queue = MainMenuView.this.menuAnimator.buildFadeQueue(false, null);
                    JaldaToTransitions transitions = this;
                    Queue queue1 = MainMenuView.this.menuAnimator
                            .buildQueue(OrderScreen.ADDING_SPECIAL_TRANSPORT,
                                    () -> transitions.beforeAddingJaldaTo(),
                                    () -> transitions.onAddingJaldaTo(),
                                    () -> transitions.afterAddingJaldaTo());
                    MainMenuView.this.animationQueueManager.enqueue(queue1, queue,
                            MainMenuView.this.firstPanel.showView(MainMenuView.this.jaldaToPanel));
                } else {
                    replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.jaldaToPanel);
                }
            }
        }

        public final View selectCommentView() {
            // The comment screen setting picks CommentView. Otherwise the menu comment view is
            // used.
            if (AppSettings.getInstance().isCommentScreenEnabled()) {
                return MainMenuView.this.commentView;
            }
            return MainMenuView.this.commentView;
        }

        public final void onSelectingJaldaToOptions() {
            MainMenuView.this.tabsAndButtonView.setVisibility(View.VISIBLE);
            MainMenuView.this.tabsAndButtonView.setFooterButtonState(true);
            MainMenuView.this.tabsAndButtonView.getAdditionalGroup().setVisibility(View.GONE);
            ViewAnimations.wrapContentHeight(findViewById(R.id.main_view_container));
            ViewAnimations.wrapContentHeight(findViewById(R.id.crew_types_view_container));
        }

        public final void beforeAddingJaldaTo() {
            MainMenuView.this.tabsAndButtonView.updateTabs();
        }
    }

    public View indicatorView;


    public RoutesState routesState;




    /** Start actions of the transitions between the main menu screens. */
    public class MainScreenTransitions {

        public MainScreenTransitions() {}

        /**
         * Options screen. Dragging is switched off while it is shown.
         */
        public final ViewPropertyTween.AnimationEndAction showOptions() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, getBundleRequestView());
                // Panel screens pin the drag anchor to TOP_POSITION and then reselect the drag
                // target, because the view in main_view_container has just changed.
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                MainMenuView.this.setMainContainerDraggingState(false);
                // The options view reloads only when the reload flag is set. Otherwise it keeps
                // its previous content.
                if (accessOptionsNeedReload()) {
                    MainMenuView.this.jaldaToListView.reload();
                }
                MainMenuView.this.mainViewContainer.requestLayout();
                // The opening flag is cleared last, so it stays set until the options screen is
                // fully attached and configured.
                MainMenuView.this.isRequirementsShown = false;
            };
        }

        /**
         * This is the only transition here that turns combined-info mode and aggregators on.
         * Auction, invoice, stops list, main and addresses all turn them back off.
         */
        public final ViewPropertyTween.AnimationEndAction showCombinedInfo() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.combinedOrderInfoView);
                MainMenuView.this.displayingType = OrderScreen.COMBINED_INFO;
                MainMenuView.this.isCombinedOrderShown = true;
                accessSetShowAggregators(true);
                MainMenuView.this.combinedOrderInfoView.setActive(true);
                MainMenuView.this.combinedOrderInfoView.showAlert();
            };
        }

        /**
         * Bonus screen. The pager indicator is hidden, the screen open is reported to analytics,
         * dragging is switched off, and the opening flag is cleared last.
         */
        public final ViewPropertyTween.AnimationEndAction showBonus() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.bonusView);
                MainMenuView.this.bonusView.onLayoutReady();
                MainMenuView.this.setIndicatorVisibility(View.GONE);
                AnalyticsManager.getInstance().logOrderScreen();
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                MainMenuView.this.setMainContainerDraggingState(false);
                MainMenuView.this.isBonusShown = false;
            };
        }

        /**
         * Generic start action for any view. It sets no displaying type, dragging state or opening
         * flag. It only attaches the view and rebinds dragging to it.
         */
        public final ViewPropertyTween.AnimationEndAction showView(View view) {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, view);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showComment() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.commentView);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showPhone() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.phoneToDialView);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showSelectCrew() {
            return () -> {
                // The work mode is set before the view is attached, so the list is already in the
                // right mode when it appears. Special-order mode selects SPECIAL_ORDERS and every
                // other case selects SIMPLE_ORDERS.
                MainMenuView.this.selectCrewListView.setWorkMode(accessSpecialOrderMode() ? SelectCrewListView.OrderMode.SPECIAL_ORDERS : SelectCrewListView.OrderMode.SIMPLE_ORDERS);
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.selectCrewListView);
                AnalyticsManager.getInstance().logEventWithBundle("on_main_select_crew_screen_open", new Bundle());
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showCrewDetails() {
            return () -> {
                // Preparation runs first because the detail view is read afterwards and may be
                // either the pager variant or another BaseCustomView.
                prepareCrewDetails();
                BaseCustomView detailView = MainMenuView.this.crewGroupDetailPager;
                replaceViewInGroupById(R.id.main_view_container, detailView);
                // The pager indicator is bound only when the detail view is a
                // CrewGroupDetailInfoPagerView.
                if (detailView instanceof CrewGroupDetailInfoPagerView) {
                    accessBindPagerIndicator();
                }
                // A panel collapsed to BOTTOM_POSITION stays there. Any other anchor moves to
                // MAIN_POSITION. The same rule is used by the main, addresses, stops list and
                // route screens.
                if (MainMenuView.this.dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }

        /**
         * Return to the main screen. Screen state is reset before the screen is prepared, so the
         * preparation works from the reset state.
         */
        public final ViewPropertyTween.AnimationEndAction showMainScreen() {
            return () -> {
                MainMenuView.this.screenTransitions.resetScreenState();
                prepareMainScreen();
                if (MainMenuView.this.dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                // Route, crew visibility and camera are updated only when a map view is present.
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.resetRoute();
                    MainMenuView.this.listener.setCrewsVisible(true);
                    MainMenuView.this.listener.updateCamera();
                }
                MainMenuView.this.isCombinedOrderShown = false;
                accessSetShowAggregators(false);
                // In the buses group the bottom and main containers keep their heights. Otherwise
                // both are wrapped to their content.
                if (!DraraRexManager.getInstance().isBusesGroup()) {
                    ViewAnimations.wrapContentHeight(MainMenuView.this.bottomViewContainer);
                    ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
                }
                // The drag animator is switched to MAIN_SCREEN before the relayout below is
                // posted.
                MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
                // Layout and invalidate are posted, so they run on a later pass after the height
                // changes above have been applied.
                MainMenuView.this.mainViewContainer.post(() -> {
                    MainMenuView.this.mainViewContainer.requestLayout();
                    MainMenuView.this.mainViewContainer.invalidate();
                });
                // Crew-type panel heights are wrapped only when the panel is not hidden in
                // settings.
                if (!AppSettings.getInstance().isDraraRexPanelHidden()) {
                    ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                    ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
                }
                MainMenuView.this.refreshDisplay();
                DraraRexManager.getInstance().setCrewTypeSelected(true);
                // The map mode is chosen in order. With nothing selected it becomes
                // MAIN_SCREEN_CREWS. In pre-screen mode it becomes PRE_SCREEN_CREWS. Otherwise the
                // current map mode is left unchanged.
                if (MainMenuView.this.isNothingSelectedWithOrder()) {
                    MainMenuView.this.listener.onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
                } else if (MainMenuView.this.isPreScreenMode()) {
                    MainMenuView.this.listener.onMarkersDisplayTypeChanged(MapDisplayMode.PRE_SCREEN_CREWS);
                }
            };
        }

        /**
         * Shows the crew pager at the given page. The page is selected only after the pager is
         * attached.
         */
        public final ViewPropertyTween.AnimationEndAction selectPage(OrderScreen type, int page) {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressSearchView);
                MainMenuView.this.addressSearchView.setSelectedPage(page);
                // Pre-screen mode is cleared and the pages refreshed once. A later call in the
                // same session skips the refresh.
                if (MainMenuView.this.isPreScreenMode()) {
                    MainMenuView.this.isPreScreenShown = false;
                    MainMenuView.this.addressSearchView.showAlert();
                }
                // The crew-types container is emptied and then wrapped to its content, so it
                // collapses while the pager is shown.
                clearGroupById(R.id.crew_types_view_container);
                ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                // Only SELECTING_REQUIREMENTS and SELECTING_PAYMENT_OPTIONS trigger a follow-up
                // selection. Any other type just shows the page.
                if (type == OrderScreen.SELECTING_REQUIREMENTS) {
                    accessSelectRequirements();
                } else if (type == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                    accessSelectPaymentOptions();
                }
            };
        }

        /**
         * Auction screen. It only attaches the view, records AUCTION as the displaying type and
         * turns off combined-info mode and aggregators. The drag anchor is not touched.
         */
        public final ViewPropertyTween.AnimationEndAction showAuction() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.auctionAmountView);
                MainMenuView.this.displayingType = OrderScreen.AUCTION;
                MainMenuView.this.isCombinedOrderShown = false;
                accessSetShowAggregators(false);
            };
        }

        /**
         * Everything here depends on the map view. Without a map nothing changes, and that
         * includes the crew-type selected flag.
         */
        public final ViewPropertyTween.AnimationEndAction showStopsBusesAddresses() {
            return () -> {
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.setCrewsVisible(false);
                    DraraRexManager.getInstance().setCrewTypeSelected(true);
                    MainMenuView.this.listener.onMarkersDisplayTypeChanged(MapDisplayMode.STOPS_BUSES_ADDRESSES);
                    ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                    ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
                }
            };
        }

        /**
         * Invoice screen. It follows the same pattern as the auction screen, with INVOICE_AMOUNT
         * as the displaying type.
         */
        public final ViewPropertyTween.AnimationEndAction showInvoiceAmount() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.requestAmountView);
                MainMenuView.this.displayingType = OrderScreen.INVOICE_AMOUNT;
                MainMenuView.this.isCombinedOrderShown = false;
                accessSetShowAggregators(false);
            };
        }

        /**
         * The load flag is cleared only after the route transport view is attached and dragging is
         * switched off.
         */
        public final ViewPropertyTween.AnimationEndAction showRouteTransport() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.stopsMenuView);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                MainMenuView.this.setMainContainerDraggingState(false);
                MainMenuView.this.setNeedToLoadRouteTransport(false);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showStopsList() {
            return () -> {
                // The route is read from the route view when the tween starts. It is handed to the
                // list before the list is attached.
                MainMenuView.this.stopsMenuView.setCurrentRoute(MainMenuView.this.stopsMenuView.getCurrentRoute());
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.stopsMenuView);
                MainMenuView.this.displayingType = OrderScreen.SHOW_STOPS_LIST;
                MainMenuView.this.isCombinedOrderShown = false;
                accessSetShowAggregators(false);
                // Only the anchor is adjusted here. The drag target is not reselected for the
                // stops list.
                if (MainMenuView.this.dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
            };
        }

        /**
         * Same as the stops-buses-addresses start action, except that the map display mode is left
         * unchanged. Without a map view nothing happens.
         */
        public final ViewPropertyTween.AnimationEndAction showMapPanels() {
            return () -> {
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.setCrewsVisible(false);
                    DraraRexManager.getInstance().setCrewTypeSelected(true);
                    ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                    ViewAnimations.wrapContentHeight(MainMenuView.this.crewTypeView);
                }
            };
        }

        /**
         * The route screen is prepared before its view is attached, and the pager indicator is
         * bound after attaching.
         */
        public final ViewPropertyTween.AnimationEndAction showRoute() {
            return () -> {
                prepareRouteScreen();
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.stopsMenuView);
                accessBindPagerIndicator();
                if (MainMenuView.this.dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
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
        public final ViewPropertyTween.AnimationEndAction showAddresses() {
            return () -> {
                MainMenuView.this.screenTransitions.resetScreenState();
                prepareAddressesScreen();
                if (MainMenuView.this.dragAnimator.getAnchorPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                    MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
                }
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                replaceViewInGroupById(R.id.main_view_container, getAddressesEditView());
                // The crew-types view is attached only when the order editor has crew types.
                // Otherwise its container keeps whatever it already holds.
                if (DraraRexManager.getInstance().hasDraraRex()) {
                    replaceViewInGroupById(R.id.crew_types_view_container, MainMenuView.this.crewTypeView);
                }
                MainMenuView.this.isCombinedOrderShown = false;
                accessSetShowAggregators(false);
                if (MainMenuView.this.listener != null) {
                    MainMenuView.this.listener.setCrewsVisible(true);
                    MainMenuView.this.listener.updateCamera();
                }
                // As on the main screen, the containers are wrapped to their content except in the
                // buses group.
                if (!DraraRexManager.getInstance().isBusesGroup()) {
                    ViewAnimations.wrapContentHeight(MainMenuView.this.bottomViewContainer);
                    ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
                }
                MainMenuView.this.refreshDisplay();
                // The drag state is set last, after refreshDisplay. The main screen sets it before
                // its posted relayout.
                MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            };
        }

        /**
         * Address-screen variant of selectPage. The main container is wrapped as well as the
         * crew-types container. The top panel is told it is shown only after both heights are
         * wrapped.
         */
        public final ViewPropertyTween.AnimationEndAction selectAddressPage(OrderScreen type, int page) {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.addressSearchView);
                MainMenuView.this.addressSearchView.setSelectedPage(page);
                ViewAnimations.wrapContentHeight(MainMenuView.this.draraRexViewContainer);
                ViewAnimations.wrapContentHeight(MainMenuView.this.mainViewContainer);
                MainMenuView.this.crewGroupDetailPager.showAlert();
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                // Only these two types trigger a follow-up selection. Any other type just shows
                // the page.
                if (type == OrderScreen.SELECTING_REQUIREMENTS) {
                    accessSelectRequirements();
                } else if (type == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                    accessSelectPaymentOptions();
                }
            };
        }
    }

    // Start actions for the crew-type, work-type, special-transport and time screens.
    public class CrewScreenTransitions {

        public CrewScreenTransitions() {}

        public final ViewPropertyTween.AnimationEndAction showCrewTypeSelect() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.crewTypeView);
                accessBindPagerIndicator();
                List<?> list = DraraRexManager.getInstance().getCrewTypeList(false);
                // The indicator is shown only when there are at least two crew types. A null list
                // or a list of 1 hides it, and a list of 2 shows it.
                MainMenuView.this.setIndicatorVisibility(list == null || list.size() <= 1 ? View.GONE : View.VISIBLE);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showWorkTypes() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.workTypesListView);
                // The pager indicator is reset and hidden, because the work-types list has no
                // pages to indicate.
                accessResetPagerIndicator();
                MainMenuView.this.setIndicatorVisibility(View.GONE);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showJaldaTo() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.jaldaToListView);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
                // The opening flag is cleared only after the view is attached and dragging is
                // rebound to it.
                accessSetJaldaToOpening(false);
            };
        }

        public final ViewPropertyTween.AnimationEndAction showTime() {
            return () -> {
                replaceViewInGroupById(R.id.main_view_container, MainMenuView.this.setTimeView);
                MainMenuView.this.dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                MainMenuView.this.dragAnimator.selectTargetView(MainMenuView.this.draggableContainer);
            };
        }
    }
}
