/*
 * One-shot global layout listener, created by BaseMenuActivity.applyPaddingsOnLayout. On the first
 * layout pass it removes itself and applies the API 36+ top margin to the two stored views, with
 * no third view.
 */
package app.ui.base2;

import android.view.View;
import android.view.ViewTreeObserver;

public final class PaddingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View $rootView;
    public final BaseMenuActivity this$0;
    public final View $parent;
    public final View $view;

    public PaddingLayoutListener(View rootView, BaseMenuActivity activity, View parent, View view) {
        this.$rootView = rootView;
        this.this$0 = activity;
        this.$parent = parent;
        this.$view = view;
    }


    @Override
    public void onGlobalLayout() {
        $rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        BaseMenuActivity.applyPaddings(this$0, $parent, $view, null);
    }
}
