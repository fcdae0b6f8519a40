/*
 * Holds app-wide session state and drives the loading that follows the choice of a service group,
 * given as VtmInfo. subscribeToUpdates merges several cache-or-fetch Completables and reports
 * success through configLoadedSubject or failure through authErrorSubject. loadInitialData checks
 * the stored phone and login status, then hands off to loadVtmData, which starts parallel chains
 * for clients, orders, JaldaTo and settings. Public BehaviorSubjects, the loggedIn and online
 * flags and one CompositeDisposable are the shared state, and the logout and clear methods reset
 * them. Many small getters and setters forward to AppPrefs, SettingsReader and other singletons.
 */
package com.zenrenix.obsavan.provider.application_provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.analytics.AnalyticsManager;
import app.customization.CustomizationManager;
import app.drararex.DraraRexManager;
import app.location.LocationStore;
import app.map2.MapSettings;
import app.news.NewsManager;
import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import app.polls.PollStore;
import app.preferences.AppPreferences;
import app.push2.PushMessageHandler;
import requirements.RequirementsRepository;
import app.settings.AppPrefs;
import app.settings.PushTokenRequests;
import app.settings.SettingsReader;
import settings.VersionInfo;
import app.promotion.PromoCodeController;
import app.sharing.DralaRixOrderManager;
import app.canceling.CancelingRepository;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import crews.CrewListManager;
import history.provider.OrdersHistoryManager;
import language.LanguageManager;
import logging.ErrorLogger;
import jaldato.JaldaToRepository;
import media.MediaContentProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.models.ApiVersion;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.application_provider.models.ObsavanVideo;
import com.zenrenix.obsavan.provider.application_provider.models.VideoContainer;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.locale_provider.models.Language;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.Util;
import com.zenrenix.obsavan.view.activities.TaxiCompanyActivity;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.processors.BehaviorProcessor;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.bumptech.glide.Glide;
import io.reactivex.rxjava3.core.SingleSource;

/**
 * Single shared object reached through getInstance. Its subjects are handed out raw, so any holder
 * can push values or terminal events into them.
 */
public class ApplicationProvider {

    /**
     * Filled by getInstance on its first call. Being public, it can also be read or replaced
     * directly.
     */
    public static ApplicationProvider instance;
    /**
     * Holds the subscriptions that subscribeToUpdates and the load methods start, so
     * clearDisposables can cancel them together. CompositeDisposable.clear leaves the container
     * open for later adds.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Gets true from onListLoaded once news arrives. Gets an error from handleLoadError, or when
     * an AccountBlockedException occurs. After any onError the subject is terminated and later
     * onNext calls are ignored.
     */
    public final BehaviorSubject authErrorSubject = BehaviorSubject.create();
    /**
     * Set to true by onOrdersLoaded when the order-list load in loadVtmData completes.
     */
    public final BehaviorSubject vtmSubject = BehaviorSubject.create();
    /**
     * Set to true at the end of onLoginComplete. loadVtmData declares a local of the same name,
     * which hides this field inside that method.
     */
    public final BehaviorSubject sessionSubject = BehaviorSubject.create();
    /**
     * Receives true only after every Completable merged in subscribeToUpdates has completed.
     */
    public final BehaviorSubject<Boolean> configLoadedSubject = BehaviorSubject.create();
    /**
     * Set to true by onPaymentSignal when the loadJaldaTo chain in loadVtmData completes.
     */
    public final BehaviorSubject paymentSubject = BehaviorSubject.create();
    /**
     * Starts at false, so a new subscriber gets false at once until setLoggedIn pushes a value.
     */
    public final BehaviorSubject loggedInSubject = BehaviorSubject.createDefault(false);
    /**
     * Has no default, so subscribers wait for the first setOnline call.
     */
    public final BehaviorSubject onlineSubject = BehaviorSubject.create();
    /**
     * A Flowable-side processor holding Booleans, not dates. It gets true when the server date
     * arrives and false when that load fails.
     */
    public final BehaviorProcessor statusSubject = BehaviorProcessor.create();
    /**
     * Counter behind nextRequestId. It starts at 0, so the first id handed out is "1".
     */
    public final AtomicInteger requestCounter = new AtomicInteger();
    public final VersionInfo versionInfo;
    /**
     * Created once per ApplicationProvider, so it stays the same for the whole process while the
     * singleton lives.
     */
    public final UUID sessionId = UUID.randomUUID();
    /**
     * Only the clearImageCache task is tracked here. Each call overwrites it, so only the latest
     * task can be disposed.
     */
    public Disposable loadDisposable;
    /**
     * Mirrors loggedInSubject. Write it through setLoggedIn so the field and the subject stay in
     * step.
     */
    public boolean loggedIn = false;
    public boolean online = false;
    public boolean checked;
    /**
     * Written by setPending and forced back to false by resetAllCaches and resetSessionAndFlags.
     */
    public boolean pending;
    /**
     * Stays null until setCachedValue is called, so callers must handle a null Boolean.
     */
    public Boolean cachedValue;

    /**
     * Initializes AuthManager first, then builds the VersionInfo that the version and device
     * queries below read.
     */
    public ApplicationProvider() {
        AuthManager.getInstance()
                .initialize();
        versionInfo = new VersionInfo();
    }

    /**
     * Creates the instance on first use. The null check has no locking.
     */
    public static ApplicationProvider getInstance() {
        if (instance == null) {
            instance = new ApplicationProvider();
        }
        return instance;
    }

    public BehaviorSubject getAuthErrorSubject() {
        return authErrorSubject;
    }

    public BehaviorSubject getVtmSubject() {
        return vtmSubject;
    }

    public BehaviorSubject<Boolean> getSessionSubject() {
        return sessionSubject;
    }

    public BehaviorSubject<Boolean> getConfigLoadedObservable() {
        return configLoadedSubject;
    }

