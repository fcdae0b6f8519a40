/*
 * Builds slide and fade transitions from ViewPropertyTween objects and from ValueAnimators that
 * move a ConstraintLayout guideline through its guidePercent. Each slide or fade transition starts
 * its tweens together at 150 ms and calls the end action from one chosen animation: either an
 * alpha tween or the guideline animator. expandWidth instead returns a 3000 ms width tween that
 * restarts itself each time it ends.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

public abstract class ViewTransitions {

    /**
     * Shared by every guideline animation started in animateAlpha.
     */
    public static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

    public static int getLeftMargin(@NonNull View view) {
        // The layout params must be MarginLayoutParams, or the cast fails.
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    public static int getTopMargin(@NonNull View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    public static void setConstraintBias(float aBias, @NonNull View view) {
        // Out-of-range values such as 1.2 or -0.1 are dropped. Only guidePercent changes, so this
        // has effect on guideline views inside a ConstraintLayout.
        if (aBias >= 0.0f && aBias <= 1.0f) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;
                constraintParams.guidePercent = aBias;
                view.setLayoutParams(constraintParams);
                view.requestLayout();
            }
        }
    }

    public static void applyAnimatedBias(@NonNull View view, @NonNull ValueAnimator animation) {
        // The animator must produce Float values, as ValueAnimator.ofFloat does.
        float newBias = (Float) animation.getAnimatedValue();
        setConstraintBias(newBias, view);
    }

    public static float getConstraintBias(@NonNull View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;
            return constraintParams.guidePercent;
        }
        // Views outside a ConstraintLayout report 0.
        return 0.0f;
    }

    public static android.animation.Animator.AnimatorListener createAnimatorListener(@Nullable ViewPropertyTween.EndListener endAction) {
        return new android.animation.Animator.AnimatorListener() {
            // The end action runs for both a normal end and a cancel; repeats and starts are
            // ignored.
            @Override
            public void onAnimationCancel(@NonNull android.animation.Animator animation) {
                if (endAction != null) {
                    endAction.onEnd();
                }
            }

            @Override
            public void onAnimationEnd(@NonNull android.animation.Animator animation) {
                if (endAction != null) {
                    endAction.onEnd();
                }
            }

            @Override
            public void onAnimationRepeat(@NonNull android.animation.Animator animation) {}

            @Override
            public void onAnimationStart(@NonNull android.animation.Animator animation) {}
        };
    }

    public static void animateAlpha(
            float startAlpha,
            float endAlpha,
            @NonNull View view,
            ViewPropertyTween.EndListener endAction
    ) {
        // startAlpha and endAlpha are guidePercent values, each frame passing through
        // applyAnimatedBias. For example, fadeInAndSlide goes from the current value to 0.5 over
        // 150 ms with acceleration.
        ValueAnimator animator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        animator.setDuration(150L);
        animator.setInterpolator(accelerateInterpolator);
        animator.addUpdateListener(animation -> applyAnimatedBias(view, animation));
        animator.addListener(createAnimatorListener(endAction));
        animator.start();
    }

    public static void finishWidthAnimation(@NonNull View targetView, @NonNull ViewPropertyTween widthAnimation) {
        // Resetting the width to zero and starting the same tween again makes the expansion loop
        // from nothing each time it ends.
        ViewAnimations.setWidth(targetView, 0);
        widthAnimation.start2();
    }

    // View slides down to the bottom of the screen
    public static void animateTopSlide(
            @NonNull View targetView,
            @NonNull View backgroundView,
            @Nullable ViewPropertyTween.EndListener endAction
    ) {
        ViewPropertyTween topAnimation = ViewAnimations.createAnimator(targetView, ViewAnimations.ViewProperty.MARGIN_TOP, getTopMargin(targetView), ScreenUtils.getScreenHeight(), 150);
        // The background fades while the view drops to a top margin of the full screen height;
        // only the fade carries endAction.
        ViewPropertyTween alphaAnimation = ViewAnimations.createAnimator(backgroundView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150);
        if (endAction != null) {
            alphaAnimation.setOnEndListener(endAction);
        }
        topAnimation.start2();
        alphaAnimation.start2();
    }

    public static void fadeInAndSlide(
            @NonNull View slideView,
            @NonNull View backgroundView,
            @NonNull View alphaView,
            @Nullable ViewPropertyTween.EndListener endAction
    ) {
        // Made transparent before it becomes visible, so it doesn't flash at its old opacity
        // before the fade.
        backgroundView.setAlpha(0f);
        backgroundView.setVisibility(View.VISIBLE);
        Resources res = ObsavanApplication.instance().getResources();
        ViewPropertyTween alphaAnim = ViewAnimations.createAnimator(backgroundView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150);
        ViewPropertyTween marginAnim = ViewAnimations.createAnimator(slideView, ViewAnimations.ViewProperty.MARGIN_LEFT, getLeftMargin(slideView), (int) res.getDimension(R.dimen.nano_margin), 150);
        alphaAnim.start2();
        marginAnim.start2();
        // The guideline animation to 0.5 carries endAction, while the two tweens run alongside
        // without a listener.
        animateAlpha(getConstraintBias(alphaView), 0.5f, alphaView, endAction);
    }

    public static void fadeOutAndSlide(
            @NonNull View slideView,
            @NonNull View backgroundView,
            @NonNull View alphaView,
            @Nullable ViewPropertyTween.EndListener endAction
    ) {
        Resources res = ObsavanApplication.instance().getResources();
        ViewPropertyTween alphaAnim = ViewAnimations.createAnimator(backgroundView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150);
        // Mirrors fadeInAndSlide toward normal_margin and guidePercent 0. backgroundView keeps its
        // visibility and only ends up transparent.
        ViewPropertyTween marginAnim = ViewAnimations.createAnimator(slideView, ViewAnimations.ViewProperty.MARGIN_LEFT, getLeftMargin(slideView), (int) res.getDimension(R.dimen.normal_margin), 150);
        alphaAnim.start2();
        marginAnim.start2();
        animateAlpha(getConstraintBias(alphaView), 0.0f, alphaView, endAction);
    }

    public static ViewPropertyTween expandWidth(@NonNull View view) {
        view.setVisibility(View.VISIBLE);
        ViewAnimations.setWidth(view, 0);
        // Returned unstarted; the end listener refers to this same tween so that
        // finishWidthAnimation can restart it.
        ViewPropertyTween tween = ViewAnimations.createAnimator(view, ViewAnimations.ViewProperty.WIDTH, 0, ScreenUtils.getScreenWidth(), 3000);
        tween.setOnEndListener(() -> finishWidthAnimation(view, tween));
        return tween;
    }

    public static void slideInInvoiceRequest(
            @NonNull View slideView,
            @NonNull View backgroundView,
            ViewPropertyTween.StartListener startAction,
            @Nullable ViewPropertyTween.EndListener endAction
    ) {
        Resources res = ObsavanApplication.instance().getResources();
        if (startAction != null) {
            // The start action runs first, before the view is moved.
            startAction.start();
        }
        // The view is hidden while its top margin is set to the screen height, then shown. It
        // therefore appears below the screen, not at its old place, before sliding up.
        slideView.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams slideParams = (ViewGroup.MarginLayoutParams) slideView.getLayoutParams();
        slideParams.topMargin = ScreenUtils.getScreenHeight();
        slideView.setLayoutParams(slideParams);
        slideView.setVisibility(View.VISIBLE);
        ViewPropertyTween topAnim = ViewAnimations.createAnimator(slideView, ViewAnimations.ViewProperty.MARGIN_TOP, ScreenUtils.getScreenHeight(), (int) res.getDimension(R.dimen.invoice_request_top_margin), 150);
        ViewPropertyTween alphaAnim = ViewAnimations.createAnimator(backgroundView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150);
        // endAction hangs on the background fade, which runs alongside the slide for the same 150
        // ms.
        if (endAction != null) {
            alphaAnim.setOnEndListener(endAction);
        }
        topAnim.start2();
        alphaAnim.start2();
    }

}
