/*
 * One-shot global layout listener, created by BaseMenuActivity.setPaddings, that sets the bottom
 * view's bottom margin and the optional top view's top margin. In the limited-window case the
 * bottom margin is the base bottom margin plus octa_1. Otherwise it is the base plus the
 * navigation bar height minus the smallest margin. Each registration runs once.
 */
package app.ui.base2;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

public final class BottomMarginLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View $rootView;
    public final BaseMenuActivity this$0;
    public final View $bottomView;
    public final Context $context;
    public final View $topView;

   public BottomMarginLayoutListener(View rootView, BaseMenuActivity baseMenuActivity, View bottomView, Context $context, View $topView) {
        this.$rootView = rootView;
        this.this$0 = baseMenuActivity;
        this.$bottomView = bottomView;
        this.$context = $context;
        this.$topView = $topView;
    }

    @Override
    public void onGlobalLayout() {
        // Removal comes first so that later layout passes, including the one this margin change
        // triggers, do not run the listener again.
        $rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (BaseMenuActivity.isLimitedWindow(this$0, this$0.getWindow())) {
            // The activity's resources are used here, so a null context has no effect on this
            // branch.
            float bottomMargin = this$0.getResources().getDimension(R.dimen.menu_bottom_element_margin) +
                    this$0.getResources().getDimension(R.dimen.octa_1_margin);
            ViewAnimations.setMargin($bottomView, (int) bottomMargin, ViewAnimations.MarginSide.BOTTOM);
        } else {
            // For example, base 24 px + nav bar 48 px − smallest 4 px gives 68. A null context or
            // null resources drops the subtraction to 0, and the sum is truncated to an int only
            // after all terms are added.
            float bottomMargin = this$0.getResources().getDimension(R.dimen.menu_bottom_element_margin) +
                    ScreenUtils.getNavigationBarHeight($context) -
                    ($context != null && $context.getResources() != null ? $context.getResources().getDimension(R.dimen.smallest_margin) : 0F);
            ViewAnimations.setMargin($bottomView, (int) bottomMargin, ViewAnimations.MarginSide.BOTTOM);
        }

        View topView = $topView;
        // A null context still sets the top margin, with a value of 0, rather than skipping the
        // view.
        if (topView != null) {
            Context context = $context;
            ViewAnimations.setMargin(
                    topView,
                    (int) (context != null && context.getResources() != null
                            ? context.getResources().getDimension(R.dimen.octa_2_margin)
                            : 0F),
                    ViewAnimations.MarginSide.TOP
            );
        }
    }
}
