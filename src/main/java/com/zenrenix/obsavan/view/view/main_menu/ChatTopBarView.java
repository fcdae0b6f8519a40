/*
 * Top bar for a chat screen, with a back button, a title, two subtitles, the driver's photo and an
 * action button. Data pushed through setCrewInfo and setDriverDrawable appears only on the next
 * updateView or showAlert, which sets the photo, phone icon, crew text and tinted back arrow.
 * Click handlers are attached only when setListener is called, and both forward to
 * ChatTopBarListener. Each child view is null-checked before use, so a layout missing any of these
 * ids does not crash.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;

public class ChatTopBarView extends BaseCustomView {
    public ImageView backButton;
    public ImageView actionButton;

    public TextView titleView;
    public TextView subtitleView;
    public TextView subtitle2View;
    public ImageView driverPhotoView;

    public CrewInfo crewInfo;
    public Drawable driverDrawable;

    public ChatTopBarListener listener;

    public ChatTopBarView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void setClickListeners() {
        // Until setListener runs, taps do nothing. The handlers read the listener field at click
        // time, so a later setListener(null) silences them.
        if (backButton != null)
            backButton.setOnClickListener(this::onBackButtonClicked);
        if (actionButton != null)
            actionButton.setOnClickListener(this::onActionButtonClicked);
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_chat_top_bar, this);

        findViews();
    }

    private void findViews() {
        backButton = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        subtitle2View = findViewById(R.id.top_bar_subtitle2_text_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionButton = findViewById(R.id.action_button);
    }

    @Override
    public void showAlert() { updateView(); }

    public void updateView() {
        updateDriverPhoto();
        updateCrewInfo();
        updateBackButton();
    }

    public final void updateBackButton() {
        if (backButton != null)
            backButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_arrow_back, R.color.top_bar_arrow_color));
    }

    public final void onBackButtonClicked(View v) {
        if (listener != null)
            listener.onBackClicked();
    }

    public void setActionImageVisible(boolean isVisible) {
        if (actionButton != null) {
            actionButton.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    public void setActionState(boolean enabled) {
        if (actionButton != null) {
            actionButton.setEnabled(enabled);
            actionButton.setFocusable(enabled);
            actionButton.setClickable(enabled);
            // Besides being disabled, the button stops taking focus and clicks and is dimmed to
            // 65% opacity.
            actionButton.setAlpha(enabled ? 1f : 0.65f);
        }
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setDriverDrawable(Drawable photo) {
        driverDrawable = photo;
    }

    public void setListener(ChatTopBarListener listener) {
        this.listener = listener;
        setClickListeners();
    }

    public final void onActionButtonClicked(View v) {
        if (listener != null)
            listener.onActionClicked();
    }

    public final void updateDriverPhoto() {
        if (driverPhotoView != null) {
            driverPhotoView.setImageDrawable(driverDrawable);
        }

        if (actionButton != null) {
            // The phone icon is reloaded and tinted white on every update, so the button's icon is
            // replaced each time.
            actionButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_phone_call, R.color.white));
        }
    }

    public final void updateCrewInfo() {
        // With no crew info, the title and subtitles keep whatever text they had before.
        if (crewInfo == null)
            return;

        if (titleView != null) {
            titleView.setText(crewInfo.getDriverNameIfExists());
        }

        if (subtitleView != null) {
            // A null mark or model formats as the text "null", which replaceAll strips wherever it
            // appears. For example, a missing mark with model "Model" gives " Model", with a
            // leading space.
            subtitleView.setText(String.format("%s %s", crewInfo.getCarMark(), crewInfo.getCarModel()).replaceAll("null", ""));
        }

        if (subtitle2View != null) {
            subtitle2View.setText(crewInfo.getCarNumber());
        }
    }

    public interface ChatTopBarListener {
        void onBackClicked();
        void onActionClicked();
    }
}
