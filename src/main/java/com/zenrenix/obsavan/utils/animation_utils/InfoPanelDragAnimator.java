/*
 * Resizes a panel's content container as the user drags it vertically, then snaps it fully open or
 * collapsed when the finger lifts. handleTouch routes each event carried in a DragGestureState. On
 * ACTION_DOWN it computes how far the panel may travel. On ACTION_MOVE it resizes the container
 * and fades the anchor and handle views, or reports through the callback that a bound was reached.
 * On ACTION_UP or ACTION_CANCEL it picks a finish action from the container's top and animates the
 * height with ViewPropertyTween. The base-class fields lastRawY, offset, moveDirection, isDragging
 * and finishAction carry state between calls, so events must arrive as down, moves, then up.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.utils.ScreenUtils;

import cancelreason.CancelReasonCallback;
import gesture.DragGestureState;
import logging.ErrorLogger;

public class InfoPanelDragAnimator extends BaseDragAnimator {

    /**
     * Held only for callers through setPanelState and getPanelState; no drag logic in this class
     * reads it.
     */
    public PanelStates.PanelState panelState = PanelStates.PanelState.NONE;
    public final Resources resources;

    public InfoPanelDragAnimator(Context context) {
        super(context);

        // Taken from the application rather than the passed context; it is used only for the
        // dimension lookups in computeAvailableHeight and animateFinish.
        resources = ObsavanApplication.getApplication().getResources();
    }

    public void setPanelState(PanelStates.PanelState state) {
        this.panelState = state;
    }

    private void onDragMove(DragGestureState dragGestureState) {
        // updateHeight measures the drag against the previous lastRawY, so lastRawY may only be
        // overwritten after the resize. Otherwise each move would see a delta of zero.
        updateHeight(dragGestureState);
        updateAlphas(dragGestureState);

        // Each move applies only the distance since the previous event. For example, with lastRawY
        // 800 and a new rawY of 780, the container grows by 20 and the next delta starts from 780.
        lastRawY = (int) dragGestureState.getTouchEvent().getRawY();
    }

    /**
     * Runs from the tween's end listener once the expand animation has reached full height.
     */
    private static void onFinishUp(CancelReasonCallback cancelReasonCallback) {
        if (cancelReasonCallback != null) {
            cancelReasonCallback.onSubmit();
        }
    }

    /**
     * Runs from the tween's end listener once the collapse animation has reached the floor height.
     */
    private static void onFinishDown(CancelReasonCallback cancelReasonCallback) {
        if (cancelReasonCallback != null) {
            cancelReasonCallback.onReasonsUpdated();
        }
    }

    /**
     * Called instead of resizing when canMoveUp finds that this move would pass the top bound.
     */
    private void onDragUp(CancelReasonCallback cancelReasonCallback) {
        if (cancelReasonCallback != null) {
            cancelReasonCallback.onSubmit();
        }
    }

    private void notifyDragStarted(CancelReasonCallback cancelReasonCallback) {
        // onDismiss3 fires once per gesture, because isDragging is cleared only on ACTION_UP or
        // ACTION_CANCEL.
        if (!isDragging) {
            isDragging = true;
            if (cancelReasonCallback != null) {
                cancelReasonCallback.onDismiss3();
            }
        }
    }

    /**
     * Called instead of resizing when canMoveDown finds that this move would pass the bottom
     * bound.
     */
    private void onDragDown(CancelReasonCallback cancelReasonCallback) {
        if (cancelReasonCallback != null) {
            cancelReasonCallback.onReasonsUpdated();
        }
    }

    public void updateFinishAction(View view) {
        int currentViewTop = view.getTop();
        // This is the travel range between the top bound headerOffset and the bottom bound offset.
        // With offset 1000 and headerOffset 100, it is 900.
        int MAX_OFFSET = offset - headerOffset;
        if (moveDirection == MoveDirection.MOVE_DOWN) {
            // With a range of 900, a downward drag that leaves the top above 315 snaps back open.
            // Otherwise the panel collapses.
            if (currentViewTop < MAX_OFFSET * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }

        } else if (moveDirection == MoveDirection.MOVE_UP) {
            // With a range of 900, an upward drag snaps open unless the top is still below 765, so
            // a small upward pull is enough to open.
            if (currentViewTop > MAX_OFFSET * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }

        } else {
            // A touch with no recorded direction gets UNKNOWN, and animateFinish then neither
            // animates nor calls the callback.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    private void updateAlphas(DragGestureState dragGestureState) {
        int maxOffset = dragGestureState.getContentContainer().getTop();
        // The container top is the denominator. With headerOffset 100 and top 400, the value is
        // 0.25. Any top at or above headerOffset but below it gives more than 1, which is clamped
        // to 1 below.
        float percentAlpha = (float) headerOffset / (float) maxOffset;
        float clampedAlpha = Math.min(Math.max(percentAlpha, 0f), 1F);
        float oppostiteAlpha = 1F - clampedAlpha;

        // While moving, the handle starts from the inverse alpha. When there is no direction, it
        // starts from the unclamped ratio, which adjustFraction then processes.
        float handleAlpha = moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN
                ? oppostiteAlpha : percentAlpha;

        handleAlpha = adjustFraction(handleAlpha);

        dragGestureState.getAnchorView().setAlpha(clampedAlpha);
        // The anchor is forced visible so that the alpha just set can be seen.
        if (dragGestureState.getAnchorView().getVisibility() != View.VISIBLE) {
            dragGestureState.getAnchorView().setVisibility(View.VISIBLE);
        }

        if (dragGestureState.getHandleView() != null) {
            if (dragGestureState.getHandleView().getVisibility() != View.VISIBLE) {
                dragGestureState.getHandleView().setVisibility(View.VISIBLE);
            }
            // When the direction is MOVE_UP or MOVE_DOWN, the branch below replaces this alpha, so
            // this value stays only when there is no direction.
            dragGestureState.getHandleView().setAlpha(handleAlpha);
            if (dragGestureState.getHandleView() != null) {
                if (moveDirection == MoveDirection.MOVE_UP) {
                    // Moving up dims the handle. With a clamped alpha of 0.25, the inverse is 0.75
                    // and the handle alpha is 0.3375.
                    float alpha = Math.min(Math.max(oppostiteAlpha * .45F, 0f), 1F);
                    dragGestureState.getHandleView().setAlpha(alpha);
                } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                    // Moving down brightens the handle. A clamped alpha of 0.25 gives about 0.294,
                    // and it reaches 1 once the clamped alpha is at least 0.85.
                    float alpha = Math.min(Math.max(clampedAlpha / .85F, 0f), 1F);
                    dragGestureState.getHandleView().setAlpha(alpha);
                }
            }

        }
    }

    private void updateHeight(DragGestureState dragGestureState) {
        int contentHeight = Math.max(dragGestureState.getContentContainer().getMeasuredHeight(),
                dragGestureState.getContentContainer().getHeight());
        // This is positive when the finger moves up, which grows the container. A height of 500
        // with lastRawY 800 and rawY 780 gives 520.
        int moveOffset = lastRawY - (int) dragGestureState.getTouchEvent().getRawY();
        int newContentHeight = Math.max(contentHeight + moveOffset, 0);
        // The height never drops below a floor. A hidden, collapsed panel keeps at least the
        // info-text height. A NEW status keeps the info-text or item height depending on whether
        // it is expanded. Any other status keeps the item height.
        if (!dragGestureState.getVisible() && !dragGestureState.getExpanded()) {
            if (newContentHeight < dragGestureState.getDragController().getInfoTextHeight()) {
                newContentHeight = dragGestureState.getDragController().getInfoTextHeight();
            }
        } else {
            if (dragGestureState.getState() == JaldaToStatus.NEW) {
                int height = !dragGestureState.getExpanded() ? dragGestureState.getDragController().getInfoTextHeight()
                        : dragGestureState.getDragController().getItemHeightForSelection();
                if (newContentHeight < height) {
                    newContentHeight = height;
                }
            } else {
                if (newContentHeight < dragGestureState.getDragController().getItemHeightForSelection()) {
                    newContentHeight = dragGestureState.getDragController().getItemHeightForSelection();
                }
            }
        }
        // There is no upper cap here; the top bound is enforced earlier by canMoveUp in
        // dispatchDrag.
        ViewGroup.LayoutParams layoutParams = dragGestureState.getContentContainer().getLayoutParams();
        layoutParams.height = newContentHeight;
        dragGestureState.getContentContainer().setLayoutParams(layoutParams);
        dragGestureState.getContentContainer().requestLayout();
    }

    /**
     * The result becomes offset, the container top at which canMoveDown stops a downward drag. For
     * example, screen 2000, status bar 60, info text 200, and overlay 300 with slide offset 250
     * gives 2000 − 60 − 200 − 300 = 1440.
     */
    private int computeAvailableHeight(DragGestureState dragGestureState) {
        int result = 0;
        if (!dragGestureState.getVisible() && !dragGestureState.getExpanded()) {
            result = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context)
                    - dragGestureState.getDragController().getInfoTextHeight();
            result -= Math.max(dragGestureState.getOverlayContainer().getMeasuredHeight(), dragGestureState.getSlideOffset());
        } else {
            if (!dragGestureState.getExpanded()) {
                result = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context)
                        - dragGestureState.getDragController().getInfoTextHeight();
                // In this case, measureViewHeight also counts a height stored in the overlay's
                // tag, and the smallest margin is then taken off as well.
                result -= Math.max(measureViewHeight(dragGestureState.getOverlayContainer()), dragGestureState.getSlideOffset());
                result -= (int) resources.getDimension(R.dimen.smallest_margin);
            } else {
                result = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusBarHeight(context)
                        - dragGestureState.getDragController().getItemHeightForSelection();
                result -= Math.max(measureViewHeight(dragGestureState.getOverlayContainer()), dragGestureState.getSlideOffset());
            }
        }
        return result;
    }

    private void dispatchDrag(DragGestureState dragGestureState, CancelReasonCallback cancelReasonCallback) {
        // -1 means no drag is in progress
        if (lastRawY != -1) {
            if (canMoveUp(dragGestureState)) {
                onDragUp(cancelReasonCallback);

            } else if (canMoveDown(dragGestureState)) {
                onDragDown(cancelReasonCallback);

            } else {
                onDragMove(dragGestureState);
            }
        }
    }

    private void animateFinish(DragGestureState dragGestureState, CancelReasonCallback cancelReasonCallback) {
        int minHeight = 0;
        int maxHeight = 0;
        int cornder = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        if (finishAction == FinishAction.MOVE_UP && !canMoveUp(dragGestureState)) {
            // The target is the full open height. When the state is dismissed, the corner radius
            // is added to it.
            maxHeight = offset - headerOffset + (!dragGestureState.getDismissed() ? 0 : cornder);
            minHeight = dragGestureState.getContentContainer().getHeight();

            // If the container is already at or past the target height, the callback fires at once
            // without any animation.
            if (minHeight < maxHeight) {
                ViewPropertyTween viewPropertyTween = new ViewPropertyTween(dragGestureState.getContentContainer(), ViewAnimations.ViewProperty.HEIGHT, minHeight, maxHeight, 100);
                viewPropertyTween.setOnEndListener(() -> {
                    onFinishUp(cancelReasonCallback);
                });
                viewPropertyTween.start2();
                // The anchor fades in alongside the 100 ms height tween.
                dragGestureState.getAnchorView().animate().alpha(1f).setDuration(100).start();
            } else {
                if (cancelReasonCallback != null) {
                    cancelReasonCallback.onSubmit();
                }
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !canMoveDown(dragGestureState)) {
            // The collapse target is the same floor that updateHeight applies for an expanded or
            // collapsed panel.
            minHeight = dragGestureState.getExpanded() ? dragGestureState.getDragController().getItemHeightForSelection() :
                    dragGestureState.getDragController().getInfoTextHeight();
            maxHeight = dragGestureState.getContentContainer().getHeight();

            if (maxHeight > minHeight) {
                ViewPropertyTween viewPropertyTween = new ViewPropertyTween(dragGestureState.getContentContainer(), ViewAnimations.ViewProperty.HEIGHT, maxHeight, minHeight, 100);
                viewPropertyTween.setOnEndListener(() -> {
                    onFinishDown(cancelReasonCallback);
                });
                viewPropertyTween.start2();
                // The anchor fades out alongside the collapse.
                dragGestureState.getAnchorView().animate().alpha(0f).setDuration(100).start();
            } else {
                if (cancelReasonCallback != null) {
                    cancelReasonCallback.onReasonsUpdated();
                }
            }
        } else {
            // This is reached when the final event already crosses the chosen bound. The callback
            // then fires directly, since no animation is needed.
            if (finishAction == FinishAction.MOVE_UP) {
                if (cancelReasonCallback != null) {
                    cancelReasonCallback.onSubmit();
                }
            } else if (finishAction == FinishAction.MOVE_DOWN) {
                if (cancelReasonCallback != null) {
                    cancelReasonCallback.onReasonsUpdated();
                }
            }
        }
    }

    private int measureViewHeight(View view) {
        if (view != null) {
            // A null view counts as 0. Otherwise the larger of the measured height and the tag
            // height is used.
            return Math.max(view.getMeasuredHeight(), parseTagHeight(view));
        } else {
            return 0;
        }
    }

    private boolean isValid(DragGestureState dragGestureState) {
        // Every view and the controller are checked here, so handleTouch and its helpers can use
        // them without null checks; only the handle view is optional, and it is checked in
        // updateAlphas.
        return dragGestureState != null && dragGestureState.getTouchEvent() != null
                && dragGestureState.getRootContainer() != null && dragGestureState.getContentContainer() != null
                && dragGestureState.getAnchorView() != null && dragGestureState.getDragController() != null
                && dragGestureState.getOverlayContainer() != null;
    }

    public void handleTouch(DragGestureState dragGestureState, CancelReasonCallback cancelReasonCallback) {
        if (isValid(dragGestureState)) {
            switch (dragGestureState.getTouchEvent().getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The bound is recomputed on every touch down, so it follows the current
                    // visible, expanded and overlay state.
                    offset = computeAvailableHeight(dragGestureState);
                    lastRawY = (int) dragGestureState.getTouchEvent().getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    notifyDragStarted(cancelReasonCallback);
                    updateMoveDirection(dragGestureState.getTouchEvent());
                    dispatchDrag(dragGestureState, cancelReasonCallback);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    updateFinishAction(dragGestureState.getContentContainer());
                    animateFinish(dragGestureState, cancelReasonCallback);
                    // Resetting to -1 makes dispatchDrag ignore moves until the next ACTION_DOWN
                    // records a fresh starting Y.
                    lastRawY = -1;
                    isDragging = false;
                    moveDirection = MoveDirection.NONE;
                    break;
            }
        }
    }

    // The view's tag may carry an extra height as a number
    public int parseTagHeight(View view) {
        // A tag of "120" yields 120. A non-numeric tag is logged and yields 0.
        Object result = view.getTag();
        if (result != null) {
            try {
                return Integer.parseInt(result.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        return 0;
    }

    public PanelStates.PanelState getPanelState() {
        return panelState;
    }

    public boolean canMoveDown(DragGestureState dragGestureState) {
        // moveOffset is positive when the finger moves up. This is true when dragging down and the
        // top less moveOffset reaches offset.
        int moveOffset = lastRawY - (int) dragGestureState.getTouchEvent().getRawY();
        // With offset 1440 and top 1400, a downward move of 50 gives moveOffset −50 and 1400 + 50
        // = 1450 ≥ 1440, so the result is true.
        return moveDirection == MoveDirection.MOVE_DOWN
                && offset <= dragGestureState.getContentContainer().getTop() - moveOffset;
    }

    public boolean canMoveUp(DragGestureState dragGestureState) {
        int moveOffset = lastRawY - (int) dragGestureState.getTouchEvent().getRawY();
        // With headerOffset 100 and top 120, an upward move of 30 gives 120 − 30 = 90 ≤ 100, so
        // the result is true.
        return moveDirection == MoveDirection.MOVE_UP
                && headerOffset >= dragGestureState.getContentContainer().getTop() - moveOffset;
    }

}
