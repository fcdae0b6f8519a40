/*
 * Resizes a footer view's height to follow the finger inside a GestureLayoutHolder layout, fades
 * an anchor view and the inherited targetView, and reports opening and closing to a
 * CancelReasonCallback. On DOWN it computes offset, the lower bound for the body top, from the
 * measured heights. On MOVE it fires onDismiss3 once, then either reports an edge or grows or
 * shrinks the footer. On UP or CANCEL it picks a finish action from the body position and tweens
 * the footer height to the open or closed size. offset, headerOffset, lastRawY, moveDirection,
 * isDragging, finishAction and targetView are inherited state shared across these calls.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cancelreason.CancelReasonCallback;
import app.ui.state.GestureLayoutHolder;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

public class PanelDragAnimator extends BaseDragAnimator
{

    public final Resources resources;
    /**
     * Footer height at or below which a close snaps at once instead of tweening.
     */
    public final int smallMargin;

    /**
     * The body's measured height, captured on the first DOWN and kept until resetHeightCache sets
     * it back to 0.
     */
    public int cachedHeight;

    public PanelDragAnimator(Context context)
    {
        super(context);

        resources = ObsavanApplication.instance().getResources();
        smallMargin = (int) resources.getDimension(R.dimen.small_margin);
    }

    public void resetHeightCache()
    {
        cachedHeight = 0;
    }

    // --------------------- DIRECTION ------------------------

    public void resolveFinishAction(View body)
    {
        int top = body.getTop();
        // maxHeight is the open footer size. Example: offset 1000 and headerOffset 100 give 900;
        // moving down settles up only when top is below 315, and moving up settles down only when
        // top is above 765.
        int maxHeight = offset - headerOffset;

        if (moveDirection == MoveDirection.MOVE_DOWN)
        {
            if (top < maxHeight * 0.35)
                finishAction = FinishAction.MOVE_UP;
            else
                finishAction = FinishAction.MOVE_DOWN;
        }
        else if (moveDirection == MoveDirection.MOVE_UP)
        {
            if (top > maxHeight * 0.85)
                finishAction = FinishAction.MOVE_DOWN;
            else
                finishAction = FinishAction.MOVE_UP;
        }
        else
        {
            // UNKNOWN leaves finishDrag doing nothing.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    // --------------------- EVENT ENTRY ----------------------

    public void handleTouch(GestureLayoutHolder holder, CancelReasonCallback listener)
    {
        if (!isHolderComplete(holder)) return;

        switch (holder.touchEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // offset is recomputed on every DOWN from the current layout, with the body height
                // taken from the cache.
                offset = computeCachedHeight(holder);
                lastRawY = (int) holder.touchEvent.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                notifyDragStarted(listener);
                updateMoveDirection(holder.touchEvent);
                dragPanel(holder, listener);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The finish is chosen before finishDrag reads it. The gesture state is cleared
                // afterwards, so the next DOWN starts with lastRawY at -1 and isDragging false.
                resolveFinishAction(holder.body);
                finishDrag(holder, listener);

                lastRawY = -1;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }

    // --------------------- INTERNAL -------------------------

    public final void dragPanel(GestureLayoutHolder holder, CancelReasonCallback listener)
    {
        // A MOVE without a recorded DOWN is ignored.
        if (lastRawY == -1) return;

        // When the next step would pass an edge, the panel is reported open or closed instead of
        // resized.
        if (isPullingUp(holder))
        {
            onPanelOpened(listener);
        }
        else if (isPullingDown(holder))
        {
            onPanelClosed(listener);
        }
        else
        {
            applyDragStep(holder);
        }
    }

    public final void applyDragStep(GestureLayoutHolder holder)
    {
        applyHeight(holder);
        updateAlpha(holder);
        lastRawY = (int) holder.touchEvent.getRawY();
    }

    public final void finishDrag(GestureLayoutHolder holder, CancelReasonCallback listener)
    {
        if (finishAction == FinishAction.MOVE_UP && !isPullingUp(holder))
        {
            // The open footer height is the same offset - headerOffset span used by placeAtBottom.
            int targetHeight = offset - headerOffset;
            int currentHeight = holder.footer.getHeight();

            // Tweens the footer height over 100 ms only when it is short of the target; otherwise
            // onSubmit is reported directly.
            if (currentHeight < targetHeight)
            {
                ViewPropertyTween tween = new ViewPropertyTween(
                        holder.footer,
                        ViewAnimations.ViewProperty.HEIGHT,
                        currentHeight,
                        targetHeight,
                        100
                );

                tween.setOnEndListener(() -> notifyOpened(listener));
                tween.start2();
            }
            else if (listener != null)
            {
                listener.onSubmit();
            }
        }
        else if (finishAction == FinishAction.MOVE_DOWN && !isPullingDown(holder))
        {
            int currentHeight = holder.footer.getHeight();

            // Heights at or below smallMargin are collapsed at once and reported without a tween.
            if (currentHeight > getSmallMargin())
            {
                ViewPropertyTween tween = new ViewPropertyTween(
                        holder.footer,
                        ViewAnimations.ViewProperty.HEIGHT,
                        currentHeight,
                        0,
                        100
                );

                tween.setOnEndListener(() -> notifyClosed(listener));
                tween.start2();
            }
            else
            {
                resetView(holder.footer);

                if (listener != null)
                    listener.onReasonsUpdated();
            }
        }
    }

    public int getSmallMargin()
    {
        return smallMargin;
    }

    public final int computeCachedHeight(GestureLayoutHolder holder)
    {
        // A body height of 0, as before layout, leaves the cache empty, so a later DOWN measures
        // again.
        if (cachedHeight == 0)
        {
            cachedHeight = holder.body.getMeasuredHeight();
        }

        // Container height minus body and bottom-container heights. Example: 2000 - 800 - 200 =
        // 1000.
        return holder.container.getMeasuredHeight()
                - cachedHeight
                - holder.bottomContainer.getMeasuredHeight();
    }

    // --------------------- STATE CHECKS ---------------------

    public boolean isPullingDown(GestureLayoutHolder holder)
    {
        // The predicted body top is getTop() - delta. Example: lastRawY 700, raw 750 and delta -50
        // with top 980 predict 1030, which is at least offset 1000, so this counts as pulling
        // down.
        int delta = lastRawY - (int) holder.touchEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN
                && offset <= holder.body.getTop() - delta;
    }

    public boolean isPullingUp(GestureLayoutHolder holder)
    {
        int delta = lastRawY - (int) holder.touchEvent.getRawY();
        // Pulling up is true when the predicted top reaches headerOffset or above.
        return moveDirection == MoveDirection.MOVE_UP
                && headerOffset >= holder.body.getTop() - delta;
    }

    public final boolean isHolderComplete(GestureLayoutHolder holder)
    {
        return holder != null
                && holder.touchEvent != null
                && holder.container != null
                && holder.body != null
                && holder.header != null
                && holder.footer != null
                && holder.bottomContainer != null;
    }

    // --------------------- VIEW CONTROL --------------------

    public void resetView(View view)
    {
        if (view != null)
            ViewAnimations.collapseHeight(view);
    }

    public void placeAtBottom(View view)
    {
        if (view != null)
            ViewAnimations.setHeight(view, offset - headerOffset);
    }

    // --------------------- ANIMATION ------------------------

    public final void applyHeight(GestureLayoutHolder holder)
    {
        // A positive delta means the finger moved up, so the footer grows. Example: 800 to 770
        // gives +30.
        int delta = lastRawY - (int) holder.touchEvent.getRawY();

        // The larger of measured and laid-out height, so a pending layout change does not lose
        // size.
        int base = Math.max(
                holder.footer.getMeasuredHeight(),
                holder.footer.getHeight()
        );

        // The height is floored at 0.
        int result = Math.max(base + delta, 0);

        ViewGroup.LayoutParams params = holder.footer.getLayoutParams();
        params.height = result;

        holder.footer.setLayoutParams(params);
        holder.footer.requestLayout();
    }

    public final void updateAlpha(GestureLayoutHolder holder)
    {
        // Example: headerOffset 100 and body top 400 give 0.25. The ratio rises toward 1 as the
        // body nears the header and is clamped to [0, 1].
        float ratio = (float) headerOffset / holder.body.getTop();
        ratio = Math.min(Math.max(ratio, 0f), 1f);

        if (holder.anchorView != null)
        {
            if (holder.anchorView.getVisibility() != View.VISIBLE)
                holder.anchorView.setVisibility(View.VISIBLE);

            holder.anchorView.setAlpha(ratio);
        }

        // targetView fades only while moving down.
        if (targetView != null && moveDirection == MoveDirection.MOVE_DOWN)
            targetView.setAlpha(ratio);
    }

    // --------------------- LISTENERS ------------------------

    public final void onPanelOpened(CancelReasonCallback listener)
    {
        if (listener != null)
            listener.onSubmit();
    }

    public final void onPanelClosed(CancelReasonCallback listener)
    {
        if (listener != null)
            listener.onReasonsUpdated();
    }

    public static void notifyOpened(CancelReasonCallback listener)
    {
        if (listener != null)
            listener.onSubmit();
    }

    public static void notifyClosed(CancelReasonCallback listener)
    {
        if (listener != null)
            listener.onReasonsUpdated();
    }

    /**
     * onDismiss3 fires once per gesture. isDragging is cleared on UP or CANCEL.
     */
    public final void notifyDragStarted(CancelReasonCallback listener)
    {
        if (!isDragging)
        {
            isDragging = true;

            if (listener != null)
                listener.onDismiss3();
        }
    }
}
