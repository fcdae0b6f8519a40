/*
 * Reports changes to the GPS provider's on/off state, and missing location permission, to one
 * listener, and keeps the last known state in gpsEnabled. The field is seeded at construction from
 * the application-wide LocationManager. After that it changes only inside onReceive, and only when
 * a listener is set and the broadcast is the providers-changed action. Without both fine and
 * coarse permission, the listener is told of the denial and the stored state stays as it was.
 */
package com.zenrenix.obsavan.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.zenrenix.obsavan.ObsavanApplication;

import androidx.core.content.ContextCompat;

public class GpsStateChangeReceiver extends BroadcastReceiver {
    /**
     * Runs during construction, so ObsavanApplication.getApplication() must already return a
     * usable application when the receiver is created.
     */
    public boolean gpsEnabled = isGpsProviderEnabled();
    public StateChangeListener listener;

    public final boolean isGpsProviderEnabled() {
        LocationManager locationManager =
                (LocationManager) ObsavanApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off rather than throwing.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public final boolean hasLocationPermissions(Context context) {
        boolean isFineLocationAllowed = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocationAllowed = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Both permissions are required; if either is missing, onReceive reports a denial instead
        // of a state.
        return isFineLocationAllowed && isCoarseLocationAllowed;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public void setListener(StateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // With no listener set, broadcasts are dropped entirely and gpsEnabled goes stale.
        if (locationManager != null && listener != null) {
            String action = intent.getAction();
            if (action != null && action.equals("android.location.PROVIDERS_CHANGED")) {
                if (!hasLocationPermissions(context)) {
                    listener.onLocationPermissionDenied();
                } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // The listener runs before the field is updated, so a getGpsEnabled call from
                    // inside onStateChanged still sees the previous value.
                    listener.onStateChanged(true);
                    gpsEnabled = true;
                } else {
                    listener.onStateChanged(false);
                    gpsEnabled = false;
                }
            }
        }
    }

    public interface StateChangeListener {
        void onStateChanged(boolean enabled);
        void onLocationPermissionDenied();
    }
}
