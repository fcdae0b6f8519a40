/*
 * Drives a draggable content panel from touch events. ACTION_DOWN records the start Y and the
 * travel limit (offset), and each ACTION_MOVE resizes the panel by the finger's movement and
 * refades its anchor and handle views. ACTION_UP or ACTION_CANCEL then picks a finish direction
 * and animates the panel to its full or collapsed height. The gesture state (lastRawY, offset,
 * headerOffset, moveDirection, finishAction, isDragging) lives in inherited BaseDragAnimator
 * fields and carries over between calls, so events must arrive in DOWN, MOVE, UP order. Outcomes
 * go to a CancelReasonCallback: onSubmit for expanded, onReasonsUpdated for collapsed, and
 * onDismiss3 once when a drag begins.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cancelreason.CancelReasonCallback;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;
import gesture.DragGestureState;
import logging.ErrorLogger;

public class DragPanelAnimator extends BaseDragAnimator {

    public enum DockPosition {
        TOP, BOTTOM, NONE;

        /**
         * Returns a new array on each call, so a caller can change it without touching any other
         * caller.
         */
        public static DockPosition[] allValues() {
            return new DockPosition[]{TOP, BOTTOM, NONE};
        }
    }

    public DockPosition dockPosition = DockPosition.NONE;
    /**
     * Application-wide resources, read in animateFinish for the corner radius added to the
     * expanded target.
     */
    public final Resources resources;

    public DragPanelAnimator(Context context) {
        super(context);
        this.resources = ObsavanApplication.getApplication().getResources();
    }

    public void setDockPosition(DockPosition dockPosition) {
        this.dockPosition = dockPosition;
    }

    /**
     * Takes the larger of the measured height and the integer stored in the view's tag; a null
     * view counts as 0. Example: measured 200 and tag "260" give 260.
     */
    private int measureContentHeight(View container) {
        return container != null
                ? Math.max(container.getMeasuredHeight(), readTagOffset(container))
                : 0;
    }

    /**
     * The static pair runs from tween end listeners, and the instance pair below runs at once when
     * a drag crosses a limit; both send expanded to onSubmit and collapsed to onReasonsUpdated.
     */
    private static void notifyExpanded(final CancelReasonCallback callback) {
        if (callback != null) callback.onSubmit();
    }

    private static void notifyCollapsed(final CancelReasonCallback callback) {
        if (callback != null) callback.onReasonsUpdated();
    }

    private void notifyCollapsedNow(final CancelReasonCallback callback) {
        if (callback != null) callback.onReasonsUpdated();
    }

    /**
     * isDragging makes onDismiss3 fire once per gesture. It is cleared on ACTION_UP or ACTION_CANCEL.
     */
    private void notifyOpening(final CancelReasonCallback callback) {
        if (!isDragging) {
            isDragging = true;
            if (callback != null) callback.onDismiss3();
        }
    }

    private void notifyExpandedNow(final CancelReasonCallback callback) {
        if (callback != null) callback.onSubmit();
    }

    /**
     * Decides where the panel settles on release from its top position within the range offset -
     * headerOffset. Example: offset 1000 and headerOffset 200 give full 800, up trigger 280 and
     * down trigger 680. Dragging down and releasing with top 250 settles up, while top 300 settles
     * down. Dragging up and releasing at top 700 settles down, while top 600 settles up. With no
     * direction the result is UNKNOWN, and animateFinish then does nothing.
     */
    public void updateFinishAction(View view) {
        int newTop = view.getTop();
        int full = offset - headerOffset;
        double triggerUp = full * 0.35;
        double triggerDown = full * 0.85;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (newTop < triggerUp) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
            return;
        }

        if (moveDirection == MoveDirection.MOVE_UP) {
            if (newTop > triggerDown) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
            return;
        }

        finishAction = FinishAction.UNKNOWN;
    }

    public final void applyDragPosition(final DragGestureState holder) {
        // Height and alpha are computed against the old lastRawY first; only then does lastRawY
        // move to the current Y, so the next move applies only the new distance.
        updateLayoutHeight(holder);
        updateAlpha(holder);
        lastRawY = (int) holder.getTouchEvent().getRawY();
    }

    public final void updateAlpha(final DragGestureState holder) {
        // Anchor alpha rises as the panel top nears headerOffset: headerOffset 100 and top 400
        // give 0.25, and a top at or above 100 gives 1.
        float fraction = (float) headerOffset / holder.getContentContainer().getTop();
        float alpha = Math.min(Math.max(fraction, 0.0F), 1F);

        float handleAlpha = 1 - alpha;
        if ((moveDirection == MoveDirection.MOVE_UP) || (moveDirection == MoveDirection.MOVE_DOWN)) {
            handleAlpha = adjustFraction(handleAlpha);
        } else {
            handleAlpha = adjustFraction(handleAlpha);
        }

        holder.getAnchorView().setAlpha(alpha);
        if (holder.getAnchorView().getVisibility() != View.VISIBLE) {
            holder.getAnchorView().setVisibility(View.VISIBLE);
        }

        if (holder.getHandleView() != null) {
            if (holder.getHandleView().getVisibility() != View.VISIBLE) {
                holder.getHandleView().setVisibility(View.VISIBLE);
            }

            holder.getHandleView().setAlpha(handleAlpha);

            // While moving, the handle alpha set above is replaced. With alpha 0.25, moving up
            // gives 0.45 × 0.75 = 0.3375 and moving down gives 0.25 / 0.85 ≈ 0.29; with no
            // direction the adjustFraction value stays.
            if (holder.getHandleView() != null) {
                if (moveDirection == MoveDirection.MOVE_UP) {
                    final float k = 0.45F;
                    float h = Math.min(Math.max(k * (1 - alpha), 0F), 1F);
                    holder.getHandleView().setAlpha(h);
                } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                    final float k = 0.85F;
                    float h = Math.min(Math.max(alpha / k, 0F), 1F);
                    holder.getHandleView().setAlpha(h);
                }
            }
        }
    }

    public final void updateLayoutHeight(final DragGestureState holder) {
        int panelHeight = holder.getContentContainer().getMeasuredHeight();
        int visibleHeight = holder.getContentContainer().getHeight();
        int height = Math.max(panelHeight, visibleHeight);

        // Raw Y shrinks as the finger moves up, so delta is positive upward and the panel grows:
        // lastRawY 800 and current Y 760 give delta 40, so height 500 becomes 540.
        int delta = lastRawY - (int) holder.getTouchEvent().getRawY();
        height += delta;
        height = Math.max(height, 0);

        // A visible panel never shrinks below its collapsed height, which is the info text height
        // for a NEW, not expanded state and otherwise the selection item height.
        if (holder.getVisible()) {
            if (holder.getState() == JaldaToStatus.NEW) {
                if (!holder.getExpanded()) {
                    int textHeight = holder.getDragController().getInfoTextHeight();
                    if (height < textHeight) height = textHeight;
                } else {
                    int itemHeight = holder.getDragController().getItemHeightForSelection();
                    if (height < itemHeight) height = itemHeight;
                }
            } else {
                int itemHeight = holder.getDragController().getItemHeightForSelection();
                if (height < itemHeight) height = itemHeight;
            }
        }

        // The new height takes effect through the layout params and the requested layout pass.
        ViewGroup.LayoutParams params = holder.getContentContainer().getLayoutParams();
        params.height = height;
        holder.getContentContainer().setLayoutParams(params);
        holder.getContentContainer().requestLayout();
    }

    public final void handleDragFinish(final DragGestureState holder, final CancelReasonCallback callback) {
        // lastRawY of -1 means no gesture is in progress, since UP and CANCEL reset it, so moves
        // without a DOWN are ignored. A drag that crosses a limit reports its outcome right away
        // instead of resizing the panel.
        if (lastRawY != -1) {
            if (isDraggedUpBeyond(holder)) {
                notifyExpandedNow(callback);
            } else if (isDraggedDownBeyond(holder)) {
                notifyCollapsedNow(callback);
            } else {
                applyDragPosition(holder);
            }
        }
    }

    public void onTouchEvent(final DragGestureState holder, final CancelReasonCallback callback) {
        if (!isValidHolder(holder)) {
            return;
        }

        switch (holder.getTouchEvent().getAction()) {
            case MotionEvent.ACTION_DOWN: {
                offset = computeTargetOffset(holder);
                lastRawY = (int) holder.getTouchEvent().getRawY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                notifyOpening(callback);
                updateMoveDirection(holder.getTouchEvent());
                handleDragFinish(holder, callback);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The finish is resolved and animated before the reset, because animateFinish
                // reads lastRawY and moveDirection through the isDragged…Beyond checks.
                updateFinishAction(holder.getContentContainer());
                animateFinish(holder, callback);
                lastRawY = -1;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;
            }

            default:
                break;
        }
    }

    public final void animateFinish(final DragGestureState holder, final CancelReasonCallback callback) {
        final int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        if (finishAction == FinishAction.MOVE_UP && !isDraggedUpBeyond(holder)) {
            // The expanded height is the travel range, plus the corner radius when the holder is
            // dismissed: offset 1000, headerOffset 200 and radius 24 give 824. A panel already
            // that tall reports onSubmit at once, with no tween.
            int target = (offset - headerOffset) + (holder.getDismissed() ? cornerRadius : 0);
            int height = holder.getContentContainer().getHeight();

            if (height < target) {
                ViewPropertyTween tween = new ViewPropertyTween(holder.getContentContainer(), ViewProperty.HEIGHT,
                        height, target, 100);
                tween.setOnEndListener(() -> {
                    notifyExpanded(callback);
                });
                tween.start();

                // The anchor fades in on its own 100 ms animation alongside the height tween.
                holder.getAnchorView().animate().alpha(1F).setDuration(100L).start();
            } else {
                if (callback != null) callback.onSubmit();
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !isDraggedDownBeyond(holder)) {
            int target = 0;
            // For a visible panel this matches the floor in updateLayoutHeight; a hidden panel
            // that is not expanded collapses to the info text height.
            if (holder.getExpanded() || (holder.getVisible() && holder.getState() != JaldaToStatus.NEW)) {
                target = holder.getDragController().getItemHeightForSelection();
            } else {
                target = holder.getDragController().getInfoTextHeight();
            }

            int height = holder.getContentContainer().getHeight();
            if (height > target) {
                ViewPropertyTween tween = new ViewPropertyTween(holder.getContentContainer(), ViewProperty.HEIGHT,
                        height, target, 100);
                tween.setOnEndListener(() -> {
                    notifyCollapsed(callback);
                });
                tween.start();

                holder.getAnchorView().animate().alpha(0F).setDuration(100L).start();
            } else {
                if (callback != null) callback.onReasonsUpdated();
            }
        } else if (finishAction == FinishAction.MOVE_UP) {
            if (callback != null) callback.onSubmit();
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (callback != null) callback.onReasonsUpdated();
        }
    }

    // Screen height without the status bar, the collapsed panel part and the overlay above it.
    public final int computeTargetOffset(final DragGestureState holder) {
        // Example: screen 2000, status bar 60, info text 150, overlay 300 and slide offset 200
        // give 2000 − 60 − 150 − max(300, 200) = 1490. The expanded branch subtracts the item
        // height instead, and only the visible branches let the overlay's tag raise its height.
        int target;

        if (holder.getVisible()) {
            if (!holder.getExpanded()) {
                target = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context)
                        - holder.getDragController().getInfoTextHeight();

                int panelHeight = measureContentHeight(holder.getOverlayContainer());
                int slideOffset = holder.getSlideOffset();
                target = target - Math.max(panelHeight, slideOffset);
            } else {
                target = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context)
                        - holder.getDragController().getItemHeightForSelection();

                int panelHeight = measureContentHeight(holder.getOverlayContainer());
                int slideOffset = holder.getSlideOffset();
                target = target - Math.max(panelHeight, slideOffset);
            }
        } else {
            target = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context)
                    - holder.getDragController().getInfoTextHeight();

            int panelHeight = holder.getOverlayContainer().getMeasuredHeight();
            int slideOffset = holder.getSlideOffset();
            target = target - Math.max(panelHeight, slideOffset);
        }

        return target;
    }

    public int readTagOffset(final View view) {
        // The tag text must be a decimal integer; anything else is logged and counts as 0.
        int offset = 0;
        Object tag = view.getTag();
        if (tag != null) {
            try {
                offset = Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        return offset;
    }

    public DockPosition getDockPosition() {
        return dockPosition;
    }

    public boolean isDraggedDownBeyond(DragGestureState holder) {
        // top − delta is the panel top after this move. Example: offset 1000, top 980 and a finger
        // 30 px lower give delta −30, so 1010 ≥ 1000 gives true.
        int delta = lastRawY - (int) holder.getTouchEvent().getRawY();
        return (moveDirection == MoveDirection.MOVE_DOWN)
                && (offset <= (holder.getContentContainer().getTop() - delta));
    }

    public final boolean isValidHolder(final DragGestureState holder) {
        // The event and every view must be present; otherwise onTouchEvent ignores the event and
        // leaves the gesture state unchanged.
        return ((holder != null)
                && (holder.getTouchEvent()) != null
                && (holder.getRootContainer() != null)
                && (holder.getContentContainer() != null)
                && (holder.getAnchorView() != null)
                && (holder.getDragController() != null)
                && (holder.getOverlayContainer() != null));
    }

    public boolean isDraggedUpBeyond(DragGestureState holder) {
        // Mirrors the down check: true when moving up and the predicted top reaches headerOffset
        // or goes above it.
        int delta = lastRawY - (int) holder.getTouchEvent().getRawY();
        return (moveDirection == MoveDirection.MOVE_UP)
                && (headerOffset >= (holder.getContentContainer().getTop() - delta));
    }
}
