/*
 * Queries device, display and audio state, and builds or checks intents for the rest of the app.
 * The static initializer loads native-lib, which backs the native getters whose strings
 * hasMiuiAutoStart puts into intents. Night mode is resolved in order from ApplicationProvider's
 * cached value, then its dark-mode and white-mode flags, and finally the system UI mode.
 * isIntentResolvable is the shared check for whether any activity can handle an intent.
 */
package com.zenrenix.obsavan.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class SystemUtils {

    static {
        // Runs on first use of the class; if the library cannot load, class initialization fails
        // and no method here can be called.
        System.loadLibrary("native-lib");
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @SuppressLint("IntentReset")
    public static Intent createImagePickerIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !multiple);

        return intent;
    }

    @DrawableRes
    public static int getDrawableId(Context context, String name) {
        int result = 0;

        if (context == null) {
            return result;
        }

        // Resolves a drawable by resource name in the app's package; an unknown name gives 0, the
        // same as a null context.
        result = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        return result;
    }

    public static boolean isNightMode() {
        // A cached value decides on its own; only when it is null do the explicit settings, and
        // then the system configuration, decide.
        Boolean nightMode = ApplicationProvider.getInstance().getCachedValue();
        if (nightMode != null) {
            return nightMode == Boolean.TRUE;
        }

        // The dark-mode setting counts only on Android Q or later; otherwise the method falls
        // through to the white-mode check and then to the system flag, which also requires Q.
        if (ApplicationProvider.getInstance().isDarkMode() && isAndroidQOrLater()) {
            return true;
        }
        if (ApplicationProvider.getInstance().isWhiteMode()) {
            return false;
        }

        Context context = ObsavanApplication.instance();
        // Reads the night bits of the application's current uiMode; before Q this path always
        // returns false.
        return isAndroidQOrLater() && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isNightMode(@Nullable Context context) {
        // Uses the same order of checks as the no-argument version; a null context is replaced by
        // the application, so the last step can still read a configuration.
        if (context == null) context = ObsavanApplication.instance();

        Boolean nightMode = ApplicationProvider.getInstance().getCachedValue();
        if (nightMode != null) {
            return nightMode == Boolean.TRUE;
        }

        if (ApplicationProvider.getInstance().isDarkMode() && isAndroidQOrLater()) {
            return true;
        }
        if (ApplicationProvider.getInstance().isWhiteMode()) {
            return false;
        }

        return isAndroidQOrLater() && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isIntentResolvable(@NonNull Context context, @Nullable Intent intent) {
        if (intent == null) {
            return false;
        }

        // MATCH_DEFAULT_ONLY limits the check to activities that accept implicit intents with
        // CATEGORY_DEFAULT, which is what startActivity uses.
        return context.getPackageManager().resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean isLeftToRight() {
        // Reads the layout direction from the application resources' configuration, not from a
        // specific activity.
        return ObsavanApplication.instance()
                .getResources()
                .getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
    }

    @NonNull
    private static native String getMiuiOpAutoStartAction();

    @NonNull
    private static native String getMiuiAutoStartManagementClass();

    @NonNull
    private static native String getMiuiPowerHideAction();

    @NonNull
    private static native String getMiuiPowerSettingsClass();

    @NonNull
    private static native String getMiuiSecurityCenter();

    public static boolean hasMiuiAutoStart() {
        final ObsavanApplication app = ObsavanApplication.getApplication();
        // Tries four candidate intents, two by action and two by explicit component, built from
        // the native getters' strings, and stops at the first that resolves, so the later getters
        // are not called.
        return isIntentResolvable(app, new Intent(getMiuiOpAutoStartAction()).addCategory(Intent.CATEGORY_DEFAULT)) ||
                isIntentResolvable(app, new Intent().setComponent(new ComponentName(getMiuiSecurityCenter(), getMiuiAutoStartManagementClass()))) ||
                isIntentResolvable(app, new Intent(getMiuiPowerHideAction()).addCategory(Intent.CATEGORY_DEFAULT)) ||
                isIntentResolvable(app, new Intent().setComponent(new ComponentName(getMiuiSecurityCenter(), getMiuiPowerSettingsClass())));
    }

    public static boolean isPixel9Pro() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer must match case-insensitively, while the model is a case-sensitive
        // substring test, so any model name that contains the text also matches.
        return "Google".equalsIgnoreCase(manufacturer) && model.contains("Pixel 9 Pro");
    }

    public static boolean isRightToLeft() {
        return ObsavanApplication.instance()
                .getResources()
                .getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isSilentMode() {
        final AudioManager audioManager =
                (AudioManager) ObsavanApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Only the silent ringer mode counts; vibrate mode returns false.
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static List getIntentUris(Intent data) {
        List<String> list = new ArrayList();

        // Returns null, never an empty list, whenever no usable URI is found: for a null intent, a
        // missing or empty data URI, or clip data with no non-null item URIs.
        if (data == null) {
            return null;
        }

        // Without clip data, the single data URI is used untrimmed; with clip data, each item's
        // URI is trimmed and the data URI is ignored.
        if (data.getClipData() == null) {
            String imageUrl = data.getData() != null ? data.getData().toString() : null;
            if (imageUrl == null || imageUrl.isEmpty()) {
                return null;
            }

            list.add(imageUrl);
            return list;
        }

        int count = data.getClipData().getItemCount();
        if (count == 0) {
            return null;
        }

        for (int i = 0; i < count; i++) {
            Uri imageUri = data.getClipData().getItemAt(i).getUri();
            if (imageUri != null) {
                list.add(imageUri.toString().trim());
            }
        }

        if (list.isEmpty()) {
            return null;
        }

        return list;
    }
}
