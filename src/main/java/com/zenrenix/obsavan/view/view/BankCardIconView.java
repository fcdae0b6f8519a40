/*
 * Inflates a card layout into this view and exposes its two image views, so callers can set the
 * card picture and adjust the card icon's bottom margin; setting a picture also loads the star
 * drawable.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import app.ui.base.BaseCustomView;

public class BankCardIconView extends BaseCustomView {

    public ImageView cardIconView;
    public ImageView starIconView;

    public BankCardIconView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bank_card_icon, this, true);
        cardIconView = findViewById(R.id.card_icon);
        starIconView = findViewById(R.id.star_icon);
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {}

    /**
     * The card icon's layout params must be MarginLayoutParams or the cast throws. The margin is 1
     * pixel, and setLayoutParams with requestLayout makes the new margin take effect.
     */
    public void adjustIconMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardIconView.getLayoutParams();
        if (params != null) {
            params.bottomMargin = 1;
            cardIconView.setLayoutParams(params);
            cardIconView.requestLayout();
        }
    }

    public void setIcon(int drawable) {
        cardIconView.setImageResource(drawable);
        starIconView.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_card_star));
    }
}
