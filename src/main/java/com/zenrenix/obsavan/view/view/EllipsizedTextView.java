/*
 * Truncates the full text to the current max line count and appends "..." when it overflows,
 * notifying listeners when the truncated state flips. onTextChanged and setMaxLines store the
 * untruncated text and raise pendingEllipsize. The next onDraw then runs ellipsizeText before
 * drawing, so truncation uses the laid-out width. The settingText flag keeps the view's own
 * setText call from being taken as new full text.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.widget.AppCompatTextView;

public class EllipsizedTextView extends AppCompatTextView
{
    public interface EllipsizeListener
    {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    public final List<EllipsizeListener> listeners = new ArrayList<>();
    public boolean ellipsized;
    /**
     * -1 means no limit, in which case ellipsizeText leaves the text whole.
     */
    public int maxLines = -1;
    public float lineSpacingMultiplier = 1.0F;
    public float lineSpacingExtra = 0.0F;
    public boolean settingText;
    public String fullText;
    public boolean pendingEllipsize;

    public EllipsizedTextView(Context context)
    {
        super(context);
    }

    /**
     * The superclass reports Integer.MAX_VALUE when no limit is set, so the field stays -1 in that
     * case.
     */
    public EllipsizedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if(super.getMaxLines() != Integer.MAX_VALUE)
            maxLines = super.getMaxLines();
    }

    public int getMaxLines()
    {
        return maxLines;
    }

    public void onDraw(Canvas canvas)
    {
        if(pendingEllipsize)
        {
            // The superclass call is used because this class's own setEllipsize ignores every
            // argument.
            super.setEllipsize(null);
            ellipsizeText();
        }
        super.onDraw(canvas);
    }

    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Skipped while ellipsizeText is writing the shortened text, so fullText keeps the
        // original and no new pass is scheduled.
        if(!settingText)
        {
            fullText = text.toString();
            pendingEllipsize = true;
        }
    }

    /**
     * Ignores all callers, so the built-in truncation stays off and only ellipsizeText shortens
     * the text.
     */
    public void setEllipsize(TextUtils.TruncateAt truncateAt)
    {
    }

    public void setLineSpacing(float add, float mult)
    {
        lineSpacingExtra = add;
        lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    public void setMaxLines(int maxLines)
    {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        pendingEllipsize = true;
    }

    public final Layout createLayout(String text)
    {
        // Laid out at the content width with the same spacing values as the view, so line counts
        // match what the view will draw.
        return new StaticLayout(text, getPaint(), (getWidth() - getPaddingLeft()) - getPaddingRight(), android.text.Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
    }

    public final void ellipsizeText()
    {
        boolean changed = false;
        int maxLines = getMaxLines();
        String text = fullText;
        if(maxLines != -1)
        {
            Layout layout = createLayout(text);
            if(layout.getLineCount() > maxLines)
            {
                // Cuts at the end of the last allowed line, e.g. maxLines 2 takes text up to
                // getLineEnd(1). Then whole words are dropped from the end until the text plus
                // "..." fits, or no space is left to cut at.
                text = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                do
                {
                    Layout l = createLayout(text + "...");
                    if(l.getLineCount() <= maxLines)
                        break;
                    int lastSpace = text.lastIndexOf(' ');
                    if(lastSpace == -1)
                        break;
                    text = text.substring(0, lastSpace);
                } while(true);
                text = text + "...";
                changed = true;
            }
        }

        // Only calls setText when the result differs from what is shown, avoiding a needless text
        // change.
        if(!text.equals(getText().toString()))
        {
            settingText = true;
            try
            {
                setText(text);
            }
            finally
            {
                settingText = false;
            }
        }

        pendingEllipsize = false;
        // Listeners hear only transitions, not every pass.
        if(changed != ellipsized)
        {
            ellipsized = changed;
            Iterator<EllipsizeListener> iterator = listeners.iterator();
            while(iterator.hasNext())
            {
                iterator.next().ellipsizeStateChanged(changed);
            }
        }
    }
}
