package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager с поддержкой обработки кликов.
 * Позволяет обнаруживать и обрабатывать события нажатия на страницы.
 */
public class ClickableViewPager extends CustomViewPager {

    /**
     * Слушатель кликов на страницы ViewPager
     */
    public interface OnPageClickListener {
        void onPageClick(ViewPager pager);
    }

    public OnPageClickListener clickListener;

    /**
     * Конструктор для создания из XML
     *
     * @param context контекст
     * @param attrs   атрибуты XML
     */
    public ClickableViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    /**
     * Настройка детектора жестов для обработки кликов
     */
    public final void setupGestureDetector() {
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new SingleTapListener());
        // The listener returns false, so the pager still receives every event and keeps swiping.
        // The detector only watches the events.
        setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });
    }

    /**
     * Установить слушатель кликов
     *
     * @param listener слушатель нажатий на страницы
     */
    public void setOnViewPagerClickListener(OnPageClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Детектор одиночного клика для обработки касаний
     */
    public class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (clickListener != null) {
                clickListener.onPageClick(ClickableViewPager.this);
            }
            return true;
        }
    }
}
