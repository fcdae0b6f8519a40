/*
 * Adds a second paging switch on top of SmoothScrollableViewPager; touches reach the pager logic
 * only when pagingEnabled2 and scrollable are both true.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeControlViewPager extends SmoothScrollableViewPager {

    public boolean pagingEnabled2 = true;

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!pagingEnabled2) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pagingEnabled2) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Changes only this class's flag; the inherited setPagingEnabled is not called.
     */
    @Override
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled2 = enabled;
    }
}
