/*
 * Displays one rating item as a tinted icon and a title over a clickable area, and reports its
 * index when clicked. The setters only store values, and showAlert applies them to the inflated
 * views and attaches the click handler, so showAlert must run after the setters to take effect.
 */
package com.zenrenix.obsavan.view.view.order_finish;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import app.ui.base.BaseCustomView;

public class RatingBarItemView extends BaseCustomView {

    public ImageView iconView;
    public TextView titleView;
    public View clickArea;

    public int iconRes;
    /**
     * 0 means no colour was set; showAlert then tints the icon with the default rating colour.
     */
    public int colorId;
    public String text;
    public int index;

    public ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public RatingBarItemView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_obsavan_rating_bar_item_view, this, true);
        findViews();
    }

    private void findViews() {
        iconView = findViewById(R.id.obsavan_rating_bar_icon);
        titleView = findViewById(R.id.obsavan_rating_bar_title);
        clickArea = findViewById(R.id.obsavan_rating_bar_clickable);
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the stored index rather than the clicked view, and does nothing when no listener is
     * set.
     */
    private void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(index);
        }
    }

    @Override
    public void showAlert() {
        // The click handler is attached only here, so clicks do nothing until showAlert has run.
        if (clickArea != null) {
            clickArea.setOnClickListener(view -> onClick(view));
        }
        if (iconView != null) {
            // An iconRes of 0 hides the icon entirely instead of showing an empty image.
            if (iconRes != 0) {
                Drawable drawable;
                if (colorId != 0) {
                    drawable = BitmapUtils.getTintedDrawable(getContext(), iconRes, colorId);
                } else {
                    drawable = BitmapUtils.getTintedDrawable(getContext(), iconRes, R.color.rating_smiles_default_color);
                }
                iconView.setImageDrawable(drawable);
                iconView.setVisibility(VISIBLE);
            } else {
                iconView.setVisibility(GONE);
            }
        }
        if (titleView != null) {
            // A null or empty title hides the text view so it takes no space.
            if (text != null && !text.isEmpty()) {
                titleView.setText(text);
                titleView.setVisibility(VISIBLE);
            } else {
                titleView.setVisibility(GONE);
            }
        }
    }

}
