/*
 * Builds ViewPropertyTween animations for views. animateHeight starts one at once, and the other
 * builders pack tweens into queues of AnimationQueueItem steps, each holding a list of tweens and
 * that step's end listener. The two-step builders offer an alpha fade-out step first and a height
 * step second, and they pick each step's listener by position from their varargs. Most builders
 * return an empty queue for a null view or a negative height instead of throwing.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.View;

import app.animation.AnimationQueueItem;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class AnimationSequences {
    /**
     * DEFAULT_DURATION is used only by fadeAlpha; every other tween here uses SHORT_DURATION.
     */
    private static final int DEFAULT_DURATION = 300;
    private static final int SHORT_DURATION = 150;

    /**
     * Starts a single tween right away instead of queuing it, from the view's current laid-out
     * height, which is 0 before the first layout. A null target or a negative height returns
     * without ever calling the listener.
     */
    public static void animateHeight(View target, int newHeight, ViewPropertyTween.EndListener listener) {
        if (target == null || newHeight < 0) {
            return;
        }

        ViewPropertyTween animator = ViewAnimations.createAnimator(target,
                ViewProperty.HEIGHT, target.getHeight(), newHeight, SHORT_DURATION);

        animator.setOnEndListener(listener);
        animator.start();
    }

    /**
     * Always returns a queue with exactly one item carrying the listener. Tweens run from the
     * fixed start 0 (show) or 1 (hide), not from the current alpha, and none is created for a view
     * already at alpha 1 when showing or at 0 when hiding.
     */
    public static Queue<AnimationQueueItem> fadeAlpha(View target, boolean isShow, ViewPropertyTween.EndListener listener) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();

        List<ViewPropertyTween> animations = new ArrayList<>();

        ViewPropertyTween animation = null;
        if (target != null) {
            if (isShow) {
                if (target.getAlpha() < 1f) {
                    animation = ViewAnimations.createAnimator(target, ViewProperty.ALPHA, 0, 1, DEFAULT_DURATION);
                }
            } else {
                if (target.getAlpha() > 0f) {
                    animation = ViewAnimations.createAnimator(target, ViewProperty.ALPHA, 1, 0, DEFAULT_DURATION);
                }
            }
        }
        animations.add(animation);
        queue.offer(new AnimationQueueItem(animations, listener));
        return queue;
    }

    /**
     * Step one fades both alpha views from 1 to 0 together, and step two resizes both height views
     * together. listeners[0] ends step one and listeners[1] ends step two; missing entries become
     * null through getListItemAt and extra ones are ignored.
     */
    public static Queue<AnimationQueueItem> buildDualStepQueue(View alphaView1,
                                                               View alphaView2,
                                                               View heightView1,
                                                               View heightView2,
                                                               int targetHeight1,
                                                               int targetHeight2,
                                                               ViewPropertyTween.EndListener... listeners) {

        Queue<AnimationQueueItem> queue = new LinkedList<>();

        if ((alphaView1 == null)
                || (alphaView2 == null)
                || (heightView1 == null)
                || (heightView2 == null)
                || (targetHeight1 < 0)
                || (targetHeight2 < 0)) {
            return queue;
        }

        List<ViewPropertyTween.EndListener> listenersList = Collections.unmodifiableList(Arrays.asList(listeners));

        List<ViewPropertyTween> alphaAnimations = new ArrayList<>();
        alphaAnimations.add(ViewAnimations.createAnimator(alphaView1, ViewProperty.ALPHA, 1, 0, SHORT_DURATION));
        alphaAnimations.add(ViewAnimations.createAnimator(alphaView2, ViewProperty.ALPHA, 1, 0, SHORT_DURATION));
        queue.offer(new AnimationQueueItem(alphaAnimations, getListItemAt(listenersList, 0)));

        List<ViewPropertyTween> heightAnimations = new ArrayList<>();
        // Start heights are read now, when the queue is built, not when step two runs: if
        // heightView1 is 400 now and targetHeight1 is 120, the tween runs 400 to 120 even if the
        // view is 300 by then.
        heightAnimations.add(ViewAnimations.createAnimator(heightView1, ViewProperty.HEIGHT, heightView1.getHeight(), targetHeight1, SHORT_DURATION));
        heightAnimations.add(ViewAnimations.createAnimator(heightView2, ViewProperty.HEIGHT, heightView2.getHeight(), targetHeight2, SHORT_DURATION));
        queue.offer(new AnimationQueueItem(heightAnimations, getListItemAt(listenersList, 1)));

        return queue;
    }

    /**
     * Same pattern with one view per step: fade alphaTarget out, then resize heightTarget from its
     * height at build time, with listeners at index 0 and 1.
     */
    public static Queue<AnimationQueueItem> buildAlphaThenHeightQueue(View alphaTarget, View heightTarget, int targetHeight, ViewPropertyTween.EndListener... listeners) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();

        if (alphaTarget == null || heightTarget == null || targetHeight < 0) {
            return queue;
        }

        List<ViewPropertyTween.EndListener> listenerList = Collections.unmodifiableList(Arrays.asList(listeners));

        List<ViewPropertyTween> alphaAnimations = new ArrayList<>();
        alphaAnimations.add(ViewAnimations.createAnimator(alphaTarget, ViewProperty.ALPHA, 1, 0, SHORT_DURATION));
        queue.offer(new AnimationQueueItem(alphaAnimations, getListItemAt(listenerList, 0)));

        List<ViewPropertyTween> animations = new ArrayList<>();
        animations.add(ViewAnimations.createAnimator(heightTarget, ViewProperty.HEIGHT, heightTarget.getHeight(), targetHeight, SHORT_DURATION));
        queue.offer(new AnimationQueueItem(animations, getListItemAt(listenerList, 1)));

        return queue;
    }

    /**
     * Returns a new mutable LinkedList on each call, so a caller can add to it without affecting
     * any other caller.
     */
    public static Queue<AnimationQueueItem> emptyQueue() {
        return new LinkedList<>();
    }

    /**
     * Builds the same two steps as buildDualStepQueue, in the same order and with the same
     * listener indices.
     */
    public static Queue<AnimationQueueItem> buildDualStepQueueAlt(View alphaView1, View alphaView2,
                                                                  View heightView1, View heightView2,
                                                                  int targetHeight1, int targetHeight2,
                                                                  ViewPropertyTween.EndListener... listeners) {

        Queue<AnimationQueueItem> queue = new LinkedList<>();

        if ((alphaView1 == null)
                || (alphaView2 == null)
                || (heightView1 == null)
                || (heightView2 == null)
                || (targetHeight1 < 0)
                || (targetHeight2 < 0)) {
            return queue;
        }

        List<ViewPropertyTween.EndListener> listenersList = Collections.unmodifiableList(Arrays.asList(listeners));

        List<ViewPropertyTween> alphaAnimations = new ArrayList<>();
        alphaAnimations.add(ViewAnimations.createAnimator(alphaView1, ViewProperty.ALPHA, 1, 0, SHORT_DURATION));
        alphaAnimations.add(ViewAnimations.createAnimator(alphaView2, ViewProperty.ALPHA, 1, 0, SHORT_DURATION));
        queue.offer(new AnimationQueueItem(alphaAnimations, getListItemAt(listenersList, 0)));

        List<ViewPropertyTween> heightAnimations = new ArrayList<>();
        heightAnimations.add(ViewAnimations.createAnimator(heightView1, ViewProperty.HEIGHT, heightView1.getHeight(), targetHeight1, SHORT_DURATION));
        heightAnimations.add(ViewAnimations.createAnimator(heightView2, ViewProperty.HEIGHT, heightView2.getHeight(), targetHeight2, SHORT_DURATION));
        queue.offer(new AnimationQueueItem(heightAnimations, getListItemAt(listenersList, 1)));

        return queue;
    }

    /**
     * Returns null for a null list or for an index at or past the end. With a single listener,
     * index 0 gives that listener and index 1 gives null, so the second step has no end listener.
     * A negative index reaches List.get and throws.
     */
    public static ViewPropertyTween.EndListener getListItemAt(List<ViewPropertyTween.EndListener> listenersList, int i) {
        if (listenersList == null || i >= listenersList.size()) {
            return null;
        }

        return listenersList.get(i);
    }

    /**
     * Returns a one-item queue that grows the top margin from 0 to the screen height. A null
     * target gives an empty queue, and the listener is never attached.
     */
    public static Queue<AnimationQueueItem> expandMarginTop(View animationTarget, ViewPropertyTween.EndListener listener) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();

        if (animationTarget != null) {
            List<ViewPropertyTween> animators = new ArrayList<>();

            int screenHeight = ScreenUtils.getScreenHeight();
            ViewPropertyTween expandMargin = ViewAnimations.createAnimator(animationTarget,
                    ViewProperty.MARGIN_TOP, 0, screenHeight, SHORT_DURATION);

            animators.add(expandMargin);
            queue.offer(new AnimationQueueItem(animators, listener));
        }

        return queue;
    }

    /**
     * Reverse of expandMarginTop: the margin runs from the screen height, read now, down to 0.
     */
    public static Queue<AnimationQueueItem> collapseMarginTop(View animationTarget, ViewPropertyTween.EndListener listener) {
        Queue<AnimationQueueItem> queue = new LinkedList<>();

        if (animationTarget != null) {
            List<ViewPropertyTween> animators = new ArrayList<>();

            int screenHeight = ScreenUtils.getScreenHeight();
            ViewPropertyTween expandMargin = ViewAnimations.createAnimator(animationTarget,
                    ViewProperty.MARGIN_TOP, screenHeight, 0, SHORT_DURATION);

            animators.add(expandMargin);
            queue.offer(new AnimationQueueItem(animators, listener));
        }

        return queue;
    }
}
