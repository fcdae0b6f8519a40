/*
 * Two-line skeleton placeholder that pulses both lines with the placeholder color. Animations
 * start when the view is built and again each time it is attached to a window, and they stop when
 * it is detached. The animators list carries the running set between these calls.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class DoubleLineViewPlaceholder extends BaseCustomView {

    //region ============ Views ============

    public TextView firstLine;
    public TextView secondLine;

    //endregion

    public List<ValueAnimator> animators = new ArrayList<>();

    //region ============ Constructors ============

    public DoubleLineViewPlaceholder(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    //endregion

    //region ============ Methods ============

    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);

        bindViews();
        startAnimations();
    }

    private void bindViews() {
        firstLine = (TextView) findViewById(R.id.ph_line_0);
        secondLine = (TextView) findViewById(R.id.ph_line_1);
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {

    }

    public void startAnimations() {
        // Both construction and onAttachedToWindow call this method, so cancelling first is
        // needed. Without it, the first attach would add a second pair of animators on the same
        // backgrounds while the first pair kept running.
        cancelAnimations();

        ValueAnimator a1 = ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(firstLine), R.color.placeholder_color);
        if (a1 != null) {
            animators.add(a1);
        }
        ValueAnimator a2 = ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(secondLine), R.color.placeholder_color);
        if (a2 != null) {
            animators.add(a2);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarting on attach pairs with the cancel on detach, so a view that is removed and
        // added again resumes pulsing.
        startAnimations();
    }

    @Override
    public void onDetachedFromWindow() {
        cancelAnimations();
        super.onDetachedFromWindow();
    }

    public void cancelAnimations() {
        if (animators != null) {
            for (ValueAnimator a : animators) {
                if (a != null) {
                    a.cancel();
                }
            }
            // Clear after cancelling so the next start begins from an empty list.
            animators.clear();
        }
    }

    //endregion
}
