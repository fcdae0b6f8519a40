/*
 * Tracks whether the app is online by joining a pushed connectivity flag with a direct check of
 * the network state. registerConnectivityReceiver registers a broadcast receiver and subscribes to
 * the Interactor stream, whose values reach onConnectivityChanged on the main thread and call the
 * subclass hooks. unregisterConnectivityReceiver undoes both, so the two calls should be paired.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import connectivity.ConnectivityReceiver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import interactor.Interactor;
import logging.ErrorLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ConnectivityActivity extends AppRestoringActivity {
    public ConnectivityReceiver connectivityReceiver;
    public Disposable connectivityDisposable;

    /**
     * Starts true, so isOnline relies only on the direct check until the stream first reports.
     */
    public boolean connected = true;

    public final boolean hasNetworkConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connectedWifi = false;
        boolean connectedMobile = false;

        // Only WIFI and MOBILE types count, so a device that is connected only through some other
        // network type reports false.
        for (NetworkInfo networkInfo : manager.getAllNetworkInfo()) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()) connectedWifi = true;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected()) connectedMobile = true;
            }
        }
        return connectedWifi || connectedMobile;
    }

    public boolean isOnline() {
        return connected && hasNetworkConnection();
    }

    public void onConnected() {
        // Hook for subclasses.
    }

    public void onDisconnected() {
        // Hook for subclasses.
    }

    public final void onConnectivityChanged(Boolean connectivity) {
        connected = connectivity;

        if (connectivity) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

    public final void subscribeConnectivity() {
        // distinctUntilChanged drops repeated values, so the hooks run only on a change; an error
        // is logged and ends the subscription.
        connectivityDisposable = Interactor.getInstance().observeConnectivity().subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe((aBoolean) -> onConnectivityChanged(aBoolean), (throwable) -> ErrorLogger.getInstance().logException(throwable));
    }

    public void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();

            IntentFilter connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, a receiver registered at runtime needs an explicit export flag.
                registerReceiver(connectivityReceiver, connectivityFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(connectivityReceiver, connectivityFilter);
            }

            subscribeConnectivity();
        }
    }

    public void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            // Clearing the field lets a later register call create a new receiver and
            // subscription.
            connectivityReceiver = null;
        }

        if (connectivityDisposable != null) {
            // Disposing stops the hooks; the field is not cleared, but the next register replaces
            // it.
            connectivityDisposable.dispose();
        }
    }
}
