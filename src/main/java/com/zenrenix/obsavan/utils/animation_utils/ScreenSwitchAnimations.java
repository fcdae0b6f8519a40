/*
 * Provides static helpers that switch between screens by fading views' alpha and tweening their
 * width, and that set bottom margins and visibility. animateHideAll and animateShowAll chain
 * tweens through end listeners: the alpha fades run first, then the width tweens of stateCont and
 * alphaMap run together. The PinViewCallback fires when the alphaMap width tween ends.
 * setVisibilityAnimated works on its own through the view's ViewPropertyAnimator and reports
 * through an optional EndListener.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.ALPHA;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty.WIDTH;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.createAnimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.view.view.PinView;

/**
 * Утилитный класс для анимаций появления/скрытия элементов интерфейса между экранами
 * с плавным изменением ширины и прозрачности.
 */
public abstract class ScreenSwitchAnimations {

    /**
     * Runs in two 150 ms stages: the name and top bar fade out together, then both width tweens
     * run from start to mid. The whole hide takes about 300 ms before pinView is notified.
     */
    public static void animateHideAll(View stateCont, View nameCont, View topBar,
                                      View fadeColumn, View fadePanel,
                                      View alphaMap, int start, int mid, PinView.PinViewCallback pinView) {
        ViewPropertyTween nameHide = createAnimator(nameCont, ALPHA, 1, 0, 150);
        ViewPropertyTween topHide = createAnimator(topBar, ALPHA, 1, 0, 150);
        ViewPropertyTween fadeColumnHide = createAnimator(fadeColumn, ALPHA, 1, 0, 150);
        ViewPropertyTween fadePanelHide = createAnimator(fadePanel, ALPHA, 1, 0, 150);
        ViewPropertyTween widthForStateCont = createAnimator(stateCont, WIDTH, start, mid, 150);
        ViewPropertyTween widthFofAlphaMap = createAnimator(alphaMap, WIDTH, start, mid, 150);

        // Only the alphaMap tween reports completion; the stateCont tween runs alongside it with
        // the same duration, so both finish together.
        widthFofAlphaMap.setOnEndListener(()-> runCallback(pinView));

        // The width stage waits for the name fade to finish, so width changes never overlap the
        // fade.
        nameHide.setOnEndListener(() -> runBoth(widthForStateCont, widthFofAlphaMap));

        // A fade that is already hidden or fully transparent is skipped; otherwise it would flash
        // from alpha 1 down to 0.
        if (fadeColumn.getVisibility() == View.VISIBLE && fadeColumn.getAlpha() != 0f) {
            fadeColumnHide.start();
        }

        if (fadePanel.getVisibility() == View.VISIBLE && fadePanel.getAlpha() != 0f) {
            fadePanelHide.start();
        }

        topHide.start();
        nameHide.start();
    }

    /**
     * Starts a before b, with no delay between them.
     */
    public static void runBoth(ViewPropertyTween a, ViewPropertyTween b) {
        a.start();
        b.start();
    }

    public static void runCallback(PinView.PinViewCallback callback) {
        if (callback != null) callback.onFinished();
    }

    /**
     * Works in the reverse order of animateHideAll: the name and top bar fade in first, and the
     * width tweens start only when the top bar fade ends.
     */
    public static void animateShowAll(View stateCont, View nameCont, View topBar,
                                      View alphaMap, int start, int mid, PinView.PinViewCallback callback) {
        ViewPropertyTween nameShow = createAnimator(nameCont, ALPHA, 0, 1, 150);
        ViewPropertyTween topShow = createAnimator(topBar, ALPHA, 0, 1, 150);
        nameShow.start();
        // The width stage is chained to the top bar fade, not the name fade, because both fades
        // last 150 ms.
        topShow.setOnEndListener(() -> animateWidth(stateCont, start, mid, alphaMap, callback));
        topShow.start();
    }

    public static void runOptionalCallback(PinView.PinViewCallback callback) {
        if (callback != null) callback.onFinished();
    }

    /**
     * The callback may be null; it runs once the alphaMap tween ends.
     */
    public static void animateWidth(View stateCont, int start, int mid, View alphaMap,
                                    PinView.PinViewCallback callback) {
        ViewPropertyTween widthForStateCont = createAnimator(stateCont, WIDTH, start, mid, 150);
        ViewPropertyTween widthForAlphaMap = createAnimator(alphaMap, WIDTH, start, mid, 150);
        widthForAlphaMap.setOnEndListener(() -> runOptionalCallback(callback));
        widthForStateCont.start();
        widthForAlphaMap.start();
    }

    /**
     * Clears translationY so the margin alone places the view. The cast throws ClassCastException
     * if the parent is not a ConstraintLayout.
     */
    public static void resetBottomMargin(View view) {
        view.setTranslationY(0);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        lp.bottomMargin = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
        view.setLayoutParams(lp);
        view.requestLayout();
    }

    public static void setBottomMargin(View view, int bottomMargin) {
        view.setTranslationY(0);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        view.setLayoutParams(lp);
        view.requestLayout();
    }

    /**
     * A null view still reports completion at once, so chained actions always go on.
     */
    public static void setVisibilityAnimated(View view, boolean visible, ViewPropertyTween.EndListener endAction) {
        if (view == null) {
            notifyEndAction(endAction);
            return;
        }

        // With && binding tighter than ||, this is true when the view is already in the target
        // state. An INVISIBLE view asked to hide is still set to GONE with no fade.
        if (visible && view.getVisibility() == View.VISIBLE || !visible &&
                (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            notifyEndAction(endAction);
            return;
        }

        view.setVisibility(View.VISIBLE);
        // A view that starts from VISIBLE or hidden fades in from 0; a view being hidden fades
        // from its current alpha.
        if (visible) view.setAlpha(0f);
        view.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Alpha goes back to 1 after a hide, so a hidden view is left GONE but
                        // opaque, and a later plain setVisibility(VISIBLE) shows it at full
                        // strength.
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                        view.setAlpha(1f);
                        notifyEndAction(endAction);
                    }
                });
    }

    private static void notifyEndAction(ViewPropertyTween.EndListener endAction) {
        if (endAction != null) {
            endAction.onEnd();
        }
    }
}
