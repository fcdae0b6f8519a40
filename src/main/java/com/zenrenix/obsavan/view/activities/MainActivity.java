package com.zenrenix.obsavan.view.activities;

import app.order.OrderFacade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import loaders.ListLoader;

import city.CityRepository;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderState;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.utils.DisplayUtils;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import dn.f_2;
import dn.n_2;
import dn.p_2;
import dn.v_2;

import app.payment.PaymentManager;

import jaldato.JaldaToRepository;

import callbacks.ScreenCallback;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.OrderScreen;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.RoadEventViewDialog;
import app.dialogs4.SelectCrewDialog;
import events.AppEvent;
import filters.ItemsFilter;
import logging.ErrorLogger;
import app.promotion.PromoCodeController;
import crew.gps.RoadEventsRepository;
import settings.AppSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main map screen. It is the listener for the menu, map, pin, crew-type switch, dialogs and GPS
 * receiver, and the many static methods below forward to instance members with the activity passed
 * in explicitly.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, BlackListDialog.Listener,
        SelectCrewDialog.CrewSelectListener, ScreenCallback, InvoiceRequestDialog.InvoiceRequestListener,
        CreateRoadEventDialog.RoadEventCreateListener, GpsStateChangeReceiver.StateChangeListener,
        DraraRexSwitch.Listener, PinView.PinViewListener {
    /**
     * Static so the launching code can set it before any instance exists; both start and
     * startWithRoute set it to true before startActivity.
     */
    public static boolean hasPendingRouteOrder;
    /**
     * Only startWithRoute writes this; start leaves whatever route was stored before.
     */
    public static RouteInfo lastRouteInfo;
    public ImageView currentLocationHoverImage;
    public boolean geocodeOnRelease;
    public Handler flapHandler;
    public GpsStateChangeReceiver gpsStateReceiver;
    public Runnable flapRunnable;
    public ConstraintLayout noGpsContainer;
    public boolean emptyAddressHint;
    public boolean openDialogOnPinInit;
    public boolean mapOnly;
    public boolean googlePaymentWaitingForAddressEdition;
    public boolean googlePayStarted;
    public gn.b_2 auctionDisposable;
    public gn.b_2 positionSubscription;
    public boolean initialLoadStarted;
    public gn.b_2 roadEventsSubscription;
    public gn.b_2 arrivalDisposable;
    public gn.b_2 cityLocationSubscription;
    public float touchDownX;
    public gn.b_2 addressDisposable;
    public float touchDownY;
    public Handler hideHandler;
    public Runnable hideTask;
    public boolean cityDialogShown;
    public gn.b_2 addressSubscription;
    public boolean cityCenterApplied;
    public boolean addressesLoaded;
    public boolean ordersHintShown;
    public boolean permissionRequesting;
    public Drawable bonusDrawable;
    public Handler autoCloseHandler;
    public Drawable bonusActiveDrawable;
    public Runnable autoCloseRunnable;
    public Drawable backArrowDrawable;
    public Handler deferredRefreshHandler;
    public Drawable firstCachedIcon;
    public Runnable deferredRefreshRunnable;
    public Drawable secondCachedIcon;
    public Runnable pendingRunnable;
    public Drawable thirdCachedIcon;
    public Handler hideLoadingHandler;
    public Handler mainHandler;
    public Runnable hideLoadingRunnable;
    public Runnable deferredUpdate;
    public boolean menuAnimating;
    public gn.b_2 clockSubscription;
    public gn.b_2 sharedPrefsDisposable;
    public Handler fetchHandler;
    public Runnable fetchRunnable;
    public int mapItemCount;
    public int leftPanelHeight;
    public boolean isPreScreenVisible;
    public boolean isNightMode;
    public CityInfo currentCity;
    public View newsAvailableIcon;
    public boolean isRetryPending;
    public AbstractAddressMap mapView;
    public View waitProgressShadow;
    public MapViewTouchableLayer mapTouchLayer;
    public ProgressBar transferProgressBar;
    public MainMenuView mainMenu;
    public TextView transferProgressTitle;
    public FrameLayout mapFrameLayout;
    public TextView transferProgressMessage;
    public View ordersButton;
    public DraraRexSwitch draraRexSwitch;
    public TextView ordersCountText;
    public ConstraintLayout bottomPanel;
    public View routeView;
    public View whiteFlap;
    public TextView bottomTitleView;
    public ProgressBar loadProgressBar;
    public ConstraintLayout bonusesButton;
    public View logoCountBackground;
    public ConstraintLayout gpayBottomLayout;
    public TextView logoCountText;
    public PinView pinView;
    public CrewType currentCrewType;
    public Button finishButton;
    public Handler callbackHandler;
    public View currentLocationButton;
    public Runnable delayedRunnable;
    public View backToPreScreenButton;
    public boolean isOrderConfirmed;
    public ImageView centerIcon;
    public boolean isMapLocked;
    /**
     * Subscriptions from subscribeToRoadEvents and startPeriodicUpdate are registered here as well
     * as in their own fields.
     */
    public final gn.a_2 disposables = new gn.a_2();
    public boolean locationLost = false;
    public boolean crewsLoadEnabled = true;
    public final eo.b_2 crewsSubject = eo.b_2.s0();
    public boolean busMode = false;
    public float maxSheetHeight = 50.0F;

    /**
     * Forwarder: the activity is passed in explicitly so code holding only a MainActivity
     * reference can call the handler.
     */
    public static void invokeHandleLoadError(MainActivity activity, Throwable error) {
        activity.handleLoadError(error);
    }

    public static void invokeOnCrewsLoaded(MainActivity activity, List list) {
        activity.onCrewsLoaded(list);
    }

    public static v_2 requestDeviceInfoSingle(DeviceInfo info) {
        return requestDeviceInfo(info);
    }

    public static p_2 invokeLoadServiceInfo(PromoCodeController controller, String phoneNumber, Long amount) {
        return loadServiceInfo(controller, phoneNumber, amount);
    }

    public static void invokeOnPromoError(MainActivity activity, Throwable error) {
        activity.onPromoError(error);
    }

    /**
     * The click listener goes on orders_clickable, not on ordersButton itself.
     */
    private void initOrdersButton() {
        ordersButton = findViewById(com.zenrenix.obsavan.R.id.orders_button);
        MainActivity activity = this;
        findViewById(com.zenrenix.obsavan.R.id.orders_clickable).setOnClickListener(view1 -> activity.onOrdersClick(view1));
        ordersCountText = (TextView) findViewById(com.zenrenix.obsavan.R.id.orders_count);
        updateOrdersCount();
        TextView title = (TextView) findViewById(com.zenrenix.obsavan.R.id.orders_title);
        // Caps the title at a fraction of the screen width, e.g. 1080 px / 2.75 = 392.7, cast down
        // to 392 px.
        title.setMaxWidth((int) (DisplayUtils.getScreenWidth() / 2.75));
        title.setText(com.zenrenix.obsavan.R.string.orders_button_title);
    }

    public static v_2 requestGpayToken(String data, GpayTransaction transaction) {
        return PaymentManager.getInstance().requestGpayPayment(data);
    }

    /**
     * The map may not exist yet, so this is a no-op until mapView is set.
     */
    private void hideMap() {
        AbstractAddressMap mapView = this.mapView;
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Starts the screen with the pending-route flag set but no new route; lastRouteInfo keeps its
     * previous value.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        hasPendingRouteOrder = true;
        context.startActivity(intent);
    }

    public static ConstraintLayout getBottomPanel(MainActivity activity) {
        return activity.bottomPanel;
    }

    private List filterItems(List list) {
        return ItemsFilter.getInstance().filter(list);
    }

    public static v_2 requestDeviceInfo(DeviceInfo info) {
        return OrderFacade.getInstance().createOrder().E(co.a_2.b());
    }

    /**
     * The route is stored statically before the activity starts, so it must be set before the flag
     * is acted on.
     */
    public static void startWithRoute(Context context, RouteInfo route) {
        lastRouteInfo = route;
        hasPendingRouteOrder = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static void invokeOnCodeResponse(MainActivity activity, CodeResponse response) {
        activity.onCodeResponse(response);
    }

    public static Button getFinishButton(MainActivity activity) {
        return activity.finishButton;
    }

    /**
     * Animates scale only; after hiding, the view keeps its visibility and layout space.
     * ViewPropertyAnimator starts on its own, so no start() call is needed.
     */
    private void animateScale(View view, boolean show) {
        if (show) {
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(250L);
        } else {
            view.animate().scaleX(0.0F).scaleY(0.0F).setDuration(250L);
        }
    }

    public static n_2 invokeRefreshOrderState(Boolean value) {
        return refreshOrderState(value);
    }

    public static Runnable getPendingRunnable(MainActivity activity) {
        return activity.pendingRunnable;
    }

    private void initWaitProgress() {
        waitProgressShadow = findViewById(com.zenrenix.obsavan.R.id.wait_progress_shadow);
        transferProgressBar = (ProgressBar) findViewById(com.zenrenix.obsavan.R.id.wait_progress_transfer_progress);
        transferProgressTitle = (TextView) findViewById(com.zenrenix.obsavan.R.id.wait_progress_transfer_progress_title);
        transferProgressMessage = (TextView) findViewById(com.zenrenix.obsavan.R.id.wait_progress_transfer_progress_msg);
    }

    public static boolean handleFundsError(MainActivity activity, Throwable error) {
        return activity.onError(error);
    }

    public static zq.a_2 mapRoadEventsFlow(MainActivity activity, f_2 flow) {
        return activity.withPollTimeout(flow);
    }

    public static AbstractAddressMap getMapView(MainActivity activity) {
        return activity.mapView;
    }

    private void initViews() {
        currentLocationButton = findViewById(com.zenrenix.obsavan.R.id.current_location_button_clickable);
        backToPreScreenButton = findViewById(com.zenrenix.obsavan.R.id.back_to_pre_screen_clickable);
        centerIcon = (ImageView) findViewById(com.zenrenix.obsavan.R.id.current_location_button_image);
        currentLocationHoverImage = (ImageView) findViewById(com.zenrenix.obsavan.R.id.current_location_button_image_hover);
        mainViewGroup = (ConstraintLayout) findViewById(com.zenrenix.obsavan.R.id.main_activity_view_group);
        mapTouchLayer = (MapViewTouchableLayer) findViewById(com.zenrenix.obsavan.R.id.main_activity_map_touchable_layer);
        pinView = (PinView) findViewById(com.zenrenix.obsavan.R.id.pre_screen_position_pin);
        finishButton = (Button) findViewById(com.zenrenix.obsavan.R.id.geocoding_finish);
        newsAvailableIcon = findViewById(com.zenrenix.obsavan.R.id.taxi_company_news_available_icon);
        whiteFlap = findViewById(com.zenrenix.obsavan.R.id.white_flap);
        loadProgressBar = (ProgressBar) findViewById(com.zenrenix.obsavan.R.id.load_progress);
        logoCountBackground = findViewById(com.zenrenix.obsavan.R.id.layout_taxi_company_logo_count_back);
        logoCountText = (TextView) findViewById(com.zenrenix.obsavan.R.id.layout_taxi_company_logo_count);
    }

    /**
     * Passes the event straight to the map container, bypassing the touch layer above it.
     */
    private void dispatchMapTouch(MotionEvent event) {
        mapFrameLayout.dispatchTouchEvent(event);
    }

    public static v_2 invokeFetchOrdersByParams(JaldaToRepository repository, Map params) {
        return fetchOrdersByParams(repository, params);
    }

    public static void invokeOnGpsEnabledChanged(MainActivity activity, boolean enabled) {
        activity.onGpsEnabledChanged(enabled);
    }

    public static MainMenuView getMainMenu(MainActivity activity) {
        return activity.mainMenu;
    }

    /**
     * Subscribes at most once. It returns early when road events are off in settings, when the
     * repository has no database, or when a subscription already exists.
     */
    private void subscribeToRoadEvents() {
        if (!AppSettings.getInstance().isRoadEventsEnabled()) {
            return;
        }
        RoadEventsRepository repository = RoadEventsRepository.getInstance();
        if (!repository.hasDatabase()) {
            return;
        }
        // A non-null field means a subscription is already live. disposeRoadEventsSubscription
        // resets it to null so a later call can subscribe again.
        if (roadEventsSubscription == null) {
            // The field is assigned inside the expression, before the subscription is added to
            // disposables, so a re-entrant call already sees it as non-null.
            gn.b_2 subscription = roadEventsSubscription = repository.loadEventTypesSingle().q()
                    .z(flow -> pollRoadEvents(this, (f_2) flow)).E(co.a_2.b()).f(repository.loadEventsPeriodically())
                    .t0(co.a_2.b()).a0(fn.a_2.a())
                    .p0(events -> invokeShowRoadEvents(this, (List) events),
                    error -> invokeRoadEventsError(this, (Throwable) error));
            disposables.b(subscription);
        }
    }

    public static void invokeOnMapError(MainActivity activity, Throwable error) {
        activity.onMapError(error);
    }

    public static View getOrdersButton(MainActivity activity) {
        return activity.ordersButton;
    }

    public static AddressBeforeCreating invokeApplyGeoPosition(MainActivity activity, GeoPosition position,
            AddressBeforeCreating creating) {
        return activity.applyGeoPosition(position, creating);
    }

    public static void setOrdersHintShown(MainActivity activity, boolean shown) {
        activity.ordersHintShown = shown;
    }

    public static boolean invokeHandleGeocodingError(MainActivity activity, Throwable error) {
        return handleGeocodingError(activity, error);
    }

    public static boolean invokeIsOrderError(MainActivity activity, Throwable error) {
        return isOrderError(activity, error);
    }

    public static v_2 invokeMapCrewGroups(MainActivity activity, List list) {
        return activity.mapCrewGroups(list);
    }

    public static void setPendingRunnable(MainActivity activity, Runnable runnable) {
        activity.pendingRunnable = runnable;
    }

    public static void invokeOnAppEvent(MainActivity activity, AppEvent event) {
        activity.onAppEvent(event);
    }

    public static void invokeOnOrdersLoaded(MainActivity activity, List list) {
        activity.onOrdersLoaded(list);
    }

    public static void setMenuAnimating(MainActivity activity, boolean animating) {
        activity.menuAnimating = animating;
    }

    /**
     * Resetting to null makes repeated calls harmless; the second call finds nothing to act on.
     */
    private void disposeArrivalSubscription() {
        gn.b_2 subscription = arrivalDisposable;
        if (subscription != null) {
            subscription.d();
            arrivalDisposable = null;
        }
    }

    public static void callApplyOrderState(MainActivity activity, OrderState state) {
        activity.applyOrderState(state);
    }

    // The container is dimmed and takes the clicks while the button itself is disabled.
    private void setGpsControlsEnabled(boolean enabled) {
        View currentLocationButton = this.currentLocationButton;
        if (currentLocationButton != null) {
            currentLocationButton.setEnabled(enabled);
            this.currentLocationButton.setClickable(enabled);
            this.currentLocationButton.setFocusable(enabled);
            View parent = (View) this.currentLocationButton.getParent();
            if (parent != null) {
                parent.setAlpha(enabled ? 1.0F : 0.4F);
                parent.setEnabled(!enabled);
                parent.setClickable(!enabled);
                parent.setFocusable(!enabled);
            }
        }
        // The menu's GPS block follows the same flag even when the location button was never
        // found.
        MainMenuView mainMenu = this.mainMenu;
        if (mainMenu != null) {
            mainMenu.setEnableGpsBlock(enabled);
        }
    }

    public static void invokeOnVtmInfoLoaded(MainActivity activity, VtmInfo info) {
        activity.onVtmInfoLoaded(info);
    }

    public static void invokeOnVtmInfoError(MainActivity activity, Throwable error) {
        activity.onVtmInfoError(error);
    }

    public static void invokeOnAddressesLoaded(MainActivity activity, List list) {
        activity.onAddressesLoaded(list);
    }

    public static void callHandleBackPress(MainActivity activity) {
        activity.handleBackPress();
    }

    public static void invokeOnMapPositionsReady(MainActivity activity, MapGeoPosition[] positions) {
        activity.onMapPositionsReady(positions);
    }

    public static void callRefreshOrdersButton(MainActivity activity) {
        activity.refreshOrdersButton();
    }

    public static void invokeOnDepartureAddressReady(MainActivity activity, AddressBeforeCreating creating) {
        activity.onDepartureAddressReady(creating);
    }

    public static ConstraintLayout getRootLayout(MainActivity activity) {
        return activity.rootLayout;
    }

    public static void ignoreResult(List list) {}

    public static void invokeLogLoadError(Throwable error) {
        logLoadError(error);
    }

    public static void callShowViews(MainActivity activity, View view, View view1, View view2) {
        activity.showViews(view, view1, view2);
    }

    public static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    // Builds the departure address from the first geocoding result, or from the raw coordinates when there is none.
    public static AddressBeforeCreating toAddressBeforeCreating(GeoPosition position, List list) {
        // The first suggestion is modified in place: if it has no coordinates, it takes the
        // geocoded position, so the caller's list sees the change.
        if (!list.isEmpty() && list.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) list.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }
        if (!list.isEmpty() && list.get(0) != null) {
            SuggestedAddress address = (SuggestedAddress) list.get(0);
            if (address != null && !address.withCoordinates()) {
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
            }
        }
        AddressBeforeCreating creating;
        // An empty list or a null first element falls back to a coordinate-only address; otherwise
        // the suggestion is wrapped with the source tag "map".
        if (!list.isEmpty() && list.get(0) != null) {
            creating = new AddressBeforeCreating((SuggestedAddress) list.get(0), "map");
        } else {
            creating = new AddressBeforeCreatingByCoordinate(new MapGeoPosition(position.getLatitude(),
                    position.getLongitude()));
        }
        // The geocode start time is copied in both branches, so timing is kept even for
        // coordinate-only addresses.
        creating.setGeocodeStartTime(position.getGeocodeStartTime());
        // Only a suggestion supplies a city; the coordinate-only address gets none here.
        if (!list.isEmpty() && list.get(0) != null) {
            creating.setCity(((SuggestedAddress) list.get(0)).getCity());
        }
        return creating;
    }

    public static zq.a_2 invokeMapPollingFlow(MainActivity activity, f_2 flow) {
        return activity.mapPollingFlow(flow);
    }

    public static void invokeOnPollingError(MainActivity activity, Throwable error) {
        activity.onPollingError(error);
    }

    public static boolean callApplyTopMargins(MainActivity activity, Window window) {
        return activity.applyTopMargins(window);
    }

    public static void invokeShowMessage(MainActivity activity, String message) {
        activity.showMessage(message);
    }

    public static boolean invokeIsPollingError(MainActivity activity, Throwable error) {
        return isPollingError(activity, error);
    }

    public static void invokeOnCityError(MainActivity activity, Throwable error) {
        activity.onCityError(error);
    }

    public static View getOverlayView(MainActivity activity) {
        return activity.overlayView;
    }

    public static boolean handleMapError(MainActivity activity, Throwable error) {
        return activity.onError(error);
    }

    public static void invokeOnPreliminaryInfoLoaded(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    public static void invokeOnBlockStateChanged(MainActivity activity, boolean blocked) {
        activity.onBlockStateChanged(blocked);
    }

    public static View getOverlay(MainActivity activity) {
        return activity.overlayView;
    }

    public static void logLoadError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Clears the cached arrival address and the city loading flag before logging, so both are
     * reset even if logging itself fails.
     */
    public static void resetOnError(Throwable error) {
        OrderFacade.getInstance().setCachedArrivalAddress(null);
        CityRepository.getInstance().setLoading(false);
        ErrorLogger.getInstance().log(error);
        CityRepository.getInstance().setLoading(false);
    }

    public static dn.d_2 invokeLoadPaymentRequest(PaymentManager manager, List list) {
        return loadPaymentRequest(manager, list);
    }

    public static View obtainOverlayView(MainActivity activity) {
        return activity.overlayView;
    }

    /**
     * A null marker or a road event id of -1 means the marker is not tied to a road event, and no
     * dialog opens.
     */
    private void showRoadEventDialog(MapMarkerDescriptor marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            // Matches by id against the repository's current list; if the event is no longer
            // there, nothing opens.
            List list = RoadEventsRepository.getInstance().getEvents();
            if (!list.isEmpty()) {
                for (RoadEvent event : (List<RoadEvent>) list) {
                    if (event != null && event.getId() == marker.getRoadEventId()) {
                        RoadEventViewDialog dialog = new RoadEventViewDialog();
                        dialog.setRoadEvent(event);
                        dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    private void startPeriodicUpdate() {
        // 1000 ms timer whose completion runs onPeriodicUpdate; errors are only logged.
        dn.b_2 timer = dn.b_2.F(1000L, TimeUnit.MILLISECONDS).E(co.a_2.b()).v(fn.a_2.a());
        MainActivity activity = this;
        jn.a_2 action = () -> activity.onPeriodicUpdate();
        ErrorLogger logger = ErrorLogger.getInstance();
        gn.b_2 disposable = timer.C(action, error -> logger.log((Throwable) error));
        disposables.b(disposable);
    }

    public static boolean invokeHandleMapError(MainActivity activity, Throwable error) {
        return handleMapError(activity, error);
    }

    public static View fetchOverlayView(MainActivity activity) {
        return activity.overlayView;
    }

    public static void invokeCheckOrderCreationResponse(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException,
            OrderForCreatingResponse.InsufficientFundsException {
        activity.checkOrderCreationResponse(response);
    }

    public static void invokeUpdateShortcuts(MainActivity activity, List list, ShortcutManager manager, List list1) {
        activity.updateShortcuts(list, manager, list1);
    }

    /**
     * Registered with this activity as lifecycle owner, so the callback is removed with it. It is
     * created enabled and takes every back press while the activity is active.
     */
    private void registerBackPressedCallback() {
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // handleBack returning true means the menu consumed the press. The map markers are
                // then resynced with whichever screen the menu now shows.
                if (MainActivity.getMainMenu(MainActivity.this) != null && MainActivity.getMainMenu(MainActivity.this).handleBack()) {
                    if (MainActivity.getMapView(MainActivity.this) != null && MainActivity.getMainMenu(MainActivity.this) != null) {
                        // NOTHING_SELECTED maps to main-screen crews and PRE_SCREEN to pre-screen
                        // crews. Any other screen keeps its marker mode but still refreshes.
                        if (MainActivity.getMainMenu(MainActivity.this).getDisplayingType() == OrderScreen.NOTHING_SELECTED) {
                            MainActivity.getMapView(MainActivity.this).setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
                        } else if (MainActivity.getMainMenu(MainActivity.this).getDisplayingType() == OrderScreen.PRE_SCREEN) {
                            MainActivity.getMapView(MainActivity.this).setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
                        }
                        MainActivity.getMapView(MainActivity.this).refreshMarkers();
                    }
                } else {
                    // Reached when the menu is missing or did not consume the press.
                    MainActivity.callHandleBackPress(MainActivity.this);
                }
            }
        });
    }

    public static void noOp() {}

    public static void logRequestError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    public static dn.d_2 loadPaymentRequest(PaymentManager manager, List list) {
        return manager.loadPaymentCards(true).T();
    }

    public static boolean isOrderError(MainActivity activity, Throwable error) {
        return activity.onError(error);
    }

    public static void invokeOnListLoaded(MainActivity activity, ListLoader loader, List list) {
        activity.onListLoaded(loader, list);
    }

    public static void invokeOnOrdersMapLoaded(MainActivity activity, Map map) {
        activity.onOrdersMapLoaded(map);
    }

    public static void invokeOnPromoCodeChecked(MainActivity activity, AppSettings settings, String code, CodeResponse response) {
        activity.onPromoCodeChecked(settings, code, response);
    }

    /**
     * Resetting to null lets subscribeToRoadEvents subscribe again, and makes a second call a
     * no-op.
     */
    private void disposeRoadEventsSubscription() {
        gn.b_2 subscription = roadEventsSubscription;
        if (subscription != null) {
            subscription.d();
            roadEventsSubscription = null;
        }
    }
}
