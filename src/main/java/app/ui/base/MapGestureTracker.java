package app.ui.base;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * One-finger map gestures: a double tap, and a second touch that is held and dragged. While the
 * second touch is dragged, onScale reports the finger's height on the view as the distance, so
 * dragging down grows it and dragging up shrinks it; onGestureEnd follows when it is released.
 */
public class MapGestureTracker {

    public interface MapGestureListener {
        void onGestureEnd();

        void onScale(PinchZoomDetector.PinchState state);

        void onDoubleTap();
    }

    private static final int TOUCH_SLOP = 16;

    public final PinchZoomDetector.PinchState pinchState = new PinchZoomDetector.PinchState();
    public MapGestureListener listener;
    private long lastUpTime = -1;
    private boolean secondTouch;
    private boolean scaling;
    private float startY;

    public void setListener(MapGestureListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        if (scaling && listener != null) {
            listener.onGestureEnd();
        }
        lastUpTime = -1;
        secondTouch = false;
        scaling = false;
    }

    public void handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTouch = lastUpTime >= 0 && event.getEventTime() - lastUpTime <= ViewConfiguration.getDoubleTapTimeout();
                scaling = false;
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (secondTouch && (scaling || Math.abs(event.getY() - startY) > TOUCH_SLOP)) {
                    scaling = true;
                    pinchState.setDistance(Math.max(event.getY(), 1f));
                    pinchState.setTime(event.getEventTime());
                    if (listener != null) {
                        listener.onScale(pinchState);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scaling) {
                    cancel();
                } else if (secondTouch) {
                    lastUpTime = -1;
                    secondTouch = false;
                    if (listener != null) {
                        listener.onDoubleTap();
                    }
                } else {
                    lastUpTime = event.getEventTime();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
    }
}
