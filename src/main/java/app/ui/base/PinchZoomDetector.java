/*
 * Turns raw touch events into pinch updates. Each two-finger move refreshes one shared PinchState
 * with the event time and the distance between fingers and hands it to the listener, and lifting a
 * finger or cancelling signals the end. The listener must be non-null, because it is called
 * without a check.
 */
package app.ui.base;

import android.graphics.Point;
import android.view.MotionEvent;

public class PinchZoomDetector {
    public final PinchListener listener;
    public final PinchState pinchState;

    public PinchZoomDetector(PinchListener listener) {
        this.listener = listener;
        this.pinchState = new PinchState();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) return false;

        final int action = event.getActionMasked();
        // Only exactly two pointers count, so a three-finger move is neither an update nor an end.
        final boolean pinch = event.getPointerCount() == 2;

        if (pinch && action == MotionEvent.ACTION_MOVE) {
            pinchState.time = event.getEventTime();

            Point point1 = new Point();
            Point point2 = new Point();

            try {
                point1.x = (int) event.getX(0);
                point1.y = (int) event.getY(0);
                point2.x = (int) event.getX(1);
                point2.y = (int) event.getY(1);

                // Coordinates are truncated to whole pixels first, so fingers at (0,0) and (3,4)
                // give a distance of 5.
                float distanceInPixels = (float) Math.sqrt(
                        Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2));
                pinchState.distance = distanceInPixels;
            } catch (IllegalArgumentException e) {
                // An invalid pointer index makes getX or getY throw, and the update is still sent
                // with distance 0.
                pinchState.distance = 0f;
            }

            // The same state object is passed every time, so a listener that keeps it will see
            // later values; copy the fields to hold them.
            listener.onPinchUpdate(pinchState);
            // Only pinch moves are reported as consumed.
            return true;
        }
        else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Fires on every lift: in a two-finger pinch, raising one finger sends POINTER_UP and
            // raising the last sends UP, so onPinchEnd runs twice.
            listener.onPinchEnd();
        }

        return false;
    }

    public interface PinchListener {
        void onPinchUpdate(PinchState state);
        void onPinchEnd();
    }

    public static class PinchState {
        public float distance;
        public long time;

        public float getDistance() {
            return distance;
        }

        public long getTime() {
            return time;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
