/*
 * A constraint layout whose touch interception is a switchable flag: while it is true every touch
 * event is taken from the children, and while it is false events pass down to them.
 */
package com.zenrenix.obsavan.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

public class InterceptableConstraintLayoutLayout extends ConstraintLayout {
    //  Делает лэйаут скроллящимся - по умолчанию TRUE т.е. интерсепчим
    //  тачи основного лэйаута, FALSE - скроллится содержимое
    public boolean interceptable = true;

    public InterceptableConstraintLayoutLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        // Returning true already for the down event means the children receive none of that
        // gesture.
        return interceptable;
    }

    @Override
    @NonNull
    public String toString() {
        // Reports the current mode as text for debug output.
        return (interceptable)
                ? "layout scrollable"
                : "content scrollable";
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }
}
