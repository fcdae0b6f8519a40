/*
 * Base activity that gets one device location for a waiting consumer by starting one or more of
 * three sources: the platform LocationManager, the Google fused provider, and an asynchronous
 * stream from YandexLocationUtils. LocationStore's status flags and locationError decide which
 * sources run. Callers go through startLocationRequest or requestSingleLocation, which store a
 * consumer; a location-settings check then leads to selectLocationSource, which starts the chosen
 * sources. The first source to report sets the shared locationObtained flag, hands the fix to each
 * pending consumer once and clears it, and unregisters its own listener. That flag keeps later
 * callbacks from delivering again, and the lifecycle overrides unregister listeners and dispose
 * subscriptions on pause and destroy.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.location.LocationStore;
import app.location2.DelegatingLocationCallback;
import app.location2.YandexLocationUtils;
import app.promotion.PromoCodeController;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.zenrenix.obsavan.provider.location_provider.internal.YandexLocatorHelper;

import logging.ErrorLogger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import com.tbruyelle.rxpermissions2.Permission;

/**
 * Subclasses inherit the location plumbing; the public fields are the state that the listener, the
 * callback and the Rx subscribers below read and reset between requests.
 */
public class LocationActivity extends ConnectivityActivity {

    /**
     * Request code for the settings-resolution dialog; onActivityResult matches it to restart
     * source selection when the user accepts.
     */
    private static final int REQUEST_CHECK_SETTINGS = 4240;
    /**
     * Fused requests ask for a fix every 1000 ms but accept one as often as every
     * FASTEST_INTERVAL_MS, 500 ms.
     */
    private static final int INTERVAL_MS = 1000;
    /**
     * Delay between a fix in device mode and the follow-up onGoogleLocation call that
     * scheduleGoogleLocation sets up.
     */
    private static final int SCHEDULED_LOCATION_DELAY_MS = 2000;
    private static final int FASTEST_INTERVAL_MS = 500;
    /**
     * Label written into the locator's debug message in place of getLocationSourceLabel.
     */
    private static final String NONE_TRANSPORT = "GPS not used";
    /**
     * Holds the permission-request subscription; it is created in onCreate, so
     * requestSingleLocation must not run before that, and it is cleared in onDestroy.
     */
    public CompositeDisposable compositeSubscription;
    /* Google location api */
    public FusedLocationProviderClient fusedClient;
    public LocationRequest locationRequest;
    /**
     * Wraps the fused callback so it can be detached; requestFusedLocationUpdates treats a
     * detached or missing wrapper as a sign to rebuild everything through startLocationUpdates.
     */
    public DelegatingLocationCallback locationCallback;
    /**
     * Set by onYandexError; it makes shouldUseDeviceLocation true and lets the fused callback mark
     * the location as obtained.
     */
    public boolean locationError;
    /**
     * Timer from scheduleGoogleLocation; it is disposed whenever a fused or device-mode platform
     * fix arrives first, so the delayed delivery does not run.
     */
    public Disposable gpsSubscription;
    /* Device api */
    public LocationManager locationManager;
    public LocationListener locationListener;
    /* General */
    public boolean locationObtained;
    /**
     * Consumer stored by startLocationRequest; each source calls it at most once and then sets it
     * to null.
     */
    public LocationConsumer firstConsumer;
    /**
     * Consumer stored by requestSingleLocation, handled in the same call-once-then-null way as
     * firstConsumer.
     */
    public LocationConsumer secondConsumer;
    public Disposable yandexSubscription;

    /**
     * Static helper used as the RxJava error handler of the permission request in
     * requestSingleLocation.
     */
    public static void logError3(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }


    /**
     * Text appended to the debug log lines, chosen by LocationStore.isAvailable.
     */
    public final String getLocationSourceLabel() {
        if (LocationStore.getInstance().isAvailable()) {
            return "using GPS";
        } else {
            return "GPS not used";
        }
    }

