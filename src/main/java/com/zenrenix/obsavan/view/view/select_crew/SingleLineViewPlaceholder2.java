/*
 * A placeholder line like the self-starting variant, but its colour pulse starts only when a
 * caller invokes startAnimation. The pulse is cancelled by stopAnimation or when the view is
 * detached from its window. The animator field tracks the single running pulse.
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

public class SingleLineViewPlaceholder2 extends BaseCustomView
{
    public TextView label;
    public ValueAnimator animator;


    public SingleLineViewPlaceholder2(@NonNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder2, this, true);
        findViews();
    }

    private void findViews()
    {
        label = findViewById(R.id.ph_line);
    }

    @Override
    public void showAlert()
    {

    }

    public void startAnimation()
    {
        // Stops any running pulse first, so repeated calls leave exactly one animator running.
        stopAnimation();
        animator = ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(label), R.color.placeholder_color);
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Detaching cancels the pulse even if the caller never called stopAnimation.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void stopAnimation()
    {
        if (animator != null)
        {
            animator.cancel();
        }
        // Nulling the field makes a repeated stop a no-op and lets a later start begin fresh.
        animator = null;
    }

}
