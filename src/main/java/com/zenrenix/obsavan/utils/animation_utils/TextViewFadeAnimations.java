/*
 * Fades two TextViews together, out from alpha 1 to 0 or in from 0 to 1, each tween with its own
 * AccelerateInterpolator and the same duration. Both tweens start in the same pass, and the
 * optional end listener is attached only to the second one.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.ALPHA;

import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

public abstract class TextViewFadeAnimations {

    public static void fadeOutTextViews (TextView outText1, TextView outText2,
                                         ViewPropertyTween.EndListener endListener,
                                         int timeInMs) {

        final ViewPropertyTween firstTextFadeAnimation =
                ViewAnimations.createAnimator(outText1, ALPHA, 1, 0, timeInMs);
        firstTextFadeAnimation.setInterpolator(new AccelerateInterpolator());

        final ViewPropertyTween secondTextFadeAnimation =
                ViewAnimations.createAnimator(outText2, ALPHA, 1, 0, timeInMs);
        secondTextFadeAnimation.setInterpolator(new AccelerateInterpolator());

        // Both tweens share timeInMs and start back to back, so the callback on the second one
        // marks the end of the pair.
        if (endListener != null) {
            secondTextFadeAnimation.setOnEndListener(endListener);
        }

        firstTextFadeAnimation.start2();
        secondTextFadeAnimation.start2();
    }

    public static void fadeInTextViews(TextView inText1, TextView inText2,
                                       ViewPropertyTween.EndListener endListener, int timeInMs) {

        final ViewPropertyTween firstTextFadeInAnimation = ViewAnimations.createAnimator(
                inText1, ALPHA, 0, 1, timeInMs);
        firstTextFadeInAnimation.setInterpolator(new AccelerateInterpolator());

        final ViewPropertyTween secondTextFadeInAnimation = ViewAnimations.createAnimator(
                inText2, ALPHA, 0, 1, timeInMs);
        secondTextFadeInAnimation.setInterpolator(new AccelerateInterpolator());

        // As in fadeOutTextViews, only the second tween carries the callback; with a null listener
        // nothing is notified.
        if (endListener != null) {
            secondTextFadeInAnimation.setOnEndListener(endListener);
        }
        firstTextFadeInAnimation.start2();
        secondTextFadeInAnimation.start2();
    }
}