    /**
     * Expiry is the store's last update time plus 30 minutes; a last update at t ms gives t +
     * 1,800,000 ms.
     */
    public final Calendar getLocationExpiry() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(LocationStore.getInstance().getLastUpdateTime());
        c.add(Calendar.MINUTE, 30);
        return c;
    }

    /**
     * Both fine and coarse permission must be granted; if either is missing the result is false.
     */
    public boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The service is fetched only with permission, otherwise locationManager stays null and
     * initLocationListener and the update requests skip the platform source.
     */
    public final void initLocationManager() {
        if (isGpsPreferred() || shouldUseDeviceLocation()) {
            if (hasLocationPermission()) {
                locationManager = (LocationManager) getApplicationContext().
                        getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    /**
     * Needs locationManager, so it must run after initLocationManager; the replaced listener is
     * dropped here without being unregistered.
     */
    public final void initLocationListener() {
        if (isGpsPreferred() || shouldUseDeviceLocation()) {
            if (locationManager != null) {
                if (locationListener != null){
                    locationListener = null;
                }
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Only the first fix of a request is delivered; later ones fall to the
                        // else branch.
                        if (!locationObtained) {
                            // The GPS-preferred and device-mode branches match, except that device
                            // mode also cancels a pending delayed fused delivery.
                            if (isGpsPreferred()) {
                                locationObtained = true;
                                if (firstConsumer != null) {
                                    firstConsumer.onLocation(location);
                                    firstConsumer = null;
                                }
                                if (secondConsumer != null) {
                                    secondConsumer.onLocation(location);
                                    secondConsumer = null;
                                }
                                if (locationManager != null) {
                                    // One-shot: the listener unregisters itself after delivering.
                                    locationManager.removeUpdates(this);
                                }
                                // A class-level lock orders this store write against the writes
                                // from the fused and locator paths.
                                synchronized (LocationActivity.class) {
                                    LocationStore.getInstance().setLocation(location);
                                    Class<LocationActivity> tag = LocationActivity.class;
                                    String text = String.format("Location obtained from device api %1$s",
                                            getLocationSourceLabel());
                                    ErrorLogger.getInstance().logDebug(tag, text);
                                }
                            } else if (shouldUseDeviceLocation()) {
                                locationObtained = true;
                                if (gpsSubscription != null) {
                                    gpsSubscription.dispose();
                                    gpsSubscription = null;
                                }
                                if (firstConsumer != null) {
                                    firstConsumer.onLocation(location);
                                    firstConsumer = null;
                                }
                                if (secondConsumer != null) {
                                    secondConsumer.onLocation(location);
                                    secondConsumer = null;
                                }
                                if (locationManager != null) {
                                    locationManager.removeUpdates(this);
                                }
                                synchronized (LocationActivity.class) {
                                    LocationStore.getInstance().setLocation(location);
                                    Class<LocationActivity> tag = LocationActivity.class;
                                    String text = String.format("Location obtained from device api %1$s",
                                            getLocationSourceLabel());
                                    ErrorLogger.getInstance().logDebug(tag, text);
                                }
                            }
                        } else {
                            // A fix that arrives after another source has won only unregisters the
                            // listener.
                            if (locationManager != null) {
                                locationManager.removeUpdates(this);
                            }
                        }
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                };
            }
        }
    }

    /**
     * The request's priority depends on LocationStore.isAvailable through getLocationPriority, so
     * it is fixed at creation time.
     */
    public final void initFusedClient() {
        if (isFusedLocationPreferred() || shouldUseDeviceLocation()) {
            fusedClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            locationRequest = LocationRequest.create().setInterval(INTERVAL_MS)
                    .setFastestInterval(FASTEST_INTERVAL_MS)
                    .setPriority(getLocationPriority());
        }
    }

    /**
     * Needs fusedClient, so it must run after initFusedClient; otherwise locationCallback stays as
     * it was.
     */
    public final void initLocationCallback() {
        if (isFusedLocationPreferred() || shouldUseDeviceLocation()) {
            if (fusedClient != null) {
                LocationCallback callback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (!locationObtained) {
                            // In device mode with no locator error, the flag stays false here;
                            // onGoogleLocation sets it when the timer scheduled below fires 2000
                            // ms later.
                            if (isFusedLocationPreferred() || locationError) {
                                locationObtained = true;
                            }
                            // Uses the newest fix in the batch.
                            Location location = locationResult.getLastLocation();
                            if (firstConsumer != null) {
                                if (isFusedLocationPreferred() || shouldUseDeviceLocation()) {
                                    firstConsumer.onLocation(location);
                                    firstConsumer = null;
                                    // Cancels any delayed delivery still pending from an earlier
                                    // fix.
                                    if (gpsSubscription != null) {
                                        gpsSubscription.dispose();
                                        gpsSubscription = null;
                                    }
                                }
                            }
                            if (secondConsumer != null) {
                                if (isFusedLocationPreferred() || shouldUseDeviceLocation()) {
                                    secondConsumer.onLocation(location);
                                    secondConsumer = null;
                                    if (gpsSubscription != null) {
                                        gpsSubscription.dispose();
                                        gpsSubscription = null;
                                    }
                                }
                            }
                            // After the first batch, both the fused and the platform listeners are
                            // removed, so this path stops every device source.
                            if (fusedClient != null && locationCallback != null) {
                                fusedClient.removeLocationUpdates(locationCallback);
                            }
                            if (locationManager != null && locationListener != null) {
                                locationManager.removeUpdates(locationListener);
                            }
                            synchronized (LocationActivity.class) {
                                if (isFusedLocationPreferred() || shouldUseDeviceLocation()) {
                                    Class<LocationActivity> tag = LocationActivity.class;
                                    String text = String.format("Location obtained from google api %1$s",
                                            getLocationSourceLabel());
                                    ErrorLogger.getInstance().logDebug(tag, text);
                                    LocationStore.getInstance().setLocation(location);
                                }
                            }
                            // Device mode schedules a second, delayed delivery of the same fix
                            // through onGoogleLocation.
                            if (shouldUseDeviceLocation()) {
                                scheduleGoogleLocation(location);
                            }
                        } else {
                            // A batch after the flag is set only unregisters both listeners.
                            if (fusedClient != null && locationCallback != null) {
                                fusedClient.removeLocationUpdates(locationCallback);
                            }
                            if (locationManager != null && locationListener != null) {
                                locationManager.removeUpdates(locationListener);
                            }
                        }
                    }
                };
                // Only the wrapper is kept; it is what gets registered, removed and detached.
                locationCallback = new DelegatingLocationCallback(callback);
            }
        }
    }

    /**
     * False when locationManager was never created, for example without permission.
     */
    public boolean isGpsEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Looks up the service itself instead of using the field, so it works before
     * initLocationManager. With the store unavailable and the network provider on, it checks
     * NETWORK_PROVIDER; otherwise it checks GPS_PROVIDER.
     */
    public boolean isLocationProviderEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationStore.getInstance().isAvailable() || !isNetworkProviderEnabled() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
    }

    public boolean isNetworkProviderEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True until the expiry instant, including the instant itself.
     */
    public boolean isLocationFresh() {
        Calendar calendar = getLocationExpiry();

        return Calendar.getInstance().compareTo(calendar) <= 0;
    }

    /**
     * Same two-permission check as hasLocationPermission, done through ContextCompat.
     */
    public boolean hasAllLocationPermissions() {
        boolean networkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean gpsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return networkPermission && gpsPermission;
    }

    /**
     * Settings are satisfied, so sources can start at once.
     */
    public final void onLocationSettingsOk(LocationSettingsResponse locationSettingsResponse) {
        selectLocationSource();
    }

    /**
     * Only a resolvable failure with promptRequired shows the dialog; any other failure starts no
     * source.
     */
    public final void onLocationSettingsFailed(boolean promptRequired, Exception exception) {
        if (promptRequired && exception instanceof ResolvableApiException) {
            onLocationResolutionRequired();

            try {
                // Records the time the prompt was shown through setUpdateInterval, before the
                // dialog opens.
                LocationStore.getInstance().setUpdateInterval(System.currentTimeMillis());
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                // The user's answer comes back through onActivityResult under
                // REQUEST_CHECK_SETTINGS.
                resolvable.startResolutionForResult(LocationActivity.this, REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException e) {
                // Ignore the error.
            }
        }
    }

    /**
     * Empty hook that subclasses may override to react just before the settings dialog is shown.
     */
    public void onLocationResolutionRequired() {
    }

    /**
     * Without permission this returns silently. Both listeners are bound to the activity, so the
     * Tasks API drops them when it stops.
     */
    public final void requestLocationSettings(boolean promptRequired) {
        if (!hasLocationPermission()) {
            return;
        }
        if (locationRequest == null) {
            // Builds a default request when initFusedClient skipped it because of the current
            // mode.
            locationRequest = createLocationRequest();
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getApplicationContext())
                .checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, this::onLocationSettingsOk);
        task.addOnFailureListener(this, exception -> {
            onLocationSettingsFailed(promptRequired, exception);
        });
    }

    /**
     * A denied permission ends the request with no callback to the consumer.
     */
    public final void onSettingsCheckResult(boolean promptRequired, Permission permissionResult) {
        if (permissionResult.granted) {
            requestLocationSettings(promptRequired);
        }
    }

    /**
     * Clears any stored fix, resets the guard and stores the consumer, then asks for permission;
     * only a grant continues to the settings check.
     */
    public void requestSingleLocation(
            final LocationConsumer consumer,
            final boolean promptRequired) {
        LocationStore locationStore = LocationStore.getInstance();
        // With the store cleared, onResume will also restart selection while no fix is stored.
        locationStore.setLocation(null);
        locationObtained = false;
        secondConsumer = consumer;

        Disposable subscription =
                requestLocationPermission()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(permissionResult ->
                                onSettingsCheckResult(promptRequired, (Permission) permissionResult),
                                throwable -> logError3((Throwable) throwable));
        // Tracked so onDestroy can cancel a permission request that is still open.
        compositeSubscription.add(subscription);
    }

    /**
     * Unlike requestSingleLocation, it keeps the stored fix and calls requestLocationSettings
     * without asking for permission.
     */
    public void startLocationRequest(final LocationConsumer consumer, final boolean promptRequired) {
        locationObtained = false;
        firstConsumer = consumer;
        LocationStore locationStore = LocationStore.getInstance();
        boolean locationStale = locationStore.isStale();
        // The dialog is offered only if the stored fix is stale: with promptRequired true and a
        // fresh store, false is passed, so a failed check stays silent.
        requestLocationSettings(promptRequired && locationStale);
    }

    public final void onYandexLocation(Location location) {
        // A fix with a latitude or longitude of exactly zero is treated as no result and ignored,
        // leaving the request open for other sources.
        if (!locationObtained && location.getLatitude() != 0 && location.getLongitude() != 0) {
            locationObtained = true;
            // Ends the locator stream after its first usable fix.
            if (yandexSubscription != null) {
                yandexSubscription.dispose();
                yandexSubscription = null;
            }
            if (firstConsumer != null) {
                firstConsumer.onLocation(location);
                firstConsumer = null;
            }
            if (secondConsumer != null) {
                secondConsumer.onLocation(location);
                secondConsumer = null;
            }
            synchronized (LocationActivity.class) {
                LocationStore.getInstance().setLocation(location);
                Class<LocationActivity> tag = LocationActivity.class;
                String text = String.format("Location obtained from yandex api %1$s",
                        NONE_TRANSPORT);
                ErrorLogger.getInstance().logDebug(tag, text);
            }
            // In device mode the locator fix is also delivered again after a delay through
            // scheduleGoogleLocation.
            if (shouldUseDeviceLocation()) {
                scheduleGoogleLocation(location);
            }
        }
    }

    /**
     * Falls back to the device sources: setting locationError makes shouldUseDeviceLocation true,
     * so startLocationUpdates builds both the fused and platform paths.
     */
    public final void onYandexError(Throwable throwable) {
        locationObtained = false;
        locationError = true;
        ErrorLogger.getInstance().logError(throwable);
        startLocationUpdates();
    }

    /**
     * Runs when the delayed timer fires and acts only if no source has set the guard; it does not
     * write the store, because the caller stored this fix before scheduling.
     */
    public final void onGoogleLocation(Location location) {
        if (!locationObtained) {
            synchronized (LocationActivity.class) {
                locationObtained = true;
                if (firstConsumer != null) {
                    firstConsumer.onLocation(location);
                    firstConsumer = null;
                }
                if (secondConsumer != null) {
                    secondConsumer.onLocation(location);
                    secondConsumer = null;
                }
                Class<LocationActivity> tag = LocationActivity.class;
                String text = String.format("Location obtained from google api %1$s",
                        getLocationSourceLabel());
                ErrorLogger.getInstance().logDebug(tag, text);
                // Disposes the timer whose completion called this method.
                gpsSubscription.dispose();
            }
        }
    }

    public final void onGoogleError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
        gpsSubscription.dispose();

    }

    /**
     * Device mode applies when status0 is set, when the locator is usable but the network check
     * fails, or after a locator error.
     */
    public final boolean shouldUseDeviceLocation() {
        return LocationStore.getInstance().isStatus0() || (isYandexLocatorAvailable() && !isNetworkAvailable()) || locationError;
    }

    public final boolean isGpsPreferred() {
        return LocationStore.getInstance().isStatus1();
    }

    public final boolean isFusedLocationPreferred() {
        return LocationStore.getInstance().isStatus2();
    }

    /**
     * The locator needs both status3 and a non-empty key.
     */
    public final boolean isYandexLocatorAvailable() {
        return LocationStore.getInstance().isStatus3() && !TextUtils.isEmpty(YandexLocatorHelper.YANDEX_LOCATOR_KEY);
    }

    /**
     * Creates any missing client or manager, then stops without permission; the listener and
     * callback are rebuilt on each call, replacing earlier ones.
     */
    public final void startLocationUpdates() {
        if (fusedClient == null) {
            initFusedClient();
        }
        if (locationManager == null) {
            initLocationManager();
        }
        if (!hasAllLocationPermissions()) {
            return;
        }
        initLocationListener();
        initLocationCallback();
        requestLocationManagerUpdates();
        requestFusedLocationUpdates();
    }

    /**
     * Same settings as the request built in initFusedClient, used when that one was skipped.
     */
    public LocationRequest createLocationRequest() {
        return LocationRequest.create().setInterval(INTERVAL_MS)
                .setFastestInterval(FASTEST_INTERVAL_MS)
                .setPriority(getLocationPriority());
    }

    /**
     * The locator result and any error are delivered on the main thread, where they change the
     * shared fields.
     */
    public final void subscribeYandexLocation() {
        yandexSubscription = YandexLocationUtils
                .getLocationAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        location -> onYandexLocation(location),
                        throwable -> onYandexError(throwable));
    }

    /**
     * Registers only while the GPS provider is enabled, even when getLocationProviderName returns
     * the network provider. Zero time and distance ask for every update.
     */
    public final void requestLocationManagerUpdates() {
        if (hasAllLocationPermissions()) {
            if (locationManager != null && locationListener != null) {
                if (isGpsEnabled()) {
                    if (locationListener != null) {
                        locationManager.requestLocationUpdates(getLocationProviderName(), 0L, 0f, locationListener);
                    } else {
                        startLocationUpdates();
                    }
                }
            }
        }

    }

    /**
     * A missing or detached callback makes startLocationUpdates build a fresh one and call back
     * here to register it.
     */
    public final void requestFusedLocationUpdates() {
        if (hasAllLocationPermissions()) {
            if (fusedClient != null) {
                if (locationCallback != null && !locationCallback.isDetached()) {
                    fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
                } else {
                    startLocationUpdates();
                }
            }
        }
    }

    /**
     * Order of precedence: fused, then platform GPS, then the locator when the network check
     * passes, then device mode. Device mode starts the platform and fused sources together and
     * adds the locator when the network check passes and the store is not available.
     */
    public final void selectLocationSource() {
        if (isFusedLocationPreferred()) {
            requestFusedLocationUpdates();
        } else if (isGpsPreferred()) {
            requestLocationManagerUpdates();
        } else if (isYandexLocatorAvailable() && isNetworkAvailable()) {
            subscribeYandexLocation();
        } else if (shouldUseDeviceLocation()) {
            requestLocationManagerUpdates();
            requestFusedLocationUpdates();
            if (isNetworkAvailable() && !LocationStore.getInstance().isAvailable()) {
                subscribeYandexLocation();
            }
        }
    }

    /**
     * Redelivers the same fix through onGoogleLocation after 2000 ms, on the main thread.
     */
    public final void scheduleGoogleLocation(Location gpsLocation) {
        gpsSubscription = Completable.timer(SCHEDULED_LOCATION_DELAY_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onGoogleLocation(gpsLocation),
                        throwable -> onGoogleError(throwable));
    }

    /**
     * Stops every source. firstConsumer is cleared only inside the platform-listener branch, and
     * secondConsumer is kept.
     */
    public void releaseLocationResources() {
        if (locationCallback != null) {
            // Relies on fusedClient being set whenever locationCallback exists.
            fusedClient.removeLocationUpdates(locationCallback);
            locationCallback.detach();
            locationCallback = null;
        }
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            firstConsumer = null;
            locationListener = null;
        }
        if (gpsSubscription != null) {
            gpsSubscription.dispose();
            gpsSubscription = null;
        }
        if (yandexSubscription != null) {
            yandexSubscription.dispose();
            yandexSubscription = null;
        }
    }

    /**
     * Only an accepted settings dialog restarts source selection; a cancel leaves the request
     * waiting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    selectLocationSource();
                }
                break;
        }
    }

    /**
     * Order matters: the manager comes before the listener and the fused client before the
     * callback, since each init skips itself when its dependency is null.
     */
    @Override
    @Keep
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLocationManager();
        initFusedClient();
        initLocationCallback();
        initLocationListener();
        compositeSubscription = new CompositeDisposable();
    }

    /**
     * Full teardown: it unregisters and detaches, disposes both subscriptions, and drops both
     * consumers so no callback reaches a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (fusedClient != null) {
            if (locationCallback != null) {
                fusedClient.removeLocationUpdates(locationCallback);
                locationCallback.detach();
            }
            fusedClient = null;
        }
        if (gpsSubscription != null) {
            gpsSubscription.dispose();
            gpsSubscription = null;
        }
        if (yandexSubscription != null) {
            yandexSubscription.dispose();
            yandexSubscription = null;
        }
        if (locationCallback != null) {
            locationCallback.detach();
        }
        locationCallback = null;
        firstConsumer = null;
        secondConsumer = null;
        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationManager = null;
        }
        locationListener = null;
        compositeSubscription.clear();
        super.onDestroy();
    }

    /**
     * Detaching the callback here makes the next requestFusedLocationUpdates rebuild it through
     * startLocationUpdates; the delayed fused timer is left running.
     */
    @Override
    public void onPause() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (fusedClient != null && locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
            locationCallback.detach();
        }

        if (yandexSubscription != null && !yandexSubscription.isDisposed()) {
            yandexSubscription.dispose();
        }

        super.onPause();
    }

    /**
     * Selection restarts on resume only when no fix is stored and PromoCodeController's compare
     * link is not ready.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocationStore locationStore = LocationStore.getInstance();
        Location location = locationStore.getLocation();
        if (location == null && !PromoCodeController.getInstance().isCompareLinkReady()) {
            // No location is stored yet, so start obtaining one.
            selectLocationSource();
        }
    }

    /**
     * Uses the network provider when the store is not available and that provider is enabled, and
     * the GPS provider in every other case.
     */
    public final String getLocationProviderName() {
        return !LocationStore.getInstance().isAvailable() && isNetworkProviderEnabled() ?
                LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    /**
     * High accuracy when the store reports available, balanced power accuracy otherwise.
     */
    public final int getLocationPriority() {
        return LocationStore.getInstance().isAvailable() ?
                LocationRequest.PRIORITY_HIGH_ACCURACY :
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * Requires a non-empty locator key plus either Wi-Fi switched on or a SIM present; it does not
     * test for an actual connection.
     */
    public final boolean isNetworkAvailable() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiNetwork = wifiManager != null && wifiManager.isWifiEnabled();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean cellularNetwork = telephonyManager != null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;

        return !TextUtils.isEmpty(YandexLocatorHelper.YANDEX_LOCATOR_KEY) && (wifiNetwork || cellularNetwork);
    }

    /**
     * Receives a single fix; each pending consumer is called once per request.
     */
    public interface LocationConsumer {
        void onLocation(Location location);
    }
}
