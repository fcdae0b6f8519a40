/*
 * Shows a link row with a title, an optional subtitle, an icon and a fixed arrow, inflated and
 * bound in the constructor. setClickableState switches the clickable area on or off and dims the
 * whole row when off. showAlert has nothing to refresh, since every setter writes straight to its
 * view.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

public class LinkToOtherOptionView extends BaseCustomView {

    public ImageView arrowView;
    public TextView titleView;
    public ImageView iconView;
    public TextView subtitleView;
    public View clickableView;

    //region CONSTRUCTORS

    public LinkToOtherOptionView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    //endregion

    //region METHODS

    private void initView() {
        // Attaches to this view, then binds children before the arrow icon is set on arrowView.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_option_view_view, this, true);
        bindViews();
        applyArrowIcon();
    }

    private void bindViews() {
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }

    public final void applyArrowIcon() {
        arrowView.setImageDrawable(
                BitmapUtils.getDrawable(getContext(), R.drawable.ic_attrs_more)
        );
    }

    //endregion

    //region OVERRIDDEN METHODS

    @Override
    public void showAlert() {

    }

    //endregion

    //region GETTERS AND SETTERS

    public View getClickable() {
        // Callers attach click handlers here rather than on the row itself.
        return clickableView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public void setIcon(Drawable iconDrawable) {
        iconView.setImageDrawable(iconDrawable);
    }

    public void setSubtitle(String subtitle) {
        // An empty or null subtitle hides the subtitle view so it takes no space.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        subtitleView.setText(subtitle);
    }

    public void setClickableState(boolean newState) {
        // Off dims the row to 45% opacity and makes the arrow INVISIBLE, which keeps its space so
        // the text does not shift.
        clickableView.setEnabled(newState);

        clickableView.setClickable(newState);
        if (newState) {
            setAlpha(1.0F);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            setAlpha(0.45F);
            arrowView.setVisibility(View.INVISIBLE);
        }
    }

    //endregion

}
