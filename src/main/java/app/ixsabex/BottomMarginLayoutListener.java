/*
 * Applies margins to a bottom view and an optional top view after one global layout of the
 * activity's content view. The bottom margin depends on whether the activity reports the keyboard
 * as visible. If it does, the margin is the sum of two fixed dimensions. Otherwise it is the
 * navigation bar height plus one dimension minus the smallest margin. Each result is truncated to
 * int before ViewAnimations sets it.
 */
package app.ixsabex;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

public final class BottomMarginLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public BottomMarginLayoutListener(View contentView, BottomMarginActivity activity,
            View bottomView, Context context, View topView) {
        this.contentView = contentView;
        this.activity = activity;
        this.bottomView = bottomView;
        this.context = context;
        this.topView = topView;
    }

    public final BottomMarginActivity activity;
    public final View bottomView;
    public final View contentView;
    public final Context context;
    public final View topView;

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the work run once per registration; if the listener stayed
        // registered, every later layout pass would set the margins again.
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (BottomMarginActivity.checkWindow(activity, activity.getWindow())) {
            float menuMargin = activity.getResources()
                    .getDimension(R.dimen.menu_bottom_element_margin);
            float octaMargin = activity.getResources()
                    .getDimension(R.dimen.octa_1_margin);
            float totalMargin = menuMargin + octaMargin;
            ViewAnimations.setMargin(bottomView, (int) totalMargin,
                    ViewAnimations.MarginSide.BOTTOM);
        } else {
            float menuMargin = activity.getResources()
                    .getDimension(R.dimen.menu_bottom_element_margin);
            float navbarHeight = ScreenUtils.getNavigationBarHeight(context);
            float totalMargin = menuMargin + navbarHeight;

            float smallestMargin = 0;
            if (context != null) {
                Resources res = context.getResources();
                if (res != null) {
                    smallestMargin = res.getDimension(R.dimen.smallest_margin);
                }
            }
            // Example: menu margin 16.5px, navigation bar 48px and smallest margin 4px give 60.5,
            // which is set as 60; with no context or resources the subtraction is 0.
            float finalMargin = totalMargin - smallestMargin;
            ViewAnimations.setMargin(bottomView, (int) finalMargin,
                    ViewAnimations.MarginSide.BOTTOM);
        }

        // A null top view is skipped; with no context or resources its top margin is set to 0.
        if (topView != null) {
            int smallMargin = 0;
            if (context != null) {
                Resources res = context.getResources();
                if (res != null) {
                    smallMargin = (int) res.getDimension(R.dimen.small_margin);
                }
            }
            ViewAnimations.setMargin(topView, smallMargin,
                    ViewAnimations.MarginSide.TOP);
        }
    }
}
