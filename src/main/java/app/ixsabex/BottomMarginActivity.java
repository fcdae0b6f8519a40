/*
 * Sets up a one-shot layout pass that adjusts the bottom and top margins once the activity's
 * content view has laid out, and does nothing below API level 36; the registered listener reads
 * keyboard state back through checkWindow.
 */
package app.ixsabex;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.zenrenix.obsavan.view.activities.GooglePayBaseActivity;

public abstract class BottomMarginActivity extends GooglePayBaseActivity {

    public final void applyBottomMargins(Context context, View bottomView, View topView) {
        if (Build.VERSION.SDK_INT < 36) {
            return;
        }
        View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new BottomMarginLayoutListener(contentView, this, bottomView, context, topView));
    }

    public static final boolean checkWindow(BottomMarginActivity activity, Window window) {
        return activity.isKeyboardVisible(window);
    }
}
