/*
 * Shows an image drawn through one matrix, which pinch gestures scale and one-finger moves
 * translate. The scale listener and the touch handler share that matrix and the running zoom,
 * which each scale step keeps between 1 and maxZoom. Panning happens only once the image is zoomed
 * in and no pinch is running.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that the user zooms with two fingers (up to the maximum zoom) and pans with one.
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the product stays within 1..maxZoom: at zoom 2.5 with maxZoom
                // 3, a factor of 1.5 becomes 3/2.5 = 1.2, reaching 3; at zoom 1.2 a factor of 0.5
                // becomes 1/1.2, landing on 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
                zoom *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** Back to the unzoomed, unpanned image. */
    public void resetZoom() {
        zoom = 1f;
        imageMatrix.reset();
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && zoom > 1f) {
            imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(imageMatrix);
        }
        // Stored on every event, down included, so the first move pans from where the finger
        // landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
