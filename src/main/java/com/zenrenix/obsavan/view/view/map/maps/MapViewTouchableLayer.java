/*
 * Sits over the map, catches raw touches on an inflated overlay and relays them to a
 * MapTouchListener as map touches, taps and long presses. When interaction is enabled but long
 * presses are not, each event is forwarded unchanged. With long presses on, a DOWN arms a
 * one-second Handler timer; moving 20 px or more, or lifting, cancels it, and a short lift near
 * the start is reported as a tap instead of being forwarded. Events are held back while a press is
 * pending or after one fired, and the first forwarded event is preceded by a synthetic DOWN. The
 * touch listener is installed only by showAlert, once the view is attached and laid out.
 */
package com.zenrenix.obsavan.view.view.map.maps;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

public class MapViewTouchableLayer extends BaseCustomView {

    /**
     * Read once when the class loads, so any later change in screen width is not seen by
     * isEdgeTouch.
     */
    public static final int screenWidth;

    static {
        screenWidth = ScreenUtils.getScreenWidth();
    }

    /**
     * Start time of the current gesture, compared against the lift time in handleTapUp.
     */
    public long downTime = -1L;
    public MapTouchListener touchListener;
    public View mapOverlay;
    public Handler longPressHandler;
    public Runnable longPressRunnable;
    public double downX;
    public double downY;
    public int lastAction = -1;
    public boolean mapInteractionEnabled;
    public boolean longPressable;
    public boolean longPressPending;
    /**
     * True once a long press fired in the current gesture; it blocks forwarding and re-arming
     * until the next DOWN resets it.
     */
    public boolean gestureConsumed;
    public boolean downDispatched;
    public boolean multiTouchDispatched;

    public MapViewTouchableLayer(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
        mapOverlay = findViewById(R.id.map_view_touchable_layer);
    }

    public final void initTouchListener() {
        mapOverlay.setOnTouchListener((view, motionEvent) -> onTouch(view, motionEvent));
    }

    public boolean wasCancelledAfterDown(MotionEvent event) {
        return lastAction == MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_CANCEL;
    }

    public void setListener(MapTouchListener listener) {
        this.touchListener = listener;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        // The interactable resource flag can force interaction on, whatever the argument.
        this.mapInteractionEnabled = enabled || getResources().getBoolean(R.bool.interactable);
    }

    public boolean isEdgeTouch(MotionEvent event) {
        // Only DOWN events on API 29 and later count. Example: rawX 1010 on a 1080 px screen
        // leaves 70 px to the edge, which is under 80, so it is an edge touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            float x = event.getRawX();
            return x < 80.0F || screenWidth - x < 80.0F;
        }
        return false;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        if (mapInteractionEnabled) {
            if (longPressable) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        gestureConsumed = false;
                        downDispatched = false;
                        multiTouchDispatched = false;
                        downX = event.getX();
                        downY = event.getY();
                        // A DOWN is always within range of itself, so this arms the long-press
                        // timer.
                        handleMove(event);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        handleMove(event);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        cancelLongPress();
                        // Also runs for CANCEL, so a short cancelled touch near its start point
                        // counts as a tap too.
                        boolean tapped = handleTapUp(event);
                        downX = -1;
                        downY = -1;
                        if (tapped) {
                            // A tap is consumed here: it is not forwarded, performClick is skipped
                            // and lastAction keeps its previous value.
                            return true;
                        }
                        break;

                }

                if (!isLongPressPending() && !isLongPressFired()) {
                    // the listener first gets a DOWN so that it sees a whole gesture
                    if (!downDispatched) {
                        downDispatched = true;
                        int actualAction = event.getAction();
                        // Rewrites the action on the same event object and then restores it, so
                        // the real event is forwarded unchanged right after.
                        event.setAction(MotionEvent.ACTION_DOWN);
                        forwardTouchEvent(event);
                        event.setAction(actualAction);
                    }
                    if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                        multiTouchDispatched = true;
                    } else if (event.getPointerCount() > 1 && multiTouchDispatched == false) {
                        int actualAction = event.getAction();
                        event.setAction(MotionEvent.ACTION_POINTER_DOWN);
                        forwardTouchEvent(event);
                        event.setAction(actualAction);
                        multiTouchDispatched = true;
                    }

