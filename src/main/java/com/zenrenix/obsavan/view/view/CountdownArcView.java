package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Дуга-таймер обратного отсчета.
 * Отображает оставшееся время в виде дуги с числовым значением в центре.
 */
public class CountdownArcView extends View {

    public interface CountdownListener {
        void onCountdownFinished();
        void onCountdownTick();
    }

    public int remainingSeconds = 60;
    public int totalSeconds = 60;
    public int elapsedSeconds = 0;

    public final RectF arcBounds = new RectF();

    public Paint remainingPaint;
    public Paint elapsedPaint;
    public Paint textPaint;

    public float strokeWidth = 30f;
    public int remainingColor = 0xFF00FF00; // зеленый цвет
    public int elapsedColor = 0xFFCCCCCC;   // серый цвет
    public int textColor = 0xFF000000;      // черный цвет

    public CountdownListener listener;
    public CountDownTimer timer;

    /**
     * Конструктор для создания из XML
     *
     * @param context контекст
     * @param attrs   атрибуты XML
     */
    public CountdownArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Инициализация кистей для отрисовки
     */
    public final void initPaints() {
        remainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        remainingPaint.setStyle(Paint.Style.STROKE);
        remainingPaint.setStrokeWidth(strokeWidth);
        remainingPaint.setStrokeCap(Paint.Cap.ROUND);
        remainingPaint.setColor(remainingColor);

        elapsedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        elapsedPaint.setStyle(Paint.Style.STROKE);
        elapsedPaint.setStrokeWidth(strokeWidth);
        elapsedPaint.setStrokeCap(Paint.Cap.ROUND);
        elapsedPaint.setColor(elapsedColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(80f); // размер текста пересчитывается в onSizeChanged
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(textColor);
    }

    /**
     * Установить общее количество секунд для обратного отсчета
     *
     * @param seconds общее количество секунд
     */
    public void setTotalSeconds(int seconds) {
        // A non-positive total falls back to 60, which keeps the divisor in onDraw above zero.
        if (seconds <= 0) {
            this.totalSeconds = 60;
        } else {
            this.totalSeconds = seconds;
        }

        // Elapsed time is clamped so the remaining time never goes below zero after the total
        // shrinks.
        if (elapsedSeconds > totalSeconds) {
            elapsedSeconds = totalSeconds;
        }

        recalculateRemaining();
    }

    /**
     * Установить количество уже прошедших секунд
     *
     * @param seconds количество прошедших секунд
     */
    public void setElapsedSeconds(int seconds) {
        // Elapsed time is clamped into 0..totalSeconds. For example, with a total of 60, an input
        // of 75 becomes 60.
        if (seconds < 0) seconds = 0;
        this.elapsedSeconds = seconds > totalSeconds ? totalSeconds : seconds;
        recalculateRemaining();
    }

    /**
     * Пересчитывает оставшееся время и обновляет отображение
     */
    public final void recalculateRemaining() {
        this.remainingSeconds = totalSeconds - elapsedSeconds;
        if (this.remainingSeconds < 0) this.remainingSeconds = 0;
        invalidate();
    }

    /**
     * Запускает обратный отсчет
     */
    public void startTimer() {
        // Any running timer is cancelled first, so only one timer ever updates these fields. With
        // nothing remaining, no timer starts and no listener is called.
        stopTimer();
        if (remainingSeconds <= 0) return;

        // The long multiplication avoids int overflow for large second counts.
        timer = new CountDownTimer(remainingSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates. For example, 59400 ms left shows 59.
                remainingSeconds = (int) (millisUntilFinished / 1000L);
                elapsedSeconds = totalSeconds - remainingSeconds;
                invalidate();
                if (listener != null) listener.onCountdownTick();
            }

            @Override
            public void onFinish() {
                remainingSeconds = 0;
                elapsedSeconds = totalSeconds;
                invalidate();
                if (listener != null) listener.onCountdownFinished();
            }
        };
        timer.start();
    }

    /**
     * Останавливает таймер
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Устанавливает слушатель обратного отсчета
     *
     * @param listener listener для событий обратного отсчета
     */
    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Angles are proportional to the total. For example, a total of 60 with 15 elapsed gives a
        // 90° grey arc from the top, then a 270° arc starting at 0°.
        float remainingAngle = remainingSeconds * 360f / totalSeconds;
        float elapsedAngle = elapsedSeconds * 360f / totalSeconds;

        // дуги начинаются сверху
        float startAngle = -90f;

        // рисуем прошедшую дугу
        canvas.drawArc(arcBounds, startAngle, elapsedAngle, false, elapsedPaint);

        // рисуем оставшуюся дугу
        canvas.drawArc(arcBounds, startAngle + elapsedAngle, remainingAngle, false, remainingPaint);

        // рисуем оставшееся время в центре
        float canvasCenterX = getWidth() / 2f;
        // Shifting the baseline by half of (ascent + descent) centres the digits vertically rather
        // than sitting them on the midline.
        float canvasCenterY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;

        String remainingText = String.valueOf(remainingSeconds);
        canvas.drawText(remainingText, canvasCenterX, canvasCenterY, textPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 200 dp, which is 600 px at density 3. resolveSize lets the
        // parent's spec limit it.
        int desiredSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getResources().getDisplayMetrics());

        int width = resolveSize(desiredSize, widthMeasureSpec);
        int height = resolveSize(desiredSize, heightMeasureSpec);

        // assume a square measuring
        int size = Math.min(width, height);

        // The smaller side is used for both dimensions, so the arc stays a circle.
        setMeasuredDimension(size, size);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        float half = strokeWidth / 2f;
        // Bounds are inset by half the stroke so the stroke is not clipped. For example, a 30 px
        // stroke on 600 px gives bounds from 15 to 585.
        arcBounds.set(half, half, w - half, h - half);

        // размер текста — треть ширины view
        float textSize = w / 3f;
        // For example, a width of 600 px gives 200 px text, replacing the initial 80.
        textPaint.setTextSize(textSize);
    }

    /**
     * Устанавливает ширину границы в DP
     *
     * @param dp ширина в пикселях dp
     */
    public void setStrokeWidthDp(float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        this.strokeWidth = px;
        remainingPaint.setStrokeWidth(px);
        elapsedPaint.setStrokeWidth(px);
        arcBounds.set(px / 2f, px / 2f, getWidth() - px / 2f, getHeight() - px / 2f);
        requestLayout();
        invalidate();
    }

    /**
     * Устанавливает цвет оставшейся части дуги
     *
     * @param color цвет в формате ARGB
     */
    public void setRemainingColor(int color) {
        this.remainingColor = color;
        remainingPaint.setColor(color);
        invalidate();
    }

    /**
     * Устанавливает цвет прошедшей части дуги
     *
     * @param color цвет в формате ARGB
     */
    public void setElapsedColor(int color) {
        this.elapsedColor = color;
        elapsedPaint.setColor(color);
        invalidate();
    }

    /**
     * Устанавливает цвет текста в центре
     *
     * @param color цвет в формате ARGB
     */
    public void setTextColor(int color) {
        this.textColor = color;
        textPaint.setColor(color);
        invalidate();
    }
}
