package app.ui.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells the vertical direction of a drag from the touch events fed to it. Once a move passes the
 * touch slop, onSwipe gets UP or DOWN when the vertical part dominates, NOT_DETECTED otherwise.
 */
public abstract class SwipeDetector {

    public enum SwipeDirection {
        UP,
        DOWN,
        NOT_DETECTED
    }

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean tracking;

    public SwipeDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onSwipe(SwipeDirection direction);

    public void onTouchEvent(MotionEvent event) {
        if (event == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                tracking = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    // A move without a down (the down went elsewhere) starts the measure here.
                    startX = event.getRawX();
                    startY = event.getRawY();
                    tracking = true;
                    break;
                }
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) break;
                tracking = false;
                if (Math.abs(dy) > Math.abs(dx)) {
                    onSwipe(dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN);
                } else {
                    onSwipe(SwipeDirection.NOT_DETECTED);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
    }
}
