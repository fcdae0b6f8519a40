/*
 * Shows a loading placeholder for crew group selection. startPlaceholders finds every leaf view
 * tagged "placeholder" under placeholders_container and starts a color pulse on its gradient
 * background. The animators are kept in placeholderDrawables so stopPlaceholders can cancel them.
 * Because each start first calls stop, repeated starts do not stack animations.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class MenuSelectCrewGroupsViewPlaceholder extends BaseCustomView
{
    /**
     * Animators that are currently running; stopPlaceholders cancels and empties them.
     */
    public final List<ValueAnimator> placeholderDrawables = new ArrayList<>();

    public MenuSelectCrewGroupsViewPlaceholder(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_placeholder_view, this, true);
    }

    @Override
    public void showAlert()
    {
    }

    public void startPlaceholders()
    {
        // Cancels and forgets any earlier animators before starting new ones.
        stopPlaceholders();

        final ViewGroup root = findViewById(R.id.placeholders_container);
        List<View> placeholders = findPlaceholders(root);

        if (!placeholders.isEmpty())
            for (View placeholder : placeholders)
            {
                // One animator per tagged view, pulsing with placeholder_color.
                ValueAnimator animator = ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(placeholder), R.color.placeholder_color);

                placeholderDrawables.add(animator);
            }
    }

    public void stopPlaceholders()
    {
        for (ValueAnimator animator : placeholderDrawables)
            if (animator != null)
                animator.cancel();

        placeholderDrawables.clear();
    }

    public final List<View> findPlaceholders(final ViewGroup root)
    {
        final List<View> result = new ArrayList<>();
        final int count = root.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View v = root.getChildAt(i);
            // Containers are searched recursively but never matched themselves; only non-group
            // views are checked for the tag, compared through its toString text.
            if (v instanceof ViewGroup)
            {
                result.addAll(findPlaceholders((ViewGroup) v));
            }
            else
            {
                if (v != null)
                {
                    Object tag = v.getTag();
                    if (tag != null && tag.toString().equals("placeholder"))
                        result.add(v);

                }
            }
        }
        return result;
    }
}
