/*
 * Mirrors a CustomViewPager for right-to-left layouts. When RTL is set, the pager flips 180
 * degrees about its Y axis.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.view.view.CustomViewPager;

public class RtlCustomViewPager extends CustomViewPager {

    public RtlCustomViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            setRotationY(180);
        }
    }

    @Override
    public void onViewAdded(View child) {
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Each child added under RTL is flipped back, so its content reads normally inside the
            // flipped pager.
            child.setRotationY(180);
        }
        super.onViewAdded(child);
    }
}
