/*
 * A started service that asks AuthManager to load agreements, running the request on the io
 * scheduler and delivering the result on the main thread. It stops itself after either outcome,
 * and a failure is also logged. Loading happens only when a current client exists and AuthManager
 * reports that it is authorizing. onDestroy() disposes a request that is still in flight.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;

import clientinfo.ClientInfoManager;

import config.AuthManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import logging.ErrorLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AgreementsLoadService extends Service {

    public Disposable disposable;

    public static void start(Context ctx) {
        Intent loadAgreements = new Intent(ctx, AgreementsLoadService.class);
        ctx.startService(loadAgreements);
    }

    public final void onAgreementsLoaded(@SuppressWarnings("unused") List<?> agreements) {
        stopSelf();
    }

    /**
     * Handles a failed load the same way as a success, by stopping the service, after logging the
     * error.
     */
    public final void onLoadError(Throwable err) {
        ErrorLogger.getInstance().logError(err);
        stopSelf();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public final void loadAgreements() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        // Neither early return calls stopSelf(), so the service stays started on these paths.
        if (client == null) {
            return;
        }

        AuthManager authManager = AuthManager.getInstance();
        if (!authManager.isAuthorizing()) {
            return;
        }

        this.disposable = authManager
                .loadAgreements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(agreements -> onAgreementsLoaded((List<?>) agreements), error -> onLoadError((Throwable) error));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cuts off a pending load so neither callback runs after the service is destroyed.
        if(disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        loadAgreements();
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
}
