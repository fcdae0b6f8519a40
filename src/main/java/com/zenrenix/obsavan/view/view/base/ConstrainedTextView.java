/*
 * Shows a string as given, or, when it is longer than 15 characters, as its first 15 characters
 * followed by "...".
 */
package com.zenrenix.obsavan.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import widget.BaseTextView;

public class ConstrainedTextView extends BaseTextView {

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitedText(String orderInfo){
        // A string of exactly 15 characters is shown unchanged.
        if(orderInfo.length() > 15)
            setText(String.format("%1$s...", orderInfo.substring(0, 15)));
        else
            setText(orderInfo);
    }
}
