/*
 * Shows and hides a pair of views using 200 ms accelerating tweens from ViewAnimations. heightView
 * changes height and fades, fadeView only fades, and an optional extra view passed with each call
 * fades alongside them. animateExpand makes the views visible at alpha 0, then grows heightView
 * from 0 to its measured height, capped at three quarters of the screen, while every view fades
 * in. animateCollapse shrinks heightView from its current height to 0 and fades everything out;
 * each fade's end listener sets its view GONE and resets its alpha to 1. In both directions the
 * caller's end action is attached only to the height tween.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryTransporterInfoView;
import com.zenrenix.obsavan.ui.orders_history.views.OrdersHistoryTransporterInfoView;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween.AnimationEndAction;

public class ExpandCollapseAnimator {

    /**
     * Milliseconds, shared by every tween so the height and fade changes run in step.
     */
    private final int duration = 200;

    private final View heightView;
    private final View fadeView;

    public ExpandCollapseAnimator(final View heightView, final View fadeView) {
        this.heightView = heightView;
        this.fadeView = fadeView;
    }

    /**
     * Restores alpha to 1 after hiding, so a view faded out by a collapse is fully opaque if
     * something later sets it VISIBLE without fading it in.
     */
    public static void hideView(final View view) {
        view.setVisibility(View.GONE);
        view.setAlpha(1f);
    }

    // Height to expand to, capped at three quarters of the screen
    private int getTargetHeight() {
        // Example: with a 2000 px screen the cap is 1500, so a measured 1800 returns 1500 and a
        // measured 900 returns 900; the cast truncates any fraction of the cap.
        float maxScreenHeight = ScreenUtils.getScreenHeight() * 0.75f;
        int measuredHeight = measureHeight(heightView);
        if(measuredHeight > maxScreenHeight) {
            return (int) maxScreenHeight;
        }
        return measuredHeight;
    }

    /**
     * Calling measure overwrites the view's stored measured size as a side effect, and the freshly
     * measured height is returned.
     */
    public int measureHeight(final View view) {
        if(view != null) {
            // Width is bounded AT_MOST the display width and height AT_MOST 3000 px, so content
            // taller than that reports at most 3000. A null view reports 0.
            int maxWidth = view.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
            return view.getMeasuredHeight();
        }
        return 0;
    }

    public void animateCollapse(final View additionalView, final AnimationEndAction endAction) {
        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Starts from the current laid-out height rather than a measured one, so a collapse begun
        // partway through an expand continues from wherever the view is.
        ViewPropertyTween heightAnimator = ViewAnimations.createAnimator(heightView, ViewProperty.HEIGHT,
                heightView.getHeight(), 0, duration);
        heightAnimator.setOnEndListener(endAction);
        heightAnimator.setInterpolator(interpolator);

        ViewPropertyTween heightViewAlphaAnimator =
                ViewAnimations.createAnimator(heightView, ViewProperty.ALPHA, 1, 0, duration);
        heightViewAlphaAnimator.setInterpolator(interpolator);
        // Hiding happens in the fade listeners, not in the height tween, whose end listener is
        // reserved for the caller's endAction.
        heightViewAlphaAnimator.setOnEndListener(this::hideHeightView);

        ViewPropertyTween fadeViewAlphaAnimator =
                ViewAnimations.createAnimator(fadeView, ViewProperty.ALPHA, 1, 0, duration);
        fadeViewAlphaAnimator.setInterpolator(interpolator);
        fadeViewAlphaAnimator.setOnEndListener(this::hideFadeView);

        ViewPropertyTween additionalViewAlphaAnimator = null;
        if(additionalView != null) {
            additionalViewAlphaAnimator =
                    ViewAnimations.createAnimator(additionalView, ViewProperty.ALPHA, 1, 0, duration);
            additionalViewAlphaAnimator.setInterpolator(interpolator);
            additionalViewAlphaAnimator.setOnEndListener(() -> hideView(additionalView));
        }

        // Started back to back with the same duration and interpolator, so all the views progress
        // together.
        heightAnimator.start2();
        heightViewAlphaAnimator.start2();
        fadeViewAlphaAnimator.start2();

        if(additionalViewAlphaAnimator != null) {
            additionalViewAlphaAnimator.start2();
        }
    }

    private void hideHeightView() {
        heightView.setVisibility(View.GONE);
        heightView.setAlpha(1f);
    }

    private void hideFadeView() {
        fadeView.setVisibility(View.GONE);
        fadeView.setAlpha(1f);
    }

    /**
     * Uses the same measurement as getTargetHeight but compares it with the uncapped threshold;
     * true means the expanded height will be clipped to the cap.
     */
    private boolean isTallerThanThreshold() {
        return measureHeight(heightView) > ScreenUtils.getScreenHeight() * 0.75f;
    }

    public void animateExpand(final View additionalView, final int selectedCardPosition,
                              final AnimationEndAction endAction) {
        // The view is prepared with collapseHeight and set to alpha 0 before it becomes VISIBLE,
        // so it doesn't appear at full opacity before the fade-in begins.
        ViewAnimations.collapseHeight(heightView);
        heightView.setAlpha(0f);
        heightView.setVisibility(View.VISIBLE);

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        boolean heightViewTooTall = isTallerThanThreshold();

        // Only these two view types get their spacer toggled: it is hidden when the content
        // exceeds the cap and shown otherwise. Any other view type skips this step.
        if(heightView instanceof OrdersHistoryTransporterInfoView) {
            ((OrdersHistoryTransporterInfoView) heightView).setSpaceVisible(!heightViewTooTall);
        } else if(heightView instanceof BundlesSimpleHistoryTransporterInfoView) {
            ((BundlesSimpleHistoryTransporterInfoView) heightView).setSpaceVisible(!heightViewTooTall);
        }

        fadeView.setAlpha(0f);
        if(additionalView != null) {
            additionalView.setAlpha(0f);
        }

        fadeView.setVisibility(View.VISIBLE);
        if(additionalView != null) {
            additionalView.setVisibility(View.VISIBLE);
        }

        // getTargetHeight is evaluated here, after setSpaceVisible, so the measured target already
        // reflects the spacer state just chosen.
        ViewPropertyTween heightAnimator = ViewAnimations.createAnimator(heightView,
                ViewProperty.HEIGHT, 0, getTargetHeight(), duration);

        heightAnimator.setOnEndListener(endAction);
        heightAnimator.setInterpolator(interpolator);

        ViewPropertyTween fadeViewAlphaAnimator =
                ViewAnimations.createAnimator(fadeView, ViewProperty.ALPHA, 0, 1, duration);
        fadeViewAlphaAnimator.setInterpolator(interpolator);

        ViewPropertyTween heightViewAlphaAnimator =
                ViewAnimations.createAnimator(heightView, ViewProperty.ALPHA, 0, 1, duration);
        heightViewAlphaAnimator.setInterpolator(interpolator);

        ViewPropertyTween additionalViewAlphaAnimator = null;
        if(additionalView != null) {
            additionalViewAlphaAnimator =
                    ViewAnimations.createAnimator(additionalView, ViewProperty.ALPHA, 0, 1, duration);
            additionalViewAlphaAnimator.setInterpolator(interpolator);
        }

        heightAnimator.start2();
        fadeViewAlphaAnimator.start2();
        heightViewAlphaAnimator.start2();

        if(additionalViewAlphaAnimator != null) {
            additionalViewAlphaAnimator.start2();
        }
    }

}
