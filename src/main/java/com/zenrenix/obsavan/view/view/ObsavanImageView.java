/*
 * Image view that records a name for its image without changing the picture, so callers can later
 * test a received name against it ignoring case; no stored name, or a null received name, never
 * matches.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class ObsavanImageView extends AppCompatImageView {

    public String imageName;

    public ObsavanImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String imageName) {
        this.imageName = imageName;
    }

    public boolean matchesImage(String receivedImageName) {
        return this.imageName != null && imageName.equalsIgnoreCase(receivedImageName);
    }
}
