/*
 * Moves a view to a target height in one of two ways: a 150 ms height tween paired with an alpha
 * tween toward 1 (if the target is above 0) or 0, or an immediate change through its layout
 * params. The optional end action runs on every path, including when the height already matches
 * the target.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

public class HeightAnimator {

    private static final int DEFAULT_DURATION = 150;

    public void animateHeight(final View view, final int endHeight, final boolean animate, final ViewPropertyTween.AnimationEndAction setAction) {
        int startHeight = view.getHeight();

        // When the heights are equal, nothing changes, alpha included; only the end action fires.
        if(startHeight != endHeight) {
            if(animate) {
                ViewPropertyTween scalingAnimator =
                        ViewAnimations.createAnimator(view, ViewAnimations.ViewProperty.HEIGHT, startHeight, endHeight, DEFAULT_DURATION);

                if(setAction != null) {
                    scalingAnimator.setOnEndListener(setAction);
                }

                ViewPropertyTween alphaAnimator =
                        ViewAnimations.createAnimator(view, ViewAnimations.ViewProperty.ALPHA, (int) view.getAlpha(), endHeight > 0 ? 1 : 0, DEFAULT_DURATION);
                scalingAnimator.start2();
                alphaAnimator.start2();
            } else {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // If the view has no layout params, neither height nor alpha changes, but the end
                // action still runs.
                if(params != null) {
                    params.height = endHeight;
                    view.setLayoutParams(params);
                    view.setAlpha(endHeight > 0 ? 1f : 0f);
                }

                if(setAction != null) setAction.onAnimationEnd();
            }
        } else if(setAction != null) {
            setAction.onAnimationEnd();
        }
    }

}
