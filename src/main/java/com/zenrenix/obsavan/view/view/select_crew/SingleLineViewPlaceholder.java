/*
 * Shows a placeholder line whose label background pulses in colour from the moment the view is
 * constructed. Detaching the view from its window cancels the pulse. The animator field holds the
 * one running pulse, so starting and stopping cannot stack.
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

public class SingleLineViewPlaceholder extends BaseCustomView
{
    public TextView label;
    public ValueAnimator animator;


    public SingleLineViewPlaceholder(@NonNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder, this, true);
        findViews();
        startAnimation();
    }

    private void findViews()
    {
        label = findViewById(R.id.ph_line);
    }

    private void startAnimation()
    {
        // Cancels any earlier pulse first, so no animator keeps running without being tracked.
        stopAnimation();
        animator = ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(label), R.color.placeholder_color);
    }

    private void stopAnimation()
    {
        if (animator != null)
        {
            animator.cancel();
        }
        // Cleared after cancelling, so a second stop does nothing.
        animator = null;
    }

    @Override
    public void showAlert()
    {

    }

    @Override
    public void onDetachedFromWindow()
    {
        // The pulse is cancelled before the base class detaches, so no animator outlives the view.
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
