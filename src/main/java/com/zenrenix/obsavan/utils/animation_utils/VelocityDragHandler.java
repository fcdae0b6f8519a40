/*
 * Drags a panel vertically by changing its top margin between two bounds: a top bound read from a
 * dimension resource and a bottom bound equal to the status bar plus screen height. As the panel
 * moves down, the panel, header, footer and content fade. onTouch consumes each MotionEvent. DOWN
 * starts a VelocityTracker and records the content view's top. MOVE tracks velocity and direction
 * and moves the panel. UP or CANCEL either reports onClick if the content barely moved, or decides
 * from velocity or position whether to settle at the top or bottom, animates there, and reports
 * through DragCallback. resetState clears the position, direction and drag flags after each
 * release. hideViews and showViews are separate one-shot 200 ms transitions driven by DragParams'
 * startTop and endTop.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator.FinishAction;
import com.zenrenix.obsavan.utils.animation_utils.BaseDragAnimator.MoveDirection;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;

public class VelocityDragHandler {

    /**
     * Per-call bundle: startTop and endTop are used only by hideViews and showViews, event only by
     * onTouch, and callback only as the header fade's end action.
     */
    public static class DragParams {
        View headerView;
        View panelView;
        View footerView;
        View contentView;
        int startTop;
        int endTop;
        MotionEvent event;
        ViewPropertyTween.AnimationEndAction callback;

        public DragParams(final View headerView,
                          final View panelView,
                          final View footerView,
                          final View contentView,
                          final int startTop,
                          final int endTop,
                          final MotionEvent event,
                          final ViewPropertyTween.AnimationEndAction callback) {

            this.headerView = headerView;
            this.panelView = panelView;
            this.footerView = footerView;
            this.contentView = contentView;
            this.startTop = startTop;
            this.endTop = endTop;
            this.event = event;
            this.callback = callback;
        }
    }

    public interface DragCallback {
        void onClick();

        void onDragStarted();

        void onTopReached();

        void onBottomReached();
    }

    /**
     * Pixels per second, matching computeCurrentVelocity(1000); a speed at or above this decides
     * the finish direction regardless of position.
     */
    private final float flingVelocity = 4000f;
    /**
     * Fractions of the drag range used by decideFinishAction; expandRatio also scales the content
     * alpha in fadeViews.
     */
    private final float collapseRatio = 0.15f;
    private final float expandRatio = 0.85f;
    /**
     * How many pixels the content top may move from its start and still count as a click.
     */
    private final int tolerance = 10;
    private final int topBound;
    private final int bottomBound;
    private final int defaultDuration = 200;
    private final int snapDuration = 100;

    private float yVelocity;

    /**
     * Stays -1 until a DOWN arrives in this gesture; checkSnap does nothing until then.
     */
    private float startTop = -1;
    /**
     * Latched once the content top moves past tolerance; after that the gesture can't count as a
     * click, even if the view returns to its start.
     */
    private boolean reachedTarget;

    /**
     * Set on the first MOVE. Without it decideFinishAction yields UNKNOWN, so a DOWN followed
     * directly by UP settles nothing.
     */
    private boolean dragActive;

    private FinishAction finishAction = FinishAction.UNKNOWN;

    private MoveDirection moveDirection = MoveDirection.NONE;

    /**
     * Set only on MOVE, so the first MOVE after a DOWN neither sets a direction nor moves the
     * panel; it only records the position.
     */
    private float lastRawY = -1;

    private VelocityTracker velocityTracker;
    private final Context context;

    public VelocityDragHandler(final Context context) {
        this.context = context;
        // Both bounds are computed once here; later changes to screen size are not picked up.
        topBound = computeTopBound();
        bottomBound = computeBottomBound();
    }

    /**
     * After recycling, the tracker must not be reused; nulling it makes updateVelocity skip and
     * obtainTracker fetch a new one.
     */
    private void recycleTracker() {
        if(velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    // A gesture that ends near where it started is treated as a click
    private boolean isNearStart(final DragParams params) {
        if(reachedTarget) {
            return false;
        }
        return Math.abs(params.contentView.getTop() - startTop) <= tolerance;
    }

    private void resetState() {
        startTop = -1;
        lastRawY = -1;
        reachedTarget = false;
        dragActive = false;
        moveDirection = MoveDirection.NONE;
    }

    private void notifyDragStart(final DragCallback callback) {
        if(!dragActive && callback != null) {
            dragActive = true;
            callback.onDragStarted();
        }
    }

    private void notifyTopReached(final DragCallback callback) {
        if(callback != null) {
            callback.onTopReached();
        }
    }

    private void notifyBottomReached(final DragCallback callback) {
        if(callback != null) {
            callback.onBottomReached();
        }
    }

    private void updateVelocity(final DragParams params) {
        if(velocityTracker != null) {
            // Reads velocity for this event's pointer; positive values mean downward, since screen
            // Y grows downward.
            int pointerId = params.event.getPointerId(params.event.getActionIndex());

            velocityTracker.addMovement(params.event);
            velocityTracker.computeCurrentVelocity(1000);
            yVelocity = velocityTracker.getYVelocity(pointerId);
        }
    }

    private void updateMoveDirection(final DragParams params) {
        float rawY = params.event.getRawY();
        if(lastRawY != -1) {
            if (rawY > lastRawY) {
                moveDirection = MoveDirection.MOVE_DOWN;
            } else if (rawY < lastRawY) {
                moveDirection = MoveDirection.MOVE_UP;
            }
        }
    }

    private boolean isAboveTop(final DragParams params) {
        // Both checks also need the matching direction, so a panel resting at a bound but moving
        // the other way doesn't count as reached.
        return params.contentView.getTop() <= topBound && moveDirection == MoveDirection.MOVE_UP;
    }

    private boolean isBelowBottom(final DragParams params) {
        return params.contentView.getTop() >= bottomBound && moveDirection == MoveDirection.MOVE_DOWN;
    }

    private void decideFinishAction(final DragParams params) {
        if(!dragActive) {
            finishAction = FinishAction.UNKNOWN;
            return;
        }

        // A fast fling decides the direction regardless of position
        if(moveDirection == MoveDirection.MOVE_DOWN && yVelocity >= flingVelocity) {
            finishAction = FinishAction.MOVE_DOWN;
            return;
        } else if(moveDirection == MoveDirection.MOVE_UP && -yVelocity >= flingVelocity) {
            finishAction = FinishAction.MOVE_UP;
            return;
        }

        // Example with bounds 100 and 2100, giving a range of 2000: moving down, a content top of
        // 350 gives dY 250, under 300, so MOVE_UP snaps back; a top of 500 gives MOVE_DOWN. Moving
        // up, only dY above 1700 gives MOVE_DOWN.
        int topY = params.contentView.getTop();
        int dY = topY - topBound;
        int dragRange = bottomBound - topBound;
        if(moveDirection == MoveDirection.MOVE_DOWN) {
            if(dY < dragRange * (double) collapseRatio) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if(moveDirection == MoveDirection.MOVE_UP) {
            if(dY > dragRange * (double) expandRatio) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    // Moves the panel by the finger offset, clamped between the top and bottom bounds
    private void moveTopMargin(final DragParams params) {
        if(lastRawY > -1) {
            float diffY = params.event.getRawY() - lastRawY;

            ViewGroup.MarginLayoutParams layoutParams
                    = (ViewGroup.MarginLayoutParams) params.panelView.getLayoutParams();

            int topMargin = layoutParams.topMargin;
            // Example: margin 1900, delta 300 and bottom bound 2000 reduce the delta to 100, so
            // the margin ends at 2000. The top bound is clamped the same way. Adding a float to
            // the int margin drops the fraction.
            if (topMargin + diffY > bottomBound) {
                diffY = diffY - (topMargin + diffY - bottomBound);
            } else if(topMargin + diffY < topBound) {
                diffY = diffY + (topBound - (topMargin + diffY));
            }

            layoutParams.topMargin += diffY;
            params.panelView.setLayoutParams(layoutParams);
            params.panelView.requestLayout();
        }
    }

    private void fadeViews(final DragParams params) {
        // Alpha is 1 minus (panel top minus topBound) divided by bottomBound, clamped to 0..1.
        // Example: with topBound 100, bottomBound 2000 and top 1050, alpha is 1 - 950/2000 =
        // 0.525, and the content gets 0.85 × 0.525 ≈ 0.446.
        float diffHeight = params.panelView.getTop() - topBound;
        float dragRange = bottomBound;
        float alpha = Math.max(1 - (diffHeight / dragRange), 0);
        alpha = Math.min(alpha, 1);
        params.panelView.setAlpha(alpha);
        params.footerView.setAlpha(alpha);
        params.contentView.setAlpha(expandRatio * alpha);
        params.headerView.setAlpha(alpha);
    }

    private void updateViewsOnDrag(final DragParams params) {
        moveTopMargin(params);
        fadeViews(params);
    }

    private void checkSnap(final DragParams params, final DragCallback callback) {
        if(startTop == -1) {
            return;
        }

        // While at a bound and moving further outward, the callback is notified on every such MOVE
        // and the views are left where they are; otherwise the panel moves and fades.
        if(isAboveTop(params)) {
            notifyTopReached(callback);
        } else if(isBelowBottom(params)) {
            notifyBottomReached(callback);
        } else if(moveDirection != MoveDirection.NONE) {
            updateViewsOnDrag(params);
        }

        // Once the content top moves more than tolerance from where it started, reachedTarget
        // stays true for the rest of the gesture.
        if(Math.abs(params.contentView.getTop() - startTop) > tolerance) {
            reachedTarget = true;
        }
    }

    private boolean isValid(final DragParams params) {
        return params != null
                && params.contentView != null
                && params.headerView != null
                && params.footerView != null;
    }

    /**
     * All five tweens share one duration, so the callback on the header fade fires as the margin
     * tween from startTop to endTop and the other fades finish.
     */
    public void hideViews(final DragParams params) {
        if(!isValid(params)) {
            return;
        }

        ViewPropertyTween footerAnimator =
                ViewAnimations.createAnimator(params.footerView, ViewAnimations.ViewProperty.ALPHA, 1, 0, defaultDuration);
        ViewPropertyTween panelAnimator =
                ViewAnimations.createAnimator(params.panelView, ViewAnimations.ViewProperty.MARGIN_TOP, params.startTop, params.endTop, defaultDuration);
        ViewPropertyTween contentAnimator =
                ViewAnimations.createAnimator(params.contentView, ViewAnimations.ViewProperty.ALPHA, 1, 0, defaultDuration);
        ViewPropertyTween panelAlphaAnimator =
                ViewAnimations.createAnimator(params.panelView, ViewAnimations.ViewProperty.ALPHA, 1, 0, defaultDuration);

        ViewPropertyTween headerAnimator =
                ViewAnimations.createAnimator(params.headerView, ViewAnimations.ViewProperty.ALPHA, 1, 0, defaultDuration);
        headerAnimator.setOnEndListener(params.callback);
        headerAnimator.start2();

        panelAlphaAnimator.start2();
        panelAnimator.start2();
        contentAnimator.start2();
        footerAnimator.start2();
    }

    /**
     * Mirror of hideViews, fading from 0 to 1 along the same margin tween, with the callback again
     * on the header fade.
     */
    public void showViews(final DragParams params) {
        if(!isValid(params)){
            return;
        }

        ViewPropertyTween headerAnimator =
                ViewAnimations.createAnimator(params.headerView, ViewAnimations.ViewProperty.ALPHA, 0, 1, defaultDuration);
        ViewPropertyTween panelAnimator =
                ViewAnimations.createAnimator(params.panelView, ViewAnimations.ViewProperty.MARGIN_TOP, params.startTop, params.endTop, defaultDuration);
        ViewPropertyTween contentAnimator =
                ViewAnimations.createAnimator(params.contentView, ViewAnimations.ViewProperty.ALPHA, 0, 1, defaultDuration);
        ViewPropertyTween panelAlphaAnimator =
                ViewAnimations.createAnimator(params.panelView, ViewAnimations.ViewProperty.ALPHA, 0, 1, defaultDuration);
        ViewPropertyTween footerAnimator =
                ViewAnimations.createAnimator(params.footerView, ViewAnimations.ViewProperty.ALPHA, 0, 1, defaultDuration);
        headerAnimator.setOnEndListener(params.callback);
        headerAnimator.start2();
        panelAnimator.start2();
        panelAlphaAnimator.start2();
        footerAnimator.start2();
        contentAnimator.start2();
    }

    public void onTouch(final DragParams params, final DragCallback callback) {
        if(!isValidForTouch(params)) {
            return;
        }

        if(params.event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reuses the existing tracker cleared, or obtains a new one, so each gesture's
            // velocity starts from this DOWN.
            obtainTracker();
            velocityTracker.addMovement(params.event);

            startTop = params.contentView.getTop();
        } else if(params.event.getAction() == MotionEvent.ACTION_MOVE) {
            updateVelocity(params);
            notifyDragStart(callback);
            updateMoveDirection(params);
            checkSnap(params, callback);

            lastRawY = params.event.getRawY();
        } else if(params.event.getAction() == MotionEvent.ACTION_UP
                || params.event.getAction() == MotionEvent.ACTION_CANCEL) {

            // The tracker is recycled before the decision; yVelocity keeps the value computed on
            // the last MOVE, and that value is what decides.
            recycleTracker();
            decideFinishAction(params);

            // A click takes precedence over settling; with a null callback, a near-start release
            // goes to settleView instead.
            if(isNearStart(params) && callback != null) {
                callback.onClick();
            } else {
                settleView(params, callback);
            }

            // Must run after settleView, because isAboveTop and isBelowBottom read moveDirection.
            resetState();
        }
    }

    private void obtainTracker() {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void settleView(final DragParams params, final DragCallback callback) {
        // Animates the margin from its current value to the chosen bound over 100 ms, then
        // notifies. If the panel is already at that bound and moving toward it, the callback is
        // notified at once. UNKNOWN does nothing.
        if(finishAction == FinishAction.MOVE_UP && !isAboveTop(params)) {
            ViewPropertyTween.AnimationEndAction action =
                    () -> runTopAction(callback);

            ViewPropertyTween animator =
                    ViewAnimations.createAnimator(params.panelView, ViewProperty.MARGIN_TOP,
                            getTopMargin(params), topBound, snapDuration);
            animator.setOnEndListener(action);
            animator.start2();
        } else if(finishAction == FinishAction.MOVE_DOWN && !isBelowBottom(params)) {
            ViewPropertyTween.AnimationEndAction action =
                    () -> runBottomAction(callback);

            ViewPropertyTween animator =
                    ViewAnimations.createAnimator(params.panelView, ViewProperty.MARGIN_TOP,
                            getTopMargin(params), bottomBound, snapDuration);
            animator.setOnEndListener(action);
            animator.start2();
        } else if(finishAction == FinishAction.MOVE_UP) {
            notifyTopReached(callback);
        } else if(finishAction == FinishAction.MOVE_DOWN) {
            notifyBottomReached(callback);
        }
    }

    private boolean isValidForTouch(final DragParams params) {
        return params != null
                && params.event != null
                && params.contentView != null
                && params.headerView != null
                && params.footerView != null;
    }

    private int getTopMargin(final DragParams params) {
        return ((ViewGroup.MarginLayoutParams) params.panelView.getLayoutParams()).topMargin;
    }

    private int computeTopBound() {
        // Reads from the application instance's resources, not from the passed context.
        return (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.invoice_request_top_margin);
    }

    private int computeBottomBound() {
        // The sum of the status bar height and the screen height as reported by ScreenUtils; the
        // margin can move the panel down to this value.
        return ScreenUtils.getStatusBarHeight(context) + ScreenUtils.getScreenHeight();
    }

    private void runTopAction(final DragCallback callback) {
        notifyTopReached(callback);
    }

    private void runBottomAction(final DragCallback callback) {
        notifyBottomReached(callback);
    }
}
