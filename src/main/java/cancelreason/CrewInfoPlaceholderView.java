/*
 * Shows a layout with a status line and an indicator whose gradient backgrounds pulse in a colour
 * animation. startAnimations starts one pulse per view and records the animators in a shared list.
 * stopAnimations cancels and forgets them, and it also runs when the view is detached from its
 * window.
 */
package cancelreason;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

public class CrewInfoPlaceholderView extends BaseCustomView {

    /**
     * Holds the animators started by startAnimations so they can be cancelled together; it is
     * emptied after each cancel pass.
     */
    public final List<ValueAnimator> animators = new ArrayList<>();

    public TextView status;
    public TextView indicator;

    public CrewInfoPlaceholderView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_crew_info_placeholder_view, this, true);
        findViews();
    }

    private void findViews() {
        status = findViewById(R.id.status);
        indicator = findViewById(R.id.indicator);
    }

    @Override
    public void showAlert() {

    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling before super stops the pulses from going on driving the backgrounds of a view
        // that is no longer attached.
        stopAnimations();
        super.onDetachedFromWindow();
    }

    public void stopAnimations() {
        if (!ArrayUtils.isNullOrEmpty(animators)) {
            for (ValueAnimator animator : animators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
        }

        // Runs even when nothing was cancelled, so the list always ends up empty.
        animators.clear();
    }

    public void startAnimations() {
        // Stopping first means repeated calls do not leave earlier pulses running or keep growing
        // the list.
        stopAnimations();

        {
            GradientDrawable background = ViewAnimations.getGradientBackground(status);
            ValueAnimator animator = ViewAnimations.startColorPulse(getContext(), background, R.color.placeholder_color);
            animators.add(animator);
        }

        {
            GradientDrawable background = ViewAnimations.getGradientBackground(indicator);
            ValueAnimator animator = ViewAnimations.startColorPulse(getContext(), background, R.color.placeholder_color);
            animators.add(animator);
        }
    }
}
