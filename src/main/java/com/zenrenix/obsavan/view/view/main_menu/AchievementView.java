/*
 * Shows an achievements card whose title is set once when the layout is inflated in the
 * constructor, while the icon and both subtitles are rebuilt on every showAlert or updateView
 * call. Set the counts with setAvailable and setTotal before calling updateView, because each
 * subtitle is formatted from the field values at that moment. Each subtitle renders its count, and
 * the rest of the text after it, in bold with the comment color.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import androidx.core.content.ContextCompat;

public class AchievementView extends BaseCustomView {
    public int available;
    public int total;

    public ImageView icon;
    public TextView subtitle0View;
    public TextView subtitle1View;
    public View clickableView;

    public AchievementView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public void showAlert() { updateView(); }

    public void updateView() {
        icon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_achievement));

        subtitle0View.setText(getSubtitle0());
        subtitle1View.setText(getSubtitle1());
    }

    public View getClickableView() {
        return clickableView;
    }

    public void setAvailable(int available) {
        // Negative input is clamped to zero, so setAvailable(-3) stores 0, while setTotal stores
        // whatever it is given.
        this.available = Math.max(0, available);
    }

    public void setTotal(int total) {
        this.total = total;
    }

    private SpannableStringBuilder getSubtitle0() {
        String fullText = String.format(getContext().getString(R.string.achievements_view_subtitle_0), available);
        int color = ContextCompat.getColor(getContext(), R.color.achievements_view_comment_color);

        // The bold colored span starts at the first place the count's digits appear in the
        // formatted text and runs to the end, e.g. available 5 in "Earned 5 of them" highlights "5
        // of them"; if the template's own wording contains those digits earlier, the span starts
        // there instead.
        return TextHelper.makeBoldColoredSpan(fullText, fullText.indexOf(String.valueOf(available)), fullText.length(), color);
    }

    private SpannableStringBuilder getSubtitle1() {
        String fullText = String.format(getContext().getString(R.string.achievements_view_subtitle_1), total);
        int color = ContextCompat.getColor(getContext(), R.color.achievements_view_comment_color);

        return TextHelper.makeBoldColoredSpan(fullText, fullText.indexOf(String.valueOf(total)), fullText.length(), color);
    }

    private void initView() {
        // Passing this as the root attaches the inflated children to this view, which findViews
        // relies on to resolve the ids.
        inflate(getContext(), R.layout.layout_achievement_view, this);

        findViews();
    }

    private void findViews() {
        ((TextView) findViewById(R.id.achievements_view_title)).setText(R.string.achievements_view_title);

        icon = findViewById(R.id.achievements_view_icon);

        subtitle0View = findViewById(R.id.achievements_view_subtitle_0);
        subtitle1View = findViewById(R.id.achievements_view_subtitle_1);
        clickableView = findViewById(R.id.achievements_view_clickable);
    }
}
