/*
 * Shows the state of one selected bundle of special-transport orders on a map, with a top panel
 * (order pager or placeholder), a middle panel (bundle info or attribute list) and a bottom panel
 * (actions or placeholder). onCreate wires the views and starts the bundle-orders stream. Each
 * emission of that stream reaches updateAllViews on the main thread, and updateBundleStatus then
 * decides whether the bundle has been canceled or finished and shows the dialog that leads to
 * closeBundleScreen. The field displayMode is shared by the touch handlers, the back key and the
 * transition queue, and drags are accepted only in NONE or STATE. Subscriptions tied to the screen
 * go into disposables2, which is cleared in onDestroy and when the bundle ends, while road events
 * are loaded only between onResume and onPause.
 */
package com.zenrenix.obsavan.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper.AccountBlockedException;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import app.dialogs.StateTextResolver;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.PanelDragAnimator;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.MenuActivity;
import com.zenrenix.obsavan.view.activities.base.OrdersCounterActivity;
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.obsavan.view.view.TouchImageView;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;
import com.zenrenix.obsavan.view.view.special_transport_state.JaldaToBottomView;
import com.zenrenix.obsavan.view.view.special_transport_state.JaldaToPlaceholderView;

import app.analytics.AnalyticsManager;
import app.animation.AnimationQueueManager;
import bundlestatus.BundlesStatusAnimator;
import cancelreason.CancelReasonCallback;
import cancelreason.CrewInfoPlaceholderView;
import cancelreason.JaldaToCrewInfoView;
import cancelreason.JaldaToInfoView;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import crews.CrewListManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.OrderState;
import dialog.ObsavanBaseDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.RoadEventViewDialog;
import geo.markers.GeoQuad;
import app.ui.state.GestureLayoutHolder;
import app.ui.state.ScreenStateFactory;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.location.LocationStore;
import logging.ErrorLogger;
import map.markers.PinIconFactory;
import map.markers.JaldaToMapMode;
import media.MediaContentProvider;
import menu.JaldaToAttrsView;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import org.reactivestreams.Publisher;
import app.polls.PollStore;
import app.push2.PushMessageHandler;
import app.ui.RequirementsAdapter2;
import crew.gps.RoadEventsRepository;
import settings.AppSettings;
import config.AuthManager;
import jaldato.JaldaToRepository;
import app.ui.base.SwipeDetector;
import obsavan.analytics.Screens;
import app.vtm.selection.VtmCityManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Status screen for the selected special-transport bundle: a map, plus top, middle and bottom
 * panel containers that are swapped and animated by display mode. Bundle and order data come from
 * JaldaToRepository through Rx streams delivered on the main thread.
 */
