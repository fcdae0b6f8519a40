/*
 * Gates app startup behind an optional PIN or fingerprint unlock, plays a random splash video,
 * loads city, VTM, client and order data, and then opens exactly one follow-up screen before
 * finishing. onCreate reads any departure address from the intent, builds the biometric callback
 * and prompt, binds views and calls routeStart, which shows the PIN view, the intro or the
 * content. completeStartupSetup, run once the user is through, starts the location check and
 * analytics. onInitialize runs a reactive load chain that ends in navigateAfterLoad, which either
 * routes straight from push data or calls startLoadPipeline. That pipeline waits on zipped
 * readiness subjects (config, location stage, analytics, video end) and hands a Boolean to
 * onStartupReady, which picks the destination from order counts and city state. Instance flags
 * such as navigationStarted, vtmResolved, phoneLoginPending and countdownStarted carry decisions
 * between these steps, so the order of calls matters.
 */
package com.zenrenix.obsavan.view.activities.load;

import app.order.OrderFacade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.analytics.AnalyticsManager;
import app.location.LocationStore;
import app.payment.PaymentManager;
import app.polls.PollStore;
import app.preferences.AppPreferences;
import app.promotion.PromoCodeController;
import app.push2.PushMessageHandler;
import app.routes.RoutesState;
import app.sharing.DralaRixOrderManager;
import app.orders2.OrderInfo;
import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import com.google.gson.Gson;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.ObsavanVideo;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.services.PaymentService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.ProfileImageWorkerService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.PushTokenStatusService;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.ui.achievement.AchievementActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.ui.guides.GuidesActivity;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.ui.polls.PollsActivity;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.BiometricUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.Util;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCityActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.activities.SelectVtmActivity;
import com.zenrenix.obsavan.view.activities.base.OrdersHistoryBaseActivity;

import company.cache.TaxiCompanyRepository;

import config.AuthManager;

import dialog.ObsavanBaseDialog;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import app.media.MediaCache;

import history.provider.OrdersHistoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import language.LanguageManager;

import listeners.PinListener;
import connection.NetworkErrorListener;

import logging.ErrorLogger;

import app.ordertime.OrderTimeManager;

import pin.PinInfoView;

import security.WrongAuthTokenException;

import jaldato.JaldaToRepository;

