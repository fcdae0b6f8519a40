/*
 * Moves a panel up and down by changing its top margin as the finger drags, fades a shade view to
 * match, and on release settles the panel open or closed. handleTouch routes each event by action.
 * DOWN records the raw Y and starts velocity tracking. MOVE samples velocity, updates the
 * direction, fires the drag-start callback and applies the finger delta. UP or CANCEL picks a
 * finish action, animates toward it and clears the gesture state. Each call gets a fresh DragState
 * from createDragState, while the last Y, the flags and the velocity persist on the animator
 * between calls.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator.FinishAction;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator.MoveDirection;

public class AccelerateDragAnimator extends TouchDragHandler
{

    /**
     * Obtained on DOWN and recycled and nulled on UP or CANCEL, so it is null between gestures;
     * MOVE checks for that before sampling.
     */
    public VelocityTracker velocityTracker;
    /**
     * Vertical velocity in pixels per second, positive when moving down. computeFinishAction and
     * animateFinish read it, and resetState zeroes it.
     */
    public float velocityY;
    /**
     * Shared by both finish tweens, so the panel starts slowly and speeds up toward its target.
     */
    public final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    // ================= MODEL =================

    public final int getTopMargin(View view)
    {
        return ((MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    public final int getPanelTopMargin(DragState state)
    {
        return ((MarginLayoutParams) state.panel.getLayoutParams()).topMargin;
    }

    public final void resetVelocityTracker()
    {
        // Reuses one tracker across gestures when one is still held, clearing old samples instead
        // of obtaining a new one.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        else
            velocityTracker.clear();
    }

    // ================= ENTRY =================

    public void handleTouch(DragState state)
    {
        if (!isValidState(state)) return;

        if (isActionDown(state))
        {
            // Raw screen Y is used so the delta is measured against the screen, not against the
            // panel that moves under the finger.
            lastRawY = (int) state.event.getRawY();

            resetVelocityTracker();
            velocityTracker.addMovement(state.event);
        }
        else if (isActionMove(state))
        {
            if (velocityTracker != null)
            {
                int pointerId = state.event.getPointerId(state.event.getActionIndex());
                velocityTracker.addMovement(state.event);
                // The 1000 argument sets the units to pixels per second, which the 2000 thresholds
                // below are compared against.
                velocityTracker.computeCurrentVelocity(1000);
                velocityY = velocityTracker.getYVelocity(pointerId);
            }

            // A MOVE with no DOWN before it finds lastRawY at -1; seeding it here gives a zero
            // first delta instead of a jump.
            if (lastRawY == -1)
                lastRawY = (int) state.event.getRawY();

            updateDirection(state.event);

            notifyDragStart();

            // Example: lastRawY 500 and raw Y 530 give delta 30, so the top margin grows by 30 and
            // the panel moves down.
            int delta = (int) state.event.getRawY() - lastRawY;

            applyDragDelta(state, delta);

            // Stored after the margin change so the next MOVE measures only new motion.
            lastRawY = (int) state.event.getRawY();
        }
        else if (isActionUpOrCancel(state))
        {
            if (velocityTracker != null)
            {
                velocityTracker.recycle();
                velocityTracker = null;
            }

            // The finish action must be set before animateFinish reads it. resetState runs last,
            // after animateFinish has used velocityY for its duration, and it clears
            // moveInProgress and fingerDown so the tween-end notifyShown or notifyHidden can still
            // fire.
            computeFinishAction(state);
            animateFinish(state);

            resetState();
        }
    }

    public void resetState()
    {
        dragStarted = false;
        moveInProgress = false;
        fingerDown = false;
        lastRawY = -1;
        velocityY = 0f;
    }

    // ================= DIRECTION =================

    public final void computeFinishAction(DragState state)
    {
        float panelY = state.panel.getY();
        // Fraction of the travel range. Example: topLimit 200, bottomLimit 2000 and panel Y 560
        // give (560-200)/1800 = 0.2.
        float progress = (float) ((int) panelY - state.topLimit) / (state.bottomLimit - state.topLimit);

        // A fast fling whose last direction was down closes the panel regardless of position. The
        // magnitude is compared against 2000 px/s.
        if (moveDirection == MoveDirection.MOVE_DOWN && Math.abs(velocityY) >= 2000)
        {
            finishAction = FinishAction.MOVE_DOWN;
            return;
        }

        // Only the top quarter of the range settles open. With the example above, 0.2 gives
        // MOVE_UP, while Y 650 gives 0.25 and MOVE_DOWN.
        if (progress < 0.25f)
        {
            finishAction = FinishAction.MOVE_UP;
        }
        else
        {
            finishAction = FinishAction.MOVE_DOWN;
        }
    }

    // ================= STATE =================

    public final boolean isValidState(DragState state)
    {
        // The shade must be present because every drag step and finish updates its alpha.
        return state != null && state.event != null && state.panel != null && state.shade != null;
    }

    public final boolean isActionDown(DragState state)
    {
        return state != null && state.event.getAction() == MotionEvent.ACTION_DOWN;
    }

    public final boolean isActionMove(DragState state)
    {
        return state != null && state.event.getAction() == MotionEvent.ACTION_MOVE;
    }

    public final boolean isActionUpOrCancel(DragState state)
    {
        return state != null && (state.event.getAction() == MotionEvent.ACTION_UP
                || state.event.getAction() == MotionEvent.ACTION_CANCEL);
    }

    // ================= DRAG =================

    public final void applyDragDelta(DragState state, int delta)
    {
        // The margin that the delta would produce. Crossing a limit snaps the panel to that edge
        // instead of offsetting it.
        int panelTopMargin = getPanelTopMargin(state);

        int result = panelTopMargin + delta;

        if (moveDirection == MoveDirection.MOVE_DOWN)
        {
            // Example: margin 1950 plus delta 60 gives 2010, which is at least bottomLimit 2000,
            // so the panel jumps to the bottom and reports hidden.
            if (result >= state.bottomLimit || result < state.topLimit)
            {
                moveToBottom(state);
                updateShadeAlpha(state);
                notifyHidden();
                return;
            }

            offsetPanel(state, delta);
            updateShadeAlpha(state);
        }
        else if (moveDirection == MoveDirection.MOVE_UP)
        {
            // The upward test uses <=, so landing exactly on topLimit already snaps the panel and
            // reports it shown.
            if (result >= state.bottomLimit || result <= state.topLimit)
            {
                moveToTop(state);
                updateShadeAlpha(state);
                notifyShown();
                return;
            }

            offsetPanel(state, delta);
            updateShadeAlpha(state);
        }
    }

    public final void offsetPanel(DragState state, int delta)
    {
        MarginLayoutParams params = (MarginLayoutParams) state.panel.getLayoutParams();

        // The margin is floored at 0 so a large upward delta cannot make it negative.
        params.topMargin = Math.max(params.topMargin + delta, 0);

        state.panel.setLayoutParams(params);
        state.panel.requestLayout();
    }

    public final void updateShadeAlpha(DragState state)
    {
        // A negative current alpha leaves the shade untouched.
        if (state.shade.getAlpha() < 0) return;

        float current = state.panel.getY();
        int min = state.topLimit;
        int max = state.bottomLimit;

        // Alpha is 1 at topLimit and 0 at bottomLimit. Example: Y 1100, top 200 and bottom 2000
        // give 1 - 900/1800 = 0.5.
        float alpha = 1f - (float) ((int) current - min) / (max - min);

        state.shade.setAlpha(alpha);
    }

    public final void moveToTop(DragState state)
    {
        MarginLayoutParams params = (MarginLayoutParams) state.panel.getLayoutParams();

        params.topMargin = state.topLimit;

        state.panel.setLayoutParams(params);
        state.panel.requestLayout();
    }

    public final void moveToBottom(DragState state)
    {
        MarginLayoutParams params = (MarginLayoutParams) state.panel.getLayoutParams();

        // The screen height, the same value DragState uses as bottomLimit.
        params.topMargin = ScreenUtils.getScreenHeight();

        state.panel.setLayoutParams(params);
        state.panel.requestLayout();
    }

    // ================= EVENTS =================

    public final void notifyShown()
    {
        // onSubmit fires at most once until notifyDragStart clears moveInProgress. Clearing
        // dragStarted lets the next move fire the drag-start callback again.
        if (!moveInProgress)
        {
            moveInProgress = true;

            if (dragListener != null)
                dragListener.onSubmit();

            dragStarted = false;
        }
    }

    public final void notifyHidden()
    {
        // Same once-only rule for onReasonsUpdated, keyed on fingerDown.
        if (!fingerDown)
        {
            fingerDown = true;

            if (dragListener != null)
                dragListener.onReasonsUpdated();

            dragStarted = false;
        }
    }

    // ================= ANIMATION =================

    public final void animateFinish(DragState state)
    {
        // A release at 2000 px/s or faster settles in 50 ms; slower releases take 150 ms.
        int animationDuration = Math.abs(velocityY) >= 2000f ? 50 : 150;
        if (finishAction == FinishAction.MOVE_UP)
        {
            int top = getTopMargin(state.panel);

            // A panel already at or above topLimit needs no tween, so it is reported shown at
            // once.
            if (top > state.topLimit)
            {
                ViewPropertyTween anim = ViewAnimations.createAnimator(
                        state.panel,
                        ViewAnimations.ViewProperty.MARGIN_TOP,
                        top,
                        state.topLimit,
                        animationDuration
                );

                anim.setInterpolator(interpolator);
                anim.setOnEndListener(this::notifyShown);

                state.shade
                        .animate()
                        .alpha(1f)
                        .setDuration(animationDuration)
                        .start();

                anim.start2();
            }
            else
            {
                notifyShown();
            }
        }
        else if (finishAction == FinishAction.MOVE_DOWN)
        {
            // The close path tweens even when the panel is already at bottomLimit.
            int top = getTopMargin(state.panel);

            ViewPropertyTween anim = ViewAnimations.createAnimator(
                    state.panel,
                    ViewAnimations.ViewProperty.MARGIN_TOP,
                    top,
                    state.bottomLimit,
                    animationDuration
            );

            anim.setInterpolator(interpolator);
            anim.setOnEndListener(this::notifyHidden);

            // The shade fades to 0 and is then set to GONE through hideShade when its animation
            // ends.
            state.shade
                    .animate()
                    .alpha(0f)
                    .setDuration(animationDuration)
                    .withEndAction(() -> hideShade(state))
                    .start();

            anim.start2();
        }
    }

    public static void hideShade(DragState state)
    {
        state.shade.setVisibility(View.GONE);
    }

    // ================= STATE OBJECT =================

    public static class DragState
    {
        public final int topLimit;
        public final int bottomLimit;
        public final MotionEvent event;
        public final View panel;
        public final View shade;

        public DragState(int topLimit, MotionEvent event, View panel, View shade)
        {
            this.topLimit = topLimit;
            // bottomLimit is the screen height read when the state is built, not a caller value.
            this.bottomLimit = ScreenUtils.getScreenHeight();
            this.event = event;
            this.panel = panel;
            this.shade = shade;
        }
    }

    @Override
    public void notifyDragStart()
    {
        // Fires onDismiss3 once per drag and re-arms the shown and hidden callbacks by clearing
        // moveInProgress and fingerDown.
        if (!dragStarted)
        {
            dragStarted = true;

            if (dragListener != null)
                dragListener.onDismiss3();

            moveInProgress = false;
            fingerDown = false;
        }
    }

    public DragState createDragState(int topLimit, MotionEvent event, View panel, View shade)
    {
        return new DragState(topLimit, event, panel, shade);
    }
}
