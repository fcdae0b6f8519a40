/*
 * Restarts the app or returns the user to the initial screen. Both restart methods take the
 * package's launch intent, build a task-clearing restart intent from its component, start it and
 * then end the process. If the package manager or the launch intent is null, they do nothing and
 * the process keeps running.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import app.vtm.selection.VtmCityManager;
import logging.ErrorLogger;

public class AppRestoringActivity extends DialogsActivity {
    @Override
    public void onForgotPasswordClicked() {
        PackageManager packageManager = getPackageManager();

        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());

            if (intent != null) {
                Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());

                startActivity(mainIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    public void restartWithDepartureString(String departureString) {
        PackageManager packageManager = getPackageManager();

        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());

            if (intent != null) {
                Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());

                // Null and empty strings both skip the extra, so the restarted screen then gets no
                // DEPARTURE_STRING.
                if (!TextUtils.isEmpty(departureString)) {
                    mainIntent.putExtra("DEPARTURE_STRING", departureString);
                }

                startActivity(mainIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    public void restartToInitial() {
        // Acts only when the city manager reports the group missing; otherwise the current screen
        // stays open.
        if (VtmCityManager.getInstance().isVtmGroupMissing()) {
            try {
                InitialActivity.launch(this);
            } catch (IllegalArgumentException e) {
                ErrorLogger.getInstance().logException(e);
            }

            // Runs even when the launch threw and was only logged.
            finish();
        }
    }
}
