/*
 * ViewPager built on RtlViewPager whose page changes scroll over a fixed time and whose swiping
 * can be turned off with setScrollable. While scrolling is off, touch handling is skipped
 * entirely. An IllegalArgumentException thrown while intercepting is logged and treated as not
 * intercepting.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.zenrenix.obsavan.view.view.main_menu.RtlViewPager;

import java.lang.reflect.Field;

import logging.ErrorLogger;

public class SmoothScrollableViewPager extends RtlViewPager {

    public boolean scrollable = true;

    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    public boolean isScrollable() {
        return scrollable;
    }

    // Swaps the pager's internal scroller via reflection for one with a fixed duration.
    public final void replaceScroller() {
        // If the field is absent, the exception is printed and the default scroller stays in
        // place.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new FixedDurationScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // A false scrollable short-circuits, so the superclass never sees the event.
            return scrollable && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            ErrorLogger.getInstance().logException(e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public static class FixedDurationScroller extends Scroller {

        public FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Every scroll takes 400 ms with a decelerating curve, whatever duration the pager
            // asks for.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }
}