                    forwardTouchEvent(event);
                }
            } else {
                forwardTouchEvent(event);
            }
        }
        // Reached for every event except a tap, including when interaction is disabled; the event
        // is consumed either way.
        v.performClick();
        lastAction = event.getAction();
        return true;
    }

    public final void handleMove(MotionEvent event) {
        if (!isTapInRange(event)) {
            cancelLongPress();
        } else {
            scheduleLongPress(event);
        }
    }

    public final boolean isTapInRange(MotionEvent event) {
        // A zero coordinate on either axis counts as having no reference point, and the touch is
        // then treated as in range.
        if (downX != 0 && downY != 0) {
            double xDiff1 = Math.abs(downX - event.getX());
            double yDiff1 = Math.abs(downY - event.getY());
            double delta = 20.0D;
            boolean inRect = xDiff1 < delta && yDiff1 < delta;
            return inRect && event.getPointerCount() == 1;
        } else {
            return true;
        }
    }

    public final boolean handleTapUp(MotionEvent event) {
        long downDiffTime = System.currentTimeMillis() - downTime;
        // Example: a lift 150 ms after DOWN, 5 px away, with one pointer is a tap; at 250 ms or 25
        // px it is not.
        boolean isLongTouch = downDiffTime > 200L;
        double xDiff = Math.abs(downX - event.getX());
        double yDiff = Math.abs(downY - event.getY());
        double delta = 20.0D;
        boolean inRect = xDiff < delta && yDiff < delta;
        inRect = inRect && event.getPointerCount() == 1;

        if (!isLongTouch && inRect) {
            if (touchListener != null) {
                touchListener.onTap(event);
            }
        }
        return !isLongTouch && inRect;
    }

    public final void scheduleLongPress(MotionEvent event) {
        // Only one timer runs at a time: repeated in-range MOVEs don't re-arm it, and none is
        // armed after a long press fired in this gesture.
        if (longPressHandler == null && longPressRunnable == null && !gestureConsumed) {
            longPressPending = true;
            longPressHandler = new Handler();
            // Copied because the framework recycles the original event after dispatch, while the
            // runnable reads it a second later.
            final MotionEvent eventCopy = MotionEvent.obtain(event);
            longPressRunnable = () -> fireLongPress(eventCopy);
            longPressHandler.postDelayed(longPressRunnable, 1000L);
        }
    }

    public final void cancelLongPress() {
        if (longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
            longPressRunnable = null;
        }
        longPressPending = false;
    }

    public final void fireLongPress(MotionEvent originalEvent) {
        // A copy with more than one pointer fires nothing, but the pending state is still cleared.
        if (longPressPending && touchListener != null && originalEvent.getPointerCount() == 1) {
            touchListener.onLongPress(originalEvent);
            gestureConsumed = true;
        }
        longPressHandler = null;
        longPressRunnable = null;
        longPressPending = false;
    }

    public boolean isLongPressPending() {
        return longPressHandler != null && longPressRunnable != null;
    }

    public boolean isLongPressFired() {
        return gestureConsumed;
    }

    public final void forwardTouchEvent(MotionEvent event) {
        if (this.touchListener != null) {
            this.touchListener.onMapTouch(event);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the callback keeps the timer from firing into a detached view.
        cancelLongPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void showAlert() {
        if (isAttachedAndLaidOut()) {
            initTouchListener();
        }
    }

    /**
     * onMapTouch receives forwarded and synthetic events, while onTap and onLongPress come only
     * from the long-press path.
     */
    public interface MapTouchListener {
        void onMapTouch(MotionEvent event);

        void onTap(MotionEvent event);

        void onLongPress(MotionEvent event);
    }

    /** The name the screens that take map touches implement. */
    public interface TouchListener extends MapTouchListener {
    }
}
