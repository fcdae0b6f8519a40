/*
 * Makes smooth scrolls in a LinearLayoutManager stop with the target item centred in the
 * RecyclerView. smoothScrollToPosition hands each request to a new CenterSmoothScroller. That
 * scroller replaces the usual fit-into-view distance with a centre-to-centre offset and uses its
 * own scroll speed.
 */
package com.zenrenix.obsavan.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Smooth Scroll for accurate alignment of item view to the center of RecyclerView
 */
public class CustomLayoutManager extends LinearLayoutManager {
    public CustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * RecyclerView uses this four-argument constructor when the layout manager is named in an XML
     * layout attribute.
     */
    public CustomLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each call because a SmoothScroller holds one target and is
        // consumed by a single run.
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public static class CenterSmoothScroller extends LinearSmoothScroller {
        public CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                    int snapPreference) {
            // Gives the offset between the box centre and the view centre. For example, a box of
            // 0..1000 (centre 500) and a view of 100..300 (centre 200) give 300, which moves the
            // view 300 px toward the end. snapPreference is ignored.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        public int getHorizontalSnapPreference() {
            // The value 1 is LinearSmoothScroller.SNAP_TO_END. It is fed back into
            // calculateDtToFit, which ignores it here.
            return 1;
        }

        @Override
        public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel, set at 30 ms per inch. At 480 dpi this is 0.0625 ms/px, so
            // 1000 px takes about 62 ms.
            return 30f / displayMetrics.densityDpi;
        }

    }
}
