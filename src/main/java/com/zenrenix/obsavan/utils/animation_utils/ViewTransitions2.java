/*
 * Hides and shows views in two chained 150-length ViewPropertyTweens, where each phase's end
 * listener starts the next. Hiding fades alpha to 0 and then shrinks the height to 1; revealing
 * grows the height from 1 and then fades alpha in. The caller's layoutUpdater runs at the end of
 * the last phase.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

public abstract class ViewTransitions2 {
    /**
     * Computed once when the class loads, so the application instance must already exist. Each
     * dimension is truncated separately: 24.6 + 8.5 + 8.5 gives 24 + 8 + 8 = 40.
     */
    public static final int mediumIconSpacing = computeMediumIconSpacing();

    private static int computeMediumIconSpacing() {
        final Resources res = ObsavanApplication.instance().getResources();
        return (int) res.getDimension(R.dimen.medium_icon_size)
                + (int) res.getDimension(R.dimen.small_margin)
                + (int) res.getDimension(R.dimen.small_margin);
    }

    public static int getMediumIconSpacing() {
        return mediumIconSpacing;
    }

    public static void hideWithFade(View view, ViewPropertyTween.EndListener layoutUpdater) {
        // GONE views are left alone. The start listener forces VISIBLE and alpha 1, so the fade
        // always begins from fully shown.
        if (view != null && view.getVisibility() != View.GONE) {
            ViewPropertyTween fadeOut = new ViewPropertyTween(view, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150);

            fadeOut.setStartListener(() -> {
                prepareForFadeIn(view);
            });

            fadeOut.setOnEndListener(() -> {
                collapseHeight(view, layoutUpdater);
            });

            fadeOut.start();
        }
    }

    public static void prepareForFadeIn(View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
    }

    public static void collapseHeight(View v, ViewPropertyTween.EndListener layoutUpdater) {
        // Collapses to a height of 1, not 0, which is the same height revealHeight starts from.
        ViewPropertyTween heightAnim = new ViewPropertyTween(v, ViewAnimations.ViewProperty.HEIGHT,
                v.getMeasuredHeight(), 1, 150);

        heightAnim.setInterpolator(new AccelerateInterpolator());
        if (layoutUpdater != null) {
            heightAnim.setOnEndListener(layoutUpdater);
        }
        heightAnim.start();
    }

    public static void prepareForHeightReveal(View v) {
        ViewAnimations.setHeight(v, 1);
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
    }

    public static void fadeInView(View v, ViewPropertyTween.EndListener layoutUpdater) {
        ViewPropertyTween fadeOut = new ViewPropertyTween(v, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150);

        if (layoutUpdater != null) {
            fadeOut.setOnEndListener(layoutUpdater);
        }
        fadeOut.start();
    }

    public static void revealHeight(View animationTarget, int targetHeight, ViewPropertyTween.EndListener layoutUpdater) {
        // Skips visible views and non-positive targets. The start listener sets height 1, VISIBLE
        // and alpha 0, so the view stays transparent while it grows.
        if (animationTarget == null || targetHeight <= 0 || animationTarget.getVisibility() == View.VISIBLE) {
            return;
        }

        ViewPropertyTween heightAnim = new ViewPropertyTween(animationTarget, ViewAnimations.ViewProperty.HEIGHT,
                1, targetHeight, 150);

        heightAnim.setStartListener(() -> {
            prepareForHeightReveal(animationTarget);
        });
        heightAnim.setInterpolator(new AccelerateInterpolator());
        // The layoutUpdater runs only after the fade-in that follows this height tween.
        heightAnim.setOnEndListener(() -> fadeInView(animationTarget, layoutUpdater));
        heightAnim.start();
    }
}