public class BundlesStatusActivity extends OrdersCounterActivity implements MapViewTouchableLayer.TouchListener, AbstractAddressMap.OrderMapListener,
        JaldaToCrewInfoView.OrderSelectListener, JaldaToBottomView.Listener, JaldaToInfoView.AttrsClickListener,
        CreateRoadEventDialog.RoadEventCreateListener, JaldaToAttrsView.OnSelectRequestListener, CancelReasonCallback, CrewInfoView.Listener {

    /**
     * Set to true only by onDismiss3 and consumed by whichever of onSubmit or onReasonsUpdated
     * runs next, so only one of them acts on each arming.
     */
    public boolean isMiddleContainerShown;
    /**
     * Set when the bundle ends while isMapVisible() is false, so onResume shows the finished
     * dialog later instead of while the screen is hidden.
     */
    public boolean isPendingFinishDialog;
    public ViewGroup allContainer;
    public View rootLayout;
    public TextView ordersCountView;
    public View ordersButton;
    /**
     * Created by JaldaToMapMode in setupMapView and set to null in onDestroy, so callbacks that
     * can run late check it for null first.
     */
    public AbstractAddressMap mapView;
    public View backgroundOverlay;
    public MapViewTouchableLayer mapTouchLayer;
    public JaldaToAttrsView statusView;
    public JaldaToInfoView bundleView;
    /**
     * Created lazily by refreshViews on the first orders emission and set to null in onDestroy.
     */
    public JaldaToCrewInfoView ordersPanel;
    /**
     * Created lazily by refreshViews through setupBottomView, which is also where the call-driver
     * click handler is attached.
     */
    public JaldaToBottomView bottomView;
    /**
     * Placeholder that resetBottomPanels places in the bottom container with its animation
     * running; refreshViews stops the animation once real data arrives.
     */
    public JaldaToPlaceholderView stateView;
    /**
     * Placeholder that resetBottomPanels places in the top container.
     */
    public CrewInfoPlaceholderView stateStub;
    /**
     * Full-screen photo viewer. While it is visible, the back key and its close button hide it
     * before anything else happens.
     */
    public FrameLayout crewImageContainer;
    public TouchImageView crewImageView;
    public ImageView crewImageClose;
    public ProgressBar crewImageProgress;
    public View bundleLoadBack;
    public ProgressBar bundleLoadProgress;
    public ViewGroup draggableContainer;
    public InterceptableFrameLayout topContainer;
    public InterceptableFrameLayout middleContainer;
    public ViewGroup bottomContainer;

    /**
     * A 5 second timer started when a finger lifts off the map, which clears the map's
     * user-interacted flag; the next ACTION_DOWN disposes it.
     */
    public Disposable touchIdleSubscription;
    /**
     * The bundle-orders stream. Callers that restart it (onCrewLoaded, handleNewIntentParams) call
     * disposeOrders first.
     */
    public Disposable ordersSubscription;
    public Disposable roadEventsSubscription;
    /**
     * Disposed by its own success and error handlers and not kept in disposables2.
     */
    public Disposable cancelSubscription;
    public Disposable crewSubscription;
    public SwipeDetector swipeDetector;
    /**
     * The direction reported by swipeDetector. A null or NOT_DETECTED value means the direction is
     * still undecided, and only then are touches fed to the detector. onDraggableTouch resets it
     * on up or cancel.
     */
    public SwipeDetector.SwipeDirection swipeState;
    /**
     * Drag animator for the panel stack; its selected target view is the panel that drags move and
     * the alpha checks touch.
     */
    public PanelDragAnimator animationHelper;
    /**
     * Built in setupLayoutListener; its maximum height is computed once, after the first layout of
     * allContainer.
     */
    public BundlesStatusAnimator transitionManager;
    /**
     * Runs a show queue and a hide queue of animations, then an end action; onAttrsClick,
     * onDetails and runTransition all go through it.
     */
    public AnimationQueueManager transitionQueue;
    /**
     * Keeps updateBottomViewsForState from showing the canceled dialog twice; set by
     * showBundleCanceled and by onBundlesChecked.
     */
    public boolean isBundleCanceled;
    /**
     * Keeps the finished flow from running twice; set by updateBundleStatus and
     * showBundleFinished, and reset in onDestroy.
     */
    public boolean isBundleFinished;
    /**
     * Set when a push switches to another bundle, so the next updateAllViews runs
     * applyBundleDisplay instead of refreshViews and then clears it.
     */
    public boolean isBundleSwitching;
    /**
     * Order id taken from a push; 0 means none. applyBundleDisplay selects it and resets it to 0
     * once it finds a match.
     */
    public long pendingOrderId;
    /**
     * Set on DOWN and UP in onMapTouch. MOVE events reach the drag animator only while it is set,
     * and onSubmit and onReasonsUpdated clear it.
     */
    public boolean isSwipeActive;
    /**
     * clear() disposes every member but leaves the container usable, so subscriptions added after
     * a clear (for example by a restarted orders stream) are tracked again.
     */
    public final CompositeDisposable disposables2 = new CompositeDisposable();
    public DisplayMode displayMode = DisplayMode.NONE;

    /**
     * Starts the screen with no extras; the bundle it shows is whatever JaldaToRepository
     * currently has selected.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BundlesStatusActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the service is unavailable, only the dialog is shown and none of the setup below
        // runs, so the view fields stay null for this instance.
        if (!JaldaToRepository.getInstance().isJaldaToAvailable()) {
            showUnableToCancelDialog();
            return;
        }

        setActivityType(MenuActivity.ActivityType.SELECT_CREW_ACTIVITY);
        // Inflates the layout, which must happen before findViews and the setup calls that look
        // views up by id.
        initMenu(R.layout.activity_special_transport_status);
        findViews();
        setupMapView();
        setupOrdersButton();
        // Results are delivered through AndroidSchedulers.mainThread(), so the first emission
        // cannot run before this onCreate returns and the views created below already exist.
        subscribeToBundleOrders();
        setupStatusView();
        setupOverlayClick();
        setupDraggableTouch();
        setupTouchListener(topContainer);
        setupTouchListener(middleContainer);
        setupSwipeDetector();
        // The placeholders must exist before resetBottomPanels places them and before
        // setupBottomView sets their display type.
        setupStateViews();
        resetBottomPanels();
        // Creates transitionManager, which the one-shot layout callback in setupInsetsListener
        // uses later.
        setupLayoutListener();
        setupCrewImage();

        VtmCityManager.getInstance().lockCityList();
        setBundleLoadingVisible(false);

        registerBackHandler();
        applySystemBarsAppearance();

        setupInsetsListener();
    }

    /**
     * Applies only on API 36 and above. It waits for the first global layout and then sets top
     * margins, the animator's navigation-bar flag, the bottom padding and the bottom margin of
     * bottomElement.
     */
    private void setupInsetsListener() {
        if (Build.VERSION.SDK_INT < 36 /* Android 16 */) return;

        View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes this callback run once, after the first layout pass,
                // when transitionManager has already been created by setupLayoutListener.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyTopMargins(rootLayout, ordersButton, null);

                // hasNavigationBar holds the result of isGestureNavigation, and that one value
                // drives the animator flag, the container padding and the margin below.
                boolean hasNavigationBar = isGestureNavigation(getWindow());

                transitionManager.setNavigationBarVisible(hasNavigationBar);
                updateBottomPadding(hasNavigationBar);

                if (hasNavigationBar) {
                    if (bottomElement != null) {
                        // With gesture navigation the margin is the menu margin plus
                        // octa_1_margin, which matches the bottom padding that updateBottomPadding
                        // uses in the same case.
                        float bottomMenuElementMargin = getResources().getDimension(R.dimen.menu_bottom_element_margin) +
                                getResources().getDimension(R.dimen.octa_1_margin);
                        ViewAnimations.setMargin(bottomElement, (int) bottomMenuElementMargin, ViewAnimations.MarginSide.BOTTOM);
                    }
                } else {
                    // Otherwise the margin adds the navigation-bar height and subtracts
                    // smallest_margin, then truncates. Example: a 16 px menu margin, a 48 px bar
                    // and a 4 px smallest margin give 60 px.
                    float bottomMenuElementMargin = getResources().getDimension(R.dimen.menu_bottom_element_margin) +
                            ScreenUtils.getNavigationBarHeight(BundlesStatusActivity.this) -
                            (int) getResources().getDimension(R.dimen.smallest_margin);
                    ViewAnimations.setMargin(bottomElement, (int) bottomMenuElementMargin, ViewAnimations.MarginSide.BOTTOM);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Disposing the streams first means no queued callback can reach the views that are set to
        // null below.
        disposables2.clear();
        if (mapView != null) {
            mapView.destroy();
            // The listener is cleared after destroy, and the field is then set to null so the null
            // checks elsewhere skip the map.
            mapView.setListener(null);
            mapView = null;
        }
        bottomView = null;
        bundleView = null;
        ordersPanel = null;
        // These flags are reset here as well, alongside the views being released.
        isBundleCanceled = false;
        isBundleFinished = false;
        // Releases Glide's in-memory image cache for the whole app, not only the images of this
        // screen.
        Glide.get(this).clearMemory();

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same availability check as in onCreate; when it passes, handleNewIntentParams reads the
        // order and bundle ids that a push left in PushMessageHandler.
        if (!JaldaToRepository.getInstance().isJaldaToAvailable()) {
            showUnableToCancelDialog();
            return;
        }
        handleNewIntentParams();
    }

    /**
     * The map's periodic updates stop and road-event loading is disposed here, and onResume
     * restarts both the road events and, after a delay, the map's visibility.
     */
    @Override
    public void onPause() {
        pauseMap();
        hideMapVisible();
        disposeRoadEvents();
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectivityReceiver();
        updateOrdersCounter();
        // Road events are loaded only while the screen is resumed; onPause disposes the
        // subscription, so each resume starts a fresh one.
        subscribeToRoadEvents();
        // Despite its name, this schedules showMapVisible 1000 ms later, undoing the
        // setMapVisible(false) made in onPause.
        startOrdersPolling();
        trackScreenOpen();

        // Shows the finished dialog that was deferred while the map was not visible, clearing the
        // flag first so it appears once.
        if (isPendingFinishDialog) {
            isPendingFinishDialog = false;
            showBundleFinished();
        }
    }

    public final void findViews() {
        rootLayout = findViewById(R.id.root_view);
        allContainer = findViewById(R.id.all_container);
        topContainer = findViewById(R.id.top_container);
        // Both containers are made interceptable because setupTouchListener attaches forwarding
        // touch listeners to these two.
        topContainer.setInterceptable(true);
        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.bottom_container);
        ordersCountView = findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);
        mapTouchLayer = findViewById(R.id.map_touchable_layer);
        backgroundOverlay = findViewById(R.id.transparent_black_background);
        bundleLoadBack = findViewById(R.id.bundle_load_in_progress_back);
        bundleLoadProgress = findViewById(R.id.bundle_load_in_progress);
    }

    /**
     * Long press on the map, which opens road-event creation, is enabled only when the road-events
     * database exists, the same condition onLongPress checks again.
     */
    public final void setupMapView() {
        mapView = new JaldaToMapMode().createMapView(BundlesStatusActivity.this, BundlesStatusActivity.this);
        if (mapView != null) {
            setViewById(R.id.map_container, mapView);
        }
        mapTouchLayer.setListener(BundlesStatusActivity.this);
        mapTouchLayer.setMapUserInteractionEnabled(true);

        boolean recordRoadEventsEnabled = RoadEventsRepository.getInstance().hasDatabase();
        mapTouchLayer.setLongPressable(recordRoadEventsEnabled);
        mapView.setShouldUseCoordinatesCorrection(true);
    }

    /**
     * The bottom view and its placeholder get the same ORDER display type so that switching
     * between them keeps one layout mode. stateView must already exist, which onCreate guarantees
     * through setupStateViews.
     */
    public final void setupBottomView() {
        bottomView = new JaldaToBottomView(this);
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        stateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.refresh();
    }

    /**
     * Fills the pager from the repository's orders for the current bundle; applyBundleDisplay and
     * updateBundleStatus replace this list later.
     */
    public final void setupOrdersPanel() {
        ordersPanel = new JaldaToCrewInfoView(this);
        ordersPanel.setListener(this);
        ordersPanel.setOrders(JaldaToRepository.getInstance().getBundleOrders());
        ordersPanel.rebuildPager();
    }

    public final void setupBundleView() {
        bundleView = new JaldaToInfoView(this);
        bundleView.setListener(this);
    }

    /**
     * The attribute list in STATUS mode; showStatusPanel puts it into the middle container when
     * the screen enters ATTRS.
     */
    public final void setupStatusView() {
        statusView = new JaldaToAttrsView(this);
        statusView.setDisplayMode(RequirementsAdapter2.Mode.STATUS);
        statusView.setListener(this);
    }

    /**
     * The detector only records the direction. The touch handlers read swipeState and stop feeding
     * events to it once a direction is known.
     */
    public final void setupSwipeDetector() {
        swipeDetector = new SwipeDetector(this) {
            @Override
            public void onSwipe(SwipeDetector.SwipeDirection direction) {
                swipeState = direction;
            }
        };
    }

    public final void setupStateViews() {
        stateView = new JaldaToPlaceholderView(this);
        stateStub = new CrewInfoPlaceholderView(this);
    }

    public final void setupCrewImage() {
        crewImageContainer = findViewById(R.id.select_crew_image_container);
        crewImageView = findViewById(R.id.select_crew_image);
        crewImageClose = findViewById(R.id.select_crew_image_close);
        crewImageProgress = findViewById(R.id.select_crew_image_progress);

        crewImageClose.setOnClickListener(this::onCrewImageCloseClick);
    }

    /**
     * transitionManager is created right after the listener is registered and before any layout
     * can fire it, so computeMaxHeight always runs on an existing manager.
     */
    public final void setupLayoutListener() {
        allContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                transitionManager.computeMaxHeight(allContainer);
            }
        });

        transitionManager = new BundlesStatusAnimator(allContainer, this);
        transitionQueue = new AnimationQueueManager();

        animationHelper = new PanelDragAnimator(this);
    }

    public final void setupOverlayClick() {
        backgroundOverlay.setOnClickListener(this::onOverlayClick);
    }

    /**
     * Called from refreshViews right after bottomView is created; before that there is no bottom
     * view to attach the handler to.
     */
    public final void setupCallDriverHandler() {
        if (bottomView != null) {
            bottomView.setCallDriverClickHandler(this::onCallDriverClick);
        }
    }

    /**
     * Touches dispatched to the draggable container, including those forwarded by
     * onDraggableTouch, end up in onMapTouch(View, MotionEvent), which drives the panel drag.
     */
    public final void setupDraggableTouch() {
        draggableContainer.setOnTouchListener((view, event) -> onMapTouch(view, event));
    }

    /**
     * The listener returns false, so after forwarding, each event still continues through the
     * container's own handling.
     */
    public final void setupTouchListener(ViewGroup targetView) {
        targetView.setOnTouchListener(((view, event) -> {
            return onDraggableTouch(targetView, view, event);
        }));
    }

    public final void setupOrdersButton() {
        TextView title = findViewById(R.id.orders_title);
        // Caps the title at screen width divided by 2.75, truncated; for example a 1080 px screen
        // gives 392 px.
        title.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        title.setText(R.string.orders_button_title);
        findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersClick);
    }

    /**
     * Always returns true, so the draggable container consumes every event, even when the mode
     * forbids drags. DOWN and UP always go to the animator and arm isSwipeActive. MOVE goes to the
     * animator only for an upward swipe, or a downward one while the middle container is taller
     * than the small margin; for example, a 40 px container with a 60 px margin ignores downward
     * moves.
     */
    public final boolean onMapTouch(View view, MotionEvent motionEvent) {
        if (motionEvent == null || !isGestureAllowed()) {
            return true;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                isSwipeActive = true;
                animationHelper.handleTouch(createSwipeEvent(motionEvent), this);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSwipeActive) {
                    if (swipeState == SwipeDetector.SwipeDirection.UP ||
                            (swipeState == SwipeDetector.SwipeDirection.DOWN && middleContainer.getHeight() > animationHelper.getSmallMargin())) {
                        animationHelper.handleTouch(createSwipeEvent(motionEvent), this);
                    }
                }
                break;
        }

        // The detector sees events only until it has decided on a direction; swipeState is reset
        // to NOT_DETECTED only in onDraggableTouch.
        if (swipeState == null || swipeState == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            swipeDetector.onTouchEvent(motionEvent);
        }

        return true;
    }

    /**
     * In ATTRS both touch handlers ignore drags, so the attribute panel can only be left through
     * the back key or onDetails.
     */
    public final boolean isGestureAllowed() {
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE;
    }

    /**
     * Splits each event between the drag animator and the container's first child. DOWN goes to
     * both, MOVE goes to the animator once a vertical swipe is recognised and otherwise to the
     * child, and UP or CANCEL goes to both, performs a click and resets the direction for the next
     * gesture.
     */
    public final boolean onDraggableTouch(ViewGroup targetView, View view, MotionEvent motionEvent) {
        if (motionEvent == null || !isGestureAllowed()) {
            return false;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                dispatchToDraggable(motionEvent);
                dispatchToChild(targetView, motionEvent);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isSwipeInProgress()) {
                    dispatchToDraggable(motionEvent);
                } else {
                    dispatchToChild(targetView, motionEvent);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                targetView.performClick();
                dispatchToDraggable(motionEvent);
                dispatchToChild(targetView, motionEvent);
                swipeState = SwipeDetector.SwipeDirection.NOT_DETECTED;
                break;
            }
        }

        if (swipeState == null || swipeState == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            swipeDetector.onTouchEvent(motionEvent);
        }

        return false;
    }

    /**
     * Only UP and DOWN count, so any other direction value or an undecided one leaves MOVE events
     * with the child view.
     */
    public final boolean isSwipeInProgress() {
        return swipeState != null && (swipeState == SwipeDetector.SwipeDirection.DOWN || swipeState == SwipeDetector.SwipeDirection.UP);
    }

    public final void dispatchToDraggable(MotionEvent motionEvent) {
        if (motionEvent != null) {
            draggableContainer.dispatchTouchEvent(motionEvent);
        }
    }

    /**
     * Only the first child receives the event; an empty container ignores it.
     */
    public final void dispatchToChild(ViewGroup targetView, MotionEvent motionEvent) {
        if (motionEvent != null && targetView.getChildCount() > 0) {
            View child = targetView.getChildAt(0);

            if (child != null) {
                child.dispatchTouchEvent(motionEvent);
            }
        }
    }

    /**
     * map_container is the view that setupMapView filled with the map, so this sends the event to
     * the map itself.
     */
    public final void dispatchToMap(MotionEvent motionEvent) {
        View mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(motionEvent);
    }

    /**
     * Builds a fresh holder for each event, mapping this screen's containers to the roles
     * PanelDragAnimator expects: header, body, footer, bottom and the overlay as anchor.
     */
    public final GestureLayoutHolder createSwipeEvent(MotionEvent motionEvent) {
        GestureLayoutHolder swipeEvent = ScreenStateFactory.createViewHolder();

        swipeEvent.container = allContainer;
        swipeEvent.header = draggableContainer;
        swipeEvent.body = topContainer;
        swipeEvent.footer = middleContainer;
        swipeEvent.bottomContainer = bottomContainer;
        swipeEvent.anchorView = backgroundOverlay;

        swipeEvent.touchEvent = motionEvent;

        return swipeEvent;
    }

    /**
     * The callback is bound to this activity's lifecycle and always enabled, so onBackKeyPressed
     * decides every back press.
     */
    public final void registerBackHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackKeyPressed();
            }
        });
    }

    public final void onOrdersClick(View view) {
        CurrentOrdersActivity.start(this, getBundleType());
        // Finishing here means this screen does not stay in the back stack under the
        // current-orders screen.
        finish();
    }

    /**
     * Tries the options in order. If driver callback is enabled and a crew is known, it sends a
     * connect request and disables the button until scheduleCallBack or the wait dialog re-enables
     * it. Otherwise it dials the driver's phone if there is one. Otherwise, if the company has a
     * phone, it requests a dispatcher callback when the user is authorized and client info exists,
     * and dials the company phone when not. With none of these, a click does nothing.
     */
    public final void onCallDriverClick(View view) {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();

        if (CrewCallHelper.canCallCrew()) {
            bottomView.setDriverCallEnableState(false);
            requestDriverCall();
        } else if (CrewCallHelper.hasDriverPhone()) {
            PhoneUtils.dialPhone(this, CrewCallHelper.getCrewDriverPhone());
        } else if (CrewCallHelper.hasVtmPhoneNumber()) {
            if (AuthManager.getInstance().isAuthorized() && client != null) {
                bottomView.setDriverCallEnableState(false);
                callDriverByClient(client);
            } else {
                VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
                PhoneUtils.dialPhone(this, TaxiCompanyRepository.getInstance().getCompanyPhone(vtm));
            }
        }
    }

    public final void onCrewImageCloseClick(View view) {
        hideCrewImage();
    }

    /**
     * Clicks on the overlay count only while it is visible, and then act like the back key.
     */
    public final void onOverlayClick(View view) {
        if (backgroundOverlay.getVisibility() == View.VISIBLE) {
            onBackKeyPressed();
        }
    }

    /**
     * Handles one layer per press: the photo viewer first, then STATE collapses to NONE, then
     * ATTRS returns to STATE through onDetails. Only in NONE does the screen close, after setting
     * an exit action that clears the bundle selection and the address draft.
     */
    public final void onBackKeyPressed() {
        if (crewImageContainer.getVisibility() == View.VISIBLE) {
            hideCrewImage();
        } else if (displayMode == DisplayMode.STATE) {
            runTransition(null);
        } else if (displayMode == DisplayMode.ATTRS) {
            onDetails();
        } else {
            onExitAction = () -> {
                JaldaToRepository.getInstance().resetSelection();
                OrderFacade.getInstance().clearAddressesAndComment();
            };
            finish();
        }
    }

    /**
     * Needs road events enabled and a road-events database; otherwise nothing is loaded.
     */
    public final void subscribeToRoadEvents() {
        if (!AppSettings.getInstance().isRoadEventsEnabled()) {
            return;
        }
        RoadEventsRepository roadEventsManager = RoadEventsRepository.getInstance();
        if (!roadEventsManager.hasDatabase()) {
            return;
        }

        // Guards against a second subscription, so callers that want a reload must dispose and
        // null it first, as onRoadEventDialogDismissed does.
        if (roadEventsSubscription == null) {
            roadEventsSubscription = roadEventsManager
                    .loadEventsPeriodically()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(events -> onRoadEventsLoaded((List) events), error -> onRoadEventsError((Throwable) error));
        }
    }

    /**
     * The loaded list itself is not used here; the map is asked to refresh after the repository's
     * updating flag is set.
     */
    public final void onRoadEventsLoaded(List roadEvents) {
        RoadEventsRepository.getInstance().setUpdating(true);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * An error ends the Rx stream, but roadEventsSubscription stays non-null, so
     * subscribeToRoadEvents does not restart loading until disposeRoadEvents runs in onPause or
     * after a dialog is dismissed.
     */
    public final void onRoadEventsError(Throwable throwable) {
        if (throwable instanceof AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(throwable);
    }

    public final void disposeRoadEvents() {
        if (roadEventsSubscription != null) {
            roadEventsSubscription.dispose();
            roadEventsSubscription = null;
        }
    }

    /**
     * checkOrderStateAsync runs once and then switches to createOrderStream. retryWhen
     * resubscribes that whole upstream part 3 s after each retryable error. Each orders emission
     * loads cars and hands the map to updateAllViews on the main thread. The filter lets the chain
     * continue to observeBundleZone only while the departure time zone is unknown, ending in
     * onDispatcherComplete. Errors raised after retryWhen, or rejected by it, reach
     * onBundleOrdersError.
     */
    public final void subscribeToBundleOrders() {
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        ordersSubscription = jaldaToRepository
                .checkOrderStateAsync()
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap(bundles -> jaldaToRepository.createOrderStream())
                .subscribeOn(Schedulers.io())
                .retryWhen(errors -> createCrewInfoStream((Flowable<Throwable>) errors))
                .flatMap(orders -> jaldaToRepository.loadCarsOnlyAsync().toFlowable().subscribeOn(Schedulers.io()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ordersMap -> onBundleOrdersLoaded((Map) ordersMap))
                .filter(ordersMap -> jaldaToRepository.getDepartureTimezone() == null)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMapSingle(ordersMap -> OrderTimeManager.getInstance().observeBundleZone())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(zone -> onDispatcherComplete((ObsavanTimeZone) zone), error -> onBundleOrdersError((Throwable) error));

        // Being in disposables2 means the stream also stops when the bundle ends or the screen is
        // destroyed, besides through disposeOrders.
        disposables2.add(ordersSubscription);
    }

    // Retries the orders stream after a delay while the error is retryable
    public final Publisher<?> createCrewInfoStream(Flowable<Throwable> errors) {
        // Each accepted error resubscribes 3000 ms later. An error that isRetryableError rejects ends
        // the stream and reaches onBundleOrdersError.
        return errors
                .flatMap(error -> isRetryableError(error)
                        ? Flowable.timer(3000L, TimeUnit.MILLISECONDS)
                        : Flowable.<Long>error(error));
    }

    /**
     * The emitted map is not read; updateAllViews takes everything it needs from
     * JaldaToRepository.
     */
    public final void onBundleOrdersLoaded(Map ordersMap) {
        updateAllViews();
    }

    /**
     * The stream has terminated at this point. It restarts only through onCrewLoaded or a push
     * handled by handleNewIntentParams.
     */
    public final void onBundleOrdersError(Throwable throwable) {
        if (throwable instanceof AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(throwable);
    }

    public final void disposeOrders() {
        if (ordersSubscription != null) {
            ordersSubscription.dispose();
            ordersSubscription = null;
        }
    }

    /**
     * The code is passed on as a message resource and shown as a message on allContainer.
     */
    @Override
    public void onRoadEventError(int code) {
        onError(code);
    }

    public void onError(int code) {
        showViewMessageRes(allContainer, code, false);
    }

    /**
     * Each connectivity callback acts only when isOnline() agrees with it, so the dialog shown
     * while offline is dismissed once the connection is back.
     */
    @Override
    public void onConnected() {
        if (isOnline()) {
            dismissPaymentDialog();
        }
    }

    @Override
    public void onDisconnected() {
        if (!isOnline()) {
            showPaymentFailureDialog();
        }
    }

    /**
     * Map-layer touches are forwarded to the map only in NONE or STATE. DOWN cancels any pending
     * idle timer and marks the map as touched by the user, and UP starts a new 5 second idle
     * timer. For example, with a down at 0 s and an up at 1 s, the flag clears at 6 s unless
     * another down comes first.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            ViewGroup mapContainer = findViewById(R.id.map_container);
            mapContainer.dispatchTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (touchIdleSubscription != null && !touchIdleSubscription.isDisposed()) {
                    touchIdleSubscription.dispose();
                }

                mapView.setUserInteracted(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                scheduleTouchIdle();
            }
        }
    }

    /**
     * This screen takes no action on these map events.
     */
    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapClicked() {

    }

    @Override
    public void onCameraMoveStarted() {

    }

    @Override
    public void onGeocodingStarted() {

    }

    @Override
    public void onAddressSet() {

    }

    /**
     * Opens the view dialog only for road-event markers, and only when the road-events database
     * exists.
     */
    @Override
    public void onItemSelected(MapMarkerDescriptor descriptor) {
        // -105 marks a road event marker
        if (descriptor != null && descriptor.getType().intValue() == -105
                && RoadEventsRepository.getInstance().hasDatabase()) {
            showRoadEventDialog(descriptor);
        }
    }

    @Override
    public void onAddressChosen(GeoQuad targetAddress, AddressBeforeCreating result) {

    }

    @Override
    public void onPositionSelected(MapGeoPosition mapPosition) {

    }

    /**
     * Converts the press's screen x and y into a map position and opens the creation dialog there.
     * CreateRoadEventDialog reports back through this activity's RoadEventCreateListener methods.
     */
    @Override
    public void onLongPress(MotionEvent motionEvent) {
        if (RoadEventsRepository.getInstance().hasDatabase()) {
            MapGeoPosition mapPosition = mapView.createPosition(motionEvent.getX(), motionEvent.getY());
            CreateRoadEventDialog createRoadEventDialog = new CreateRoadEventDialog();
            createRoadEventDialog.setListener(this);
            createRoadEventDialog.setPosition(mapPosition);
            createRoadEventDialog.showOrQueue(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    /**
     * The same MotionEvent object is rewritten to DOWN and then UP, so the map receives a complete
     * tap at the event's coordinates; the caller's event ends with action UP.
     */
    @Override
    public void onTap(MotionEvent motionEvent) {
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchToMap(motionEvent);

        motionEvent.setAction(MotionEvent.ACTION_UP);
        dispatchToMap(motionEvent);
    }

    @Override
    public void onAccountBlocked() {
        onMapReady();
    }

    /**
     * Disposing first clears the guard in subscribeToRoadEvents, so loading restarts from scratch.
     */
    @Override
    public void onRoadEventDialogDismissed() {
        disposeRoadEvents();
        subscribeToRoadEvents();
    }

    /**
     * A road event id of -1 means the marker has no event. The list is scanned in full, and each
     * matching event gets its own showOrQueue call.
     */
    public final void showRoadEventDialog(MapMarkerDescriptor descriptor) {
        if (descriptor != null && descriptor.getRoadEventId() != -1L) {
            List<RoadEvent> roadEvents = RoadEventsRepository.getInstance().getEvents();
            if (!roadEvents.isEmpty()) {
                for (RoadEvent event : roadEvents) {
                    if (event != null && event.getId() == descriptor.getRoadEventId()) {
                        RoadEventViewDialog roadEventViewDialog = new RoadEventViewDialog();
                        roadEventViewDialog.setRoadEvent(event);
                        roadEventViewDialog.showOrQueue(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    /**
     * Acts only after onDismiss3 has armed it. It puts bundleView back if the middle container is
     * empty, places that container at the bottom, fades the overlay to full opacity over 150 ms
     * and switches to STATE.
     */
    @Override
    public void onSubmit() {
        if (isMiddleContainerShown) {
            isMiddleContainerShown = false;

            middleContainer.setVisibility(View.VISIBLE);

            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                swapView(middleContainer, bundleView);
            }

            animationHelper.placeAtBottom(middleContainer);
            animationHelper.selectTargetView(middleContainer);

            if (backgroundOverlay.getVisibility() != View.VISIBLE) {
                backgroundOverlay.setVisibility(View.VISIBLE);
            }

            if (animationHelper.getTargetView() != null) {
                if (animationHelper.getTargetView().getAlpha() < 1.0f) {
                    animationHelper.getTargetView().setAlpha(1.0f);
                }
            }
            if (backgroundOverlay.getAlpha() < 1.0f) {
                backgroundOverlay.animate().alpha(1.0f).setDuration(150).start();
            }

            if (bundleView != null) {
                bundleView.showAlert();
            }

            updateDisplayMode(DisplayMode.STATE);
        }

        // Clearing the flag means later MOVE events are ignored until the next DOWN or UP in
        // onMapTouch, whether or not the block above ran.
        isSwipeActive = false;
    }

    /**
     * Closes at once only when every order is FINISHED (an empty list counts) and the bundle is
     * not new. For example, with three orders where one is ABORTED, the confirmation dialog is
     * shown, and its yes button runs confirmCloseBundle.
     */
    @Override
    public void onCancel() {
        OrderBundle bundle = JaldaToRepository.getInstance().getOrderBundle();

        if (isAllOrdersCompleted() && (bundle == null || !bundle.isNew())) {
            closeBundleScreen();
        } else {
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                    .setMessageRes(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                    .setButton1Res(R.string.app_no, null)
                    .setButton0Res(R.string.app_yes, this::confirmCloseBundle)
                    .setCancelable(true)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    /**
     * Requires finishing to be enabled and the current order's status code to be "client_inside".
     * The request is sent only when some order is not FINISHED or the bundle is new, and the
     * loading overlay covers the screen until onCrewLoaded or onCrewLoadError hides it.
     */
    @Override
    public void onFinish() {
        OrderBundle bundle = JaldaToRepository.getInstance().getOrderBundle();

        if (OrderFacade.getInstance().isFinishOrderEnabled()) {
            if (getStatus().equals("client_inside")) {
                if (!isAllOrdersCompleted() || (bundle != null && bundle.isNew())) {
                    setBundleLoadingVisible(true);
                    Disposable subscription =
                            JaldaToRepository
                                    .getInstance()
                                    .confirmOrderAsync()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(success -> onCrewLoaded((Boolean) success), error -> onCrewLoadError((Throwable) error));
                    disposables2.add(subscription);
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no current order, which never equals the status that
     * onFinish looks for.
     */
    @Override
    public String getStatus() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        JaldaToOrder2 order = repository.getOrder();
        return order != null ? JaldaToStatus.toCode(order.getState()) : "";
    }

    /**
     * Arms isMiddleContainerShown and empties the middle container so that the next onSubmit can
     * put bundleView back in.
     */
    @Override
    public void onDismiss3() {
        isMiddleContainerShown = true;
        middleContainer.setVisibility(View.VISIBLE);
        animationHelper.selectTargetView(middleContainer);
        clearGroup(middleContainer);
    }

    /**
     * Undoes onSubmit. It hides and empties the middle container, puts ordersPanel back into the
     * top container if it is missing, fades the overlay out over 150 ms and then hides it,
     * switches the bottom view back to ORDER and returns to NONE.
     */
    @Override
    public void onReasonsUpdated() {
        if (isMiddleContainerShown) {
            isMiddleContainerShown = false;
            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();

            animationHelper.resetView(middleContainer);
            animationHelper.selectTargetView(middleContainer);

            if (topContainer.indexOfChild(ordersPanel) == -1) {
                ordersPanel.setVisibility(View.VISIBLE);
                ordersPanel.setAlpha(1.0f);
                swapView(topContainer, ordersPanel);
            }

            if (animationHelper.getTargetView() != null) {
                if (animationHelper.getTargetView().getAlpha() < 1.0f) {
                    animationHelper.getTargetView().setAlpha(1.0f);
                }
            }

            if (backgroundOverlay.getAlpha() > 0.0f) {
                backgroundOverlay.animate().alpha(0).setDuration(150).withEndAction(this::hideOverlay).start();
            }

            bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
            bottomView.refresh();

            bundleView.showAlert();

            updateDisplayMode(DisplayMode.NONE);
        }

        isSwipeActive = false;
    }

    /**
     * True only when both the fine and the coarse location permissions are granted; either one
     * missing gives false.
     */
    @Override
    public boolean isBackHandled() {
        boolean hasGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return hasGps && hasCoarse;
    }

    /**
     * End action for the overlay fade in onReasonsUpdated.
     */
    public final void hideOverlay() {
        backgroundOverlay.setVisibility(View.GONE);
    }

    /**
     * End action for the overlay fade queue in runTransition.
     */
    public final void hideBackgroundOverlay() {
        backgroundOverlay.setVisibility(View.GONE);
    }

    /**
     * The button and its counter show only while at least one order is pending. For example, 1
     * active order plus 2 bundle orders shows 3; with 0 the text is cleared and the button hidden.
     */
    public final void updateOrdersCounter() {
        if (getPendingOrdersCount() > 0) {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.VISIBLE);
            }
            if (ordersCountView != null) {
                updateCounterView(getPendingOrdersCount(), ordersCountView);
            }
        } else {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.GONE);
            }
            if (ordersCountView != null) {
                ordersCountView.setText(null);
            }
        }
    }

    /**
     * Adds the active-order count from OrderFacade to the number of orders in the current bundle.
     */
    public final int getPendingOrdersCount() {
        int inProgressOrders = OrderFacade.getInstance().getActiveOrdersCount(true);
        int bundleOrders = JaldaToRepository.getInstance().getBundleOrdersCount();
        return inProgressOrders + bundleOrders;
    }

    /**
     * With SYSTEM the app follows both night states. With DARK it reacts only to night turning on,
     * and with WHITE only to night turning off. In every case the pin icon cache is cleared and
     * the activity is recreated after super runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    break;
            }
        }
        PinIconFactory.clearCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * The mode is set to ATTRS before the animations are built, so buildAnimations works from the
     * new mode. The bottom view is resized, the attribute display is prepared, and at the end
     * statusView takes the middle container.
     */
    @Override
    public void onAttrsClick() {
        updateDisplayMode(DisplayMode.ATTRS);

        Queue animHide = transitionManager.createQueue();
        Queue animShow = transitionManager.buildAnimations(displayMode,
                this::hideBottomView, this::showAttributesDisplay);

        transitionQueue.enqueue(animShow, animHide, this::showStatusPanel);
    }

    /**
     * Empties the top container so the orders pager is not shown over the attributes, and switches
     * the bottom view to its ATTRS layout.
     */
    public final void showAttributesDisplay() {
        clearGroup(topContainer);

        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ATTRS);
        bottomView.refresh();
        statusView.setAlpha(1.0f);
    }

    public final void showStatusPanel() {
        replaceView(middleContainer, statusView);
    }

    /**
     * Goes from ATTRS back to STATE. The orders panel returns to the top container, and bundleView
     * replaces the status list in the middle container once the animations end.
     */
    @Override
    public void onDetails() {
        updateDisplayMode(DisplayMode.STATE);

        Queue animHide = transitionManager.createQueue();
        Queue animShow = transitionManager.buildAnimations(displayMode,
                null, this::showOrderDisplay);

        transitionQueue.enqueue(animShow, animHide, this::hideMiddleTop);
    }

    /**
     * Restores full alpha on both panels, switches the bottom view back to ORDER and lets the top
     * container wrap its content again.
     */
    public final void showOrderDisplay() {
        replaceView(topContainer, ordersPanel);

        bundleView.setAlpha(1.0f);
        ordersPanel.setAlpha(1.0f);

        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);

        bottomView.refresh();
        bundleView.showAlert();
        ordersPanel.showAlert();

        ViewAnimations.wrapContentHeight(topContainer);
    }

    public final void hideMiddleTop() {
        replaceView(middleContainer, bundleView);
    }

    public final void hideBottomView() {
        ViewAnimations.fitHeightToContent(bottomView);
    }

    /**
     * displayMode keeps its current value while the animations run and becomes NONE only in
     * finishTransition, so touch handling follows the old mode until the end. The listener runs
     * after that switch; updateBundleStatus passes refreshOrdersPanel, and the back key passes
     * null.
     */
    public final void runTransition(ViewPropertyTween.EndListener listener) {
        Queue queueHide = transitionManager.buildFadeAnimations(false, this::hideBackgroundOverlay);
        Queue queueShow = transitionManager.buildAnimations(DisplayMode.NONE, null,
                this::clearMiddleContainer);

        transitionQueue.enqueue(queueShow, queueHide, () -> finishTransition(listener));
    }

    public final void clearMiddleContainer() {
        clearGroup(middleContainer);
    }

    public final void finishTransition(ViewPropertyTween.EndListener listener) {
        displayMode = DisplayMode.NONE;

        if (listener != null) {
            listener.onEnd();
        }
    }

    public final void updateDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Redraws markers and stops the map's periodic updates before the screen pauses.
     */
    public final void pauseMap() {
        if (mapView != null) {
            mapView.redrawMarkers();
            mapView.stopPeriodicUpdates();
        }
    }

    /**
     * Shown when the service is unavailable. Its button runs cancelBundleRequest, which ends on
     * MainActivity.
     */
    public final void showUnableToCancelDialog() {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.special_transport_not_available_dialog_msg)
                .setButton0Res(R.string.app_error_dialog_btn, this::cancelBundleRequest)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Loads cars through loadCarsOnlyAsync. On success it clears the push data, opens MainActivity
     * and finishes, and on error it only handles a blocked account.
     */
    public final void cancelBundleRequest() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        cancelSubscription = jaldaToRepository
                .loadCarsOnlyAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundles -> onBundleCancelled((Map) bundles), error -> onBundleCancelError((Throwable) error));
    }

    public final void onBundleCancelled(Map bundles) {
        // The subscription disposes itself on its first result.
        cancelSubscription.dispose();
        PushMessageHandler.getInstance().setData(null);
        MainActivity.start(this);
        finish();
    }

    public final void onBundleCancelError(Throwable throwable) {
        cancelSubscription.dispose();
        if (throwable instanceof AccountBlockedException) {
            onMapReady();
        }
    }

    /**
     * Receives the error list from cancelBundle. isBundleCanceled is set first, so
     * updateBottomViewsForState never shows its own canceled dialog, even when errors make this
     * show the close-error dialog instead. The IOException passed there is not an
     * AccountBlockedException, so the dialog path is taken.
     */
    public final void onBundlesChecked(List errors) {
        isBundleCanceled = true;
        if (!errors.isEmpty()) {
            handleCloseError(new IOException());
            return;
        }

        JaldaToOrder2 currentOrder = JaldaToRepository.getInstance().getOrder();
        if (currentOrder != null) {
            // Marks the current order ABORTED locally, so updateBundleStatus sees the cancellation
            // without waiting for the server.
            currentOrder.state = JaldaToStatus.ABORTED;
        }

        updateBundleStatus();
        // Stops the orders stream before closing, so no further emission can redraw the panels
        // that closeBundleScreen leaves behind.
        if (ordersSubscription != null) {
            ordersSubscription.dispose();
            ordersSubscription = null;
        }
        closeBundleScreen();
    }

    public final void showMapVisible() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    public final void hideMapVisible() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Asks the company to call the client back, keyed by the client's id; success leads to
     * onDispatcherCall and failure to onDispatcherError.
     */
    public final void callDriverByClient(final ClientInfo client) {
        Disposable subscription = TaxiCompanyRepository.getInstance()
                .requestCallback(client.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDispatcherCall, this::onDispatcherError);
        disposables2.add(subscription);
    }

    /**
     * The wait dialog appears only while the map is visible, but the re-enable timer is scheduled
     * in every case.
     */
    public final void onDispatcherCall() {
        if (isMapVisible()) {
            showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createCallBackListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DISPATCHER);
    }

    /**
     * The message appears only while the map is visible; the error is logged in every case.
     */
    public final void onDispatcherError(Throwable throwable) {
        if (isMapVisible()) {
            showViewMessageRes(allContainer, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        ErrorLogger.getInstance().log(throwable);
    }

    public final void requestDriverCall() {
        // removeBundleAsync is the repository's connect-client-and-driver request.
        Disposable subscription = JaldaToRepository.getInstance()
                .removeBundleAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::sendDriverCall, this::onDriverCallError);
        disposables2.add(subscription);
    }

    /**
     * Same as onDispatcherCall, for a driver call.
     */
    public final void sendDriverCall() {
        if (isMapVisible()) {
            showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, createCallBackListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
    }

    public final void onDriverCallError(Throwable throwable) {
        if (isMapVisible()) {
            showViewMessageRes(allContainer, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        ErrorLogger.getInstance().log(throwable);
    }

    public final PhoneCallBackWaitDialog.Listener createCallBackListener() {
        return this::onCallBackDialogClosed;
    }

    /**
     * Re-enables the call button when the wait dialog closes, unless the matching timer is still
     * running: the city timer for DRIVER and the VTM timer for DISPATCHER.
     */
    public final void onCallBackDialogClosed(PhoneCallBackWaitDialog.Type dialogType) {
        if (dialogType == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!VtmCityManager.getInstance().isCityTimeExpiring()) {
                bottomView.setDriverCallEnableState(true);
            }
        } else if (dialogType == PhoneCallBackWaitDialog.Type.DISPATCHER
                && !VtmCityManager.getInstance().isVtmTimeExpiring()) {
            bottomView.setDriverCallEnableState(true);
        }
    }

    /**
     * End of the orders chain, reached only while the departure time zone was unknown; a non-null
     * zone makes the bundle view refresh its alert.
     */
    public final void onDispatcherComplete(ObsavanTimeZone result) {
        if (result != null) {
            JaldaToInfoView bundleView = this.bundleView;
            if (bundleView != null) {
                bundleView.showAlert();
            }
        }
    }

    /**
     * A countdown of 1 to 60 s schedules onCallDialogResult after that many seconds; any other
     * value, including null, clears the key and re-enables the button at once. For example, 45
     * re-enables after 45 s, while 0 or 90 re-enable immediately.
     */
    public final void scheduleCallBack(PhoneCallBackWaitDialog.Type dialogType) {
        Long secondsUntilCall = getCountdownSecondsWithFallback();
        if (secondsUntilCall != null && secondsUntilCall > 0 && secondsUntilCall <= 60) {
            Disposable subscription = Completable.timer(secondsUntilCall, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> onCallDialogResult(dialogType));
            disposables2.add(subscription);
        } else {
            if (dialogType == PhoneCallBackWaitDialog.Type.DRIVER) {
                VtmCityManager.getInstance().clearCityKey();
            } else if (dialogType == PhoneCallBackWaitDialog.Type.DISPATCHER) {
                VtmCityManager.getInstance().clearVtmKey();
            }

            bottomView.setDriverCallEnableState(true);
        }
    }

    /**
     * Clears the expiring key that matches the dialog type, then re-enables the call button.
     */
    public final void onCallDialogResult(PhoneCallBackWaitDialog.Type dialogType) {
        if (dialogType == PhoneCallBackWaitDialog.Type.DRIVER) {
            VtmCityManager.getInstance().clearCityKey();
        } else if (dialogType == PhoneCallBackWaitDialog.Type.DISPATCHER) {
            VtmCityManager.getInstance().clearVtmKey();
        }

        bottomView.setDriverCallEnableState(true);
    }

    /**
     * A one-shot 1000 ms timer that makes the map visible again; errors are only logged.
     */
    public final void startOrdersPolling() {
        Disposable subscription = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMapVisible, ErrorLogger.getInstance()::log);
        disposables2.add(subscription);
    }

    /**
     * In ATTRS the panels are left alone so the attribute display is not overwritten, but the
     * bundle status is still updated. Polls are checked only while PollStore reports that it is
     * loading.
     */
    public final void updateAllViews() {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            if (isBundleSwitching) {
                isBundleSwitching = false;
                applyBundleDisplay();
            } else {
                refreshViews();
            }
        }

        updateBundleStatus();
        PollStore pollManager = PollStore.getInstance();
        if (pollManager.isLoading()) {
            checkPollsAvailability();
        }
    }

    /**
     * Runs after a push switches bundles. It rebuilds the bottom and orders panels, then selects
     * the pushed order if the bundle contains it, or otherwise the bundle's first order. If the
     * pushed id is not in the bundle, nothing is selected and pendingOrderId stays set.
     */
    public final void applyBundleDisplay() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        stateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);

        bottomView.refresh();
        ordersPanel.setOrders(jaldaToRepository.getBundleOrders());
        ordersPanel.rebuildPager();

        Map<OrderBundle, List<JaldaToOrder2>> bundleOrders = jaldaToRepository.getBundleOrdersMap();
        List<JaldaToOrder2> orderByBundle = bundleOrders.get(jaldaToRepository.getOrderBundle());

        if (orderByBundle != null && !orderByBundle.isEmpty()) {
            if (pendingOrderId != 0) {
                for (JaldaToOrder2 order : orderByBundle) {
                    if (order != null && order.getOrderId() == pendingOrderId) {
                        jaldaToRepository.setCurrentOrder(order);

                        ordersPanel.setSingleLine(true);
                        ordersPanel.setStatusText(StateTextResolver.INSTANCE.getOrderStateText(order, this));
                        ordersPanel.selectOrder(pendingOrderId);
                        pendingOrderId = 0;
                        break;
                    }
                }
            } else {
                jaldaToRepository.setCurrentOrder(orderByBundle.get(0));
                ordersPanel.setSingleLine(true);
                ordersPanel.setStatusText(StateTextResolver.INSTANCE.getOrderStateText(orderByBundle.get(0), this));
            }
        }
        bundleView.setCurrentBundle(jaldaToRepository.getOrderBundle());
        bundleView.showAlert();
    }

    /**
     * Creates the panels the first time and puts each into its container only when the container's
     * first child is not already that type. In ATTRS the top container is left as it is. It then
     * stops the placeholder animations that resetBottomPanels started.
     */
    public final void refreshViews() {
        if (bottomView == null) {
            setupBottomView();
            setupCallDriverHandler();
        }
        if (bottomContainer != null) {
            if (!(bottomContainer.getChildAt(0) instanceof JaldaToBottomView)) {
                replaceViewById(R.id.bottom_container, bottomView);
            }
        }
        if (ordersPanel == null) {
            setupOrdersPanel();
            ordersPanel.setImagesClickHandler(this);
        }
        if (topContainer != null) {
            if (displayMode != DisplayMode.ATTRS) {
                if (!(topContainer.getChildAt(0) instanceof JaldaToCrewInfoView)) {
                    replaceViewById(R.id.top_container, ordersPanel);
                }
            }
        }
        if (bundleView == null) {
            setupBundleView();
        }

        if (stateView != null) {
            stateView.stopPlaceholderAnimation();
        }
        if (stateStub != null) {
            stateStub.stopAnimations();
        }
    }

    /**
     * Picks the current order, falling back to the bundle's first one, and refreshes all panels
     * and the map from it. It then chooses the cancel or close button text. When the bundle itself
     * is gone, it starts the finished flow once.
     */
    public final void updateBundleStatus() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        JaldaToOrder2 currentOrder = jaldaToRepository.getOrder();

        if (currentOrder == null) {
            OrderBundle currentBundle = jaldaToRepository.getOrderBundle();
            Map<OrderBundle, List<JaldaToOrder2>> orders = jaldaToRepository.getBundleOrdersMap();

            if (orders != null && currentBundle != null) {
                List<JaldaToOrder2> ordersOnBundle = orders.get(currentBundle);
                if (ordersOnBundle != null && !ordersOnBundle.isEmpty()) {
                    currentOrder = ordersOnBundle.get(0);
                    jaldaToRepository.setCurrentOrder(currentOrder);
                }
            }
        }

        // currentBundle is fetched again here because the block above only fills it in when no
        // current order was set.
        OrderBundle currentBundle = jaldaToRepository.getOrderBundle();
        if (currentBundle != null) {
            List<JaldaToOrder2> ordersOnBundle = jaldaToRepository.getBundleOrders();
            boolean hasMultiBundles = ordersOnBundle != null && ordersOnBundle.size() > 1;

            bundleView.setCurrentBundle(jaldaToRepository.getOrderBundle());
            bundleView.setJaldaToOrder(currentOrder);
            bundleView.showAlert();
            bottomView.refresh();

            if (mapView != null) {
                mapView.refresh();
            }

            // A change between empty and non-empty resets the animator's height cache, and further
            // down it makes the orders panel refresh through runTransition instead of showAlert.
            boolean isBundleSizeChanged = ordersPanel.isEmptinessChanged(jaldaToRepository.getBundleOrders());
            if (isBundleSizeChanged) {
                animationHelper.resetHeightCache();
            }
            ordersPanel.setOrders(jaldaToRepository.getBundleOrders());

            if (currentOrder == null) {
                ErrorLogger.getInstance().debug(getClass(), "currentOrder == null");
                ordersPanel.setSingleLine(false);
                ordersPanel.setIndicatorVisibleAnimated(false);

                // currentBundle is non-null here, so this call cannot return null; only a NEW
                // bundle gets the no-prior status text.
                if (jaldaToRepository.getOrderBundle().getState() == OrderBundle.State.NEW) {
                    ordersPanel.setStatusText(getString(R.string.sp_transport_state_new_no_prior));
                }

                updateBottomViewsForState();
                // Returning here skips the status text, the close-versus-cancel choice and
                // updateCallDriverState.
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
                return;
            }

            updateBottomViewsForState();
            String state = JaldaToStatus.toCode(currentOrder.getState());
            // An order state with no status code also returns early, leaving the button text and
            // the call state unchanged.
            if (TextUtils.isEmpty(state)) {
                return;
            }

            ErrorLogger.getInstance().debug(getClass(), state);
            ordersPanel.setSingleLine(true);
            // The pager indicator shows only when the bundle holds more than one order.
            ordersPanel.setIndicatorVisibleAnimated(hasMultiBundles);
            ordersPanel.setStatusText(StateTextResolver.INSTANCE.getOrderStateText(currentOrder, this));

            if (!isBundleSizeChanged) {
                ordersPanel.showAlert();
            } else {
                runTransition(this::refreshOrdersPanel);
            }

            if (isAllOrdersCompleted()) {
                bottomView.setCancelButtonText(R.string.special_transport_close_bundle);
            } else {
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            }
        } else if (!isBundleFinished) {
            isBundleFinished = true;
            resetBottomPanels();

            if (isMapVisible()) {
                showBundleFinished();
            } else {
                isPendingFinishDialog = true;
            }
            disposables2.clear();
        }
        updateCallDriverState();
    }

    /**
     * The canceled check comes first, and an empty order list counts as all canceled. So a non-new
     * bundle with no orders shows the canceled dialog, not the finished one. Either branch stops
     * all screen subscriptions and shows the placeholders.
     */
    public final void updateBottomViewsForState() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        if (isAllOrdersCanceled() && !jaldaToRepository.getOrderBundle().isNew() && !isBundleCanceled) {
            resetBottomPanels();
            showBundleCanceled();
            disposables2.clear();
        } else if (isAllOrdersFinished() && !jaldaToRepository.getOrderBundle().isNew()
                && !bottomView.isClosingBundle() && !isBundleFinished) {
            resetBottomPanels();
            if (isMapVisible()) {
                showBundleFinished();
            } else {
                isPendingFinishDialog = true;
            }
            disposables2.clear();
        }
    }

    /**
     * Null entries are skipped and an empty list gives true. For example, [ABORTED, null] gives
     * true and [ABORTED, FINISHED] gives false.
     */
    public final boolean isAllOrdersCanceled() {
        List<JaldaToOrder2> orders = JaldaToRepository.getInstance().getBundleOrders();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder2 order : orders) {
            if (order != null && order.getState() != JaldaToStatus.ABORTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires every non-null order to be exactly FINISHED; an empty list gives true.
     */
    public final boolean isAllOrdersCompleted() {
        List<JaldaToOrder2> orders = JaldaToRepository.getInstance().getBundleOrders();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder2 order : orders) {
            if (order != null && order.getState() != JaldaToStatus.FINISHED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Relies on each order's own isFinished() rather than on a single state value; an empty list
     * gives true.
     */
    public final boolean isAllOrdersFinished() {
        List<JaldaToOrder2> orders = JaldaToRepository.getInstance().getBundleOrders();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder2 order : orders) {
            if (order != null && !order.isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses a strict limit of under 60 s, while scheduleCallBack accepts up to 60. For example, 59
     * disables the button and schedules the re-enable, and 60 enables it at once.
     */
    public final void updateCallDriverState() {
        if (bottomView != null) {
            Long secondsUntilCall = getCountdownSecondsWithFallback();
            if (secondsUntilCall != null && secondsUntilCall > 0 && secondsUntilCall < 60) {
                bottomView.setDriverCallEnableState(false);
                scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
            } else {
                bottomView.setDriverCallEnableState(true);
            }
        }
    }

    /**
     * Each finger lift starts a new timer and stores it in touchIdleSubscription; only the next
     * ACTION_DOWN in onMapTouch disposes the stored one.
     */
    public final void scheduleTouchIdle() {
        touchIdleSubscription = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> mapView.setUserInteracted(false));
        disposables2.add(touchIdleSubscription);
    }

    /**
     * After a successful confirmation the orders stream restarts, so the new order states come
     * through updateAllViews; a false result only shows a message.
     */
    public final void onCrewLoaded(boolean success) {
        setBundleLoadingVisible(false);
        if (success) {
            disposeOrders();

            subscribeToBundleOrders();
        } else {
            showViewMessageRes(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    /**
     * The message appears only while the map is visible; the error is logged in every case.
     */
    public final void onCrewLoadError(Throwable throwable) {
        setBundleLoadingVisible(false);
        ErrorLogger.getInstance().log(throwable);

        if (isMapVisible()) {
            showViewMessageRes(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    public final void setBundleLoadingVisible(boolean isLoading) {
        if (isLoading) {
            bundleLoadBack.setVisibility(View.VISIBLE);
            bundleLoadProgress.setVisibility(View.VISIBLE);
        } else {
            bundleLoadBack.setVisibility(View.GONE);
            bundleLoadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the bundle orders and selection, marks the data as cleared, drops the address draft
     * and stops location tracking. It then calls cancelBundleRequest, whose success opens
     * MainActivity and finishes this screen.
     */
    public final void closeBundleScreen() {
        JaldaToRepository.getInstance().clearBundleOrders();
        JaldaToRepository.getInstance().resetSelection();

        DraraRexManager.getInstance().reset();

        JaldaToRepository.getInstance().setDataCleared(true);
        OrderFacade.getInstance().clearAddressesAndComment();
        LocationStore.getInstance().setTrackingEnabled(false);
        LocationStore.getInstance().clearSavedLocation();

        cancelBundleRequest();
    }

    /**
     * checkOrderStateAsync must report true for the cancel request to be sent. A false result ends
     * the Maybe empty and nothing happens. Otherwise the error list from cancelBundle goes to
     * onBundlesChecked, and failures go to handleCloseError.
     */
    public void confirmCloseBundle() {
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        Disposable subscription = jaldaToRepository
                .checkOrderStateAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(isClosed -> (Boolean) isClosed)
                .flatMap(isClosed -> jaldaToRepository
                        .cancelBundle(jaldaToRepository.getBundleId())
                        .toMaybe()
                        .subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(errors -> onBundlesChecked((List) errors), error -> handleCloseError((Throwable) error));

        disposables2.add(subscription);
    }

    /**
     * A blocked account goes to onMapReady; any other error shows the cannot-close dialog.
     */
    public final void handleCloseError(Throwable throwable) {
        if (throwable instanceof AccountBlockedException) {
            onMapReady();
        } else {
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessageRes(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                    .setButton0Res(android.R.string.ok, null)
                    .setCancelable(true)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    /**
     * The placeholder animations start before the placeholders take the bottom and top containers;
     * refreshViews stops them when real data replaces them.
     */
    public final void resetBottomPanels() {
        if (stateView != null) {
            stateView.startPlaceholderAnimation();
        }
        if (stateStub != null) {
            stateStub.startAnimations();
        }

        replaceView(bottomContainer, stateView);
        replaceView(topContainer, stateStub);
    }

    /**
     * Not cancelable, so the OK button, which runs closeBundleScreen, is the only way out; the
     * flag is set before the dialog appears.
     */
    public final void showBundleCanceled() {
        isBundleCanceled = true;
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.special_transport_bundle_canceled)
                .setButton0Res(android.R.string.ok, this::closeBundleScreen)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Not cancelable, with OK running closeBundleScreen; setting the flag blocks
     * updateBundleStatus and updateBottomViewsForState from starting the finished flow again.
     */
    public final void showBundleFinished() {
        isBundleFinished = true;
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.special_transport_bundle_finished)
                .setButton0Res(android.R.string.ok, this::closeBundleScreen)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Needs both ids from the push. The push data is cleared at once, so each push is handled only
     * once. A different bundle found in the bundle map becomes the selection and the orders stream
     * restarts with isBundleSwitching set, so applyBundleDisplay selects the pushed order. For the
     * current bundle, the pager selects the order if it is not already current.
     */
    public final void handleNewIntentParams() {
        PushMessageHandler pushMessageHandler = PushMessageHandler.getInstance();
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        String orderIdString = pushMessageHandler.getOrderId();
        String bundleIdString = pushMessageHandler.getOrderBundleId();
        if (bundleIdString == null || bundleIdString.isEmpty() || orderIdString == null || orderIdString.isEmpty()) {
            return;
        }
        pushMessageHandler.setData(null);

        long orderId = -1L;
        long bundleId = -1L;
        try {
            orderId = Long.parseLong(orderIdString);
            bundleId = Long.parseLong(bundleIdString);
            // pendingOrderId is set only when both ids parse; a parse failure leaves both at -1
            // and the method returns below.
            pendingOrderId = orderId;
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().log(e);
        }

        if (orderId == -1L || bundleId == -1L) {
            return;
        }

        if (jaldaToRepository.getBundleId() != bundleId) {
            Map<OrderBundle, List<JaldaToOrder2>> bundleOrders = jaldaToRepository.getBundleOrdersMap();
            if (bundleOrders != null && !bundleOrders.isEmpty()) {
                for (OrderBundle bundle : bundleOrders.keySet()) {
                    if (bundle != null && bundle.getId() == bundleId) {
                        disposeOrders();
                        isBundleSwitching = true;
                        jaldaToRepository.setOrderBundleId(bundle.getId());
                        jaldaToRepository.setOrderBundle(bundle);
                        subscribeToBundleOrders();
                        return;
                    }
                }
            }
        } else {
            JaldaToOrder2 order = jaldaToRepository.getOrder();
            if (order != null && order.getOrderId() != orderId) {
                ordersPanel.selectOrder(orderId);
            }
        }
    }

    public final void trackScreenOpen() {
        AnalyticsManager.getInstance().setCurrentScreen(this, Screens.BUNDLES_STATUS, getClass(), new Bundle());
    }

    /**
     * With gesture navigation the bottom padding is octa_1_margin, and otherwise it is the
     * navigation-bar height; the start, top and end padding are kept.
     */
    public void updateBottomPadding(boolean hasNavigationBar) {
        View container = this.bottomContainer;
        if (container == null) {
            return;
        }
        if (hasNavigationBar) {
            container.setPaddingRelative(container.getPaddingStart(), bottomContainer.getPaddingTop(), bottomContainer.getPaddingEnd(),
                    (int) getResources().getDimension(R.dimen.octa_1_margin));
        } else {
            container.setPaddingRelative(container.getPaddingStart(), bottomContainer.getPaddingTop(), bottomContainer.getPaddingEnd(),
                    ScreenUtils.getNavigationBarHeight(this));
        }
    }

    /**
     * End action of hideCrewImage. It disposes any photo load still running, resets zoom with a
     * maximum of 5, and drops the bitmap.
     */
    public final void clearCrewImage() {
        if (crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
        }

        crewImageView.resetZoom();
        crewImageView.setMaxZoom(5f);
        crewImageView.setImageBitmap((Bitmap) null);
    }

    /**
     * The image view hides last, and its end action clears the image, so the picture stays on
     * screen until the fade ends.
     */
    public final void hideCrewImage() {
        ScreenSwitchAnimations.setVisibilityAnimated(crewImageContainer, false, null);
        ScreenSwitchAnimations.setVisibilityAnimated(crewImageClose, false, null);
        ScreenSwitchAnimations.setVisibilityAnimated(crewImageProgress, false, null);
        ScreenSwitchAnimations.setVisibilityAnimated(crewImageView, false, this::clearCrewImage);
    }

    /**
     * A brightness below 168 gets the select_crew_image_container_color background with the photo
     * close icon, and anything else gets black75 with the sharing close icon. For example, 100
     * picks the first and 200 the second.
     */
    public final void applyCrewImageColor(int averageColor) {
        if (averageColor < 168) {
            crewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            crewImageClose.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            crewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            crewImageClose.setImageResource(R.drawable.ic_sharing_close);
        }
    }

    /**
     * Each photo starts with zoom reset and a maximum zoom of 5.
     */
    public final void showCrewPhoto(Bitmap photo) {
        crewImageView.resetZoom();
        crewImageView.setMaxZoom(5f);
        crewImageView.setImageBitmap(photo);

        ScreenSwitchAnimations.setVisibilityAnimated(crewImageContainer, true, null);
        ScreenSwitchAnimations.setVisibilityAnimated(crewImageClose, true, null);
        ScreenSwitchAnimations.setVisibilityAnimated(crewImageView, true, null);
    }

    /**
     * Shows the viewer with its progress bar before the load starts. With no current order it
     * shows an error and hides the viewer, but an order without crew info opens nothing.
     */
    @Override
    public void onCarPhotoClick() {
        if (!CrewListManager.getInstance().isShowCrewCarEnabled()) {
            return;
        }
        JaldaToOrder2 order = JaldaToRepository.getInstance().getOrder();
        if (order != null) {
            CrewInfo crewInfo = order.getCrewInfo();
            if (crewInfo != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(crewImageContainer, true, null);
                ScreenSwitchAnimations.setVisibilityAnimated(crewImageClose, true, null);
                ScreenSwitchAnimations.setVisibilityAnimated(crewImageProgress, true, null);

                crewSubscription = CrewListManager.getInstance().loadCrewPhotoRx(crewInfo)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCrewInfo, this::handleCrewError);
                disposables2.add(crewSubscription);
            }
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        }
    }

    /**
     * Same flow as onCarPhotoClick, but the loaded crew info is mapped to its driver photo string.
     */
    @Override
    public void onDriverPhotoClick() {
        if (!CrewListManager.getInstance().isShowCrewPhotoEnabled()) {
            return;
        }
        JaldaToOrder2 order = JaldaToRepository.getInstance().getOrder();
        if (order != null) {
            CrewInfo crewInfo = order.getCrewInfo();
            if (crewInfo != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(crewImageContainer, true, null);
                ScreenSwitchAnimations.setVisibilityAnimated(crewImageClose, true, null);
                ScreenSwitchAnimations.setVisibilityAnimated(crewImageProgress, true, null);

                crewSubscription = CrewListManager.getInstance().loadDriverPhotoRx(crewInfo).map(CrewInfo::getDriverPhoto)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCrewImageUrl, this::handleDriverPhotoError);
                disposables2.add(crewSubscription);
            }
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        }
    }

    /**
     * The literal "No photo" gets its own message. A non-empty value is decoded by
     * MediaContentProvider, its brightness picks the viewer colors, and the progress bar is
     * hidden. A null or empty value shows the generic error.
     */
    public final void showCrewInfo(CrewInfo crewInfo) {
        String photo = crewInfo.getCarPhoto();
        if (photo != null && !photo.isEmpty()) {
            if (photo.equals("No photo")) {
                onError(R.string.crew_state_image_no_photo_msg);
                hideCrewImage();
                return;
            }

            ScreenSwitchAnimations.setVisibilityAnimated(crewImageProgress, false, null);
            Bitmap image = MediaContentProvider.getInstance().decodeImage(photo);
            int averageColor = BitmapUtils.calculateBrightness(image, 1);
            applyCrewImageColor(averageColor);
            showCrewPhoto(image);
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        }
    }

    /**
     * The string is passed to decodeImage exactly as in showCrewInfo, with the same "No photo" and
     * empty-value handling.
     */
    public final void showCrewImageUrl(String crewPhoto) {
        if (crewPhoto != null && !crewPhoto.isEmpty()) {
            if (crewPhoto.equals("No photo")) {
                onError(R.string.crew_state_image_no_photo_msg);
                hideCrewImage();
                return;
            }
            ScreenSwitchAnimations.setVisibilityAnimated(crewImageProgress, false, null);
            Bitmap image = MediaContentProvider.getInstance().decodeImage(crewPhoto);
            int averageColor = BitmapUtils.calculateBrightness(image, 1);
            applyCrewImageColor(averageColor);
            showCrewPhoto(image);
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        }
    }

    /**
     * Any failure shows the generic message and hides the viewer, and a blocked account also
     * triggers onMapReady.
     */
    public final void handleCrewError(Throwable throwable) {
        if (throwable instanceof AccountBlockedException) {
            onMapReady();
        }
        onError(R.string.dialog_about_unable_to_cancel_order_title);
        hideCrewImage();
        ErrorLogger.getInstance().log(throwable);
    }

    public final void handleDriverPhotoError(Throwable throwable) {
        if (throwable instanceof AccountBlockedException) {
            onMapReady();
        }
        onError(R.string.dialog_about_unable_to_cancel_order_title);
        hideCrewImage();
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Scans every order in the bundle. A matching order becomes current, and the pager text, map,
     * bundle view and bottom view are refreshed from it; an unknown id changes nothing.
     */
    @Override
    public void onOrderSelected(long orderId) {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

        List<JaldaToOrder2> ordersOnBundle = jaldaToRepository.getBundleOrders();
        for (JaldaToOrder2 order : ordersOnBundle) {
            if (order != null && order.getOrderId() == orderId) {
                jaldaToRepository.setCurrentOrder(order);

                ordersPanel.setSingleLine(true);
                ordersPanel.setStatusText(StateTextResolver.INSTANCE.getOrderStateText(order, this));

                if (mapView != null) {
                    mapView.refresh();
                }

                if (bundleView != null) {
                    bundleView.setJaldaToOrder(order);
                    bundleView.showAlert();
                }
                if (bottomView != null) {
                    bottomView.refresh();
                }
            }
        }
    }

    /**
     * End listener for runTransition in updateBundleStatus, called after the mode is back to NONE.
     */
    public final void refreshOrdersPanel() {
        ordersPanel.showAlert();
    }

    @Override
    public void onOrderStateSelected(OrderState selectedGroupId) {

    }

    @Override
    public void onCityChanged(CityInfo selectedCity) {

    }

    /**
     * NONE is the collapsed default; STATE shows bundleView in the middle container over the
     * overlay; ATTRS shows the attribute list and blocks drags.
     */
    @Keep
    public enum DisplayMode { STATE, ATTRS, NONE }

    /**
     * Static helpers that read the current order from JaldaToRepository on every call.
     */
    public abstract static class CrewCallHelper {

        public static boolean canCallCrew() {
            return hasActiveCrew();
        }

        public static String getCrewDriverPhone() {
            return getDriverPhone();
        }

        /**
         * Requires driver callback to be enabled and the current order to carry crew info.
         */
        public static boolean hasActiveCrew() {
            return OrderFacade.getInstance().isDriverCallbackEnabled() && getCurrentCrewInfo() != null;
        }

        /**
         * True when the selected VTM has a non-empty company phone in TaxiCompanyRepository.
         */
        public static boolean hasVtmPhoneNumber() {
            VtmInfo info = VtmCityManager.getInstance().getSelectedVtm();
            return !TextUtils.isEmpty(TaxiCompanyRepository.getInstance().getCompanyPhone(info));
        }

        public static boolean hasDriverPhone() {
            return !TextUtils.isEmpty(getDriverPhone());
        }

        /**
         * Null when there is no current order, or when the order has no crew info.
         */
        public static CrewInfo getCurrentCrewInfo() {
            JaldaToOrder2 mCurrentOrder = JaldaToRepository.getInstance().getOrder();
            if (mCurrentOrder == null) {
                return null;
            }
            return mCurrentOrder.getCrewInfo();
        }

        public static String getDriverPhone() {
            CrewInfo crew = getCurrentCrewInfo();
            if (crew == null) {
                return null;
            }
            return crew.getDriverPhone();
        }
    }
}
