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


import city.CityRepository;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import app.map.descriptor.OrderState;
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
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuListener;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import addressevents.AddressEvent;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.SingleSource;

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
import logging.ErrorLogger;
import app.promotion.PromoCodeController;
import crew.gps.RoadEventsRepository;
import settings.AppSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewTreeObserver;
import androidx.core.content.ContextCompat;
import app.analytics.AnalyticsManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import crews.CrewListManager;
import app.map.descriptor.PointFocus;
import app.dialogs4.OrderCostDialog2;
import map.markers.PinIconFactory;
import obsavan.analytics.Screens;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.OrdersHistoryAddressView;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;
import java.util.ArrayList;
import java.util.HashMap;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.family.FamilyActivity;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectCrewTypeView;
import app.drararex.DraraRexManager;
import dialog.DialogFragmentBase;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import map.markers.CreateOrderMapState;
import requirements.RequirementsRepository;
import app.routes.RoutesState;
import app.vtm.selection.VtmCityManager;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import androidx.constraintlayout.widget.ConstraintSet;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.payment_provider.models.CreateInvoiceParam;
import io.reactivex.rxjava3.core.Observable;
import app.ordertime.OrderTimeManager;
import dialogs.DialogUtils;
import android.os.Vibrator;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.session.ReferralData;
import geo.markers.GeoQuad;
import geo.markers.GeoCircle;
import app.push2.PushMessageHandler;
import app.newaddresses.NewAddressManager;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import android.location.LocationManager;
import app.customization.CustomizationManager;
import app.dialogs4.SelectBusDialog;
import company.cache.TaxiCompanyRepository;
import connection.NetworkErrorListener;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToHelper;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import java.util.Date;
import app.map.descriptor.MapTimedPointDescriptor;
import app.news.NewsManager;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import app.map2.MapSettings;
import app.media.MediaCache;
import com.zenrenix.obsavan.ui.guides.GuidesActivity;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.view.ObsavanSwitchView;
import com.tbruyelle.rxpermissions2.Permission;
import io.reactivex.rxjava3.core.Single;
import java.util.Objects;
import android.view.Gravity;
import androidx.drawerlayout.widget.DrawerLayout;
import app.dialogs4.AttrErrorDialog;
import geometry.CityGeometry;
import app.polls.PollStore;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressSortHelper;
import com.zenrenix.obsavan.ui.add_card.AddCardActivity;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.view.activities.base.LocationActivity;
import android.content.res.Configuration;
import dialog.ObsavanBaseDialog;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressParser;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.obsavan.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.obsavan.view.view.main_menu.AuctionAmountView;
import com.zenrenix.obsavan.view.view.main_menu.MapSearchView;
import invoice.InvoiceSender;
import android.Manifest;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.view.activities.base.MenuActivity;
import android.graphics.drawable.Icon;
import com.zenrenix.obsavan.provider.order_provider.internal.PreliminaryCostCalculator;
import history.provider.OrdersHistoryManager;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import java.util.Collections;
import polls.PollItem;
import android.content.IntentFilter;
import app.comment.dialogs.NumberQuestionDialog;
import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import androidx.core.view.ViewCompat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Consumer;
import androidx.appcompat.app.AppCompatDelegate;
import com.bumptech.glide.Glide;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Main map screen. It is the listener for the menu, map, pin, crew-type switch, dialogs and GPS
 * receiver, and the many static methods below forward to instance members with the activity passed
 * in explicitly.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuListener,
        AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, BlackListDialog.Listener,
        SelectCrewDialog.CrewSelectListener, ScreenCallback, InvoiceRequestDialog.InvoiceRequestListener,
        CreateRoadEventDialog.RoadEventCreateListener, GpsStateChangeReceiver.StateChangeListener,
        DraraRexSwitch.Listener, PinView.PinViewListener, NetworkErrorListener {

    /**
     * These are static, so they are shared by every instance and survive the activity being
     * recreated. They are only reset when the process ends, which onDestroy forces once this
     * screen finishes.
     */
    public static boolean hasPendingRouteOrder = false;
    /**
     * Only startWithRoute writes this; start leaves whatever route was stored before.
     */
    public static RouteInfo lastRouteInfo = null;
    public ImageView currentLocationHoverImage;
    public boolean geocodeOnRelease = false;
    public Handler flapHandler;
    public GpsStateChangeReceiver gpsStateReceiver;
    public Runnable flapRunnable;
    public ConstraintLayout noGpsContainer;
    public boolean emptyAddressHint;
    public boolean openDialogOnPinInit;
    public boolean mapOnly;
    public boolean googlePaymentWaitingForAddressEdition;
    public boolean googlePayStarted = false;
    public Disposable auctionDisposable;
    public Disposable positionSubscription;
    public boolean initialLoadStarted;
    public Disposable roadEventsSubscription;
    public Disposable arrivalDisposable;
    public Disposable cityLocationSubscription;
    public float touchDownX;
    public Disposable addressDisposable;
    public float touchDownY;
    public Handler hideHandler;
    public Runnable hideTask;
    public boolean cityDialogShown;
    public Disposable addressSubscription;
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
    public Disposable clockSubscription;
    public Disposable sharedPrefsDisposable;
    public Handler fetchHandler;
    public Runnable fetchRunnable;
    public int mapItemCount;
    public int activeAnswersCount;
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
    public boolean crewTypeSwitched;
    public ImageView centerIcon;
    public boolean isMapLocked;
    /**
     * Subscriptions from subscribeToRoadEvents and startPeriodicUpdate are registered here as well
     * as in their own fields.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public boolean locationLost = false;
    public boolean crewsLoadEnabled = true;
    public final PublishSubject crewsSubject = PublishSubject.create();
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
        activity.onCrewsReloaded(list);
    }

    public static SingleSource requestDeviceInfoSingle(DeviceInfo info) {
        return requestDeviceInfo(info);
    }

    public static ObservableSource invokeLoadServiceInfo(PromoCodeController controller, String phoneNumber, Long amount) {
        return controller.checkPromoCode(phoneNumber).toObservable();
    }

    public static void invokeOnPromoError(MainActivity activity, Throwable error) {
        activity.handlePromoCodeError(error);
    }

    /**
     * The click listener goes on orders_clickable, not on ordersButton itself.
     */
    public final void updateOrdersCount() {
        ordersCountText.setText(String.valueOf(OrderFacade.getInstance().countOrders(false)));
    }

    private void initOrdersButton() {
        ordersButtonView = ordersButton = findViewById(com.zenrenix.obsavan.R.id.orders_button);
        MainActivity activity = this;
        findViewById(com.zenrenix.obsavan.R.id.orders_clickable).setOnClickListener(view1 -> activity.onCurrentOrdersClick(view1));
        countText = ordersCountText = (TextView) findViewById(com.zenrenix.obsavan.R.id.orders_count);
        updateOrdersCount();
        TextView title = (TextView) findViewById(com.zenrenix.obsavan.R.id.orders_title);
        // Caps the title at a fraction of the screen width, e.g. 1080 px / 2.75 = 392.7, cast down
        // to 392 px.
        title.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        title.setText(com.zenrenix.obsavan.R.string.orders_button_title);
    }

    public static SingleSource requestGpayToken(String data, GpayTransaction transaction) {
        return PaymentManager.getInstance().getDeviceInfoObservable(data);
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
   * The flag is reset before launching, so a fresh start never carries a pending route order.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    hasPendingRouteOrder = false;
    context.startActivity(intent);
  }

    public static ConstraintLayout getBottomContainer(MainActivity activity) {
        return activity.bottomPanel;
    }

    public static SingleSource requestDeviceInfo(DeviceInfo info) {
        return OrderFacade.getInstance().createOrder().subscribeOn(Schedulers.io());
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
        activity.handlePromoResponse(response);
    }

    public static Button getGeocodingFinishButton(MainActivity activity) {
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

    public static Runnable getPendingRunnable(MainActivity activity) {
        return activity.pendingRunnable;
    }

    private void initWaitProgress() {
        loadingContainer = waitProgressShadow = findViewById(com.zenrenix.obsavan.R.id.wait_progress_shadow);
        loadingProgressBar = transferProgressBar = (ProgressBar) findViewById(com.zenrenix.obsavan.R.id.wait_progress_transfer_progress);
        loadingTitleText = transferProgressTitle = (TextView) findViewById(com.zenrenix.obsavan.R.id.wait_progress_transfer_progress_title);
        loadingSubtitleText = transferProgressMessage = (TextView) findViewById(com.zenrenix.obsavan.R.id.wait_progress_transfer_progress_msg);
    }

    public static boolean handleFundsError(MainActivity activity, Throwable error) {
        return activity.onError(error);
    }

    public static Publisher mapRoadEventsFlow(MainActivity activity, Flowable flow) {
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
        contentLayout = mainViewGroup = (ConstraintLayout) findViewById(com.zenrenix.obsavan.R.id.main_activity_view_group);
        mapTouchLayer = (MapViewTouchableLayer) findViewById(com.zenrenix.obsavan.R.id.main_activity_map_touchable_layer);
        pinView = (PinView) findViewById(com.zenrenix.obsavan.R.id.pre_screen_position_pin);
        orderButton = finishButton = (Button) findViewById(com.zenrenix.obsavan.R.id.geocoding_finish);
        badgeView = newsAvailableIcon = findViewById(com.zenrenix.obsavan.R.id.taxi_company_news_available_icon);
        whiteFlap = findViewById(com.zenrenix.obsavan.R.id.white_flap);
        loadProgressBar = (ProgressBar) findViewById(com.zenrenix.obsavan.R.id.load_progress);
        badgeContainer = logoCountBackground = findViewById(com.zenrenix.obsavan.R.id.layout_taxi_company_logo_count_back);
        badgeCountText = logoCountText = (TextView) findViewById(com.zenrenix.obsavan.R.id.layout_taxi_company_logo_count);
    }

    /**
     * Passes the event straight to the map container, bypassing the touch layer above it.
     */
    private void dispatchMapTouch(MotionEvent event) {
        mapFrameLayout.dispatchTouchEvent(event);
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
            Disposable subscription = roadEventsSubscription = repository.loadEventTypesSingle().ignoreElement()
                    .repeatWhen(flow -> mapRoadEventsFlow(this, (Flowable) flow)).subscribeOn(Schedulers.io()).andThen(repository.loadEventsPeriodically())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(events -> { if (mapView != null) mapView.refreshMarkers(); },
                    error -> invokeOnMapError(this, (Throwable) error));
            disposables.add(subscription);
        }
    }

    public static void invokeOnMapError(MainActivity activity, Throwable error) {
        activity.logRequestError(error);
    }

    public static View getCrewsButton(MainActivity activity) {
        return activity.ordersButton;
    }

    public static AddressBeforeCreating invokeApplyGeoPosition(MainActivity activity, GeoPosition position,
            AddressBeforeCreating creating) {
        return activity.applyGeoPosition(position, creating);
    }

    public static void setOrdersHintShown(MainActivity activity, boolean shown) {
        activity.ordersHintShown = shown;
    }

    public static boolean invokeIsOrderError(MainActivity activity, Throwable error) {
        return isOrderError(activity, error);
    }

    public static void setPendingRunnable(MainActivity activity, Runnable runnable) {
        activity.pendingRunnable = runnable;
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
        Disposable subscription = arrivalDisposable;
        if (subscription != null) {
            subscription.dispose();
            arrivalDisposable = null;
        }
    }

    // The container is dimmed and takes the clicks while the button itself is disabled.
    private void setLocationControlsEnabled(boolean enabled) {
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
        activity.logRequestError(error);
    }

    public static void invokeOnAddressesLoaded(MainActivity activity, List list) {
        activity.onAddressesLoaded(list);
    }

    public static void callHandleBackPress(MainActivity activity) {
        activity.handleBackPress();
    }

    public static void invokeOnMapPositionsReady(MainActivity activity, MapGeoPosition[] positions) {
        activity.onMapPositionsChanged(positions);
    }

    public static void invokeOnDepartureAddressReady(MainActivity activity, AddressBeforeCreating creating) {
        activity.onDepartureAddressReady(creating);
    }

    public static ConstraintLayout getRootLayout(MainActivity activity) {
        return activity.mainViewGroup;
    }

    public static void ignoreResult(List list) {}

    public static void invokeLogLoadError(Throwable error) {
        logLoadError(error);
    }

    public static void callShowViews(MainActivity activity, View buttonLayout, View favoritesButton, View stubToolbar) {
        activity.applyTopMargins(buttonLayout, favoritesButton, stubToolbar);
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

    public static Publisher invokeMapPollingFlow(MainActivity activity, Flowable flow) {
        return activity.withTimeout(flow);
    }

    public static void invokeOnPollingError(MainActivity activity, Throwable error) {
        activity.logRequestError(error);
    }

    public static boolean callApplyTopMargins(MainActivity activity, Window window) {
        return activity.isKeyboardVisible(window);
    }

    public static boolean invokeIsPollingError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    public static void invokeOnCityError(MainActivity activity, Throwable error) {
        activity.logRequestError(error);
    }

    public static View getOverlayView(MainActivity activity) {
        return activity.loadingOverlay;
    }

    public static boolean handleMapError(MainActivity activity, Throwable error) {
        return activity.onError(error);
    }

    public static void invokeOnPreliminaryInfoLoaded(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    public static View getOverlay(MainActivity activity) {
        return activity.loadingOverlay;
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

    public static CompletableSource invokeLoadPaymentRequest(PaymentManager manager, List list) {
        return loadPaymentRequest(manager, list);
    }

    public static View obtainOverlayView(MainActivity activity) {
        return activity.loadingOverlay;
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
                        dialog.showOrQueue(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    /** Re-arms the animation after geocoding that a programmatic camera move switched off. */
    public final void onPeriodicUpdate() {
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(true);
        }
    }

    private void startPeriodicUpdate() {
        // 1000 ms timer whose completion runs onPeriodicUpdate; errors are only logged.
        Completable timer = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        MainActivity activity = this;
        Action action = () -> activity.onPeriodicUpdate();
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable disposable = timer.subscribe(action, error -> logger.log(error));
        disposables.add(disposable);
    }

    public static boolean invokeHandleMapError(MainActivity activity, Throwable error) {
        return handleMapError(activity, error);
    }

    public static View fetchOverlayView(MainActivity activity) {
        return activity.loadingOverlay;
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

    public final void logRequestError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(error);
    }

    public static CompletableSource loadPaymentRequest(PaymentManager manager, List list) {
        return manager.loadCardsOrDefault(true).ignoreElement();
    }

    public static boolean isOrderError(MainActivity activity, Throwable error) {
        return activity.onError(error);
    }

    public static void invokeOnPromoCodeChecked(MainActivity activity, AppSettings settings, String code, CodeResponse response) {
        activity.handlePromoResponse(response);
    }

    /**
     * Resetting to null lets subscribeToRoadEvents subscribe again, and makes a second call a
     * no-op.
     */
    private void disposeRoadEventsSubscription() {
        Disposable subscription = roadEventsSubscription;
        if (subscription != null) {
            subscription.dispose();
            roadEventsSubscription = null;
        }
    }

  public Drawable cachedIconFirst;

  public Drawable cachedIconSecond;

  public Drawable cachedIconThird;

  public Drawable bonusDrawable2;

  public View loadingContainer;

  public ProgressBar loadingProgressBar;

  public TextView loadingTitleText;

  public TextView loadingSubtitleText;

  public View ordersButtonView;

  public TextView countText;

  public ConstraintLayout secondaryPanel;

  public View badgeContainer;

  public TextView badgeCountText;

  /**
   * Holds the screen's request and event subscriptions; onDestroy clears them. Each request's
   * handle is added here rather than kept in a field.
   */
  public final CompositeDisposable disposedOnDestroy = new CompositeDisposable();

  /** Enables or disables one control of the main screen. */
  private void toggleView(View view, boolean state) {
    view.setEnabled(state);
  }

  // Applies toggleView to every control that is currently visible.
  private void toggleVisibleViews(boolean state) {
    // Hidden controls are skipped, so a view that is GONE or INVISIBLE keeps whatever state it
    // had.
    if (bottomPanel.getVisibility() == View.VISIBLE) {
      toggleView(bottomPanel, state);
    }
    View header = headerView;
    if (header != null && header.getVisibility() == View.VISIBLE) {
      toggleView(headerView, state);
    }
    if (ordersButtonView.getVisibility() == View.VISIBLE) {
      toggleView(ordersButtonView, state);
    }
    if (routeView.getVisibility() == View.VISIBLE) {
      toggleView(routeView, state);
    }
    // The bonuses button is toggled only when bonuses are enabled, even if it is visible.
    if (OrderFacade.getInstance().isBonusesEnabled() && bonusesButton.getVisibility() == View.VISIBLE) {
      toggleView(bonusesButton, state);
    }
    if (draraRexSwitch.getVisibility() == View.VISIBLE) {
      toggleView(draraRexSwitch, state);
    }
    if (secondaryPanel.getVisibility() == View.VISIBLE) {
      toggleView(secondaryPanel, state);
    }
  }

  private void registerLayoutListener() {
    View contentView = findViewById(android.R.id.content);
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Remove the listener first so this body runs only once per registration. Otherwise every
        // later layout pass would repost the pending runnable and reset the menu height.
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The height is read inside the layout callback because the content view has its real size
        // only after the first layout. Before that it reports 0.
        int totalHeight = contentView.getHeight();
        MainActivity.this.isBlockedByGps = true;

        // The runnable is posted rather than run directly, so it executes after this layout
        // callback returns. It is then cleared so a later registration cannot run it a second
        // time.
        if (MainActivity.getPendingRunnable(MainActivity.this) != null) {
          new Handler(Looper.getMainLooper()).post(MainActivity.getPendingRunnable(MainActivity.this));
          MainActivity.setPendingRunnable(MainActivity.this, null);
        }

        // The menu may not exist yet at first layout; in that case it never receives the height
        // from this callback.
        if (MainActivity.getMainMenu(MainActivity.this) != null) {
          MainActivity.getMainMenu(MainActivity.this).setScreenHeight(totalHeight);
        }
      }
    });
  }

  /**
   * Logs the same way as recordSyncError; the separate names only distinguish the call sites.
   */
  public static void recordError(Throwable error) {
    ErrorLogger.getInstance().log(error);
  }

  /**
   * This and the other checkRetryable* helpers all delegate to the same isRetryableError check.
   */
  public static boolean checkRetryableError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  /**
   * Clears this screen's drawables and also the class-level icon caches of
   * OrdersHistoryAddressView, PinIconFactory and CrewInfoView. Those caches are cleared for every
   * user of those classes, not just this screen.
   */
  private void clearDrawableCache() {
    cachedIconFirst = null;
    cachedIconSecond = null;
    cachedIconThird = null;
    backArrowDrawable = null;
    bonusDrawable = null;
    bonusDrawable2 = null;
    OrdersHistoryAddressView.clearIconCache();
    PinIconFactory.clearCache();
    CrewInfoView.resetIcons();
  }

  public static MaybeSource invokeRequestCrewsFor(CrewListManager crewList, List list) {
    return requestCrewsFor(crewList, list);
  }

  public static void invokeOnDraraRexError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  public static boolean checkRetryableLoadError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  public static boolean checkRetryableSyncError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  public static void invokeRecordSyncError(Throwable error) {
    recordSyncError(error);
  }

  public static void invokeRecordError(Throwable error) {
    recordError(error);
  }

  public static Publisher invokeRetryRoutesLoad(MainActivity activity, Flowable errors) {
    return activity.withTimeout(errors);
  }

  public static boolean invokeCheckRetryableFetchError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  /**
   * Both outcomes clear the selected crew, so the cost dialog never leaves a crew chosen behind
   * it. Adding funds then opens the funds screen for a new order.
   */
  private OrderCostDialog2.OrderCostListener createFundsListener() {
    return new OrderCostDialog2.OrderCostListener() {
      @Override
      public void onCancel() {
        OrderFacade.getInstance().setSelectedCrew(null);
      }

      @Override
      public void onAddFunds() {
        OrderFacade.getInstance().setSelectedCrew(null);
        IxsaBexActivity.launchNewOrder(MainActivity.this, null);
      }
    };
  }

  private void applyCountBackground() {
    GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
        com.zenrenix.obsavan.R.drawable.requirements_count_background);
    // getDrawable can return null; in that case the count text keeps its current background.
    if (background != null) {
      background.setColor(ContextCompat.getColor(this, com.zenrenix.obsavan.R.color.accent));
      countText.setBackground(background);
      countText.postInvalidate();
    }
  }

  public static void invokeOnHistoryAddressSelected(MainActivity activity, HistoryAddress address) {
    activity.setDestinationFromHistory(address);
  }

  public static Publisher invokeRequestOrderDetails(long id, String value, List list) {
    return requestOrderDetails(id, value, list);
  }

  /**
   * Only the id and value reach the request; the list argument is ignored.
   */
  public static Publisher requestOrderDetails(long id, String value, List list) {
    return OrderFacade.getInstance().requestOrder(id, value);
  }

  private void applyWindowInsets() {
    // Below BAKLAVA nothing is registered and the default margins stay in place.
    if (Build.VERSION.SDK_INT < 36 /* Android 16 */) return;

    View contentRoot = findViewById(android.R.id.content);
    contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // One-shot: the listener removes itself so margins are applied once, after the first
        // layout.
        contentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        MainActivity activity = MainActivity.this;
        MainActivity.callShowViews(activity, MainActivity.getRootLayout(activity),
            MainActivity.getCrewsButton(MainActivity.this), MainActivity.getBottomContainer(MainActivity.this));

        // The window state decides both the menu padding and which bottom margins are applied
        // below.
        boolean isOrderCreation = MainActivity.callApplyTopMargins(MainActivity.this, getWindow());
        MainActivity.this.isMapLocked = isOrderCreation;
        if (MainActivity.getMainMenu(MainActivity.this) != null) {
          MainActivity.getMainMenu(MainActivity.this).setMainContainerPadding(isOrderCreation, false);
        }

        if (isOrderCreation) {
          if (MainActivity.this.currentLocationButton == null || MainActivity.getGeocodingFinishButton(MainActivity.this) == null) return;
          // The two dimensions are summed as floats and truncated by the int cast. For example,
          // 16.5 + 8.0 = 24.5 becomes a 24 px margin.
          float offset = getResources().getDimension(com.zenrenix.obsavan.R.dimen.menu_bottom_element_margin) +
              getResources().getDimension(com.zenrenix.obsavan.R.dimen.octa_1_margin);

          ViewAnimations.setMargin(MainActivity.this.currentLocationButton, (int) offset, ViewAnimations.MarginSide.BOTTOM);
          ViewAnimations.setMargin(MainActivity.getGeocodingFinishButton(MainActivity.this), (int) offset, ViewAnimations.MarginSide.BOTTOM);
        } else {
          if (MainActivity.this.currentLocationButton == null || MainActivity.getGeocodingFinishButton(MainActivity.this) == null) return;
          // Without this window state the navigation bar height is added to the bottom margin
          float geocodingOffset = getResources().getDimension(com.zenrenix.obsavan.R.dimen.menu_bottom_element_margin) +
              ScreenUtils.getNavigationBarHeight(MainActivity.this);

          ViewAnimations.setMargin(MainActivity.this.currentLocationButton, (int) geocodingOffset, ViewAnimations.MarginSide.BOTTOM);
          ViewAnimations.setMargin(MainActivity.getGeocodingFinishButton(MainActivity.this), (int) geocodingOffset, ViewAnimations.MarginSide.BOTTOM);
        }
      }
    });
  }

  public static void invokeOnTimeZoneLoaded(MainActivity activity, ObsavanTimeZone zone) {
    activity.onTimeZoneChanged(zone);
  }

  public static void invokeOnHistoryError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  public static boolean checkRetryableRequestError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  /**
   * Refreshes the map and crew count first, so the pin reflects current data.
   */
  private void updateAddressPin() {
    refreshMapIfPending();
    updateCrewCount();
    if (!routeView.isEnabled()) {
      routeView.setEnabled(true);
    }
    if (pinView != null) {
      // Out of coverage takes precedence over focus. Departure maps to 0, arrival pinned to 2 and
      // arrival unpinned to 1. Any other combination leaves the pin's point unchanged.
      if (isUserOutsideCity()) {
        pinView.setPoint(4);
      } else if(mapView.getAddressSelectionType() == PointFocus.DEPARTURE){
        pinView.setPoint(0);
      } else if(mapView.getAddressSelectionType() == PointFocus.ARRIVAL && mapView.isPinned()){
        pinView.setPoint(2);
      } else if(mapView.getAddressSelectionType() == PointFocus.ARRIVAL && !mapView.isPinned()){
        pinView.setPoint(1);
      }

      // Alert and pin update run for every case whenever the pin exists.
      pinView.showAlert();
      pinView.updatePin(true);

      // Crews and types are refreshed only for a user with a stored phone.
      if (mainMenu != null && AuthManager.getInstance().hasStoredPhone()) {
        mainMenu.refreshCrewsAndTypes();
      }
    }
  }

  public static void invokeOnServerDataError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  /**
   * The creation response is not used; all bundles are requested again.
   */
  public static SingleSource reloadAfterBundleCreated(JaldaToRepository repository, CreateOrderBundleResponse response) {
    return repository.loadBundleListAsync().subscribeOn(Schedulers.io());
  }

  public static boolean checkRetryableUpdateError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  public static List invokeFindAddressesNear(MainActivity activity, GeoPosition position, ArrayList list) {
    return activity.findAddressesNear(position, list);
  }

  /**
   * False when no client is loaded yet.
   */
  private boolean canRefillBalanceByCard() {
    final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
    return currentClient != null && currentClient.isCanRefillBalanceByBankCard();
  }

  /**
   * The map argument is ignored; the bundle id comes from the repository itself.
   */
  public static SingleSource requestBundleFor(JaldaToRepository repository, Map map) {
    return repository.loadBundleById(repository.getBundleId()).subscribeOn(Schedulers.io());
  }

  /**
   * requestDraraRexAfter and requestCrewStatesFor ignore their
   * second argument. That argument exists only to fit the chain they are used in.
   */
  public static SingleSource requestDraraRexAfter(CrewListManager crewList, List list) {
    return DraraRexManager.getInstance().loadDraraRex();
  }

  private void updateCostVisibility() {
    boolean shouldShowCostView = OrderFacade.getInstance().hasActiveUnfinishedOrder();
    // GONE rather than INVISIBLE, so the badge frees its layout space when there is no active
    // order.
    ordersButtonView.setVisibility(shouldShowCostView ? View.VISIBLE: View.GONE);
    updateCounterView(getTotalCount(), countText);
  }

  public static boolean invokeToggleOrderRoute(MainActivity activity, int point) {
    return activity.toggleOrderRoute(point);
  }

  public static MaybeSource requestCrewStatesFor(CrewListManager crewList, Integer value) {
    return crewList.loadCrewsRx().toMaybe().subscribeOn(Schedulers.io());
  }

  public static boolean invokeCheckRetryableLoadError(MainActivity activity, Throwable error) {
    return checkRetryableLoadError(activity, error);
  }

  public static AddressBeforeCreating invokeToAddressBeforeCreating(GeoPosition position, List list) {
    return toAddressBeforeCreating(position, list);
  }

  public static MaybeSource requestCrewsFor(CrewListManager crewList, List list) {
    return crewList.loadCrewsRx().toMaybe().subscribeOn(Schedulers.io());
  }

  public static void invokeOnOrderCreationError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  public static MaybeSource requestCrewGroupsFor(CrewListManager crewList, List list) {
    return crewList.loadCrewsByType(false).toMaybe().subscribeOn(Schedulers.io());
  }

  // Collects the startup results into one map keyed by name.
  public static HashMap buildStartupData(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
    // Readers of this map must use these exact key strings. A null value is stored under its key
    // like any other.
    HashMap map = new HashMap<>();
    map.put("customization", customization);
    map.put("taxiCompanyTimestamped", timestamped);
    map.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
    return map;
  }

  public static void invokeOnRoutesError(MainActivity activity, Throwable error) {
    activity.handleRouteTransportError(error);
  }

  public static void invokeOnClientDataLoaded(MainActivity activity, List list) {
    activity.setSelectedClientIfNeed();
    activity.refreshMainMenu();
  }

  public static void invokeOnPreliminaryCostLoaded(MainActivity activity, OrderPreliminaryInfo info) {
    activity.handlePreliminaryInfo(info);
  }

  /**
   * A request is made only when there is no existing order and cost calculation is enabled. Both
   * other paths yield an empty OrderPreliminaryInfo without a network call.
   */
  private Single createPreliminaryInfoRequest() {
    if (OrderFacade.getInstance().hasActiveUnfinishedOrder()) {
      return Single.just(new OrderPreliminaryInfo());
    }
    if (OrderFacade.getInstance().isCostCalculationEnabled()) {
      String paymentId = PaymentManager.getInstance().getSelectedCardIdValue();
      return OrderFacade.getInstance().requestPreliminaryInfo(paymentId);
    }
    return Single.just(new OrderPreliminaryInfo());
  }

  public static void recordSyncError(Throwable error) {
    ErrorLogger.getInstance().log(error);
  }

  public static void invokeOnSyncError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  public static HashMap invokeBuildStartupData(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
    return buildStartupData(customization, timestamped, serverTimeCheckSucceed);
  }

  public static void invokeOnLoadError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  private void updateBadgeCount(int count) {
    // If either view is missing, this does nothing.
    if (badgeContainer == null || badgeCountText == null) return;

    // Zero or a negative count hides both the container and the text. For example, 3 shows "3",
    // while 0 hides them.
    if (count > 0) {
      badgeContainer.setVisibility(View.VISIBLE);
      badgeCountText.setVisibility(View.VISIBLE);
      badgeCountText.setText(String.valueOf(count));
    } else {
      badgeContainer.setVisibility(View.GONE);
      badgeCountText.setVisibility(View.GONE);
    }
  }

  public static void invokeRecordRequestError(Throwable error) {
    recordError(error);
  }

  public static boolean invokeCheckRetryableUpdateError(MainActivity activity, Throwable error) {
    return checkRetryableUpdateError(activity, error);
  }

  public static Publisher invokeRetryCustomizationLoad(MainActivity activity, Flowable errors) {
    return activity.withTimeout(errors);
  }

  /**
   * Null while the menu has not been created.
   */
  private CrewType getSingleHiddenCrewType() {
    MainMenuView menu = this.mainMenu;
    if (menu != null) {
      return menu.getSingleHiddenCrewType();
    }
    return null;
  }

  public static void invokeRecordUpdateError(Throwable error) {
    recordError(error);
  }

  /**
   * Sums the unread counts across client messages, skipping null entries. For example, counts 2,
   * null and 3 give 5, and an empty list gives 0.
   */
  private int countUnreadMessages() {
    List list = OrderFacade.getInstance().getClientMessages();
    boolean empty = ArrayUtils.isNullOrEmpty(list);
    int count = 0;
    if (!empty) {
      for (OrderForStateResponse.ClientMessage message : (List<OrderForStateResponse.ClientMessage>) list) {
        if (message != null) {
          count += message.getUnreadMessagesCount();
        }
      }
    }
    return count;
  }

  private void openCrewScreen() {
    AnalyticsManager.getInstance().setCurrentScreen(this, Screens.CREW, getClass(), new Bundle());
  }

  public static SingleSource invokeRequestDraraRexAfter(CrewListManager crewList, List list) {
    return requestDraraRexAfter(crewList, list);
  }

  public static void invokeOnPaymentError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  public static MaybeSource refreshOrdersAfter(Boolean result) {
    return OrderFacade.getInstance().refreshOrders(true).toSingleDefault(Boolean.TRUE).toMaybe();
  }

  private void loadClientData() {
    // Results come back through the static forwarders. The handle is kept in disposedOnDestroy.
    Disposable disposable = ClientInfoManager.getInstance().loadClientsAsync().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> invokeOnClientDataLoaded(this, (List) result), error -> invokeOnClientDataError(this, (Throwable) error));
    disposedOnDestroy.add(disposable);
  }

  private void hideLoadingViews() {
    loadingContainer.setVisibility(View.GONE);
    loadingProgressBar.setVisibility(View.GONE);
    loadingTitleText.setVisibility(View.GONE);
    loadingSubtitleText.setVisibility(View.GONE);
  }

  public static Publisher invokeRetryCrewsLoad(MainActivity activity, Flowable errors) {
    return activity.withTimeout(errors);
  }

  public static MaybeSource invokeRequestCrewGroupsFor(CrewListManager crewList, List list) {
    return requestCrewGroupsFor(crewList, list);
  }

  public static void invokeRecordLoadError(Throwable error) {
    recordError(error);
  }

  public static boolean invokeCheckRetryableError(MainActivity activity, Throwable error) {
    return checkRetryableError(activity, error);
  }

  public static void invokeOnClientDataError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  public static Publisher invokeRetryCostLoad(MainActivity activity, Flowable errors) {
    return activity.withTimeout(errors);
  }

  public static void invokeApplyCustomization(MainActivity activity, HashMap map) {
    activity.onStartupDataLoaded(map);
  }

  public static void invokeOnPreliminaryCostError(MainActivity activity, Throwable error) {
    activity.logRequestError(error);
  }

  public static Publisher invokeRetryTimeZoneLoad(MainActivity activity, Flowable errors) {
    return activity.withTimeout(errors);
  }

  public static Publisher invokeRetryOrderCreation(MainActivity activity, Flowable errors) {
    return activity.withTimeout(errors);
  }

  private Single loadCards(String paymentId) {
    PaymentManager paymentManager = PaymentManager.getInstance();
    // Cards are requested only when card payment is enabled and a non-empty payment id is given.
    // Otherwise an empty list is returned without a request.
    if (paymentManager.isCardPaymentSupported() && paymentId != null && !paymentId.isEmpty()) {
      return paymentManager.loadCardsByCardId(paymentId, true);
    }
    return Single.just(new ArrayList<>());
  }

  public static void invokeOnPreliminaryInfoUpdated(MainActivity activity, OrderPreliminaryInfo info) {
    activity.handlePreliminaryInfo(info);
  }

  private void loadPreliminaryCost() {
    // No cost request is made without a stored phone, while special transport is active, while
    // crews are loading or while the session is blocked. In those cases the method does nothing.
    if (AuthManager.getInstance().hasStoredPhone() && !JaldaToRepository.getInstance().hasCurrentOrderOrBundle()
        && !DraraRexManager.getInstance().isLoading() && !AuthManager.getInstance().blocked) {
      if (mainMenu != null && !JaldaToRepository.getInstance().hasCurrentOrderOrBundle()) {
        // The menu shows an indeterminate cost until the response or error arrives.
        mainMenu.setIndeterminateCostState(true);
        mainMenu.refreshCost();
      }
      String paymentId = PaymentManager.getInstance().getSelectedCardIdValue();
      Disposable disposable = OrderFacade.getInstance().requestPreliminaryInfo(paymentId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(info -> invokeOnPreliminaryCostLoaded(this, info),
          error -> invokeOnPreliminaryCostError(this, error));
      disposedOnDestroy.add(disposable);
    }
  }

    public Handler handler;

    public Runnable pinRunnable;

    public Runnable deferredRunnable;

    /**
     * Builds the order map and picks its first position: the last known location when permitted
     * and non-zero, otherwise the selected city's circle centre. With no permission, or with
     * neither source, the map is attached with its own default position.
     */
    private void initMapView() {
        mapView = new CreateOrderMapState().createMapView(this, this);
        if (mapView != null) {
            if (hasLocationPermission()) {
                Location location = LocationStore.getInstance().getLocation();
                // A fix at exactly 0.0 latitude or 0.0 longitude counts as no location, so the
                // selected city's centre is used instead.
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                } else {
                    CityInfo currentCity = VtmCityManager.getInstance().getSelectedCity();
                    if (currentCity != null) {
                        CityInfo.CityCircle cityCircle = currentCity.getCityCircle();
                        if (cityCircle != null && cityCircle.centerExists()) {
                            scheduleGeocodeAt(new MapGeoPosition(cityCircle.getLatitude(),
                                    cityCircle.getLongitude()));
                            // Returning here skips attaching mapView to the container below. In
                            // this branch only the geocode at the city centre is scheduled.
                            return;
                        }
                    }
                }
            }
            FrameLayout mapContainer = findViewById(R.id.main_activity_map_view_container);
            // The container is emptied first, so a repeated call replaces the map view instead of
            // stacking a second one.
            mapContainer.removeAllViews();
            setViewById(R.id.main_activity_map_view_container, mapView);
            mapView.refreshMap();
        }
    }

    /**
     * Static, so it can be called without an instance. It only turns off POI search and touches no
     * field of this class.
     */
    public static void clearCityFlag() {
        GeocodingManager.getInstance().setPoiSearchEnabled(false);
    }

    private void handleIntentData(Intent intent) {
        // A null intent, or an intent without data, does nothing.
        if (intent == null)
            return;

        Uri uri = intent.getData();
        if (uri == null)
            return;

        Disposable disposable = OrderFacade.getInstance().resolveUriAndLoad(uri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(route -> {
                    // A route opened from a link is framed on the map from its first point.
                    if (mapView != null && !route.isEmpty()) {
                        mapView.fitCameraToPositionList(route.get(0), route);
                    }
                }, ErrorLogger.getInstance()::logError);
        // Held in disposedOnDestroy with this screen's other subscriptions.
        disposedOnDestroy.add(disposable);
    }

    @Override
    public void openFamilyScreen() {
        FamilyActivity.start(this, this::onFamilyRefresh);
    }

    @Override
    public void onDialogClosed() {
        mainMenu.setOrderButtonEnabled(true);
    }

    public final void resetToDeparture() {
        // A no-op until all three views exist, so it is safe to call before initialisation.
        if (mapView == null || mainMenu == null || pinView == null)
            return;

        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setAddressTypeToSelect(PointFocus.DEPARTURE);
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        // Point 0 is paired with departure focus here and in setRouteVisibility. setArrivalMode
        // uses 2.
        pinView.setPoint(0);
    }

    public final void initMapInteraction() {
        mapFrameLayout = findViewById(R.id.main_activity_map_view_container);

        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);

        boolean hasRoadEvents = RoadEventsRepository.getInstance().hasDatabase();
        // Long press is enabled only with a road events database, the same condition the road
        // event marker case checks.
        mapTouchLayer.setLongPressable(hasRoadEvents);
    }

    public final void refreshPinView() {
        pinView.showCrewsProgress();
        pinView.showAlert();
    }

    public final void handleCrewType(CrewType type) {
        // A delivery type with current requirements opens requirement selection. Any other type
        // returns to departure selection.
        if (type.isDeliveryType() && RequirementsRepository.getInstance().hasCurrentRequirements())
            showSelectingRequirements();
        else
            resetToDepartureSelection2();
    }

    public final void onPaymentOptionsClick(View view) {
        if (mainMenu != null)
            mainMenu.onOrderStateSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
    }

    public final void loadLastHistoryAddress() {
        // The id is read before clearCache runs.
        long cachedId = SavedAddressesProvider.getInstance().getLastUpdateTime();
        SavedAddressesProvider.getInstance().clearCache();

        boolean hasId = OrderFacade.getInstance().isRecommendedCrewEnabled()
                && !JaldaToRepository.getInstance().isMultiStopEnabled();
        // Only a positive id loads an address, and only when recommended crew is enabled and
        // multi-stop is off.
        if ((cachedId > 0) && hasId) {
            Disposable disposable = SavedAddressesProvider.getInstance().loadAddressById(cachedId)
                    .subscribeOn(Schedulers.io())
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(address -> setDestinationFromHistory((HistoryAddress) address), error -> ErrorLogger.getInstance().logError((Throwable) error));
            disposedOnDestroy.add(disposable);
        }
    }

    public final void applyOrderTemplate(OrderFormState formState) {
        // A null or empty template changes nothing, not even the crew flag.
        if (formState == null || formState.isEmpty())
            return;

        String currentVtm = VtmCityManager.getInstance().getSelectedVtmKey();
        String templateCityKey = formState.getDestinationAddress();
        // A null selected key never counts as a mismatch, so the template is applied. On a
        // mismatch only the crew flag is cleared and no field is copied.
        boolean cityMismatch = (currentVtm != null) && !currentVtm.equals(templateCityKey);

        if (cityMismatch) {
            OrderFacade.getInstance().clearCrewFlag();
            return;
        }

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        List<AddressBeforeCreating> addrs = formState.getIntermediateAddresses();
        // A null or empty value in the template never overwrites what the order already holds. The
        // same rule applies to comment, phone and tariff name below.
        if ((addrs != null) && !addrs.isEmpty())
            order.setAddresses(addrs);

        // A count of 0 skips the lookup. Any other value is used as a crew type id, and an unknown
        // id leaves the current selection as it is.
        if (formState.getPassengerCount() != 0) {
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(formState.getPassengerCount());
            if (crewType != null)
                DraraRexManager.getInstance().selectCrewType(crewType);
        }

        String comment = formState.getComment();
        if ((comment != null) && !comment.isEmpty())
            order.setComment(comment);

        String phone = formState.getClientPhone();
        if ((phone != null) && !phone.isEmpty())
            order.setPhoneToDial(phone);

        String tariffName = formState.getTariffName();
        if ((tariffName != null) && !tariffName.isEmpty())
            order.setFlightNumber(tariffName);

        // Requirements are added only when errors are non-empty and the count is non-zero.
        if ((formState.getAttributeErrors() != null) && !formState.getAttributeErrors().isEmpty() && (formState.getPassengerCount() != 0)) {
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(formState.getPassengerCount());
            RequirementsRepository.getInstance().addRequirements(crewType, formState.getAttributeErrors());
        }

        if (formState.getCreationTime() != null)
            order.setDepartureTime(formState.getCreationTime());

        // The bonus flag is set whichever payment branch below runs.
        paymentOptions.setUseBonus(formState.getPrepayRequired());

        // The three checks are exclusive and taken in this order. A card is used only when the
        // card flag is set and the id is non-empty. If nothing matches, the payment type stays
        // unchanged.
        if (formState.getCashless())
            paymentOptions.setUseCash();
        else if (formState.getBonusUsed())
            paymentOptions.setUseCashless();
        else {
            String cardId = formState.getSourceAddress();
            boolean hasCard = formState.getCardPayment() && (cardId != null) && !cardId.isEmpty();
            if (hasCard)
                paymentOptions.setUseCard(cardId);
        }

        // Reached only when the template was applied. The mismatch path clears the flag on its
        // own.
        OrderFacade.getInstance().clearCrewFlag();
    }

    /** The suggestions that lie close enough to the position, as the map filters them. */
    public final List findAddressesNear(GeoPosition position, ArrayList list) {
        return mapView != null ? mapView.filterMarkers(new MapGeoPosition(position.getLatitude(), position.getLongitude()), list) : list;
    }

    /** The address geocoded for a picked position becomes the departure, and geocoding ends. */
    public final void onDepartureAddressReady(AddressBeforeCreating address) {
        OrderFacade.getInstance().setDepartureAddress(address);
        onGeocodingFinished();
    }

    public final void requestAddressForPosition(GeoPosition position) {
        // Local search is enabled and the point is shown before the async search starts, so the
        // map does not wait for results.
        GeocodingManager.getInstance().setLocalSearchEnabled(true);
        onGeocodingStarted();

        MapGeoPosition targetPoint = new MapGeoPosition(position.getLatitude(), position.getLongitude());
        onPositionSelected(targetPoint);

        Disposable disposable = GeocodingManager.getInstance().searchPointsAsync(position,
                false, false, false)
                .map(results -> MainActivity.invokeFindAddressesNear(this, position, (ArrayList) results))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(addresses -> MainActivity.toAddressBeforeCreating(position, (List) addresses))
                .map(address -> MainActivity.invokeApplyGeoPosition(this, position, (AddressBeforeCreating) address))
                .subscribe(result -> invokeOnDepartureAddressReady(this, (AddressBeforeCreating) result),
                        error -> recordError((Throwable) error));
        disposedOnDestroy.add(disposable);
    }

    /** A newer server version reloads the route data; otherwise the cached routes are shown. */
    public final boolean isRoutesUpdateNeeded(RoutesState routesState, Integer version) {
        if (version > routesState.minimumCount()) {
            return true;
        }
        routesState.restore();
        onRoutesLoaded(routesState);
        return false;
    }

    public final void onRoutesLoaded(RoutesState routesState) {
        routesState.setLoading(false);
        refreshCrewGroupPager();
        hideLoadingViews();
        checkRouteTransportAvailability();
    }

    @Override
    public void onRoutesRefreshed() {
        // Requires a stored phone and a client allowed to use route transport. Otherwise no
        // loading indicator is shown and nothing is requested.
        if (AuthManager.getInstance().hasStoredPhone()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if ((clientInfo != null) && clientInfo.canUseRouteTransport()) {
                RoutesState routesState = RoutesState.getInstance();
                showRouteTransportLoading();
                // Pending requests are cancelled and crews cleared before the new load starts.
                cancelPendingRequests();

                CrewListManager.getInstance().clearCrews();

                Disposable disposable = CrewListManager.getInstance().loadCrewsByType(Boolean.FALSE)
                        .flatMap(crews -> routesState.observeVersion())
                        .subscribeOn(Schedulers.io())
                        .delay(500L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(count -> isRoutesUpdateNeeded(routesState, (Integer) count))
                        .subscribeOn(Schedulers.io())
                        .flatMap(count -> routesState.observeStops().toMaybe())
                        .flatMap(data -> routesState.observeTrips().toMaybe())
                        .flatMap(crews -> routesState.observeDayTypes().toMaybe())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(crews -> onRoutesLoaded(routesState),
                                throwable -> handleRouteTransportError((Throwable) throwable));
                disposedOnDestroy.add(disposable);
            }
        }
    }

    @Override
    public void setRouteVisibility(boolean visible) {
        // Non-short-circuit & calls every getter each time. The panel shows only when all six
        // conditions hold.
        boolean shouldShow = visible & canShowOrders() & isMainPanelExpanded() &
                !DraraRexManager.getInstance().hasOnlySpecialTypes() &
                !DraraRexManager.getInstance().hasAvailableDraraRex() &
                !JaldaToRepository.getInstance().isMultiStopEnabled();
        secondaryPanel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        // Runs whether or not the panel is shown: focus returns to departure and the pin goes to
        // point 0.
        if (mapView != null)
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);

        if (pinView != null)
            pinView.setPoint(0);
    }

    @Override
    public void onGooglePayReady() {
        if (mainMenu != null)
            mainMenu.resetPreOrderTime();
    }

    // Menu view

    public final void initMenuView() {
        mainMenu = new MainMenuView(this);
        mainMenu.setNeedToMeasureView(true);
        mainMenu.setListener(this);
    }

    public final void resetMapState() {
        if (mainMenu != null) {
            if (DraraRexManager.getInstance().isBusesGroup())
                mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
            else
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);

            mainMenu.showAlert();
        }

        if ((pinView != null) && !pinView.isContentHidden())
            pinView.hide(false);

        scheduleDelayedRefresh(500L);
        preloadCacheableTiles();
    }

    public final void unlockMenuPager() {
        if (mainMenu != null)
            mainMenu.setLockPager(false);
    }

    public final void showCrewSelection() {
        dismissAllDialogs();
        OrderFacade orderController = OrderFacade.getInstance();
        // An active crew search that can create an order goes straight to the order's attempt.
        // Otherwise the crew selection screen opens.
        if (canCreateOrder() && orderController.isCrewSearchActive())
            createOrder();
        else {
            // Any open crew dialog is dismissed by tag before the selection activity starts.
            DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            if (mapView != null)
                mapView.setMarkersVisible(true);

            if (mainMenu != null)
                mainMenu.refreshOrder();

            OrderFacade.getInstance().resetUncreatedTemplate();
            trackCreateOrderClick();

            SelectCrewActivity.start(this,
                    this::enableDefaultState,
                    this::refreshPanelInfo,
                    false);
            // Handler() binds to the calling thread's Looper. The callback runs 1000 ms later.
            new Handler().postDelayed(this::resetMainScreen, 1000L);
            scheduleLocationRefresh();
        }
    }

    @Override
    public void onItemSelected(MapMarkerDescriptor markerInfo) {
        if ((markerInfo == null) || (mainMenu == null))
            return;

        // A null type is ignored. Positive values go to the crew or bus dialogs. Zero, negative
        // values and positive values neither dialog branch accepts fall to the switch, and values
        // without a case do nothing.
        Integer stepIndex = markerInfo.getType();
        boolean isSpecialMode = isJaldaToMode();
        if (stepIndex != null) {
            // The special transport mode bypasses both canCreateOrder and the prior-order check.
            if ((stepIndex > 0) && (canCreateOrder() || isSpecialMode) && (!OrderFacade.getInstance().isPriorOrderSet() || isSpecialMode)) {
                cancelPrepareTask();
                showSelectCrewDialog(stepIndex);
                AnalyticsManager.getInstance().logEventWithBundle("on_main_crew_select_on_map", new Bundle());
            } else if ((stepIndex > 0) && RoutesState.getInstance().isEnabled()) {
                showSelectBusDialog(stepIndex);
                AnalyticsManager.getInstance().logEventWithBundle("on_main_crew_select_on_map", new Bundle());
            } else {
                switch (stepIndex) {
                    case -108:
                        selectStopFromItem(markerInfo);
                        break;
                    case -103:
                        // Address markers react only while route mode is off. With it on, a click
                        // on them does nothing.
                        if (!RoutesState.getInstance().isEnabled()) {
                            removeMatchingAddress(markerInfo);
                            mainMenu.onMiddleAddressSelected();
                            AnalyticsManager.getInstance().logAccountDeleted();
                            AnalyticsManager.getInstance().logEventWithBundle("on_stop_marker_click", new Bundle());
                        }
                        break;
                    case -100:
                        if (!RoutesState.getInstance().isEnabled()) {
                            onDepartureSelectionStarted();
                            mainMenu.notifyAddressesUpdated();
                            AnalyticsManager.getInstance().logPhoneVerified();
                            AnalyticsManager.getInstance().logEventWithBundle("on_departure_marker_click", new Bundle());
                        }
                        break;
                    case -101:
                        if (!RoutesState.getInstance().isEnabled()) {
                            // setArrivalMode reads this status code as the destination index, so
                            // it is stored before arrival selection starts.
                            int statusCode = findDestinationIndex(markerInfo);
                            OrderFacade.getInstance().setCurrentStatusCode(statusCode);
                            onArrivalSelectionStarted();
                            mainMenu.onLastAddressSelected();
                            AnalyticsManager.getInstance().logPermission();
                            AnalyticsManager.getInstance().logEventWithBundle("on_arrival_marker_click", new Bundle());
                        }
                        break;
                    case -105:
                        if (RoadEventsRepository.getInstance().hasDatabase())
                            showRoadEventDialog(markerInfo);
                        break;
                }
            }
        }
    }

    @Override
    public void onAddressTypeChanged(PointFocus type, String currentAddress) {
        // True only for a non-departure type with a null or empty address. TextUtils.isEmpty
        // accepts null.
        emptyAddressHint = (type != PointFocus.DEPARTURE) && TextUtils.isEmpty(currentAddress);
    }

    @Override
    public void onMenuLayoutChanged() {
        ScreenSwitchAnimations.setBottomMargin(bottomPanel, getCrewTypeBarHeight());
        setAvailableCrewsButtonMargin(getCrewTypeBarHeight());
        hideVisiblePanels(true);
    }

    @Override
    public void onDialogResumed() {
        if (mapView != null)
            mapView.refreshMap();
    }

    public final void initNoGpsViews() {
        noGpsContainer = findViewById(R.id.no_gps_container);
        TextView noGpsTitle = findViewById(R.id.no_gps_title);
        TextView noGpsMsg = findViewById(R.id.no_gps_msg);
        TextView dismissBtn = findViewById(R.id.no_gps_dismiss);
        TextView enableBtn = findViewById(R.id.no_gps_enable);

        noGpsTitle.setText(R.string.no_gps_title);
        noGpsMsg.setText(R.string.no_gps_msg);
        dismissBtn.setText(R.string.app_error_dialog_btn);
        enableBtn.setText(R.string.no_gps_enable);

        // Dismiss button - outline style
        Drawable dismissBg = BitmapUtils.createTintedBackground(
                this, R.drawable.background_gps_dismiss,
                R.color.auth_view_toolbar_action_color, R.color.track_to_release_color);
        dismissBtn.setBackground(dismissBg);

        // Enable button - fill style
        Drawable enableBg = BitmapUtils.createTintedBackground(
                this, R.drawable.background_gps_enable,
                R.color.accent, R.color.accent_darken);
        enableBtn.setBackground(enableBg);

        dismissBtn.setOnClickListener(this::onMapPanelClick);
        enableBtn.setOnClickListener(this::onSwitchToggle);
    }

    public final void onPanelAnimationEnd(ViewPropertyTween.EndListener callback,
                                          View hiddenPanel,
                                          View visiblePanel) {
        // The caller's callback runs before the menu refresh and the padding update.
        if (callback != null)
            callback.onEnd();

        if (mainMenu != null)
            mainMenu.refreshDisplay();

        // Padding is taken after refreshDisplay, so it matches the menu's refreshed child heights.
        if (mapView != null && mainMenu != null)
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());

        if (isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled())
            setRouteVisibility(true);

        if ((hiddenPanel != null) && (visiblePanel != null)) {
            // Precondition: hiddenPanel must be a ViewGroup and visiblePanel a
            // MenuSelectCrewTypeView, or these casts throw ClassCastException.
            ViewGroup parentView = (ViewGroup) hiddenPanel;
            parentView.removeAllViews();
            parentView.addView(visiblePanel);
            ((MenuSelectCrewTypeView) visiblePanel).showAlert();
        }
    }

    public final void showPreOrderTime() {
        if (mainMenu != null) {
            mainMenu.setNeedToOpenPreOrderView(true);
            mainMenu.onOrderStateSelected(OrderState.SELECTING_PRE_ORDER_TIME);
            mainMenu.setLockPager(true);
            mainMenu.showAlert();

            // The pager stays locked while the pre-order view opens and is unlocked 750 ms later.
            new Handler().postDelayed(this::unlockMenuPager, 750L);
        }
    }

    public final void centerOnCity() {
        CityInfo currentCity = VtmCityManager.getInstance().getSelectedCity();
        if (currentCity != null) {
            CityInfo.CityCircle cityCircle = currentCity.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                MapGeoPosition targetPoint = new MapGeoPosition(cityCircle.getLatitude(),
                        cityCircle.getLongitude());
                // Centering happens only when isNightMode or isAllaLinVector holds.
                boolean isMapPresent = (isNightMode || isAllaLinVector());
                if (isMapPresent) {
                    cityCenterApplied = true;
                    // Tracking is turned off before the geocode is scheduled, and
                    // cityCenterApplied records that the centre was used.
                    LocationStore.getInstance().setTrackingEnabled(false);
                    scheduleGeocodeAt(targetPoint);
                }
            }
        }
    }

    public final void saveCreatedOrderId() {
        CreatedOrder orderData = OrderFacade.getInstance().getCreatedOrder();
        // Only a positive id is saved, as its decimal string; for example, 4521 becomes "4521".
        if (orderData != null && orderData.getOrderId() > 0)
            OrderFacade.getInstance().saveOrderCrewKey(String.valueOf(orderData.getOrderId()));
    }

    @Override
    public void refreshUi() {
        disposeReferralRequest();
        cancelPendingRequests();
        updateBadgeState();

        // The badge shows when the sum is positive: 0 + 2 shows it, and 0 + 0 hides it unless
        // special transport is available for the crew.
        boolean touristActive = (activeAnswersCount + this.mapItemCount) > 0;
        if (JaldaToRepository.getInstance().isAvailableForCrew())
            ordersButtonView.setVisibility(View.VISIBLE);
        else
            ordersButtonView.setVisibility(touristActive ? View.VISIBLE : View.GONE);

        onCrewTypeChanged(DraraRexManager.getInstance().getCurrentCrewType());

        updateCrewSwitch();
        updateBonusesPanel();

        if (this.mainMenu != null)
            this.mainMenu.onDraraRexChanged();

        // Called a second time after the menu has handled the crew type change.
        updateCrewSwitch();
        loadClientOrders();
    }

    @Override
    public void onMapLoaded2() {
        if (mapView != null) {
            mapView.refreshMap();
            // The departure address is re-applied after the map loads when the crews panel is
            // visible or the address is incomplete.
            if (isCrewsPanelVisible() || GeocodingManager.getInstance().isAddressIncomplete()) {
                AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
                onAddressChosen(mapView.getPolygonRectangle(), departure);
            }
        }
    }

    @Override
    public void onArrivalAddressesPressed() {
        onResumed();

        if (mapView != null) {
            disableGeocoding();
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.refreshMap();

            int currentIndex = OrderFacade.getInstance().getCurrentStatusCode();
            AddressBeforeCreating arrivalAddress = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(currentIndex);
            // Focus switches to arrival only when that destination exists with coordinates.
            // Otherwise only the move-to-select type is arrival.
            if ((arrivalAddress != null) && arrivalAddress.withCoordinates())
                mapView.setAddressTypeToSelect(PointFocus.ARRIVAL);
        }

        if (bottomPanel != null)
            bottomPanel.setVisibility(View.GONE);

        if (secondaryPanel != null)
            secondaryPanel.setVisibility(View.GONE);

        if (routeView != null)
            routeView.setVisibility(View.GONE);

        if (pinView != null)
            pinView.setPoint(2);

        refreshMapIfPending();
    }

    @Override
    public void onEntranceRequested(AddressIndex addressIndex) {
        if (mainMenu != null)
            mainMenu.onAddressIndexSelected(addressIndex);
    }

    public boolean screenInitialized;

    public Drawable pinDrawable;

    public TextView addressText;

    public final void updateShortcuts() {
        // Shortcuts are published only with recommended crews on and multi-stop off. Load errors
        // are only logged.
        if (OrderFacade.getInstance().isRecommendedCrewEnabled() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            Single addressesSingle = SavedAddressesProvider.getInstance()
                    .loadFavoriteAddresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            Disposable adressesSubscription = addressesSingle.subscribe(
                    addresses -> invokeUpdateShortcuts(this, shortcuts, shortcutManager, (List) addresses),
                    error -> errorLogger.logError((Throwable) error));

            disposedOnDestroy.add(adressesSubscription);
        }
    }

    public final void setupPinView() {
        pinView.setListener(this);
        // Starts at point 0, the value refreshMapState uses inside coverage.
        pinView.setPoint(0);
        pinView.setOnClickListener(this::onCrewsButtonClick);
    }

    /**
     * The listener runs first, then the menu refreshes. The map padding is read afterwards, so it
     * matches the refreshed menu height.
     */
    public final void finishTransition(ViewPropertyTween.EndListener listener, View currentTarget, View nextTarget) {
        if (listener != null) {
            listener.onEnd();
        }

        if (mainMenu != null) {
            mainMenu.refreshDisplay();
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled()) {
            setRouteVisibility(true);
        }

        // currentTarget must be a ViewGroup or the cast fails. It is emptied only when both
        // targets are given.
        if (currentTarget != null && nextTarget != null) {
            ((ViewGroup) currentTarget).removeAllViews();
        }
    }

    public final void setDepartureNow(OrderFacade orderFacade) {
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        if (uncreatedOrder != null) {
            OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

            // Switching to "now" also clears any flight number. The departure time is the
            // normalized current calendar time.
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(orderTimeManager.normalizeCalendar(orderTimeManager.getCalendar(true)).getTime());
            uncreatedOrder.setFlightNumber(null);
            // The order is written back before the pre-order templates call is reset.
            orderFacade.setUncreatedOrder(uncreatedOrder);
            orderFacade.resetPreOrderTemplatesCall();

            if (mainMenu != null) {
                mainMenu.showAlert();
            }
        }
    }

    public final void handleOrderCreationError(OrderForCreatingResponse createOrderResult) throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {
        // Codes map to exceptions as follows: 135 gives IncorrectAttrException, 140 and 122 give
        // InsufficientFundsException, and 112 gives DriverBusyException. Any other code, or 135
        // with null data, returns normally, so callers must not read a normal return as success.
        if (createOrderResult.code == 135) {
            OrderFacade.getInstance().setCreateResponse(createOrderResult);

            if (mapView != null) {
                mapView.redraw();
            }

            // The response is stored and the map redrawn before throwing, so the map reflects it
            // even though the caller gets an exception. Route info is passed along only when the
            // server sent it.
            if (createOrderResult.data != null && createOrderResult.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(createOrderResult.data.message, createOrderResult.data);
            } else if (createOrderResult.data != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(createOrderResult.data.message);
            }
        } else if (createOrderResult.code == 140) {
            // Codes 140 and 122 differ only in the first showMapOptions flag. Both throw after the
            // options are shown.
            showMapOptions(true, canRefillBalanceByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (createOrderResult.code == 122) {
            showMapOptions(false, canRefillBalanceByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (createOrderResult.code == 112) {
            showCrewUnavailableDialog();
            throw new OrderForCreatingResponse.DriverBusyException();
        }
    }

    public final void setBonusesVisible(boolean bonusesVisible) {
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning keeps every other constraint of the panel; only the clickable's end is replaced.
        constraintSet.clone(bonusesButton);
        if (bonusesVisible) {
            // When visible, the clickable area ends at
            // the button's end with no margin. When hidden, it ends at the barrier's start with
            // the smallest margin, truncated from float to int.
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END, R.id.bonuses_button, ConstraintSet.END, 0);
        } else {
            constraintSet.connect(R.id.bonuses_clickable, ConstraintSet.END, R.id.barrier, ConstraintSet.START, (int) getResources().getDimension(R.dimen.smallest_margin));
        }
        constraintSet.applyTo(bonusesButton);
        bonusesButton.requestLayout();
    }

    public final void scheduleMapCentering() {
        // The handler is local and the callback is not kept, so nothing here can cancel it. It
        // fires one second later even if the screen has gone.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showGuidesIfRequired, 1000L);
    }

    /**
     * Both mainMenu and mapView are non-null past the first check, so the later null checks on
     * them always pass.
     */
    @Override
    public void onMainScreenRestored() {
        if (mainMenu == null || mapView == null) {
            return;
        }

        if (mainMenu.getPreviousDisplayingType() == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }

        if (mainMenu != null) {
            final int addressesCount = OrderFacade.getInstance().getUncreatedOrder().getAddressesCount();
            final boolean syncEnabled = OrderFacade.getInstance().isOrderSyncEnabled();
            final boolean recentAddressEnabled = OrderFacade.getInstance().isRecentAddressesEnabled();
            final boolean multiStopEnabled = JaldaToRepository.getInstance().isMultiStopEnabled();

            if (AuthManager.getInstance().hasStoredPhone()) {
                // The indeterminate cost state is updated only for a stored phone; otherwise it
                // keeps its previous value. It needs recent addresses on, multi-stop off, and at
                // least one address or order sync.
                mainMenu.setIndeterminateCostState(recentAddressEnabled &&
                        !multiStopEnabled &&
                        (addressesCount >= 1 || syncEnabled));
            }
            mainMenu.refreshMenuLayout();
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (OrderFacade.getInstance().isOrderRefreshable()) {
            // On departure, nothing-selected and pre-screen states, map dragging picks the
            // departure point. Every other state picks arrival. This applies only when the order
            // is refreshable.
            if (mainMenu.getDisplayingType() == OrderScreen.SELECTING_DEPARTURE_ADDRESS || mainMenu.getDisplayingType() == OrderScreen.NOTHING_SELECTED || mainMenu.getDisplayingType() == OrderScreen.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
                    mapView.applyPointFocus(PointFocus.DEPARTURE);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
                    mapView.applyPointFocus(PointFocus.ARRIVAL);
                }
            }
        }

        if (mapView != null) {
            // This marker mode is a default: when the crews panel is visible, it is replaced with
            // PRE_SCREEN_CREWS further down.
            if (RoutesState.getInstance().isEnabled() || RoutesState.getInstance().isReadyForRoute()) {
                mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            }
            mapView.allowUpdates();
            mapView.redraw();
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomPanel != null &&
                GeocodingManager.getInstance().isAddressIncomplete() &&
                !DraraRexManager.getInstance().isBusesGroup()) {
            ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            // The secondary panel is shown only when there are no active or available crew types,
            // multi-stop is off and the crews panel is hidden.
            ScreenSwitchAnimations.setVisibilityAnimated(
                    secondaryPanel,
                    !DraraRexManager.getInstance().hasDraraRex() &&
                            !JaldaToRepository.getInstance().isMultiStopEnabled() &&
                            !DraraRexManager.getInstance().hasAvailableDraraRex() &&
                            !isCrewsPanelVisible(),
                    null
            );
        }

        // This only ever makes the route view visible; hiding it is left to updateRouteView.
        if (routeView != null && isAnyOverlayShown()) {
            routeView.setVisibility(View.VISIBLE);
        }

        if (pinView != null) {
            // Point 0 is used inside coverage and 4 outside. setupPinView starts from 0.
            if (!isUserOutsideCity()) {
                pinView.setPoint(0);

                if (JaldaToRepository.getInstance().isAvailableForCrew()) {
                    pinView.resetRequest();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.showAlert();
        }

        updatePinView();

        // The cost visibility is recomputed only while the count text is still empty.
        if (countText != null && TextUtils.isEmpty(countText.getText())) {
            updateCostVisibility();
        }

        updatePinContainerVisibility();

        // A multi-stop order that is not special transport stops here: pending and referral
        // requests are dropped and crew types are not loaded.
        if (JaldaToRepository.getInstance().isMultiStopEnabled() && !isJaldaToOrder()) {
            cancelPendingRequests();
            disposeReferralRequest();
        } else {
            updateBadgeState();

            if (canCreateOrder()) {
                disposeReferralRequest();
                loadDraraRexData();
            }
        }

        if (OrderFacade.getInstance().isOrderRefreshable() || isCrewsPanelVisible()) {
            if (pinView.getVisibility() != View.VISIBLE && !DraraRexManager.getInstance().isBusesGroup()) {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            }
        } else if (pinView.getVisibility() == View.VISIBLE) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
        }

        // This runs after the marker mode set above, so a visible crews panel always wins.
        if (isCrewsPanelVisible()) {
            mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
            mapView.redraw();
        }

        updateBonusesPanel();
    }

    @Override
    public void openStoreForUpdate() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri marketUrl = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUrl);

        // resolveActivity returns null when no installed app handles the market URI. In that case
        // a message is shown, and only while the map is visible.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
            Handler handler = new Handler(Looper.getMainLooper());
            // Finishing is posted rather than called, so it runs after startActivity has returned.
            handler.post(this::finishWithResult);
        } else {
            if (isMapVisible()) {
                showViewMessageRes(contentLayout, R.string.play_market_not_exists_error_msg, true);
            }
        }
    }

    @Override
    public void onAuctionPriceOutOfRange() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.AUCTION);
            mainMenu.showAlert();
        }
    }

    /**
     * A second call overwrites mainHandler and pendingRunnable, so only the latest post can be
     * removed through them.
     */
    public final void scheduleDelayedUpdate() {
        // The no-argument Handler binds to the calling thread's looper, so this must be called on
        // a thread that has one.
        mainHandler = new Handler();
        pendingRunnable = this::resetMainScreen;
        mainHandler.postDelayed(pendingRunnable, 150L);
    }

    public final void resetLocationWait() {
        crewsLoadEnabled = true;
        updateBadgeState();
        subscribeVehiclePositions();
    }

    public final void refreshPinView2() {
        pinView.showAlert();
    }

    public final void moveMapToPosition(MapGeoPosition position) {
        if (mapView != null && position != null && position.withCoordinates()) {
            mapView.centerOnPosition(position, true);
        }
    }

    public final void createInvoice(CreateInvoiceParam invoiceParam) {
        showWorkInProgress();

        Disposable orderDisposable = PaymentManager.getInstance()
                .createInvoiceObservable(invoiceParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        success -> showInvoiceSuccess((Boolean) success),
                        error -> handleInvoiceError((Throwable) error)
                );

        disposedOnDestroy.add(orderDisposable);
    }

    public final void startOrderSearch() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return;
        }

        if (!(CrewListManager.getInstance().isShowCrewsEnabled() ||
                DraraRexManager.getInstance().isBusesGroup())) {
            return;
        }

        if (JaldaToRepository.getInstance().isMultiStopEnabled() && !isJaldaToOrder()) {
            return;
        }

        // The four checks run in order: stored phone, then crew tips or a bus group, then the
        // multi-stop rule, then no request already held. updateBadgeState runs only when all pass.
        if (auctionDisposable != null) {
            return;
        }

        updateBadgeState();

        // A non-null auctionDisposable makes later calls return early, so at most one session
        // request is started through this method. This method never clears it.
        auctionDisposable = AuthManager.getInstance()
                .loadStatus()
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::refreshOrderState,
                        error -> handleAuthError2(error)
                );

        disposedOnDestroy.add(auctionDisposable);
    }

    @Override
    public void updateRouteView(boolean isTaxi) {
        // The route view shows only for a taxi with an overlay shown, in special transport mode or
        // when orders can be created without multi-stop. Otherwise it is hidden.
        if (isJaldaToMode() || (canCreateOrder() && !JaldaToRepository.getInstance().isMultiStopEnabled())) {
            if (routeView != null) {
                routeView.setVisibility(isTaxi && isAnyOverlayShown() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (routeView != null) {
                routeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNegativeConfirmed() {
        super.onNegativeConfirmed();
    }

    public final void loadClientOrders() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();

        // Nothing is loaded without a current client.
        if (client != null) {
            Single employeesSingle = ClientInfoManager.getInstance()
                    .fetchEmployees(client.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            Disposable orderDisposable = employeesSingle.subscribe(
                    employees -> onUnreadLoaded((List) employees),
                    error -> errorLogger.logError((Throwable) error)
            );

            disposedOnDestroy.add(orderDisposable);
        }
    }

    @Override
    public void onEditableEntranceAccepted() {
        if (mainMenu != null) {
            mainMenu.hideEntranceEditor();
            mainMenu.refreshEntranceState();
        }
    }

    public final void checkPromoCode() {
        AuthManager authManager = AuthManager.getInstance();
        PromoCodeController controller = PromoCodeController.getInstance();

        if (!authManager.hasStoredPhone()) {
            return;
        }

        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();

        if (client == null) {
            return;
        }

        String promoCode = PromoCodeController.getInstance().getSelectedCode();
        if (promoCode == null || promoCode.isEmpty()) {
            promoCode = AuthManager.getInstance().getSessionToken();
        }

        String promoCodeForRefCode = ClientInfoManager.getInstance().getCurrentClient().getRefCodeForSharing();

        // The client's own referral code is never applied to the client
        if (promoCode != null && !promoCode.isEmpty() && promoCodeForRefCode != null && !promoCodeForRefCode.isEmpty()) {
            if (promoCode.equalsIgnoreCase(promoCodeForRefCode)) {
                AuthManager.getInstance().setSessionPhone(null);
                return;
            }
        }

        boolean canUsePromoCode = client.isCanUsePromoCodes();
        boolean canUseRefCode = client.isCanUseReferralCodes();
        boolean hasRefCode = controller.isReferralAvailable();

        // Returns when there is neither a pending code nor a stored one. It also returns when the
        // client may use neither promo codes nor referral codes. Referral codes count only while
        // the controller holds no referral code yet.
        if ((!authManager.hasSession() && (authManager.getSessionToken() == null || authManager.getSessionToken().isEmpty())) || (!canUsePromoCode && !(canUseRefCode && !hasRefCode)))
            return;

        String codeToCheck = null;

        // A link code takes precedence over the stored code. The entered code read above only
        // feeds the self-referral check.
        if (authManager.getLinkCode() != null && !authManager.getLinkCode().isEmpty()) {
            codeToCheck = authManager.getLinkCode();
        } else {
            codeToCheck = AuthManager.getInstance().getSessionToken();
        }

        String appliedPromoCode = PromoCodeController.getInstance().getSelectedCode();

        // A code equal to the already applied one is not checked again.
        if (codeToCheck == null || codeToCheck.isEmpty() || codeToCheck.equals(appliedPromoCode)) {
            return;
        }

        // The checking mark is set before the request is built, so it is already in place when the
        // response or error handlers run.
        authManager.resumeSession();
        String finalCodeToCheck = codeToCheck;
        Disposable wrapperDisposeable = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                .flatMap(time -> invokeLoadServiceInfo(controller, finalCodeToCheck, time))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handlePromoResponse((CodeResponse) response),
                        throwable -> handlePromoCodeError((Throwable) throwable)
                );

        disposedOnDestroy.add(wrapperDisposeable);
    }

    public final void onLocationReceived(Location location) {
        // Crew loading stays off from here until resetLocationWait runs 2000 ms later. That call
        // turns it back on and resubscribes to positions.
        crewsLoadEnabled = false;
        // Pending requests, the position subscription and geocoding requests are cancelled before
        // the map moves. Their results would otherwise arrive for the old position.
        cancelPendingRequests();
        disposePositionSubscription();
        GeocodingManager.getInstance().cancelMainRequests();
        GeocodingManager.getInstance().setAutoCompleteEnabled(true);
        if (pinView != null) {
            pinView.showCrewsProgress();
        }

        if (mapView != null) {
            mapView.markUpdated();
            mapView.refreshMarkers(location);
        }

        OrderFacade.getInstance().setCachedArrivalAddress(null);
        LocationStore.getInstance().markUpdateTime();

        MapGeoPosition geoPosition = new MapGeoPosition();
        geoPosition.setLatitude(location.getLatitude());
        geoPosition.setLongitude(location.getLongitude());

        if (mapView != null) {
            // Animation after geocoding is turned off before moveToPosition, so this programmatic
            // move does not trigger it.
            mapView.setNeedToAnimateAfterGeocoding(false);
            startPeriodicUpdate();
            mapView.moveToPosition(geoPosition);
        }

        setLocationControlsEnabled(true);
        new Handler().postDelayed(this::resetLocationWait, 2000L);
    }

    public final void refreshMainMenu() {
        if (mainMenu != null) {
            mainMenu.refresh();
        }
    }

    public final Publisher withPaymentTimeout(Flowable loadOnlineCrewsObservable) {
        return loadOnlineCrewsObservable.flatMap(throwable -> isRetryableError((Throwable) throwable)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) throwable));
    }

    public final boolean isJaldaToAvailable() {
        ListDraraRex allDraraRex = DraraRexManager.getInstance().getDraraRexCache();
        // True only when there is exactly one crew type and it is special transport, it may be
        // ordered and a hidden crew type is found.
        if (allDraraRex != null && !ArrayUtils.isNullOrEmpty(allDraraRex.getDraraRex()) && allDraraRex.getDraraRex().size() == 1) {
            CrewType jaldaTo = allDraraRex.getDraraRex().get(0);
            return jaldaTo != null && jaldaTo.isJaldaTo() && canOrderJaldaTo() &&
                    DraraRexManager.getInstance().findHiddenCrewType(null) != null;
        }

        return false;
    }

    public final void loadOrderData() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        // Order data is loaded only for a stored phone. Each call replaces roadEventsSubscription
        // with the new request.
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return;
        }

        roadEventsSubscription = orderFacade
                .loadAllOrdersInfo(true)
                .subscribeOn(Schedulers.io())
                .retryWhen(crews -> withRetryTimeout((Flowable) crews))
                .doOnNext(draraRex -> updateActiveAnswersCount((List) draraRex))
                .subscribeOn(Schedulers.io())
                .retryWhen(crews -> withRetryTimeout2((Flowable) crews))
                .flatMapSingle(crewsList -> JaldaToRepository.getInstance().loadOrderStatesAsync()
                        .toSingle(() -> JaldaToRepository.getInstance().getOrdersById()))
                .doOnNext(crewsMap -> updateMapItemCount((Map) crewsMap))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewsMap -> updateCountsView((Map) crewsMap),
                        error -> handleUserError(error));

        disposedOnDestroy.add(roadEventsSubscription);
    }

    @Override
    public void onPositiveConfirmed() {
        mainMenu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        mainMenu.showAlert();
    }

    @Override
    public void onRouteCleared() {
        Handler handler = new Handler();
        // Posting defers hiding the crew panel until the current callback has returned.
        handler.post(this::hideCrewPanel);
    }

    @Override
    public void onEditableEntranceShown() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.showAlert();
        }
    }

    public final void disableGeocoding() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            GeocodingManager.getInstance().setPoiSearchEnabled(true);
            GeocodingManager.getInstance().cancelSecondaryRequests();
            (new Handler()).postDelayed(MainActivity::clearCityFlag, 1500L);
        }
    }

    public final boolean hasBonusPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // No payment options means no bonus payment. Otherwise either the bonus flag or a positive
        // bonus sum is enough.
        return paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0.0);
    }

    public final void onLocationUpdate(Location location) {
        // The departure is updated from location only when the cache is enabled and no promo check
        // is running. busMode is reset on every call either way.
        if (GeocodingManager.getInstance().isCacheEnabled()) {
            if (mainMenu != null) {
                mainMenu.postDraggingState(true);
            }

            if (!PromoCodeController.getInstance().isPromoCheckInProgress()) {
                startPeriodicUpdate();
                updateDepartureByLocation(location);
            }
        }
        busMode = false;
    }

    public final void refreshChildViews() {
        mainMenu.updatePanelVisibility();
    }

    public final SingleSource createOrderObservable(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager
                .getCardPaymentObservable()
                .retryWhen(paymentData -> withTimeout((Flowable) paymentData))
                .subscribeOn(Schedulers.io());
    }

    public final boolean isHiddenCrewType() {
        ListDraraRex visibleDraraRex = DraraRexManager.getInstance().getVisibleDraraRex();
        if (visibleDraraRex != null) {
            List<CrewType> differentDraraRex = visibleDraraRex.getDraraRex();
            // True only when exactly one visible crew type exists and it is hidden.
            return differentDraraRex != null && differentDraraRex.size() == 1 && differentDraraRex.get(0) != null && differentDraraRex.get(0).isHidden();
        }
        return false;
    }

    public boolean isAutoCloseEnabled;

    public Handler delayedRefreshHandler;

    public Button orderButton;

    public final void requestReferralCode() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return;
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        if (clientInfo == null) {
            return;
        }

        String storedCode = PromoCodeController.getInstance().getSelectedCode();
        ReferralData referralData = AuthManager.getInstance().getSessionProfile();
        boolean referralRequested = AuthManager.getInstance().isSessionNotStarted();
        boolean canUseReferralCodes = clientInfo.isCanUseReferralCodes();

        // A referral check is sent only if all hold: no stored promo code, referral codes allowed,
        // none used yet, no sharing code, active referral data and no earlier request.
        if ((storedCode == null || storedCode.isEmpty()) && canUseReferralCodes && !clientInfo.isRefCodeFromUsersUsed()
                && (clientInfo.getRefCodeForSharing() == null || clientInfo.getRefCodeForSharing().isEmpty())
                && referralData != null && referralData.isValid() && !referralRequested) {

            // Runs on the io scheduler, and both callbacks are delivered on the Android main
            // thread.
            Disposable subscription = PromoCodeController.getInstance().checkPromoCode(referralData.getCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> invokeOnCodeResponse(this, response),
                            throwable -> invokeOnPromoError(this, throwable));

            // Kept in the shared container so it can be disposed together with the screen's other
            // subscriptions.
            disposables.add(subscription);
        }
    }

    @Override
    public void onAddressSet() {
        if (mainMenu != null) {

            mainMenu.postDraggingState(false);

            // Each call replaces the handler and runnable, so the fields refer only to the most
            // recently scheduled close, which runs 2000 ms later.
            autoCloseHandler = new Handler();
            autoCloseRunnable = this::finishPinSelection;

            autoCloseHandler.postDelayed(autoCloseRunnable, 2000L);
        }
    }

    /** The offer dialog's open button shows the offer itself. */
    @Override
    public void onOfferAcceptedAction() {
        onAgreementClicked();
    }

    /** Closing the offer dialog leaves the order unsent, so the order button works again. */
    @Override
    public void onOfferDeclinedAction() {
        onDialogClosed();
    }

    @Override
    public void onAgreementClicked() {
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();

        if (mainMenu != null && crewType != null && crewType.isUseClientAgreement() && crewType.getAgreementOfferUrl() != null
                && !crewType.getAgreementOfferUrl().isEmpty()) {

            String agreementOfferUrl = crewType.getAgreementOfferUrl();

            if (agreementOfferUrl != null && !agreementOfferUrl.isEmpty()) {
                TextHelper.openUrl(this, agreementOfferUrl, null);
            } else {
                onError(R.string.download_agreement_error);
            }
        }
    }

    /**
     * Vibrates for 25 ms. Unlike the arrival pin, this also refreshes the stored location, and if
     * the pin is already hidden it shows crew progress and the alert instead.
     */
    public final void onDeparturePinPressed() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        LocationStore.getInstance().refresh();

        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestSingleLocation(createLocationListenerH(), true);

        if (pinView != null) {
            if (!pinView.isContentHidden()) {
                pinView.hideContent(true, this::refreshPinView);
            } else {
                pinView.showCrewsProgress();
                pinView.showAlert();
            }
        }

        // Stays disabled until geocoding completes and the bottom panel is visible again.
        setLocationControlsEnabled(false);

        if (mainMenu != null) {
            mainMenu.postDraggingState(true);
        }

    }

    /**
     * Returns false without any lookup when crewTypeId is 0 or negative. A crew that getCrewAt
     * cannot find counts as available, and only a busy crew turns a matching special type into
     * false.
     */
    public final boolean isJaldaToCrew(int id, int crewTypeId) {
        if (crewTypeId > 0) {
            CrewInfo crewInfo = CrewListManager.getInstance().getCrewAt(id);
            List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(true);
            if (!ArrayUtils.isNullOrEmpty(draraRex)) {
                for (CrewType type : draraRex) {
                    // The first special transport type with the given id decides the result
                    if (type != null && type.getCrewTypeId() == crewTypeId && type.isJaldaTo()) {
                        return crewInfo == null || !crewInfo.isBusy();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Crew loading is switched off and pending requests, the position subscription and geocoding
     * are cancelled first, so earlier results cannot overwrite the address for this location.
     */
    public final void onLocationReceived2(Location location) {
        crewsLoadEnabled = false;

        cancelPendingRequests();

        disposePositionSubscription();

        GeocodingManager.getInstance().cancelMainRequests();

        GeocodingManager.getInstance().setAutoCompleteEnabled(true);

        if (mapView != null) {
            mapView.markUpdated();
            mapView.refreshMarkers(location);
        }

        OrderFacade.getInstance().setCachedArrivalAddress(null);

        LocationStore.getInstance().markUpdateTime();

        GeoPosition position = new GeoPosition(location.getLatitude(), location.getLongitude());

        SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);

        // Periodic updates and the address request start only when the map exists. Without it the
        // location only updates stores and state.
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);

            startPeriodicUpdate();
            requestAddressForPosition(position);
        }
    }

    public final void animateBottomPanel() {
        ScreenSwitchAnimations.setBottomMargin(bottomPanel, getCrewTypeBarHeight());
    }

    public final void showCrewSelectionMenu() {
        if (mainMenu != null) {
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    /**
     * Returns true when one of the permissions needed by the screen is not granted.
     */
    public final boolean arePermissionsMissing() {

        final int sdk = Build.VERSION.SDK_INT;

        final boolean hasFineLocationPermission =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        final boolean hasCoarseLocationPermission =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        // Storage permissions below Android 13 are only checked together with the location ones
        final boolean hasWriteStoragePermission = sdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        final boolean hasReadStoragePermission = sdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        // Mirror of the check above: below Android 13 this is always true, and from 13 on it needs
        // READ_EXTERNAL_STORAGE granted.
        final boolean hasReadStoragePermissionOnTiramisu = sdk < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        // Parsed as (location required AND any location or storage permission missing) OR read
        // storage missing on Android 13+. The read check on 13+ therefore applies even when
        // location permission is not required.
        return LocationStore.getInstance().isAvailable()
                && (!hasFineLocationPermission || !hasCoarseLocationPermission || !hasWriteStoragePermission || !hasReadStoragePermission)
                || !hasReadStoragePermissionOnTiramisu;
    }

    public final void setArrivalSelectionMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapView != null) {
            PointFocus arrival = PointFocus.ARRIVAL;
            mapView.setAddressTypeToSelectByMoving(arrival);
            mapView.showAddressMarker(arrival);
        }

        if (pinView != null) {
            // Pin point 1 is paired with arrival selection, and 0 with departure in the other
            // modes.
            pinView.setPoint(1);
        }
    }

    public void resetMapView() {
        if (mainMenu != null) {
            mainMenu.refreshDraraRexView();
        }
    }

    public final void disposePreliminarySubscription() {
        if (addressSubscription != null) {
            addressSubscription.dispose();
            addressSubscription = null;
        }
    }

    @Override
    public void onAddressChosen(GeoQuad area, AddressBeforeCreating address) {
        // A request is made only for an address with coordinates while geocoding is available. The
        // earlier preliminary request is disposed first, and the search circle is centred on the
        // address.
        if (address != null && address.withCoordinates() && NewAddressManager.getInstance().isGeocodingAvailable()) {
            disposePreliminarySubscription();
            requestGeoPositionForAddress(address, new GeoCircle(address.getLatitude(), address.getLongitude(),
                    GeocodingManager.getInstance().getSearchRadius()));
        }
    }

    @Override
    public void onPaymentsCancelled() {
        super.onPaymentsCancelled();
    }

    /**
     * Same flow as the departure pin, except that no stored-location refresh happens and a visible
     * pin is simply hidden.
     */
    public final void onArrivalPinPressed() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestSingleLocation(createLocationListener(), true);

        if (pinView != null) {
            if (!pinView.isContentHidden()) {
                pinView.hide(true);
            }
        }

        setLocationControlsEnabled(false);

        if (mainMenu != null) {
            mainMenu.postDraggingState(true);
        }

    }

    public final boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    public final void resetMapToSelection() {
        if (mainMenu != null) {

            // The bus group resets to the bus screen, and everything else resets to the empty
            // screen.
            if (DraraRexManager.getInstance().isBusesGroup()) {
                mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
            } else {
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }

            mainMenu.showAlert();
        }

        if (pinView != null && !pinView.isContentHidden()) {
            pinView.hide(false);
        }

        scheduleDelayedRefresh(500L);

        preloadCacheableTiles();
    }

    public final void dismissMenuDialog() {
        if (mainMenu != null) {
            dismissAllDialogs();
        }
    }

    public final void onCrewSelectionCancelled() {
        if (mainMenu != null) {
            mainMenu.onCrewSelectionCancelled();
        }
    }

    public final boolean canShowRoutePanel() {
        // Requires route mode, plus either route selection or a pending route order.
        return OrderFacade.getInstance().isRouteMode() && (RoutesState.getInstance().isEnabled() || hasPendingRouteOrder);
    }

    public final void updateBonusesVisibility() {
        if (bonusesButton != null) {

            int visibility = AuthManager.getInstance().hasStoredPhone() ? View.VISIBLE : View.GONE;
            bonusesButton.setVisibility(visibility);
        }
    }

    public final void scheduleUpdate() {
        if (AuthManager.getInstance().hasStoredPhone()) {
            // As in onAddressSet, each call overwrites the fields, and loadPreliminaryCost runs
            // 500 ms later. Nothing is scheduled without a stored phone.
            hideHandler = new Handler();
            hideTask = () -> MainActivity.this.loadPreliminaryCost();
            hideHandler.postDelayed(hideTask, 500L);
        }
    }

    @Override
    public void onMapLoaded() {
        // mainMenu is not null-checked, so it must exist before the map reports loaded.
        mainMenu.showAlert();
    }

    @Override
    public void onDepartureSelectionStarted() {
        onResumed();
        if (mapView != null) {
            disableGeocoding();
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.refresh();

            AddressBeforeCreating addressBeforeCreating = OrderFacade.getInstance().getDepartureAddress();

            // The departure marker is drawn only when the stored departure address has
            // coordinates.
            if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                mapView.showAddressMarker(PointFocus.DEPARTURE);
            }
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.GONE);
        }

        if (routeView != null) {
            routeView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        refreshMapIfPending();

        final Handler handler = new Handler();
        // showPinDelayed runs 500 ms after the views are reset.
        handler.postDelayed(this::showPinDelayed, 500L);
    }

    @Override
    public void onPaymentsMethodsOpened() {
        super.onPaymentsMethodsOpened();
        if (mainMenu != null) {
            mainMenu.onOrderStateSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Only the first matching error branch acts, in this priority: attributes, source time, crew
     * group, client, source address, destination address. A client error with a single client, or
     * a destination error without recommended crews, changes no menu state.
     */
    public final void applyOrderState(OrderFormState orderFormState) {

        // Returning here also skips clearCrewFlag at the end, so the flag survives while there is
        // no menu.
        if (mainMenu == null) return;

        isAutoCloseEnabled = true;

        applyOrderTemplate(orderFormState);

        if (orderFormState.isAttributesError()) {
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            List<?> requirements = RequirementsRepository.getInstance().getSortedCopy(crewType);

            if (requirements != null && !requirements.isEmpty() && mainMenu != null) {
                mainMenu.onOrderStateSelected(OrderState.SELECTING_REQUIREMENTS);
            }
        } else if (orderFormState.isSourceTimeError()) {
            if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
                if (mainMenu != null) {
                    mainMenu.setNeedToOpenPreOrderView(true);
                    mainMenu.onOrderStateSelected(OrderState.SELECTING_PRE_ORDER_TIME);
                }
            } else if (mainMenu != null) {
                mainMenu.onOrderStateSelected(OrderState.NOTHING_SELECTED);
            }
        } else if (orderFormState.isCrewGroupError()) {
            if (mainMenu != null) {
                mainMenu.onOrderStateSelected(OrderState.NOTHING_SELECTED);
            }
        } else if (orderFormState.isClientError() && ClientInfoManager.getInstance().hasMultipleClients()) {
            if (mainMenu != null) {
                mainMenu.onOrderStateSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
            }
        } else if (orderFormState.isSourceAddressError()) {
            if (mainMenu != null) {
                mainMenu.notifyAddressesUpdated();
            }
        } else if (orderFormState.isDestinationAddressError() && OrderFacade.getInstance().isRecommendedCrewEnabled()) {
            if (mainMenu != null) {
                mainMenu.onLastAddressSelected();
            }
        }
        // Runs after every branch, including when no error matched, as long as the menu exists.
        OrderFacade.getInstance().clearCrewFlag();
    }


    /**
     * mainMenu is used without a null check. Map interaction is re-enabled and geocoding on
     * release is turned off.
     */
    public final void closeCrewInfo() {
        mainMenu.hideCrewInfo();
        mapTouchLayer.setMapUserInteractionEnabled(true);
        geocodeOnRelease = false;
    }

    public final void hidePinIfNotEditing() {
        // The pin is hidden only when the paid flag is not set, while the address pin is updated
        // in every case.
        if (!OrderFacade.getInstance().isPaidFlag()) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
        }
        updateAddressPin();
    }

    public final void restoreMenuAfterCrewSelection() {
        if (mainMenu != null) {
            mainMenu.restoreState();
            unlockMenuPager();
        }
    }

    public final boolean canShowOrders() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        // Parsed as (order created AND active order) OR an order in progress.
        return orderFacade.isOrderCreated() && orderFacade.hasActiveOrder(false) || isOrderInProgress();
    }

    public final void updateBonusesTitle(boolean secondTab) {
        if (bonusesButton != null) {

            TextView title = bonusesButton.findViewById(R.id.bonuses_title);

            // setFirstBaselineToTopHeight exists only from Android 9 (API 28).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                title.setFirstBaselineToTopHeight(0);
            }

            ImageView image = bonusesButton.findViewById(R.id.bonus_icon);

            if (secondTab) {
                image.setImageDrawable(getBonusDrawable());
                title.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
            } else {
                image.setImageDrawable(getBonusIcon2());
                title.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
            }
        }
    }

    public final void disposeReferralRequest() {
        // Nulled after disposing, so repeated calls do nothing.
        Disposable subscription = clockSubscription;
        if (subscription != null) {
            subscription.dispose();
            clockSubscription = null;
        }
    }

    @Override
    public void onCurrentOrdersClicked() {
        OrderFacade.getInstance().markCurrentOrdersOpened();
        CurrentOrdersActivity.start(this, getBundleType());
    }

    @Override
    public void onBecomeDriverClicked() {
        if (mainMenu != null) {
            mainMenu.onOrderStateSelected(OrderState.BECOME_DRIVER);
        }
    }

    public final void handleOrderState() {

        OrderFormState orderFormState = OrderFacade.getInstance().getDialogState();

        // An active service takes precedence: push data is cleared and the dialog state is
        // ignored. Promo codes are checked only when there is no non-empty dialog state.
        if (isServiceActive()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            togglePaymentOptions();
        } else if (orderFormState != null && !orderFormState.isEmpty()) {
            applyOrderState(orderFormState);
        } else {
            checkPromoCode();
        }

    }

    public boolean isMenuReady() {
        // A missing menu counts as ready, so the pin is not held back for it.
        return mainMenu == null || !mainMenu.isMenuInProgress();
    }

    public final void onOrderButtonClick(View view) {
        runCrewSelectionCheck();
    }

    public final void showPinAlert() {
        if (pinView != null) {
            pinView.showAlert();
        }
    }

    public final void stopCrewsPolling() {
        if (clockSubscription != null) {
            clockSubscription.dispose();
            clockSubscription = null;
        }
    }

    public final void resetCrewMarkers() {
        if (mapView != null) {
            mapView.refreshMarkers();
        }
    }

    public final void updateOrderButton() {
        if (mainMenu != null) {
            mainMenu.setOrderButtonEnabled(canCreateOrder());
        }
    }

    /**
     * The order is: set the flags, close the crew dialog, stop polling, clear the selected crew
     * and markers, then mark crews for reload before SelectCrewActivity starts.
     */
    public final void onCrewSelectionStarted(Boolean accepted) {
        OrderFacade.getInstance().setCrewSelectionStarted(true);
        this.mainMenu.setOrderButtonEnabled(true);
        OrderFacade.getInstance().setCrewSelectionCancelled(false);
        DialogUtils.dismissDialog(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
        stopCrewsPolling();
        OrderFacade.getInstance().clearSelectedCrew();
        resetCrewMarkers();
        CrewListManager.getInstance().clearCrews();

        if (mapView != null) {
            mapView.showCrews(true);
        }

        if (mainMenu != null) {
            mainMenu.collapse();
        }

        SelectCrewActivity.start(this, () -> showCrewSelectionMenu(), () -> onCrewSelectionCancelled(), true);
        // Restores the menu and unlocks it 1000 ms later, whatever the outcome of the crew screen.
        new Handler().postDelayed(() -> restoreMenuAfterCrewSelection(), 1000L);
    }

    public final boolean isCrewSelectionAllowed() {
        return ApplicationProvider.getInstance().hasSpecialDraraRex() && ApplicationProvider.getInstance().isSimpleOrdersOnly();
    }

    public final void setBusSelectionMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
        }

        if (mapView != null) {
            PointFocus departure = PointFocus.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(departure);
            mapView.showAddressMarker(departure);
        }

        if (pinView != null) {
            pinView.setPoint(0);
            // In bus mode the pin is set to departure but stays hidden.
            pinView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGeocodingFinished() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.postDraggingState(false);

            if (AuthManager.getInstance().hasStoredPhone()) {
                mainMenu.showBonuses();
            }
        }

        if (pinView != null) {
            pinView.setHintVisible(!AuthManager.getInstance().hasStoredPhone());
            pinView.setGeocodeInProgress(false);
        }

        // The pin is shown at once only when it is hidden and the menu is not mid-action.
        // Otherwise showPinDelayed is tried again after 200 ms.
        showPinDelayed();

        if (SavedAddressesProvider.getInstance().getState() == PointFocus.DEPARTURE) {
            loadTimeZoneAndApply();
        }

        cancelPendingRequests();
        disposeReferralRequest();
        updateOrderButton();
        updatePinView();
        updatePinContainerVisibility();

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        // orderButton and bottomPanel are dereferenced without null checks, so both must be bound
        // before any geocoding finishes.
        orderButton.setEnabled(true);

        // Re-enables the location controls that the pin-press handlers disabled, but only while
        // the bottom panel is visible.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            setLocationControlsEnabled(true);
        }

        if (mainMenu != null) {
            if (OrderFacade.getInstance().isNeedToRefreshRoute()) {
                List<?> routePoints = OrderFacade.getInstance().getRoutePoints();

                // Two or more route points go back to the full route screen. A single point is
                // handled as a single-address route.
                if (!ArrayUtils.isNullOrEmpty(routePoints) && mainMenu.isRouteShown()) {
                    if (routePoints.size() >= 2) {
                        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
                        mainMenu.showAlert();
                    } else {
                        mainMenu.onSingleAddressRoute();
                    }
                }
            }
            // Cleared whether or not the route was shown or refreshed, but only when the menu
            // exists.
            OrderFacade.getInstance().setNeedToRefreshRoute(false);
        }
    }

    public final void showPinDelayed() {
        if (pinView != null && (isEditingDeparture() || isEditingArrival())) {
            if (pinView.isContentHidden() && isMenuReady()) {
                pinView.setShowPencil(isEditingDeparture());
                pinView.showContent(this::showPinAlert);
            } else {
                new Handler().postDelayed(this::showPinDelayed, 200L);
            }
        }
    }

    @Override
    public void onCloseRequested() {
        finishWithResult();
    }

    /** Network error dialog: reload reruns the screen's start, which loads the startup data again. */
    @Override
    public void onReloadClick() {
        recreate();
    }

    @Override
    public void onCallOfficeClick() {
        String officePhone = TaxiCompanyRepository.getInstance().getOfficePhone();
        if (!TextUtils.isEmpty(officePhone)) {
            PhoneUtils.dialPhone(this, officePhone);
        }
    }

    /** Network error dialog's city button: another VTM of the city can be chosen. */
    @Override
    public void onSupportRequested() {
        SelectVtmActivity.openSelectVtm(this);
    }

    @Override
    public void onMenuLayoutChanged(MainMenuTabsAndButtonView menuView) {
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();

        // Bus types skip the panel animation. The secondary panel moves only in route mode.
        if (crewType != null && !crewType.isBusType()) {
            int margin = (int) getResources().getDimension(R.dimen.normal_margin);
            ViewAnimations.animateMenuItem(menuView, bottomPanel, OrderFacade.getInstance().isRouteMode() ? secondaryPanel : null,
                    AppSettings.getInstance().isAnimationEnabled(),
                    ViewAnimations.computeOffset(ViewAnimations.measureHeight(menuView.getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(), margin));
        }
    }

    @Override
    public void onBackToMain() {
        // mapView is used under the mainMenu check without its own check, so both must be set
        // together here.
        if (mainMenu != null) {
            OrderFacade.getInstance().clearUncreatedTrack();

            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.refresh();
        }

        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        showAddressOnMap(PointFocus.DEPARTURE);

        updatePinView();
        updatePinContainerVisibility();
        updateAddressPin();
    }

    /**
     * This tag also lets handleOrderCreationError dismiss the crew dialog.
     */
    private static final String SELECT_CREW_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";

    /**
     * This tag is used when the bus dialog is shown.
     */
    private static final String SELECT_BUS_DIALOG_TAG = "SELECT_BUS_DIALOG_TAG";

    public boolean isAnimationBlocked;

    public boolean isStateRestored = false;

    /**
     * The pin is shown again only when route saving is on, the crews panel is visible, the pin is
     * hidden and the departure has coordinates.
     */
    @Override
    public void onDrawerClosed() {
        if (OrderFacade.getInstance().isSaveRouteEnabled() && isCrewsPanelVisible()) {
            AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
            boolean isHidden = pinView.isContentHidden();
            if (isHidden && address != null && address.withCoordinates()) {
                pinView.showContent(this::refreshPinView2);
            }
        }
        boolean tmp = mainMenu != null && mainMenu.isDraggerAtTop();
        if (tmp) {
            // pinRunnable runs 500 ms later, and only when the dragger is at the top.
            handler.postDelayed(pinRunnable, 500L);
        }
    }

    @Override
    public void onPhoneDialogCancelAction() {
        if (contentLayout != null) {
            hideKeyboard(contentLayout);
        }
        if (mainMenu != null) {
            mainMenu.resetSelection();
        }
    }

    /**
     * Entrances are shown only when the geocoder supports them and the order has at least one
     * entrance point.
     */
    public final boolean shouldShowEntrance() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        return GeocodingManager.getInstance().isEntrancePointSupported()
                && order != null
                && !ArrayUtils.isNullOrEmpty(order.getEntrancePoints());
    }

    /**
     * The shadow is visible exactly when GPS is off.
     */
    public final void applyGpsState(boolean enabled) {
        setShadowVisible(!enabled);
    }

    /**
     * The map is refreshed only when the pin was hidden and gets shown here.
     */
    public final void restorePinView() {
        boolean isHidden = pinView != null && pinView.isContentHidden();
        if (pinView != null && isHidden) {
            pinView.showContent(this::resetPinView2);
            refreshMapIfPending();
        }
    }

    /**
     * lastRouteInfo is static, so the stored route info outlives this activity instance.
     */
    public final void applyRouteInfoFromError(final OrderForCreatingResponse.IncorrectAttrException exception) {
        lastRouteInfo = exception.getData().getRouteInfo();
        draraRexSwitch.requestBusSelection();
    }

    /**
     * Nothing happens without payment options. The menu value is set to its computed maximum
     * before listeners are told.
     */
    public final void applyMaxBonus() {
        if (mainMenu != null) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            boolean hasOptions = options != null;
            if (hasOptions) {
                double maxBonus = mainMenu.getComputedBonusMaxValue();
                mainMenu.setBonusCurrent(maxBonus);
                mainMenu.onBonusChanged();
                mainMenu.updateBonus();
                mainMenu.showAlert();
            }
        }
    }

    /**
     * The current constraints are cloned first, so only this bottom
     * margin changes.
     */
    public final void setAvailableCrewsButtonMargin(int margin) {
        if (canCreateOrder()) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);
            constraintSet.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
            constraintSet.applyTo(contentLayout);
        }
    }

    public void refreshCrewGroupPager() {
        if (mainMenu == null) {
            return;
        }
        mainMenu.clearCrewTypeSelection();
    }

    /**
     * There are three outcomes. Cancel returns to the user info screen. A mail request creates an
     * invoice. Anything else goes back to payment options.
     */
    @Override
    public void onMailResult(boolean needSendMail, boolean isCanceled) {
        if (isCanceled) {
            if (mainMenu != null) {
                AuthActivity.startWithBackToUserInfo(this, false);
                mainMenu.onOrderStateSelected(OrderState.NOTHING_SELECTED);
            }
        } else if (needSendMail) {
            if (mapView != null) {
                double invoiceValue = mainMenu.getInvoiceRequestValue();
                ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
                boolean allowed = currentClient != null && invoiceValue > 0;
                // An invoice is created only for a known client and a positive value.
                if (allowed) {
                    createInvoice(new CreateInvoiceParam(currentClient.getId(), invoiceValue));
                }
            }
        } else {
            if (mainMenu != null) {
                mainMenu.hideStopsView();
                mainMenu.onOrderStateSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    @Override
    public void onMenuCollapsed() {
        if (mapView == null) {
            return;
        }
        if (mainMenu == null) {
            return;
        }
        mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        mapView.refreshMap();
    }

    /**
     * Addresses are reset before the uncreated order is read, and route state is cleared before
     * the first crew type is chosen as the default.
     */
    @Override
    public void onAutoSelected() {
        crewTypeSwitched = true;
        OrderFacade.getInstance().resetAddresses();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        boolean hasOrder = uncreatedOrder != null;
        if (hasOrder) {
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(new Date());
            OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
        }
        RoutesState.getInstance().setSelectedRoute(null);
        RoutesState.getInstance().setEnabled(false);
        RoutesState.getInstance().clearStops();
        RoutesState.getInstance().setLoading(false);
        OrderFacade.getInstance().setVisibleFlag(true);
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
        OrderFacade.getInstance().getUncreatedOrder().setDepartureTime(new Date());
        ListDraraRex draraRexList = getDraraRexList();
        List<CrewType> draraRex = draraRexList != null ? draraRexList.getDraraRex() : null;
        boolean hasDraraRex = draraRex != null && !draraRex.isEmpty();
        if (hasDraraRex) {
            CrewType type = draraRex.get(0);
            boolean hasType = type != null;
            if (hasType) {
                if (mainMenu != null) {
                    mainMenu.updateCrewAvailability();
                    DraraRexManager.getInstance().selectCrewType(type);
                    refreshCrewGroupPager();
                    JaldaToRepository.getInstance().setMultiStop(false);
                    mainMenu.setCrewType2(type);
                    mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }
        }
        if (mapView != null) {
            // The map moves the departure point when the order has at most one address. It also
            // does so when there is no order.
            boolean needsDepartureFocus = uncreatedOrder == null || uncreatedOrder.getAddresses().size() <= 1;
            if (needsDepartureFocus) {
                mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            }
            DraraRexManager.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mapView.setTouchedByUser(false);
            mapView.refreshMap();
        }
        if (pinView != null) {
            // With the main panel expanded the pin is hidden. Otherwise it is shown only if the
            // crews panel is visible and the pin is hidden.
            boolean mainExpanded = isMainPanelExpanded();
            if (mainExpanded) {
                boolean isHidden = pinView.isContentHidden();
                boolean tmp = !isHidden;
                if (tmp) {
                    pinView.hide(false);
                }
            } else {
                boolean showPinContent = (isCrewsPanelVisible() && pinView.isContentHidden());
                if (showPinContent) {
                    pinView.showContent(null);
                }
            }
        }
        boolean canUpdatePin = OrderFacade.getInstance().isOrderRefreshable();
        boolean needsPinUpdate = !DraraRexManager.getInstance().isBusesGroup() && canUpdatePin;
        if (needsPinUpdate) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
        }
        // The preliminary cost is loaded only when no address subscription is held and a phone is
        // stored.
        boolean shouldLoadPreliminary = addressSubscription == null && AuthManager.getInstance().hasStoredPhone();
        if (shouldLoadPreliminary) {
            loadPreliminaryCostForOrder(60L);
        }
        updateBonusesPanel();
        JaldaToRepository.getInstance().setPassengers(0);
        JaldaToRepository.getInstance().setCrewInfo(null);
        // The crew fragment refresh runs 150 ms later, after the state changes above.
        new Handler().postDelayed(this::updateCrewFragment, 150L);
        startDelayedRefresh();
    }

    /**
     * This hides the pin that onDrawerClosed may show again.
     */
    @Override
    public void onDrawerOpened() {
        if (!pinView.isContentHidden()) {
            pinView.hide(false);
        }
    }

    @Override
    public void onPhoneDialogConfirmedAction() {
        if (contentLayout != null) {
            hideKeyboard(contentLayout);
        }
        if (mainMenu != null) {
            mainMenu.onOrderStateSelected(OrderState.ADDING_PHONE);
        }
    }

    /**
     * Returns the same list unchanged, even if null or empty, when the position has no
     * coordinates. Otherwise a new list is built. Null entries are dropped and entries without
     * coordinates are kept.
     */
    public final List<SuggestedAddress> filterAddressesByDistance(List<SuggestedAddress> addresses, GeoPosition position) {
        boolean shouldReturn = position == null || !position.withCoordinates() || addresses == null || addresses.isEmpty();
        if (shouldReturn) {
            return addresses;
        }
        double thresholdMeters = GeocodingManager.getInstance().getPrimaryLatitude();
        List<SuggestedAddress> result = new ArrayList<>();
        for (final SuggestedAddress address : addresses) {
            boolean skip = address == null;
            if (skip) {
                continue;
            }
            boolean hasCoordinates = address.withCoordinates();
            if (hasCoordinates) {
                double distanceKm = GeoUtils.haversineDistance(position.getLatitude(), position.getLongitude(), address.getLatitude(), address.getLongitude());
                // Haversine gives kilometres; the threshold is compared in meters and the bound is
                // inclusive. For example, 1.2 km becomes 1200 m and is kept when the threshold is
                // 1200 or more.
                double distanceMeters = distanceKm * 1000.0;
                boolean isWithinRadius = distanceMeters <= thresholdMeters;
                if (isWithinRadius) {
                    result.add(address);
                }
            } else {
                result.add(address);
            }
        }
        return result;
    }


    public boolean isMainPanelExpanded() {
        return mainMenu != null && mainMenu.isNothingSelectedWithOrder();
    }

    /**
     * The provider state is read on the calling thread, and the view change is posted to the UI
     * thread.
     */
    public final void checkGpsEnabled() {
        boolean gpsEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        runOnUiThread(() -> applyGpsState(gpsEnabled));
    }

    public final void hideCrewPanel() {
        if (mainMenu != null) {
            hideKeyboard(mainMenu);
        }
    }

    /**
     * A fresh GUID is generated on each attempt, before the order is started, and custom
     * validation is switched off.
     */
    public final void createOrder() {
        showProgressDialog(true, getString(R.string.progress_dialog_create_order));
        OrderFacade.getInstance().regenerateGuid();
        OrderFacade.getInstance().setNeedCustomValidate(false);
        startGooglePayOrder();
    }

    /**
     * useBonus is true while the menu's current bonus is set to 0. Then it is cleared along with
     * useBonusMax and the bonus sum. onBonusChanged runs only after the options are final.
     */
    public final void resetBonusUsage() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        boolean isOptionsChecked = paymentOptions != null;
        if (isOptionsChecked && mainMenu != null) {
            paymentOptions.setUseBonus(true);
            mainMenu.setBonusCurrent(0);
            paymentOptions.setUseBonus(false);
            paymentOptions.setUseBonusMax(false);
            paymentOptions.setBonusSum(0);
            mainMenu.onBonusChanged();
            mainMenu.showAlert();
        }
    }

    /**
     * This is the same as startDepartureSelection except for the screen type. Both move the
     * departure point and set pin point 0.
     */
    public final void resetToDepartureSelection2() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnAddress(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Address change events pass through a 500 ms step before onAddressesChanged runs.
     */
    public final void subscribeToMapMoves() {
        Flowable addressesChangeFlow = OrderFacade.getInstance()
                .getAddressesChangeSubject()
                .onBackpressureDrop()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // Errors are only logged. The handle is kept in cityLocationSubscription and also added to
        // disposedOnDestroy.
        cityLocationSubscription = addressesChangeFlow.subscribe(changed -> { if ((Boolean) changed) onStopListUpdated(); }, error -> {
            ErrorLogger.getInstance().logError((Throwable) error);
        });
        disposedOnDestroy.add(cityLocationSubscription);
    }

    @Override
    public void onGeocodingStarted() {
        mainMenu.postDraggingState(true);
        orderButton.setEnabled(false);
    }

    @Override
    public void hideOrderButton() {
        orderButton.setVisibility(View.GONE);
    }

    /**
     * Returns the input unchanged when either the crews or the filtered crew types are null or
     * empty. Null crews are dropped.
     */
    public final List<CrewInfo> filterCrewsByType(List<CrewInfo> crews) {
        ListDraraRex filteredList = DraraRexManager.getInstance().loadFilteredDraraRex();
        List<CrewType> draraRex = filteredList != null ? filteredList.getDraraRex() : null;
        boolean needsFilter = !ArrayUtils.isNullOrEmpty(crews) && !ArrayUtils.isNullOrEmpty(draraRex);
        if (!needsFilter) {
            return crews;
        }
        List<CrewInfo> result = new ArrayList<>();
        boolean useJaldaTo = isJaldaToMode();
        for (final CrewInfo crew : crews) {
            boolean shouldSkip = crew == null;
            if (shouldSkip) {
                continue;
            }
            // In special transport mode only crews whose group resolves to a special transport
            // type are kept. Normal types are never checked in this mode.
            if (useJaldaTo) {
                CrewType type = JaldaToHelper.findCrewType(crew.getCrewGroupId());
                boolean isValid = type != null && type.isJaldaTo();
                if (isValid) {
                    result.add(crew);
                }
                continue;
            }
            CrewType type2 = DraraRexManager.getInstance().getCrewTypeByIdFromCurrent(crew.getCrewGroupId());
            boolean matchesNormal = type2 != null && type2.isNormalType();
            if (matchesNormal) {
                result.add(crew);
            }
        }
        return result;
    }


    public boolean isCrewsPanelVisible() {
        return mainMenu != null && mainMenu.isPreScreenMode();
    }

    public final void onMapPanelClick(View emptyMapPanel) {
        setShadowVisible(false);
        isAnimationBlocked = true;
    }

    public final void onMapPositionSelected(MapGeoPosition selectedPosition) {
        scheduleGeocodeAt(selectedPosition);
    }

    /**
     * The crew dialog is closed first, so no error dialog opens over it. The error is logged in
     * every branch.
     */
    public final void handleOrderCreationError(final Throwable error) {
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), SELECT_CREW_DIALOG_TAG);
        boolean isBlocked = error instanceof AuthCooldownHelper.AccountBlockedException;
        if (isBlocked) {
            onMapReady();
        }
        boolean isIncorrectAttr = error instanceof OrderForCreatingResponse.IncorrectAttrException;
        if (isIncorrectAttr) {
            final OrderForCreatingResponse.IncorrectAttrException errorResponse = (OrderForCreatingResponse.IncorrectAttrException) error;
            boolean hasRouteSuggests = errorResponse.getData() != null
                    && errorResponse.getData().getRouteInfo() != null
                    && !ArrayUtils.isNullOrEmpty(errorResponse.getData().getRouteInfo().getRouteSuggests());
            if (hasRouteSuggests) {
                // Accepting the suggestion stores the route info and asks for bus selection. The
                // second callback retries createOrder.
                showRouteOrderDialog(errorResponse.getData(), () -> applyRouteInfoFromError(errorResponse), this::createOrder, null);
            } else {
                OrderFormState formState = OrderFacade.getInstance().getDialogState();
                // A missing form state counts as not fixed-price.
                boolean isFixedPrice = formState != null && formState.getFixedPrice();
                showMessageDialog(error.getMessage(), isFixedPrice, false, createOrderCallbacks());
            }
        } else if (isBlocked) {
            onMapReady();
        }
        ErrorLogger.getInstance().logError(error);
    }

    public final void openBundlesScreen() {
        OrderFacade.getInstance().setPaidFlag(true);
        resetToDeparture();
        trackCreateOrderClick();
        JaldaToRepository.getInstance().setMultiStop(true);
        BundlesStatusActivity.start(this);
        JaldaToRepository.getInstance().setDataCleared(false);
        if (mapView != null) {
            mapView.setMarkersVisible(true);
        }
    }

    public final void startDepartureSelection() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_DEPARTURE_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnAddress(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * Crew type updates arrive as a Pair. Errors are only logged and the subscription is added to
     * disposedOnDestroy.
     */
    public final void subscribeToSettings() {
        Observable crewUpdatesObservable = DraraRexManager.getInstance()
                .getDraraRexUpdates()
                .observeOn(AndroidSchedulers.mainThread());
        disposedOnDestroy.add(crewUpdatesObservable.subscribe(update -> handleCrewTypeChange((Pair) update), error -> {
            ErrorLogger.getInstance().logError((Throwable) error);
        }));
    }

    @Override
    public void onInvoiceRequested(double value) {
        // hasClientPhone checks the stored email. Without one, the dialog opens in the
        // NO_MAIL_ERROR state with this activity as its listener, and no invoice is created.
        boolean hasPhone = hasClientPhone();
        if (!hasPhone) {
            InvoiceRequestDialog.InvoiceRequestState state = InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR;
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(state);
            dialog.setListener(this);
            dialog.showOrQueue(getSupportFragmentManager(), null, this);
            return;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // A zero or negative value creates no invoice.
        boolean canCreate = clientInfo != null && value > 0;
        if (canCreate) {
            createInvoice(new CreateInvoiceParam(clientInfo.getId(), value));
        }
    }

    @Override
    public void onMarkersDisplayTypeChanged(MapDisplayMode mapDisplayMode) {
        if (mapView == null) {
            return;
        }
        boolean hasMode = mapDisplayMode != null;
        if (hasMode) {
            mapView.setMarkersDisplayingType(mapDisplayMode);
        }
        mapView.refreshMap();
    }

    // Replays the tap as a press followed by a release.
    @Override
    public void onTap(android.view.MotionEvent event) {
        // The same event object is changed in place, so after this call its action is ACTION_UP.
        event.setAction(android.view.MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);
        event.setAction(android.view.MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    /**
     * Returns the input unchanged when there is no hidden crew type. Otherwise a crew is kept only
     * when its group id equals that type's id.
     */
    public final List<CrewInfo> filterCrewsByCurrentType(List<CrewInfo> crews) {
        CrewType currentType = DraraRexManager.getInstance().findHiddenCrewType(null);
        boolean shouldFilter = crews != null && !crews.isEmpty() && currentType != null;
        if (!shouldFilter) {
            return crews;
        }
        List<CrewInfo> result = new ArrayList<>();
        for (final CrewInfo crew : crews) {
            boolean matchesType = crew != null && crew.getCrewGroupId() == currentType.getCrewTypeId();
            if (matchesType) {
                result.add(crew);
            }
        }
        return result;
    }


    /**
     * A null or empty email gives false.
     */
    public final boolean hasClientPhone() {
        String currentEmail = ClientInfoManager.getInstance().getCurrentEmail();
        boolean hasPhone = !TextUtils.isEmpty(currentEmail);
        return hasPhone;
    }

    /**
     * Several addresses select the arrival pin, otherwise the departure pin. isAnimationBlocked,
     * which onMapPanelClick sets, is cleared afterwards.
     */
    public final void onSwitchToggle(View draraRexSwitch) {
        setShadowVisible(false);
        boolean hasMultipleAddresses = OrderFacade.getInstance().hasMultipleUncreatedAddresses();
        if (hasMultipleAddresses) {
            onArrivalPinPressed();
        } else {
            onDeparturePinPressed();
        }
        isAnimationBlocked = false;
    }

    public final List<SuggestedAddress> filterAddresses(GeoPosition position, ArrayList<SuggestedAddress> addresses) {
        return filterAddressesByDistance(addresses, position);
    }

    /**
     * Non-positive ids are ignored. No dialog is shown when the crew is not found, and the header
     * is null when no route is selected.
     */
    public final void showSelectBusDialog(int crewId) {
        boolean hasValidId = crewId > 0;
        if (!hasValidId) {
            return;
        }
        CrewInfo crew = CrewListManager.getInstance().findCrewAt(crewId);
        Route selectedRoute = RoutesState.getInstance().getSelectedRoute();
        if (crew != null) {
            SelectBusDialog dialog = new SelectBusDialog();
            dialog.setCrew(crew);
            dialog.setHeaderText(selectedRoute != null ? selectedRoute.getName() : null);
            dialog.show(getSupportFragmentManager(), SELECT_BUS_DIALOG_TAG);
        }
    }

    /**
     * When crew types are available, bus selection takes priority and the pre-screen is not
     * checked.
     */
    public final void resolveMainAction() {
        boolean hasDraraRex = DraraRexManager.getInstance().hasAvailableDraraRex();
        if (hasDraraRex) {
            setBusSelectionMode();
            return;
        }
        // The pre-screen is shown only when every condition holds. Otherwise departure selection
        // starts.
        boolean shouldShowPreScreen = !hasPendingRouteOrder
                && !PromoCodeController.getInstance().isCompareLinkReady()
                && !PromoCodeController.getInstance().isPromoEnabled()
                && OrderFacade.getInstance().isSaveRouteEnabled()
                && !PromoCodeController.getInstance().isCompareLinkReady()
                && !DraraRexManager.getInstance().isCrewTypeListValid()
                && !DraraRexManager.getInstance().isCrewTypeSelected()
                && !JaldaToRepository.getInstance().isMultiStopEnabled();
        if (shouldShowPreScreen) {
            showPreScreen();
        } else {
            setDepartureSelection();
        }
    }

    public static HashMap combineCustomizationData(Customization customization, TaxiCompanyTimestamped taxiCompany,
                                                   Boolean serverTimeCheckSucceed) {
        HashMap data = new HashMap();
        data.put("customization", customization);
        data.put("taxiCompanyTimestamped", taxiCompany);
        data.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return data;
    }

    /**
     * Customization, company settings and the date flag are combined by combineCustomizationData
     * into one map. Errors are only recorded.
     */
    public final void loadCustomizationAndCompanies() {
        Disposable subscription = Flowable.combineLatest(
                        CustomizationManager.getInstance().getUpdates(),
                        TaxiCompanyRepository.getInstance().getSettings(),
                        ApplicationProvider.getInstance().getDateSubject(),
                        (customization, timestamped, flag) -> combineCustomizationData((Customization) customization,
                                (TaxiCompanyTimestamped) timestamped, (Boolean) flag)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> invokeApplyCustomization(this, (HashMap) map),
                        error -> recordError((Throwable) error));
        disposedOnDestroy.add(subscription);
    }

    /**
     * Map preparation and setting crewTypeSwitched happen for every client. Everything after the return
     * happens only for clients that can use route transport.
     */
    @Override
    public void onBusSelected() {
        crewTypeSwitched = true;
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        boolean canUseRoutes = currentClient != null && currentClient.canUseRouteTransport();
        if (!canUseRoutes) {
            return;
        }
        RoutesState.getInstance().setEnabled(true);
        DraraRexManager.getInstance().setCrewTypeSelected(true);
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
        }
        resetMapView();
        if (mainMenu != null) {
            mainMenu.updateCrewAvailability();
            mainMenu.refreshDisplay();
            boolean isBusSelected = mainMenu.isBusSelected();
            // Both branches set the need-to-load flag and the default crew type. Only a selected
            // bus loads route transport data at once.
            if (isBusSelected) {
                mainMenu.setNeedToLoadRouteTransport(true);
                mainMenu.setCrewType2(DraraRexManager.getInstance().createDefaultCrewType());
                onRoutesRefreshed();
            } else {
                mainMenu.setNeedToLoadRouteTransport(true);
                mainMenu.setCrewType2(DraraRexManager.getInstance().createDefaultCrewType());
            }
        }
        // The address subscription is disposed and set to null here. A later onAutoSelected sees
        // null and loads the preliminary cost again.
        if (addressSubscription != null) {
            addressSubscription.dispose();
            addressSubscription = null;
        }
        updateBonusesPanel();
        JaldaToRepository.getInstance().setPassengers(0);
        JaldaToRepository.getInstance().setCrewInfo(null);
    }

    /**
     * Result code 1 equals Activity.RESULT_FIRST_USER. It is set before finish so the caller
     * receives it.
     */
    public final void finishWithResult() {
        startExitActivity();
        setResult(1);
        finish();
    }

    public boolean isOrderPanelVisible() {
        return mainMenu != null && mainMenu.isDisplayingOrderFlow();
    }

    public final void onCrewsButtonClick(View b) {
        boolean isCrewsVisible = isCrewsPanelVisible();
        if (isCrewsVisible) {
            resetAndRefresh();
        } else if (isCrewsPanelVisible() && mainMenu != null) {
            refreshMainScreen();
        }
    }

    public View badgeView;

    public Drawable menuDrawable;

    public View loadingOverlay;

    public ConstraintLayout mainViewGroup;

    public View headerView;

    /**
     * Does nothing without a map. Geocoding from the current position is enabled before the chain
     * runs. The chain calls moveMapToPosition2 and then moveMapAndCollapse with 300 ms values on
     * each step, errors go to the logger, and the chain is kept in disposedOnDestroy.
     */
    public final void scheduleGeocodeAt(MapGeoPosition mapGeoPosition) {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);

            disposedOnDestroy.add(Completable.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> moveMapToPosition2(mapGeoPosition))
                    .delay(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> moveMapAndCollapse(mapGeoPosition), ErrorLogger.getInstance()::log)
            );
        }
    }

    /**
     * Only MapTimedPointDescriptor items can select a stop, since the stop is found by its
     * timestamp. Other descriptor types are logged and ignored, and an unknown timestamp leaves
     * the selection unchanged.
     */
    public final void selectStopFromItem(MapMarkerDescriptor item) {
        if (item != null) {
            try {
                MapTimedPointDescriptor itemTimed = (MapTimedPointDescriptor) item;
                Stop selectedStop = RoutesState.getInstance().findStop(itemTimed.getTimestamp());

                if (selectedStop != null) {
                    RoutesState.getInstance().setSelectedStop(selectedStop);

                    if (mainMenu != null) {
                        mainMenu.onCrewGroupSelected(OrderState.SHOW_STOPS_LIST);
                    }
                }
            } catch (ClassCastException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    /**
     * Any positive value shows the badge; zero or a negative value hides it. badgeView must be
     * set.
     */
    public final void setBadgeVisibility(int i) {
        if (i > 0) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Each early return also skips the crew or crew-type loading at the end. The badge count is
     * the last stored news id for the selected VTM key.
     */
    public final void updateBadgeState() {
        if (!AuthManager.getInstance().hasStoredPhone()) return;
        if ((!CrewListManager.getInstance().isShowCrewsEnabled() && !DraraRexManager.getInstance().isBusesGroup()))
            return;
        if (JaldaToRepository.getInstance().isMultiStopEnabled() && !isJaldaToOrder() && !isJaldaToMode())
            return;

        String vtmId = VtmCityManager.getInstance().getSelectedVtmKey();
        long key = NewsManager.getInstance().loadLastId(vtmId);

        setBadgeVisibility((int) key);

        if (canCreateOrder() || isJaldaToMode())
            loadDraraRexData();
        else
            loadCrewsList();
    }

    /**
     * Only when neither multi-stop nor routes are enabled, and there is a departure address or
     * order sync, does a refresh run. In every other case the menu just drops its indeterminate
     * cost state and re-lays out, so mainMenu must be set there.
     */
    @Override
    public void onBeforeRefresh() {
        if (!JaldaToRepository.getInstance().isMultiStopEnabled()
                && !RoutesState.getInstance().isEnabled()) {
            if (OrderFacade.getInstance().getDepartureAddress() != null
                    || OrderFacade.getInstance().isOrderSyncEnabled()) {

                // Disposed and nulled so a later refresh does not dispose it twice.
                if (addressSubscription != null) {
                    addressSubscription.dispose();
                    addressSubscription = null;
                }

                if (AuthManager.getInstance().hasStoredPhone() && mainMenu != null) {
                    mainMenu.setFooterVisible(true);
                }

                // The hide task is cancelled before the update is scheduled.
                cancelHideTask();
                scheduleUpdate();
            } else {
                mainMenu.setIndeterminateCostState(false);
                mainMenu.refreshMenuLayout();
            }
        } else {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    @Override
    public void onTabsTransition(View orderTabTipsButton, View daemonTextView, View betterTipsButton, View[] tabsGroup, View prevArrow, View nextArrow, int marginSmall, int marginNormal, ViewPropertyTween.EndListener animationEndListener) {
        // There is no transition without a current crew type, or for bus types.
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (crewType == null || crewType.isBusType())
            return;

        // The arrows are passed only when special transport is available, and the secondary panel
        // only when save route is enabled; otherwise null goes in their place.
        ViewAnimations.animateTabsTransition(orderTabTipsButton,
                daemonTextView,
                betterTipsButton,
                tabsGroup,
                isJaldaToAvailable() ? prevArrow : null,
                isJaldaToAvailable() ? nextArrow : null,
                bottomPanel,
                OrderFacade.getInstance().isSaveRouteEnabled() ? secondaryPanel : null,
                marginSmall,
                marginNormal,
                ViewAnimations.computeOffset(ViewAnimations.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0),
                createCrewAnimationCallbackAlt(isJaldaToAvailable() ? prevArrow : null, isJaldaToAvailable() ? nextArrow : null, animationEndListener));
    }

    @Override
    public void onBackRequested() {
        handleBackPress();
    }

    public boolean isMainMenuShown() {
        return mainMenu != null && mainMenu.isPreScreenShown();
    }

    public final boolean isServiceActive() {
        return PushMessageHandler.getInstance().isFamilyAccessOpened();
    }

    public final void updateAddressList(List addressList) {
        refreshMenuState();
    }

    public final void showPaymentOptions() {
        if (mainMenu != null)
            mainMenu.onCrewGroupSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Only addresses obtained from "map" take the new coordinates; others keep theirs.
     * getObtainedFrom must not return null. Both map geocoding permissions are then turned off,
     * including those set by scheduleGeocodeAt and onMapTouch.
     */
    public final AddressBeforeCreating applyGeoPosition(GeoPosition geoPosition, AddressBeforeCreating currentAddr) {
        if (currentAddr.getObtainedFrom().equals("map")) {
            currentAddr.setLatitude(geoPosition.getLatitude());
            currentAddr.setLongitude(geoPosition.getLongitude());
        }

        OrderFacade.getInstance().setPendingFlag(false);

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }

        onAddressSet();

        return currentAddr;
    }

    /**
     * first is the id of the base crew type and second the id of the order crew type. The pair is
     * ignored while routes are enabled. Only a switch from a bus type to a non-bus type resets the
     * addresses and shows the alert; unknown ids change nothing.
     */
    public final void handleCrewTypeChange(Pair<Integer, Integer> crewTypeSelected) {
        if (crewTypeSelected != null && !RoutesState.getInstance().isEnabled()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            CrewType baseCrewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeSelected.first);
            CrewType orderCrewType;

            if (crewTypeSelected.second.intValue() == CrewType.SPECIAL_TRANSPORT_ITEM_ID)
                orderCrewType = DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
            else
                orderCrewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeSelected.second);

            if (baseCrewType != null && orderCrewType != null) {
                if (baseCrewType.isBusType() && !orderCrewType.isBusType()) {
                    OrderFacade.getInstance().resetAddresses();
                    updateAddressPin();
                    if (mainMenu != null)
                        mainMenu.showAlert();
                }
            }
        }
    }

    public final void setLoadingVisible(boolean visible) {
        if (loadingOverlay != null)
            loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (loadProgressBar != null)
            loadProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * mainMenu must be set. The subscription is kept both in arrivalDisposable and in
     * disposedOnDestroy.
     */
    public final void subscribeHeightChanges() {
        arrivalDisposable = mainMenu.getHeightMeasureSubject()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(viewHeight -> applyMapBottomPadding((Integer) viewHeight), error -> ErrorLogger.getInstance().log((Throwable) error));

        disposedOnDestroy.add(arrivalDisposable);
    }


    /**
     * Uses a 1500 ms value for the stream of primary positions, and logs errors instead of ending
     * the activity.
     */
    public final void subscribeVehiclePositions() {
        disposedOnDestroy.add(OrderFacade.getInstance().getPrimarySubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(geoPositions -> invokeOnMapPositionsReady(this, geoPositions), ErrorLogger.getInstance()::log));
    }

    @Override
    public void onDepartureAction() {
        onDeparturePinPressed();
        OrderFacade.getInstance().setNotifyOnCrewAssigned(true);
    }

    @Override
    public void onEntranceEditingStarted() {
        onEditableEntranceAccepted();
    }

    @Override
    public void onDisconnected() {
        if (!isOnline())
            showPaymentFailureDialog();
    }

    /**
     * Tinted once on first use and then cached for the activity's lifetime.
     */
    public final Drawable getBackArrowDrawable() {
        if (backArrowDrawable == null) {
            backArrowDrawable = BitmapUtils.getTintedDrawable(this,
                    R.drawable.ic_arrow_back,
                    R.color.accent);
        }

        return backArrowDrawable;
    }

    /**
     * Loaded once on first use and then cached.
     */
    public final Drawable getBonusDrawable() {
        if (bonusDrawable == null) {
            bonusDrawable = BitmapUtils.getBitmapDrawable(this,
                    R.drawable.ic_bonus_main);
        }

        return bonusDrawable;
    }

    /**
     * Both null gives false, and no selected city with a given city gives true. Otherwise names
     * are compared trimmed and case-insensitively, and a null name on either side gives false. For
     * example, " Kazan " and "kazan" match.
     */
    public final boolean isSameCity(CityInfo cityInfo) {
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();

        if (selectedCity == null && cityInfo == null)
            return false;
        else if (selectedCity == null && cityInfo != null)
            return true;
        else {
            if (selectedCity.getName() == null || cityInfo.getName() == null)
                return false;
            else
                return selectedCity.getName().trim().equalsIgnoreCase(cityInfo.getName().trim());
        }
    }

    /**
     * Errors are passed to shouldRetryOnError, with 3000 ms as the other value.
     */
    public final Publisher withTimeoutAndLogging(Flowable single) {
        return single.flatMap(t -> isRetryableError((Throwable) t)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) t));
    }

    /**
     * Entrance points arrive as a list, and the result is reconciled with the points already
     * stored on the order. When the order has none yet, the departure address may be snapped to an
     * entrance. When it already has some, their active flags carry over. Every path ends by
     * storing the list, setting the pending flag and refreshing the map, so mapView must be set
     * here.
     */
    public final void selectEntrancePoints(List<EntrancePoint> entrancePoints) {

        List<EntrancePoint> orderPoints = OrderFacade.getInstance().getEntrancePoints();

        AddressBeforeCreating currentAddress = OrderFacade.getInstance().getDepartureAddress();

        boolean noOrderPoints = ArrayUtils.isNullOrEmpty(orderPoints);

        if (noOrderPoints) {
            if (mapView != null
                    && (mapView.getAddressSelectionType() == PointFocus.DEPARTURE)
                    && GeocodingManager.getInstance().isAddressIncomplete()
                    && !ArrayUtils.isNullOrEmpty(entrancePoints)) {

                // mark the entrance that matches the departure coordinates
                if (currentAddress != null && currentAddress.withCoordinates()) {
                    for (EntrancePoint point : entrancePoints) {
                        if (point != null) {
                            if (GeoUtils.coordinatesEqual(
                                    currentAddress.getLatitude(),
                                    currentAddress.getLongitude(),
                                    point.getLatitude(),
                                    point.getLongitude())
                            ) {
                                point.setActive(true);

                                if (!TextUtils.isEmpty(point.getName())) {
                                    currentAddress.setName(point.getName());
                                }

                                // An entrance matched by coordinates clears favorite, while a
                                // carried-over active entrance below sets it.
                                currentAddress.setFavorite(false);
                            } else {
                                point.setActive(false);
                            }
                        }
                    }
                }

                EntrancePoint activePoint = pickActiveEntrancePoint(entrancePoints);

                if (activePoint == null) {
                    activePoint = findNearestEntrance(currentAddress, entrancePoints);

                    if (activePoint != null) {
                        // markActiveEntrance returns the list to keep, so the local reference is
                        // replaced before it is stored.
                        entrancePoints = markActiveEntrance(entrancePoints, activePoint);
                    }
                }

                // The address takes the active entrance's coordinates only when that entrance has
                // them; otherwise it keeps its own.
                if (activePoint != null && currentAddress != null && activePoint.withCoordinates()) {
                    currentAddress.setLatitude(activePoint.getLatitude());
                    currentAddress.setLongitude(activePoint.getLongitude());
                }

                OrderFacade.getInstance().setDepartureAddressChecked(currentAddress);
                OrderFacade.getInstance().setEntrancePoints(entrancePoints);
                OrderFacade.getInstance().setPendingFlag(true);
                mapView.refreshView();
            } else {
                if (pickActiveEntrancePoint(entrancePoints) == null) {
                    EntrancePoint nearest = findNearestEntrance(currentAddress, entrancePoints);

                    if (nearest != null) {
                        entrancePoints = markActiveEntrance(entrancePoints, nearest);
                    }
                }

                OrderFacade.getInstance().setEntrancePoints(entrancePoints);
                OrderFacade.getInstance().setPendingFlag(true);
                mapView.refreshView();
            }
        } else {
            if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
                EntrancePoint currentPoint;

                for (EntrancePoint point : entrancePoints) {
                    if (point != null) {
                        // Each incoming point takes its active flag from the matching stored
                        // point, and is inactive when there is no match.
                        currentPoint = findActiveEntrancePoint(point);
                        point.setActive(currentPoint != null && currentPoint.isActive());
                    }
                }
            }

            if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
                boolean activeAvailable = false;

                for (EntrancePoint point : entrancePoints) {
                    if (point != null && point.isActive()) {
                        activeAvailable = true;
                        break;
                    }
                }

                if (activeAvailable) {
                    for (EntrancePoint point : entrancePoints) {
                        if (point != null) {
                            if (point.isActive()) {
                                // Only the first active point renames the address, and only when
                                // it has a non-empty name. The checked address is stored even if
                                // it is null or was not renamed.
                                if (currentAddress != null)
                                    if (!TextUtils.isEmpty(point.getName())) {
                                        currentAddress.setName(point.getName());
                                        currentAddress.setFavorite(true);
                                    }

                                OrderFacade.getInstance().setDepartureAddressChecked(currentAddress);
                                break;
                            }
                        }
                    }
                }
            }

            // Whatever was carried over, the nearest entrance becomes active when none is, so a
            // non-empty list normally ends with one active point.
            if (pickActiveEntrancePoint(entrancePoints) == null) {
                EntrancePoint nearest = findNearestEntrance(currentAddress, entrancePoints);

                if (nearest != null) {
                    entrancePoints = markActiveEntrance(entrancePoints, nearest);
                }
            }

            OrderFacade.getInstance().setEntrancePoints(entrancePoints);
            OrderFacade.getInstance().setPendingFlag(true);
            mapView.refreshView();
        }
    }

    public final void subscribeVtmInfo() {
        disposedOnDestroy.add(VtmCityManager.getInstance().getEventBus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vtmInfo -> onVtmInfoLoaded((VtmInfo) vtmInfo), error -> ErrorLogger.getInstance().log((Throwable) error)));
    }

    public boolean isDestinationMode() {
        return mainMenu != null && mainMenu.isSelectingDestination();
    }

    /**
     * selectEntrancePoints already refreshes the map. The pin is updated only while it shows
     * entrances.
     */
    public final void onEntrancePointsLoaded(List entrancePoints) {
        selectEntrancePoints(entrancePoints);

        if (mapView != null)
            mapView.refreshView();

        if (pinView != null && pinView.isEntranceMode())
            pinView.showAlert();
    }

    /**
     * The city is switched first, and only when one is found for the address. The route and
     * arrival are then cleared before the new departure is set.
     */
    public final void onAddressSelected(AddressBeforeCreating address) {
        CityInfo cityInfo = LocationStore.getInstance().findCityForAddress(address, true);
        if (cityInfo != null)
            onCityChanged(cityInfo);

        OrderFacade.getInstance().clearRoute();
        OrderFacade.getInstance().setArrivalAddress(null);
        OrderFacade.getInstance().setDepartureAddress(address);
        GeocodingManager.getInstance().cancelMainRequests();

        updateAddressPin();
        refreshMainMenu();

        if (mainMenu != null)
            mainMenu.showAlert();

        if (mapView != null)
            mapView.refreshView();

        // Re-enabled before updateBadgeState, which may start loading crews.
        crewsLoadEnabled = true;
        updateBadgeState();
        loadDraraRexData();
    }

    /**
     * Non-positive ids and unknown crews show nothing. With the group check on, the crew must also
     * be in an allowed group. A dialog that is not shown is discarded.
     */
    public final void showSelectCrewDialog(int crewId) {
        if (crewId > 0) {
            SelectCrewDialog dialog = new SelectCrewDialog();
            dialog.setMode(isJaldaToMode()
                    ? SelectCrewDialog.CrewSelectMode.SPECIAL_ORDERS
                    : SelectCrewDialog.CrewSelectMode.SIMPLE_ORDERS);
            dialog.setListener(this);

            CrewInfo crewInfo = CrewListManager.getInstance().findCrewAt(crewId);

            ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
            if (client != null && client.isUseCrewGroupsFilter()) {
                if (crewInfo != null && client.getCrewGroupsFilter() != null && client.getCrewGroupsFilter().contains(crewInfo.getCrewGroupId())) {
                    dialog.setCrew(crewInfo);
                    dialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
                }
            } else if (crewInfo != null) {
                dialog.setCrew(crewInfo);
                dialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    /**
     * Touches are ignored until the touch layer, map and pin view all exist. A cancel after down
     * is treated as a back press. Edge touches are dropped and not forwarded.
     */
    @Override
    public void onMapTouch(MotionEvent ev) {
        if (mapTouchLayer != null && mapView != null && pinView != null) {
            if (mapTouchLayer.wasCancelledAfterDown(ev)) {
                handleBackPress();
                return;
            }
            if (mapTouchLayer.isEdgeTouch(ev))
                return;
            // A DOWN that starts while a long press is pending takes none of these steps, but is
            // still forwarded below.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !mapTouchLayer.isLongPressPending()) {
                touchDownX = ev.getX();
                touchDownY = ev.getY();

                // Pending pin and auto-close callbacks are removed so that a delayed action from
                // the previous gesture cannot fire mid-drag.
                if (handler != null && pinRunnable != null) {
                    handler.removeCallbacks(pinRunnable);
                }

                if (autoCloseHandler != null && autoCloseRunnable != null) {
                    autoCloseHandler.removeCallbacks(autoCloseRunnable);
                }

                if (mapView != null) {
                    if (RoutesState.getInstance().isEnabled())
                        mapView.setTouchedByUser(true);

                    mapView.markUpdated();
                }

                // Autocomplete and the cache stay off while the finger is down; the UP branch
                // turns autocomplete back on, but not the cache.
                GeocodingManager.getInstance().setAutoCompleteEnabled(false);
                GeocodingManager.getInstance().setCacheEnabled(false);

                if (pinView != null)
                    pinView.setGeocodeInProgress(true);

                cancelRetryTask();

                if (isOrderPanelVisible()) {

                    if (GeocodingManager.getInstance().isAddressIncomplete()
                            && GeocodingManager.getInstance().isNetworkUsable()) {
                        // The retry flag set here is consumed by the CANCEL branch, which updates
                        // the map layout once and clears it.
                        isRetryPending = true;

                        if (mapView != null)
                            mapView.setCanGeocodeFromMapPosition(true);

                        scheduleDelayedUpdate();
                    } else if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(false);
                    }

                    if (pinView != null)
                        pinView.showCrewsProgress();
                } else if (isCrewsPanelVisible()) {

                    if (mapView != null) {
                        isRetryPending = true;
                        mapView.setCanGeocodeFromMapPosition(true);
                    }

                    if (pinView != null)
                        pinView.showCrewsProgress();

                    scheduleDelayedUpdate();
                } else if (isDestinationMode()) {

                    if (mapView != null) {

                        mapView.setCanGeocodeFromMapPosition(true);

                        if (pinView != null)
                            pinView.showCrewsProgress();

                        onBackToMain();
                    }

                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP && !mapTouchLayer.isLongPressFired()) {

                GeocodingManager.getInstance().setAutoCompleteEnabled(true);

                cancelPrepareTask();

                if (autoCloseHandler != null && autoCloseRunnable != null) {
                    autoCloseHandler.removeCallbacks(autoCloseRunnable);
                    // References are cleared so the null checks elsewhere do not act on a stale
                    // handler and runnable pair.
                    autoCloseHandler = null;
                    autoCloseRunnable = null;
                }

                if (isDestinationMode()) {
                    autoCloseHandler = new Handler();
                    autoCloseRunnable = () -> onPinTouchDown(ev);
                    autoCloseHandler.postDelayed(autoCloseRunnable, 1750);

                } else if (isCrewsPanelVisible()) {
                    // When geocodeOnRelease is true, handler and pinRunnable must already be set.
                    // Removing before posting keeps one pin callback pending, and each release
                    // restarts the 500 ms wait.
                    if (mainMenu != null && geocodeOnRelease) {
                        handler.removeCallbacks(pinRunnable);
                        handler.postDelayed(pinRunnable, 500);
                    }

                    autoCloseHandler = new Handler();
                    autoCloseRunnable = () -> onPinTouchEnd(ev);
                    autoCloseHandler.postDelayed(autoCloseRunnable, 1750);
                } else if (isOrderPanelVisible() && mainMenu != null && geocodeOnRelease) {
                    handler.removeCallbacks(pinRunnable);
                    handler.postDelayed(pinRunnable, 500);
                }
            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                if (autoCloseHandler != null && autoCloseRunnable != null) {
                    autoCloseHandler.removeCallbacks(autoCloseRunnable);
                    autoCloseHandler = null;
                    autoCloseRunnable = null;
                }

                if (isOrderPanelVisible()) {
                    if (mainMenu != null && geocodeOnRelease) {
                        handler.removeCallbacks(pinRunnable);
                        handler.postDelayed(pinRunnable, 500);
                    }

                    // This post is not stored, so a later touch does not cancel it.
                    new Handler().postDelayed(this::retryPendingLoad, 1750);
                } else if (isCrewsPanelVisible()) {
                    autoCloseHandler = new Handler();
                    autoCloseRunnable = () -> schedulePinReset();
                    autoCloseHandler.postDelayed(autoCloseRunnable, 1750);

                    if (OrderFacade.getInstance().isOrderRefreshable() || isRetryPending) {
                        isRetryPending = false;
                        onMenuLayoutChanged();
                    }
                }
            }

            // Every action that reaches this point except CANCEL is forwarded to the map.
            if (ev.getAction() != MotionEvent.ACTION_CANCEL) {
                dispatchMapTouch(ev);
            }
        }
    }

    /**
     * With a fresh location the screen is chosen only when the map exists, and a stale location
     * defers to resolveMainAction. mainMenu must be set when the map is.
     */
    public final void updateDisplayingType() {
        if (isLocationFresh()) {
            if (mapView != null) {
                if (OrderFacade.getInstance().isSaveRouteEnabled()) {
                    mainMenu.setDisplayingType(OrderScreen.PRE_SCREEN);
                } else {
                    mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
                }

                mapView.refreshView();
            }
        } else {
            resolveMainAction();
        }
    }

    public Handler bottomHandler;

    public boolean gpsReceiverRegistered;

    public boolean autoCrewMode;

    public Disposable crewsLoadSubscription;

    public boolean isBlockedByGps;

    @Override
    public void applyAnimatedTabsTransition(View fourth, View fifth, View additionalGroup, View[] tabsAndButton, View crewGroup, View crewBody, int heightDelta, ViewPropertyTween.EndListener endTr) {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Nothing animates when there is no current crew type or it is a bus type. In that case
        // this method never calls endTr.
        if (crewType != null && !crewType.isBusType()) {
            // The crew views are passed only when special transport is available, and the
            // secondary panel only when saving routes is enabled. Otherwise null goes in their
            // place.
            ViewAnimations.animateMenuTransition(fourth, fifth, additionalGroup, tabsAndButton, isJaldaToAvailable() ? crewGroup : null, isJaldaToAvailable() ? crewBody : null, bottomPanel, OrderFacade.getInstance().isSaveRouteEnabled() ? secondaryPanel : null, mainMenu.getMenuTabsAndButtonView(), heightDelta, ViewAnimations.computeOffset(ViewAnimations.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0), createCrewAnimationCallback(
                    isJaldaToAvailable() ? crewGroup : null,
                    isJaldaToAvailable() ? crewBody : null,
                    endTr
            ));
        }
    }

    @Override
    public void onSpecSelected() {
        JaldaToRepository stRepository = JaldaToRepository.getInstance();
        crewTypeSwitched = true;
        OrderFacade.getInstance().resetFirstAddress();
        RoutesState.getInstance().setSelectedRoute(null);
        RoutesState.getInstance().setEnabled(false);
        RoutesState.getInstance().clearStops();
        RoutesState.getInstance().setLoading(false);
        DraraRexManager.getInstance().setCrewTypeSelected(true);
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // By default this is the client's special transport crew type. It is replaced by the first
        // listed crew type only when hasJaldaToCrew() is true and that list is non-empty.
        CrewType type = DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
        if (DraraRexManager.getInstance().isJaldaToAvailable()) {
            List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(true);
            if (!ArrayUtils.isNullOrEmpty(draraRex)) {
                type = draraRex.get(0);
            }
        }
        if (type != null && mainMenu != null) {
            // Outside the new flow the current crew type is left unchanged, and only the pager and
            // menu are refreshed.
            if (stRepository.isNewFlowEnabled()) {
                DraraRexManager.getInstance().selectCrewType(type);
            }
            refreshCrewGroupPager();
            stRepository.setMultiStop(true);
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.updateCrewAvailability();
            mainMenu.onCrewTypeChanged(type);
            if (stRepository.isNewFlowEnabled()) {
                mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
            }
        }
        if (mapView != null) {
            resetMapTouchState();
            mapView.setLockZoomAnimation(false);
            mapView.setTouchedByUser(false);
        }
        if (pinView != null) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            if (!pinView.isContentHidden()) {
                pinView.hideContent(true, null);
            }
        }
        // The field is cleared after d() so that later null checks see no address subscription.
        if (addressSubscription != null) {
            addressSubscription.dispose();
            addressSubscription = null;
        }
        if (mainMenu != null) {
            mainMenu.setFooterVisible(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
        updateBonusesPanel();
    }

    public final Drawable getBonusIcon2() {
        if (bonusDrawable2 == null)
            bonusDrawable2 = BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main, R.color.order_history_header_text_color);
        return bonusDrawable2;
    }

    public final boolean isAllaLinVector() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS_VECTOR;
    }

    public final void onAddressesLoaded(List addresses) {
        // Pending requests are cancelled before the crew list loads. addressesLoaded is set only
        // after both calls have returned.
        cancelPendingRequests();
        loadCrewsList();
        this.addressesLoaded = true;
    }

    public final void resetPinState() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();
        autoCloseHandler = null;
        autoCloseRunnable = null;
        pinView.showAlert();
    }

    public final void showGuidesIfRequired() {
        if (MediaCache.getInstance().hasValidItems() && MediaCache.getInstance().isAvailable()) {
            synchronized (MainActivity.class) {
                if (mapView != null) {
                    mapView.cancelCityTask();
                }
                GuidesActivity.start(MainActivity.this, true, false);
                AnalyticsManager.getInstance().logRegistrationScreen();
            }
        }
    }

    public final void updateTopIcons(boolean mapNullOrMainInactive) {
        // The center icon is refreshed in both branches. The hover image is cleared and set to
        // GONE only when the flag is true.
        if (!mapNullOrMainInactive) {
            currentLocationHoverImage.setImageDrawable(getCurrentLocationIcon());
            centerIcon.setImageDrawable(getCenterIcon());
            currentLocationHoverImage.setVisibility(View.VISIBLE);
        } else {
            currentLocationHoverImage.setImageDrawable(null);
            currentLocationHoverImage.setVisibility(View.GONE);
            centerIcon.setImageDrawable(getCenterIcon());
        }
    }

    @Override
    public void onPositionSelected(MapGeoPosition position) {
        // Location controls are disabled only while the bottom panel is showing.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            setLocationControlsEnabled(false);
        }
        if (mainMenu != null) {
            mainMenu.postDraggingState(false);
        }
    }

    @Override
    public void onArrivalSelectionStarted() {
        onResumed();
        if (mapView != null) {
            disableGeocoding();
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.clearAddressOverlay();
            AddressBeforeCreating destinationAddress = OrderFacade.getInstance().getDestinationAddress();
            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                mapView.setPointFocus(PointFocus.ARRIVAL);
            }
        }
        // While the arrival point is chosen, all bottom panels are hidden and the pin switches to
        // point 1. setDepartureSelection switches it back to 0.
        if (bottomPanel != null) bottomPanel.setVisibility(View.GONE);
        if (secondaryPanel != null) secondaryPanel.setVisibility(View.GONE);
        if (routeView != null) routeView.setVisibility(View.GONE);
        if (pinView != null) pinView.setPoint(1);
        refreshMapIfPending();
    }

    @Override
    public void onConnected() {
        // The payment dialog is dismissed only when the connectivity check also reports online.
        if (isOnline()) dismissPaymentDialog();
    }

    @Override
    public void onCashPaymentSelected() {
        super.onCashPaymentSelected();
        // Choosing cash clears any crew already picked on the uncreated order.
        if (OrderFacade.getInstance().getUncreatedOrder() != null) {
            OrderFacade.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (PaymentManager.getInstance().needsPaymentSelection() && mainMenu != null) {
            mainMenu.onOrderStateSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    // Looks the city up in the selected VTM first, then in the full city list.
    public final CityInfo findMatchingCity(CityInfo city) {
        VtmInfo vtmInfo = VtmCityManager.getInstance().getSelectedVtm();
        // The full city list is searched only when a VTM is selected and its city list is
        // non-empty. With no VTM, an empty list, or no match anywhere, the argument is returned as
        // is.
        if (vtmInfo == null) return city;
        List<CityInfo> vtmCities = vtmInfo.getCities();
        if (vtmCities == null || vtmCities.isEmpty()) return city;
        for (CityInfo c : vtmCities) {
            // The list's own instance is returned, not the argument, even though the two are
            // equal.
            if (c != null && c.equals(city)) return c;
        }
        List<CityInfo> managerCities = VtmCityManager.getInstance().getCities(false);
        for (CityInfo c : managerCities) {
            if (c != null && c.equals(city)) return c;
        }
        return city;
    }

    public final boolean isYandexMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.YANDEX;
    }

    public final void handleAuthError(Throwable throwable) {
        if (mainMenu != null) {
            mainMenu.updateRouteAddresses();
        }
        // Only AccountBlockedException triggers onMapReady. Every error, including that one, is
        // logged.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    public final void finishPinSelection() {
        // The pin content is shown only if the pin is hidden and either the crews panel or
        // destination mode is active. resetPinState runs once it has been shown.
        if (pinView != null && pinView.isContentHidden() && (isCrewsPanelVisible() || isDestinationMode())) {
            onMenuLayoutChanged();
            pinView.showAlert();
            pinView.showContent(this::resetPinState);
        }
    }

    public final void refreshOrderState() {
        updateBadgeState();
        // autoCrewMode is reset whenever routes are disabled, so getCurrentCrewType can pick AUTO
        // again for bus groups.
        if (!RoutesState.getInstance().isEnabled()) {
            autoCrewMode = false;
            updateCrewSwitch();
        }
        updateCrewSwitch();
        updateBonusesPanel();
    }

    public final void refreshMainScreen() {
        if (mapView != null) {
            OrderFacade.getInstance().cloneAddresses();
            mapView.allowUpdates();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            mapView.setStopEditedNow(false);
            refreshMapIfPending();
            // This line needs a non-null uncreated order.
            int addressCount = OrderFacade.getInstance().getUncreatedOrder().getAddressesCount();
            boolean syncEnabled = OrderFacade.getInstance().isOrderSyncEnabled();
            boolean recentEnabled = OrderFacade.getInstance().isRecentAddressesEnabled();
            boolean multiStop = JaldaToRepository.getInstance().isMultiStopEnabled();
            // Example: with recent addresses on and multi-stop off, 0 addresses and sync off give
            // false. 1 address, or sync on, gives true. Multi-stop on always gives false.
            mainMenu.setIndeterminateCostState(recentEnabled && !multiStop && (addressCount >= 1 || syncEnabled));
            mainMenu.refreshMenuLayout();
        }
        if (mainMenu != null && mainMenu.isSelectingAddressFields()) {
            if (!pinView.isContentHidden()) {
                // If the pin is still visible, it is hidden first and the child views refresh when
                // that finishes. If it is already hidden, panel visibility updates straight away.
                pinView.hideContent(true, this::refreshChildViews);
            } else {
                mainMenu.updatePanelVisibility();
            }
        }
        if (pinView != null) {
            // Outside coverage the pin switches to point 4. Inside coverage it shows the time
            // instead.
            if (isUserOutsideCity()) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.showAlert();
        }
        schedulePinPoint();
        ScreenSwitchAnimations.setVisibilityAnimated(orderButton, false, null);
        if (!OrderFacade.getInstance().isOrderRefreshable()) {
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
        }
        if (OrderFacade.getInstance().isOrderRefreshable()) {
            // When the order cannot be refreshed, the bottom panel is made INVISIBLE rather than
            // GONE, so it keeps its layout space at the crew type bar margin.
            ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, this::animateBottomPanel);
        } else {
            ScreenSwitchAnimations.setBottomMargin(bottomPanel, getCrewTypeBarHeight());
            bottomPanel.setVisibility(View.INVISIBLE);
        }
        setAvailableCrewsButtonMargin(getCrewTypeBarHeight());
        onMenuLayoutChanged();
        GeocodingManager.getInstance().setHouseSearchEnabled(false);
        if (canCreateOrder() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            ScreenSwitchAnimations.setVisibilityAnimated(routeView, true, null);
        }
        if (currentCity != null) {
            // The 1000 ms delayed refresh is scheduled only once a city is known.
            scheduleDelayedRefresh(1000L);
        }
        if (secondaryPanel != null && OrderFacade.getInstance().isSaveRouteEnabled()) {
            // The panel shows only when no crew type is selected, multi-stop is off, and no crew
            // types are available. Any one of these being true hides it.
            boolean secondaryPanelVisible = !(DraraRexManager.getInstance().isCrewTypeSelected() || JaldaToRepository.getInstance().isMultiStopEnabled() || DraraRexManager.getInstance().hasAvailableDraraRex());
            ScreenSwitchAnimations.setVisibilityAnimated(secondaryPanel, secondaryPanelVisible, this::updateRouteViewVisibility);
        }
    }

    public final void startDelayedRefresh() {
        resetMapTouchState();
        // A new Handler is created on every call, so a runnable posted by an earlier call is not
        // tracked by this field any more. lockZoomAnimation runs 2000 ms later.
        bottomHandler = new Handler();
        deferredRunnable = this::lockZoomAnimation;
        bottomHandler.postDelayed(deferredRunnable, 2000L);
    }

    public final void unregisterGpsReceiver() {
        // The flag stops a second unregister. Android throws IllegalArgumentException for a
        // receiver that is not registered; that is ignored here, and the flag is cleared either
        // way.
        if (gpsStateReceiver != null && gpsReceiverRegistered) {
            try {
                unregisterReceiver(gpsStateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            gpsReceiverRegistered = false;
        }
    }

    @Override
    public void onDismissed() {
        // The old position subscription is disposed before a new one is made, so only one stays
        // active after a dialog closes.
        disposePositionSubscription();
        subscribeVehiclePositions();
    }

    @Override
    public void onDisplayingTypeChanged(OrderScreen newDisplayingType) {
        // A null type is ignored. The drawer is locked on every screen except NOTHING_SELECTED.
        if (newDisplayingType == null) return;
        switch (newDisplayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS: {
                boolean addressChanged = OrderFacade.getInstance().getUncreatedOrder().isAddressChanged();
                if (pinView != null && addressChanged) {
                    // The address-changed flag is cleared as soon as it is read, so the progress
                    // and cancel steps below run once per change, and only while the order is not
                    // ready.
                    OrderFacade.getInstance().getUncreatedOrder().setAddressChanged(false);
                    if (!OrderFacade.getInstance().isOrderReady()) {
                        pinView.showCrewsProgress();
                        cancelPendingRequests();
                        disposeReferralRequest();
                        updateBadgeState();
                    }
                }
                lockDrawerMenu();
                break;
            }
            case NOTHING_SELECTED:
                unlockDrawerMenu();
                break;
            default:
                lockDrawerMenu();
                break;
        }
    }

    public final ViewPropertyTween.EndListener createCrewAnimationCallback(View crewGroup, View crewBody, ViewPropertyTween.EndListener tr) {
        return () -> onPanelAnimationEnd(tr, crewBody, crewGroup);
    }

    public final void onCrewsReloaded(List addresses) {
        updateCrewSwitch();
        if (mainMenu != null) {
            mainMenu.refreshMainView();
        }
    }

    public final void onCrewSelectionChanged(boolean crewSelected) {
        if (crewSelected) {
            resetToDeparture();
            // On the Google Pay path the order button stays disabled while payment data loads. The
            // other path marks the order paid and not online, and closes all dialogs before crew
            // selection opens.
            if (canPayWithGooglePay()) {
                loadPaymentData();
                if (mainMenu != null) {
                    mainMenu.setOrderButtonEnabled(false);
                    if (mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED) {
                        scheduleLocationRefresh();
                    }
                }
            } else {
                OrderFacade.getInstance().setPaidFlag(true);
                OrderFacade.getInstance().setOnlineFlag(false);
                dismissAllDialogs();
                showCrewSelection();
            }
            if (mapView != null) {
                mapView.setMarkersVisible(true);
            }
        } else {
            // This tag must match the one used when the crew selection dialog is shown, or the
            // dialog stays open.
            DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    public void schedulePinPoint() {
        if (isOrderPanelVisible()) {
            // Only pinRunnable posted on handler is removed. The 1750 ms restore below is posted
            // on its own new Handler, so this call never cancels it.
            handler.removeCallbacks(pinRunnable);
            if (pinView != null && !pinView.isContentHidden()) {
                pinView.hideContent(true, this::hidePinIfNotEditing);
            }
        } else if (isCrewsPanelVisible()) {
            new Handler().postDelayed(this::restorePinView, 1750L);
        }
    }

    public final void setDepartureSelection() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.setPointFocus(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            // Point 0 is the departure pin. Arrival uses 1.
            pinView.setPoint(0);
        }
    }

    public final void cancelPendingRequests() {
        if (crewsLoadSubscription != null) {
            crewsLoadSubscription.dispose();
            crewsLoadSubscription = null;
        }
        if (auctionDisposable != null) {
            auctionDisposable.dispose();
            auctionDisposable = null;
        }
    }

    @Override
    public void geocodeAddress(String cardId) {
        PaymentManager pm = PaymentManager.getInstance();
        // Cards are requested only when cards are enabled and no discount is cached for this card
        // id. So a cached discount skips the request, and an uncached one fetches cards each time.
        if (pm.isCardsEnabled() && pm.getCachedDiscount(cardId) == null) {
            Disposable d = pm.loadCardsByCardId(cardId, false).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(res -> refreshMainMenu(), err -> recordError((Throwable) err));
            disposedOnDestroy.add(d);
        }
    }

    @Override
    public void onMapClicked() {
        disableGeocoding();
    }

    @Override
    public boolean isJaldaToMode() {
        // All five conditions must hold. The current crew type is checked for null before
        // isJaldaTo is called on it.
        return AuthManager.getInstance().hasStoredPhone() && JaldaToRepository.getInstance().canCreateBundle() && JaldaToRepository.getInstance().isJaldaToAvailable() && DraraRexManager.getInstance().getCurrentCrewType() != null && DraraRexManager.getInstance().getCurrentCrewType().isJaldaTo();
    }

    public final void showAddressOnMap(PointFocus focus) {
        MapGeoPosition[] wayPoints = OrderFacade.getInstance().getOrderComment();
        if (mapView != null) {
            // With no waypoints (null or empty), the map focuses the given point. Otherwise the
            // preliminary route is shown instead.
            if (wayPoints == null || wayPoints.length <= 0) {
                mapView.setPointFocus(focus);
            } else {
                mapView.applyPreliminaryRoute();
            }
        }
    }

    public final ViewPropertyTween.EndListener createCrewAnimationCallbackAlt(View crewGroup, View crewBody, ViewPropertyTween.EndListener tr) {
        return () -> finishTransition(tr, crewBody, crewGroup);
    }

    public final void clearSelection() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
            setLoadingVisible(false);
        }
    }

    public final void handleUserError(Throwable err) {
        if (err instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().logError(err);
    }

    public final void moveToCityCenter(boolean animate) {
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        // The selected city's circle center is tried first and the stored location city position
        // second. If neither exists, the map does not move.
        if (selectedCity != null && selectedCity.getCityCircle() != null && selectedCity.getCityCircle().centerExists()) {
            MapGeoPosition cityCenter = new MapGeoPosition(selectedCity.getCityCircle().getLatitude(), selectedCity.getCityCircle().getLongitude());
            moveMapToPosition(cityCenter);
            return;
        }
        MapGeoPosition locationCityPos = LocationStore.getInstance().getCityPosition();
        if (locationCityPos != null) {
            moveMapToPosition(locationCityPos);
        }
    }

    public final void updateDepartureByLocation(Location location) {
        MapGeoPosition geoPosition = null;
        boolean isGeoPositionByLocation = false;
        // Nothing happens unless the order is refreshable and both the map and menu exist.
        if (!OrderFacade.getInstance().isOrderRefreshable()) return;
        if (mapView == null || mainMenu == null) return;
        if (!OrderFacade.getInstance().isMapPresent() && mainMenu.getDisplayingType() != OrderScreen.SELECTING_DEPARTURE_ADDRESS && mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED && mainMenu.getDisplayingType() != OrderScreen.PRE_SCREEN) {
            // Off-map and on any screen other than departure, nothing-selected or pre-screen, the
            // saved addresses state is cleared and the departure stays as it is.
            SavedAddressesProvider.getInstance().setState(null);
            return;
        }

        AddressBeforeCreating firstAddress = OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress();
        // A fresh location keeps the existing departure address. Otherwise the device location is
        // used unless the entrance is shown. If neither applies, a null position is passed on.
        if (firstAddress != null && isLocationFresh()) {
            geoPosition = new MapGeoPosition(firstAddress);
        } else if (location != null && !shouldShowEntrance()) {
            geoPosition = new MapGeoPosition(location);
            LocationStore.getInstance().markUpdateTime();
            isGeoPositionByLocation = true;
        }
        // The lambda below can only capture effectively final locals, so the reassigned values are
        // copied here.
        MapGeoPosition finalGeoPosition = geoPosition;
        boolean finalIsGeoPositionByLocation = isGeoPositionByLocation;
        // Handle the departure address first, then apply the resulting position after a short delay.
        Completable completable = Completable.timer(300L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> handleAddressBeforeCreating(firstAddress)).delay(300L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread());
        Action action = () -> applyGeoPosition(finalGeoPosition, finalIsGeoPositionByLocation, location);
        Disposable disposable = completable.subscribe(action, ErrorLogger.getInstance()::logError);
        disposedOnDestroy.add(disposable);
    }

    public final void cancelTimerSubscription() {
        if (roadEventsSubscription != null) {
            roadEventsSubscription.dispose();
            roadEventsSubscription = null;
        }
    }

    @Override
    public void onStopListUpdated() {
        disposeReferralRequest();
        loadDraraRexData();
    }

    public final void startPinTimer() {
        Disposable d = crewsSubject.debounce(750L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(hasCrews -> updatePinView());
        disposedOnDestroy.add(d);
    }

    public final DraraRexSwitch.Selection getCurrentCrewType() {
        if (DraraRexManager.getInstance().isBusesGroup()) {
            // Example for a bus group: autoCrewMode false with crew types available gives AUTO.
            // autoCrewMode true, or nothing available, gives BUS. Non-bus groups give SPECIAL only
            // in multi-stop mode.
            boolean useAuto = !autoCrewMode && DraraRexManager.getInstance().hasAvailableDraraRex();
            return useAuto ? DraraRexSwitch.Selection.AUTO : DraraRexSwitch.Selection.BUS;
        }
        boolean isSpecial = JaldaToRepository.getInstance().isMultiStopEnabled();
        return isSpecial ? DraraRexSwitch.Selection.SPECIAL : DraraRexSwitch.Selection.AUTO;
    }

    public final void handleGeocodeError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
        setLoadingVisible(false);
    }

    public final void applyCrewSelection(GeoCircle circle, List addresses) {
        // Addresses are stored and the overlay is cleared before the geo circle is set.
        OrderFacade.getInstance().setUncreatedClientAddresses(addresses);
        if (mapView != null) {
            mapView.clearAddressOverlay();
        }
        OrderFacade.getInstance().setGeoCircle(circle);
    }

    public final void resetCrewAndPin() {
        togglePaymentOptions();
        syncReferralCode();
    }

    public boolean bottomPaddingBlocked;

    /**
     * The four wrappers differ only in their error filter. Each passes 3000 in milliseconds.
     */
    public final Publisher withLoadTimeout(Flowable flowable)
    {
        return flowable.flatMap(error -> isRetryableError((Throwable) error) ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    public final void refreshAddressPoint(boolean z)
    {
        OrderScreen orderScreen;
        if (this.mainMenu != null) {
            orderScreen = this.mainMenu.getDisplayingType();
        } else {
            orderScreen = OrderScreen.NOTHING_SELECTED;
        }
        // The uncreated track is cleared on every call, even when the departure check below skips
        // everything else.
        OrderFacade.getInstance().clearUncreatedTrack();
        // Read before onCityChanged runs, so the id check below compares the city selected on
        // entry with the departure's city.
        CityInfo selected = VtmCityManager.getInstance().getSelectedCity();
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        // Nothing more happens with no departure, an empty departure, or while an arrival is being
        // picked from suggestions.
        if (departure != null && !departure.isEmptyAddress() && orderScreen != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED)
        {
            CityInfo selectedCityNow = LocationStore.getInstance().findCityForAddress(departure, true);
            if (selectedCityNow != null)
            {
                onCityChanged(selectedCityNow);
            }
            if (this.mapView != null)
            {
                boolean hideMarkers = false;
                if (selectedCityNow != null)
                {
                    if (selected != null)
                    {
                        // The flag becomes true only when both cities are known and their geo
                        // object ids differ. It goes to setMarkersVisible unchanged.
                        if (selectedCityNow.getGeoObjectId() != selected.getGeoObjectId())
                        {
                            hideMarkers = true;
                        }
                    }
                }

                mapView.setMarkersVisible(hideMarkers);
                mapView.allowUpdates();
                mapView.refresh();
            }
        }
    }

    public final void updateAddressTypeToSelect()
    {
        // DEPARTURE is used on NOTHING_SELECTED and PRE_SCREEN. Every other screen, null included,
        // gets ARRIVAL. Nothing is set without a map.
        if (this.mainMenu != null && (this.mainMenu.getDisplayingType() == OrderScreen.NOTHING_SELECTED || this.mainMenu.getDisplayingType() == OrderScreen.PRE_SCREEN))
        {
            if (this.mapView != null) {
                this.mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            }
        }
        else if (this.mapView != null)
        {
            this.mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
        }
    }

    @Override
    public void onCrewSelectionRequested() {
        BundleSimpleStateActivity.start(this, null);
        scheduleLocationRefresh();
    }

    public final Drawable getCrewsIcon()
    {
        // The tint is chosen once, from the night mode at the first call. Later calls return the
        // cached drawable until cachedIconFirst is cleared.
        if (this.cachedIconFirst == null)
        {
            int iconColor;

            if (SystemUtils.isNightMode(this))
            {
                iconColor = R.color.map_buttons_color_dark;
            }
            else
            {
                iconColor = R.color.map_buttons_color;
            }
            this.cachedIconFirst = BitmapUtils.getTintedDrawable(this, R.drawable.ic_crews, iconColor);
        }
        return this.cachedIconFirst;
    }

    public final void resetPinView2()
    {
        pinView.showAlert();
        pinView.setShowPencil(true);
        pinView.scheduleResetAlpha();
    }

    public final void handleLoadError(Throwable th)
    {
        // A blocked account still leads to onMapReady. Every error, blocked or not, is logged.
        if (th instanceof AuthCooldownHelper.AccountBlockedException)
        {
            onMapReady();
        }
        ErrorLogger.getInstance().log(th);
    }

    public final void togglePaymentOptions()
    {
        // Payment options toggle only while isBlockedByGps is set. Otherwise showPaymentOptions is
        // only stored in delayedRunnable and not run here.
        if (this.isBlockedByGps)
        {
            if (this.mainMenu != null) {
                if (this.mainMenu.getDisplayingType() == OrderScreen.SELECTING_PAYMENT_OPTIONS)
                {
                    this.mainMenu.resetPreOrderView();
                }
                else
                {
                    this.mainMenu.onCrewGroupSelected(OrderState.SELECTING_PAYMENT_OPTIONS);
                }
            }
        }
        else
        {
            this.delayedRunnable = () -> showPaymentOptions();
        }
    }

    public final void restoreDisplayingType()
    {
        if (this.mainMenu != null)
        {
            // The type is filled in only when none is set and no service is active. An existing
            // type is never replaced.
            if (this.mainMenu.getDisplayingType() == null)
            {
                if (!isServiceActive())
                {
                    this.mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
                }
            }
        }
    }

    public final void updateBonusesPanel()
    {
        if (this.bonusesButton != null)
        {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (!isBonusAvailable())
            {
                ScreenSwitchAnimations.setVisibilityAnimated(this.bonusesButton, false, null);
            }
            else
            {
                ScreenSwitchAnimations.setVisibilityAnimated(this.bonusesButton, true, null);
                View bonusesClickable = this.bonusesButton.findViewById(R.id.bonuses_clickable);
                ObsavanSwitchView switchView = this.bonusesButton.findViewById(R.id.obsavan_checkbox_switch);
                View backView = this.bonusesButton.findViewById(R.id.bonuses_back);
                // Stays 0.0 when there is no client, so the title format always gets a number.
                double bonusValue = 0.0;
                if (clientInfo != null)
                {
                    bonusValue = clientInfo.getBonusValue();
                }
                TextView titleView = (TextView) this.bonusesButton.findViewById(R.id.bonuses_title);
                // setFirstBaselineToTopHeight exists only from API 28. Calling it on older devices
                // would fail at run time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    titleView.setFirstBaselineToTopHeight(0);
                }
                bonusesClickable.setOnClickListener(clickedView -> openBonusScreen(clickedView));
                PaymentManager paymentManager = PaymentManager.getInstance();
                // The switch is enabled only when two checks pass. First, there is no client, or
                // the bonus-left limit is off, or bonus left is at most bonus value. Second, there
                // is no client or its bonus value is above zero. Example: useBonusLeft true, bonus
                // left 150 and bonus value 100 fail the first check. A client with bonus value 0.0
                // fails the second.
                if (clientInfo == null || !clientInfo.useBonusLeft() || clientInfo.getBonusLeft() <= clientInfo.getBonusValue()) {
                    if (clientInfo == null || clientInfo.getBonusValue() > 0.0) {
                        switchView.setEnabled(true);
                        switchView.setClickable(true);
                        backView.setEnabled(true);
                        backView.setClickable(true);
                        updateBonusesTitle(true);
                        if (clientInfo != null && clientInfo.isObsavanCanViewBalance()) {
                            // The string from getCrewName is used as a format pattern with the
                            // bonus value as its one double argument.
                            titleView.setText(String.format(paymentManager.getCrewName(), Double.valueOf(bonusValue)));
                            titleView.setVisibility(View.VISIBLE);
                        } else {
                            titleView.setText(null);
                            titleView.setVisibility(View.GONE);
                        }
                        switchView.setChecked(hasBonusPayment());
                        switchView.setOnCheckedChangeListener((booleanValue) -> { paymentManager.setUseBonus(booleanValue); refreshMainMenu(); });
                        setBonusesVisible(false);
                        // This return skips the disabled setup below. That setup is reached only
                        // when one of the two checks above fails.
                        return;
                    }
                }
                switchView.setEnabled(false);
                switchView.setClickable(false);
                backView.setEnabled(false);
                backView.setClickable(false);
                updateBonusesTitle(false);
                switchView.setOnCheckedChangeListener(null);
                if (clientInfo.isObsavanCanViewBalance())
                {
                    titleView.setText(String.format(paymentManager.getCrewName(), bonusValue));
                    titleView.setVisibility(View.VISIBLE);
                }
                else
                {
                    titleView.setText(null);
                    titleView.setVisibility(View.GONE);
                }
                setBonusesVisible(true);
            }
        }
    }

    @Override
    public void onResumed()
    {
        if (this.mapView != null) {
            this.mapView.resetState();
        }
        // Both geocoding requests are cancelled before location resources are released and the
        // controls are enabled again.
        GeocodingManager.getInstance().cancelMainRequests();
        GeocodingManager.getInstance().cancelSecondaryRequests();
        releaseLocationResources();
        setLocationControlsEnabled(true);
    }

    @Override
    public void onOrderCreated()
    {
        // This path needs special transport mode and a selection. It closes the crew dialog by its
        // tag and hides loading. Otherwise loading stays shown while preliminary info loads.
        if (this.isJaldaToMode() && JaldaToRepository.getInstance().hasSelection())
        {
            BundleSimpleStateActivity.start(this, null);
            DialogFragmentBase.dismissFragmentByTag(this.getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            scheduleLocationRefresh();
            setLoadingVisible(false);
        }
        else
        {
            setLoadingVisible(true);
            loadPreliminaryInfo2();
        }
    }

    @Override
    public void onHideBottom() {
        ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
    }

    @Override
    public void applyMapBottomPadding(int bottomPadding)
    {
        if (this.mapView != null)
        {
            // Zero or negative padding is ignored. While bottomPaddingBlocked is set, positive
            // padding is ignored too.
            if (bottomPadding > 0)
            {
                if (!bottomPaddingBlocked)
                {
                    this.mapView.setBottomPadding(bottomPadding);
                    this.mapView.refresh();
                }
            }
        }
    }

    public final boolean canOrderNow()
    {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Every condition must hold, including all of canCreateOrder. A null crew type yields
        // false.
        return AuthManager.getInstance().hasStoredPhone() && this.canCreateOrder() && OrderFacade.getInstance().getUncreatedOrder().isDepartureTimeNow() && !JaldaToRepository.getInstance().hasCurrentOrderOrBundle() && crewType != null && !crewType.isPartnerType() && !crewType.isDeliveryType() && !crewType.isJaldaTo() && !isBonusAuctionApplicable() && !isAuctionAvailable();
    }

    public final Single buildPaymentSource()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String selectedCardId = paymentManager.getSelectedCardIdValue();
        String cachedDiscount = paymentManager.getCachedDiscount(selectedCardId);
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // Cards are loaded only when cards are enabled, options exist and use a card, and no
        // discount is cached for the selected card id. Otherwise the result comes from an empty
        // list.
        if (paymentManager.isCardsEnabled() && paymentOptions != null && paymentOptions.useCard() && cachedDiscount == null) {
            return paymentManager.loadCardsByCardId(selectedCardId, true);
        }
        return Single.just(new ArrayList<>());
    }

    public final void showPinAfterLayout() {
        this.pinView.showContent(() -> resetPinView2());
    }

    public final void handleLocationPermission(Permission permissionResult) {
        // Permission names are matched as raw strings. Fine and coarse location both count.
        if (permissionResult.name.equals("android.permission.ACCESS_FINE_LOCATION") || permissionResult.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            showLocationPermissionMessage(permissionResult);
        }
    }

    public final Publisher withSyncTimeout(Flowable flowable)
    {
        return flowable.flatMap(error -> isRetryableError((Throwable) error) ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    public final void handleAuthError2(Throwable th)
    {
        // Same handling as handleLoadError.
        if (th instanceof AuthCooldownHelper.AccountBlockedException)
        {
            onMapReady();
        }
        ErrorLogger.getInstance().log(th);
    }

    public void setCrewTypeSwitched(boolean crewTypeSwitched)
    {
        this.crewTypeSwitched = crewTypeSwitched;
    }

    public final void updateCrewSwitch()
    {
        if (!AuthManager.getInstance().hasStoredPhone())
        {
            this.draraRexSwitch.setVisibility(View.GONE);
        }
        else
        {
            DraraRexManager draraRexManager = DraraRexManager.getInstance();
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            int specIndex;
            if (draraRexManager.hasDraraRexAvailable() && canOrderJaldaTo())
            {
                specIndex = 1;
            }
            else
            {
                specIndex = 0;
            }
            boolean hasRouteTransport;
            if (clientInfo != null && clientInfo.canUseRouteTransport())
            {
                hasRouteTransport = true;
            }
            else
            {
                hasRouteTransport = false;
            }
            boolean showUsual = this.isCrewSelectionAllowed();
            int visibleCount = specIndex;
            if (hasRouteTransport)
            {
                visibleCount = specIndex + 1;
            }
            if (showUsual)
            {
                visibleCount += 1;
            }
            // visibleCount adds up the options: spec (0 or 1), bus (0 or 1) and usual (0 or 1).
            // The switch is shown only with two or more. Example: spec plus usual gives 2 and the
            // switch is shown. Usual alone gives 1 and it is hidden.
            if (visibleCount < 2)
                this.draraRexSwitch.setVisibility(View.GONE);
            else
            {
                // An existing selection is kept. The current crew type is used only when nothing
                // is selected yet.
                if (this.draraRexSwitch.getSelection() == null)
                {
                    this.draraRexSwitch.setSelection(getCurrentCrewType());
                }
                this.draraRexSwitch.setShowSpec(specIndex != 0);
                this.draraRexSwitch.setShowBus(hasRouteTransport);
                this.draraRexSwitch.setShowUsual(showUsual);
                this.draraRexSwitch.setVisibility(View.VISIBLE);
                this.draraRexSwitch.showAlert();
                // autoCrewMode is set only on the path that shows the switch. Hiding the switch
                // leaves the flag as it was.
                this.autoCrewMode = true;
            }
        }
    }

    public final boolean canCreateOrder()
    {
        // Needs all three: pending payment, stored phone, and combined orders off.
        return OrderFacade.getInstance().isPaymentPending() && AuthManager.getInstance().hasStoredPhone() && !DraraRexManager.getInstance().isCombinedOrdersEnabled();
    }

    public final EntrancePoint findActiveEntrancePoint(EntrancePoint entrancePoint1)
    {
        EntrancePoint selectedPoint = null;
        List<EntrancePoint> points = OrderFacade.getInstance().getEntrancePoints();
        if (!ArrayUtils.isNullOrEmpty(points))
        {
            if (entrancePoint1 != null)
            {
                for (EntrancePoint entrancePoint : points)
                {
                    // Returns the first point that equals the argument and is active. It returns
                    // null for a null or empty list, a null argument, or no active match.
                    if (entrancePoint1.equals(entrancePoint) && entrancePoint.isActive())
                    {
                        return entrancePoint;
                    }
                }
            }
        }
        return selectedPoint;
    }

    public final void onPreScreenClick(View view)
    {
        // Does nothing unless save-route is enabled. The camera moves only when the departure has
        // coordinates.
        if (OrderFacade.getInstance().isSaveRouteEnabled())
        {
            if (this.mainMenu != null) {
                this.mainMenu.switchToPreScreen();
            }
            if (this.mapView != null)
            {
                this.mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
                this.mapView.refresh();
                AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
                if (address != null && address.withCoordinates())
                {
                    MapGeoPosition mapGeoPosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    this.mapView.moveCamera(mapGeoPosition, true);
                }
            }
            // showPinAfterLayout is passed as the callback of the visibility animation.
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, () -> showPinAfterLayout());
        }
    }

    public final Publisher withPollTimeout(Flowable flowable)
    {
        return flowable.flatMap(error -> isRetryableError((Throwable) error) ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    public final void onPermissionResult(Permission permissionResult)
    {
        if (permissionResult.name.equals("android.permission.ACCESS_FINE_LOCATION") || permissionResult.name.equals("android.permission.ACCESS_COARSE_LOCATION"))
        {
            showLocationPermissionMessage(permissionResult);
            if (permissionResult.granted)
            {
                // initialLoadStarted makes handleLocationButtonClick run at most once per activity
                // instance. It also does not run when the location store is already active.
                if (!initialLoadStarted)
                {
                    if (!LocationStore.getInstance().isActive())
                    {
                        initialLoadStarted = true;
                        onMyLocationRequested();
                    }
                }

            }
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            if (permissionResult.name.equals("android.permission.WRITE_EXTERNAL_STORAGE") || permissionResult.name.equals("android.permission.READ_EXTERNAL_STORAGE"))
            {
                showStoragePermissionMessage(permissionResult);
            }
        }
    }

    public void onResumeSetup()
    {
        List crews = CrewListManager.getInstance().getCrews();
        // A null or empty crew list leaves the pin's crew progress untouched.
        if (crews != null && !crews.isEmpty()) {
            this.pinView.showCrewsProgress();
        }
        if (this.isOrderPanelVisible() || this.isCrewsPanelVisible()) {
            // Panels are collapsed only while geocodeOnRelease is false. Once set, later calls
            // skip the collapse but still drop the pending pin callback.
            if (!this.geocodeOnRelease) {
                this.mainMenu.collapseDragAnimator();
                this.hideVisiblePanels(false);
            }
            this.geocodeOnRelease = true;
            this.handler.removeCallbacks(this.pinRunnable);
        }
        // The pin is hidden only if it is shown. hide gets true here and false in
        // hidePinViewIfShown.
        if (!this.pinView.isContentHidden()) {
            this.pinView.hide(true);
        }
    }

    /**
     * A null city is ignored. Otherwise the city is stored as last selected and the selection is
     * locked before selectCity is called.
     */
    public final void saveCityInfo(CityInfo cityInfo) {
        if (cityInfo != null) {
            VtmCityManager.getInstance().selectCityOnly(cityInfo);
            VtmCityManager.getInstance().setLastSelectedCity(cityInfo);
            VtmCityManager.getInstance().setVtmSelectionLocked(true);
            VtmCityManager.getInstance().selectCity(cityInfo);
        }
    }

    public final void updateCrewCount() {
        if (!this.canCreateOrder() || JaldaToRepository.getInstance().isJaldaToAvailable()) {
            // The text is reset to "0" as well as hidden, so no earlier count is kept.
            this.bottomTitleView.setText("0");
            this.bottomTitleView.setVisibility(View.GONE);
        } else {
            List list = this.filterCrewsByType(CrewListManager.getInstance().getCrewList());
            if (list != null) {
                this.bottomTitleView.setVisibility(View.VISIBLE);
                // For a hidden crew type the list is narrowed to the current type before counting.
                if (this.isHiddenCrewType()) {
                    list = this.filterCrewsByCurrentType(list);
                    this.bottomTitleView.setText(String.valueOf(list.size()));
                } else {
                    this.bottomTitleView.setText(String.valueOf(list.size()));
                }
                // Narrower padding once the shown count has two digits
                int n;
                if (list.size() < 10) {
                    n = (int)this.getResources().getDimension(R.dimen.smallest_margin);
                    this.bottomTitleView.setPadding(n, 0, n, 0);
                } else {
                    n = (int)this.getResources().getDimension(R.dimen.micro_margin);
                    this.bottomTitleView.setPadding(n, 0, n, 0);
                }
            } else {
                this.bottomTitleView.setText("0");
                this.bottomTitleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onError(int n) {
        this.showViewMessageRes(this.contentLayout, n, false);
    }

    @Override
    public void updateBottomPanelVisibility(boolean visible) {
        // Uses the non-short-circuit &, so isOrderRefreshable is called even when visible is
        // false. The panel shows only when both are true.
        boolean bl = visible & OrderFacade.getInstance().isOrderRefreshable();
        this.bottomPanel.setVisibility(bl ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLocationResolutionRequired()
    {
        if (this.isMapVisible())
        {
            setLocationControlsEnabled(true);
            // crewsSubject gets TRUE only in the buses group and only while the map is visible.
            if (DraraRexManager.getInstance().isBusesGroup())
            {
                this.crewsSubject.onNext(Boolean.TRUE);
            }
        }
    }

    public final boolean isJaldaToOrder()
    {
        // The crew type is null-checked before isJaldaTo is called on it.
        return AuthManager.getInstance().hasStoredPhone() && JaldaToRepository.getInstance().isJaldaToAvailable()
                && JaldaToRepository.getInstance().isJaldaToAvailable()
                && DraraRexManager.getInstance().getCurrentCrewType() != null
                && DraraRexManager.getInstance().getCurrentCrewType().isJaldaTo();
    }

    public final ListDraraRex getDraraRexList()
    {
        return ApplicationProvider.getInstance().getDraraRex();
    }

    public final void hidePinViewIfShown()
    {
        if (this.pinView != null)
        {
            if (!this.pinView.isContentHidden())
            {
                this.pinView.hide(false);
            }
        }
    }

    public final void onOrdersLoaded(List orders)
    {
        if (this.mainMenu != null)
        {
            if (this.addressesLoaded)
            {
                this.addressesLoaded = false;
                this.mainMenu.updateRouteAddresses();
            }
        }
        updateAddressPin();
    }

    public final void applyPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo)
    {
        if (this.mainMenu != null)
        {
            // A null preliminary info still hides the footer and clears the indeterminate cost
            // state, but touches neither the map nor the bonus cache.
            if (orderPreliminaryInfo != null)
            {
                if (this.mapView != null)
                {
                    this.mapView.setNeedCheckAllPointVisible(true);
                    this.mapView.refresh();
                }

                this.mainMenu.setIndeterminateCostState(false);
                PaymentManager.getInstance().resetBonusCache();
                this.mainMenu.setFooterVisible(false);
                this.mainMenu.refreshMenuLayout();
                // The preliminary cost load starts only when no address subscription exists and a
                // phone is stored.
                if (this.addressSubscription == null && AuthManager.getInstance().hasStoredPhone())
                {
                    this.loadPreliminaryCostForOrder(60L);
                }
                if (this.pinView != null && OrderFacade.getInstance().isAutoSelectOn())
                {
                    this.pinView.updatePin(true);
                }
                if (this.mainMenu != null && AuthManager.getInstance().hasStoredPhone())
                {
                    this.mainMenu.refreshCrewsAndTypes();
                }
            } else {
                this.mainMenu.setFooterVisible(false);
                this.mainMenu.setIndeterminateCostState(false);
                this.mainMenu.refreshMenuLayout();
            }
        }
    }

    public final Publisher withRetryTimeout(Flowable flowable)
    {
        return flowable.flatMap(error -> isRetryableError((Throwable) error) ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    public void showJaldaToOptions() {
        this.mainMenu.setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        this.mainMenu.refresh();
    }

    public final void startCrewCountUpdates()
    {
        if (AuthManager.getInstance().hasStoredPhone())
        {
            Observable observable = NewsManager.getInstance().getChanges()
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer consumer = newsCount -> newsAvailableIcon.setVisibility((Integer) newsCount > 0 ? View.VISIBLE : View.GONE);
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            // Fails at once here if the logger is null, rather than later inside the error
            // callback.
            Objects.requireNonNull(errorLogger);
            Disposable disposable = observable.subscribe(consumer, error -> errorLogger.log((Throwable) error));
            // Kept in disposedOnDestroy with the other subscriptions.
            this.disposedOnDestroy.add(disposable);
        }
        else
        {
            // With no stored phone there is no news subscription, and the badge is just hidden.
            this.badgeView.setVisibility(View.GONE);
        }
    }

    public final void animateBottomMargin(int marginBottom)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.bottomPanel.getLayoutParams();
        // Null layout params skip all animation. Both panels animate from their current bottom
        // margin to marginBottom with 100 as the duration argument.
        if (params != null)
        {
            ViewPropertyTween bottomMarginAnimator = ViewAnimations.createAnimator(
                    this.bottomPanel,
                    ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                    params.bottomMargin,
                    marginBottom,
                    100);
            // The secondary panel moves only when the main panel is expanded and save-route is on.
            // Its animator is started before the bottom panel's.
            if (this.isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled()) {
                ViewGroup.MarginLayoutParams secondaryParams = (ViewGroup.MarginLayoutParams) this.secondaryPanel.getLayoutParams();
                ViewPropertyTween secondaryMarginAnimator = ViewAnimations.createAnimator(
                        this.secondaryPanel,
                        ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                        secondaryParams.bottomMargin,
                        marginBottom,
                        100);
                secondaryMarginAnimator.start2();
            }
            bottomMarginAnimator.start2();
        }
    }

    @Override
    public void onDepartureSelected()
    {
        if (SavedAddressesProvider.getInstance().getState() == PointFocus.DEPARTURE)
        {
            this.loadTimeZoneAndApply();
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent)
    {
        // Needs the database, a stored phone, and at least one event type. The map position is
        // taken from the touch coordinates.
        if (RoadEventsRepository.getInstance().hasDatabase() && AuthManager.getInstance().hasStoredPhone()
                && RoadEventsRepository.getInstance().getEventTypes() != null
                && RoadEventsRepository.getInstance().getEventTypes().size() > 0)
        {
            MapGeoPosition position = this.mapView.createPosition(motionEvent.getX(), motionEvent.getY());
            CreateRoadEventDialog dialog = new CreateRoadEventDialog();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.showOrQueue(this.getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    public final boolean canPayWithGooglePay()
    {
        // All five checks must hold. Bonus payment turns Google Pay off.
        return PaymentManager.getInstance().getPaymentOptions().useGooglePay()
                && !PaymentManager.getInstance().getPaymentOptions().useBonus()
                && !PaymentManager.getInstance().isGooglePayDisabled()
                && OrderFacade.getInstance().isRecommendedCrewEnabled()
                && OrderFacade.getInstance().isRecentAddressesEnabled();
    }

    public final void onBonusesClick(View view)
    {
        if (this.mainMenu != null && this.isAnyOverlayShown())
        {
            this.mainMenu.showCrewSelection();
            // hidePinViewIfShown rechecks for null and the hidden state when it runs 250 ms later,
            // since the pin may change meanwhile.
            if (this.isCrewsPanelVisible())
            {
                (new Handler()).postDelayed(() -> hidePinViewIfShown(), 250L);
            }
        }
    }

    public boolean mapUpdatePending;

    public Runnable deferredTask;

    /**
     * Refreshes the route addresses, handles a blocked account and logs the error.
     *
     * @param throwable load error
     */
    public final void handleLoadError2(Throwable throwable) {
        if (mainMenu != null) {
            // Route addresses are refreshed before the error is classified, for every error type.
            mainMenu.updateRouteAddresses();
        }
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Handles a blocked account, logs the error and resets the footer and cost state of the menu.
     *
     * @param error request error
     */
    public final void handleOrderError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(error);
        if (mainMenu != null) {
            mainMenu.setFooterVisible(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    public final SingleSource createOrderSingle(List costLevels) {
        return getPaymentCardsSource()
                .subscribeOn(Schedulers.io())
                .retryWhen(source -> withTimeout((Flowable) source));
    }

    public void refreshDetailInfo() {
        if (mainMenu != null) {
            mainMenu.selectJaldaTo();
        }
    }

    public final void updatePinContainerVisibility() {
        if (bottomPanel != null) {
            boolean pinVisible = isDestinationMode()
                    || isOrderPanelVisible()
                    || OrderFacade.getInstance().isOrderRefreshable();
            // INVISIBLE keeps the panel's layout space while an overlay is shown. GONE collapses
            // it when nothing needs it.
            int visibility = pinVisible ? View.VISIBLE : (isAnyOverlayShown() ? View.INVISIBLE : View.GONE);
            bottomPanel.setVisibility(visibility);
        }
    }

    public final boolean isPaymentRequired() {
        // The checks run in order and the first that applies decides. Valid, available media means
        // no payment is needed.
        if (MediaCache.getInstance().hasValidItems() && MediaCache.getInstance().isAvailable()) {
            return false;
        }

        // Action news with expired media also skips payment, but only for a user with a stored
        // phone.
        if (NewsManager.getInstance().hasActionItems()
                && MediaCache.getInstance().isCacheExpired(new Date())
                && AuthManager.getInstance().hasStoredPhone()) {
            return false;
        }

        // Otherwise payment is required when there is no stored phone or the code has not changed.
        return !AuthManager.getInstance().hasStoredPhone() || !AuthManager.getInstance().isCodeChanged();
    }

    public final AttrErrorDialog.AttrErrorListener createOrderCallbacks() {
        return new AttrErrorDialog.AttrErrorListener() {
            @Override
            public void onNegative() {
                OrderFormState dialogState = OrderFacade.getInstance().getDialogState();
                if (dialogState != null && !dialogState.isEmpty()) {
                    MainActivity.this.applyOrderState(dialogState);
                }
            }

            @Override
            public void onError(int errorCode) {
                MainActivity.this.onError(errorCode);
            }

            @Override
            public void onPositive() {
                OrderFacade.getInstance().regenerateGuid();
                OrderFacade.getInstance().setNeedCustomValidate(false);
                MainActivity.this.startGooglePayOrder();
            }
        };
    }

    public final void onCancelClick(View sender) {
        onDeparturePinPressed();
    }

    public final void updateMapItemCount(Map addresses) {
        // Counts addresses only when canGoBack() holds. Null, an empty map or no back step gives
        // 0.
        if (addresses != null && !addresses.isEmpty() && canGoBack()) {
            mapItemCount = addresses.size();
        } else {
            mapItemCount = 0;
        }
    }

    public final void refreshMainScreen2() {
        if (mainMenu != null) {
            OrderFacade.getInstance().resetChatManager();
            CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                boolean multi = crewType.isJaldaTo();
                JaldaToRepository.getInstance().setMultiStop(multi);
                // Read after setMultiStop so the pager mode reflects the crew type just selected.
                boolean canCreateBundle = JaldaToRepository.getInstance().canCreateBundle();
                if (canCreateBundle) {
                    mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
                } else {
                    mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
                }
            }

            mainMenu.refreshList();
            mainMenu.showAlert();
            mainMenu.onDraraRexChanged();
            updateCrewSwitch();
            loadClientOrders();
        }
    }

    public final void moveToCurrentPosition() {
        if (mapView == null) {
            return;
        }

        final MapGeoPosition position = LocationStore
                .getInstance()
                .getCityPosition();

        final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // With no uncreated order, the city position is always geocoded.
        if (order == null) {
            scheduleGeocodeAt(position);
        } else if ((order.getDepartureAddress() == null || order.getDepartureAddress().isEmptyAddress())
                && (!hasLocationPermission() || !isLocationProviderEnabled())
                && !GeocodingManager.getInstance().isLocalSearchEnabled()) {
            scheduleGeocodeAt(position);
        }
    }

    /**
     * Determines whether bonus controls should be shown based on client, crew state, and special transport usage.
     *
     * @return true if bonus is usable and allowed by conditions
     */
    public final boolean isBonusAvailable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        // A simple user on a family account loses the bonus unless the family account allows bonus
        // use, whatever the other conditions say.
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            return false;
        }

        // The bonus also needs a stored phone, and is off in multi-stop, vehicle sharing, routes
        // and bus-group modes.
        boolean clientHasBonus = clientInfo != null
                && clientInfo.useBonus()
                && AuthManager.getInstance().hasStoredPhone()
                && !JaldaToRepository.getInstance().isMultiStopEnabled()
                && !DraraRexManager.getInstance().isDralaRix()
                && !RoutesState.getInstance().isEnabled()
                && !DraraRexManager.getInstance().isBusesGroup();

        return clientHasBonus;
    }

    public final int getCrewTypeBarHeight() {
        View bar = mainMenu.getTabsAndButtonView().getAdditionalGroup();
        int barHeight = ViewAnimations.measureHeight(bar);
        int margin = mainMenu.getCrewTypeViewHeight();
        return ViewAnimations.computeOffset(barHeight, margin, 0);
    }

    /**
     * Opens the current orders screen.
     *
     * @param sender clicked view
     */
    public final void onCurrentOrdersClick(View sender) {
        OrderFacade.getInstance().applyCrewTemplate();
        CurrentOrdersActivity.start(MainActivity.this, getBundleType());
    }

    /**
     * Closes the menu when the time zone changes.
     *
     * @param timeZone unused
     */
    public final void onTimeZoneChanged(final ObsavanTimeZone timeZone) {
        if (mainMenu != null) {
            mainMenu.onClose();
        }
    }

    /**
     * Updates the badge counters and checks polls while they are loading.
     *
     * @param stats unused
     */
    public final void updateCountsView(Map stats) {
        // The unread message badge is refreshed only while the client's entity list is empty.
        if (ClientInfoManager.getInstance().isEntityListEmpty()) {
            int unreadMessages = countUnreadMessages();
            updateBadgeCount(unreadMessages);
        }

        // Badge total, for example activeAnswersCount 2 plus mapItemCount 3 gives 5. A total of 0
        // hides the badge unless special transport is available for the crew, which always shows
        // it.
        int pendingItems = activeAnswersCount + mapItemCount;

        if (JaldaToRepository.getInstance().isAvailableForCrew()) {
            ordersButtonView.setVisibility(View.VISIBLE);
        } else {
            ordersButtonView.setVisibility(pendingItems > 0 ? View.VISIBLE : View.GONE);
        }

        updateCounterView(pendingItems, countText);

        PollStore store = PollStore.getInstance();
        // Poll availability is only rechecked while the poll store is still loading.
        if (store.isLoading()) {
            checkPollsAvailability();
        }
    }

    public void clearAddressRequest() {
        isNightMode = false;
    }

    /**
     * Switches the menu to the pre-screen and the map and pin to departure selection.
     */
    public final void showPreScreen() {

        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.PRE_SCREEN);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.selectPointType(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            // Point 0 goes with PointFocus.DEPARTURE here, as 1 goes with ARRIVAL in
            // onArrivalSelected.
            pinView.setPoint(0);
        }

        if (mainMenu != null) {
            mainMenu.showAlert();
        }
    }

    public final boolean isAnyOverlayShown() {
        return canOrderNow() || isJaldaToMode();
    }

    public final LocationActivity.LocationConsumer createLocationListener() {
        return location -> MainActivity.this.onLocationReceived(location);
    }

    public final void onErrorMessage(final String description) {
        if (mainMenu != null) {
            mainMenu.updatePhoneToDial();
        }
    }

    public final Publisher withTimeout(Flowable source) {
        return source.flatMap(error -> isRetryableError((Throwable) error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    /**
     * Restarts with the current departure address passed as JSON.
     */
    public void saveDraftOrder() {
        stopCrewsPolling();
        // The restart happens only when there is a departure. The polls are reset just before it.
        AddressBeforeCreating newAddress = OrderFacade.getInstance().getDepartureAddress();
        if (newAddress != null) {
            String key = new Gson().toJson(newAddress);
            PollStore.getInstance().reset();
            restartWithDepartureString(key);
        }
        // Cleared whether or not a restart was started.
        isNightMode = false;
    }

    /**
     * Switches the menu to requirement selection and the map and pin to departure selection.
     */
    public final void showSelectingRequirements() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.selectPointType(PointFocus.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }

        if (mainMenu != null) {
            mainMenu.showAlert();
        }
    }

    /**
     * Allows the map to update tracks once a pending flag is flipped.
     */
    public final void refreshMapIfPending() {
        // The pending flag is not cleared here, so every call refreshes again while it stays set.
        if (mapView != null && mapUpdatePending) {
            mapView.allowUpdates();
            mapView.refresh();
        }
    }

    @Override
    public void openAddCardScreen(final String lastCardNumber) {
        AddCardActivity.launch(MainActivity.this, lastCardNumber);
    }

    @Override
    public void onCameraIdle() {
        // Set on every idle event, even when the early return below is taken.
        cityCenterApplied = true;

        if (cityDialogShown || OrderFacade.getInstance().isOrderCompleted()) {
            return;
        }

        LocationStore store = LocationStore.getInstance();
        // Runs at most once: tracking is switched off and cityDialogShown is set before geocoding
        // starts. Later camera stops then do not move the departure again.
        if (store.isTrackingEnabled()) {
            store.setTrackingEnabled(false);
            Location location = store.getLocation();
            if (location != null) {
                final MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                cityDialogShown = true;
                store.setTrackingEnabled(false);

                if (isYandexMap()) {
                    // On the Yandex map the selection is posted 500 ms later on the handler of the
                    // calling thread, not geocoded at once.
                    new Handler().postDelayed(() -> onMapPositionSelected(position), 500L);
                } else {
                    scheduleGeocodeAt(position);
                }
            }
        }
    }

    public final LocationActivity.LocationConsumer createLocationListenerG() {
        return location -> MainActivity.this.onLocationUpdate(location);
    }

    public final void onPreliminaryInfoLoaded(OrderPreliminaryInfo preliminaryInfo) {
        if (preliminaryInfo != null && mainMenu != null) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    public final Publisher withRetryTimeout2(Flowable source) {
        return source.flatMap(error -> isRetryableError((Throwable) error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    public final void resetAndRefresh() {
        startDepartureSelection();
        if (mainMenu != null) {
            mainMenu.notifyAddressesUpdated();
        }
    }

    public final void initScreenState() {
        RoutesState routesState = RoutesState.getInstance();

        loadCrewsList();
        // The route state is restored before the routes list loads. The first route is selected
        // only when the restore left none selected.
        routesState.restore();
        onRoutesRefreshed();

        if (routesState.getSelectedRoute() == null) {
            routesState.selectFirstRoute();
        }

        hideLoadingViews();
        checkRouteTransportAvailability();
        refreshCrewGroupPager();
        showStopsAndBuses();
        if (mainMenu != null) {
            // Crew types can be selected only when the route state has at least one trip.
            mainMenu.setDraraRexSelectable(!ArrayUtils.isNullOrEmpty(routesState.getTrips()));
            mainMenu.setFooterVisible(false);
        }
    }

    @Override
    public void onMapReady() {
        super.onMapReady();
    }

    /**
     * Dials the taxi office phone when one is known.
     */
    @Override
    public void onMediumConfirmed() {
        String officePhone;

        // Dials and finishes only when the office phone is non-empty. Otherwise nothing happens.
        if (!TextUtils.isEmpty(officePhone = TaxiCompanyRepository.getInstance().getOfficePhone())) {
            PhoneUtils.dialPhone(MainActivity.this, officePhone);
            finishWithResult();
        }
    }

    @Override
    public void onFamilyRefresh() {
        if (mainMenu != null) {
            mainMenu.resetPreOrderView();
        }
    }

    public final void cancelHideTask() {
        // Cancels only when both handler and task are set, then clears both so the call can be
        // repeated safely.
        if (hideHandler != null && hideTask != null) {
            hideHandler.removeCallbacks(hideTask);
            hideHandler = null;
            hideTask = null;
        }
    }

    public final LocationActivity.LocationConsumer createLocationListenerH() {
        return location -> MainActivity.this.onLocationReceived2(location);
    }

    public final void resetToNothingSelected() {
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        mainMenu.showAlert();
        mainMenu.setOrderButtonEnabled(true);
    }

    public final void handleRequestError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().log(error);
        if (mainMenu != null) {
            mainMenu.setFooterVisible(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshMenuLayout();
        }
    }

    public final void onAddressListUpdated(List addresses) {
        RoadEventsRepository.getInstance().setUpdating(true);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public final void cancelPrepareTask() {
        // Both are nulled after removal, so repeated calls do nothing until a new task is set.
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
            pendingRunnable = null;
        }
    }

    public final List markActiveEntrance(List entrancePoints, EntrancePoint departure) {
        // Nothing is marked unless the departure has coordinates.
        if (!ArrayUtils.isNullOrEmpty(entrancePoints) && departure != null && departure.withCoordinates()) {
            for (EntrancePoint entrance : (List<EntrancePoint>) entrancePoints) {
                // Only the first equal entrance is marked. Others keep their current flag, and the
                // same list is returned changed in place.
                if (entrance != null && entrance.equals(departure)) {
                    entrance.setActive(true);
                    break;
                }
            }
        }
        return entrancePoints;
    }

    /**
     * Shows, hides or animates the pin depending on the crew, auth and order state.
     */
    public final void updatePinView() {
        // The bus group always hides the pin and skips the rest.
        if (DraraRexManager.getInstance().isBusesGroup()) {
            pinView.setVisibility(View.GONE);
            return;
        }
        if (pinView != null) {
            // Auth state is applied to the pin before any visibility change. Crews and types are
            // refreshed only for a user with a stored phone.
            pinView.updatePin(!AuthManager.getInstance().hasStoredPhone());
            if (mainMenu != null && AuthManager.getInstance().hasStoredPhone()) {
                mainMenu.refreshCrewsAndTypes();
            }

            // Multi-stop always shows the pin.
            if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            } else if (isOrderPanelVisible()) {
                if (OrderFacade.getInstance().isOrderRefreshable()) {
                    // While the order is refreshable the pin is only ever shown here, and only if
                    // it is hidden and the address is incomplete outside vehicle sharing and
                    // buses. It is never hidden in this branch.
                    if (pinView.getVisibility() != View.VISIBLE
                            && GeocodingManager.getInstance().isAddressIncomplete()
                            && !DraraRexManager.getInstance().isDralaRix()
                            && !DraraRexManager.getInstance().isBusesGroup()) {
                        ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
                    }
                } else if (pinView.getVisibility() == View.VISIBLE) {
                    // A non-refreshable order hides a visible pin.
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, false, null);
                }
            } else {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
            }
        }
    }

    /**
     * Detect and set city based on current departure address using VtmCityManager geometry.
     */
    public final void detectCityFromDeparture() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }
        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure == null) {
            return;
        }
        Location loc = new Location("");
        loc.setLatitude(departure.getLatitude());
        loc.setLongitude(departure.getLongitude());

        // When cities overlap, the last matching city across all VTMs wins, because the loop does
        // not stop at the first hit.
        CityInfo found = null;
        for (VtmInfo vtm : VtmCityManager.getInstance().getVtmList()) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }
            for (CityInfo city : vtm.getCities()) {
                if (city != null && CityGeometry.contains(loc, city, true)) {
                    found = city;
                }
            }
        }

        // The city is left unchanged when the departure lies in no known city.
        if (found != null) {
            onCityChanged(found);
        }
    }

    /**
     * Picks the entrance nearest to the address within the configured limit and marks only it as active.
     */
    public final EntrancePoint findNearestEntrance(AddressBeforeCreating address, List points) {
        // Picks the entrance closest to the address, but only one nearer than both the page size
        // (read as metres) and 1000 m. Returns null when there is no uncreated order, the address
        // lacks coordinates, the list is null or empty, or the page size is zero or less.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null || address == null || !address.withCoordinates() || ArrayUtils.isNullOrEmpty(points)) {
            return null;
        }
        int pageSize = GeocodingManager.getInstance().getPageSize();
        if (pageSize <= 0) {
            return null;
        }
        double maxMeters = 1000.0;
        EntrancePoint result = null;
        EntrancePoint activeEntrance = null;
        // The limit shrinks to each accepted distance, and the comparison is strict, so the first
        // of two equally near entrances wins. With page size 300 and entrances at 120 m and 80 m,
        // 120 is taken first and then replaced by 80.
        for (EntrancePoint entrance : (List<EntrancePoint>) points) {
            if (entrance == null || !entrance.withCoordinates()) {
                continue;
            }
            double distance = AddressSortHelper.distanceMeters(address.getLatitude(), address.getLongitude(),
                    entrance.getLatitude(), entrance.getLongitude());
            if (distance < pageSize && maxMeters > distance) {
                activeEntrance = entrance;
                result = entrance;
                maxMeters = distance;
            }
        }
        // Clears the flag on every other entrance, so afterwards at most one entrance is active.
        // If none was within range, all end up inactive and null is returned.
        for (EntrancePoint entrance : (List<EntrancePoint>) points) {
            if (entrance != null) {
                entrance.setActive(entrance == activeEntrance);
            }
        }
        return result;
    }

    /**
     * Resets the menu after a delay and opens the bundles screen.
     */
    public final void showAddressesAfterDelay(List addresses) {
        if (mainMenu != null) {
            // Runs one second later, after the bundles screen has been opened below.
            new Handler().postDelayed(() -> resetToNothingSelected(), 1000L);
        }
        openBundlesScreen();
        mainMenu.hideCommentView();
    }

    public final void enableDefaultState() {
        if (mainMenu != null) {
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    public void cancelRetryTask() {
        // Same rule as the other cancel methods: both fields must be set, and both are cleared
        // afterwards.
        if (flapHandler != null && flapRunnable != null) {
            flapHandler.removeCallbacks(flapRunnable);
            flapHandler = null;
            flapRunnable = null;
        }
    }

    /**
     * Markers at latitude or longitude exactly 0.0 are ignored.
     */
    public final void removeMatchingAddress(MapMarkerDescriptor mapMarkerDescriptor) {
        if (mapMarkerDescriptor != null && mapMarkerDescriptor.getPosition() != null && mapMarkerDescriptor.getPosition().latitude != 0.0 && mapMarkerDescriptor.getPosition().longitude != 0.0) {
            // Both sides are rounded to 6 decimal places before the exact double comparison, so
            // tiny coordinate differences still match.
            LatLng mapLatLng = new LatLng(NumberUtils2.roundByDirection(mapMarkerDescriptor.getPosition().latitude, 6), NumberUtils2.roundByDirection(mapMarkerDescriptor.getPosition().longitude, 6));
            List addressForOrderList = OrderFacade.getInstance().getAddressesForOrder();
            if (addressForOrderList != null && !addressForOrderList.isEmpty()) {
                int size = addressForOrderList.size();

                for (int i = 0; i < size; ++i) {
                    AddressBeforeCreating addressBeforeCreating = (AddressBeforeCreating) addressForOrderList.get(i);
                    if (addressBeforeCreating != null) {
                        // Rounds a copy, so the stored order addresses keep their own coordinates.
                        AddressBeforeCreating adrForOrder = new AddressBeforeCreating(addressBeforeCreating);
                        adrForOrder.setLatitude(NumberUtils2.roundByDirection(adrForOrder.getLatitude(), 6));
                        adrForOrder.setLongitude(NumberUtils2.roundByDirection(adrForOrder.getLongitude(), 6));
                        if (mapLatLng.longitude == adrForOrder.getLongitude() && mapLatLng.latitude == adrForOrder.getLatitude()) {
                            // A match at index i stores i - 1, so a match at index 0 stores -1.
                            // Only the first match counts.
                            OrderFacade.getInstance().setCurrentStatusCode(i - 1);
                            break;
                        }
                    }
                }

            }

        }
    }

    @Override
    public void onArrivalSelectionShown() {
        // The uncreated track is cleared before the map switches to arrival selection, so no stale
        // track is drawn on refresh.
        OrderFacade.getInstance().clearUncreatedTrack();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.refresh();
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }
        if (mainMenu != null) {
            mainMenu.refreshTabs();
        }
    }

    public final void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && !RoutesState.getInstance().isEnabled() && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
            if (currentCrewType != null) {
                // The snackbar appears only when a previous type was recorded and its id differs.
                // The first call only records the type.
                if (!currentCrewType.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                    showCrewTypeSnackbar(mainViewGroup);
                }
            }
        }
        // Taken from the manager rather than the argument, so it follows whatever type is selected
        // there.
        currentCrewType = DraraRexManager.getInstance().getSelectedCrewType();
    }

    /**
     * Computes the count badge value based on visible bundles and simple orders.
     *
     * @return total relevant count for the left menu badge
     */
    public final int getTotalCount() {
        int orderCount = 0;
        int bundleCount = 0;

        // Each count is added only when its own condition holds. For example, 2 simple orders and
        // 1 bundle order give 3.
        if (ApplicationProvider.getInstance().isSimpleOrdersOnly()) {
            orderCount = OrderFacade.getInstance().countOrders(true);

        }
        if (canGoBack()) {
            bundleCount = JaldaToRepository.getInstance().getBundleOrdersCount();
        }

        return orderCount + bundleCount;
    }

    public final void handleGeneralError(Throwable error) {
        // The order matters: a blocked account is handled first. The special transport text must
        // match exactly, and the attribute error only by prefix. A null message falls through to
        // the generic error.
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailableDialog();
            mainMenu.refreshPreOrder();
            mainMenu.setOrderButtonEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showMessageDialog(error.getMessage(), true, false, null);
        } else {
            showOrderCreateError();
        }
    }

    public final void refreshPanelInfo() {
        if (mainMenu != null) {
            mainMenu.resetPreOrderView();
        }
    }

    public final void onBackPressedAction() {
        DrawerLayout drawer = drawerLayout;
        // An open start drawer is closed first. Then address selection is left. Only otherwise is
        // the exit action cleared and back handled.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else if (mainMenu != null && mainMenu.isSelectingAddress()) {
            refreshMainScreen();
        } else {
            onExitAction = null;
            handleBackPress();
        }
    }

    public final void onVtmInfoLoaded(VtmInfo vtmInfo) {
        // A null info leaves every view as it was.
        if (vtmInfo != null) {
            setupMainViews();
            setupShowCrewsButton();
            updateCrewCount();

            RoutesState.getInstance().reset();
            AddressSortHelper.loadSettings();
            AddressParser.compileCityPattern();

            if (mainMenu != null) {
                // The old subscription is disposed before subscribing again, so height changes are
                // not delivered twice.
                disposeLoadSubscription();
                mainMenu.resetMainMenu();
                subscribeHeightChanges();
                mainMenu.setNeedToMeasureView(true);
                mainMenu.showAlert();
            }

            if (routeView != null) {
                // The route view is shown only while an order can be created.
                if (canCreateOrder()) {
                    routeView.setVisibility(View.VISIBLE);
                } else {
                    routeView.setVisibility(View.GONE);
                }
            }

            if (bottomPanel != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            }
            resolveMainAction();
        }
    }

    public final void startArrivalSelection() {
        // The menu mode, the map focus and the pin are switched together, so all three agree on
        // the arrival point.
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.ARRIVAL);
            mapView.setPointFocus(PointFocus.ARRIVAL);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
    }

    @Override
    public void onCameraMoveStarted() {}

    @Override
    public BundlesSimpleHistoryActivity.ResultCallback createBundlesCallback() {
        return this::refreshMainMenu;
    }

    public final void applyCrewSelection() {
        if (isOrderingAllowed()) {
            showNoPermissionsDialog();
            return;
        }
        boolean isOnlyDefaultCrewTypeEnabled = ApplicationProvider.getInstance().isSimpleOrdersOnly();
        boolean isSpecSelected = ApplicationProvider.getInstance().isSpecialMode();
        boolean isRouteTransport = ApplicationProvider.getInstance().canUseRouteTransport();
        DraraRexSwitch.Selection selectedType = draraRexSwitch != null ? draraRexSwitch.getSelection() : null;
        if (selectedType != null) {
            switch (selectedType) {
                case AUTO:
                    if (!isOnlyDefaultCrewTypeEnabled) {
                        if (isSpecSelected) {
                            onSpecSelected();
                        } else if (isRouteTransport) {
                            onBusSelected();
                        }
                    }
                    break;

                case BUS:
                    if (!isRouteTransport) {
                        if (isOnlyDefaultCrewTypeEnabled) {
                            onAutoSelected();
                        } else if (isSpecSelected) {
                            onSpecSelected();
                        }
                    }
                    break;

                case SPECIAL:
                    if (!isSpecSelected) {
                        if (isOnlyDefaultCrewTypeEnabled) {
                            onAutoSelected();
                        } else if (isRouteTransport) {
                            onBusSelected();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public final Drawable getCurrentLocationIcon() {
        return BitmapUtils.getTintedDrawable(this, R.drawable.ic_current_location, R.color.accent);
    }

    public final Drawable getCenterIcon() {
        // The tinted drawable is built once and reused.
        if (cachedIconThird == null) {
            cachedIconThird = BitmapUtils.getTintedDrawable(this, R.drawable.icon_pointer_active, R.color.accent);
        }
        return cachedIconThird;
    }

    public final void loadBundleOrders(boolean hasCrew) {
        // Nothing is loaded without a crew. The disposable is kept in disposedOnDestroy so it can
        // be disposed together with the others.
        if (hasCrew) {
            JaldaToRepository repository = JaldaToRepository.getInstance();
            Disposable disposable = repository.createOrderBundleAsync().subscribeOn(Schedulers.io())
                    .flatMap(response -> repository.loadBundleListAsync())
                    .flatMap(params -> repository.loadOrderStatesAsync().toSingleDefault(params))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bundleOrders -> openBundlesScreen(), throwable -> handleGeneralError((Throwable) throwable));
            disposedOnDestroy.add(disposable);
        }
    }

    public final void applyRouteState(RoutesState routesState, List preselected) {
        // Saved route info is applied before the first route is selected and the stops are shown.
        routesState.setLoading(true);
        applyLastRouteInfo();
        refreshCrewGroupPager();
        hideLoadingViews();
        checkRouteTransportAvailability();
        routesState.selectFirstRoute();
        showStopsAndBuses();
        if (mainMenu != null) {
            // Crew types are selectable only when there is at least one trip.
            mainMenu.setDraraRexSelectable(!ArrayUtils.isNullOrEmpty(routesState.getTrips()));
        }
    }

    public final void clearLoadingState() {
        if (mainMenu != null) {
            setLoadingVisible(false);
            mainMenu.resetPreOrderDate();
        }
    }

    public final void onStartupDataLoaded(HashMap<String, Object> data) {
        // Missing keys give null, and the Boolean's null case is handled by the check.
        checkCustomizationValid(
                (Customization) data.get("customization"),
                (TaxiCompanyTimestamped) data.get("taxiCompanyTimestamped"),
                (Boolean) data.get("serverTimeCheckSucceed")
        );
    }

    public final void runCrewSelectionCheck() {
        runOrderChecks(this::onCrewSelectionChanged);
    }

    /**
     * The special transport form's create button: a bundle has only its departure address to check, then it is created.
     * Without bundles the request goes, with a new creation id, to the special order screen, whose row creates the plain order.
     */
    @Override
    public void createJaldaToOrder() {
        if (JaldaToRepository.getInstance().isNewFlowEnabled()) {
            checkOrderAddresses(accepted -> {
                if (accepted) {
                    JaldaToRepository.getInstance().generateNewUuid();
                    onCrewSelectionRequested();
                } else {
                    // The button's spinner ends, as onOptionsClosed ends it, so the request can be sent again.
                    mainMenu.setOrderButtonEnabled(false);
                }
            });
        } else {
            checkOrderAddresses(this::loadBundleOrders);
        }
    }

    public final void cancelDeferredRunnable() {
        // Both fields are cleared after removal, so a second call does nothing.
        if (bottomHandler != null && deferredRunnable != null) {
            bottomHandler.removeCallbacks(deferredRunnable);
            bottomHandler = null;
            deferredRunnable = null;
        }
    }

    public final void updateAppShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // Dynamic shortcuts are removed whenever recommended crews are off or multi-stop is on.
        // They are refreshed only otherwise.
        if (!OrderFacade.getInstance().isRecommendedCrewEnabled()
                || JaldaToRepository.getInstance().isMultiStopEnabled()) {
            // getSystemService may return null, so both paths check before use.
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }
            return;
        }
        if (shortcutManager != null) {
            updateShortcuts();
        }
    }

    @Override
    public void onCameraIdle2() {}

    @Override
    public Runnable createPaymentCallback() {
        return this::refreshMainMenu;
    }

    public final void checkCustomizationValid(Customization customization,
                                              TaxiCompanyTimestamped taxiCompany,
                                              Boolean serverTimeCheckSucceed) {
        boolean isCustomizationValid = CacheableData.isCachedDataValid(customization);
        boolean isTaxiCompanyValid = CacheableData.isCachedDataValid(taxiCompany);

        // A null or false time check shows the network error. Invalid cached data shows nothing.
        // The version check runs only when the work status is Ok.
        if (serverTimeCheckSucceed != null && serverTimeCheckSucceed) {
            if (isCustomizationValid && isTaxiCompanyValid) {
                if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
                    if (!ApplicationProvider.getInstance().isVersionSupported(getApplicationContext())) {
                        showDeprecatedVersionDialog();
                    }
                } else {
                    showNetworkErrorDialog(this);
                }
            }
        } else {
            showNetworkErrorDialog(this);
        }
    }

    public final void handleRouteTransportError(Throwable error) {
        // A blocked account still goes on to refresh and report the error, unlike the invoice path
        // below.
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        refreshCrewGroupPager();
        hideLoadingViews();
        showContentMessageRes(R.string.route_transport_load_error);
        checkRouteTransportAvailability();
        ErrorLogger.getInstance().logError(error);
    }

    public final void showInvoiceSuccess(Boolean success) {
        hideLoadingViews();
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS);
        dialog.setListener(this);
        dialog.showOrQueue(getSupportFragmentManager(), null, this);
    }

    public final void showOrderCreateError() {
        // The button is re-enabled whether or not the message is shown. The message appears only
        // when the map is visible.
        mainMenu.setOrderButtonEnabled(true);
        if (isMapVisible()) {
            showViewMessageRes(contentLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    public final void checkPrivacyPolicy() {
        AuthManager authManager = AuthManager.getInstance();
        // Pending agreements take precedence over a changed code. Both checks require a stored
        // phone.
        if (authManager.hasStoredPhone() && authManager.hasPendingAgreements()) {
            PrivacyPolicyActivity.start(this, 3);
        } else if (authManager.hasStoredPhone() && authManager.isCodeChanged()) {
            PrivacyPolicyActivity.start(this, 1);
        }
    }

    public final boolean hasCurrentLocation() {
        return LocationStore.getInstance().getLocation() != null;
    }

    public final Drawable getQuestionIcon() {
        if (cachedIconSecond == null) {
            // The tint is fixed when the icon is first built. A later mode change needs the cache
            // dropped for the icon to follow it.
            int colorRes = SystemUtils.isNightMode() ? R.color.black : R.color.primary_text_color;
            cachedIconSecond = BitmapUtils.getTintedDrawable(this, R.drawable.ic_question, colorRes);
        }
        return cachedIconSecond;
    }

    public final MaybeSource buildCreatePriorityObservable(List codes) {
        return buildPriorityObservable();
    }

    public final void setDestinationFromHistory(HistoryAddress address) {
        if (address != null) {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                uncreatedOrder.setDestinationAddress(new AddressBeforeCreating(address));
                if (mainMenu != null) {
                    mainMenu.showAlert();
                    // The pin is shown only while the order can be refreshed.
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, OrderFacade.getInstance().isOrderRefreshable(), null);
                }
            }
        }
    }

    public final void handleInvoiceError(Throwable throwable) {
        // A blocked account only triggers onMapReady. No dialog is shown and nothing is logged.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            hideLoadingViews();
            InvoiceRequestDialog dialog;
            // The limit exception gets its own dialog state. Every other error uses the generic
            // one.
            if (throwable instanceof InvoiceSender.InvoiceLimitException) {
                dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            } else {
                dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR);
            }
            dialog.setListener(this);
            dialog.showOrQueue(getSupportFragmentManager(), null, this);
            ErrorLogger.getInstance().logError(throwable);
        }
    }

    public final void applyBottomPadding(Integer height) {
        // Zero and negative heights are ignored, so the map padding and margin keep their previous
        // values.
        if (mapView != null && height > 0) {
            mapView.setBottomPadding(height);
            if (isMainPanelExpanded()) {
                mapView.allowUpdates();
            }
            mapView.refreshCameraPadding();
            int baseExtra = 0;
            // The pre-order template branch takes precedence. The crew-sharing margin applies only
            // when sharing is on, the group is not buses, and the panel is both expanded and
            // shown.
            if (OrderFacade.getInstance().isPreOrderTemplateOn() &&
                    !JaldaToRepository.getInstance().isMultiStopEnabled() &&
                    !DraraRexManager.getInstance().isBusesGroup()) {
                baseExtra = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
            } else if (!OrderFacade.getInstance().isCrewSharingOn() ||
                    DraraRexManager.getInstance().isBusesGroup() ||
                    !isMainPanelExpanded() ||
                    !isMainMenuShown()) {
                baseExtra = 0;
            } else {
                baseExtra = (int) getResources().getDimension(R.dimen.location_button_margin);
            }
            int finalPadding = height;
            if (Build.VERSION.SDK_INT >= 36 /* Android 16 */) {
                if (isMapLocked) {
                    int lockPadding = height + (int) getResources().getDimension(R.dimen.octa_1_margin);
                    finalPadding = lockPadding;
                } else {
                    // On this SDK level the padding adds the navigation bar height and subtracts a
                    // small margin. Example: height 300, bar 48 and margin 4 give 344, before
                    // baseExtra is added.
                    finalPadding = height + ScreenUtils.getNavigationBarHeight(this) - (int) getResources().getDimension(R.dimen.smallest_margin);
                }
            }
            animateBottomMargin(finalPadding + baseExtra);
            if (isMainPanelExpanded() && OrderFacade.getInstance().isSaveRouteEnabled()) {
                setRouteVisibility(true);
            }
        }
    }

    public final void applyLastRouteInfo() {
        if (lastRouteInfo != null) {
            RoutesState routesState = RoutesState.getInstance();

            List<RouteSuggest> suggests = lastRouteInfo.getRouteSuggests();
            if (!ArrayUtils.isNullOrEmpty(suggests)) {
                List<RouteTransportSuggest> stops = new ArrayList<>();
                for (RouteSuggest routeSuggest : suggests) {
                    long routeId = routeSuggest.getRouteId();
                    // A back-way suggestion maps to a non-exact direction. Route ids not found in
                    // the current state are skipped.
                    boolean isExactDirection = !routeSuggest.isBackWay();
                    Route suggestRoute = routesState.findRoute(routeId);
                    if (suggestRoute != null) {
                        stops.add(new RouteTransportSuggest(suggestRoute, isExactDirection));
                    }
                }
                // The pending stops are replaced even when no route resolved, which clears any
                // earlier list. Only a non-empty list changes the selected route.
                routesState.setPendingStops(stops);
                if (!ArrayUtils.isNullOrEmpty(stops)) {
                    routesState.setSelectedRoute(stops.get(0).getRoute());
                    if (mainMenu != null) {
                        mainMenu.updateRouteAddresses();
                    }
                }
            }

            Long sourceStopId = lastRouteInfo.getSourceStopId();
            // A stop id of 0 is treated the same as an absent id.
            if (sourceStopId != null && sourceStopId != 0) {
                Stop stop = routesState.findStop(sourceStopId);
                if (stop != null) {
                    routesState.setStartStop(stop);
                }
            }

            Long destStopId = lastRouteInfo.getDestStopId();
            if (destStopId != null && destStopId != 0) {
                Stop stop = routesState.findStop(destStopId);
                if (stop != null) {
                    routesState.setEndStop(stop);
                }
            }
        }
        // Runs even when nothing was stored, so saved route info is applied at most once. The
        // field is static, so it is shared by every instance and survives recreate().
        lastRouteInfo = null;
    }

    public final void showTransportErrorDialog(String str) {
        // Only the first call while the flag is set shows a dialog, so repeated errors do not
        // stack dialogs. The dialog cannot be cancelled, so the user must press one of its buttons
        // or dismiss it through the listener.
        if (!this.isPreScreenVisible) {
            this.isPreScreenVisible = true;
            // the message to show is enclosed between "^^^" markers
            String lastField = str.substring(str.indexOf("^^^") + 3, str.lastIndexOf("^^^"));
            MainActivity activity = this;
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(lastField)
                    .setButton0Res(R.string.sp_transport_attr_error_pos_btn, activity::finishPaymentFlow)
                    .setButton3Res(R.string.app_error_dialog_btn, activity::clearPaymentPending)
                    .setDismissListener(activity::clearPaymentPending)
                    .setCancelable(false)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    @Override
    public void onFundsRequested() {
        IxsaBexActivity.launchNewOrder(this, this::refreshMainMenu);
    }

    public final void updateActiveAnswersCount(List answers) {
        // Active answers are counted only in simple-orders-only mode. Otherwise, and for a null or
        // empty list, the count is 0.
        if (answers != null && !answers.isEmpty() && ApplicationProvider.getInstance().isSimpleOrdersOnly()) {
            activeAnswersCount = OrderFacade.getInstance().filterActiveOrderAnswers(answers).size();
        } else {
            activeAnswersCount = 0;
        }
    }

    public final int findDestinationIndex(MapMarkerDescriptor descriptor) {
        int destIndex = 0;
        if (descriptor != null) {
            Integer key = descriptor.getType();
            if (key != null) {
                OrderFacade orderFacade = OrderFacade.getInstance();
                // For this type the index is the last destination when there are at least two.
                // Example: 3 destinations give 2, while 1 destination gives 0.
                if (key == -101) {
                    int size = orderFacade.getUncreatedOrder().getDestinationAddressesCount();
                    if (size >= 2) {
                        destIndex = size - 1;
                    }
                    return destIndex;
                }
                else if (key == -103) {
                    List<AddressBeforeCreating> list = orderFacade.getUncreatedOrder().getAddresses();
                    // Only the addresses strictly between the first and the last are searched.
                    // Example: with 4 addresses, indices 1 and 2 are checked, and a coordinate
                    // match at index 2 returns 1.
                    if (list != null && list.size() > 2) {
                        int size = list.size() - 1;
                        for (int i = 1; i < size; i++) {
                            AddressBeforeCreating a = list.get(i);
                            if (a == null) {
                                continue;
                            }
                            LatLng latLng = new LatLng(a.getLatitude(), a.getLongitude());
                            if (GeoUtils.latLngEquals(latLng, descriptor.getPosition())) {
                                int result = i - 1;
                                return result;
                            }
                        }
                        // A miss returns 0, the same value as a match at index 1, so callers
                        // cannot tell the two apart.
                        return destIndex;
                    }
                    return destIndex;
                }
            }
        }
        return destIndex;
    }

    public final MaybeSource buildCreateAddressObservable(String phone, ObsavanTimeZone timeZone) {
        return SavedAddressesProvider.getInstance().loadAddressesByName(phone).toMaybe();
    }

    public final void handlePromoResponse(CodeResponse response) {
        if (response != null) {
            // Only the two kinds resume the session and show the snackbar. Any other kind is
            // ignored.
            if (response.getKind().equals("referral") || response.getKind().equals("promo")) {
                AuthManager.getInstance().resumeSession();
                showCodeAppliedSnackbar();
                handlePromoOrReferral(response.getKind());
            }
        }
    }

    public final void onMapPositionsChanged(MapGeoPosition[] positions) {
        if (isOrderPanelVisible()) {
            if (mainMenu != null) {
                // The pin is not moved while a suggestion is being picked.
                if (!mainMenu.isSelectingAnySuggestion()) {
                    updateAddressPin();
                }
            }
        }
    }

    public final void logAuctionCrewGroupSelect() {
        AnalyticsManager.getInstance().logEventWithBundle("on_auction_crewgroup_select", new Bundle());
    }

    @Override
    public void onAddressEntered(String address) {
        GeocodingManager geocodingManager = GeocodingManager.getInstance();
        if (geocodingManager.isAddressIncomplete() && geocodingManager.isEntrancePointSupported()) {
            AddressBeforeCreating addressBeforeCreating = OrderFacade.getInstance().getDepartureAddress();
            if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                // Old entrance points are cleared before the new request, so stale points are not
                // shown while it runs.
                OrderFacade.getInstance().setEntrancePoints(null);
                if (mapView != null) {
                    mapView.refreshCameraPadding();
                }
                // The query is biased to the departure coordinates. That is why a departure
                // address without coordinates skips the request.
                Disposable disposable = geocodingManager.requestAddressAsync(address, addressBeforeCreating.getLatitude(), addressBeforeCreating.getLongitude())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(suggestions -> invokeOnAddressesLoaded(this, (List) suggestions), throwable -> recordError((Throwable) throwable));
                disposedOnDestroy.add(disposable);
            }
        }
    }

    public final void ensurePollLoaded() {
        PollStore pollStore = PollStore.getInstance();
        // A reset is skipped while a load is in flight, so that load is not restarted.
        if (!pollStore.isLoading()) {
            pollStore.resetPollCache(0L);
        }
    }

    /**
     * Returns the first active point, skipping null entries. Returns null for a null list, an
     * empty list, or a list with no active point.
     */
    public final void disposePositionSubscription() {
        if (positionSubscription != null) {
            positionSubscription.dispose();
            positionSubscription = null;
        }
    }

    /** The current client may order special transport. */
    public final boolean canOrderJaldaTo() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return clientInfo != null && clientInfo.canUseJaldaTo();
    }

    public boolean isOrderInProgress() {
        return OrderFacade.getInstance().hasOrderInProgress();
    }

    /** The map is choosing the departure (or its entrance). */
    public final boolean isEditingDeparture() {
        return mapView != null && (mapView.getAddressSelectionType() == PointFocus.DEPARTURE
                || mapView.getAddressSelectionType() == PointFocus.DEPARTURE_ENTRANCE_IN_FOCUS);
    }

    public final boolean isEditingArrival() {
        return mapView != null && mapView.getAddressSelectionType() == PointFocus.ARRIVAL;
    }

    public final EntrancePoint pickActiveEntrancePoint(List<EntrancePoint> entrancePoints) {
        if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
            for (EntrancePoint entrancePoint : entrancePoints) {
                if (entrancePoint != null && entrancePoint.isActive()) {
                    return entrancePoint;
                }
            }
        }
        return null;
    }

    public final MaybeSource loadPreliminaryData(List dates) {
        return createPreliminaryInfoRequest().toMaybe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 421) {
                if (mainMenu != null) {
                    mainMenu.resetScroll();
                }
            } else if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 42) {
                handleGooglePayResult(data);
            }

            // This check sits outside the if-else chain, so it runs independently of the codes
            // above.
            if (requestCode == 457) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.getBoolean("change")) {
                    if (mainMenu != null) {
                        mainMenu.resetComboView();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // SYSTEM follows both night and day. DARK reacts only to night and WHITE only to day, so
        // the opposite system change leaves the cached value untouched.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    break;
            }
        }

        // Caches are cleared before recreate() so views and icons are rebuilt for the new mode.
        // The question icon keeps the tint chosen on its first use and would otherwise stay stale.
        if (mainMenu != null) {
            mainMenu.setNeedToUpdateList(true);
            mainMenu.resetChildViews();
        }
        if (draraRexSwitch != null) {
            draraRexSwitch.clearDrawableCache();
        }
        MapSearchView.clearIcons();
        AuctionAmountView.clearDrawableCache();
        clearDrawableCache();
        RoutesState.getInstance().setEnabled(false);
        applySystemBarsAppearance();
        // super must run before recreate(), which tears down this instance.
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    public boolean geocodingAllowed;

    public Runnable delayedRefreshRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityType(MenuActivity.ActivityType.MAIN_ACTIVITY);
        initMenu(R.layout.activity_main);

        if (PromoCodeController.getInstance().isCompareLinkReady()) {
            processPendingLink();
            // Runs about 2 seconds later on a handler bound to the thread running onCreate.
            // onDestroy does not cancel it.
            new Handler().postDelayed(this::schedulePinViewHide, 2000L);
        }

        GeocodingManager.getInstance().setCacheEnabled(true);

        initMapView();
        initViews();
        applyWindowInsets();
        applySystemBarsAppearance();

        setupBonusesButton();
        setupPinView();
        initMapInteraction();
        initMenuView();
        setupReferralCodeButton();
        initRefreshHandler();

        loadCustomizationAndCompanies();

        updateDisplayingType();
        preloadCacheableTiles();
        subscribeHeightChanges();
        subscribeVtmInfo();
        signInAnonymously();

        trackPreScreenOpen();
        startPinTimer();

        startCrewCountUpdates();
        initWaitProgress();
        initNoGpsViews();
        setupDraraRexSwitch();
        updateCrewSwitch();
        updateBonusesPanel();
        updateBonusesVisibility();
        createPaymentCallback();
        subscribeToRoadEvents();
        observePermissions();
        registerBackPressedCallback();
    }

    @Override
    public void onDestroy() {
        ErrorLogger.getInstance().debug(MainActivity.class, "onDestroy");

        // Subscriptions are released before the map and menu are torn down. After this,
        // addressSubscription is nulled so no stale reference is left.
        disposedOnDestroy.clear();
        addressSubscription = null;

        cancelHideTask();
        cancelPrepareTask();
        cancelRetryTask();

        if (mainMenu != null) mainMenu.onPause2();
        if (mapView != null) {
            mapView.onStop2();
            mapView = null;
        }

        // Both the handler and its runnable must be set for the callback to be removed. If only
        // one was set, both fields are left as they are.
        if (delayedRefreshHandler != null && delayedRefreshRunnable != null) {
            delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
            delayedRefreshHandler = null;
            delayedRefreshRunnable = null;
        }

        if (callbackHandler != null && deferredUpdate != null) {
            callbackHandler.removeCallbacks(deferredUpdate);
            callbackHandler = null;
            deferredUpdate = null;
        }

        LocationStore.getInstance().refresh();
        Glide.get(this).clearMemory();

        // Ends the whole process once the main screen is finished
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Read before isAutoCloseEnabled is cleared at the end of this method, so the flag set for
        // the previous intent still applies here.
        if (hasPendingRouteOrder && mainMenu != null && !isAutoCloseEnabled) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
        }

        if (JaldaToRepository.getInstance().isMultiStopEnabled() && mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.showAlert();
        }

        GeocodingManager.getInstance().setCacheEnabled(true);
        checkReferralStatus();

        if (PromoCodeController.getInstance().isCompareLinkReady()) {
            processPendingLink();
            if (pinView != null) pinView.showAlert();
        }

        // The map is rebuilt when it is missing or when the configured map type has changed since
        // it was created.
        if (mapView == null || !mapView.isCurrentMapType()) {
            removeMapView();
            initMapView();
        }

        restoreDisplayingType();
        updateAddressTypeToSelect();
        scheduleMapCentering();

        // Push data and type are cleared before the route requirements load, so the same push is
        // not handled again on a later intent.
        if (isServiceActive()) {
            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setType(null);
            loadRouteRequirements();
        }

        isAutoCloseEnabled = false;
    }

    @Override
    public void onPause() {
        hideMap();

        // The handler and runnable are nulled after removal, so a later pause skips this block
        // until they are set up again.
        if (autoCloseHandler != null && autoCloseRunnable != null) {
            autoCloseHandler.removeCallbacks(autoCloseRunnable);
            autoCloseHandler = null;
            autoCloseRunnable = null;
        }

        if (mapView != null) {
            mapView.cancelAnimations();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            // Set only when a map exists. onResume sets it back to true without that check.
            geocodingAllowed = false;
        }

        // handler is used without a null check, so it must already be set up by onCreate before
        // the first pause.
        handler.removeCallbacks(pinRunnable);

        if (mainMenu != null) mainMenu.resetDraraRex();

        cancelPendingRequests();
        disposeReferralRequest();
        disposePositionSubscription();
        cancelTimerSubscription();

        CrewListManager.getInstance().clearCrews();
        bottomPaddingBlocked = true;

        unregisterConnectivityReceiver();
        if (mainMenu != null) hideKeyboard(mainMenu);

        if (addressSubscription != null) {
            addressSubscription.dispose();
            addressSubscription = null;
        }

        // All cleanup runs before the superclass pause.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectivityReceiver();
        handleOrderState();

        // Turned on before the map and location handling below, which may start geocoding.
        geocodingAllowed = true;

        if (mainMenu != null) {
            mainMenu.resetPager();
            mainMenu.showAlert();
        }

        if (mapView != null) {
            mapView.setMarkersVisible(true);
        }

        if (mapView != null) {
            if (!RoutesState.getInstance().isEnabled()) {
                if (isCrewsPanelVisible()) {
                    mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
                } else if (isOrderPanelVisible()) {
                    mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
                }

                subscribeVehiclePositions();
                mapView.refreshView();
            }

            CrewListManager.getInstance().resetCrewFilterKey();
            startOrderSearch();
            subscribeVehiclePositions();
            loadOrderData();
            updateAddressPin();
        }

        updatePinView();
        updatePinContainerVisibility();

        // Once a departure address exists, the map's bottom padding stays blocked, just as it is
        // after a pause.
        if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            bottomPaddingBlocked = true;
        }

        restartToInitial();
        updateCostVisibility();

        // && binds tighter than ||. Location handling runs only when no compare link is pending
        // and either the crew time is visible, or there is no pre-order address and no crew info
        // is visible.
        boolean skipLocationHandling = PromoCodeController.getInstance().isCompareLinkReady()
                || !(OrderFacade.getInstance().isCrewTimeVisible()
                || !OrderFacade.getInstance().hasPreOrderAddress()
                && !OrderFacade.getInstance().isCrewInfoVisible());

        if (!skipLocationHandling) {
            LocationStore locationStore = LocationStore.getInstance();

            // In night mode or AllaLin vector mode with crew time visible, the selected city's
            // centre is used instead of the device location. Tracking is switched off so it does
            // not move the map away again.
            if (OrderFacade.getInstance().isCrewTimeVisible() && (isNightMode || isAllaLinVector())) {
                CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();
                CityInfo.CityCircle cityCircle;

                if (cityInfo != null && (cityCircle = cityInfo.getCityCircle()) != null && cityCircle.centerExists()) {
                    MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                    cityCenterApplied = true;
                    locationStore.setTrackingEnabled(false);
                    scheduleGeocodeAt(position);
                    OrderFacade.getInstance().clearAllOrderCache();
                    // This early return skips the rest of onResume: periodic updates, the crew
                    // screen, preliminary cost, payment flag reset, map padding, the route bus
                    // request and the background order load.
                    return;
                }
            }

            // Covers the case where location is blocked, a permission is missing, or the first
            // load has already run. The else branch handles the first load with the device
            // position.
            if (LocationStore.getInstance().isActive() || !hasAllLocationPermissions() || initialLoadStarted) {
                ErrorLogger.getInstance().info(this.getClass(), "Initial_load", "coords exists");

                if (LocationStore.getInstance().isActive()) {
                    if (isNightMode || isAllaLinVector()) {
                        CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();
                        CityInfo.CityCircle cityCircle;

                        if (cityInfo != null && (cityCircle = cityInfo.getCityCircle()) != null && cityCircle.centerExists()) {
                            MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                            cityCenterApplied = true;
                            locationStore.setTrackingEnabled(false);
                            scheduleGeocodeAt(position);
                        }
                    }
                } else if (locationStore.isTrackingEnabled()) {
                    Location l = locationStore.getLocation();
                    if (l != null) {
                        MapGeoPosition position = new MapGeoPosition(l.getLatitude(), l.getLongitude());
                        if (isNightMode || isAllaLinVector()) {
                            cityCenterApplied = true;
                            locationStore.setTrackingEnabled(false);
                            scheduleGeocodeAt(position);
                        }
                    } else {
                        centerOnCity();
                    }
                } else {
                    centerOnCity();
                }
            } else {
                // The flag is set first, so every later resume takes the branch above rather than
                // moving to the current position again.
                initialLoadStarted = true;
                moveToCurrentPosition();
                onMyLocationRequested();

                if (gpsStateReceiver != null && gpsStateReceiver.getGpsEnabled() && mainMenu != null) {
                    mainMenu.postDraggingState(true);
                }
            }
        }

        startPeriodicUpdate();
        openCrewScreen();

        // The preliminary cost loads only for a user with a stored phone, and only while no
        // address subscription is active.
        if (addressSubscription == null && AuthManager.getInstance().hasStoredPhone()) {
            loadPreliminaryCostForOrder(0L);
        }

        hideKeyboard(contentLayout);
        currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        PaymentManager p = PaymentManager.getInstance();
        // Either card flag triggers a menu scroll reset, and both flags are then cleared so the
        // reset happens once.
        if (mainMenu != null && (p.isCardPaymentFlag() || p.isCardFlag())) {
            mainMenu.resetScroll();
            p.setCardPaymentFlag(false);
            p.setCardFlag(false);
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (lastRouteInfo != null) {
            // draraRexSwitch is used without a null check, so setupDraraRexSwitch must have run
            // in onCreate.
            draraRexSwitch.requestBusSelection();
        }

        if (mapView != null) mapView.refreshView();
        if (mainMenu != null) {
            mainMenu.refreshDisplay();
            mainMenu.showAlert();
            mainMenu.observeLayoutSizes();
        }

        updateBonusesPanel();
        loadClientData();
    }

    @Override
    public void onStart() {
        super.onStart();

        subscribeToMapMoves();
        scheduleMapCentering();

        if (hasAllLocationPermissions()) subscribeVehiclePositions();

        loadLastHistoryAddress();
        updateCrewSwitch();
        registerLayoutListener();
        registerGpsStateReceiver();
        setupMainViews();

        if (mapView != null) {
            mapView.clearOverlays2();
            mapView.subscribeAddressSearch();
        }

        // The secondary panel shows only when orders can be shown, no crew types are available,
        // multi-stop is off and no type can be selected automatically. In every other case it is
        // hidden.
        if (canShowOrders()
                && !DraraRexManager.getInstance().hasAvailableDraraRex()
                && !JaldaToRepository.getInstance().isMultiStopEnabled()
                && !DraraRexManager.getInstance().isAutoSelectable()) {
            secondaryPanel.setVisibility(View.VISIBLE);
        } else {
            secondaryPanel.setVisibility(View.GONE);
        }

        // News opens only when there are action items, the media cache has expired as of now, and
        // a phone is stored.
        if (NewsManager.getInstance().hasActionItems()
                && MediaCache.getInstance().isCacheExpired(new Date())
                && AuthManager.getInstance().hasStoredPhone()) {
            NewsActivity.start(this, true,
                    1,
                    -1, true);
        }

        trackMainScreenMode();
        requestReferralCode();

        if (mainMenu != null) {
            CrewType t = DraraRexManager.getInstance().getCurrentCrewType();
            boolean isSimple = ApplicationProvider.getInstance().isSimpleOrdersOnly();
            boolean isPrivate = ApplicationProvider.getInstance().isPrivateMode();
            boolean isRouteOnly = ApplicationProvider.getInstance().isRouteOnly();
            boolean isSpecial = ApplicationProvider.getInstance().isSpecialMode();
            boolean canRoute = ApplicationProvider.getInstance().canUseRouteTransport();

            // The modes are checked in priority order: simple-only, then private, then route-only,
            // then special with route transport. Without a stored phone, multi-stop follows the
            // current crew type, and it is left untouched when that type is null.
            if (AuthManager.getInstance().hasStoredPhone()) {
                if (isSimple) {
                    JaldaToRepository.getInstance().setMultiStop(false);
                } else if (isPrivate) {
                    JaldaToRepository.getInstance().setMultiStop(true);
                } else if (isRouteOnly) {
                    RoutesState.getInstance().setEnabled(true);
                    DraraRexManager.getInstance().setCrewTypeSelected(true);

                    if (mainMenu != null) {
                        mainMenu.setDisplayingType(OrderScreen.BUS_SELECTED);
                        mainMenu.updateCrewAvailability();
                        mainMenu.refreshDisplay();
                    }

                    if (mapView != null) {
                        mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
                    }

                    updateBonusesPanel();
                    JaldaToRepository.getInstance().setPassengers(0);
                    JaldaToRepository.getInstance().setCrewInfo(null);
                    initScreenState();
                } else if (isSpecial && canRoute) {
                    JaldaToRepository.getInstance().setMultiStop(true);
                }
            } else if (t != null) {
                JaldaToRepository.getInstance().setMultiStop(t.isJaldaTo());
            }

            if (JaldaToRepository.getInstance().canCreateBundle()) {
                mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.SPECIAL);
            } else {
                mainMenu.setCrewGroupDetailInfoPagerWorkMode(CrewGroupDetailInfoPagerView.WorkMode.USUAL);
            }

            // A stale bus screen is dropped when routes are off and the current type is neither a
            // bus nor special transport.
            if (mainMenu.getDisplayingType() == OrderScreen.BUS_SELECTED
                    && !RoutesState.getInstance().isEnabled()
                    && t != null
                    && !t.isBusType()
                    && !t.isJaldaTo()) {
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }

            mainMenu.refreshMainView();
        }

        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            // pinView is used without a null check here.
            pinView.hide(false);
        }

        if (mapView != null && !RoutesState.getInstance().isEnabled()) {
            if (isOrderPanelVisible()) {
                mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            } else if (isCrewsPanelVisible()) {
                mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
            }

            if (!OrderFacade.getInstance().isOrderRefreshable()) {
                mapView.allowUpdates();
            }

            mapView.refreshView();
        }

        subscribeToSettings();
    }

    @Override
    public void onStateChanged(boolean state) {
        // Acts only when the reported state differs from the receiver's current value. The shadow
        // is shown while GPS is off.
        if (gpsStateReceiver != null && state != gpsStateReceiver.getGpsEnabled()) {
            setShadowVisible(!state);
            updateTopIcons(state);
        }

        // Dragging state is turned off only when GPS goes off and location is not blocked by other
        // means.
        if (!state && !LocationStore.getInstance().isActive() && mainMenu != null) {
            mainMenu.postDraggingState(false);
        }
    }

    @Override
    public void onStop() {
        unregisterGpsReceiver();

        if (mapView != null) {
            mapView.cancelCityTask();
            mapView.refreshMarkers2();
            mapView.updateMapView();
        }

        if (cityLocationSubscription != null && !cityLocationSubscription.isDisposed()) {
            cityLocationSubscription.dispose();
            cityLocationSubscription = null;
        }

        super.onStop();
    }

    public final void refreshPinView3() {
        pinView.showAlert();
    }

    public final void handleError(Throwable t) {
        // A blocked account continues to onMapReady instead of showing the promo error. Every
        // error is logged either way.
        if (t instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            showPromoCodeError();
        }

        ErrorLogger.getInstance().logException(t);
    }

    public final void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    public final void handlePromoOrReferral(String flag) {
        // Null, empty or unknown flags do nothing.
        if (flag == null || flag.isEmpty()) return;

        if (flag.equals("referral")) {
            AnalyticsManager.getInstance().syncFlags();
        } else if (flag.equals("promo")) {
            AnalyticsManager.getInstance().syncRemoteSettings();
        }
    }

    public final void showPromoCodeError() {
        Snackbar.make(contentLayout, R.string.code_applied_failure_msg, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onRefresh2() {
        updateBonusesPanel();
        updateCrewSwitch();
        refreshOrderState();
    }

    @Override
    public void onCrewApplied() {
        if (pinView != null) {
            if (AuthManager.getInstance().hasStoredPhone()) {
                pinView.updatePin(!AuthManager.getInstance().hasStoredPhone());
            }
        }

        if (mainMenu != null) {
            mainMenu.refreshMainView();
            mainMenu.refreshCrewsAndTypes();
        }

        if (mapView != null) {
            DraraRexManager.getInstance().setCrewTypeSelected(true);
            mapView.refreshView();
            if (RoutesState.getInstance().isEnabled()) {
                mapView.setTouchedByUser(false);
            }
        }

        CrewType selected = DraraRexManager.getInstance().getCurrentCrewType();
        CrewType crewType2 = DraraRexManager.getInstance().getLastSelectedCrewType();
        // Must be read before setLastSelectedCrewType below overwrites the last selected type.
        boolean prevDelivery = crewType2 != null && crewType2.isDeliveryType();
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (selected != null && (selected.isDeliveryType() || selected.isPartnerType())) {
            if (pinView != null) {
                // crewTypeSwitched is read here before it is cleared below. A switch to delivery or
                // partner from a non-delivery type goes back to departure selection.
                if (crewTypeSwitched && !prevDelivery) {
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, this::resetToDepartureSelection2);
                } else {
                    ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, () -> handleCrewType(selected));
                }
            }

            if (bottomPanel != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            }

            orderFacade.clearUncreatedTrack();
            if (mapView != null) mapView.refreshView();
        }

        crewTypeSwitched = false;
        // Bus types start the order search and hide the bonuses button. All other types cancel
        // pending requests and show the button only when a bonus is available.
        if (selected != null && selected.isBusType()) {
            startOrderSearch();
            ScreenSwitchAnimations.setVisibilityAnimated(bonusesButton, false, null);
        } else {
            cancelPendingRequests();
            ScreenSwitchAnimations.setVisibilityAnimated(bonusesButton, isBonusAvailable(), null);
        }

        if (isJaldaToOrder()) {
            disposeReferralRequest();
            cancelPendingRequests();
            updateBadgeState();
        }

        if (mapView != null) mapView.refreshView();

        // Old-flow multi-stop always hides the route view, clears the track and resets any auction
        // price to 0.0.
        if (JaldaToRepository.getInstance().isMultiStopEnabled()
                && !JaldaToRepository.getInstance().isNewFlowEnabled()) {
            ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
            orderFacade.clearUncreatedTrack();

            if (pinView != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, this::resetToDepartureSelection2);
            }

            if (bottomPanel != null) {
                ScreenSwitchAnimations.setVisibilityAnimated(bottomPanel, true, null);
            }

            cancelPendingRequests();
            disposeReferralRequest();
            if (mapView != null) mapView.refreshView();

            PaymentManager.getInstance().setAuctionFlag(false);
            PaymentManager.getInstance().setAuctionCost(0.0);
            if (mainMenu != null) mainMenu.refreshOrder();
        } else {
            // Delivery and partner types never show the route view. Regular types show it only
            // when an order can be created and no bonus auction, multi-stop or auction applies.
            if (selected != null && (selected.isDeliveryType() || selected.isPartnerType())) {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
            } else if (canCreateOrder()
                    && !isBonusAuctionApplicable()
                    && !JaldaToRepository.getInstance().isMultiStopEnabled()
                    && !isAuctionAvailable()
                    && selected != null
                    && !selected.isBusType()
                    && !selected.isJaldaTo()) {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, true, null);
            } else if (isJaldaToMode()) {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, true, null);
            } else {
                ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
            }

            if (!isJaldaToOrder()) {
                cancelPendingRequests();
                disposeReferralRequest();
                clearSelectedCrew2();
                updateBadgeState();
            }

            // The auction flag and cost are reset when no type is selected or the selected type
            // cannot use auction orders.
            if (selected == null || !selected.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuctionFlag(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
                if (mainMenu != null) mainMenu.refreshOrder();
            }
        }

        updateCrewSwitch();
        currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        if (mainMenu != null && mainMenu.isBottomViewVisible()) {
            refreshMainMenu();
        }

        if (draraRexSwitch != null && selected != null && !selected.isBusType()
                && draraRexSwitch.getVisibility() == View.VISIBLE) {
            updateCrewSwitch();
        }

        DraraRexManager.getInstance().setLastSelectedCrewType(selected);

        showPreOrderDepartureDialog(() -> showPreOrderTime(), () -> setDepartureNow(orderFacade));

        // Vehicle sharing orders keep only the first address
        if (selected != null && selected.isDralaRix()) {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order != null) {
                List<AddressBeforeCreating> addr = order.getAddresses();
                // Lists of zero or one address are left unchanged. For example, three addresses
                // are cut to the first one.
                if (addr != null && addr.size() > 1) {
                    order.setAddresses(addr.subList(0, 1));
                    OrderFacade.getInstance().setUncreatedOrder(order);
                }
            }
            AnalyticsManager.getInstance().logEventWithBundle("on_sharing_crewgroup_select", new Bundle());
            AnalyticsManager.getInstance().logRegistration();
        }
    }

    @Override
    public boolean isBackHandled() {
        // Both fine and coarse location are required. If either is missing, the result is false.
        boolean hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return hasFine && hasCoarse;
    }

    private static final double PIN_ZOOM = 16.0;

    /**
     * Mobile: Reset the promo state when the client has no referral code but a stored code exists
     */
    public final void syncReferralCode() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            String w = PromoCodeController.getInstance().getStoredStringW();
            String refCodeFromUsers = client.getRefCodeFromUsers();

            // The promo state is reset only when the client has no referral code of its own but a
            // stored code exists. Without a current client nothing happens.
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty())
                    && w != null && !w.isEmpty()) {
                PromoCodeController.getInstance().resetState();
            }
        }
    }

    /**
     * Mobile: Create special transport requirement with work duration
     */
    public final PollItem buildWorkDurationItem(int hours) {
        Requirement req = new Requirement();
        String durationStr = getResources().getString(R.string.special_transport_request_work_duration);
        req.setName(durationStr);

        Requirement.Value val = new Requirement.Value();
        val.setValueType(Requirement.ValueType.NUM);
        val.setCurrentValue(hours);
        // The duration is a whole number of hours, with step 1 and minimum 0.
        val.setTypeNumFracLen(0);
        val.setTypeNumIncrement(1);
        val.setTypeNumMinValue(0);

        req.setValue(val);
        return new PollItem(null, req, PollItem.ItemType.ATTRIBUTE_NUM);
    }

    /**
     * Mobile: Handle preliminary cost info
     */
    public final void handlePreliminaryInfo(OrderPreliminaryInfo info) {
        // The cost the form shows is the one the order checks compare against (as loadPreliminaryInfo2 keeps it).
        savedCost = getPreliminaryCost();
        if (mainMenu != null) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshCost();
        }

    }

    /**
     * Mobile: Reset pin view after pin interaction
     */
    public final void resetPinAfterMove() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();
        // Dropping these references makes the auto-close step unreachable once the pin has been
        // reset.
        autoCloseHandler = null;
        autoCloseRunnable = null;
    }

    /**
     * Mobile: Move map to position, selecting the departure address
     */
    public final void moveMapToPosition2(MapGeoPosition position) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnPosition(position, false);
        }
    }

    /**
     * Mobile: Open bonus selection screen
     */
    public final void openBonusScreen(View v) {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.BONUS_SELECT);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.setOpenedFromMainScreenButton(true);
            mainMenu.showAlert();
            AnalyticsManager.getInstance().logEventWithBundle("on_open_bonus_main", new Bundle());
            AnalyticsManager.getInstance().logOrderScreen();
        }
    }

    /**
     * Mobile: Log analytics event for create order button click
     */
    public final void trackCreateOrderClick() {
        AnalyticsManager.getInstance()
                .logEventWithBundle("on_create_order_btn_click", new Bundle());
    }

    /**
     * Mobile: Show work in progress message
     */
    public final void showWorkInProgress() {
        loadingTitleText.setLines(1);
        loadingTitleText.setGravity(Gravity.START);
        loadingTitleText.setText(R.string.work_in_progress_title);
        loadingSubtitleText.setText(R.string.work_in_progress_msg);
        loadingContainer.setBackgroundResource(R.color.funds_filling_shadow_color);
        loadingContainer.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingTitleText.setVisibility(View.VISIBLE);
        loadingSubtitleText.setVisibility(View.VISIBLE);
    }

    /**
     * Mobile: Handle city change
     */
    @Override
    public void onCityChanged(CityInfo city) {
        // A repeated report for the same city returns before any state change, so no deferred
        // update is scheduled.
        if (isSameCity(city)) return;

        // The selected crew type is read before the sorted lists are cleared, so it can later be
        // checked against the reloaded list.
        CrewType selectedCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        // Cities are only switched outside destination mode and when isCityChangeNeeded agrees.
        // Otherwise only the pin is refreshed and currentCity is stored.
        if (!isDestinationMode() && isCityChangeNeeded(city)) {
            CityInfo matchedCity = findMatchingCity(city);
            DraraRexManager.getInstance().clearSortedLists();
            CityInfo visibleCity = findVisibleCity(matchedCity);

            if (visibleCity == null) {
                if (isCityNotInList(matchedCity)) {
                    if (!isDestinationMode()) {
                        // Outside coverage the pin gets point 4, inside it gets point 0. The same
                        // rule is repeated in all three branches of this method, so any change
                        // must be made in every copy.
                        if (isUserOutsideCity()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.showAlert();
                            }
                        } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.showAlert();
                        }
                        }
                    }

                    if (mainMenu != null) {
                        mainMenu.showAlert();
                    }
                }
            } else {
                DraraRexManager.getInstance().clearSortedCaches();
                // An unknown city name asks the user through a dialog with the matched city. A
                // known name is saved directly.
                if (isCityNameUnknown(visibleCity.getName())) {
                    showCityChangeDialog(matchedCity);
                } else {
                    saveCityInfo(visibleCity);
                }

                if (mainMenu != null) {
                    mainMenu.showAlert();
                }

                if (!isDestinationMode()) {
                        if (isUserOutsideCity()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.showAlert();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(0);
                                pinView.showAlert();
                            }
                        }
                }
            }

        } else {
            if (!isDestinationMode()) {
                if (isUserOutsideCity()) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.showAlert();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.showAlert();
                    }
                }
            }
            // currentCity is only assigned in this branch. The switching branches leave it to
            // saveCityInfo or the dialog.
            currentCity = city;
        }

        ListDraraRex draraRex = DraraRexManager.getInstance().loadFilteredDraraRex();
        if (draraRex != null) {
            List<CrewType> types = draraRex.getDraraRex();

            // If the filtered list holds exactly one crew type and it is hidden, the types are
            // updated so the user is not left with only a hidden type.
            if (types != null && types.size() == 1) {
                CrewType singleType = types.get(0);
                if (singleType != null && singleType.isHidden()) {
                    DraraRexManager.getInstance().updateDraraRex();
                }
            }

            // Falls back to the first crew type only if the list is non-empty, multi-stop is off,
            // a type was selected before, and that type is missing from the new list. With no
            // prior selection, nothing is changed.
            if (!ArrayUtils.isNullOrEmpty(types) && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
                CrewType firstType = types.get(0);
                if (firstType != null && selectedCrewType != null && !types.contains(selectedCrewType)) {
                    DraraRexManager.getInstance().selectCrewType(firstType);
                }
            }
        }

        // Cancels any update still pending from an earlier city change, so a burst of changes ends
        // in a single applyCurrentCrewType call. Both fields are always set together below, so
        // checking both is enough.
        if (callbackHandler != null && deferredUpdate != null) {
            callbackHandler.removeCallbacks(deferredUpdate);
            callbackHandler = null;
            deferredUpdate = null;
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one.
        callbackHandler = new Handler();
        deferredUpdate = () -> applyCurrentCrewType();
        loadDraraRexData();
        // The crew types reload right away, while the crew type is applied 150 ms later through
        // the handler.
        callbackHandler.postDelayed(deferredUpdate, 150L);
    }

    /**
     * Mobile: Update visibility of route view
     */
    @Override
    public void updateRouteViewVisibility() {
        if (routeView != null && !isDestinationMode()) {
            routeView.setVisibility(isAnyOverlayShown() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Mobile: Handle map address selection
     */
    @Override
    public void onMapSearchSelected() {
        PointFocus focus = SavedAddressesProvider.getInstance().getState();
        OrderFacade order = OrderFacade.getInstance();

        if (focus != null) {
            switch (focus) {
                case DEPARTURE:
                    startDepartureSelection();
                    break;
                case ARRIVAL:
                    // A status code of -1 falls back to the last destination index. With 3
                    // destinations, -1 gives index 2, which equals count - 1, so
                    // setArrivalSelectionMode runs. An index of 0 or 1 calls startArrivalSelection
                    // instead.
                    int currentAddr = order.getCurrentStatusCode() != -1
                            ? order.getCurrentStatusCode()
                            : order.getUncreatedOrder().getDestinationAddressesCount() - 1;

                    if (currentAddr < order.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        startArrivalSelection();
                    } else {
                        setArrivalSelectionMode();
                    }
                default:
                    break;
            }
        }

        ScreenSwitchAnimations.setVisibilityAnimated(orderButton, true, null);

        if (mapView != null) {
            DraraRexManager.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MapDisplayMode.PRE_SCREEN_CREWS);
            mapView.refreshMarkers();
        }

        resetPanelState();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.hide(false);
            ScreenSwitchAnimations.setVisibilityAnimated(pinView, true, null);
        }

        ScreenSwitchAnimations.resetBottomMargin(bottomPanel);
        bottomPanel.setVisibility(View.VISIBLE);

        // The route view is hidden with animation once an order can be created and the view is
        // visible.
        if (canCreateOrder() && routeView.getVisibility() == View.VISIBLE) {
            ScreenSwitchAnimations.setVisibilityAnimated(routeView, false, null);
        }

    }

    /**
     * Mobile: Check if route transport is available
     */
    public final void checkRouteTransportAvailability() {
        // Without a stored phone, no availability check or fallback happens.
        if (!AuthManager.getInstance().hasStoredPhone()) return;

        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client == null || !client.canUseRouteTransport()) {
            onAutoSelected();
            showContentMessageRes(R.string.route_transport_load_error);
        }

        RoutesState state = RoutesState.getInstance();
        List stops = state.getStops();
        List trips = state.getTrips();

        // With no stops and no trips, simple orders are preferred. Special transport is chosen
        // only if the client may use it and it is currently available.
        if ((stops == null || stops.isEmpty()) && (trips == null || trips.isEmpty())) {
            if (client != null && client.canUseSimpleOrders()) {
                onAutoSelected();
                showContentMessageRes(R.string.route_transport_load_error);
            } else if (client != null && client.canUseJaldaTo()) {
                if (isJaldaToAvailable()) {
                    onSpecSelected();
                    showContentMessageRes(R.string.route_transport_load_error);
                }
            }
        }
    }

    /**
     * Mobile: Handle errors of the order request
     */
    public final void handleAuthError3(Throwable error) {
        setLoadingVisible(false);
        OrderFacade.getInstance().clearGuid();

        // Every error hides the loading state, clears the order guid and is logged. A blocked
        // account returns to onMapReady, and all other errors clear the create state.
        boolean isBlocked = error instanceof AuthCooldownHelper.AccountBlockedException;

        if (isBlocked) {
            onMapReady();
        } else if (error instanceof PreliminaryCostCalculator.PreliminaryCostException) {
            showOrderCostChangedDialog(new MainActivityListener(this));
        } else if (error instanceof AuthCooldownHelper.PhoneBlockedException) {
            showBlackListDialog();
        }

        if (isBlocked) {
            onMapReady();
        } else {
            showProgressDialog(false, null);
        }

        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Mobile: Show the hidden pin again once the touch has moved far enough
     */
    public final void onPinTouchDown(MotionEvent event) {
        if (pinView != null && pinView.isContentHidden()) {
            onMenuLayoutChanged();
            // Distance is measured per axis from touchDownX/touchDownY, not as a straight line. A
            // move of 40 by 40 px stays under the 50 threshold even though the diagonal is about
            // 57.
            float dx = Math.abs(event.getX() - touchDownX);
            float dy = Math.abs(event.getY() - touchDownY);

            if (dx > maxSheetHeight || dy > maxSheetHeight) {
                pinView.showContent(this::resetPinAfterMove);
            }
        }
    }

    /**
     * Mobile: Move map to position and stop the menu dragging state
     */
    public final void moveMapAndCollapse(MapGeoPosition position) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            mapView.centerOnPosition(position, false);
        }

        if (mainMenu != null) {
            mainMenu.postDraggingState(false);
        }
    }

    /**
     * Mobile: Update bonus state based on selection
     */
    public final void updateBonusState(PaymentManager payment, boolean hasSelected) {
        // Deselecting also clears the SBP flag, while selecting leaves it as it was.
        if (hasSelected) {
            payment.setBonusApplied(true);
            applyMaxBonus();
        } else {
            payment.setSbpFlag(false);
            payment.setBonusApplied(false);
            resetBonusUsage();
        }
    }

    /**
     * Mobile: Track pre-screen open event
     */
    public final void trackPreScreenOpen() {
        boolean isRouteTransport = OrderFacade.getInstance().isSaveRouteEnabled();
        if (isRouteTransport) {
            AnalyticsManager.getInstance()
                    .logEventWithBundle("on_pre_screen_open", new Bundle());
        }
    }

    /**
     * Mobile: Set container visibility with animation unless animation is blocked
     */
    public final void setShadowVisible(boolean isVisible) {
        if (!isAnimationBlocked) {
            ScreenSwitchAnimations.setVisibilityAnimated(noGpsContainer, isVisible, null);
        }
    }

    /**
     * Mobile: Check if address is allowed based on zoom level
     */
    @Override
    public boolean isAddressAllowed() {
        // Returns false when there is no map. The zoom is rounded to zero decimals before the
        // comparison with PIN_ZOOM.
        return mapView != null && NumberUtils2.round(mapView.getCurrentMapZoom(), 0) >= PIN_ZOOM;
    }

    /**
     * Mobile: Toggle route state and screen
     */
    public final boolean toggleOrderRoute(int currentStopIndex) {
        // Reaching the minimum stop count resets the screen and marks routes as loading. The
        // return value is the opposite: true while more stops remain.
        boolean isLast = currentStopIndex == RoutesState.getInstance().minimumCount();
        if (isLast) {
            initScreenState();
        }

        RoutesState.getInstance().setLoading(isLast);
        return !isLast;
    }

    /**
     * Mobile: Check registration and handle login
     */
    public final boolean checkAuthAndLogin(Boolean isFirstAuth) {
        boolean hasStoredPhone = AuthManager.getInstance().hasStoredPhone();

        // For a registered client, the auth screen opens when there is no stored phone or the
        // client is already authorized. True is returned only for a stored phone without
        // authorization. An unregistered client just reports whether a phone is stored.
        if (isRegisteredUser()) {
            boolean isAuthorized = AuthManager.getInstance().isAuthorized();
            if (!hasStoredPhone || isAuthorized) {
                AuthActivity.startWithBackToUserInfo(this, true);
                setLoadingVisible(false);
            }
            return hasStoredPhone && !isAuthorized;
        }

        return hasStoredPhone;
    }

    public final void resetPinAfterTouchUp() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();

        autoCloseHandler = null;
        autoCloseRunnable = null;
    }

    /**
     * Mobile: Lock zoom animation
     */
    public final void lockZoomAnimation() {
        if (mapView != null) {
            mapView.setLockZoomAnimation(true);
        }
    }

    public final void loadDraraRexData() {
        // A non-null clockSubscription means a load has already been started, so a second call
        // does nothing. Nothing is loaded without a stored phone.
        if (!AuthManager.getInstance().hasStoredPhone() || clockSubscription != null) return;

        boolean isJaldaTo = JaldaToRepository.getInstance().canCreateBundle();
        boolean shouldShowCrews = isJaldaTo || canCreateOrder();
        // The bundle type is only requested when crews are shown. Otherwise 0 is passed.
        int bundleType = shouldShowCrews
                ? JaldaToRepository.getInstance().getBundleType()
                : 0;

        Disposable subscription = clockSubscription = CrewListManager.getInstance().loadCrewsPaged(shouldShowCrews, bundleType)
                .retryWhen(crews -> withTimeout(crews))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        crew -> invokeOnCrewsLoaded(this, (List) crew),
                        error -> logRequestError(error)
                );

        // Registered in disposedOnDestroy so the subscription is disposed together with the other
        // requests of this screen.
        disposedOnDestroy.add(subscription);
    }

    public final void showRouteTransportLoading() {
        loadingTitleText.setLines(2);
        loadingTitleText.setGravity(Gravity.CENTER);
        loadingTitleText.setText(R.string.route_transport_load_msg);
        loadingSubtitleText.setText(null);
        loadingContainer.setBackgroundResource(R.color.route_transport_shadow_color);
        loadingContainer.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingTitleText.setVisibility(View.VISIBLE);
        loadingSubtitleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMainScreenShown() {
        // When the order is refreshable and the pin is visible, its content is hidden first and
        // updatePinView runs as the completion callback. Otherwise it runs at once.
        boolean isRefreshable = OrderFacade.getInstance().isOrderRefreshable();
        if (isRefreshable) {
            if (pinView != null && !pinView.isContentHidden()) {
                onMarkersDisplayTypeChanged(MapDisplayMode.MAIN_SCREEN_CREWS);
                pinView.setPoint(0);
                pinView.hideContent(true, this::updatePinView);
            }
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
            }
        } else {
            updatePinView();
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        observeOrderStatus();
    }

    @Override
    public void setStopEditedFlag(boolean isEdited) {
        if (mapView != null) mapView.setStopEditedNow(isEdited);
    }

    public final void clearSelectedCrew2() {
        // Crews are cleared only in crew mode 1. Animations are cancelled first, and the crew type
        // is then marked selected.
        if (CrewListManager.getInstance().getCrewMode() == 1) {
            if (mapView != null) {
                mapView.cancelAnimations();
            }
            CrewListManager.getInstance().clearCrews();
            DraraRexManager.getInstance().setCrewTypeSelected(true);
        }
    }

    public final void resetMapTouchState() {
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
    }

    public final void hideVisiblePanels(boolean animated) {
        if (secondaryPanel == null) {
            return;
        }
        if (animated) {
            ScreenSwitchAnimations.setVisibilityAnimated(secondaryPanel, false, null);
        } else {
            secondaryPanel.setVisibility(View.GONE);
        }
    }

    public final void resetPanelState() {
        hideVisiblePanels(false);
    }

    public final void onPinTouchEnd(MotionEvent event) {
        if (pinView != null && pinView.isContentHidden()) {
            onMenuLayoutChanged();
            // Same per-axis threshold as onPinTouchDown, but on release the reset goes through
            // resetPinAfterTouchUp.
            float dx2 = Math.abs(event.getX() - touchDownX);
            float dy2 = Math.abs(event.getY() - touchDownY);

            if (dx2 > maxSheetHeight || dy2 > maxSheetHeight) {
                pinView.showContent(this::resetPinAfterTouchUp);
            }
        }
    }

    public final void refreshPin() {
        pinView.showAlert();
    }

    public final void trackMainScreenMode() {
        boolean isFastMode = OrderFacade.getInstance().isCrewSharingOn();
        Bundle bundle = new Bundle();
        bundle.putString("mode", isFastMode ? "fast" : "full");
        AnalyticsManager.getInstance().logEventWithBundle("main_screen_mode", bundle);
    }

    /**
     * Mobile: Show stops and buses on map
     */
    public void showStopsAndBuses() {
        if (mainMenu != null) {
            // The crews view is refreshed 100 ms later through the menu's message queue. Markers
            // switch to stops and buses at once.
            mainMenu.postDelayed(this::refreshCrewsView, 100L);
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapDisplayMode.STOPS_BUSES_ADDRESSES);
            mapView.allowUpdates();
            mapView.refreshMarkers();
        }
    }

    /**
     * Mobile: Handle bonus dialog close event
     */
    @Override
    public void onOptionsClosed() {
        // The order button stays disabled until the address check reports its result.
        mainMenu.setOrderButtonEnabled(false);
        checkOrderAddresses(isValid -> mainMenu.setOrderButtonEnabled(isValid));
    }

    public final void disposeLoadSubscription() {
        // The reference is nulled after disposing, so repeated calls do nothing.
        if (arrivalDisposable != null) {
            arrivalDisposable.dispose();
            arrivalDisposable = null;
        }
    }

    public final void updateShortcuts(List<ShortcutInfo> dynamicShortcuts, ShortcutManager shortcutManager, List<HistoryAddress> addresses) {
        // With no addresses, all dynamic shortcuts are removed and dynamicShortcuts is left
        // untouched.
        if (addresses == null || addresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        List<HistoryAddress> filtered =
                SavedAddressesProvider.getInstance().filterBySubtitle(addresses, selectedCity);

        // The caller's list is changed in place: it is replaced by the entries filtered for the
        // selected city, then sorted.
        addresses.clear();
        addresses.addAll(filtered);
        Collections.sort(addresses, new HistoryAddress.AddressComparator());

        for (HistoryAddress address : addresses) {
            String name = address.getName();
            // At most 5 shortcuts are built, counting any already present in dynamicShortcuts.
            // Addresses with a null or empty name are skipped.
            if (name != null && !name.isEmpty() &&
                    dynamicShortcuts.size() < 5) {
                // The address id becomes the shortcut id through string concatenation.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "" + address.getId())
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(createOrderIntent(address.getId()))
                        .build();

                dynamicShortcuts.add(shortcut);
            }
        }

        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(dynamicShortcuts);
    }

    public final void retryPendingLoad() {
        boolean orderRefreshable = OrderFacade.getInstance().isOrderRefreshable();
        // The pending flag is cleared before the relayout, so one pending retry leads to only one
        // updateMapLayout call.
        if (orderRefreshable || isRetryPending) {
            isRetryPending = false;
            onMenuLayoutChanged();
        }
    }

    public final void handleAddressBeforeCreating(AddressBeforeCreating address) {
        boolean isRouteTransport = OrderFacade.getInstance().isSaveRouteEnabled();
        // This runs once: bottomPaddingBlocked is cleared as soon as the hidden pin is shown for
        // an address with coordinates.
        if (bottomPaddingBlocked && isRouteTransport && isCrewsPanelVisible()) {
            if (pinView != null && pinView.isContentHidden() && address != null && address.withCoordinates()) {
                bottomPaddingBlocked = false;
                pinView.showContent(this::refreshPin);
            }
        }
    }

    public final void requestGeoPositionForAddress(AddressBeforeCreating address, GeoCircle geoCircle) {
        // A search that is still running, held in addressDisposable, blocks new ones. The search
        // also requires coordinates, geocoding availability and a zoom level that passes
        // isAddressAllowed.
        boolean shouldRequest = addressDisposable == null
                && address != null
                && address.withCoordinates()
                && NewAddressManager.getInstance().isGeocodingAvailable()
                && isAddressAllowed();

        if (shouldRequest) {
            GeoPosition position = new GeoPosition(address.getLatitude(), address.getLongitude());
            // Without a geo circle, the search radius is 0.
            double radius = geoCircle != null ? geoCircle.getRadius() : 0.0d;

            Disposable disposable = GeocodingManager.getInstance()
                    .searchAddressesAsync(position, radius, true, true, false)
                    .map(results -> invokeFindAddressesNear(this, position, (ArrayList) results))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            results -> invokeOnAddressesLoaded(this, (List) results),
                            error -> recordError((Throwable) error)
                    );

            addressDisposable = disposable;
            disposedOnDestroy.add(disposable);
        }
    }

    public final void loadRouteRequirements() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Disposable disposable = ClientInfoManager.getInstance()
                .fetchClients()
                .flatMapCompletable(images -> Completable.fromAction(() -> paymentManager.getPaymentOptions().update()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> resetCrewAndPin(),
                        error -> invokeOnPaymentError(this, error)
                );

        disposedOnDestroy.add(disposable);
    }

    /**
     * Mobile: Dialog informing that special transport is unavailable
     */
    public void showSpTransUnavailableDialog() {
        // busMode is set before the dialog is built, so repeated calls cannot stack a second
        // dialog.
        if (!busMode) {
            busMode = true;
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.sp_trans_unavailable_msg)
                    .setButton0Res(R.string.sp_trans_unavailable_try_again_msg, this::refreshDetailInfo)
                    .setCancelable(false)
                    .setDismissListener(this::clearCrewSelectionPending)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    public boolean pendingFlag;

    @Override
    public void showNumberQuestionDialog(int pollItem) {
        NumberQuestionDialog dialog = new NumberQuestionDialog();
        // Zero is accepted as a minimum answer, so the index can be 0.
        dialog.setAllowZeroMin(true);
        dialog.setHolder(buildWorkDurationItem(pollItem));
        dialog.setListener(new NumberQuestionDialog.OnAnswerListener() {
            @Override
            public void onAnswer(PollItem item, Integer answer) {
                // Both null checks are needed: the menu may already be gone when the answer
                // arrives, and the item may carry no requirement or value.
                if (MainActivity.getMainMenu(MainActivity.this) != null && item != null) {
                    Requirement requirement = item.getRequirement();
                    if (requirement != null) {
                        Requirement.Value value = requirement.getValue();
                        if (value != null) {
                            // The cast truncates toward zero, so a number value of 2.7 selects tab
                            // index 2.
                            int number = (int) value.getNumberValue();
                            MainActivity.getMainMenu(MainActivity.this).setSelectedTabIndex(number);
                        }
                    }
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        dialog.setPosition(0);
        dialog.show(this.getSupportFragmentManager(), "NUMBER_QUESTION_DIALOG_TAG");
    }

    @Override
    public void loadPreliminaryInfo2() {

        // The previous cost is captured before the order button is disabled and the state check
        // starts.
        this.savedCost = getPreliminaryCost();

        // Отключаем кнопку заказа
        mainMenu.setOrderButtonEnabled(false);

        // Получаем ID выбранной карты оплаты
        String cardId = PaymentManager.getInstance().getSelectedCardIdValue();

        // Results go to applyPreliminaryInfo and failures to invokeOnPreliminaryCostError. The order
        // button stays disabled until one of them runs.
        Disposable disposable = OrderFacade.getInstance()
                .requestPreliminaryInfo(cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        preliminaryInfo -> applyPreliminaryInfo(preliminaryInfo),
                        throwable -> invokeOnPreliminaryCostError(this, throwable)
                );

        disposedOnDestroy.add(disposable);
    }

    public void preloadCacheableTiles() {
        Completable preloadTiles = OrdersHistoryManager.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.fromAction(CacheableTileProvider::clearCaches))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());

        Disposable tilesLoadDisposable = preloadTiles.subscribe(() -> noOp(), throwable -> ErrorLogger.getInstance().logError(throwable));

        disposedOnDestroy.add(tilesLoadDisposable);
    }

    public final void initRefreshHandler() {
        this.handler = new Handler();
        this.pinRunnable = this::resetPinAfterTouchUp;
    }

    public final void resetMainScreen() {
        onResumeSetup();
        resetPanelState();
    }

    public final void resetPinView3() {
        pinView.setGeocodeInProgress(false);
        pinView.showAlert();
        pinView.resetRequest();

        // Сброс состояния
        this.autoCloseHandler = null;
        this.autoCloseRunnable = null;
    }

    public final void applyGeoPosition(MapGeoPosition geoPosition, boolean chooseMode, Location currentLocation) {
        if (geoPosition != null) {
            mapView.setCanGeocodeFromCurrentPosition(chooseMode);
            mapView.centerOnPosition(geoPosition, true);  // центрируем карту на адресе
            if (currentLocation != null) {
                mapView.refreshMarkers(currentLocation);
            }
        }
    }

    public final void loadCrewsList() {
        // This starts only one crew load at a time. While crewsLoadSubscription holds a
        // subscription, later calls do nothing, even if crewsLoadEnabled is true.
        if (this.crewsLoadSubscription == null && crewsLoadEnabled) {
            boolean canCreateBundle = JaldaToRepository.getInstance().canCreateBundle();
            this.crewsLoadSubscription = CrewListManager.getInstance()
                    .loadCrewsSingle(canCreateBundle)
                    .retryWhen(crewList -> withTimeout((Flowable) crewList))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> invokeOnCrewsLoaded(this, (List) crews),
                            throwable -> logRequestError(throwable));
            disposedOnDestroy.add(crewsLoadSubscription);
        }
    }

    public final void removeMapView() {
        if (mapView != null) {
            // Once the map has been detached, a repeated call finds no ViewGroup parent and does
            // nothing.
            if (mapView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) mapView.getParent();
                parent.removeView(mapView);
            }
        }
    }

    public final void showCodeAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(super.contentLayout, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.code_applied_action_msg, view -> onPaymentOptionsClick(view));
        snackbar.show();
    }

    @Override
    public void onRefreshRequested() {
        finishWithResult();
    }

    @Override
    public void requestPreliminaryCost() {
        loadPreliminaryCost();
    }

    @Override
    public void setCrewTypeSelection(DraraRexSwitch.Selection type) {
        if (draraRexSwitch != null && type != null) {
            draraRexSwitch.setSelection(type);
            draraRexSwitch.updateButtonStates();
        }
    }

    public final void scheduleLocationRefresh() {
        Disposable geocoding = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearSelection, throwable -> logRequestError(throwable));
        disposedOnDestroy.add(geocoding);

        // Secondary requests are cancelled right away, about 1000 ms before clearSelection runs.
        GeocodingManager.getInstance().cancelSecondaryRequests();
    }

    public final void setupBonusesButton() {
        bonusesButton = findViewById(R.id.bonuses_button);

        ImageView bonusIcon = bonusesButton.findViewById(R.id.bonus_icon);
        bonusIcon.setImageDrawable(getBonusDrawable());

        TextView supTitle = bonusesButton.findViewById(R.id.bonuses_sup_title);

        // setFirstBaselineToTopHeight exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            supTitle.setFirstBaselineToTopHeight(0);
        }
        supTitle.setText(R.string.select_payment_options_bonus);

    }

    public final void schedulePinReset() {
        // The pin content is shown only while the pin is hidden. Its callback then clears the
        // auto-close handler and runnable.
        if (pinView != null && pinView.isContentHidden()) { // Только если маркер скрыт
            pinView.showContent(() -> resetPinView3());
        }
    }

    public final void finishPaymentFlow() {
        showJaldaToOptions();
        isPreScreenVisible = false;
    }

    public final Maybe buildPriorityObservable() {
        // A prior order takes its zone from the uncreated order. Otherwise the current time zone
        // is emitted as a single value.
        if (OrderFacade.getInstance().getUncreatedOrder().isPrior()) {
            return OrderTimeManager.getInstance().observeUncreatedOrderZone().toMaybe();
        }
        return Single.just(OrderTimeManager.getInstance().getTimeZone()).toMaybe();
    }

    public final void observeOrderStatus() {
        Observable working3 = requestRequiredPermissions().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable statusDisposable = working3.subscribe(result -> handlePermissionResult((Permission) result),
                throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
        disposedOnDestroy.add(statusDisposable);
    }

    public final void showCityChangeDialog(CityInfo cityInfo) {
        // The flag is set before the null checks, so a call with a null city, or with no selected
        // city, still blocks every later city dialog.
        if (cityDialogShown) return;
        cityDialogShown = true;

        CityInfo selectedGroupCity = VtmCityManager.getInstance().getSelectedCity();

        if (cityInfo == null || selectedGroupCity == null) return;

        new ObsavanBaseDialog.DialogBuilder(this).setTitleRes(R.string.dialog_alert_title).setMessage(getString(R.string.dialog_city_mismatch_message, selectedGroupCity.getName(), cityInfo.getName())).setButton0Res(android.R.string.yes, this::saveDraftOrder).setButton3Res(android.R.string.no, this::clearAddressRequest).setCancelable(false).build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    @Override
    public boolean validateEmailOrShowError() {
        // The method returns false and shows the NO_MAIL_ERROR dialog when there is no client
        // phone.
        if (!hasClientPhone()) {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showOrQueue(getSupportFragmentManager(), null, this);
            return false;
        }
        return true;
    }

    public final void setupBackToPreScreenButton() {
        secondaryPanel = findViewById(R.id.back_to_pre_screen_button);
        if (OrderFacade.getInstance().isSaveRouteEnabled()) {
            mainMenu.bindView(secondaryPanel);
            backToPreScreenButton.setOnClickListener(v -> onPreScreenClick(v));
            ImageView imageView = secondaryPanel.findViewById(R.id.back_to_pre_screen_image);
            imageView.setImageDrawable(getBackArrowDrawable());
        } else {
            secondaryPanel.setVisibility(View.GONE);
        }
    }

    public final void setupDraraRexSwitch() {
        draraRexSwitch = findViewById(R.id.crew_types_switch);
        draraRexSwitch.setListener(this);
    }

    public final void updateCrewFragment() {
        if (mainMenu != null) {
            mainMenu.observeLayoutSizes();
        }
    }

    public final void clearPaymentPending() {
        isPreScreenVisible = false;
    }

    public final void loadTimeZoneAndApply() {
        Maybe uiFetch = OrderTimeManager.getInstance().observeUncreatedOrderZone().toMaybe().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable tmpDisposable = uiFetch.subscribe(timeZone -> invokeOnTimeZoneLoaded(this, (ObsavanTimeZone) timeZone), throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
        this.disposedOnDestroy.add(tmpDisposable);
    }

    public final void refreshCurrentLocation() {
        if (permissionRequesting) {
            return;
        }
        // The method returns quietly while a location update is running or the permission is
        // missing. No prompt is shown.
        if (!hasLocationPermission()) {
            return;
        }
        if (isGpsEnabled()) {
            updateDepartureByLocation(null);
            if (mainMenu != null) {
                mainMenu.setLocationSearchActive(false);
            }
        } else {
            // Both GPS branches reset the departure from the location. Without GPS, the user is
            // additionally asked to enable it.
            updateDepartureByLocation(null);
            startLocationRequest(createGpsCallback(), true);
        }
    }

    public final void setupShowCrewsButton() {
        routeView = findViewById(R.id.show_available_crews_button);
        routeView.setEnabled(false);
        // INVISIBLE, not GONE, keeps the button's space in the layout while no overlay is shown.
        routeView.setVisibility(isAnyOverlayShown() ? View.VISIBLE : View.INVISIBLE);

        bottomTitleView = findViewById(R.id.crews_count);
        // A "0" placeholder appears only when an order can be created and no special-transport
        // bundle is possible.
        if (canCreateOrder() && !JaldaToRepository.getInstance().canCreateBundle()) {
            bottomTitleView.setText("0");
            bottomTitleView.setVisibility(View.VISIBLE);
        } else {
            bottomTitleView.setText(null);
            bottomTitleView.setVisibility(View.GONE);
        }

        View crewsClickable = findViewById(R.id.crews_clickable);
        crewsClickable.setOnClickListener(v -> onBonusesClick(v));

        ImageView imageView = findViewById(R.id.crews_img);
        imageView.setImageDrawable(getCrewsIcon());
    }

    public final void setupReferralCodeButton() {
        orderButton.setText(R.string.fragment_referral_code_checked_button);
        orderButton.setVisibility(View.GONE);
        orderButton.setOnClickListener(v -> onOrderButtonClick(v));
    }

    public final void applyReferralCode(PromoCodeController provider, String code, CodeResponse response) {
        // A kind of "unknown" leaves the current promo code untouched. Any other kind replaces it.
        if (!response.getKind().equals("unknown")) {
            // The old promo code is reset before the new one is set, so the two codes never
            // combine.
            provider.clearSelectedCode();
            provider.setSelectedCode(code);
            showCodeAppliedSnackbar();
            AnalyticsManager.getInstance().logEventWithBundle("on_open_link_referral_code", new Bundle());
            handlePromoOrReferral(response.getKind());
        }
    }

    public final void applyCurrentCrewType() {
        onCrewTypeChanged(DraraRexManager.getInstance().getCurrentCrewType());
    }

    public final void clearCrewSelectionPending() {
        isPreScreenVisible = false;
    }

    public final void observePermissions() {
        Observable permissions = requestRequiredPermissions().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Disposable permissionsDisposable = permissions.subscribe(result -> handlePermissionResult((Permission) result),
                throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
        disposedOnDestroy.add(permissionsDisposable);
    }

    public final void scheduleDelayedRefresh(long delay) {
        // Any pending refresh is cancelled before a new one is posted, so only the latest request
        // fires. For example, a call with 500 followed by a call with 200 gives a single
        // onDelayedRefresh, 200 ms after the second call.
        if (delayedRefreshHandler != null && delayedRefreshRunnable != null) {
            delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
        }
        delayedRefreshHandler = new Handler();
        delayedRefreshRunnable = this::refreshMainMenu;
        delayedRefreshHandler.postDelayed(delayedRefreshRunnable, delay);
    }

    @Override
    public void onResetRequested() {
        resetToDeparture();
    }

    @Override
    public void animateAdditionalGroup(MainMenuTabsAndButtonView tabsView) {
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Bus crew types, and a missing current crew type, skip the animation.
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            // The secondary panel is passed only when route saving is enabled. This matches
            // setupBackToPreScreenButton, which hides that panel otherwise.
            ViewAnimations.animateMenuOut(tabsView, bottomPanel, OrderFacade.getInstance().isSaveRouteEnabled() ? secondaryPanel : null,
                    ViewAnimations.computeOffset(ViewAnimations.measureHeight(tabsView.getAdditionalGroup()),
                            mainMenu.getCrewTypeViewHeight(), 0));
        }
    }

    @Override
    public OrdersHistoryActivity.FinishListener createOrdersCallback() {
        return this::refreshMainMenu;
    }

    public final void setupMainViews() {
        checkReferralStatus();
        // The pin is shown only when a departure address exists and the crews panel is visible.
        // Otherwise it is hidden without a callback.
        if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null && isCrewsPanelVisible()) {
            if (OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress() != null && isCrewsPanelVisible()) {
                pinView.showContent(null);
            }
        } else {
            pinView.hideContent(false, null);
        }
        if (!ViewCompat.isAttachedToWindow(mainMenu)) {
            setViewById(R.id.main_activity_view_container, mainMenu);
        }
        initOrdersButton();
        setupShowCrewsButton();
        updateCostVisibility();
        setupCurrentLocationButton();
        setupBackToPreScreenButton();
    }

    public final void registerGpsStateReceiver() {
        // The receiver object is created once and reused, but it is registered again on every
        // call.
        if (gpsStateReceiver == null) {
            gpsStateReceiver = new GpsStateChangeReceiver();
            gpsStateReceiver.setListener(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both branches mark the receiver as registered, so unregistering can rely on
            // gpsReceiverRegistered.
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), 2); // Use RECEIVER_EXPORTED
            gpsReceiverRegistered = true;
        } else {
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
            gpsReceiverRegistered = true;
        }
        // checkGpsEnabled runs on a new single-thread executor, off the main thread. Each call
        // creates another executor.
        ExecutorService gpsCheckExecutor = Executors.newSingleThreadExecutor();
        gpsCheckExecutor.execute(this::checkGpsEnabled);
        gpsCheckExecutor.shutdown();
    }

    public final void handlePromoCodeError(Throwable e) {
        // A blocked account goes to onMapReady instead of the promo error. The error is logged in
        // both cases.
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            showPromoCodeError();
        }
        ErrorLogger.getInstance().logError(e);
    }

    public final void onPinViewDismissed() {
        pinView.showAlert();
    }

    public final void refreshCrewsView() {
        mainMenu.updateDraraRex();
    }

    public final Single getPaymentCardsSource() {
        // When special transport is unavailable, an empty map is emitted, so downstream still gets
        // a result instead of nothing.
        if (JaldaToRepository.getInstance().isAvailableForCrew()) {
            return JaldaToRepository.getInstance().loadCarsOnlyAsync();
        }
        return Single.just(new HashMap<>());
    }

    public final void handleGooglePayResult(Intent resultData) {
        mainMenu.setOrderButtonEnabled(true);
        OrderFacade.getInstance().setPaidFlag(true);
        PaymentData paymentData = PaymentData.getFromIntent(resultData);
        String paymentToken = parsePaymentToken(paymentData);
        PaymentManager.getInstance().getPaymentOptions().setgPayCardInfo(parseCardInfo(paymentData));
        // The card info is stored before the token check, so it is updated even when this method
        // returns early. The order button is re-enabled and the paid flag is set on every result
        // as well, including a null or empty token.
        if (paymentData == null || TextUtils.isEmpty(paymentToken)) {
            return;
        }
        PaymentManager.getInstance().getPaymentOptions().setgPayToken(paymentToken);
        // The online flag is cleared and crew selection opens only when both the payment data and
        // a non-empty token are present.
        OrderFacade.getInstance().setOnlineFlag(false);
        showCrewSelection();
    }

    @Override
    public void onMainScreenReset() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapDisplayMode.MAIN_SCREEN_CREWS);
            mapView.redrawMarkers();
        }
    }

    @Override
    public void onMyLocationRequested() {
        Location location = LocationStore.getInstance().getLocation();
        // A fix lying exactly on 0.0 latitude or 0.0 longitude counts as no location. In that case
        // the method asks for permission instead of centering the map.
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            if (mapView != null) {
                MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                mapView.centerOnPosition(position, true);
            }
        } else if (!permissionRequesting) {
            requestSingleLocation(createPermissionCallback(), true);
        }
    }

    /** A fix that arrives after the permission prompt centres the map as the button asked. */
    public final LocationActivity.LocationConsumer createPermissionCallback() {
        return location -> onMyLocationRequested();
    }

    public final LocationActivity.LocationConsumer createGpsCallback() {
        return this::updateDepartureByLocation;
    }

    @Override
    public void onDialogDismissed() {
        if (mainMenu != null) {
            mainMenu.setOrderButtonEnabled(true);
        }
    }

    public final void setupCurrentLocationButton() {
        bottomPanel = findViewById(R.id.find_current_location_button);
        mainMenu.attachMapView(bottomPanel);
        bottomPanel.setVisibility(View.VISIBLE);
        currentLocationButton.setOnClickListener(v -> onCancelClick(v));
        // When no receiver exists yet, GPS counts as disabled for the top icons.
        boolean gpsEnabled = gpsStateReceiver != null && gpsStateReceiver.getGpsEnabled();
        updateTopIcons(gpsEnabled);
    }

    public final void schedulePinViewHide() {
        if (isCrewsPanelVisible() && OrderFacade.getInstance().isSaveRouteEnabled() && OrderFacade.getInstance().getDepartureAddress() != null) {
            pinView.showContent(this::onPinViewDismissed);
        }
    }

    public final void resetBusMode() {
        busMode = false;
    }

    public final void loadPreliminaryCostForOrder(long blank) {
        String paymentCards = PaymentManager.getInstance().getSelectedCardIdValue();
        // The subscription is kept in addressSubscription and is also added to disposedOnDestroy,
        // so clearing the composite disposes it too.
        Disposable preliminaryCostDisposable = addressSubscription = buildPaymentSource().toFlowable()
                .flatMap(addresses -> OrderFacade.getInstance().requestPreliminaryInfo(paymentCards).toFlowable())
                .retryWhen(crewList -> withTimeout((Flowable) crewList))
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> invokeOnPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) result), error -> invokeOnPreliminaryCostError(this, (Throwable) error));
        disposedOnDestroy.add(preliminaryCostDisposable);
    }

    public final void startGooglePayOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The helper message is read once before subscribing and reused for the transaction.
        String helperMessage = PaymentManager.getInstance().getPaymentHint(this);
        Disposable gpayDisposable = paymentManager.getPayTransactionObservable()
                .flatMap(gpayTransaction -> Single.fromCallable(() -> paymentManager.applyDeviceInfo(PaymentManager.getDeviceInfo(paymentManager.getSelectedCardIdValue()))))
                .flatMap(deviceInfo -> OrderFacade.getInstance().createOrder())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(orderForCreatingResponse -> handleOrderCreationError((OrderForCreatingResponse) orderForCreatingResponse))
                .flatMap(orderForCreatingResponse -> createOrderObservable(paymentManager, (OrderForCreatingResponse) orderForCreatingResponse))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentResult -> {
                    showProgressDialog(false, null);
                    // With the crew list on and no crew picked on the form, the client chooses the order's crew.
                    if (CrewListManager.getInstance().isShowCrewsEnabled() && OrderFacade.getInstance().getSelectedCrew() == null) {
                        onCrewSelectionStarted(true);
                    } else {
                        SelectCrewActivity.start(this, null);
                    }
                }, error -> {
                    showProgressDialog(false, null);
                    handlePaymentError((Throwable) error, null);
                });
        disposedOnDestroy.add(gpayDisposable);
    }

    @Override
    public void onOrderClicked() {
        runCrewSelectionCheck();
    }

    @Override
    public void onAddressClicked() {
        onMapSearchSelected();
    }

    @Override
    public void onBackClicked() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onAddressEvent(AddressEvent event, AddressBeforeCreating address) {
        // The map reports address events through onAddressChosen; nothing more to do here.
    }

    @Override
    public void onPositionChanged(MapGeoPosition position) {
        // The pin follows the camera through onCameraIdle; a bare position change needs no work.
    }

    @Override
    public void onPositionOutOfArea() {
        if (mainMenu != null) {
            mainMenu.showAlert();
        }
    }

    @Override
    public void onCancelled() {
        // The invoice dialog closes itself; the order form stays as it was.
    }

    @Override
    public void onRoadEventDialogDismissed() {
        // The road events poll picks up a created event on its next round.
    }

    @Override
    public void onRoadEventError(int message) {
        showMessageDialog(getString(message), true, false, null);
    }

    @Override
    public void onAccountBlocked() {
        showBlackListDialog();
    }
}
