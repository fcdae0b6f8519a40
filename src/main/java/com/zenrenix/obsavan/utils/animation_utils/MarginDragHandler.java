/*
 * Moves a container up and down by its top margin, between a resource-defined top position and the
 * screen height, fades a shade view to match, and reports to a DragCallback. handleTouch starts
 * velocity tracking on DOWN. On MOVE it samples velocity, fires onDragStarted once, updates the
 * direction and either follows the finger or, on reaching an edge in the direction of travel,
 * reports the edge and resets. On UP or CANCEL it settles the container by fling speed or by
 * position, then resets. lastTouchY set to -1 marks that no drag is active, and it gates both
 * moving and finishing.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

public class MarginDragHandler
{

    /**
     * onTopReached and onBottomReached come both from edge hits during a drag and from the end of
     * a settle tween. onDragStarted comes once per drag.
     */
    public interface DragCallback
    {
        void onTopReached();

        void onBottomReached();

        void onDragStarted();
    }

    /**
     * Multiplied by the top-margin dimension to give the release threshold in resolveFinishAction.
     */
    public final float thresholdFactor = 1.45f;
    /**
     * A value of -1 means no active drag. DOWN sets it, and resetState puts it back to -1.
     */
    public int lastTouchY = -1;

    public VelocityTracker velocityTracker;

    public BaseDragAnimator.MoveDirection direction = BaseDragAnimator.MoveDirection.NONE;

    public BaseDragAnimator.FinishAction finishAction = BaseDragAnimator.FinishAction.UNKNOWN;

    public final DragCallback listener;

    /**
     * Signed threshold in pixels per second: +4000 for a downward fling and -4000 for an upward
     * fling.
     */
    public final float flingVelocity = 4000f;
    public final int animationDuration = 200;

    public boolean dragStarted;
    public float velocityY;

    public MarginDragHandler(DragCallback listener)
    {
        this.listener = listener;
    }

    // =========================================================
    // public API
    // =========================================================

    public void handleTouch(View container, View shade, MotionEvent event)
    {
        if (container == null || shade == null || event == null) return;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            obtainVelocityTracker();
            velocityTracker.addMovement(event);

            // Raw screen Y, so deltas ignore the container's own movement.
            lastTouchY = (int) event.getRawY();
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (velocityTracker != null)
            {
                // Velocity is read for the pointer at the action index, in pixels per second.
                int pointerId = event.getPointerId(event.getActionIndex());
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                velocityY = velocityTracker.getYVelocity(pointerId);
            }

            notifyDragStarted(listener);

            updateDirection(event);
            handleDragMove(container, shade, event);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            recycleVelocityTracker();

            // A gesture already ended at an edge during the move has been reported there.
            if (lastTouchY != -1)
            {
                // Order matters because animateFinish reads the finishAction that
                // resolveFinishAction just set.
                resolveFinishAction(container);
                animateFinish(container, shade);
            }

            resetState();
        }
    }

    // =========================================================
    // drag logic
    // =========================================================

    public void updateDirection(MotionEvent event)
    {
        int currentY = (int) event.getRawY();

        // Equal Y values keep the previous direction, so a still MOVE does not reset it.
        if (currentY > lastTouchY)
            direction = BaseDragAnimator.MoveDirection.MOVE_DOWN;
        else if (currentY < lastTouchY)
            direction = BaseDragAnimator.MoveDirection.MOVE_UP;
    }

    public final void handleDragMove(View container, View shade, MotionEvent event)
    {
        // After an edge reset, later MOVE events in the same gesture do nothing.
        if (lastTouchY == -1) return;

        // Reaching an edge ends the drag here: the callback fires and resetState sets lastTouchY
        // to -1, so the UP that follows skips the finish animation.
        if (direction == BaseDragAnimator.MoveDirection.MOVE_UP && isAtTop(container))
        {
            notifyTopReached();
            recycleVelocityTracker();
            resetState();
        }
        else if (direction == BaseDragAnimator.MoveDirection.MOVE_DOWN && isAtBottom(container))
        {
            notifyBottomReached();
            recycleVelocityTracker();
            resetState();
        }
        else
        {
            moveWithFinger(container, shade, event);
        }
    }

    public final void moveWithFinger(View container, View shade, MotionEvent event)
    {
        translateBy(container, event);
        updateAlpha(container, shade);
        lastTouchY = (int) event.getRawY();
    }

    public final void translateBy(View container, MotionEvent event)
    {
        // Example: lastTouchY 600 and raw Y 640 give deltaY 40, so the margin grows by 40 and the
        // container moves down.
        int deltaY = (int) event.getRawY() - lastTouchY;

        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) container.getLayoutParams();

        // The margin is not clamped; the edge checks in handleDragMove run before each step.
        params.topMargin += deltaY;

        container.setLayoutParams(params);
        container.requestLayout();
    }

    public final void updateAlpha(View container, View shade)
    {
        int topMargin = (int) ObsavanApplication.instance().getResources()
                .getDimension(R.dimen.invoice_request_top_margin);

        int screenHeight = ScreenUtils.getScreenHeight();
        int maxRange = screenHeight - topMargin;

        // Example: screen 2000 and dimension 200 give a range of 1800. A top of 1100 gives 1 -
        // 0.611 = 0.389.
        float alpha = 1f - (float) container.getTop() / maxRange;

        // Scaled by 1.25 and clamped to [0, 1], so 0.389 becomes 0.486, and the shade reaches full
        // opacity while still slightly below the top.
        shade.setAlpha(Math.min(1f, Math.max(0f, alpha * 1.25f)));
    }

    // =========================================================
    // finish logic
    // =========================================================

    public final void resolveFinishAction(View container)
    {
        float topMargin = ObsavanApplication.instance().getResources()
                .getDimension(R.dimen.invoice_request_top_margin);

        // A fling only counts when it agrees with the last direction: down needs at least +4000
        // and up needs at most -4000.
        if (direction == BaseDragAnimator.MoveDirection.MOVE_DOWN
                && velocityY >= flingVelocity)
        {
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
            return;
        }

        if (direction == BaseDragAnimator.MoveDirection.MOVE_UP
                && velocityY <= -flingVelocity)
        {
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
            return;
        }

        // Example: a dimension of 200 gives a threshold of 290, so a container top at 400 settles
        // down and one at 250 settles up.
        if (container.getTop() > topMargin * thresholdFactor)
            finishAction = BaseDragAnimator.FinishAction.MOVE_DOWN;
        else
            finishAction = BaseDragAnimator.FinishAction.MOVE_UP;
    }

    public final void animateFinish(View container, View shade)
    {
        // Tweens only when not already at the target. Both branches tween the margin from its
        // current value over 200 ms and fade the shade alongside.
        if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP
                && !isAtTop(container))
        {
            int top = (int) ObsavanApplication.instance().getResources()
                    .getDimension(R.dimen.invoice_request_top_margin);

            ViewPropertyTween tween = ViewAnimations.createAnimator(
                    container,
                    ViewAnimations.ViewProperty.MARGIN_TOP,
                    getTopMargin(container),
                    top,
                    animationDuration
            );
            tween.setOnEndListener(this::finishAnimationToTop);
            tween.start2();

            shade.animate().alpha(1f).setDuration(animationDuration).start();
        }
        else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN
                && !isAtBottom(container))
        {
            ViewPropertyTween tween = ViewAnimations.createAnimator(
                    container,
                    ViewAnimations.ViewProperty.MARGIN_TOP,
                    getTopMargin(container),
                    ScreenUtils.getScreenHeight(),
                    animationDuration
            );
            tween.setOnEndListener(this::finishAnimationToBottom);
            tween.start2();

            shade.animate().alpha(0f).setDuration(animationDuration).start();
        }
        else
        {
            // Already at the target edge, so the callback is reported directly without animation.
            if (finishAction == BaseDragAnimator.FinishAction.MOVE_UP)
            {
                if (listener != null) listener.onTopReached();
            }
            else if (finishAction == BaseDragAnimator.FinishAction.MOVE_DOWN)
            {
                if (listener != null) listener.onBottomReached();
            }
        }
    }

    // =========================================================
    // helpers
    // =========================================================

    public final boolean isAtBottom(View view)
    {
        // The bottom edge is the screen height, which is also the target of the downward settle.
        return getTopMargin(view) >= ScreenUtils.getScreenHeight();
    }

    public final boolean isAtTop(View view)
    {
        int top = (int) ObsavanApplication.instance().getResources()
                .getDimension(R.dimen.invoice_request_top_margin);

        // The top edge is the resource dimension, which is also the target of the upward settle.
        return getTopMargin(view) <= top;
    }

    public final int getTopMargin(View view)
    {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    public final void notifyDragStarted(DragCallback listener)
    {
        // Only the first MOVE after a reset reports onDragStarted.
        if (!dragStarted)
        {
            dragStarted = true;
            if (listener != null) listener.onDragStarted();
        }
    }

    public final void notifyTopReached()
    {
        if (listener != null) listener.onTopReached();
    }

    public final void notifyBottomReached()
    {
        if (listener != null) listener.onBottomReached();
    }

    public final void finishAnimationToTop()
    {
        if (listener != null) listener.onTopReached();
    }

    public final void finishAnimationToBottom()
    {
        if (listener != null) listener.onBottomReached();
    }

    public final void resetState()
    {
        lastTouchY = -1;
        dragStarted = false;
        direction = BaseDragAnimator.MoveDirection.NONE;
        velocityY = 0f;
    }

    // =========================================================
    // velocity
    // =========================================================

    public final void obtainVelocityTracker()
    {
        // Clears a held tracker instead of obtaining a new one.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        else
            velocityTracker.clear();
    }

    public final void recycleVelocityTracker()
    {
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
