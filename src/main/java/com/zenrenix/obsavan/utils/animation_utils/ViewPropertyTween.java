/*
 * Animates one view property between two integers with a ValueAnimator: a margin, the width or
 * height in the layout params, or the alpha. Each frame's value is written back to the view.
 * start2 runs from fromValue to toValue with the chosen interpolator. reverse runs back over 75%
 * of the duration, always linearly. A call made while a run is active only records targetState,
 * and onAnimationEnd then chains the opposite run, so both requested directions play in order.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class ViewPropertyTween implements Animator.AnimatorListener {

    public enum TweenState {
        ANIMATED,
        REVERSED;

        /**
         * Returns a new array on each call.
         */
        public static TweenState[] allStates() {
            return new TweenState[]{ANIMATED, REVERSED};
        }
    }

    public final View view;
    public final ViewAnimations.ViewProperty property;
    public final int fromValue;
    public final int toValue;
    public final int duration;
    public boolean forward = true;
    /**
     * State is the direction of the current or last run. targetState is the direction most
     * recently requested, and onAnimationEnd compares the two.
     */
    public TweenState state;
    public TweenState targetState;
    public boolean running;
    public EndListener endListener;
    public StartListener startListener;
    public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public ValueAnimator animator;
    public Interpolator interpolator;

    public ViewPropertyTween(View view, ViewAnimations.ViewProperty property, int fromValue, int toValue, int duration) {
        this.view = view;
        this.property = property;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.duration = duration;
    }

    public void start2() {
        if (!running) {
            forward = true;
            state = TweenState.ANIMATED;
            // A new animator is built for every run. The ints are widened to floats, so frames can
            // fall between whole values.
            animator = ValueAnimator.ofFloat(fromValue, toValue);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator == null ? LINEAR_INTERPOLATOR : interpolator);
            animator.addUpdateListener(this::onForwardUpdate);
            animator.addListener(this);
            animator.start();
        }
        // This is set even when a run is active, so the request is remembered and acted on in
        // onAnimationEnd.
        targetState = TweenState.ANIMATED;
    }

    public void start() {
        start2();
    }

    public void reverse() {
        if (!running) {
            forward = false;
            state = TweenState.REVERSED;
            animator = ValueAnimator.ofFloat(toValue, fromValue);
            // For example, a 100 ms forward run reverses in 75 ms.
            animator.setDuration((int) (duration * 0.75));
            animator.setInterpolator(LINEAR_INTERPOLATOR);
            animator.addUpdateListener(this::onReverseUpdate);
            animator.addListener(this);
            animator.start();
        }
        targetState = TweenState.REVERSED;
    }

    public final void applyValue(float value) {
        if (view == null) {
            return;
        }

        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }

        // Only MarginLayoutParams are handled. For any other params type, no property is applied,
        // including alpha.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;

            if (property.equals(ViewAnimations.ViewProperty.MARGIN_TOP)) {
                marginLayoutParams.topMargin = Math.round(value);
            } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_BOTTOM)) {
                marginLayoutParams.bottomMargin = Math.round(value);
            } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_LEFT)) {
                marginLayoutParams.leftMargin = Math.round(value);
            } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_RIGHT)) {
                marginLayoutParams.rightMargin = Math.round(value);
            } else if (property.equals(ViewAnimations.ViewProperty.HEIGHT)) {
                // Values are rounded to the nearest pixel, so a frame value of 512.6 sets a height
                // of 513.
                marginLayoutParams.height = Math.round(value);
            } else if (property.equals(ViewAnimations.ViewProperty.WIDTH)) {
                marginLayoutParams.width = Math.round(value);
            } else if (property.equals(ViewAnimations.ViewProperty.ALPHA)) {
                view.setAlpha(value);
            }

            // A layout pass is requested after each frame so that the changed params take effect.
            view.requestLayout();
        }
    }

    public String getViewName(View view) {
        final int id = view.getId();
        try {
            return id == View.NO_ID
                    ? "no-id"
                    : view.getResources().getResourceName(id).replace("ru.zenrenix.tmtaxicaller:id/", "");
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }

    public final void onForwardUpdate(ValueAnimator animation) {
        applyValue((Float) animation.getAnimatedValue());
    }

    public final void onReverseUpdate(ValueAnimator animation) {
        applyValue((Float) animation.getAnimatedValue());
    }

    public void setOnEndListener(EndListener listener) {
        this.endListener = listener;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setStartListener(StartListener startListener) {
        this.startListener = startListener;
    }

    public void cancelAnimation() {
        if (animator != null) {
            // ValueAnimator.cancel also delivers onAnimationEnd, so a cancel still runs the end
            // listener and may chain a pending opposite run.
            if (animator.isRunning()) {
                animator.cancel();
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        running = true;
        if (startListener != null) {
            startListener.start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clearing running first lets the chained reverse or start2 call below actually start a
        // new animator.
        running = false;

        if (endListener != null) {
            // The listener fires at the end of every run, including chained runs and cancelled
            // ones.
            endListener.onEnd();
        }

        // A reverse was requested while running forward
        if (state.equals(TweenState.ANIMATED) && targetState != null && targetState.equals(TweenState.REVERSED)) {
            reverse();
            return;
        }

        // A forward run was requested while reversing
        if (state.equals(TweenState.REVERSED) && targetState != null && targetState.equals(TweenState.ANIMATED)) {
            start2();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // unused
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // unused
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("Property ");

        // Only the property name, the view's class and id, and the two values are included.
        if (property.equals(ViewAnimations.ViewProperty.MARGIN_TOP)) {
            result.append("MARGIN_TOP");
        } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_BOTTOM)) {
            result.append("MARGIN_BOTTOM");
        } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_LEFT)) {
            result.append("MARGIN_LEFT");
        } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_RIGHT)) {
            result.append("MARGIN_RIGHT");
        } else if (property.equals(ViewAnimations.ViewProperty.HEIGHT)) {
            result.append("HEIGHT");
        } else if (property.equals(ViewAnimations.ViewProperty.WIDTH)) {
            result.append("WIDTH");
        } else if (property.equals(ViewAnimations.ViewProperty.ALPHA)) {
            result.append("ALPHA");
        }

        if (view != null) {
            result
                    .append(" view ")
                    .append(view.getClass().getSimpleName())
                    .append(" id ")
                    .append(getViewName(view));
        }

        result.append(" fromValue ").append(fromValue);
        result.append(" toValue ").append(toValue);

        return result.toString();
    }

    public interface EndListener {
        void onEnd();
    }

    /** An end listener written as an action to run once the animation has ended. */
    public interface AnimationEndAction extends EndListener {
        void onAnimationEnd();

        /**
         * Forwarding onEnd means implementers only supply onAnimationEnd, and the instance can
         * still be passed wherever an EndListener is expected.
         */
        @Override
        default void onEnd() {
            onAnimationEnd();
        }
    }

    public interface StartListener {
        void start();
    }
}
