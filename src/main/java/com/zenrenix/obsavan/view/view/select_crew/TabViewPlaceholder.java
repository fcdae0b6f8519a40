/*
 * Placeholder that mimics a three-tab bar. Each of its three labels gets its own colour pulse when
 * startAnimations is called. The animators are kept in one list so that stopAnimations, which
 * detaching from the window also triggers, can cancel all of them together. Restarting clears the
 * old pulses first.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class TabViewPlaceholder extends BaseCustomView
{
    /**
     * Created in the constructor before init. It holds at most three animators, because each start
     * clears the list first.
     */
    public final List<ValueAnimator> animators;
    public TextView firstLabel;
    public TextView secondLabel;
    public TextView thirdLabel;

    public TabViewPlaceholder(@NonNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        animators = new ArrayList<>();
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_view_placeholder, this, true);
        findViews();
    }

    private void findViews()
    {
        firstLabel = findViewById(R.id.tab00);
        secondLabel = findViewById(R.id.tab01);
        thirdLabel = findViewById(R.id.tab02);
    }

    @Override
    public void showAlert()
    {

    }

    public void startAnimations()
    {
        // Without this, a second start would leave the first three pulses running and grow the
        // list to six.
        stopAnimations();
        animators.add(ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(firstLabel), R.color.placeholder_color));
        animators.add(ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(secondLabel), R.color.placeholder_color));
        animators.add(ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(thirdLabel), R.color.placeholder_color));
    }

    @Override
    public void onDetachedFromWindow()
    {
        stopAnimations();
        super.onDetachedFromWindow();
    }

    public void stopAnimations()
    {
        if (!ArrayUtils.isNullOrEmpty(animators))
        {
            for (final ValueAnimator animator : animators )
            {
                // Entries are stored exactly as startColorPulse returned them, so a null entry is
                // skipped rather than cancelled.
                if (animator != null)
                {
                    animator.cancel();
                }
            }
        }
        // The list is cleared even when it was empty, leaving it ready for the next start.
        animators.clear();
    }
}