    /** Emits true once the payment signal has come after sign-in. */
    public BehaviorSubject<Boolean> observePaymentOptions() {
        return paymentSubject;
    }

    /**
     * hasValue turns true with the first onNext from onPaymentSignal. It stays true, because the
     * subject keeps its latest value.
     */
    public boolean isPaymentOptionsLoaded() {
        return paymentSubject.hasValue();
    }

    public BehaviorSubject<Boolean> getLoggedInSubject() {
        return loggedInSubject;
    }

    public BehaviorSubject<Boolean> getOnlineSubject() {
        return onlineSubject;
    }

    /**
     * Returns the Boolean status processor: true when the server date loads, false when that load
     * fails.
     */
    public BehaviorProcessor getDateSubject() {
        return statusSubject;
    }

    /**
     * Atomically adds one and returns the new count as text. For example, the counter goes 0 to
     * "1", then "2".
     */
    public synchronized String nextRequestId() {
        return String.valueOf(requestCounter.addAndGet(1));
    }

    /**
     * The version code from VersionInfo, as a decimal string.
     */
    public String getAppVersionString() {
        return String.valueOf(versionInfo.getVersionCode());
    }

    /**
     * Read through AppPrefs.getOrCreateAppId. syncPaymentGateOwner instead compares against
     * AppPrefs.getAppId.
     */
    public String getPaymentGateOwnerId() {
        return AppPrefs.getOrCreateAppId();
    }

    public void setPaymentGateOwnerId(String tmId) {
        // A null or empty id is ignored, so the stored id can't be blanked here. Removing it goes
        // through clearDeviceId.
        if (tmId == null || tmId.isEmpty()) return;
        AppPrefs.setAppId(tmId);
    }

    public long getSavedTimestamp() {
        return AppPrefs.getTimestamp();
    }

    public void setSavedTimestamp(long timestamp) {
        // Zero and negative values are dropped, so setSavedTimestamp(0) keeps the previous stamp.
        if (timestamp > 0L) {
            AppPrefs.setTimestamp(timestamp);
        }
    }

    public int getRetryCount() {
        // Has a floor of 1. A configured 0 or -3 both give 1.
        return Math.max(1, SettingsReader.getAlarmTimeout());
    }

    public String getDeviceId() {
        return versionInfo.getDeviceId(ObsavanApplication.instance());
    }

    public String getDeviceModel() {
        return versionInfo.getDeviceModel(ObsavanApplication.instance());
    }

    /**
     * Compares the installed version code with the customization minimum.
     */
    public boolean isVersionSupported(Context context) {
        int minVersion = getMinAndroidVersion();
        int currentVersion;
        try {
            currentVersion = AppPreferences.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.getInstance()
                    .logError(e);
            // When the lookup fails, the current version is set equal to the minimum. Example: a
            // minimum of 40 and a failed lookup give 40 >= 40, which is true.
            currentVersion = minVersion;
        }

        return currentVersion >= minVersion;
    }

    public int getMinAndroidVersion() {
        // The value comes from the customization data that loadCustomization refreshes.
        return CustomizationManager.getInstance()
                .getInt("min_android_version");
    }

    public boolean isTestMode() {
        return SettingsReader.requiresAuthentication();
    }

    public boolean isDebugMode() {
        return SettingsReader.isAlarmsEnabled();
    }

