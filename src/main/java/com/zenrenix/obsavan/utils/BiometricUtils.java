/*
 * Reports whether fingerprint authentication can be offered, using the application context from
 * ObsavanApplication: on Android P and later the device must have the fingerprint feature and the
 * app must hold USE_BIOMETRIC, while earlier versions check only the hardware feature.
 */
package com.zenrenix.obsavan.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenrenix.obsavan.ObsavanApplication;
import androidx.core.content.ContextCompat;

public abstract class BiometricUtils {

    public static boolean isFingerprintAvailable() {
        Context context = ObsavanApplication.getApplication();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }
    }
}
