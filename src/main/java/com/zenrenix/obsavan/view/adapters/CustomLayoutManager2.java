/*
 * Makes smooth scrolls in a LinearLayoutManager stop with the target item's start edge aligned to
 * the start of the RecyclerView. smoothScrollToPosition passes the target to a new
 * StartSmoothScroller, which works out the alignment distance and sets its own speed.
 */
package com.zenrenix.obsavan.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Smooth Scroll for accurate alignment of item view to TOP position of RecyclerView
 */
public class CustomLayoutManager2 extends LinearLayoutManager {
    public CustomLayoutManager2(Context context) {
        super(context);
    }

    public CustomLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each request, because one instance runs toward one target
        // only once.
        RecyclerView.SmoothScroller smoothScroller = new StartSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public static class StartSmoothScroller extends LinearSmoothScroller {
        public StartSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                    int snapPreference) {
            // Moves the view's start onto the box start, whatever the view's size and
            // snapPreference. For example, a view starting at 400 in a box starting at 0 gives
            // -400, which shifts it up or left by 400 px.
            return (boxStart - viewStart);
        }

        @Override
        public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Set at 50 ms per inch. At 480 dpi this is about 0.104 ms per pixel, so it runs
            // slower than a 30 ms/inch scroller.
            return 50f / displayMetrics.densityDpi;
        }
    }
}
