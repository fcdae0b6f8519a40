/*
 * Holds shared state and helpers for vertical drag animations: the touch direction taken from raw
 * Y, an eased drag fraction, the view being dragged, and a header offset computed once at
 * construction. Subclasses supply the gesture handling and use the enums to name positions, states
 * and finish outcomes.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

public abstract class BaseDragAnimator {

    public final Context context;
    public int offset;
    public final int startOffset = 0;

    public final int headerOffset;

    public final boolean isEnabled = false;

    public boolean isDragging;
    public int lastRawY = -1;
    public final int touchSlop = 10;

    public final int expandDuration = 300;
    public final int mainDuration = 250;
    public final int shortDuration = 200;
    public final int minDuration = 100;

    @Nullable
    public View targetView;

    public FinishAction finishAction = FinishAction.UNKNOWN;

    public MoveDirection moveDirection = MoveDirection.NONE;

    public boolean isFinishing = false;

    public BaseDragAnimator(@NonNull Context context) {
        this.context = context;
        // This must run after context is assigned, because computeHeaderOffset reads it.
        this.headerOffset = computeHeaderOffset();
    }


    // Update moving direction from touch event
    public void updateMoveDirection(@NonNull MotionEvent event) {
        int rawY = (int) event.getRawY();
        // An equal Y keeps the previous direction. lastRawY is not updated here, so the caller
        // must store the new Y after each event.
        if (rawY > lastRawY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if (rawY < lastRawY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    public void selectTargetView(ViewGroup container) {
        // A null or childless container leaves any earlier target in place.
        if (container == null || container.getChildCount() <= 0) {
            return;
        }
        targetView = container.getChildAt(0);
    }

    public float adjustFraction(float fraction) {
        float adjusted = fraction;
        // Upward drags are slowed and downward drags sped up. A fraction of 0.5 becomes 0.225
        // moving up and about 0.588 moving down, and 0.9 moving down gives 1.06, which is clamped
        // to 1. With no direction the fraction passes through unclamped.
        if (moveDirection == MoveDirection.MOVE_UP) {
            adjusted *= 0.45f;
            adjusted = Math.max(adjusted, 0.0F);
            adjusted = Math.min(adjusted, 1.0F);
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            adjusted /= 0.85f;
            adjusted = Math.max(adjusted, 0.0F);
            adjusted = Math.min(adjusted, 1.0F);
        }
        return adjusted;
    }

    @Nullable
    public View getTargetView() {
        return targetView;
    }

    public int computeHeaderOffset() {
        // Adds the status bar height and the small header height, plus the navigation bar height
        // only on API 36 and above.
        return ScreenUtils.getStatusBarHeight(context) +
                (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.header_view_height_small) +
                ((Build.VERSION.SDK_INT >= 36) ? ScreenUtils.getNavigationBarHeight(context) : 0);
    }

    @Keep
    public enum FinishAction {
        MOVE_UP,
        MOVE_DOWN,
        UNKNOWN
    }

    @Keep
    public enum MoveDirection {
        MOVE_UP,
        MOVE_DOWN,
        NONE
    }

    public enum DragPosition {
        TOP_POSITION,
        MAIN_POSITION,
        PRE_POSITION,
        BOTTOM_POSITION,
        NONE;

        /**
         * Returns a new array in declaration order on each call, so callers may change it freely.
         */
        public static DragPosition[] allPositions() {
            return new DragPosition[]{TOP_POSITION, MAIN_POSITION, PRE_POSITION, BOTTOM_POSITION, NONE};
        }

    }

    @Keep
    public enum State {
        COLLAPSE,
        PRE_SCREEN,
        MAIN_SCREEN,
        EXPANDED,
        NONE
    }
}
