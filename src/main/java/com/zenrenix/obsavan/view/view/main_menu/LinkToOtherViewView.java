/*
 * Shows a title and subtitle link whose text, padding and subtitle visibility are applied in
 * showAlert rather than in their setters. setTextResource and setDisplayMode only store values.
 * showAlert then loads the title with any ellipsis character removed and pads the root row for the
 * display mode. It also hides the subtitle when it is empty. Text color, arrow color and bold
 * title are applied at once.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import androidx.core.content.ContextCompat;

public class LinkToOtherViewView extends BaseCustomView {

    //region INNER CLASSES

    public enum DisplayMode {
        REQUIREMENT,
        ORDER_FINISH
    }

    //endregion

    //region FIELDS

    public TextView titleView;
    public TextView subtitleView;

    /**
     * 0 means unset; showAlert then leaves the title text as it is.
     */
    public int textResource;
    /**
     * Null leaves the layout's own padding; any value other than REQUIREMENT gets the order finish
     * padding.
     */
    public DisplayMode displayMode;

    //endregion

    //region CONSTRUCTORS

    public LinkToOtherViewView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LinkToOtherViewView(Context context) {
        super(context);
        initView();
    }

    //endregion

    //region PRIVATE METHODS

    private void initView() {
        // Title and subtitle are bound here because setters write to them directly.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
    }

    private void applyTextResource() {
        if (textResource != 0) {
            String text = getResources().getString(textResource);

            // Example: a resource reading "More…" is shown as "More".
            if (text.contains("…")) {
                text = text.replace("…", "");
            }
            titleView.setText(text);
        }
    }

    private void applyLayoutForMode() {
        View view = findViewById(R.id.link_root);

        if (displayMode == DisplayMode.REQUIREMENT) {
            setLayoutToRequirement(view);
        } else {
            setLayoutToOrderFinish(view);
        }

        // Padding changes need a new layout pass to take effect.
        view.requestLayout();
    }

    private void setLayoutToOrderFinish(View view) {
        // Only the horizontal padding is set; the vertical padding is forced to 0.
        int padding = (int) getResources().getDimension(R.dimen.medium_margin);

        view.setPadding(padding, 0,
                padding, 0);
    }

    private void setLayoutToRequirement(View view) {
        int padding = (int) getResources().getDimension(R.dimen.small_margin);

        view.setPadding(padding, 0,
                padding, 0);
    }

    //endregion

    //region OVERRIDDEN METHODS

    @Override
    public void showAlert() {
        applyTextResource();

        if (displayMode != null) {
            applyLayoutForMode();
        }

        // Runs last so a subtitle set before showAlert is counted.
        updateSubtitleVisibility();
    }

    //endregion

    //region GETTERS AND SETTERS


    public View getClickable() {
        // Looked up on each call rather than stored in a field.
        return findViewById(R.id.clickable);
    }

    public void setTextResource(int textResource) {
        this.textResource = textResource;
    }

    public void setTextColor(int colorRes) {
        // Takes a color resource id, not a color value, and applies the same color to both texts.
        titleView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setArrowColor(int colorRes) {
        ((ImageView) findViewById(R.id.link_icon)).setImageDrawable(
                BitmapUtils.getColoredDrawable(getContext(), R.drawable.ic_attrs_more, colorRes));
    }

    public void setSubtitle(String subtitle) {
        // Visibility is not updated here; call showAlert or updateSubtitleVisibility afterwards.
        subtitleView.setText(subtitle);
    }

    public void setSubtitleResource(int resource) {
        subtitleView.setText(resource);
    }

    public final void updateSubtitleVisibility() {
        final CharSequence text = subtitleView.getText();

        // A null or empty subtitle is GONE so it takes no space.
        final int visibility = text == null || text.toString().isEmpty()
                ? GONE
                : VISIBLE;

        subtitleView.setVisibility(visibility);
    }

    public void makeTitleBold() {
        // A null typeface keeps the default family and only applies the bold style.
        this.titleView.setTypeface(null, Typeface.BOLD);
    }

    //endregion
}
