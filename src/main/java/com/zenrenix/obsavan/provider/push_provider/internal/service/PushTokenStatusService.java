/*
 * Takes a push token status and a push-enabled flag from an intent and runs one RxJava chain on io
 * threads. The chain records the token's validity, sends it with the flag to ApplicationProvider
 * settings, and, only when validity is false, reloads the token and waits on registration,
 * unregistration and a new session. start packs the status as its ordinal and the flag as a
 * boolean. onStartCommand hands the intent to checkTokenStatus, and resolveStatus either wraps the
 * given status or asks PushMessageHandler to check the token for the stored phone. The single
 * subscription is disposed in onDestroy.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.Disposable;

import app.push2.PushMessageHandler;

import config.AuthManager;

import logging.ErrorLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PushTokenStatusService extends BasePushService {
    public static String VALID_KEY = "token_is_valid";
    public static String ENABLED_KEY = "push_enabled";
    public Disposable subscription;
    /**
     * Holds the token validity written by storePushEnabled, not the intent's flag. isDisabled
     * reads it to decide whether the chain continues.
     */
    public boolean pushEnabled;

    public enum TokenStatus {
        UNKNOWN,
        SUCCESS,
        FAILURE;

        /**
         * The codes follow declaration order, so the ordinal written by start maps back to the
         * same constant. A missing extra reads as 0, which gives UNKNOWN and so a network check.
         */
        public static TokenStatus fromCode(int i) {
            switch (i) {
                case 1:
                    return TokenStatus.SUCCESS;
                case 2:
                    return TokenStatus.FAILURE;
                default:
                    return TokenStatus.UNKNOWN;
            }
        }
    }

    public static void start(Context context, TokenStatus status, boolean pushEnabled) {
        Intent intent = new Intent(context, PushTokenStatusService.class);
        intent.putExtra(VALID_KEY, status.ordinal());
        intent.putExtra(ENABLED_KEY, pushEnabled);

        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        checkTokenStatus(intent);
        return START_NOT_STICKY;
    }

    public final void checkTokenStatus(Intent intent) {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        String phone = AuthManager.getInstance().getStoredPhone();

        boolean enabled = readPushEnabled(intent);

        String melody = handler.getSoundName();

        // Without a sound name the service stops before any work. This is the only stopSelf call
        // in the class.
        if (melody == null || melody.isEmpty()) {
            stopSelf();
            return;
        }

        Single tokenIsValid = resolveStatus(intent, phone);

        // The steps ignore their own arguments except the first two. When validity is true, the
        // filter drops the value and the Maybe completes empty, so onResult never runs. After the
        // filter, the token is loaded for the phone, registration and then unregistration are
        // awaited, and a session is requested.
        Maybe resultChain = tokenIsValid
                .map(status -> storePushEnabled((Boolean) status))
                .flatMap(status -> updatePushState(enabled, (Boolean) status))
                .filter(status -> isDisabled((Boolean) status))
                .flatMapSingle(status -> updateToken(handler, phone, (Boolean) status))
                .flatMap(status -> resetPushToken(handler, (Boolean) status))
                .flatMap(status -> disablePush(handler, (Boolean) status))
                .flatMap(token -> refreshDeviceToken(handler, (String) token))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());

        ErrorLogger errorLogger = ErrorLogger.getInstance();
        subscription = resultChain
                .subscribe(status -> onResult((Boolean) status), throwable -> errorLogger.logException((Throwable) throwable));
    }

    public static SingleSource updatePushState(boolean enabled, Boolean status) {
        return ApplicationProvider.getInstance().updateSettings(status, enabled, true);
    }

    public static SingleSource resetPushToken(PushMessageHandler handler, Boolean status) {
        return handler.observeRegistration().toSingle();
    }

    public static void onResult(Boolean status) {
    }

    public static SingleSource disablePush(PushMessageHandler handler, Boolean status) {
        return handler.observeUnregistration().toSingle();
    }

    public static SingleSource updateToken(PushMessageHandler handler, String phone, Boolean status) {
        return handler.loadToken(phone, false);
    }

    public static SingleSource refreshDeviceToken(PushMessageHandler handler, String token) {
        return handler.requestSessionAsync(false);
    }

    /**
     * No extras, or no such key, gives false.
     */
    public final boolean readPushEnabled(Intent intent) {
        boolean status = false;
        BaseBundle extras = intent.getExtras();

        if (extras != null) {
            status = extras.getBoolean(ENABLED_KEY);
        }

        return status;
    }

    public final TokenStatus readTokenStatus(Intent intent) {
        TokenStatus status = TokenStatus.UNKNOWN;
        BaseBundle extras = intent.getExtras();

        if (extras != null) {
            int code = extras.getInt(VALID_KEY);
            status = TokenStatus.fromCode(code);
        }

        return status;
    }

    /**
     * Only UNKNOWN costs a network call. SUCCESS and FAILURE become true and false directly.
     */
    public final Single resolveStatus(Intent intent, String phone) {
        TokenStatus status = readTokenStatus(intent);

        if (status == TokenStatus.UNKNOWN) {
            PushMessageHandler handler = PushMessageHandler.getInstance();
            return handler.checkTokenAsync(phone);
        }

        return Single.just(status == TokenStatus.SUCCESS);
    }

    public final Boolean storePushEnabled(Boolean x) {
        pushEnabled = x;
        return x;
    }

    /**
     * The argument is ignored. The result depends only on the validity stored by the earlier map
     * step.
     */
    public final boolean isDisabled(Boolean x) {
        return !pushEnabled;
    }
}
