/*
 * Shows one row with an icon, a title, a subtitle, an optional value with a load spinner and a
 * trailing link icon. Taps on the inner clickable area are forwarded to a LinkClickListener. The
 * constructor looks up the child views once, and each setter writes straight into its view.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

import androidx.core.content.ContextCompat;

public class LinkToPaymentOptionView extends BaseCustomView {
    public TextView titleView;
    public TextView subtitleView;
    public ProgressBar valueProgress;
    public TextView valueView;
    public View clickableView;
    public ImageView linkIconView;
    public ImageView iconView;
    public LinkClickListener clickListener;

    public LinkToPaymentOptionView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_payment_option_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        valueView = findViewById(R.id.link_value);
        valueProgress = findViewById(R.id.link_value_load_progress);
        clickableView = findViewById(R.id.clickable);
        iconView = findViewById(R.id.link_view_icon);
        linkIconView = findViewById(R.id.link_icon);
    }

    public void setProgressVisible(boolean visible) {
        // Toggles only the spinner; callers hide or show the value itself through setValue.
        valueProgress.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A null or empty string hides the value view. The int overload below only sets text and
     * leaves visibility as it is, so a value hidden earlier stays hidden.
     */
    public void setValue(String title) {
        if (!TextUtils.isEmpty(title)) {
            valueView.setText(title);
            valueView.setVisibility(VISIBLE);
        } else {
            valueView.setVisibility(GONE);
        }
    }

    public void setSubtitle(int subtitleId) {
        subtitleView.setText(subtitleId);
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setValue(int titleId) {
        valueView.setText(titleId);
    }

    /**
     * Static, so it calls the listener captured when the tap handler was set; a null listener
     * makes the tap do nothing.
     */
    public static void notifyClick(LinkClickListener clickListener, View view) {
        if (clickListener != null) {
            clickListener.onClick();
        }
    }

    /**
     * The view has nothing to refresh; all of its content comes from the setters.
     */
    @Override
    public void showAlert() {

    }

    public void setClickListener(LinkClickListener clickListener) {
        this.clickListener = clickListener;

        // The lambda captures the argument, not the field, so a tap calls the listener from the
        // latest setClickListener call.
        clickableView.setOnClickListener((view) -> notifyClick(clickListener, view));
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * Takes a dimension resource id, not pixels; the value is truncated to int and applied to all
     * four sides.
     */
    public void setIconPadding(int padding) {
        int pad = (int) getResources().getDimension(padding);
        iconView.setPadding(pad, pad, pad, pad);
    }

    public void setLinkIcon(Drawable drawable) {
        linkIconView.setImageDrawable(drawable);
    }

    /**
     * True gives bold sans-serif in the info text color; false gives light sans-serif in the order
     * history text color.
     */
    public void setSubtitleTypeFaceBold(boolean typeFaceBold) {
        if (typeFaceBold) {
            subtitleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        } else {
            subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
    }

    public interface LinkClickListener {
        void onClick();
    }
}
