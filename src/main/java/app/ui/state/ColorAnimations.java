/*
 * Animates view colors and alpha linearly over a shared 200 ms duration. For the background, a
 * ColorDrawable is animated through the View "backgroundColor" property and a GradientDrawable
 * through an update listener that calls setColor on each frame. Other background types are left
 * unchanged. The color methods skip the animation when the view already shows the target color.
 */
package app.ui.state;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public abstract class ColorAnimations {

    public static final Interpolator linearInterpolator = new LinearInterpolator();
    private static final int ANIM_DURATION = 200;

    /**
     * Плавно меняет цвет фона, если фон является {@link ColorDrawable} или {@link GradientDrawable}
     */
    public static void animateBackgroundColor(View container, int fromColor, int toColor) {

        if (container.getBackground() instanceof ColorDrawable) {
            final ColorDrawable background = (ColorDrawable) container.getBackground();
            if (background != null && background.getColor() != toColor) {
                // Animates from fromColor, not from the current color, so the caller's start value
                // decides the first frame.
                final ValueAnimator colorAnim = ObjectAnimator.ofObject(container, "backgroundColor",
                        new ArgbEvaluator(), fromColor, toColor);
                colorAnim.setInterpolator(linearInterpolator);
                colorAnim.setDuration(ANIM_DURATION);
                colorAnim.start();
            }
        } else if (container.getBackground() instanceof GradientDrawable) {
            final GradientDrawable background = (GradientDrawable) container.getBackground();
            if (background != null) {
                // getColor is null when the drawable has gradient colors or no solid color, and
                // then no animation runs.
                final ColorStateList currentColor = background.getColor();
                if (currentColor != null && currentColor.getDefaultColor() != toColor) {
                    // This animator sets no interpolator, so it uses ValueAnimator's default
                    // rather than the linear one.
                    final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
                    colorAnim.setDuration(ANIM_DURATION);
                    colorAnim.addUpdateListener(animation -> applyAnimatedColor(background, animation));
                    colorAnim.start();
                }
            }
        }
    }

    public static void applyAnimatedColor(GradientDrawable bg, ValueAnimator animation) {
        int color = (int) animation.getAnimatedValue();
        bg.setColor(color);
    }

    public static void animateTextColor(TextView view, int startColor, int endColor) {
        if (view.getCurrentTextColor() != endColor) {
            final ValueAnimator anim = ObjectAnimator.ofObject(view, "textColor",
                    new ArgbEvaluator(), startColor, endColor);
            anim.setDuration(ANIM_DURATION);
            anim.setInterpolator(linearInterpolator);
            anim.start();
        }
    }

    /**
     * Плавно меняет прозрачность элемента с анимацией {@link #ANIM_DURATION} мс
     */
    public static void animateAlpha(View view, float alpha) {
        // Starts from the view's current alpha, unlike the color methods, which take an explicit
        // start value.
        view.animate()
                .alpha(alpha)
                .setInterpolator(linearInterpolator)
                .setDuration(ANIM_DURATION)
                .start();
    }
}
