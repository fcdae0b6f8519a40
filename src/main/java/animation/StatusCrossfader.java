package animation;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Crossfades two status lines in turn while a crew waits at the place: the first line fades out
 * as the second fades in, holds, then back, until stop().
 */
public class StatusCrossfader {

    /** One pass: a third holding, a third fading, a third holding. */
    private static final long CYCLE_DURATION = 3000L;

    @Nullable
    private ValueAnimator animator;
    @Nullable
    private View first;
    @Nullable
    private View second;

    public void start(@Nullable View first, @Nullable View second) {
        stop();
        this.first = first;
        this.second = second;
        if (first == null || second == null) {
            return;
        }
        first.setAlpha(1f);
        second.setAlpha(0f);
        second.setVisibility(View.VISIBLE);
        ValueAnimator fade = ValueAnimator.ofFloat(0f, 0f, 1f, 1f);
        fade.setDuration(CYCLE_DURATION);
        fade.setRepeatCount(ValueAnimator.INFINITE);
        fade.setRepeatMode(ValueAnimator.REVERSE);
        fade.addUpdateListener(animation -> {
            float value = (Float) animation.getAnimatedValue();
            first.setAlpha(1f - value);
            second.setAlpha(value);
        });
        animator = fade;
        fade.start();
    }

    /** Stops the loop and leaves the first line shown and the second hidden. */
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (first != null) {
            first.setAlpha(1f);
        }
        if (second != null) {
            second.setAlpha(0f);
        }
        first = null;
        second = null;
    }
}
