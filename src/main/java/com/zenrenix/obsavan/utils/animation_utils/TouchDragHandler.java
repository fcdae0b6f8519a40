/*
 * Makes a content view's height follow a vertical finger drag between DragState's minHeight and
 * maxHeight, fades it and a second alpha view in step, and snaps it to the nearer end on release.
 * onTouch receives each MotionEvent wrapped in a DragState. DOWN records the finger's raw Y. Each
 * MOVE updates the direction, fires onDismiss3 once per gesture, and resizes the view by the Y
 * delta. UP or CANCEL picks an end, animates there and resets for the next gesture. The listener
 * gets onReasonsUpdated when the view settles at maxHeight and onSubmit when it settles at
 * minHeight. Because lastRawY, moveDirection and dragStarted carry state between events, MOVE
 * events depend on a preceding DOWN.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator.FinishAction;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator.MoveDirection;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;

import cancelreason.CancelReasonCallback;

public class TouchDragHandler {

    /**
     * Only changes how DragState derives topY.
     */
    public enum AnchorPosition {
        TOP_POSITION,
        BOTTOM_POSITION,
        NONE
    }

    /**
     * -1 means no gesture is active; it is set on DOWN and on every MOVE, and reset on release.
     */
    protected int lastRawY = -1;
    protected CancelReasonCallback dragListener;
    protected boolean dragStarted;
    protected boolean moveInProgress;
    protected boolean fingerDown;

    protected MoveDirection moveDirection = MoveDirection.NONE;

    protected FinishAction finishAction = FinishAction.UNKNOWN;

    /**
     * The alpha the alpha view fades to when a drag snaps to minHeight; the content view always
     * fades to 0 in that case.
     */
    private float minAlpha = 0f;

    public static class DragState {
        final MotionEvent event;
        final int startY;
        final int topY;
        final int minHeight;
        final int maxHeight;
        final View contentView;
        final View anchorView;
        final View alphaView;
        final AnchorPosition position;

        public DragState(final MotionEvent event,
                         final int startY,
                         final int height,
                         final int destinationHeight,
                         final View contentView,
                         final View anchorView,
                         final View alphaView,
                         final AnchorPosition position) {

            this.event = event;
            this.startY = startY;
            if(position == AnchorPosition.TOP_POSITION) {
                // With TOP_POSITION, topY is startY plus destinationHeight; otherwise it is read
                // from the anchor view's current top.
                topY = startY + destinationHeight;
            } else {
                topY = anchorView.getTop();
            }

            // The constructor's height argument becomes the minimum and destinationHeight becomes
            // the maximum.
            this.minHeight = height;
            this.maxHeight = destinationHeight;

            this.contentView = contentView;
            this.anchorView = anchorView;
            this.alphaView = alphaView;
            this.position = position;
        }
    }

    /**
     * Raw Y grows downward on screen; an equal Y leaves the previous direction in place, so a
     * stationary move keeps the last one.
     */
    public void updateDirection(final MotionEvent event) {
        if ((int) event.getRawY() > lastRawY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if ((int) event.getRawY() < lastRawY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    /**
     * maxHeight must be positive because applyAlpha divides by it. A missing event or any missing
     * view makes onTouch ignore the event.
     */
    private boolean isValid(final DragState dragState) {
        return dragState != null
                && dragState.event != null
                && dragState.maxHeight > 0
                && dragState.contentView != null
                && dragState.anchorView != null
                && dragState.alphaView != null;
    }

    private void decideFinishAction(final DragState dragState) {
        // Snap towards whichever end is closer to the current height
        int threshold = dragState.minHeight + (dragState.maxHeight - dragState.minHeight) / 2;

        if(dragState.contentView.getHeight() < threshold) {
            finishAction = FinishAction.MOVE_UP;
        } else {
            finishAction = FinishAction.MOVE_DOWN;
        }
    }

    private void applyDrag(final DragState dragState, final int dy) {
        int currentHeight = dragState.contentView.getHeight();
        // A downward finger gives a positive dy, which grows the view. The bound is checked before
        // resizing, so a single move can pass maxHeight by up to dy; the next downward move clamps
        // back to maxHeight with alpha 1. With direction NONE nothing changes.
        if(moveDirection == MoveDirection.MOVE_DOWN) {
            if(currentHeight < dragState.maxHeight) {
                resizeView(dragState, dy);
                applyAlpha(dragState, -1);
            } else {
                setViewHeight(dragState.contentView, dragState.maxHeight);
                applyAlpha(dragState, 1);
            }
        } else if(moveDirection == MoveDirection.MOVE_UP) {
            // The upward mirror: dy is negative and shrinks the view, and at or below minHeight
            // the height is clamped there with alpha 0.
            if(currentHeight > dragState.minHeight) {
                resizeView(dragState, dy);
                applyAlpha(dragState, -1);
            } else {
                setViewHeight(dragState.contentView, dragState.minHeight);
                applyAlpha(dragState, 0);
            }
        }
    }

    /**
     * Guarded by dragStarted, so the listener hears onDismiss3 only once per gesture, on its first
     * MOVE; releasing the finger clears the flag.
     */
    public void notifyDragStart() {
        if (!dragStarted) {
            dragStarted = true;
            if (dragListener != null) {
                dragListener.onDismiss3();
            }
            moveInProgress = false;
            fingerDown = false;
        }
    }

    public void onTouch(final DragState dragState) {
        if (!isValid(dragState)) {
            return;
        }

        if (dragState.event.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawY = (int) dragState.event.getRawY();
        } else if (dragState.event.getAction() == MotionEvent.ACTION_MOVE) {
            updateDirection(dragState.event);
            notifyDragStart();
            // dy is measured from the previous event's Y, and lastRawY is updated afterwards, so
            // each delta covers only the latest step.
            applyDrag(dragState, (int) dragState.event.getRawY() - lastRawY);

            lastRawY = (int) dragState.event.getRawY();
        } else if (dragState.event.getAction() == MotionEvent.ACTION_UP
                || dragState.event.getAction() == MotionEvent.ACTION_CANCEL) {
            decideFinishAction(dragState);
            finishDrag(dragState);
            // Clearing these lets the next gesture start fresh and fire onDismiss3 again;
            // moveDirection and finishAction carry over until they are overwritten.
            dragStarted = false;
            lastRawY = -1;
        }
    }

    // A negative alpha means "derive it from the current height"
    private void applyAlpha(final DragState dragState, final float alpha) {
        if(alpha >= 0) {
            dragState.contentView.setAlpha(alpha);
            dragState.alphaView.setAlpha(alpha);
        } else {
            if(dragState.contentView.getHeight() > 0) {
                // Example: a height of 200 with maxHeight 500 gives 0.4 on both views.
                float alphaValue = dragState.contentView.getHeight() / (float) dragState.maxHeight;
                dragState.contentView.setAlpha(Math.max(alphaValue, 0));
                dragState.alphaView.setAlpha(Math.max(alphaValue, 0));
            } else {
                dragState.contentView.setAlpha(0f);
                dragState.alphaView.setAlpha(0f);
            }


        }
    }

    /**
     * If the view already sits at the chosen end, nothing animates and the listener is called at
     * once: onSubmit at the minimum, onReasonsUpdated at the maximum. The animated paths end in
     * the same call as the end they reach.
     */
    private void finishDrag(final DragState dragState) {
        // Grows to maxHeight over 150 ms while both views fade to 1; the listener is called when
        // the height tween ends.
        if(finishAction == FinishAction.MOVE_DOWN && dragState.contentView.getHeight() < dragState.maxHeight) {
            ViewPropertyTween.AnimationEndAction action = this::onTopAnimationEnd;

            ViewPropertyTween animator =
                    ViewAnimations.createAnimator(dragState.contentView, ViewProperty.HEIGHT,
                            dragState.contentView.getHeight(), dragState.maxHeight, 150);

            animator.setOnEndListener(action);
            animator.start2();

            dragState.contentView.animate().alpha(1f).setDuration(150).start();
            dragState.alphaView.animate().alpha(1f).setDuration(150).start();
        } else if(finishAction == FinishAction.MOVE_UP && dragState.contentView.getHeight() > dragState.minHeight) {
            ViewPropertyTween.AnimationEndAction action = this::onBottomAnimationEnd;

            ViewPropertyTween animator =
                    ViewAnimations.createAnimator(dragState.contentView, ViewProperty.HEIGHT,
                            dragState.contentView.getHeight(), dragState.minHeight, 150);

            animator.setOnEndListener(action);
            animator.start2();

            dragState.contentView.animate().alpha(0f).setDuration(150).start();
            dragState.alphaView.animate().alpha(minAlpha).setDuration(150).start();
        } else if (finishAction == FinishAction.MOVE_UP) {
            if(dragListener != null) {
                dragListener.onSubmit();
            }
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if(dragListener != null) {
                dragListener.onReasonsUpdated();
            }
        }
    }

    private void onTopAnimationEnd() {
        if(dragListener != null) {
            dragListener.onReasonsUpdated();
        }
    }

    private void onBottomAnimationEnd() {
        if(dragListener != null) {
            dragListener.onSubmit();
        }
    }

    public void setMinAlpha(float minAlpha) {
        this.minAlpha = minAlpha;
    }

    public void setDragListener(final CancelReasonCallback dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Negative heights are floored to 0 before being passed to ViewAnimations.setHeight.
     */
    private void setViewHeight(View view, int height) {
        ViewAnimations.setHeight(view, Math.max(0, height));
    }

    /**
     * Adds dy to the layout-param height and floors the result at 0. The content view must already
     * have layout params.
     */
    private void resizeView(final DragState dragState, final int dy) {
        ViewGroup.LayoutParams params = dragState.contentView.getLayoutParams();

        params.height = Math.max(params.height + dy, 0);
        dragState.contentView.setLayoutParams(params);
        dragState.contentView.requestLayout();
    }
}