import exceptions.NoKeyException;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class InitialActivity extends OrdersHistoryBaseActivity implements PinListener, NetworkErrorListener {
    /**
     * Two-second fallback timer from startLoadTimer; it is cancelled when a location or departure
     * address ends the location stage first. Each dispose helper nulls its field, so a second call
     * does nothing.
     */
    public Disposable timerDisposable;
    public Disposable locationSubscription;
    public Disposable providerSubscription;
    public Disposable biometricSubscription;
    public Disposable autoLoginSubscription;
    public Disposable tileCacheSubscription;
    public Disposable loginSubscription;
    public Disposable videoHideSubscription;
    /**
     * Set by the first routeToNextScreen call and never reset here, so later calls return at once,
     * even when the first call started no screen.
     */
    public boolean navigationStarted;
    /**
     * Parsed from the DEPARTURE_STRING extra in onCreate. While it is non-null, navigateAfterLoad
     * skips the city and VTM pickers and onStartupReady applies it to the order.
     */
    public AddressBeforeCreating departureAddress;
    /**
     * Set to true by applyDepartureAddress or when a single VTM is chosen; otherwise
     * onStartupReady fills it from LocationStore.isCityResolved before the city-switch check.
     */
    public boolean vtmResolved;
    /**
     * True right after onPinConfirmed stores a new PIN and cleared by onPinEntered; routeStart
     * uses it to offer fingerprint enrollment, and onPositiveClicked uses it to skip PIN entry on
     * fingerprint devices.
     */
    public boolean phoneLoginPending;
    /**
     * Set when the user declines the intro in onNegativeClicked, which stops routeStart from
     * offering the fingerprint prompt again during this activity's life.
     */
    public boolean biometricSkipped;
    /**
     * Both biometric fields stay null when BiometricUtils reports no fingerprint. The callback
     * must exist before the prompt, because createBiometricPrompt passes it to the constructor.
     */
    public BiometricPrompt biometricPrompt;
    public BiometricPrompt.AuthenticationCallback biometricCallback;
    /**
     * Ensures onStartupReady starts AuthActivity at most once, even if the readiness pipeline
     * emits again.
     */
    public boolean authShown;
    /**
     * The startLoadPipeline subscription; onStartupReady disposes it on the first result, so only
     * one emission can route.
     */
    public Disposable orderLoadSubscription;
    /**
     * Written by checkVtmChanged inside the pipeline. When it is true and route transport is
     * allowed, trips, day types and stops are reloaded.
     */
    public boolean vtmChanged;
    /**
     * Set when the video countdown starts; it gates both showing the skip button and handling its
     * clicks.
     */
    public boolean countdownStarted;
    /**
     * Handed to AnalyticsManager.requestBillingState; it is the third input of both zipped
     * readiness observables.
     */
    public final BehaviorSubject analyticsReadySubject = BehaviorSubject.create();
    /**
     * Receives TRUE from finishInitialLoad once the location stage ends by fix, timer, disabled
     * GPS or a departure address.
     */
    public final BehaviorSubject loadFinishedSubject = BehaviorSubject.create();
    /**
     * Guards finishInitialLoad so the subject fires once, and keeps the exit-reason log lines from
     * being written after that.
     */
    public final AtomicBoolean initialLoadFinished = new AtomicBoolean(false);
    /**
     * Fed from biometricExecutor by the prompt callback; subscribeBiometricResults moves the
     * values to the main thread.
     */
    public final BehaviorSubject biometricResultSubject = BehaviorSubject.create();
    /**
     * Only observeLoadFlags waits on this subject, so the order pipeline cannot finish before the
     * video ends or is skipped; the skip-button zip does not include it.
     */
    public final BehaviorSubject videoEndSubject = BehaviorSubject.create();
    /**
     * Runs BiometricPrompt callbacks off the main thread. The cast in onDestroy holds because
     * newSingleThreadExecutor returns an ExecutorService.
     */
    public final Executor biometricExecutor = Executors.newSingleThreadExecutor();

    /**
     * Must run before setupSkipButton and playVideo, which use messageText, videoView and
     * videoContainer without null checks.
     */
    private void initViews() {
        backgroundImage = findViewById(R.id.splash_image);
        progressBar = findViewById(R.id.progress_bar);
        contentContainer = findViewById(R.id.container);
        topBar = findViewById(R.id.standard_top_bar);
        placeholderView = findViewById(R.id.white_flap);
        secondaryProgressBar = findViewById(R.id.load_progress);
        videoView = findViewById(R.id.video_view);
        videoContainer = findViewById(R.id.video_view_container);
        messageText = findViewById(R.id.video_close);
    }

    private void hideProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * Auto-unboxing means a null argument throws NullPointerException unless an earlier false
     * short-circuits; for example (false, null, true) returns false.
     */
    public static Boolean allTrue3(Boolean first, Boolean second, Boolean third) {
        return first && second && third;
    }

    public static Boolean allTrue4(Boolean first, Boolean second, Boolean third, Boolean fourth) {
        return first && second && third && fourth;
    }

    /**
     * The Boolean from the city step is ignored; the step always requests the VTM group with false
     * as its argument.
     */
    public static CompletableSource disableCityCompletable(Boolean result) {
        return VtmCityManager.getInstance().requestVtmGroup(false);
    }

    /**
     * Used as the error consumer of the video countdown timer.
     */
    public static void logStartupError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Relaunches this screen with no extras; tryAutoRoute uses it.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        context.startActivity(intent);
    }

    /**
     * Used as the error consumer of the skip-button subscription in startLoadPipeline.
     */
    public static void logStartupFailure(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * The map is copied into a HashMap so it can travel as a Serializable extra;
     * syncRemoteSettings reads it back under the same key. A null or empty map adds no extra.
     */
    public static void launchWithPushData(Context context, Map data) {
        Intent intent = new Intent(context, InitialActivity.class);
        if (data != null && !data.isEmpty()) {
            intent.putExtra("com.zenrenix.obsavan.push_extra", new HashMap(data));
        }
        context.startActivity(intent);
    }

    /**
     * Posted after the store intent is started. It starts the exit activity, sets result code 1
     * and closes this screen.
     */
    private void finishAfterMarketVisit() {
        startExitActivity();
        setResult(1);
        finish();
    }

    /**
     * Returns null when there is no intent or the extra is empty. A malformed JSON string makes
     * Gson throw, because nothing here catches it. onCreate and startGpsCheck both call it.
     */
    private AddressBeforeCreating readDepartureFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        String json = intent.getStringExtra("DEPARTURE_STRING");
        if (!TextUtils.isEmpty(json)) {
            return new Gson().fromJson(json, AddressBeforeCreating.class);
        }
        return null;
    }

    /**
     * The Boolean is ignored. It only resets the push handler flags and runs as doOnSuccess in
     * logout, before resetAppData.
     */
    public static void stopLocationService(Boolean synced) {
        PushMessageHandler.getInstance().resetFlags();
    }

    /**
     * Passes 0 and length minus 1 as bounds, so three videos give bounds 0 and 2. It returns the
     * resource id and duration, or null when no videos are loaded.
     */
    public final Pair<Integer, Integer> pickRandomVideo() {
        if (videos != null && videos.length > 0) {
            ObsavanVideo video = videos[NumberUtils2.randomIntInRange(0, videos.length - 1)];
            return new Pair<>(getVideoResId(video), video.getDuration());
        }
        return null;
    }

    /**
     * Runs on the normal exit path of onStartupReady, just before finish.
     */
    public final void stopBackgroundServices() {
        if (LanguageManager.getInstance().isUsualLanguage(this)) {
            LanguageManager.getInstance().loadLanguages();
        }
        AnalyticsManager.getInstance().logAddressRemoved();
    }

    /**
     * The Boolean flows into getCityListOrTrue, where TRUE skips the network load. When the
     * addresses match, TRUE is emitted at once, so the online group load is skipped as well.
     */
    public final Single getCitiesSingle() {
        if (isServerAddressDifferent()) {
            return VtmCityManager.getInstance().loadVtmGroupOffline();
        }
        return Single.just(Boolean.TRUE);
    }

    /**
     * Runs only when canGoBack holds. It takes the first non-null key of the bundle map in
     * iteration order (the values are ignored), makes that bundle current, uses its first address
     * as the departure, turns on multi-stop, opens BundlesStatusActivity and finishes.
     */
    public final void openFirstBundleOrder() {
        if (!canGoBack()) {
            return;
        }

        JaldaToRepository repo = JaldaToRepository.getInstance();
        Map bundles = repo.getBundleOrdersMap();

        if (bundles.isEmpty()) return;

        for (Object key : bundles.keySet()) {
            OrderBundle bundle = (OrderBundle) key;
            if (bundle == null) {
                continue;
            }

            repo.setOrderBundleId(bundle.getId());
            repo.setOrderBundle(bundle);

            List<AddressAfterCreating> addresses = bundle.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                AddressAfterCreating firstAddress = addresses.get(0);
                if (firstAddress != null) {
                    OrderFacade.getInstance().setDepartureAddress(new AddressBeforeCreating(firstAddress));
                }
            }

            repo.setMultiStop(true);
            BundlesStatusActivity.start(this);
            finish();
            return;
        }
    }

    /**
     * A locked session wins over a pending one, so locked plus pending gives -1. Only pending
     * alone gives 1.
     */
    public final int getNewsActionType() {
        if (AuthManager.getInstance().isSessionLocked()) {
            return -1;
        }
        if (AuthManager.getInstance().hasPendingSession()) {
            return 1;
        }
        return -1;
    }

    /**
     * isSpecialState selects the special-transport flow, isLegacyState means the order is finished
     * (history screen), and isSharing selects the sharing screen. With an active unfinished order,
     * chat pushes go to the sharing screen or the crew chat. A missing or invalid id goes to the
     * sharing or crew screen, and a valid id opens its screen only when the push handler is ready
     * to show.
     */
    public final void routeToNextScreen(boolean isChatMessage, String orderId, boolean isSpecialState, boolean isLegacyState, boolean isSharing) {
        if (navigationStarted) {
            return;
        }
        navigationStarted = true;

        PushMessageHandler pushHandler = PushMessageHandler.getInstance();

        // The online flag is cleared before any screen opens, and this whole branch ends in
        // finish, even when a valid id arrives before the push is ready and no screen is started.
        if (OrderFacade.getInstance().hasActiveUnfinishedOrder()) {
            OrderFacade.getInstance().setOnlineFlag(false);

            if (isChatMessage) {
                if (isSharing) {
                    OrderInfo sharingOrder = DralaRixOrderManager.getInstance().getCurrentOrder();
                    if (sharingOrder != null) {
                        DralaRixOrderManager.getInstance().setSelectedOrderId(sharingOrder.getOrderId());
                    }
                    DralaRixActivity.startScreen(this, null);
                } else {
                    SelectCrewActivity.startFromChat(this);
                }
            } else {
                // The special and legacy branches below call Long.parseLong and so expect a
                // numeric id; the non-legacy branch uses parseLongSafe and skips the update when
                // the result is not positive.
                if (!isOrderIdValid(orderId) || orderId == null) {
                    if (isSharing) {
                        OrderInfo sharingOrder = DralaRixOrderManager.getInstance().getCurrentOrder();
                        if (sharingOrder != null) {
                            DralaRixOrderManager.getInstance().setSelectedOrderId(sharingOrder.getOrderId());
                        }
                        DralaRixActivity.startScreen(this, null);
                    } else {
                        SelectCrewActivity.start(this, null);
                    }
                } else {
                    if (pushHandler.isReadyToShow()) {
                        if (isSpecialState) {
                            if (isLegacyState) {
                                loadOrderHistory(Long.parseLong(orderId));
                            } else {
                                long parsedOrderId = NumberUtils2.parseLongSafe(orderId);
                                if (parsedOrderId > 0) {
                                    JaldaToOrder2 specialOrder = new JaldaToOrder2(parsedOrderId);
                                    JaldaToRepository.getInstance().setCurrentOrderId(parsedOrderId);
                                    JaldaToRepository.getInstance().updateOrder(specialOrder);
                                }
                                BundleSimpleStateActivity.start(this, null);
                            }
                        } else {
                            if (isSharing) {
                                OrderInfo sharingOrder = DralaRixOrderManager.getInstance().getCurrentOrder();
                                if (sharingOrder != null) {
                                    DralaRixOrderManager.getInstance().setSelectedOrderId(sharingOrder.getOrderId());
                                }
                                DralaRixActivity.startScreen(this, null);
                            } else {
                                SelectCrewActivity.start(this, null);
                            }
                        }
                    }
                }
            }

            finish();
        } else if (OrderFacade.getInstance().isOrderEnded()) {
            PaymentManager.getInstance().clearOrderPaymentState();
            FinishOrderActivity.start(this);
            finish();
        } else if (isSpecialState && !isLegacyState) {
            long parsedOrderId = NumberUtils2.parseLongSafe(orderId);
            if (parsedOrderId > 0) {
                JaldaToOrder2 specialOrder = new JaldaToOrder2(parsedOrderId);
                JaldaToRepository.getInstance().setCurrentOrderId(parsedOrderId);
                JaldaToRepository.getInstance().updateOrder(specialOrder);
                JaldaToRepository.getInstance().setMultiStop(true);
            }
            BundleSimpleStateActivity.start(this, null);
        } else if (isSpecialState && isLegacyState) {
            loadOrderHistory(Long.parseLong(orderId));
        }
    }

    /**
     * The last step of the onInitialize chain. It loads order states only for a client allowed to
     * use the special flow while the new flow is enabled; otherwise it completes at once.
     */
    public final Completable prepareJaldaTo() {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        if (currentClient != null && currentClient.canUseJaldaTo() && JaldaToRepository.getInstance().isNewFlowEnabled()) {
            return JaldaToRepository.getInstance().loadOrderStatesAsync();
        }
        return Completable.complete();
    }

    /**
     * Returns early only when canGoBack is false and the new flow is off. An empty or null map
     * starts nothing and leaves the activity open.
     */
    public final void openSingleSavedOrder() {
        JaldaToRepository repo = JaldaToRepository.getInstance();
        if (!canGoBack() && !repo.isNewFlowEnabled()) {
            return;
        }

        Map ordersMap = repo.getOrdersById();
        if (ordersMap != null && !ordersMap.isEmpty()) {
            // The first map key becomes the current id; the push order id then replaces it when it
            // parses to a positive number.
            repo.setCurrentOrderId((Long) ((Map.Entry) ordersMap.entrySet().iterator().next()).getKey());
            repo.setMultiStop(true);

            // A finished push state opens the history for the push order id through
            // Long.parseLong. Any other state builds a special order carrying the status decoded
            // from the push state code.
            if (PushMessageHandler.getInstance().isStateFinished()) {
                loadOrderHistory(Long.parseLong(PushMessageHandler.getInstance().getOrderId()));
            } else {
                long parsedOrderId = NumberUtils2.parseLongSafe(PushMessageHandler.getInstance().getOrderId());
                JaldaToStatus status = JaldaToStatus.fromCode(PushMessageHandler.getInstance().getOrderState());
                if (parsedOrderId > 0) {
                    JaldaToOrder2 specialOrder = new JaldaToOrder2(parsedOrderId, status);
                    JaldaToRepository.getInstance().setCurrentOrderId(parsedOrderId);
                    JaldaToRepository.getInstance().updateOrder(specialOrder);
                }
                BundleSimpleStateActivity.start(this, null);
            }

            finish();
        }
    }

    @Override
    public void onRemindClicked() {
        // Forwards the PIN view's reminder action to the base class's code reset.
        showCodeReset();
    }

    /**
     * Builds a market URI from this app's package name. If no app can handle it, a message is
     * shown on the screen root instead.
     */
    @Override
    public void openStoreForUpdate() {
        PackageManager manager = getApplicationContext().getPackageManager();
        Uri playStoreUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, playStoreUri);

        if (intent.resolveActivity(manager) != null) {
            startActivity(intent);
            // Posting to the main looper lets startActivity be dispatched before the exit activity
            // starts and this screen finishes.
            new Handler(Looper.getMainLooper()).post(this::finishAfterMarketVisit);
        } else {
            showViewMessageRes(findViewById(R.id.screen_root), R.string.play_market_not_exists_error_msg, false);
        }
    }

    // Picks random videos until one with a playable resource is found
    public final Pair<String, Integer> getVideoUriWithDuration() {
        // Picking repeats until a non-zero resource id comes back, so at least one video must
        // resolve to a real resource or the loop never ends.
        if (!hasVideosToPlay()) {
            return null;
        }

        int videoRes = 0;
        int duration = 0;

        do {
            Pair<Integer, Integer> video = pickRandomVideo();
            if (video != null) {
                videoRes = video.first;
                duration = video.second;
            }
        } while (videoRes == 0);

        String res = "android.resource://" + getPackageName() + '/' + videoRes;

        return new Pair<>(res, duration);
    }

    /** More than one VTM serves the detected city, so the user has to pick one. */
    public final boolean isCityUncertain() {
        // No city at the current location counts as certain; two VTMs containing the city count as
        // uncertain.
        CityInfo city = getSelectedCityAtLocation();
        return city != null && VtmCityManager.getInstance().getVtmsContainingCity(city).size() > 1;
    }

    public final boolean isCityChanged() {
        CityInfo savedCity = VtmCityManager.getInstance().getSelectedCity();
        CityInfo currentCity = getSelectedCityAtLocation();
        boolean isDuplicated = VtmCityManager.getInstance().hasDuplicateCityName(currentCity);
        // True only when the city list is unlocked, both cities and both names are non-null, the
        // trimmed names differ, and the current city's name is marked as a duplicate. For example,
        // "Town " and "Town" trim equal, so the result is false.
        return !VtmCityManager.getInstance().isCityListLocked() && savedCity != null && currentCity != null && savedCity.getName() != null && currentCity.getName() != null && !savedCity.getName().trim().equals(currentCity.getName().trim()) && isDuplicated;
    }

    @Override
    public void onNegativeConfirmed() {
        super.onNegativeConfirmed();
    }

    public final void finishLoadByLocation() {
        // Logs the exit reason only if the timer has not already ended the stage.
        if (!initialLoadFinished.get()) {
            ErrorLogger.getInstance().logInfo(getClass(), "Initial_load", "exit by coords obtained");
        }

        // Cancelling the timer keeps it from firing after the location already finished the stage.
        disposeTimer();
        finishInitialLoad();
    }

    public final boolean isServerAddressDifferent() {
        String servicesAddress = getString(R.string.service_address);
        String clientAddress = getString(R.string.client_service_address);
        // An empty demo address falls back to the service address. With service "s", client "c"
        // and no demo, demo becomes "s"; since "s" differs from "c" and "c" differs from "s", the
        // result is true.
        String demoAddress = getString(R.string.demo_server_address).isEmpty()
                ? getString(R.string.service_address)
                : getString(R.string.demo_server_address);

        return !TextUtils.isEmpty(servicesAddress)
                && !TextUtils.isEmpty(clientAddress)
                && !TextUtils.isEmpty(demoAddress)
                && !servicesAddress.equals(clientAddress)
                && !clientAddress.equals(demoAddress);
    }

    @Override
    public void onPositiveConfirmed() {
        // Confirming the dialog closes this screen.
        finish();
    }

    public final void finishLoadByTimer() {
        // The timer path; finishInitialLoad ignores it if a location already ended the stage.
        if (!initialLoadFinished.get()) {
            ErrorLogger.getInstance().logInfo(getClass(), "Initial_load", "exit by timer");
        }

        finishInitialLoad();
    }

    /**
     * Needs a stored phone, test mode, notifications enabled and a non-empty value from
     * getServerUrl; onPinEntered compares that same value with the hashed entry. needsPinSetup is
     * the same check with the value empty.
     */
    public final boolean hasSavedPinCode() {
        boolean loggedIn = AuthManager.getInstance().hasStoredPhone();
        boolean result = false;
        if (loggedIn && ApplicationProvider.getInstance().isTestMode()) {
            String pinCode = ApplicationProvider.getInstance().getServerUrl();
            if (ApplicationProvider.getInstance().isNotificationsEnabled() && pinCode != null && !pinCode.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onInitialize() {
        // Offline startup shows the payment-failure dialog and stops; onConnected runs
        // onInitialize again when the connection returns.
        if (!isOnline()) {
            hideProgressBar();
            showPaymentFailureDialog();
            return;
        }
        // The chain is built in this order: cities (offline, then online if needed),
        // requestVtmGroup(false), the VTM key check, clients, order refresh, special transport.
        // Failures go to handleLoadError on the main thread (it shows dialogs) and success continues
        // in navigateAfterLoad on the io thread (it loads the company and clears Glide's disk cache).
        Disposable subscription = getCitiesSingle()
                .subscribeOn(Schedulers.io())
                .flatMap(value -> getCityListOrTrue((Boolean) value))
                .flatMapCompletable(value -> disableCityCompletable((Boolean) value))
                .andThen(getVtmKeyCompletable())
                .andThen(getClientCompletable())
                .andThen(getCreditCheckCompletable())
                .andThen(prepareJaldaTo())
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .subscribe(() -> navigateAfterLoad(), e -> runOnUiThread(() -> handleLoadError(e)));
        // Adding the subscription to the shared disposables ties the load chain to the activity's
        // other disposables.
        disposables.add(subscription);
    }

    public final void openSecuritySettings() {
        // Request code 129 is one of the two codes onActivityResult answers by checking biometrics
        // again.
        startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 129);
    }

    public final boolean needsPinSetup() {
        boolean loggedIn = AuthManager.getInstance().hasStoredPhone();
        boolean result = false;
        if (loggedIn && ApplicationProvider.getInstance().isTestMode()) {
            String pinCode = ApplicationProvider.getInstance().getServerUrl();
            if (ApplicationProvider.getInstance().isNotificationsEnabled() && (pinCode == null || pinCode.isEmpty())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only SUCCESS moves startup on; CANCEL and FAILURE leave the PIN view showing. Values arrive
     * on the main thread through subscribeBiometricResults.
     */
    public final void handleBiometricResult(BiometricResult result) {
        switch (result) {
            case SUCCESS:
                Pair<String, Integer> playbackInfo = getVideoUriWithDuration();
                showContent(playbackInfo);
                playVideo(playbackInfo);
                completeStartupSetup();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrepare() {
        // Runs again in applyDepartureAddress and the city-switch path, just before onInitialize
        // restarts the load chain.
        PromoCodeController.getInstance().handleIntent(getIntent());
    }

    public final void ensureCityAndVtm() {
        // When no city is selected, the first known city is taken, and a lone VTM is selected. The
        // selected VTM is then passed to ApplicationProvider.
        if (VtmCityManager.getInstance().getSelectedCity() == null) {
            // An empty list leaves the city unselected; only the first entry is ever used.
            List<CityInfo> cities = VtmCityManager.getInstance().getCities(false);
            CityInfo firstCity = !cities.isEmpty() ? cities.get(0) : null;
            if (firstCity != null) {
                VtmCityManager.getInstance().selectCity(firstCity);
            }
        }
        List<VtmInfo> vtms = VtmCityManager.getInstance().getVtmList();
        // A VTM is picked automatically only when exactly one exists. Otherwise the selection may
        // stay null, and that null is what subscribeToUpdates receives.
        if (VtmCityManager.getInstance().getSelectedVtm() == null && vtms.size() == 1) {
            VtmCityManager.getInstance().selectVtm(vtms.get(0));
        }
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
        ApplicationProvider.getInstance().subscribeToUpdates(vtm);
    }

    public final void handleLoadError(Throwable throwable) {
        // NoKeyException comes from getVtmKeyCompletable and leads to the exit dialog;
        // VtmGroupException shows the outdated-version dialog.
        if (throwable instanceof NoKeyException) {
            showExitDialog();
        } else if (throwable instanceof VtmCityManager.VtmGroupException) {
            showDeprecatedVersionDialog();
        } else if (!(throwable instanceof OrderTimeManager.OrderTimeException)
                && !(throwable instanceof AuthCooldownHelper.AccountBlockedException)) {
            super.showNetworkErrorDialog(this);
        }

        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }

        ErrorLogger.getInstance().logError(throwable);
    }

    @Override
    public void onResetClicked() {
        // Shows the overlay and spinner, then starts logout, which ends in resetAppData and a
        // restart.
        showSplashOverlay();
        logout();
    }

    /**
     * The callbacks run on biometricExecutor and only update the checked flag and the subject. An
     * error other than the negative button only clears the flag and emits nothing; failures emit
     * FAILURE, which handleBiometricResult ignores.
     */
    public final void createBiometricCallback() {
        if (BiometricUtils.isFingerprintAvailable()) {
            biometricCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    ApplicationProvider.getInstance().setChecked(false);
                    // Pressing the prompt's negative button is reported as an error with this
                    // code; the prompt is then cancelled and CANCEL is emitted.
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON && biometricPrompt != null) {
                        biometricPrompt.cancelAuthentication();
                        biometricResultSubject.onNext(BiometricResult.CANCEL);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    ApplicationProvider.getInstance().setChecked(false);
                    biometricResultSubject.onNext(BiometricResult.FAILURE);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    ApplicationProvider.getInstance().setChecked(true);
                    biometricResultSubject.onNext(BiometricResult.SUCCESS);
                }
            };
        }
    }

    /**
     * Consumer of the provider's online subject: false shows the network error and hides the
     * spinner, true does nothing.
     */
    public final void handleCancelledSetup(boolean cancelled) {
        if (!cancelled) {
            showNetworkErrorDialog(this);
            hideProgressBar();
        }
    }

    @Override
    public void onReloadClick() {
        // Retrying from the network dialog reruns the whole load chain from the city step.
        onInitialize();
    }

    public final void createBiometricPrompt() {
        if (BiometricUtils.isFingerprintAvailable()) {
            // Uses the callback field, so it must run after createBiometricCallback, as onCreate
            // does.
            biometricPrompt = new BiometricPrompt(this, biometricExecutor, biometricCallback);
        }
    }

    /**
     * The error path of subscribeConnectionState: a dialog, a hidden spinner and a log entry.
     */
    public final void handleNavigationError(Throwable throwable) {
        showNetworkErrorDialog(this);
        hideProgressBar();
        ErrorLogger.getInstance().logError(throwable);
    }

    public final void tintProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        // The color comes from computeBackgroundColor, which samples the splash drawable.
        progressBar.setBackgroundColor(computeBackgroundColor());
    }

    public final void logLogoutError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    @Override
    public void onPositiveClicked() {
        // && binds tighter than ||, so this reads (phoneLoginPending and fingerprint available) or
        // already checked. Either way the PIN screen is skipped and content starts.
        if (phoneLoginPending && BiometricUtils.isFingerprintAvailable() || ApplicationProvider.getInstance().isChecked()) {
            ApplicationProvider.getInstance().setChecked(true);
            Pair<String, Integer> playbackInfo = getVideoUriWithDuration();
            showContent(playbackInfo);
            playVideo(playbackInfo);
            completeStartupSetup();
        } else {
            showPinView();
        }
    }

    public final void setupSkipButton() {
        // The button starts hidden and enabled at full opacity; showVideoIfReady reveals it, and
        // onVideoCloseClick dims and disables it.
        messageText.setVisibility(View.GONE);
        messageText.setText(R.string.email_informing_available_dialog_negative);
        messageText.setEnabled(true);
        messageText.setClickable(true);
        messageText.setFocusable(true);
        messageText.setAlpha(1.0f);
        messageText.setOnClickListener(this::onVideoCloseClick);
    }

    /**
     * Runs on WrongAuthTokenException before the company-select dialog. It clears tokens, auth
     * data, clients and payments and falls back to cash, but unlike resetAppData it neither
     * deletes the profile photo nor restarts.
     */
    public final void clearUserSessionData() {
        ApplicationProvider.getInstance().clearTokens();
        ApplicationProvider.getInstance().clearAuth();
        ApplicationProvider.getInstance().clearSavedState();

        PushMessageHandler.getInstance().resetDispatch();

        AuthManager authManager = AuthManager.getInstance();
        authManager.clearAuthData();
        authManager.clearUserData();
        authManager.clearLastLogin();
        authManager.clearLoginData();

        AnalyticsManager.getInstance().sendPendingEvents();

        ClientInfoManager.getInstance().clearClients();

        ApplicationProvider.getInstance().clearUserCache();

        AuthManager.getInstance().clearAuthState();

        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.clearAllClientPayments();
        paymentManager.clearCaches();
        paymentManager.paymentOptions.setUseCash();
    }

    public final void subscribeConnectionState() {
        // Each call replaces the field, and only the latest subscription is disposed in onDestroy.
        providerSubscription = ApplicationProvider.getInstance().getOnlineSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> handleCancelledSetup(value), e -> handleNavigationError(e));
    }

    /**
     * The Boolean is ignored. It clears account, analytics and payment state, deletes profile.jpg
     * and restarts the app; logout calls it after the token load succeeds.
     */
    public final void resetAppData(boolean synced) {
        AuthManager authManager = AuthManager.getInstance();
        authManager.clearAuthData();
        authManager.clearUserData();
        authManager.clearLastLogin();
        AnalyticsManager.getInstance().sendPendingEvents();
        ApplicationProvider.getInstance().clearUserCache();
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.clearAllClientPayments();
        paymentManager.clearCaches();
        paymentManager.paymentOptions.setUseCash();
        ApplicationProvider.getInstance().clearUserSettings();
        ApplicationProvider.getInstance().clearAuth();
        ApplicationProvider.getInstance().clearTokens();
        deleteProfilePhoto();
        restartApp();
    }

    public final boolean isEmailMissing() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        // True only for a known client with no email whose phone is not confirmed; onStartupReady
        // also needs the stored phone to be empty before this sends the user to auth.
        return client != null && TextUtils.isEmpty(client.getEmail()) && !AuthManager.getInstance().isPhoneConfirmed();
    }

    public final void openBiometricSettings() {
        // API 30 and above go to the enrollment flow; older versions go to security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openBiometricEnroll();
        } else {
            openSecuritySettings();
        }
    }

    /**
     * Returns true only when it has started routing, and onStartupReady then returns at once. A
     * push for another VTM returns false here; navigateAfterLoad has its own relaunch path for
     * that case.
     */
    public final boolean tryAutoRoute() {
        PushMessageHandler pushHandler = PushMessageHandler.getInstance();

        if (pushHandler.isOtherVtmKey()) {
            return false;
        }

        if (pushHandler.isOtherVtmKey() && !pushHandler.isBusy()) {
            pushHandler.setBusy(true);
            VtmCityManager.getInstance().selectVtmByKey(pushHandler.getVtmKey());
            ApplicationProvider.getInstance().logout();
            launch(this);
            finish();
        } else {
            // An ordinary order push marks that id as the active order with both combination flags
            // false. Push data and type are cleared before routing so the same push is not handled
            // twice.
            if (pushHandler.isStartupPush() && pushHandler.isReadyToShow() && !pushHandler.isJaldaTo()) {
                String startOrderId = pushHandler.getOrderId();
                boolean isSharingPush = pushHandler.isSharingOrder();
                if (startOrderId != null && !startOrderId.isEmpty()) {
                    OrderFacade.getInstance().setActiveOrderState(Long.parseLong(startOrderId), false, false);
                    boolean chatPush = pushHandler.isChatMessage();
                    pushHandler.setData(null);
                    pushHandler.setType(null);
                    routeToNextScreen(chatPush, startOrderId, false, false, isSharingPush);
                    return true;
                }
                return false;
            }
            // A special-transport push sets the current special order and routes with
            // isSpecialState true; a finished state takes the history path in routeToNextScreen.
            if (pushHandler.isStartupPush() && pushHandler.isJaldaTo()) {
                String startOrderId = pushHandler.getOrderId();
                boolean isSharingPush = pushHandler.isSharingOrder();
                if (startOrderId != null && !startOrderId.isEmpty()) {
                    boolean isStateFinished = pushHandler.isStateFinished();
                    JaldaToRepository.getInstance().setCurrentOrderId(Long.parseLong(startOrderId));
                    pushHandler.setData(null);
                    pushHandler.setType(null);
                    routeToNextScreen(false, startOrderId, true, isStateFinished, isSharingPush);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False means the caller should carry on: no address, no saved city or VTM, no city found for
     * the address, or the same city. True means the caller must stop, either because the load
     * chain was restarted for the new city or because the saved VTM's city list or the VTM list is
     * empty.
     */
    public final boolean applyDepartureAddress(AddressBeforeCreating departureAddress) {
        if (departureAddress == null) {
            return false;
        }

        CityInfo savedCity = VtmCityManager.getInstance().getSelectedCity();
        VtmInfo savedVtm = VtmCityManager.getInstance().getSelectedVtm();

        CityInfo targetCity = LocationStore.getInstance().findCityForAddress(departureAddress, false);

        if (savedVtm == null || savedCity == null || targetCity == null) {
            return false;
        } else if (savedCity.equals(targetCity)) {
            return false;
        }

        List<CityInfo> cities = savedVtm.getCities();
        if (cities == null || cities.isEmpty()) {
            return true;
        }

        List<VtmInfo> vtmList = VtmCityManager.getInstance().getVtmList();
        if (vtmList == null || vtmList.isEmpty()) {
            return true;
        }

        // Takes the first VTM whose cities include the target. For example, with saved city A and
        // an address in city B that is listed by VTM 2, both B and VTM 2 are selected.
        VtmInfo targetVtm = null;
        for (VtmInfo vtm : vtmList) {
            List<CityInfo> vtmCities = vtm.getCities();
            if (vtmCities != null && !vtmCities.isEmpty()) {
                for (CityInfo cityInfo : vtmCities) {
                    if (cityInfo.equals(targetCity)) {
                        targetVtm = vtm;
                        break;
                    }
                }
                if (targetVtm != null) break;
            }
        }

        if (targetVtm != null) {
            VtmCityManager.getInstance().setLastSelectedVtm(targetVtm);
            VtmCityManager.getInstance().selectCityOnly(targetCity);
            VtmCityManager.getInstance().setLastSelectedCity(targetCity);
            VtmCityManager.getInstance().setVtmSelectionLocked(true);
            VtmCityManager.getInstance().selectCity(targetCity);
            VtmCityManager.getInstance().selectVtm(targetVtm);
            VtmCityManager.getInstance().selectOnlyVtmForCity();

            this.vtmResolved = true;
        } else {
            VtmCityManager.getInstance().selectCityOnly(targetCity);
            VtmCityManager.getInstance().setLastSelectedCity(targetCity);
            VtmCityManager.getInstance().setVtmSelectionLocked(true);
            VtmCityManager.getInstance().selectCity(targetCity);
            VtmCityManager.getInstance().selectOnlyVtmForCity();

            this.vtmResolved = true;
        }

        // Restarts the load chain with the new selection; the resulting navigateAfterLoad and
        // onStartupReady pass handles routing.
        onPrepare();
        onInitialize();
        return true;
    }

    /**
     * Cancel action of the hardware-unavailable dialog: clears the checked flag and drops any open
     * prompt.
     */
    public final void resetPinAndCancelBiometric() {
        ApplicationProvider.getInstance().setChecked(false);
        BiometricPrompt biometricPrompt = this.biometricPrompt;
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }

    public final void trackSessionStart(Bundle savedInstanceState) {
        // A non-null state means the activity is being recreated, so the start is logged only on
        // first creation.
        if (savedInstanceState == null) {
            AnalyticsManager.getInstance().logActivityStart(this);
        }
    }

    @Override
    public void onFingerprintClicked() {
        // A manual tap passes true, so the prompt itself is shown when biometrics are ready.
        showBiometricOrEnroll(true);
    }

    @Override
    public void onDisconnected() {
        // Only shows the dialog if the connection is really down when the callback fires.
        if (!isOnline()) {
            showPaymentFailureDialog();
        }
    }

    public final void subscribeBiometricResults() {
        // Values come from the executor thread, and handleBiometricResult touches views, hence
        // observeOn the main thread.
        biometricSubscription = biometricResultSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> handleBiometricResult((BiometricResult) value),
                        e -> ErrorLogger.getInstance().logError((Throwable) e));
    }

    /**
     * Cancel action of the no-enrollment dialog; it does the same as resetPinAndCancelBiometric.
     */
    public final void cancelBiometricPrompt() {
        ApplicationProvider.getInstance().setChecked(false);
        BiometricPrompt biometricPrompt = this.biometricPrompt;
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }

    public final void uploadProfileImages() {
        List clients = ClientInfoManager.getInstance().getClients();
        // Starts the upload worker only when the feature is on, sync is disabled and at least one
        // client is loaded.
        if (ClientInfoManager.getInstance().isFeatureAvailable() && ClientInfoManager.getInstance().isSyncDisabled() && !ArrayUtils.isNullOrEmpty(clients)) {
            ProfileImageWorkerService.start(this, clients);
        }
    }

    public final void setupAnalyticsFlags() {
        // A stored phone decides whether events are flushed or pending ones are sent; the calls
        // that follow run in this fixed order either way.
        if (AuthManager.getInstance().hasStoredPhone()) {
            AnalyticsManager.getInstance().flushEvents();
        } else {
            AnalyticsManager.getInstance().sendPendingEvents();
        }
        AnalyticsManager.getInstance().flushLogs();
        AnalyticsManager.getInstance().resumeTracking();
        AnalyticsManager.getInstance().pauseSession();
        AnalyticsManager.getInstance().stopSession();
        AnalyticsManager.getInstance().stopTracking();
        AnalyticsManager.getInstance().flushStorage();
        AnalyticsManager.getInstance().updateCardsCount();
    }

    public final void syncRemoteSettings() {
        Intent intent = getIntent();
        if (intent != null) {
            // Restores the push map written by launchWithPushData, so a relaunch for another VTM
            // keeps the original push.
            HashMap pushData = (HashMap) intent.getSerializableExtra("com.zenrenix.obsavan.push_extra");
            if (pushData != null) {
                PushMessageHandler.getInstance().setData(pushData);
            }
        }
    }

    @Override
    public void onConnected() {
        // Only reacts when actually online: it closes the offline dialog, reruns the load chain
        // and shows the spinner.
        if (isOnline()) {
            dismissPaymentDialog();
            onInitialize();
            showProgressBar();
        }
    }

    public final BiometricPrompt.PromptInfo buildBiometricPromptInfo() {
        // The app name is put into the title format string. The negative button text is required
        // when device credentials are not allowed, and its press reaches the callback as
        // ERROR_NEGATIVE_BUTTON.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(String.format(getString(R.string.fingerprint_title), getString(R.string.app_name)))
                .setNegativeButtonText(getText(R.string.app_cancel))
                .build();
    }

    public final void initAnalyticsFlags() {
        // Each counter resets only if its own period has expired.
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.resetGPayCounterIfExpired();
        analyticsManager.resetPromoCounterIfExpired();
        analyticsManager.resetOrdersCounterIfExpired();
        analyticsManager.resetReferralCounterIfExpired();
        analyticsManager.resetOrdersTotalIfExpired();
    }

    public final boolean hasCashlessHistory() {
        // False unless the push names a known client whose account uses cashless history.
        ClientInfo client = findPushClient();
        if (client != null) {
            return client.isUseCashlessAccountHistory();
        }
        return false;
    }

    public void trackAppStart() {
        AnalyticsManager.getInstance().logEventWithBundle("on_app_start", new Bundle());
    }

    public final boolean hasBonusHistory() {
        // Same lookup as hasCashlessHistory, but for bonus history.
        ClientInfo client = findPushClient();
        if (client != null) {
            return client.isUseBonusAccountHistory();
        }
        return false;
    }

    public final void onVideoCloseClick(View view) {
        // Clicks before the countdown starts are ignored. After one accepted click the button is
        // disabled and dimmed to 0.5, so the video-end subject gets no repeated values.
        if (countdownStarted) {
            videoEndSubject.onNext(Boolean.TRUE);
            messageText.setEnabled(false);
            messageText.setClickable(false);
            messageText.setFocusable(false);
            messageText.setAlpha(0.5f);
        }
    }

    public final void trackPushOperatorChatOpen() {
        AnalyticsManager.getInstance().logEventWithBundle("on_push_operator_chat_open", new Bundle());
        AnalyticsManager.getInstance().logPromoScreen();
    }

    public final void showBiometricOrEnroll(boolean allowCancel) {
        // Asks for strong or weak biometrics. With BIOMETRIC_SUCCESS and allowCancel false nothing
        // is shown; retryBiometric uses that case just after a PIN is created.
        switch (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                if (allowCancel) {
                    BiometricPrompt.PromptInfo promptInfo = buildBiometricPromptInfo();
                    biometricPrompt.authenticate(promptInfo);
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                // The dialog offers a settings button and a cancel. It is cancelable only when
                // allowCancel is false.
                new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.fingerprint_disabled_title)
                        .setMessageRes(R.string.fingerprint_disabled_msg)
                        .setButton0Res(R.string.fingerprint_error_positive, this::openBiometricSettings)
                        .setButton3Res(R.string.app_cancel, this::resetPinAndCancelBiometric)
                        .setCancelable(!allowCancel)
                        .build(ObsavanBaseDialog.DialogBuilder.randomTag());
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.fingerprint_enroll_error_title)
                        .setMessageRes(R.string.fingerprint_enroll_error_msg)
                        .setButton0Res(R.string.fingerprint_error_positive, this::openBiometricSettings)
                        .setButton3Res(R.string.app_cancel, this::cancelBiometricPrompt)
                        .setCancelable(!allowCancel)
                        .build(ObsavanBaseDialog.DialogBuilder.randomTag());
                break;
            // Any other status code is ignored.
            default:
                break;
        }
    }

    public final void requestLocation() {
        // A ready compare link or a known location ends the location stage at once; otherwise a
        // single fix is requested and startLoadTimer races it.
        if (PromoCodeController.getInstance().isCompareLinkReady() || LocationStore.getInstance().getLocation() != null) {
            finishInitialLoad();
        } else {
            requestSingleLocation(InitialActivity.this::onLocationReceived, false);
        }
    }

    public final void bindAnalyticsSubject() {
        AnalyticsManager.getInstance().requestBillingState(analyticsReadySubject);
    }

    public final void onLocationReceived(Location location) {
        // The fix itself is not used here; its arrival only ends the location stage.
        finishLoadByLocation();
    }

    public final void routeStart(Pair<String, Integer> playbackInfo) {
        if (phoneLoginPending) {
            // phoneLoginPending is set by onPinConfirmed right after a PIN is created. Fingerprint
            // devices are offered enrollment next; otherwise startup continues directly.
            if (BiometricUtils.isFingerprintAvailable() && !biometricSkipped) {
                // Enrollment is offered first, and 250 ms later the biometric availability check
                // runs without opening the prompt.
                showIntro(PinInfoView.PinInfoMode.ENROLL);
                new Handler().postDelayed(this::retryBiometric, 250L);
            } else {
                showContent(playbackInfo);
                completeStartupSetup();
            }
        } else if (hasSavedPinCode() && !ApplicationProvider.getInstance().isChecked()) {
            showPinView();
            if (BiometricUtils.isFingerprintAvailable() && !biometricSkipped && ApplicationProvider.getInstance().isTutorialShown()) {
                new Handler().postDelayed(this::retryBiometricDelayed, 250L);
            }
        } else if (needsPinSetup()) {
            showIntro(PinInfoView.PinInfoMode.INTRO);
        } else {
            // No PIN step is needed. onCreate also calls playVideo right after this, and
            // startVideoCountdown's existing-timer check keeps it to one countdown.
            playVideo(playbackInfo);
            showContent(playbackInfo);
            completeStartupSetup();
        }
    }

    public final Completable getVtmKeyCompletable() {
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
        // A null VTM passes; a VTM with a null or empty key fails the chain with NoKeyException,
        // and handleLoadError shows the exit dialog.
        if (vtm != null && (vtm.getKey() == null || vtm.getKey().isEmpty())) {
            return Completable.error(new NoKeyException());
        }
        return Completable.complete();
    }

    public final void retryBiometric() {
        // Passes false, so only the dialogs for missing hardware or enrollment can appear.
        showBiometricOrEnroll(false);
    }

    /**
     * The prompt is shown again only while a saved PIN waits to be unlocked; right after a PIN is
     * created (phoneLoginPending) only the enrollment check runs, as in routeStart.
     */
    public final boolean shouldAuthenticateNow() {
        // Used after returning from settings (codes 128 and 129) to choose between opening the
        // prompt and only checking availability.
        return !phoneLoginPending && hasSavedPinCode() && !ApplicationProvider.getInstance().isChecked();
    }

    public final void saveFavoriteFromIntent() {
        long favoriteId = getFavoriteId();
        // getFavoriteId returns -1 without an intent or extras, and 0 when the key is missing, so
        // both are skipped.
        if (favoriteId > 0L) {
            SavedAddressesProvider.getInstance().setLastUpdateTime(favoriteId);
        }
    }

    @Override
    public void onPinEntered(String enteredPin) {
        // The entered PIN is hashed and compared case-insensitively with the stored value from
        // getServerUrl. A mismatch disables the PIN input, and this method keeps no attempt
        // counter.
        if (Util.hashPin(enteredPin).equalsIgnoreCase(ApplicationProvider.getInstance().getServerUrl())) {
            ApplicationProvider.getInstance().setChecked(true);
            phoneLoginPending = false;
            Pair<String, Integer> playbackInfo = getVideoUriWithDuration();
            showContent(playbackInfo);
            playVideo(playbackInfo);
            completeStartupSetup();
        } else {
            ApplicationProvider.getInstance().setChecked(false);
            phoneLoginPending = false;
            setPinEnabled(false);
        }
    }

    public final void disposeLocationSubscription() {
        Disposable locationSubscription = this.locationSubscription;
        if (locationSubscription != null) {
            locationSubscription.dispose();
            this.locationSubscription = null;
        }
    }

    public final void retryBiometricDelayed() {
        // Passes true, so the prompt opens when biometrics are ready.
        showBiometricOrEnroll(true);
    }

    // Marks the location stage as done only once, whichever source comes first
    public final void finishInitialLoad() {
        // The class-level lock plus the flag make the subject emit TRUE once even if the timer and
        // the location callback finish together; the lock is shared by every instance of this
        // activity.
        synchronized (InitialActivity.class) {
            if (!initialLoadFinished.get()) {
                LocationStore.getInstance().setTrackingEnabled(true);
                initialLoadFinished.set(true);
                loadFinishedSubject.onNext(Boolean.TRUE);
            }
        }
    }

    public void loadCacheableTiles() {
        // Observes orders and then schedules tile cleanup on io threads; completion does nothing
        // and errors are only logged.
        Completable tilesCompletable = OrdersHistoryManager.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.scheduleCleanup())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
        tileCacheSubscription = tilesCompletable.subscribe(() -> {
        }, e -> ErrorLogger.getInstance().logError(e));
    }

    public final void onVideoFinished() {
        // Fired by the countdown timer; a click on the skip button sends the same value through
        // onVideoCloseClick.
        videoEndSubject.onNext(Boolean.TRUE);
    }

    /**
     * Called before selectVtmByKey in navigateAfterLoad. When the matching VTM does not list the
     * selected city, its first city is selected and the VTM choice is locked. The loop stops at
     * the first VTM with that key, whether or not it changed anything.
     */
    public final void selectCityByVtmKey(String vtmKey) {
        if (vtmKey == null || vtmKey.isEmpty()) {
            return;
        }
        CityInfo preferredCity = VtmCityManager.getInstance().getSelectedCity();
        List<VtmInfo> vtmList = VtmCityManager.getInstance().getVtmList();

        for (VtmInfo vtm : vtmList) {
            if (vtm == null || !vtmKey.equals(vtm.getKey())) {
                continue;
            }

            List<CityInfo> cities = vtm.getCities();
            if (cities != null && !cities.isEmpty() && !cities.contains(preferredCity)) {
                CityInfo fallbackCity = cities.get(0);
                if (fallbackCity != null) {
                    VtmCityManager.getInstance().selectCityOnly(fallbackCity);
                    VtmCityManager.getInstance().setLastSelectedCity(fallbackCity);
                    VtmCityManager.getInstance().setVtmSelectionLocked(true);
                    VtmCityManager.getInstance().selectCity(fallbackCity);
                }
            }
            return;
        }
    }

    public final void disposeTimer() {
        Disposable timerDisposable = this.timerDisposable;
        if (timerDisposable != null) {
            timerDisposable.dispose();
            this.timerDisposable = null;
        }
    }

    public final void showSplashOverlay() {
        // Shown before logout so the screen is covered while data is cleared.
        placeholderView.setVisibility(View.VISIBLE);
        secondaryProgressBar.setVisibility(View.VISIBLE);
    }

    public final void disposeBiometricSubscription() {
        Disposable biometricSubscription = this.biometricSubscription;
        if (biometricSubscription != null) {
            biometricSubscription.dispose();
            this.biometricSubscription = null;
        }
    }

    public final void openMainAfterOrderList() {
        // Callback run after the history screen from navigateAfterLoad; this activity is not
        // finished here.
        MainActivity.start(this);
        ensureCityAndVtm();
        setupAnalyticsFlags();
    }

    public final void showProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPinConfirmed(String pinCode) {
        // Storing the PIN enables notifications, which hasSavedPinCode requires; routeStart then
        // offers fingerprint enrollment because phoneLoginPending is true.
        ApplicationProvider.getInstance().setNotificationsEnabled(true);
        ApplicationProvider.getInstance().setPin(pinCode);
        phoneLoginPending = true;
        routeStart(getVideoUriWithDuration());
    }

    public final void disposeTileCacheSubscription() {
        Disposable tileCacheSubscription = this.tileCacheSubscription;
        if (tileCacheSubscription != null) {
            tileCacheSubscription.dispose();
            this.tileCacheSubscription = null;
        }
    }

    public final void openMainAndFinish() {
        // Callback from the polls screen; it clears the pending-update flag that navigateAfterLoad
        // set before opening polls.
        PollStore.getInstance().setHasPendingUpdate(false);
        MainActivity.start(this);
        ensureCityAndVtm();
        setupAnalyticsFlags();
        finish();
    }

    public final void disposeProviderSubscription() {
        Disposable providerSubscription = this.providerSubscription;
        if (providerSubscription != null) {
            providerSubscription.dispose();
            this.providerSubscription = null;
        }
    }

    public final void disposeLoginSubscription() {
        Disposable loginSubscription = this.loginSubscription;
        if (loginSubscription != null) {
            loginSubscription.dispose();
            this.loginSubscription = null;
        }
    }

    public final void startVideoCountdown(int durationSeconds) {
        // A zero or negative duration ends the video stage at once. For 8, the stage ends 8
        // seconds later on the main thread unless the skip button fires first.
        if (durationSeconds <= 0) {
            videoEndSubject.onNext(Boolean.TRUE);
            return;
        }

        // A timer that already exists, running or finished, blocks a second one, because only
        // disposeVideoHideSubscription clears this field.
        if (videoHideSubscription != null) {
            return;
        }

        countdownStarted = true;

        Disposable subscription = videoHideSubscription = Completable
                .timer(durationSeconds, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onVideoFinished(), e -> logStartupError(e));
        disposables.add(subscription);
    }

    @Override
    public void onCallOfficeClick() {
        String officePhone = TaxiCompanyRepository.getInstance().getOfficePhone();
        // Dials only when the company has an office phone; otherwise the screen stays open.
        if (!TextUtils.isEmpty(officePhone)) {
            PhoneUtils.dialPhone(this, officePhone);
            finish();
        }
    }

    public final void disposeAutoLoginSubscription() {
        Disposable autoLoginSubscription = this.autoLoginSubscription;
        if (autoLoginSubscription != null) {
            autoLoginSubscription.dispose();
            this.autoLoginSubscription = null;
        }
    }

    public final void openBiometricEnroll() {
        // Request code 128; onActivityResult runs the biometric check again when the user returns
        // with RESULT_OK.
        startActivityForResult(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                : new Intent(Settings.ACTION_SECURITY_SETTINGS), 128);
    }

    /**
     * Runs once the user is past the PIN step. Push data is restored before the other steps read
     * it, startGpsCheck ends the location stage, and bindAnalyticsSubject feeds the analytics
     * flag, which together unblock startLoadPipeline.
     */
    public final void completeStartupSetup() {
        syncRemoteSettings();
        subscribeConnectionState();
        initAnalyticsFlags();
        bindAnalyticsSubject();
        startGpsCheck();
        tintProgressBar();
        saveFavoriteFromIntent();
        trackAppStart();
        getWindow().setNavigationBarColor(BitmapUtils.getBottomColor(this, R.drawable.splash));
    }

    /**
     * Runs on an io thread from the onInitialize chain. The checks are made in priority order, and
     * most branches start a screen, finish, and leave startLoadPipeline uncalled.
     */
    public void navigateAfterLoad() {
        PushMessageHandler pushHandler = PushMessageHandler.getInstance();
        VtmCityManager cityManager = VtmCityManager.getInstance();

        // Clears the unlock flag before routing, so the next start of this screen checks the PIN
        // again.
        ApplicationProvider.getInstance().setChecked(false);
        cityManager.autoSelectCityIfNeeded();
        refreshPushTokenStatus();

        // The city picker wins when a city is still needed and no departure address from the
        // intent decides it.
        if (VtmCityManager.getInstance().needsCitySelection() && departureAddress == null) {
            SelectCityActivity.startForSelection(this);
            finish();
        } else if (departureAddress == null && (hasMultipleCities() || cityManager.hasMultipleVtmsForCity()) && (cityManager.needsVtmChoice() || cityManager.needsCitySelectionAfterLoad() || cityManager.needsVtmSwitch())) {
            VtmCityManager.getInstance().resetSelection();
            SelectVtmActivity.openSelectVtm(this);
            finish();
        } else if (pushHandler.handleClientNews()) {
            NewsActivity.start(this, true, -1, getNewsActionFlag(), false);
            ensureCityAndVtm();
            setupAnalyticsFlags();
            finish();
        } else if (pushHandler.isAccountBalanceChanged() && hasCashlessHistory()) {
            BalanceDetailActivity.launch(this, getAccountType(), -1);
            ensureCityAndVtm();
            setupAnalyticsFlags();
            finish();
        } else if (pushHandler.updateAccountKind() && hasBonusHistory()) {
            BalanceDetailActivity.launch(this, getAccountType(), -1);
            ensureCityAndVtm();
            setupAnalyticsFlags();
            finish();
        } else if (pushHandler.isOrderFinished()) {
            OrdersHistoryActivity.open(this, false, InitialActivity.this::openMainAfterOrderList);
        } else if (pushHandler.isStartupPush() && pushHandler.isOtherVtmKey()) {
            if (pushHandler.getData() != null) {
                pushHandler.setBusy(true);
                selectCityByVtmKey(pushHandler.getVtmKey());
                cityManager.selectVtmByKey(pushHandler.getVtmKey());
                ApplicationProvider.getInstance().logout();
                launchWithPushData(this, pushHandler.getData());
                finish();
            }
        } else if (!pushHandler.isClientPoll() && !pushHandler.isMassClientPoll() || PollStore.getInstance().hasPendingUpdate()) {
            if (pushHandler.isOrderCreatedOrFinished()) {
                if (OrderFacade.getInstance().hasOrdersList()) {
                    // With order history enabled, the order push lands on the main screen; without
                    // it, the first order becomes active and is routed directly.
                    if (OrderFacade.getInstance().isOrderHistoryEnabled()) {
                        MainActivity.start(this);
                        ensureCityAndVtm();
                        setupAnalyticsFlags();
                        finish();
                    } else {
                        List orders = OrderFacade.getInstance().getOrders();
                        if (orders != null && !orders.isEmpty()) {
                            CreatedOrder order = (CreatedOrder) orders.get(0);
                            if (order != null) {
                                boolean isSharing = pushHandler.isSharingOrder();
                                OrderFacade.getInstance().setActiveOrderState(order.getOrderId(), order.isCanBeCombined(), order.isPartOfCombined());
                                ensureCityAndVtm();
                                setupAnalyticsFlags();
                                routeToNextScreen(false, String.valueOf(order.getOrderId()), false, false, isSharing);
                            }
                        }
                    }
                } else {
                    MainActivity.start(this);
                    ensureCityAndVtm();
                    setupAnalyticsFlags();
                    finish();
                }
            } else if (pushHandler.isClientAchievement()) {
                AchievementActivity.start(this, 1);
                finish();
            } else if (pushHandler.isOperatorChatMessage()) {
                DispatcherChatActivity.start(this, null, getCreatedOrderId(pushHandler.getClientId()), false);
                trackPushOperatorChatOpen();
                finish();
            } else {
                ensureCityAndVtm();
                setupAnalyticsFlags();
                // A push that matched nothing here falls back to the full readiness pipeline.
                startLoadPipeline();
            }
        } else {
            PollStore.getInstance().removeCachedPoll(pushHandler.getPollId());
            PollStore.getInstance().setHasPendingUpdate(true);
            PollsActivity.start(this, InitialActivity.this::openMainAndFinish, null);
        }
    }

    public final void refreshPushTokenStatus() {
        // Reports an UNKNOWN token status only for a stored phone; the flag passed is true only
        // when sound and notifications are both enabled.
        if (AuthManager.getInstance().hasStoredPhone()) {
            PushTokenStatusService.start(this, PushTokenStatusService.TokenStatus.UNKNOWN,
                    PushMessageHandler.getInstance().isSoundEnabled() && PushMessageHandler.getInstance().areNotificationsEnabled2(this));
        }
    }

    /**
     * TRUE skips the network; false triggers loadVtmGroup.
     */
    public final Single getCityListOrTrue(boolean hasSelectedContract) {
        if (hasSelectedContract) {
            return Single.just(Boolean.TRUE);
        }
        return VtmCityManager.getInstance().loadVtmGroup();
    }

    public final Integer checkVtmChanged(RoutesState routesState, Integer newVersion) {
        // For example, a stored version of 5 and a new one of 6 set the flag, which makes the day
        // types, trips and stops sources reload. A null value throws when unboxed.
        vtmChanged = !(newVersion.intValue() == routesState.version);
        return newVersion;
    }

    public final void startLoadTimer() {
        // Two seconds is the longest wait for a location fix before the stage ends by timer.
        Completable timer = Completable
                .timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        timerDisposable = timer.subscribe(() -> finishLoadByTimer(), e -> ErrorLogger.getInstance().logError(e));
    }

    public final int getAccountType() {
        // Balance change is checked first, so a push that is both gives 1.
        PushMessageHandler pushHandler = PushMessageHandler.getInstance();
        if (pushHandler.isAccountBalanceChanged()) {
            return 1;
        }
        if (pushHandler.updateAccountKind()) {
            return 2;
        }
        return 0;
    }

    /** No city or VTM choice is left: a departure address from the intent is taken as it stands. */
    public final void requestMissingDepartureAddress() {
        if (departureAddress != null) {
            // Marks the departure address as used so LocationStore does not offer it again.
            LocationStore.getInstance().markDepartureUsed();
        }
    }

    public final void startLoadPipeline() {
        // Any earlier payment-failure dialog is dismissed, and offline reruns show it again
        // without building the pipeline.
        dismissPaymentDialog();
        if (!isOnline()) {
            showPaymentFailureDialog();
            return;
        }

        OrderFacade orderFacade = OrderFacade.getInstance();
        JaldaToRepository repo = JaldaToRepository.getInstance();
        AuthManager authManager = AuthManager.getInstance();
        MediaCache guidesManager = MediaCache.getInstance();
        RoutesState routesState = RoutesState.getInstance();
        // A missing or non-numeric push order id parses safely rather than throwing;
        // loadOrdersForOrder then receives that value.
        long pushOrderId = NumberUtils2.parseLongSafe(PushMessageHandler.getInstance().getOrderId());

        // The skip button waits for config, location and analytics plus one more second, and
        // appears only if the countdown has started.
        if (!ArrayUtils.isNullOrEmpty(videos)) {
            Disposable skipButtonSubscription = observeStartupFlags()
                    .delay(1L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> showVideoIfReady((Boolean) value), e -> logStartupFailure((Throwable) e));
            disposables.add(skipButtonSubscription);
        }

        // Zip emits once every flag source has a value. Each flatMap then waits on one data source
        // in turn, and the last step's Boolean becomes isReady in onStartupReady.
        Disposable subscription = orderLoadSubscription = observeLoadFlags()
                .flatMap(value -> getUserVideoSource())
                .flatMap(value -> getOrderVideoSource())
                .flatMap(value -> getCashVideoSource())
                .flatMap(value -> getLimitSource())
                .map(value -> checkVtmChanged(routesState, (Integer) value))
                .flatMap(value -> getCashSource())
                .flatMap(value -> getVtmSource())
                .flatMap(value -> getCityVideoSource())
                .flatMap(value -> loadOrdersForOrder(pushOrderId).toObservable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> onStartupReady(authManager, repo, orderFacade, guidesManager, (Boolean) value),
                        e -> handleAuthError((Throwable) e));
        disposables.add(subscription);
    }

    public final long getCreatedOrderId(int clientIndex) {
        // Returns the matched client's id, or the given index itself when no employee matches.
        ClientInfo client = ClientInfoManager.getInstance().findEmployeeById(clientIndex);
        if (client != null) {
            return client.getId();
        }
        return clientIndex;
    }

    public final void playVideo(Pair<String, Integer> playbackInfo) {
        // A valid pair starts the looping video with its controller hidden and starts the
        // countdown for its duration.
        if (hasValidPair(playbackInfo)) {
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(this::adjustVideoScale);
            videoView.setVideoURI(Uri.parse(playbackInfo.first));
            videoView.start();
            mediaController.setVisibility(View.GONE);
            videoView.setMediaController(mediaController);
            videoView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.VISIBLE);
            startVideoCountdown(playbackInfo.second);
        } else if (!hasSavedPinCode() && ApplicationProvider.getInstance().isChecked()) {
            videoEndSubject.onNext(Boolean.TRUE);
        } else if (!hasSavedPinCode()) {
            videoEndSubject.onNext(Boolean.TRUE);
        } else if (hasSavedPinCode()) {
            if (videos == null || videos.length == 0) {
                videoEndSubject.onNext(Boolean.TRUE);
            }
        }
    }

    public final ClientInfo findPushClient() {
        Map data = PushMessageHandler.getInstance().getData();
        if (data != null && !data.isEmpty()) {
            List clients = ClientInfoManager.getInstance().getClients();
            if (clients != null && !clients.isEmpty()) {
                // The client_id value is parsed, and a non-positive result means no client;
                // otherwise the list is scanned linearly for a matching id.
                String rawId = (String) data.get("client_id");
                if (rawId != null && !rawId.isEmpty()) {
                    int clientId = NumberUtils2.parseIntOrDefault(rawId);
                    if (clientId <= 0) {
                        return null;
                    }
                    for (Object item : clients) {
                        ClientInfo client = (ClientInfo) item;
                        if (client != null && client.getId() == clientId) {
                            return client;
                        }
                    }
                }
            }
        }
        return null;
    }

    public final void disposeVideoHideSubscription() {
        Disposable videoHideSubscription = this.videoHideSubscription;
        if (videoHideSubscription != null) {
            videoHideSubscription.dispose();
        }
        // Nulling the field even after disposal lets a later startVideoCountdown create a new
        // timer.
        this.videoHideSubscription = null;
    }

    public final void deleteProfilePhoto() {
        // profile.jpg lives in the app's internal files directory; the return value of delete is
        // not checked.
        File imagePath = new File(getFilesDir(), "profile.jpg");
        if (imagePath.exists()) {
            imagePath.delete();
        }
    }

    public final Completable getClientCompletable() {
        // Clients are fetched only for a stored phone; their values are discarded and only
        // completion or failure matters to the chain.
        if (AuthManager.getInstance().hasStoredPhone()) {
            return ClientInfoManager.getInstance().fetchClients().ignoreElement();
        }
        return Completable.complete();
    }

    public final void logout() {
        // Loads a token for the stored phone. On success the push flags are reset and resetAppData
        // restarts the app; failures are only logged.
        autoLoginSubscription = PushMessageHandler.getInstance()
                .loadToken(AuthManager.getInstance().getStoredPhone(), true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(value -> stopLocationService(value))
                .subscribe(value -> resetAppData(value), e -> logLogoutError(e));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only codes 128 and 129 with RESULT_OK check biometrics again; cancelling settings does
        // nothing.
        if (resultCode == RESULT_OK && (requestCode == 128 || requestCode == 129)) {
            showBiometricOrEnroll(shouldAuthenticateNow());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the departure address is read before any routing, the callback before
        // the prompt, and the views before setupSkipButton and playback.
        departureAddress = readDepartureFromIntent();
        loadCacheableTiles();
        subscribeBiometricResults();
        trackSessionStart(savedInstanceState);
        createBiometricCallback();
        createBiometricPrompt();
        initViews();
        setupSkipButton();
        // One random video is chosen here and passed to both routeStart and playVideo so both use
        // the same clip.
        Pair<String, Integer> playbackInfo = getVideoUriWithDuration();
        routeStart(playbackInfo);
        playVideo(playbackInfo);
    }

    @Override
    public void onDestroy() {
        disposeTimer();
        disposeLocationSubscription();
        disposeProviderSubscription();
        disposeBiometricSubscription();
        disposeAutoLoginSubscription();
        disposeTileCacheSubscription();
        disposeLoginSubscription();
        disposeVideoHideSubscription();
        ((ExecutorService) biometricExecutor).shutdown();
        // Resets the provider's session and flags whenever this screen is destroyed.
        ApplicationProvider.getInstance().resetSessionAndFlags();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The receiver is registered only while the screen is visible, so connectivity callbacks
        // stop in the background.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectivityReceiver();
    }

    public final Observable observeStartupFlags() {
        // The same zip as observeLoadFlags without the video-end subject, so the skip button can
        // appear while the video plays.
        return Observable.zip(ApplicationProvider.getInstance().getConfigLoadedObservable(), loadFinishedSubject, analyticsReadySubject,
                (first, second, third) -> allTrue3(first, (Boolean) second, (Boolean) third));
    }

    public final void onStartupReady(AuthManager authManager, JaldaToRepository repo, OrderFacade orderFacade,
                                     MediaCache guidesManager, Boolean isReady) {
        payOutstandingIfNeeded();
        uploadProfileImages();
        // Disposing here means a second zipped emission cannot route a second time.
        Disposable orderLoadSubscription = this.orderLoadSubscription;
        if (orderLoadSubscription != null) {
            orderLoadSubscription.dispose();
        }
        AppPreferences.commitPending();
        hideProgressBar();
        // A false result starts nothing and leaves the screen open with the spinner hidden.
        if (isReady) {
            // An unsupported version shows the dialog and returns without finishing.
            if (!ApplicationProvider.getInstance().isVersionSupported(getApplicationContext())) {
                showDeprecatedVersionDialog();
                return;
            }
            boolean isSharingApp = ApplicationProvider.getInstance().isSimpleOrdersOnly() && DralaRixOrderManager.getInstance().isAvailable();
            // Auth is needed for an unregistered or unverified user, an intent session with a
            // stored phone, a missing email with no stored phone, or a forced re-auth; && binds
            // tighter than || within these clauses.
            if (authManager.isUnregistered()
                    || authManager.isPendingVerification()
                    || authManager.hasSessionFromIntent(getIntent()) && authManager.getStoredPhone() != null && !authManager.getStoredPhone().isEmpty()
                    || isEmailMissing() && (authManager.getStoredPhone() == null || authManager.getStoredPhone().isEmpty())
                    || AuthManager.getInstance().isReauthRequired()) {
                if (!authShown) {
                    authShown = true;
                    AuthActivity.start(this);
                }
            } else {
                authManager.clearStoredState();
                authManager.disposeSession();

                String orderId = PushMessageHandler.getInstance().getOrderId();

                // A routed push returns before any count-based routing.
                if (tryAutoRoute()) {
                    return;
                }

                int ordersCount = OrderFacade.getInstance().countOrders(false);
                int activeOrdersCount = OrderFacade.getInstance().countOrders(true);
                // Bundle and saved special orders count only when canGoBack holds; otherwise both
                // stay 0.
                int multiStopOrdersCount = canGoBack() ? repo.getBundleOrdersCount() : 0;
                int sharingOrdersCount = DralaRixOrderManager.getInstance().getOrderCount();
                int savedOrdersCount = canGoBack() && repo.getOrdersById() != null ? repo.getOrdersById().size() : 0;

                // The total combines ordinary and sharing orders only; special-transport counts
                // are compared separately.
                int totalOrdersCount = ordersCount + sharingOrdersCount;

                // For example, one saved order plus one ordinary order, or two sharing orders,
                // both lead to the current-orders list.
                if (savedOrdersCount >= 1 && totalOrdersCount >= 1 || sharingOrdersCount > 1 && totalOrdersCount > 1) {
                    CurrentOrdersActivity.start(this, getBundleType());
                } else if (multiStopOrdersCount >= 1 && totalOrdersCount >= 1) {
                    CurrentOrdersActivity.start(this, getBundleType());
                } else if (savedOrdersCount == 1 && !repo.isHistoryMode()) {
                    openSingleSavedOrder();
                } else if (multiStopOrdersCount == 1 && totalOrdersCount == 0 && !repo.isHistoryMode()) {
                    openFirstBundleOrder();
                } else if (totalOrdersCount == 1 && multiStopOrdersCount == 0 && savedOrdersCount == 0 && sharingOrdersCount == 0
                        && !ArrayUtils.isNullOrEmpty(orderFacade.getOrders())) {
                    if (ApplicationProvider.getInstance().isSimpleOrdersOnly()) {
                        orderFacade.setActiveOrderState(orderFacade.getOrders().get(0).getOrderId(),
                                orderFacade.getOrders().get(0).isCanBeCombined(),
                                orderFacade.getOrders().get(0).isPartOfCombined());
                        routeToNextScreen(PushMessageHandler.getInstance().isChatMessage(), orderId, false, false, isSharingApp);
                    } else if (ApplicationProvider.getInstance().isRouteOnly() || ApplicationProvider.getInstance().isPrivateMode()) {
                        MainActivity.start(this);
                    }
                } else if (activeOrdersCount < 1 && multiStopOrdersCount < 1 && savedOrdersCount <= 1 || repo.isHistoryMode()) {
                    // A finished special-transport push opens the simple history, with the push
                    // cleared so it is not replayed.
                    if (PushMessageHandler.getInstance().isJaldaTo() && PushMessageHandler.getInstance().isStateFinished()) {
                        PushMessageHandler.getInstance().setData(null);
                        PushMessageHandler.getInstance().setType(null);
                        BundlesSimpleHistoryActivity.launchFrom(this, true, null);
                    } else if (totalOrdersCount > 0 && !ArrayUtils.isNullOrEmpty(orderFacade.getOrders())) {
                        orderFacade.setActiveOrderState(orderFacade.getOrders().get(0).getOrderId(),
                                orderFacade.getOrders().get(0).isCanBeCombined(),
                                orderFacade.getOrders().get(0).isPartOfCombined());
                        routeToNextScreen(PushMessageHandler.getInstance().isChatMessage(), orderId, false, false, isSharingApp);
                    } else if (isSharingApp) {
                        OrderInfo sharingOrder = DralaRixOrderManager.getInstance().getCurrentOrder();
                        if (sharingOrder != null) {
                            DralaRixOrderManager.getInstance().setSelectedOrderId(sharingOrder.getOrderId());
                        }
                        DralaRixActivity.startScreen(this, null);
                    } else {
                        // With no orders to show, the fallbacks run in turn: news for a locked or
                        // pending session, then guides, then the policy screens (mode 1 for a
                        // changed code, 3 for pending agreements), then city handling.
                        hideProgressBar();
                        if ((authManager.isSessionLocked() || authManager.hasPendingSession()) && authManager.hasStoredPhone()) {
                            NewsActivity.start(this, true, -1, getNewsActionType(), false);
                            authManager.cancelSession();
                            return;
                        }
                        if (guidesManager.hasValidItems() && guidesManager.isAvailable()) {
                            GuidesActivity.start(this, true, false);
                            AnalyticsManager.getInstance().logRegistrationScreen();
                        } else if (authManager.hasStoredPhone() && authManager.isCodeChanged()) {
                            PrivacyPolicyActivity.start(this, 1);
                        } else if (authManager.hasStoredPhone() && authManager.hasPendingAgreements()) {
                            PrivacyPolicyActivity.start(this, 3);
                        } else {
                            if (departureAddress != null) {
                                OrderFacade.getInstance().setDepartureAddress(departureAddress);
                                OrderFacade.getInstance().setGoodsFlag(true);

                                // A true result means the load chain was restarted for another
                                // city, so this pass must return before finishing.
                                boolean vtmApplied = applyDepartureAddress(departureAddress);

                                LocationStore.getInstance().clearDepartureCity();
                                LocationStore.getInstance().setForced(false);

                                if (vtmApplied) {
                                    return;
                                }
                            }

                            if (!vtmResolved) {
                                vtmResolved = LocationStore.getInstance().isCityResolved();
                            }

                            // City handling runs only when the located city lies outside the
                            // selected VTM and the selection is unresolved or the city has
                            // changed.
                            if (isCityOutsideVtm() && (!vtmResolved || isCityChanged())) {
                                if (shouldShowCitySwitch()) {
                                    CityInfo location = getSelectedCityAtLocation();
                                    if (location != null) {
                                        // A single VTM for the located city is selected together
                                        // with the city, and the load chain restarts.
                                        VtmInfo vtmForCity = getSingleVtmForCity();
                                        if (vtmForCity != null) {
                                            VtmCityManager.getInstance().setLastSelectedVtm(vtmForCity);
                                            VtmCityManager.getInstance().selectCityOnly(location);
                                            VtmCityManager.getInstance().setLastSelectedCity(location);
                                            VtmCityManager.getInstance().setVtmSelectionLocked(true);
                                            VtmCityManager.getInstance().selectCity(location);
                                            VtmCityManager.getInstance().selectVtm(vtmForCity);
                                            VtmCityManager.getInstance().selectOnlyVtmForCity();
                                            onPrepare();
                                            onInitialize();
                                            return;
                                        }
                                        // A certain, unchanged city is locked in and the main
                                        // screen opens; otherwise the city is selected and the VTM
                                        // picker opens with it.
                                        if (!isCityUncertain() && !isCityChanged()) {
                                            VtmCityManager.getInstance().setLastSelectedCity(location);
                                            VtmCityManager.getInstance().setVtmSelectionLocked(true);
                                            VtmCityManager.getInstance().selectCity(location);
                                            MainActivity.start(this);
                                        } else {
                                            VtmCityManager.getInstance().selectCity(location);
                                            VtmCityManager.getInstance().selectOnlyVtmForCity();
                                            if (departureAddress != null) {
                                                LocationStore.getInstance().markDepartureUsed();
                                            }
                                            SelectVtmActivity.openSelectVtmWithLastCity(this);
                                        }
                                    } else if (isUserOutsideCity()) {
                                        // Outside every city, the city picker opens only when it
                                        // is not forced and several cities can be chosen;
                                        // otherwise the first city is persisted and the main
                                        // screen opens.
                                        if (!LocationStore.getInstance().isForced() && VtmCityManager.getInstance().isMultipleCitiesSelectable()) {
                                            if (departureAddress != null) {
                                                LocationStore.getInstance().markDepartureUsed();
                                            }
                                            SelectCityActivity.startForSelection(this);
                                        } else {
                                            VtmCityManager.getInstance().selectCityPersisted(VtmCityManager.getInstance().getFirstCity());
                                            MainActivity.start(this);
                                        }
                                    } else {
                                        MainActivity.start(this);
                                    }
                                } else {
                                    MainActivity.start(this);
                                }
                            } else {
                                requestMissingDepartureAddress();
                                MainActivity.start(this);
                            }
                        }
                    }
                } else if (ApplicationProvider.getInstance().isSimpleOrdersOnly()) {
                    CurrentOrdersActivity.start(this, getBundleType());
                } else if (ApplicationProvider.getInstance().isRouteOnly() || ApplicationProvider.getInstance().isPrivateMode()) {
                    MainActivity.start(this);
                }
            }
            // Every path that did not return above ends here, including the ones where
            // routeToNextScreen already finished the activity.
            stopBackgroundServices();
            finish();
        }
    }

    public final void loadVtmInfo(String authToken) {
        // The caller passes the stored phone. The result is discarded and failures are only
        // logged.
        loginSubscription = PushMessageHandler.getInstance()
                .loadToken(authToken, true)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(value -> {
                }, e -> ErrorLogger.getInstance().logError(e));
    }

    @Override
    public void onNegativeClicked() {
        // Declining the intro only marks the fingerprint as skipped. Declining elsewhere turns
        // notifications off and clears tokens, so hasSavedPinCode and needsPinSetup both become
        // false and routeStart goes straight to the video.
        if (isIntroShown()) {
            biometricSkipped = true;
            ApplicationProvider.getInstance().clearUserSettings();
        } else {
            ApplicationProvider.getInstance().setNotificationsEnabled(false);
            ApplicationProvider.getInstance().clearTokens();
            ApplicationProvider.getInstance().clearUserSettings();
        }
        routeStart(getVideoUriWithDuration());
    }

    public final Observable observeLoadFlags() {
        // All four flags must have a value before the zip emits: config loaded, location stage
        // done, analytics ready and video ended.
        return Observable.zip(ApplicationProvider.getInstance().getConfigLoadedObservable(), loadFinishedSubject, analyticsReadySubject, videoEndSubject,
                (first, second, third, fourth) -> allTrue4(first, (Boolean) second, (Boolean) third, (Boolean) fourth));
    }

    public final void openAuthScreen() {
        AuthActivity.start(this);
    }

    public final int computeBackgroundColor() {
        int bitmapColor = BitmapUtils.getDominantColor(this, R.drawable.splash);
        // A dominant-color brightness of 100 falls below 127 and is darkened by 0.45; 200 is
        // lightened by 0.65.
        return BitmapUtils.getBrightness(bitmapColor) < 127
                ? BitmapUtils.darken(bitmapColor, 0.45f)
                : BitmapUtils.lighten(bitmapColor, 0.65f);
    }

    public final void handleAuthError(Throwable throwable) {
        hideProgressBar();
        // Each auth failure type gets its own dialog or action, and any other error shows the
        // network dialog; all of them are logged.
        if (throwable instanceof AuthCooldownHelper.PasswordChangeRequiredException) {
            onRetry();
        } else if (throwable instanceof AuthCooldownHelper.PasswordResetRequiredException) {
            showClientNotRegisteredDialog();
        } else if (throwable instanceof AuthCooldownHelper.PhoneBlockedException) {
            showBlackListDialog();
        } else if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else if (throwable instanceof WrongAuthTokenException) {
            // A rejected token starts a token load for the stored phone, clears the session, then
            // asks for a company before opening auth.
            loadVtmInfo(AuthManager.getInstance().getStoredPhone());
            clearUserSessionData();
            showCompanySelectDialog(this::openAuthScreen);
        } else {
            showNetworkErrorDialog(this);
        }

        ErrorLogger.getInstance().logError(throwable);
    }

    public final void showVideoIfReady(Boolean ready) {
        // The Boolean is ignored; the button appears only if the video countdown has started.
        View view = messageText;
        if (view != null && countdownStarted) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public final Observable getUserVideoSource() {
        // Without a stored phone the step emits TRUE at once, so logged-out users do not wait on
        // the session; the other video and cash sources work the same way.
        if (AuthManager.getInstance().hasStoredPhone()) {
            return ApplicationProvider.getInstance().getSessionSubject();
        }
        return Observable.just(Boolean.TRUE);
    }

    // Scales the video so that it fills the whole screen
    public final void adjustVideoScale(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            float videoWidth = mediaPlayer.getVideoWidth();
            float videoHeight = mediaPlayer.getVideoHeight();

            float screenWidth = ScreenUtils.getScreenWidth();
            // The full height adds the status and navigation bars to the screen height so the
            // video also covers them.
            float screenHeight = (float) ScreenUtils.getScreenHeight() + ScreenUtils.getStatusBarHeight(this)
                    + ScreenUtils.getNavigationBarHeight(this);

            videoView.setVideoSize((int) videoWidth, (int) videoHeight);

            // A 1080x1920 video (0.5625) on a 1080x2400 full screen (0.45) gives a scale of 1.25
            // on both axes, so the frame grows uniformly and its edges are cropped.
            float scale = videoWidth / videoHeight / (screenWidth / screenHeight);

            videoView.setScaleX(scale);
            videoView.setScaleY(scale);

            // Looping keeps the clip running until the countdown or the skip button ends the
            // stage.
            mediaPlayer.setLooping(true);
        }
    }

    public final Observable getOrderVideoSource() {
        if (AuthManager.getInstance().hasStoredPhone()) {
            return ApplicationProvider.getInstance().getVtmSubject();
        }
        return Observable.just(Boolean.TRUE);
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    public final Completable getCreditCheckCompletable() {
        // Orders are refreshed in the load chain only for a created or finished order push with a
        // stored phone.
        if (PushMessageHandler.getInstance().isOrderCreatedOrFinished() && AuthManager.getInstance().hasStoredPhone()) {
            return OrderFacade.getInstance().refreshOrders(false);
        }
        return Completable.complete();
    }

    public final void payOutstandingIfNeeded() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The payment service starts only when cards are saved and auto-pay is on.
        if (!ArrayUtils.isNullOrEmpty(paymentManager.getCards()) && paymentManager.isAutoPayEnabled()) {
            PaymentService.start(this);
        }
    }

    public final Observable getCashVideoSource() {
        if (AuthManager.getInstance().hasStoredPhone()) {
            return ApplicationProvider.getInstance().observePaymentOptions();
        }
        return Observable.just(Boolean.TRUE);
    }

    public final Observable getVtmSource() {
        // Trips reload only when the route version changed; otherwise an empty list lets the
        // pipeline move on.
        if (AuthManager.getInstance().hasStoredPhone() && vtmChanged && ApplicationProvider.getInstance().canUseRouteTransport()) {
            return RoutesState.getInstance().observeTrips().toObservable();
        }
        return Observable.just(new ArrayList<>());
    }

    public final long getFavoriteId() {
        Intent intent = getIntent();
        if (intent == null) {
            return -1L;
        }
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return -1L;
        }
        // Bundle.getLong returns 0 for a missing key, which saveFavoriteFromIntent treats as no
        // favorite.
        return extras.getLong("FAVORITE_ID");
    }

    public final Observable getCityVideoSource() {
        // Same condition as getVtmSource, but for stops.
        if (AuthManager.getInstance().hasStoredPhone() && vtmChanged && ApplicationProvider.getInstance().canUseRouteTransport()) {
            return RoutesState.getInstance().observeStops().toObservable();
        }
        return Observable.just(new ArrayList<>());
    }

    @Override
    public void onSupportRequested() {
        // Support is handled by the base class's next-screen logic.
        super.openNextScreen();
    }

    public final void startGpsCheck() {
        // A departure address makes location unnecessary, so the stage ends at once.
        if (readDepartureFromIntent() != null) {
            disposeTimer();
            finishInitialLoad();
            return;
        }
        // With permission and an enabled provider, the location request and the two-second timer
        // race, and finishInitialLoad accepts only the first.
        if (hasLocationPermission() && isLocationProviderEnabled()) {
            requestLocation();
            startLoadTimer();
        } else {
            ErrorLogger.getInstance().logInfo(getClass(), "Initial_load", "gps disabled");
            disposeTimer();
            finishInitialLoad();
        }
    }

    public final Observable getLimitSource() {
        // Without route transport or a stored phone, -1 is emitted and checkVtmChanged compares it
        // with the stored version.
        if (AuthManager.getInstance().hasStoredPhone() && ApplicationProvider.getInstance().canUseRouteTransport()) {
            return RoutesState.getInstance().observeVersion().toObservable();
        }
        return Observable.just(-1);
    }

    public final int getNewsActionFlag() {
        Map data = PushMessageHandler.getInstance().getData();
        if (data != null && !data.isEmpty()) {
            String isAction = (String) data.get("is_action");
            // Only an is_action value equal to "true" in any case gives 1; anything else gives -1.
            if (isAction != null && isAction.equalsIgnoreCase("true")) {
                return 1;
            }
        }
        return -1;
    }

    public final Observable getCashSource() {
        // Same condition as getVtmSource, but for day types.
        if (AuthManager.getInstance().hasStoredPhone() && vtmChanged && ApplicationProvider.getInstance().canUseRouteTransport()) {
            return RoutesState.getInstance().observeDayTypes().toObservable();
        }
        return Observable.just(new ArrayList<>());
    }

    /**
     * The values the biometric callback emits; only SUCCESS changes what handleBiometricResult
     * does.
     */
    public enum BiometricResult {
        SUCCESS,
        CANCEL,
        FAILURE
    }
}
