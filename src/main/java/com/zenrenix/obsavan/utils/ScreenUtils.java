/*
 * Converts density-independent units to pixels and reads screen size, density and system bar
 * heights. The no-argument getScreenWidth and getScreenHeight keep their first non-zero result in
 * the public static fields, while the overloads that take a Context or WindowManager measure on
 * every call through getDisplaySize. Bar heights come from the platform's dimen resources and read
 * 0 when the resource is absent. isSmallScreen combines portrait-side size and density.
 */
package com.zenrenix.obsavan.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.ObsavanApplication;

public abstract class ScreenUtils {
    public static int screenWidth;
    public static int screenHeight;

    public static float dpToPx(float dp) {
        // Uses the system resources' density, not an activity's, e.g. 16 dp at a density of 2.0
        // gives 32 px.
        return dp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        // The int overload truncates, so 3 dp at a density of 1.5 gives 4 px, not 4.5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float getScreenDpi() {
        WindowManager wm = ((WindowManager)ObsavanApplication.instance().getSystemService(Context.WINDOW_SERVICE));
        // Without a window manager, the density reads 0 instead of throwing.
        if (wm == null) {
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // densityDpi is an int bucket such as 240 or 480, widened to float.
        return metrics.densityDpi;
    }

    public static float getScreenDpi(WindowManager wm) {
        if (wm == null) {
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.densityDpi;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight() {
        WindowManager wm = ((WindowManager)ObsavanApplication.instance().getSystemService(Context.WINDOW_SERVICE));

        // Measured once and kept in screenHeight; a result of 0, e.g. from a missing window
        // manager, is measured again on the next call.
        if (screenHeight == 0) {
            screenHeight = getDisplaySize(wm, Configuration.ORIENTATION_PORTRAIT);
        }

        return screenHeight;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return getDisplaySize(wm, Configuration.ORIENTATION_PORTRAIT);
    }

    // sideMode == 1: height, any other value: width
    @SuppressWarnings("deprecation")
    public static int getDisplaySize(WindowManager wm, int sideMode) {
        // sideMode only picks y or x of the size in the current orientation and does not rotate
        // it, so in landscape a height request returns the shorter side.
        if (wm == null) {
            return 0;
        }

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (sideMode == Configuration.ORIENTATION_PORTRAIT) {
            return size.y;
        } else {
            return size.x;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth() {
        WindowManager wm = ((WindowManager)ObsavanApplication.instance().getSystemService(Context.WINDOW_SERVICE));

        if (screenWidth == 0) {
            // Passing 0 selects the width branch of getDisplaySize, and the result is cached in
            // screenWidth the same way as the height.
            screenWidth = getDisplaySize(wm, 0);
        }

        return screenWidth;
    }

    public static int getNavigationBarHeight(@NonNull Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's navigation_bar_height dimen by name; an id of 0 means the
        // resource is absent, and the height reads 0.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(@NonNull Context context) {
        try {
            Resources context_resources = context.getResources();
            int resourceId = context_resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId <= 0) {
                return 0;
            }
            // On SDK 36 and later, the resource value is multiplied by 1.4 and truncated, e.g. 24
            // px becomes 33.
            return Build.VERSION.SDK_INT < 36 ? context_resources.getDimensionPixelSize(resourceId)
                    : (int) (context_resources.getDimensionPixelSize(resourceId) * 1.4f);
        } catch (Exception ignored) {
            // Any failure with the given context, such as a null one, repeats the same lookup on
            // the application's resources.
            Resources application_resources = ObsavanApplication.getApplication().getResources();
            int applicationResourceId = application_resources.
                    getIdentifier("status_bar_height", "dimen", "android");
            if (applicationResourceId <= 0) {
                return 0;
            }
            return Build.VERSION.SDK_INT < 36 ? application_resources.getDimensionPixelSize(applicationResourceId)
                    : (int) (application_resources.getDimensionPixelSize(applicationResourceId) * 1.4f);
        }
    }

    //телефон? или планшет?
    public static boolean isSmallScreen() {
        WindowManager wm = ((WindowManager)ObsavanApplication.instance().getSystemService(Context.WINDOW_SERVICE));
        // A screen counts as small when the portrait-side size is at most 800 px and the density
        // is at least 240 dpi, e.g. 800 px at 240 dpi is small, while 1280 px is not.
        return getDisplaySize(wm, Configuration.ORIENTATION_PORTRAIT) <= 800 &&
                getScreenDpi(wm) >= 240;
    }
}
