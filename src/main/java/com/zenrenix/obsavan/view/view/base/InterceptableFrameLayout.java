/*
 * The same switchable touch interception on a frame layout: a true flag keeps every touch for the
 * layout itself, and false lets the children have them.
 */
package com.zenrenix.obsavan.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class InterceptableFrameLayout extends FrameLayout {
    //  Делает лэйаут скроллящимся - по умолчанию TRUE т.е. интерсепчим
    //  тачи основного лэйаута, FALSE - скроллится содержимое
    public boolean interceptable = true;

    public InterceptableFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        return interceptable;
    }

    /**
     * The new value is used the next time a touch event is checked for interception.
     */
    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }
}
