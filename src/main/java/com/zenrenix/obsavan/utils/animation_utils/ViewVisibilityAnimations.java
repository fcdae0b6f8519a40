/*
 * Runs short visibility transitions for single views and view pairs with fixed durations: one view
 * fades in while another slides up by its top margin, one view fades out while another slides
 * away, and a single view collapses or expands in height with a fade. Multi-step cases chain
 * tweens through end listeners into the helpers under Aux, which make the final visibility change
 * and call the caller's listener. The entry methods above Aux return at once when given a null
 * view.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.ALPHA;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.HEIGHT;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.MARGIN_TOP;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

public abstract class ViewVisibilityAnimations {

    /**
     * The second view's top margin starts at the screen height, below the visible area, and slides
     * to the extra_extra_large_margin dimension in 250 ms while the first view fades in over 400
     * ms; the listeners sit on the shorter margin tween, so the end listener fires before the fade
     * finishes.
     */
    public static void transitionPairIn(View first, View second, ViewPropertyTween.StartListener startListener, ViewPropertyTween.EndListener endListener) {
        if (first == null || second == null) return;

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Fade-in for the first view
        first.setAlpha(0f);
        first.setVisibility(View.VISIBLE);

        final ViewPropertyTween fadeInAnimation = ViewAnimations.createAnimator(
                first, ALPHA, 0, 1, 400);
        fadeInAnimation.setInterpolator(interpolator);

        // Top margin raising for the second view
        final int threeQuartersOfExtraExtraLarge = (int) ObsavanApplication.instance().getResources()
                .getDimension(R.dimen.extra_extra_large_margin);

        second.setVisibility(View.VISIBLE);

        final ViewPropertyTween topMarginRaisingAnimation = ViewAnimations.createAnimator(
                second, MARGIN_TOP, ScreenUtils.getScreenHeight(),
                threeQuartersOfExtraExtraLarge, 250);
        topMarginRaisingAnimation.setInterpolator(new AccelerateInterpolator());

        if (startListener != null) {
            topMarginRaisingAnimation.setStartListener(startListener);
        }

        if (endListener != null) {
            topMarginRaisingAnimation.setOnEndListener(endListener);
        }

        fadeInAnimation.start2();
        topMarginRaisingAnimation.start2();
    }

    /**
     * Fades out over 150 ms, then collapseAndHide shrinks the height over another 150 ms and sets
     * GONE before notifying.
     */
    public static void fadeOutThenHide(final View optionPrice,
                                       final ViewPropertyTween.EndListener endListener) {
        if (optionPrice == null) return;
        final ViewPropertyTween fadeOutAnimation =
                ViewAnimations.createAnimator(optionPrice, ALPHA, 1, 0, 150);
        fadeOutAnimation.setOnEndListener(() -> collapseAndHide(optionPrice, endListener));
        fadeOutAnimation.start2();
    }

    public static void showWithExpand(final View optionPrice,
                                      final ViewPropertyTween.EndListener endListener) {
        if (optionPrice == null) return;
        // Height is collapsed first so the view becomes visible at zero height, grows to
        // header_view_height in 150 ms, and only then fades in through fadeInAndNotify.
        ViewAnimations.collapseHeight(optionPrice);
        optionPrice.setVisibility(View.VISIBLE);

        final ViewPropertyTween heightIncreasingAnimation = ViewAnimations.createAnimator(
                optionPrice, HEIGHT, 0, (int) ObsavanApplication.instance().getResources()
                        .getDimension(R.dimen.header_view_height), 150);
        heightIncreasingAnimation.setOnEndListener(() -> fadeInAndNotify(optionPrice, endListener));
        heightIncreasingAnimation.start2();
    }

    public static void transitionViewPair(View outView, View incomeView,
                                           ViewPropertyTween.StartListener startListener,
                                           final ViewPropertyTween.EndListener endListener) {
        if (outView == null || incomeView == null) return;

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Fade-out for the first view
        outView.setAlpha(1f);
        outView.setVisibility(View.VISIBLE);

        final ViewPropertyTween fadeOutAnimation = ViewAnimations.createAnimator(
                outView, ALPHA, 1, 0, 400);
        fadeOutAnimation.setInterpolator(interpolator);

        // Top margin raising for the second view
        incomeView.setVisibility(View.VISIBLE);

        // The top margin starts from its current value, or 0 when the view has no layout params,
        // and runs to the screen height, pushing incomeView off the bottom in 250 ms while outView
        // fades over 400 ms.
        int exCurrentTopMargin = 0;
        final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) incomeView.getLayoutParams();
        if (marginParams != null) {
            exCurrentTopMargin = marginParams.topMargin;
        }

        final ViewPropertyTween topMarginRaisingAnimation = ViewAnimations.createAnimator(
                incomeView, MARGIN_TOP, exCurrentTopMargin,
                ScreenUtils.getScreenHeight(), 250);

        if (startListener != null) {
            topMarginRaisingAnimation.setStartListener(startListener);
        }
        topMarginRaisingAnimation.setInterpolator(interpolator);

        topMarginRaisingAnimation.setOnEndListener(() -> finishPairTransition(endListener, outView, incomeView));

        fadeOutAnimation.start2();
        topMarginRaisingAnimation.start2();
    }

    /////////////////////////
    // Aux
    /////////////////////////

    public static void finishPairTransition(ViewPropertyTween.EndListener endListener, View outView, View incomeView) {
        // Views are hidden only when a listener is given; with a null listener both views stay as
        // the tweens left them.
        if (endListener != null) {
            outView.setVisibility(View.GONE);
            outView.setAlpha(0f);
            incomeView.setVisibility(View.GONE);
            endListener.onEnd();
        }
    }

    public static void collapseAndHide(View optionPrice, ViewPropertyTween.EndListener endListener) {
        final ViewPropertyTween heightDecreasingAnimation = ViewAnimations.createAnimator(optionPrice,
                HEIGHT, ViewAnimations.measureHeight(optionPrice), 0, 150);
        // The view goes GONE only after its height reaches 0, and the listener runs after that.
        heightDecreasingAnimation.setOnEndListener(() -> {
            optionPrice.setVisibility(View.GONE);
            if (endListener != null) {
                endListener.onEnd();
            }
        });
        heightDecreasingAnimation.start2();
    }

    public static void fadeInAndNotify(View optionPrice, ViewPropertyTween.EndListener endListener) {
        // Alpha starts at 0 whatever the view's current alpha is; the listener is attached after
        // start2.
        final ViewPropertyTween fadeInAnimation = ViewAnimations.createAnimator(
                optionPrice, ALPHA, 0, 1, 150);
        fadeInAnimation.start2();
        if (endListener != null) {
            fadeInAnimation.setOnEndListener(endListener);
        }
    }
}
