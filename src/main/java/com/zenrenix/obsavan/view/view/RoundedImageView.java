/*
 * Image view that clips its picture to a rounded rectangle or an oval and draws the drawable
 * itself, without calling the superclass onDraw. Each draw rebuilds the clip path from the current
 * size, then places the image by scale type, using its own matrix for centre crop and centre
 * inside. If the attributes give neither a radius nor the oval flag, it falls back to an oval.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.zenrenix.obsavan.R;

public class RoundedImageView extends AppCompatImageView {

    /**
     * Path, rect and matrix are reused on every draw and reset before each use.
     */
    public final Path path = new Path();


    public final RectF rect = new RectF();

    public final Matrix matrix = new Matrix();

    public boolean oval = false;

    public float cornerRadius = 0;

    public RoundedImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        applyCenterCropScaleType();
        loadAttributes(context, attrs);
    }

    private void applyCenterCropScaleType() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * CENTER draws the image at its intrinsic size in the middle; for example, a 50x50 image in a
     * 200x100 view gets bounds 75,25 to 125,75. Any scale type not handled here stretches the
     * drawable over the whole view.
     */
    public final void drawImage(Canvas canvas, Drawable drawable) {
        ScaleType scaleType = getScaleType();

        if (scaleType == ScaleType.CENTER) {
            int dx = (getWidth() - drawable.getIntrinsicWidth()) / 2;
            int dy = (getHeight() - drawable.getIntrinsicHeight()) / 2;
            drawable.setBounds(dx, dy, dx + drawable.getIntrinsicWidth(), dy + drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else if (scaleType == ScaleType.CENTER_CROP || scaleType == ScaleType.CENTER_INSIDE) {
            updateMatrix(drawable);
            canvas.concat(matrix);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }
    }

    public final void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
            try {
                cornerRadius = typedArray.getDimension(R.styleable.RoundedImageView_cornerRadius, 0);
                oval = typedArray.getBoolean(R.styleable.RoundedImageView_oval, false);
            } finally {
                typedArray.recycle();
            }
        }
        // With neither attribute set, the view clips to an oval.
        if (cornerRadius == 0 && !oval) oval = true;

    }


    public final void updatePath() {
        path.reset();
        rect.set(0, 0, getWidth(), getHeight());
        if (oval) {
            path.addOval(rect, Path.Direction.CW);
        } else {
            // Reached only with a radius of 0 after setOval(false). The fallback is half the
            // shorter side, for example 50 in a 200x100 view, which gives a pill shape.
            float radius = cornerRadius > 0 ? cornerRadius : Math.min(getWidth(), getHeight()) / 2f;
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
    }

    /**
     * For a 400x400 image in a 200x100 view, centre crop takes scale max(0.5, 0.25) = 0.5 and
     * shifts by 0, -50; centre inside takes 0.25 and shifts by 50, 0. A drawable without an
     * intrinsic size leaves the matrix as identity.
     */
    public final void updateMatrix(Drawable drawable) {
        matrix.reset();

        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float vw = getWidth();
        float vh = getHeight();

        if (dw <= 0 || dh <= 0) return;

        float scale = (getScaleType() == ScaleType.CENTER_CROP)
                ? Math.max(vw / dw, vh / dh)
                : Math.min(vw / dw, vh / dh);

        float dx = (vw - dw * scale) * 0.5f;
        float dy = (vh - dh * scale) * 0.5f;

        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // Restoring to the saved count drops both the clip and the matrix added in drawImage, so
        // later drawing is unaffected.
        int saved = canvas.save();
        try {
            updatePath();
            canvas.clipPath(path);
            drawImage(canvas, drawable);
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }

    /**
     * Setting a radius turns oval off, and setOval(true) zeros the radius, so the last call
     * decides the shape.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        this.oval = false;
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        if (oval) cornerRadius = 0;
        invalidate();
    }
}