    /**
     * The field is written before the subject emits, so subscribers that call isLoggedIn see the
     * new value.
     */
    public final void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        loggedInSubject.onNext(loggedIn);
    }

    /**
     * Same order as setLoggedIn: field first, then the emission.
     */
    public final void setOnline(boolean online) {
        this.online = online;
        onlineSubject.onNext(online);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Reads the flag that resetSettings sets through markFirstLoadDone.
     */
    public boolean isRemembered() {
        return AppPrefs.isFirstLoadDone();
    }

    /**
     * Clears the same preference that isTutorialShown reads, setAutoLogin writes and
     * clearUserSettings also clears.
     */
    public void resetUserData() {
        AppPrefs.clearUseFingerPrint();
    }

    /**
     * Backed by the preference that setNotificationsEnabled writes and clearAuth clears.
     */
    public boolean isNotificationsEnabled() {
        return AppPrefs.isWord();
    }

    public void setNotificationsEnabled(boolean enabled) {
        AppPrefs.setWord(enabled);
    }

    /**
     * Returns a container in every case. Any exception is logged and the videos collected so far
     * are kept.
     */
    public VideoContainer getVideoContainer() {
        ArrayList<ObsavanVideo> videoList = new ArrayList<>();

        try {
            ArrayList<JsonObject> elements = SettingsReader.getVideoSettings();

            if (!ArrayUtils.isNullOrEmpty(elements)) {
                // Fields declared final, transient or static in ObsavanVideo are skipped by Gson
                // and keep their defaults.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                // A TypeToken of a non-generic class gives the same Type as ObsavanVideo.class.
                Type videoType = new TypeToken<ObsavanVideo>() {
                }.getType();

                // Reads the first six entries; a shorter list ends in the catch below
                for (int i = 0; i <= 5; i++) {
                    // Videos already parsed stay in videoList. Three settings entries therefore
                    // yield three videos.
                    JsonObject element = elements.get(i);
                    if (element != null) {
                        // Gson can return null, for example for a JSON null. Such results are
                        // skipped.
                        ObsavanVideo video = gson.fromJson(element, videoType);
                        if (video != null) {
                            videoList.add(video);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.getInstance()
                    .logError(e);
        }

        return new VideoContainer(videoList);
    }

    /**
     * Post-processes the filtered list. A null result passes through unchanged. An empty list
     * becomes one FakeCrewType that keeps the timestamp. A single JaldaTo type, when JaldaTo is
     * allowed, gets a hidden non-JaldaTo type placed in front of it, giving [hidden, JaldaTo].
     * Every other list is returned as loaded.
     */
    public ListDraraRex getDraraRex() {
        ListDraraRex draraRex = DraraRexManager.getInstance()
                .loadFilteredDraraRex();

        if (draraRex != null) {
            if (ArrayUtils.isNullOrEmpty(draraRex.getDraraRex())) {
                ArrayList<CrewType> crewTypeList = new ArrayList<>();
                crewTypeList.add(new FakeCrewType());
                return new ListDraraRex(draraRex.getTimestamp(), crewTypeList);
            } else if (draraRex.getDraraRex()
                    .size() == 1) {
                CrewType currentType = draraRex.getDraraRex()
                        .get(0);
                if (currentType != null && currentType.isJaldaTo() && isJaldaToAllowed()) {
                    // The candidate is used only if it is hidden and not itself JaldaTo. Otherwise
                    // the one-entry list is returned as is.
                    CrewType secondaryType = DraraRexManager.getInstance()
                            .findHiddenCrewType(null);
                    if (secondaryType != null && secondaryType.isHidden() && !secondaryType.isJaldaTo()) {
                        ArrayList<CrewType> secondaryList = new ArrayList<>();
                        secondaryList.add(secondaryType);
                        secondaryList.add(currentType);
                        return new ListDraraRex(draraRex.getTimestamp(), secondaryList);
                    }
                }
            }
        }

        return draraRex;
    }

    /**
     * True when getDraraRex gives a non-empty list that is not a single JaldaTo entry. Example:
     * one JaldaTo type paired with a hidden type becomes two entries, so true. A lone JaldaTo type
     * gives false. A null first entry gives true.
     */
    public boolean hasSpecialDraraRex() {
        ListDraraRex draraRex = getDraraRex();
        return draraRex != null && !ArrayUtils.isNullOrEmpty(draraRex.getDraraRex()) && (draraRex.getDraraRex()
                .size() != 1 || draraRex.getDraraRex()
                .get(0) == null || !draraRex.getDraraRex()
                .get(0)
                .isJaldaTo());
    }

    /**
     * With no current client this answers true, which makes isRouteOnly and isPrivateMode false.
     */
    public boolean isSimpleOrdersOnly() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        if (info == null) {
            return true;
        }
        return info.canUseSimpleOrders();
    }

    /**
     * isRouteOnly and isPrivateMode can't both be true, since one needs canUseRouteTransport and
     * the other its negation. Example: simple orders off, special off, route on gives route-only.
     */
    public boolean isRouteOnly() {
        return !isSimpleOrdersOnly() && !isSpecialMode() && canUseRouteTransport();
    }

    /**
     * Needs both a current client and JaldaTo availability from JaldaToRepository.
     */
    public boolean isJaldaToAllowed() {
        return ClientInfoManager.getInstance().getCurrentClient() != null && JaldaToRepository.getInstance()
                .isJaldaToAvailable();
    }

    /**
     * False without a client. Otherwise requires available DraraRex entries and isJaldaToAllowed,
     * which checks the client again.
     */
    public boolean isSpecialMode() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        if (info == null) {
            return false;
        }
        return DraraRexManager.getInstance().hasDraraRexAvailable() && isJaldaToAllowed();
    }

    public boolean isPrivateMode() {
        return !isSimpleOrdersOnly() && !canUseRouteTransport() && isSpecialMode();
    }

    public boolean canUseRouteTransport() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        if (info == null) {
            return false;
        }
        return info.canUseRouteTransport();
    }

    /**
     * Null or empty input throws before anything is stored. Only the Util.hashPin result is kept.
     * getServerUrl reads this same preference and clearTokens removes it.
     */
    public void setPin(String pinCode) {
        if (pinCode == null || pinCode.isEmpty()) {
            throw new IllegalArgumentException("PIN cannot be empty");
        }
        AppPrefs.setUserPin(Util.hashPin(pinCode));
    }

    /**
     * Reads the same preference that setAutoLogin writes.
     */
    public boolean isTutorialShown() {
        return AppPrefs.isUseFingerPrint();
    }

    public void setAutoLogin(boolean shown) {
        AppPrefs.setUseFingerPrint(shown);
    }

    /**
     * Returns the value held in the user-PIN preference, which setPin fills with a hash.
     * loadPaymentGateBalance passes it to createClient.
     */
    public String getServerUrl() {
        return AppPrefs.getUserPin();
    }

    /**
     * Backed by the NeedToRestart preference that setDebugFlag writes.
     */
    public boolean isFirstLaunch() {
        return AppPrefs.isNeedToRestart();
    }

    public void setDebugFlag(boolean isFirstLaunch) {
        AppPrefs.setNeedToRestart(isFirstLaunch);
    }

    /**
     * Clears the preference behind isNotificationsEnabled.
     */
    public void clearAuth() {
        AppPrefs.clearWord();
    }

    /**
     * Sets the flag that isRemembered reads.
     */
    public void resetSettings() {
        AppPrefs.markFirstLoadDone();
    }

    public void clearSavedState() {
        AppPrefs.clearSavedState();
    }

    public boolean isDarkMode() {
        DarkMode darkMode = getDarkMode();
        return darkMode == DarkMode.DARK;
    }

    /**
     * The mode is stored as an enum ordinal. Any other number, including an unset default, maps to
     * SYSTEM, and reordering the DarkMode constants would change what stored numbers mean.
     */
    public DarkMode getDarkMode() {
        int mode = AppPrefs.getDarkMode();
        if (mode == DarkMode.DARK.ordinal()) {
            return DarkMode.DARK;
        } else if (mode == DarkMode.WHITE.ordinal()) {
            return DarkMode.WHITE;
        }
        return DarkMode.SYSTEM;
    }

    /**
     * Stores the ordinal. A null argument throws NullPointerException.
     */
    public void setDarkMode(DarkMode darkMode) {
        AppPrefs.setDarkMode(darkMode.ordinal());
    }

    public boolean isWhiteMode() {
        DarkMode darkMode = getDarkMode();
        return darkMode == DarkMode.WHITE;
    }

    public String getSessionIdText() {
        return sessionId.toString();
    }

    public void clearDeviceId() {
        AppPrefs.clearAppId();
    }

    public void clearTokens() {
        AppPrefs.clearUserPin();
    }

    /**
     * Resets the order template, bonuses, promo codes and media first, then runs the shared
     * resetAllCaches.
     */
    public void clearSession() {
        OrderFacade.getInstance()
                .applyCrewTemplate();
        PaymentManager.getInstance()
                .resetBonuses();
        PromoCodeController.getInstance()
                .clear();
        MediaContentProvider.getInstance()
                .clear();
        resetAllCaches();
    }

    /**
     * A clientId of 0 throws at call time, not on subscribe. The JSON body and the stored phone
     * are captured now, and the network request runs only when the Single is subscribed.
     */
    public Single fetchOrderStatus(long clientId, long orderId, double latitude, double longitude) {
        if (clientId == 0) {
            throw new IllegalArgumentException("client id error");
        }
        JsonObject locationJson = buildLocationJson(clientId, orderId, latitude, longitude);
        String storedPhone = AuthManager.getInstance()
                .getStoredPhone();
        // An IOException from the request reaches subscribers as the Single's error.
        return Single.fromCallable(() -> requestOrderStatus(locationJson, storedPhone));
    }

    /**
     * Deferred until subscribe. No scheduler is set, so it runs on the subscriber's thread.
     */
    public Single updateSettings(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
        return Single.fromCallable(() -> PushTokenRequests.sendTokenStatus(firstFlag, secondFlag, thirdFlag));
    }

    /**
     * Leaves out fields that look unset: an orderId of 0 or less, and a coordinate of exactly 0.
     * Example: (5, 0, 0.0, 27.5) gives {"client_id":5,"lon":27.5}. Negative coordinates are kept.
     */
    public final JsonObject buildLocationJson(long clientId, long orderId, double latitude, double longitude) {
        JsonObject object = new JsonObject();
        object.addProperty("client_id", clientId);
        if (orderId > 0) {
            object.addProperty("order_id", orderId);
        }
        if (latitude != 0) {
            object.addProperty("lat", latitude);
        }
        if (longitude != 0) {
            object.addProperty("lon", longitude);
        }
        return object;
    }

    public static Boolean requestOrderStatus(JsonObject body, String phone) throws IOException {
        return PushTokenRequests.sendCommonRequest(body, phone);
    }

    public void clearUserSettings() {
        AppPrefs.clearUseFingerPrint();
    }

    /**
     * Drops saved and active order data, payment state, media and promo codes, then runs
     * resetAllCaches.
     */
    public void clearUserCache() {
        OrderFacade.getInstance()
                .clearOrderPhoneCache();
        OrderFacade.getInstance()
                .deleteOrderSaved();
        OrderFacade.getInstance()
                .removeActiveOrder();
        PaymentManager.getInstance()
                .resetPaymentState();
        MediaContentProvider.getInstance()
                .clear();
        PromoCodeController.getInstance()
                .clear();
        resetAllCaches();
    }

    /**
     * Resets profile, customization, bonuses, combined orders, template and auth signal.
     * resetAllCaches then disposes the image-cache task, and resetSessionAndFlags last cancels
     * every subscription in disposables.
     */
    public void logout() {
        ClientInfoManager.getInstance()
                .markProfileDirty();
        CustomizationManager.getInstance()
                .clear();
        PaymentManager.getInstance()
                .clearBonusOptions();
        DraraRexManager.getInstance()
                .setCombinedOrders(false);
        OrderFacade.getInstance()
                .destroyTemplate();
        AuthManager.getInstance()
                .resetSignal();
        resetAllCaches();
        resetSessionAndFlags();
    }

    /**
     * Shared by clearSession, clearUserCache and logout. Besides the manager resets, it clears the
     * stored location, disposes the clearImageCache task and sets pending to false.
     */
    public final void resetAllCaches() {
        DraraRexManager.getInstance()
                .reset();
        RequirementsRepository.getInstance()
                .release();
        PaymentManager.getInstance()
                .resetPaymentOptions();
        CrewListManager.getInstance()
                .reset();
        OrderFacade.getInstance()
                .clearAllOrderState();
        PollStore.getInstance()
                .reset();
        DralaRixOrderManager.getInstance()
                .reset();
        LocationStore.getInstance()
                .resetUpdateTime();
        LocationStore.getInstance()
                .setLocation(null);
        CancelingRepository.getInstance()
                .reset();
        OrdersHistoryManager.getInstance()
                .resetCache();
        PromoCodeController.getInstance()
                .setPromoReady(false);
        JaldaToRepository.getInstance()
                .resetSelection();
        disposeLoadTaskIfActive();
        pending = false;
    }

    /**
     * Besides the manager cleanup, clearDisposables cancels the loads started by
     * subscribeToUpdates and loadVtmData.
     */
    public final void resetSessionAndFlags() {
        LanguageManager.getInstance()
                .dispose();
        NewsManager.getInstance()
                .clearItems();
        ClientInfoManager.getInstance()
                .clearDisposables();
        AuthManager.getInstance()
                .clearSubscriptions();
        OrderFacade.getInstance()
                .clearCrewFlags();
        clearDisposables();
        pending = false;
    }

    /**
     * Logs the selected city as an analytics property, then starts the startup loads plus separate
     * server-date and news subscriptions.
     */
    public void subscribeToUpdates(VtmInfo info) {
        CityInfo cityInfo = VtmCityManager.getInstance()
                .getSelectedCity();
        if (cityInfo != null) {
            AnalyticsManager.getInstance()
                    .logUserProperty(cityInfo.getName(), info.getTitle());
        }

        // Each load method starts its work as soon as it is called and returns a Completable
        // backed by a BehaviorSubject. That subject replays its completion or error, so mergeArray
        // sees the result even if the work ends before it subscribes. All six must complete before
        // configLoadedSubject gets true; the first error goes to handleLoadError.
        Disposable loadingDisposable = Completable.mergeArray(loadRequirements(info), loadCustomization(info), loadTaxiCompany(info), loadInitialData(info), loadLanguage(), new CacheableTileProvider(getMapProvider(), 512, 512).prepareTiles())
                .subscribe(() -> configLoadedSubject.onNext(true), e -> handleLoadError(e));
        disposables.add(loadingDisposable);

        // Runs on io and delivers on the main thread, turning success or failure into true or
        // false on statusSubject.
        disposables.add(OrderTimeManager.getInstance()
                .observeServerDate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(date -> onDateLoaded(date), error -> onInitError(error)));

        // The loaded list itself is not used: onListLoaded only pushes true into authErrorSubject.
        disposables.add(NewsManager.getInstance()
                .loadRemoteNews()
                .subscribeOn(Schedulers.io())
                .subscribe(list -> onListLoaded((List) list), e -> ErrorLogger.getInstance()
                        .logError((Throwable) e)));
    }

    /**
     * Glide's clearDiskCache must run off the main thread, hence Schedulers.io. On success the
     * task disposes its own tracked disposable.
     */
    public void clearImageCache() {
        Completable clearTask = Completable.fromAction(() -> clearGlideCache())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());
        loadDisposable = clearTask.subscribe(() -> disposeLoadTask(), e -> ErrorLogger.getInstance()
                .logError(e));
    }

    /**
     * Disposes without checking state. Disposing twice has no further effect.
     */
    public final void disposeLoadTask() {
        Disposable disposable = loadDisposable;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Same as disposeLoadTask, with an isDisposed check first.
     */
    public final void disposeLoadTaskIfActive() {
        Disposable disposable = loadDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * Maps the map type to a provider key. DOUBLE_GIS, and any other or null type, give "gis".
     */
    public final String getMapProvider() {
        MapSettings.MapType type = MapSettings.getInstance()
                .getMapType();
        if (type == MapSettings.MapType.DOUBLE_GIS) {
            return "gis";
        } else if (type == MapSettings.MapType.OSM) {
            return "osm";
        } else if (type == MapSettings.MapType.CUSTOM) {
            return "custom";
        }
        return "gis";
    }

    /**
     * Without a stored phone it starts loadDraraRex on its own, marks the user online and logged
     * in, and completes at once. With a phone, loadStatus decides. A false status completes the
     * result through completeIfFalse, a true status continues into loadVtmData, and an error goes
     * to handleAuthError.
     */
    public final Completable loadInitialData(VtmInfo info) {
        BehaviorSubject subject = BehaviorSubject.create();
        if (AuthManager.getInstance()
                .hasStoredPhone()) {
            disposables.add(AuthManager.getInstance()
                    .loadStatus()
                    .subscribeOn(Schedulers.io())
                    .filter(isLoggedIn -> completeIfFalse(subject, (Boolean) isLoggedIn))
                    .doOnSuccess(isLoggedIn -> loadVtmData(subject, info, (Boolean) isLoggedIn))
                    .subscribe(res -> {
                    }, e -> handleAuthError(subject, (Throwable) e)));
        } else {
            disposables.add(loadDraraRex(info).subscribe(() -> {
            }, e -> ErrorLogger.getInstance()
                    .logError(e)));
            setOnline(true);
            setLoggedIn(true);
            subject.onComplete();
        }
        // On the logged-in path this completes when loadVtmData's merged loads complete.
        return subject.ignoreElements();
    }

    /**
     * Works as the filter predicate. It passes the value through and also completes the subject
     * when the value is false, so loadVtmData runs only for true.
     */
    public static boolean completeIfFalse(BehaviorSubject subject, Boolean result) {
        if (!result) {
            subject.onComplete();
        }
        return result;
    }

    /**
     * Fails the loadInitialData subject, and through it the startup merge. A blocked account also
     * terminates authErrorSubject. Every error is logged.
     */
    public final void handleAuthError(BehaviorSubject subject, Throwable e) {
        subject.onError(e);
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            authErrorSubject.onError(e);
        }
        ErrorLogger.getInstance()
                .logError(e);
    }

    /**
     * Consumer for updatePaymentGate's result. It does nothing.
     */
    public static void onAccountFlag(Boolean sessionResult) {
    }

    /**
     * Starts four loads together. Their merged completion completes initialSubject; a failure goes
     * to handleAuthErrorSilently.
     */
    public final void loadVtmData(BehaviorSubject initialSubject, VtmInfo info, Boolean loggedIn) {
        Completable clientsLoad = ClientInfoManager.getInstance()
                .loadClientsAsync()
                .ignoreElement();
        Completable ordersLoad = OrderFacade.getInstance()
                .loadOrderList(false);
        Completable specialLoad = loadJaldaTo();
        Completable allLoads = Completable.mergeArray(clientsLoad, ordersLoad, specialLoad, loadAppSettings());

        BehaviorSubject sessionSubject = BehaviorSubject.create();
        BehaviorSubject orderSubject = BehaviorSubject.create();
        BehaviorSubject specialSubject = BehaviorSubject.create();
        disposables.add(allLoads.subscribe(initialSubject::onComplete, e -> handleAuthErrorSilently(e)));

        // Sequence: clients, owner-id creation, a delay, clients and employees again, owner sync,
        // then DraraRex, cards, family payments, favourite addresses, promo codes, polls and cars.
        // Arguments such as getTimeoutMs(), getSelectedClientId(), loadPaymentGateBalance(),
        // loadDraraRex(info) and loadClientExtras() are evaluated when the chain is built, before
        // clientsLoad runs. loadDraraRex also starts its own request at that point. doFinally
        // calls onLoginComplete on success, error or disposal.
        disposables.add(clientsLoad.andThen(loadPaymentGateBalance().ignoreElement())
                .delay(getTimeoutMs(), TimeUnit.MILLISECONDS)
                .andThen(ClientInfoManager.getInstance()
                        .fetchClients()
                        .ignoreElement())
                .andThen(ClientInfoManager.getInstance()
                        .fetchEmployees(ClientInfoManager.getInstance()
                                .getSelectedClientId())
                        .ignoreElement())
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> syncPaymentGateOwner())
                .andThen(loadDraraRex(info))
                .andThen(PaymentManager.getInstance()
                        .loadCardsOrDefault(true)
                        .ignoreElement())
                .andThen(PaymentManager.getInstance()
                        .loadFamilyPayments(true)
                        .ignoreElements())
                .andThen(SavedAddressesProvider.getInstance()
                        .loadFavoriteAddresses())
                .flatMapCompletable(existingAddresses -> loadFavouriteAddresses((List) existingAddresses))
                .andThen(loadClientExtras())
                .andThen(PollStore.getInstance()
                        .observePolls()
                        .ignoreElement())
                .andThen(JaldaToRepository.getInstance()
                        .loadCarsOnlyAsync()
                        .ignoreElement())
                .doFinally(() -> onLoginComplete(orderSubject, sessionSubject))
                .subscribe(() -> onSyncStarted(), e -> handleAuthErrorOnly(e)));

        // On completion, vtmSubject gets true. doFinally completes specialSubject whatever the
        // outcome.
        disposables.add(ordersLoad.subscribeOn(Schedulers.io())
                .doFinally(specialSubject::onComplete)
                .doOnComplete(() -> onOrdersLoaded())
                .subscribe(() -> onSecondStep(), e -> handleAuthErrorWith(e)));

        // On completion, paymentSubject gets true through onPaymentSignal.
        disposables.add(specialLoad.subscribeOn(Schedulers.io())
                .doFinally(() -> specialSubject.onComplete())
                .doOnComplete(() -> onPaymentSignal())
                .subscribe(() -> onThirdStep(), e -> handleAuthErrorAgain(e)));
    }

    public static void onSyncStarted() {
    }

    /**
     * Only AccountBlockedException reaches authErrorSubject. Other errors from the login chain are
     * dropped without logging.
     */
    public final void handleAuthErrorOnly(Throwable e) {
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            authErrorSubject.onError(e);
        }
    }

    public static void onSecondStep() {
    }

    /**
     * Same filter as handleAuthErrorOnly, for the order-list chain.
     */
    public final void handleAuthErrorWith(Throwable e) {
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            authErrorSubject.onError(e);
        }
    }

    public static void onThirdStep() {
    }

    /**
     * Same filter, for the JaldaTo chain.
     */
    public final void handleAuthErrorAgain(Throwable e) {
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            authErrorSubject.onError(e);
        }
    }

    public final void onOrdersLoaded() {
        vtmSubject.onNext(true);
    }

    public final void onPaymentSignal() {
        paymentSubject.onNext(true);
    }

    /**
     * Completes at once when no phone is stored or when the device language code is not available.
     * Otherwise it applies that language as a SYSTEM-type Language. A failure there is logged and
     * not passed on to the subject.
     */
    public final Completable loadLanguage() {
        BehaviorSubject subject = BehaviorSubject.create();
        if (!AuthManager.getInstance()
                .hasStoredPhone()) {
            subject.onComplete();
            return subject.ignoreElements();
        }

        String languageCode = LanguageManager.getInstance()
                .getLanguageCode(ObsavanApplication.instance());
        if (LanguageManager.getInstance()
                .isLanguageAvailable(languageCode)) {
            Language language = new Language(languageCode, Language.LanguageType.SYSTEM);
            disposables.add(LanguageManager.getInstance()
                    .setLanguageCompletable(language)
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, e -> ErrorLogger.getInstance()
                            .logError(e)));
        } else {
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    /**
     * When the cached company for this key is stale, it fetches it and clears Glide's disk cache.
     * When it is fresh, it marks the cache CACHE_CHECKED and completes. A fetch error is logged
     * and fails the returned Completable, which fails the startup merge.
     */
    public final Completable loadTaxiCompany(VtmInfo info) {
        BehaviorSubject subject = BehaviorSubject.create();
        TaxiCompanyRepository repository = TaxiCompanyRepository.getInstance();

        if (TaxiCompanyRepository.isStale(repository.getCachedCompany(info), info)) {
            ErrorLogger.getInstance()
                    .logDebug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");

            final Disposable disposable = repository.loadCompany(info.getKey())
                    .subscribeOn(Schedulers.io())
                    .subscribe(value -> completeWith(subject, (TaxiCompanyTimestamped) value), e -> {
                        ErrorLogger.getInstance()
                                .logError((Throwable) e);
                        subject.onError((Throwable) e);
                    });
            disposables.add(disposable);

            Glide.get(ObsavanApplication.instance())
                    .clearDiskCache();
        } else {
            repository.saveWithCacheType(CacheableData.CacheDataType.CACHE_CHECKED, info);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    /**
     * The loaded value is ignored; only the completion matters.
     */
    public static void completeWith(BehaviorSubject subject, TaxiCompanyTimestamped value) {
        subject.onComplete();
    }

    /**
     * Same cache-or-fetch pattern as loadTaxiCompany. A load error is logged and forwarded, so it
     * fails subscribeToUpdates.
     */
    public final Completable loadRequirements(VtmInfo info) {
        BehaviorSubject subject = BehaviorSubject.create();
        RequirementsRepository repository = RequirementsRepository.getInstance();

        if (RequirementsRepository.isOutdated(repository.getNetworkRequirements(), info)) {
            ErrorLogger.getInstance()
                    .logDebug(ApplicationProvider.class, "shouldUpdateListRequirements == true");

            disposables.add(repository.loadRequirements()
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, e -> {
                        ErrorLogger.getInstance()
                                .logError(e);
                        subject.onError(e);
                    }));
        } else {
            repository.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    /**
     * Same pattern. After a successful refresh, Glide's disk cache is cleared so images are loaded
     * again.
     */
    public final Completable loadCustomization(VtmInfo info) {
        BehaviorSubject subject = BehaviorSubject.create();
        CustomizationManager manager = CustomizationManager.getInstance();

        if (CustomizationManager.isOutdated(manager.getCustomization(), info)) {
            ErrorLogger.getInstance()
                    .logDebug(ApplicationProvider.class, "shouldUpdateCustomization == true");

            disposables.add(manager.loadCustomization()
                    .doOnComplete(() -> clearGlideCache())
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, e -> {
                        ErrorLogger.getInstance()
                                .logError(e);
                        subject.onError(e);
                    }));
        } else {
            manager.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    public static void clearGlideCache() {
        Glide.get(ObsavanApplication.instance())
                .clearDiskCache();
    }

    /**
     * Unlike the other loaders, an error is logged and then treated as completion, so a failed
     * refresh never fails startup or the login chain.
     */
    public final Completable loadDraraRex(VtmInfo info) {
        BehaviorSubject subject = BehaviorSubject.create();
        DraraRexManager manager = DraraRexManager.getInstance();

        ListDraraRex draraRex = manager.getDraraRexCache();
        if (DraraRexManager.isOutdated(draraRex, info)) {
            ErrorLogger.getInstance()
                    .logDebug(ApplicationProvider.class, "shouldUpdateListDraraRex == true");

            disposables.add(manager
                    .loadDraraRex()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, e -> {
                        ErrorLogger.getInstance()
                                .logError(e);
                        subject.onComplete();
                    }));
        } else {
            manager.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    /**
     * Loads agreements only while AuthManager reports authorizing. Otherwise it completes at once.
     */
    public final Completable loadAppSettings() {
        if (AuthManager.getInstance()
                .isAuthorizing()) {
            return AuthManager.getInstance()
                    .loadAgreements()
                    .ignoreElement();
        }
        return Completable.complete();
    }

    /**
     * Expects "major.minor". "3.1" gives ApiVersion(3, 1). "3", "3.1.2" or non-numeric parts fall
     * through to ApiVersion.getUnknown.
     */
    public ApiVersion getApiVersion() {
        String ver = ObsavanApplication.instance()
                .getString(R.string.api_version);
        String[] versions = ver.split("\\.");
        if (versions.length == 2) {
            try {
                int major = Integer.parseInt(versions[0]),
                        minor = Integer.parseInt(versions[1]);
                return new ApiVersion(major, minor);
            } catch (Throwable t) {
                ErrorLogger.getInstance()
                        .logError(t);
            }
        }
        return ApiVersion.getUnknown();
    }

    /**
     * Reloads the token for the stored phone, then loadStatusSingle. The result goes to the no-op
     * onAccountFlag and errors go to the no-op ignoreError.
     */
    public final void updatePaymentGate() {
        String storedPhone = AuthManager.getInstance()
                .getStoredPhone();
        Disposable sessionDisposable = PushMessageHandler.getInstance()
                .loadToken(storedPhone, true)
                .flatMap(sessionResult -> loadDarkModeFlag(sessionResult))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onAccountFlag((Boolean) result), e -> ignoreError((Throwable) e));
        disposables.add(sessionDisposable);
    }

    /**
     * The session result is not used; it just switches to loadStatusSingle.
     */
    public final SingleSource loadDarkModeFlag(Boolean sessionResult) {
        return loadStatusSingle();
    }

    public static void ignoreError(Throwable e) {
    }

    /**
     * Requests a session only when a phone is stored and the handler's sound name is non-empty.
     * Otherwise it answers true at once.
     */
    public final Single loadStatusSingle() {
        PushMessageHandler handler = PushMessageHandler.getInstance();

        if (AuthManager.getInstance()
                .hasStoredPhone() && handler.getSoundName() != null && !handler.getSoundName()
                .isEmpty()) {
            return handler.requestSessionAsync(true);
        }
        return Single.just(Boolean.TRUE);
    }

    /**
     * When the active client has no payment-gate owner id, it asks ClientInfoManager to create
     * one, passing getServerUrl as the fifth argument. Otherwise it gives true.
     */
    public final Single loadPaymentGateBalance() {
        ClientInfo selectedClient = findActiveClient();
        if (selectedClient != null && TextUtils.isEmpty(selectedClient.getPaymentGateOwnerId())) {
            return ClientInfoManager.getInstance()
                    .createClient(null, null, null, null, getServerUrl(), null);
        }
        return Single.just(Boolean.TRUE);
    }

    /**
     * Uses the same test as loadPaymentGateBalance: 1000 ms when an owner id still has to be
     * created, 1 ms otherwise.
     */
    public final long getTimeoutMs() {
        ClientInfo selectedClient = findActiveClient();
        return (selectedClient != null && TextUtils.isEmpty(selectedClient.getPaymentGateOwnerId())) ? 1000 : 1;
    }

    /**
     * Returns null for a null or empty list, or when no entry qualifies. Null entries are skipped.
     */
    public final ClientInfo findActiveClient() {
        List<ClientInfo> clientList = ClientInfoManager.getInstance()
                .getClientList();
        if (clientList == null || clientList.isEmpty()) {
            return null;
        }

        // First entity, family super-user or personal (non family member) account
        for (ClientInfo client : clientList) {
            if (client != null && (client.isEntityClientType() || client.isFamilyAccountForSuperUser() || (client.isPersonalAccount() && !client.isFamilyAccountForSimpleUser()))) {
                return client;
            }
        }

        return null;
    }

    /**
     * Loads order states only when a client exists, can use JaldaTo and the new flow is enabled.
     */
    public final Completable loadJaldaTo() {
        ClientInfo clientInfo = ClientInfoManager.getInstance()
                .getCurrentClient();
        if (clientInfo != null && clientInfo.canUseJaldaTo() && JaldaToRepository.getInstance()
                .isNewFlowEnabled()) {
            return JaldaToRepository.getInstance()
                    .loadOrderStatesAsync();
        }
        return Completable.complete();
    }

    /**
     * Reconciles addresses from SavedAddressesProvider with the client's favourites. If only the
     * favourites have entries, sub-clients are saved. If only addresses have entries, the
     * type-filtered list is sent through createClient. If isSameAddressList matches, sub-clients
     * are saved. Example: two non-empty lists that isSameAddressList reports as different fall
     * through to a plain completion.
     */
    public final Completable loadFavouriteAddresses(List addresses) {
        ClientInfoManager infoManager = ClientInfoManager.getInstance();
        ClientInfo clientInfo = infoManager.getCurrentClient();

        if (clientInfo == null) {
            return Completable.complete();
        }

        List currentFavs = clientInfo.getFavourites();
        if (currentFavs != null && !currentFavs.isEmpty() && (addresses == null || addresses.isEmpty())) {
            List clients = infoManager.getSubClients();
            if (clients != null && !clients.isEmpty()) {
                return SavedAddressesProvider.getInstance()
                        .buildSaveCompletable(clients);
            } else {
                return Completable.complete();
            }
        } else if (addresses != null && !addresses.isEmpty() && (currentFavs == null || currentFavs.isEmpty())) {
            List validAddresses = infoManager.filterByType(addresses);
            return ClientInfoManager.getInstance()
                    .createClient(null, null, null, null, null, validAddresses)
                    .ignoreElement();
        } else if (SavedAddressesProvider.getInstance()
                    .isSameAddressList(addresses, currentFavs)) {
            List clients = infoManager.getSubClients();
            if (clients != null && !clients.isEmpty()) {
                return SavedAddressesProvider.getInstance()
                        .buildSaveCompletable(clients);
            } else {
                return Completable.complete();
            }
        }

        return Completable.complete();
    }

    /**
     * Loads promo codes for the current client id. With no client it completes at once.
     */
    public final Completable loadClientExtras() {
        ClientInfo currentClient = ClientInfoManager.getInstance()
                .getCurrentClient();
        if (currentClient != null) {
            return PromoCodeController.getInstance()
                    .loadPromoCodes(currentClient.getId())
                    .ignoreElement();
        }
        return Completable.complete();
    }

    /**
     * Compares ignoring case, so "AB12" against a stored "ab12" causes no update. A different
     * non-empty id is stored and then updatePaymentGate runs.
     */
    public final void syncPaymentGateOwner() {
        ClientInfo selectedClient = findActiveClient();
        String currentOwner = AppPrefs.getAppId();
        if (selectedClient == null) {
            return;
        }

        String reportedOwner = selectedClient.getPaymentGateOwnerId();
        if (reportedOwner != null && !reportedOwner.isEmpty() && !reportedOwner.equalsIgnoreCase(currentOwner)) {
            setPaymentGateOwnerId(reportedOwner);
            updatePaymentGate();
        }
    }

    /**
     * Runs from doFinally, so it also runs after an error or disposal of the login chain. It
     * completes the two local subjects from loadVtmData, sets logged in and online, emits on
     * sessionSubject, then refreshes payment-related state.
     */
    public final void onLoginComplete(BehaviorSubject initialSubject, BehaviorSubject vtmsSubject) {
        updateRefCode();

        setLoggedIn(true);
        initialSubject.onComplete();

        PaymentManager.getInstance()
                .resetPaymentState();
        setOnline(true);
        vtmsSubject.onComplete();
        sessionSubject.onNext(true);
        DraraRexManager.getInstance()
                .clearSortedLists();
        ClientInfoManager.getInstance()
                .updatePaymentGate();
        PaymentManager.getInstance()
                .reInitAuction();
    }

    /**
     * When the client has no referral code but PromoCodeController still holds a stored value, the
     * controller state is reset.
     */
    public final void updateRefCode() {
        ClientInfo currentClient = ClientInfoManager.getInstance()
                .getCurrentClient();
        if (currentClient != null) {
            String storedRefCode = PromoCodeController.getInstance()
                    .getStoredStringW();
            String rawRefCode = currentClient.getRefCodeFromUsers();
            if ((rawRefCode == null || rawRefCode.isEmpty()) && storedRefCode != null && !storedRefCode.isEmpty()) {
                PromoCodeController.getInstance()
                        .resetState();
            }
        }
    }

    /**
     * clear cancels the current subscriptions but keeps the container usable, so later loads can
     * add to it.
     */
    public final void clearDisposables() {
        disposables.clear();
    }

    /**
     * The date value is not used; the only result is true on statusSubject.
     */
    public final void onDateLoaded(Date date) {
        statusSubject.onNext(true);
    }

    public final void onInitError(Throwable e) {
        statusSubject.onNext(false);
    }

    /**
     * Pushes true into authErrorSubject whatever the list contains.
     */
    public final void onListLoaded(List newsList) {
        authErrorSubject.onNext(true);
    }

    /**
     * Blocked accounts terminate authErrorSubject. All errors, blocked or not, are logged.
     */
    public final void handleAuthErrorSilently(Throwable e) {
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            authErrorSubject.onError(e);
        }
        ErrorLogger.getInstance()
                .logError(e);
    }

    /**
     * Any startup failure terminates authErrorSubject. After that, later true values from
     * onListLoaded are ignored.
     */
    public final void handleLoadError(Throwable e) {
        authErrorSubject.onError(e);
        ErrorLogger.getInstance()
                .logError(e);
    }

    public Boolean getCachedValue() {
        return cachedValue;
    }

    public void setCachedValue(Boolean cachedValue) {
        this.cachedValue = cachedValue;
    }

    /**
     * Holds a plain flag set only through setChecked.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean waited) {
        this.checked = waited;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Can be overwritten here at any time. resetAllCaches and resetSessionAndFlags both force it
     * back to false.
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

}
