package com.zenrenix.obsavan.utils.animation_utils;

import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

/**
 * Анимация удаления текстового элемента с плавным затуханием и сжатием по высоте.
 * После завершения анимации элемент возвращается в контейнер с обновлённой высотой.
 */
public class TextItemAnimator {

    public final boolean reversed = false;

    public final int spacing = 10;

    /** Интерполятор, применяемый к анимациям. */
    public final Interpolator interpolator;

    /** Длительность анимации затухания в миллисекундах. */
    public final int fadeDuration;

    /** Длительность анимации уменьшения высоты в миллисекундах. */
    public final int resizeDuration;
    /**
     * Слушатель, уведомляющий о начале и окончании анимации.
     */
    public final TextAnimationListener listener;

    /**
     * Интерфейс для получения событий начала и завершения анимации.
     */
    public interface TextAnimationListener {

        /**
         * Вызывается после завершения анимации удаления текстовой записи.
         */
        void onFinished();

        /**
         * Вызывается перед началом анимации удаления текстовой записи.
         */
        void onStarted();
    }

    /**
     * Создаёт аниматор текстовых сообщений.
     *
     * @param interpolator тип интерполяции для анимации
     * @param fadeDurationMs длительность затухания в миллисекундах
     * @param resizeDurationMs длительность уменьшения высоты в миллисекундах
     * @param listener слушатель событий анимации; может быть null
     */
    public TextItemAnimator(Interpolator interpolator, int fadeDurationMs, int resizeDurationMs, TextAnimationListener listener) {
        this.interpolator = interpolator;
        this.listener = listener;
        this.fadeDuration = fadeDurationMs;
        this.resizeDuration = resizeDurationMs;
    }

    /**
     * Завершает анимацию, возвращая элемент в контейнер с полной непрозрачностью
     * и заранее заданной высотой.
     */
    public final void finishAnimation(TextView view, LinearLayout container, int targetHeight) {
        // The view is not discarded. It is cleared, resized and reinserted at index 2 as an empty
        // slot. After removal the container must still hold at least two children, or addView
        // throws IndexOutOfBoundsException.
        view.setAlpha(1f);
        container.removeView(view);
        view.setText(null);
        ViewAnimations.setHeight(view, targetHeight);
        container.addView(view, 2);
        if (listener != null) listener.onFinished();
    }

    /**
     * Анимация исчезновения элемента с последующим возвращением в контейнер.
     *
     * @param view      View TextView для анимации
     * @param container родительский контейнер
     */
    public void animateOut(TextView view, LinearLayout container) {
        // The fade and the resize run at the same time, and onStarted fires before either begins.
        // Only the resize end triggers finishAnimation, so resizeDuration sets when the item is
        // recycled.
        ViewPropertyTween fade = ViewAnimations.createAnimator(view, ViewAnimations.ViewProperty.ALPHA, 1, 0, fadeDuration);
        fade.setInterpolator(interpolator);
        if (listener != null) listener.onStarted();
        fade.start();

        // The resize always starts from messages_item_size, not from the view's current height.
        // finishAnimation restores this same height, truncated to whole pixels.
        int targetHeight = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.messages_item_size);
        ViewPropertyTween resize = ViewAnimations.createAnimator(view, ViewAnimations.ViewProperty.HEIGHT, targetHeight, 0, resizeDuration);
        resize.setInterpolator(interpolator);
        resize.setOnEndListener(() -> finishAnimation(view, container, targetHeight));
        resize.start();
    }
}
