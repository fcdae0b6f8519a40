/*
 * Base for menu screens that sets view margins for the edge-to-edge windows of API 36 and up, and
 * ties a connectivity receiver to the resume and pause cycle. Margin changes wait for the next
 * global layout through one-shot listeners, which call back into the activity through the static
 * bridges. Connection events show or dismiss a payment dialog only when isOnline agrees with the
 * event.
 */
package app.ui.base2;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.FireBaseActivity;

public abstract class BaseMenuActivity extends FireBaseActivity {
    /**
     * Static bridge for BottomMarginLayoutListener, which treats a visible keyboard in the window
     * as the limited case.
     */
    public static final boolean isLimitedWindow(BaseMenuActivity activity, Window window) {
        return activity.isKeyboardVisible(window);
    }

    /**
     * Static bridge that lets PaddingLayoutListener reach the instance method.
     */
    public static final void applyPaddings(BaseMenuActivity activity, View view, View parent, View topView) {
        activity.applyPaddings(view, parent, topView);
    }

    // Kotlin default-argument bridge for setPaddings: bit 4 of the mask leaves topView out.
    public static void setPaddings$default(BaseMenuActivity activity, Context context, View view, View topView, int mask, Object marker) {
        // A non-null marker means a super call, which this bridge refuses.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setPaddings");
        }
        activity.setPaddings(context, view, (mask & 4) != 0 ? null : topView);
    }

    /**
     * No SDK check is made here, so the listener is registered on every version, and applyPaddings
     * does nothing below 36. All three views get the same margin, so the order of the two views
     * does not matter.
     */
    public final void applyPaddingsOnLayout(View parent, View view) {
        View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new PaddingLayoutListener(rootView, this, parent, view)
        );
    }

    /**
     * The views floating at the top of the screen get the top margin that setPaddings gives its top
     * view, on the edge-to-edge windows of API 36 and up only; null views are skipped.
     */
    public final void applyPaddings(View view, View parent, View topView) {
        if (Build.VERSION.SDK_INT < 36) return;
        // getDimension returns a float in pixels, and the cast truncates it, so 16.75 becomes 16.
        int topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
        for (View v : new View[]{view, parent, topView}) {
            if (v != null) ViewAnimations.setMargin(v, topMargin, ViewAnimations.MarginSide.TOP);
        }
    }

    public final void setPaddings(Context context, View view, View topView) {
        // Below API 36 nothing is registered, and the views keep the margins from their layout.
        if (Build.VERSION.SDK_INT < 36) return;

        View rootView = findViewById(android.R.id.content);
        // Each call adds a new listener, which removes itself on its first callback.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new BottomMarginLayoutListener(rootView, this, view, context, topView)
        );
    }

    @Override
    public void onDisconnected() {
        if (!isOnline()) showPaymentFailureDialog();
    }

    @Override
    public void onPause() {
        // The receiver is unregistered before super.onPause and registered after super.onResume,
        // so it is only active while the activity is resumed.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    public void onConnected() {
        if (isOnline()) dismissPaymentDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectivityReceiver();
    }
}
