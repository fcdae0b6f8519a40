/*
 * Video view that records the video's pixel size and, when both sides are known, shrinks one
 * measured side so the view keeps the video's shape.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ObsavanVideoView extends VideoView {

    public int videoWidth;
    public int videoHeight;

    public ObsavanVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    // Fits the measured size to the video's aspect ratio.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        // Compares by cross-multiplying: for a 1920x1080 video offered 1080x1920, 1920*1920
        // exceeds 1080*1080, so height becomes 1080*1080/1920 = 607 after integer division.
        // Unknown sizes keep the default sizes.
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }

        setMeasuredDimension(width, height);
    }
}
