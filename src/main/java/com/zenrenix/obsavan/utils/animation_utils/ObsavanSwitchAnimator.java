/*
 * Drives a switch thumb along its track by changing the thumb's start margin. thumbPadding is the
 * unchecked position, and track width minus thumb width minus thumbPadding is the checked one.
 * onTouchEvent feeds raw X into moveDirection and moves the thumb by clamped deltas while
 * wasThresholdPassed holds. On release, finishDrag animates toward the last direction through
 * ViewPropertyTween and reports to a DragFinishListener. The animateTo and snapTo methods move the
 * thumb outside a gesture, with and without a tween.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.view.view.ObsavanSwitchView;

public class ObsavanSwitchAnimator {

    /**
     * Milliseconds for each tween to the checked or unchecked position.
     */
    public final int animationDuration = 75;

    public final View thumbView;
    public final View trackView;

    public final int thumbPadding;

    public MoveDirection moveDirection = MoveDirection.NONE;

    public FinishAction finishAction = FinishAction.UNKNOWN;

    public int lastRawX = -1;
    public boolean isDragging;
    /**
     * Set on touch down and recomputed by isPastEnd or isPastStart on each move; while it is
     * false, moves do not shift the thumb.
     */
    public boolean wasThresholdPassed;

    public ObsavanSwitchAnimator(View trackView, View thumbView, int thumbPadding) {
        this.trackView = trackView;
        this.thumbView = thumbView;
        this.thumbPadding = thumbPadding;
    }


    public void animateToChecked(@Nullable ViewPropertyTween.EndListener afterEndAction) {
        if (!hasViews()) {
            return;
        }

        // Example: a track of 100, a thumb of 40 and padding of 4 give a checked margin of 56.
        int targetMargin = trackView.getWidth() - thumbView.getWidth() - thumbPadding;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        int startMargin = params != null ? params.getMarginStart() : thumbPadding;

        // The tween is skipped only when the checked and unchecked positions coincide, and the end
        // action then runs at once. Without both views nothing runs, not even the end action.
        if (thumbPadding != targetMargin) {
            ViewPropertyTween tween = new ViewPropertyTween(
                    thumbView,
                    ViewAnimations.ViewProperty.MARGIN_LEFT,
                    startMargin,
                    targetMargin,
                    animationDuration
            );
            tween.setOnEndListener(afterEndAction);
            tween.start2();
        } else if (afterEndAction != null) {
            afterEndAction.onEnd();
        }
    }

    public void animateToUnchecked(@Nullable ViewPropertyTween.EndListener afterEndAction) {
        if (!hasViews()) {
            return;
        }

        int sourceMargin = trackView.getWidth() - thumbView.getWidth() - thumbPadding;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        // Missing layout params count as a thumb already at the checked position.
        int startMargin = params != null ? params.getMarginStart() : sourceMargin;

        if (thumbPadding != startMargin) {
            ViewPropertyTween tween = new ViewPropertyTween(
                    thumbView,
                    ViewAnimations.ViewProperty.MARGIN_LEFT,
                    startMargin,
                    thumbPadding,
                    animationDuration
            );
            tween.setOnEndListener(afterEndAction);
            tween.start2();
        } else if (afterEndAction != null) {
            afterEndAction.onEnd();
        }
    }

    public final boolean hasViews() {
        return thumbView != null && trackView != null;
    }

    public final void notifyDragFinish(@NonNull ObsavanSwitchView.DragFinishListener finishListener) {
        // Besides choosing a callback, these checks rewrite wasThresholdPassed. With no direction,
        // neither callback fires.
        if (isPastStart()) {
            finishListener.onFinishToUnchecked();
        } else if (isPastEnd()) {
            finishListener.onFinishToChecked();
        }
    }

    public void updateDirection(@NonNull MotionEvent event) {
        int rawX = (int) event.getRawX();
        if (rawX > lastRawX) {
            moveDirection = MoveDirection.MOVE_TO_END;
        } else if (rawX < lastRawX) {
            moveDirection = MoveDirection.MOVE_TO_START;
        }
    }

    public void onTouchEvent(@NonNull MotionEvent event, @NonNull ObsavanSwitchView.DragFinishListener finishListener) {
        if (!hasViews()) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawX = (int) event.getRawX();
            // Arms dragging so that the first move shifts the thumb.
            wasThresholdPassed = true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateDirection(event);
            // This runs before moveBy. A thumb already at the end it is moving toward (for example
            // margin 56 moving to the end) clears wasThresholdPassed, and moves are ignored until
            // the direction turns.
            notifyDragFinish(finishListener);

            int deltaX = (int) event.getRawX() - lastRawX;

            if (wasThresholdPassed) {
                if (!isDragging) {
                    isDragging = true;
                    finishListener.onStartDrag();
                }
                moveBy(deltaX, finishListener);
            }

            // Saved after moving, so each delta spans only from the previous event.
            lastRawX = (int) event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            finishDrag(finishListener);
            // moveDirection and wasThresholdPassed are left as they are for the next gesture.
            lastRawX = -1;
            isDragging = false;
        }
    }

    public final void finishDrag(@NonNull ObsavanSwitchView.DragFinishListener finishListener) {
        // A release with no recorded direction fires no callback.
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            animateToChecked(finishListener::onFinishToChecked);
        } else if (moveDirection == MoveDirection.MOVE_TO_START) {
            animateToUnchecked(finishListener::onFinishToUnchecked);
        }
    }

    public final int clampMargin(int startMargin, int deltaX) {
        // Example with an end of 56 and padding of 4: margin 50 plus 10 moving to the end gives
        // 56, and margin 6 minus 5 moving to the start gives 4. With no direction the sum is not
        // clamped.
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            int endPos = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
            return Math.min(endPos, startMargin + deltaX);
        } else if (moveDirection == MoveDirection.MOVE_TO_START) {
            return Math.max(thumbPadding, startMargin + deltaX);
        }
        return startMargin + deltaX;
    }

    public final boolean isPastEnd() {
        boolean isPast;
        if (moveDirection == MoveDirection.MOVE_TO_END) {
            int targetPos = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
            if (params != null) {
                // True while a thumb moving toward the end has not yet reached the checked
                // position.
                isPast = params.getMarginStart() < targetPos;
                wasThresholdPassed = isPast;
                return isPast;
            }
        }
        return false;
    }

    public final boolean isPastStart() {
        boolean isPast;
        if (moveDirection == MoveDirection.MOVE_TO_START) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
            if (params != null) {
                // True while a thumb moving toward the start still lies beyond thumbPadding.
                isPast = params.getMarginStart() > thumbPadding;
                wasThresholdPassed = isPast;
                return isPast;
            }
        }
        return false;
    }

    public final void moveBy(int deltaX, @NonNull ObsavanSwitchView.DragFinishListener finishListener) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        if (params != null) {
            int startMargin = params.getMarginStart();
            // The params are edited in place and set again so that the thumb is laid out anew.
            params.setMarginStart(clampMargin(startMargin, deltaX));
            thumbView.setLayoutParams(params);
        }
    }

    public void snapToEnd(@Nullable ViewPropertyTween.EndListener afterEndAction) {
        if (!hasViews()) {
            return;
        }

        int targetPos = trackView.getWidth() - thumbView.getWidth() - thumbPadding;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        // Jumps without animation, and only when the thumb lies short of the checked position. The
        // end action runs either way when both views exist.
        if (params != null && params.getMarginStart() < targetPos) {
            params.setMarginStart(targetPos);
            thumbView.setLayoutParams(params);
            thumbView.getParent().requestLayout();
        }

        if (afterEndAction != null) {
            afterEndAction.onEnd();
        }
    }

    public void snapToStart(@Nullable ViewPropertyTween.EndListener afterEndAction) {
        if (!hasViews()) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        // Moves only a thumb lying past thumbPadding. The end action runs either way when both
        // views exist.
        if (params != null && params.getMarginStart() > thumbPadding) {
            params.setMarginStart(thumbPadding);
            thumbView.setLayoutParams(params);
            thumbView.getParent().requestLayout();
        }

        if (afterEndAction != null) {
            afterEndAction.onEnd();
        }
    }

    @Keep
    public enum MoveDirection {
        MOVE_TO_START,
        MOVE_TO_END,
        NONE
    }

    @Keep
    public enum FinishAction {
        MOVE_TO_CHECKED,
        MOVE_TO_UNCHECKED,
        UNKNOWN
    }

}
