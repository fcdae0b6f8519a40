/*
 * A started service that fetches the current client's employees through ClientInfoManager on the
 * io scheduler. The result is delivered on the main thread, where the list is discarded and the
 * service stops itself. onDestroy() disposes a fetch that is still running.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;

import clientinfo.ClientInfoManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import logging.ErrorLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AchievementsService extends BasePushService {

    public Disposable disposable;

    /**
     * The intent carries no extras; each call passes through onStartCommand() and starts another
     * fetch.
     */
    public static void start(Context ctx) {
        Intent loadAgreements = new Intent(ctx, AchievementsService.class);
        ctx.startService(loadAgreements);
    }

    public final void onAchievementsLoaded(@SuppressWarnings("unused") List<?> employees) {
        stopSelf();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public final void loadAchievements() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        // With no current client nothing is fetched, and stopSelf() is not called on this path.
        if (client == null) return;
        // Only a successful fetch calls stopSelf(); an error is only logged.
        this.disposable = ClientInfoManager.getInstance().fetchEmployees(client.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(employees -> onAchievementsLoaded((List<?>) employees), error -> ErrorLogger.getInstance().logError((Throwable) error));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Disposing a fetch still in flight stops its callbacks from running on a destroyed
        // service.
        if(disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        loadAchievements();
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
}
