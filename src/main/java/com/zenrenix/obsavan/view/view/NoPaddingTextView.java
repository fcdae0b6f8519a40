/*
 * Shows text with the font's extra top and bottom space trimmed. A throwaway single-line TextView
 * at the same text size is measured, and the gap between its height and the text size becomes
 * additionalPadding. That gap is subtracted from the height in onMeasure, and the drawing is
 * shifted up by a sixth of it in onDraw.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class NoPaddingTextView extends AppCompatTextView {
    public int additionalPadding;

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.disableFontPadding();
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, giving the line's natural height. For example, size
     * 40 px and height 47 px gives 7. A zero or negative gap leaves the previous value in place.
     */
    private int getAdditionalPadding() {
        float textSize = this.getTextSize();
        TextView textView = new TextView(this.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setLines(1);
        textView.measure(0, 0);
        float additional = (float) textView.getMeasuredHeight() - textSize;
        if (additional > 0) {
            additionalPadding = (int) additional;
        }

        return additionalPadding;
    }

    private void disableFontPadding() {
        this.setIncludeFontPadding(false);
    }

    public void onDraw(Canvas canvas) {
        // Integer division, so a gap of 7 moves the text up by 1 px, and a gap under 6 doesn't
        // move it.
        canvas.translate(0, -additionalPadding / 6);
        super.onDraw(canvas);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = this.getAdditionalPadding();

        // An EXACTLY height is kept as given; any other mode is replaced by the trimmed text
        // height. For example, 94 px measured, gap 7 and padding 4 + 4 gives exactly 95.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = this.measureTextHeight(this.getText().toString(), widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height - padding + this.getPaddingTop() + this.getPaddingBottom(), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final int measureTextHeight(String text, int widthMeasureSpec) {
        float textSize = this.getTextSize();
        // A fresh TextView keeps the default font padding that this view turns off, so the result
        // still contains the gap that onMeasure subtracts.
        TextView textView = new TextView(this.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
        textView.measure(widthMeasureSpec, 0);
        return textView.getMeasuredHeight();
    }
}
