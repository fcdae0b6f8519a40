/*
 * Draws a pill-shaped map icon: a rounded rectangle filled with one colour, with a centred white
 * label on top. The constructor sets the first colour, and setLabel later swaps text and colour
 * together and asks for a new measure and a redraw. onMeasure fixes the height at 28 dp and widens
 * the shape to fit the label, so an empty label gives a circle, because onDraw rounds the corners
 * by half the height.
 */
package icons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Map icon drawn as one solid rounded shape with an optional label; the icon views below pick its
 * colour and text. PinIconFactory renders them into bitmaps.
 */
public class LabelIconView extends View {

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label = "";

    public LabelIconView(Context context, int color) {
        super(context);
        shapePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the 12 size follow the user's font scale as well as the screen
        // density.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    protected final void setLabel(String label, int color) {
        this.label = label != null ? label : "";
        shapePaint.setColor(color);
        // requestLayout is needed because the width depends on the label; invalidate alone would
        // redraw at the old size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (28 * density);
        // The width is the label plus 8 dp on each side and is never less than the height; at
        // density 2 the height is 56 px, and an empty label gives 56 by 56.
        setMeasuredDimension(Math.max(height, (int) (textPaint.measureText(label) + 16 * density)), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, shapePaint);
        // Moving the baseline by half of descent plus ascent, where ascent is negative, centres
        // the glyphs on the middle of the shape.
        canvas.drawText(label, getWidth() / 2f, radius - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
