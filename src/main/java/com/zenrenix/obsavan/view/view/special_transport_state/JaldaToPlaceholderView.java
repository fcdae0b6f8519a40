/*
 * Mirrors the bottom bar's buttons as placeholders. showAlert picks which of the three placeholder
 * groups are visible for displayType, using the same crew check as the bottom bar.
 * startPlaceholderAnimation starts a colour pulse on the icon and the label of each group it
 * covers. Every started animator is kept in animators so that stopPlaceholderAnimation can cancel
 * them all; a new start stops the previous set first, and detaching from the window stops them
 * too.
 */
package com.zenrenix.obsavan.view.view.special_transport_state;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class JaldaToPlaceholderView extends BaseCustomView {
    public JaldaToBottomView.DisplayType displayType;
    public ConstraintLayout cancelPlaceholder;
    public ConstraintLayout driverCallPlaceholder;
    public ConstraintLayout historyPlaceholder;
    /**
     * Animators started by startPlaceholderAnimation; every stop empties it.
     */
    public final List<ValueAnimator> animators = new ArrayList<>();

    public JaldaToPlaceholderView(Context context) {
        super(context);

        initView();
    }

    /**
     * Returns null when the group is missing, and findViewById also gives null when the child id
     * is absent.
     */
    private ImageView findImageView(ViewGroup viewGroup) {
        if (viewGroup != null) {
            return viewGroup.findViewById(R.id.order_button_image);
        }

        return null;
    }

    private TextView findTextView(ViewGroup viewGroup) {
        if (viewGroup != null) {
            return viewGroup.findViewById(R.id.button_text);
        }

        return null;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_sp_transport_bottom_view_placeholder, this, true);

        findViews();
    }

    private void findViews() {
        cancelPlaceholder = findViewById(R.id.order_cancel_button_placeholder);
        driverCallPlaceholder = findViewById(R.id.driver_call_button_placeholder);
        historyPlaceholder = findViewById(R.id.back_history_button_placeholder);
    }

    /**
     * History mode hides the other two placeholders with GONE, so they take no space.
     */
    private void showHistoryPlaceholder() {
        historyPlaceholder.setVisibility(VISIBLE);
        driverCallPlaceholder.setVisibility(GONE);
        cancelPlaceholder.setVisibility(GONE);
    }

    private void showOrderPlaceholder() {
        cancelPlaceholder.setVisibility(VISIBLE);

        boolean haveSomeInfoAboutCrew = BundlesStatusActivity.CrewCallHelper.canCallCrew()
                || BundlesStatusActivity.CrewCallHelper.hasDriverPhone();

        if (haveSomeInfoAboutCrew) {
            driverCallPlaceholder.setVisibility(VISIBLE);
        } else {
            driverCallPlaceholder.setVisibility(GONE);
        }

        historyPlaceholder.setVisibility(GONE);
    }

    /**
     * Only ORDER and HISTORY change visibility; ATTRS and null leave the placeholders as they are.
     */
    @Override
    public void showAlert() {
        if (displayType == JaldaToBottomView.DisplayType.ORDER) {
            showOrderPlaceholder();
        } else if (displayType == JaldaToBottomView.DisplayType.HISTORY) {
            showHistoryPlaceholder();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling on detach stops the pulses from running on a view that is no longer shown.
        stopPlaceholderAnimation();

        super.onDetachedFromWindow();
    }

    public void startPlaceholderAnimation() {
        // Stopping first cancels and forgets the previous animators, so repeated calls never leave
        // two pulses running on the same view.
        stopPlaceholderAnimation();

        boolean showBackHistoryButtonPlaceholder = displayType == JaldaToBottomView.DisplayType.HISTORY;

        if (showBackHistoryButtonPlaceholder) {
            animators.add(ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientDrawable(findImageView(historyPlaceholder)), R.color.placeholder_color));

            animators.add(ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientBackground(findTextView(historyPlaceholder)), R.color.placeholder_color));
        } else {

            // Any type other than HISTORY, null included, animates the order layout: two animators
            // for cancel, plus two for the call placeholder when crew info exists, so two or four
            // in all.
            boolean haveSomeInfoAboutCrew = BundlesStatusActivity.CrewCallHelper.canCallCrew()
                    || BundlesStatusActivity.CrewCallHelper.hasDriverPhone();

            if (haveSomeInfoAboutCrew) {
                animators.add(ViewAnimations.startColorPulse(getContext(),
                        ViewAnimations.getGradientDrawable(findImageView(driverCallPlaceholder)), R.color.placeholder_color));

                animators.add(ViewAnimations.startColorPulse(getContext(),
                        ViewAnimations.getGradientBackground(findTextView(driverCallPlaceholder)), R.color.placeholder_color));
            }

            animators.add(ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientDrawable(findImageView(cancelPlaceholder)), R.color.placeholder_color));

            animators.add(ViewAnimations.startColorPulse(getContext(),
                    ViewAnimations.getGradientBackground(findTextView(cancelPlaceholder)), R.color.placeholder_color));
        }
    }

    public void stopPlaceholderAnimation() {
        // Null entries are skipped, and the list is cleared even when it is already empty, so the
        // next start begins from nothing.
        if (!ArrayUtils.isNullOrEmpty(animators)) {
            for (ValueAnimator animator : animators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
        }

        animators.clear();
    }

    public void setDisplayType(JaldaToBottomView.DisplayType displayType) {
        this.displayType = displayType;
    }
}
