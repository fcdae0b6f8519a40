/*
 * Shows a caller-supplied list of ImageViews inside a container from a caller-chosen layout. The
 * expected order is setRootViewLayoutResource, inflateRootView, setImageViewDrawable, then refresh
 * or showAlert. refresh does nothing until the container exists and the list is non-empty.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class MapIconView extends BaseCustomView {
    /**
     * Stays 0 until set, and inflateRootView inflates whatever id it holds.
     */
    public int rootViewLayoutRes;
    public ViewGroup markerContainer;
    public List<ImageView> imageViews = new ArrayList<>();

    public MapIconView(Context context) {
        super(context);
    }

    public void setRootViewLayoutResource(@LayoutRes int layout) {
        rootViewLayoutRes = layout;
    }

    /**
     * Stores the given list itself; null is accepted and makes refresh do nothing.
     */
    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    @Override
    public void showAlert() { refresh(); }

    public void refresh() {
        if (markerContainer != null && imageViews != null && !imageViews.isEmpty()) {
            // Clearing first keeps repeated refreshes from duplicating markers.
            markerContainer.removeAllViews();

            for (ImageView imageView: imageViews) {
                ViewParent viewParent = imageView.getParent();

                // A view can have only one parent, and addView throws IllegalStateException for a
                // view already attached, so each image is detached first.
                if (viewParent != null) {
                    ViewGroup parentGroup = (ViewGroup) viewParent;
                    parentGroup.removeView(imageView);
                }

                markerContainer.addView(imageView);
            }
        }
    }

    /**
     * If the layout lacks marker_with_custom_view_container, markerContainer stays null and
     * refresh never adds anything.
     */
    public void inflateRootView() {
        LayoutInflater.from(getContext()).inflate(rootViewLayoutRes, this, true);
        markerContainer = findViewById(R.id.marker_with_custom_view_container);
    }
}
