/*
 * A ViewPager whose swiping can be switched off, and which mirrors itself for right-to-left
 * layouts. When pagingEnabled is false, both touch overrides return false, so the pager ignores
 * swipes. Under RTL, the pager rotates 180 degrees about Y, and each child added then is rotated
 * back so its content reads normally.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {

    /**
     * Read on every touch event, so a change takes effect from the next event onward.
     */
    public boolean pagingEnabled = true;

    public RtlViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            setRotationY(180);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onViewAdded(View child) {
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            child.setRotationY(180);
        }
        super.onViewAdded(child);
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        pagingEnabled = isPagingEnabled;
    }
}
