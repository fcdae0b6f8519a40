/*
 * Builds a switch row with a title and an optional description. Taps anywhere on the row are
 * forwarded to the switch. The description's text decides both whether it is shown and whether the
 * switch is pinned to the row's bottom. Attributes are read in the constructor before the layout
 * is inflated, and a small height is passed to ViewAnimations.setHeight for this view. Check
 * changes reach callers through CheckboxListener, attached with setSwitchListener.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

public class ObsavanCheckbox extends BaseCustomView {
    public ConstraintLayout rootView;
    public SwitchCompat switchView;
    public TextView titleView;
    public TextView descView;

    public ObsavanCheckbox(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_obsavan_checkbox, this, true);
        rootView = root.findViewById(R.id.root_view);
        switchView = root.findViewById(R.id.obsavan_checkbox_switch);
        titleView = root.findViewById(R.id.obsavan_checkbox_title);
        descView = root.findViewById(R.id.obsavan_checkbox_desc);

        // Routes taps anywhere on the row to the switch, so the row and the switch toggle as one
        // control.
        setOnClickListener(this::onRootClick);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObsavanCheckbox);
        int smallHeightPx = (int) a.getDimension(R.styleable.ObsavanCheckbox_smallHeight, 0);
        a.recycle();
        // A zero or missing smallHeight leaves the height untouched.
        if (smallHeightPx > 0) {
            ViewAnimations.setHeight(this, smallHeightPx);
        }
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {}

    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean isChecked) {
        switchView.setChecked(isChecked);
    }

    public void setTitleStyleBold(boolean isBold) {
        titleView.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setDescText(String desc) {
        descView.setText(desc);
        // A null description counts as empty, so the row collapses to just the title and switch.
        updateDescVisibility(desc == null || desc.isEmpty());
    }

    public void setTitleText(int title) {
        titleView.setText(title);
    }

    public void setDescText(int resId) {
        descView.setText(resId);
        // The text is read again from resources only to test whether it is empty.
        String desc = getContext().getResources().getString(resId);
        updateDescVisibility(desc.isEmpty());
    }

    /**
     * Only the switch itself is disabled; row taps stop because the row becomes neither clickable
     * nor focusable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        switchView.setEnabled(enabled);
        setClickable(enabled);
        setFocusable(enabled);
    }

    public final void onRootClick(View view) {
        switchView.performClick();
    }

    public final void hideDesc() {
        descView.setVisibility(GONE);
    }

    public final void showDesc() {
        descView.setVisibility(VISIBLE);
    }

    /**
     * Works on a copy of the row's constraints. An empty description pins the switch's bottom to
     * the row's bottom; otherwise that link is cleared. The set is then applied and a layout
     * requested. The visibility change is posted to the description's queue, so it lands after
     * this call returns, while the constraint change is immediate.
     */
    public final void updateDescVisibility(boolean isDescEmpty) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootView);

        if (isDescEmpty) {
            descView.post(this::hideDesc);
            constraintSet.connect(R.id.obsavan_checkbox_switch, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM);
        } else {
            descView.post(this::showDesc);
            constraintSet.clear(R.id.obsavan_checkbox_switch, ConstraintSet.BOTTOM);
        }

        constraintSet.applyTo(rootView);
        requestLayout();
    }

    /**
     * Replaces any earlier listener on the switch. It fires for row taps and also for setChecked
     * calls that change the state.
     */
    public void setSwitchListener(CheckboxListener listener) {
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            dispatchChecked(listener, buttonView, isChecked);
        });
    }

    public static void dispatchChecked(CheckboxListener listener, CompoundButton buttonView, boolean isChecked) {
        // With a null listener, check changes pass silently.
        if (listener != null) {
            listener.onCheckedChanged(isChecked);
        }
    }

    public interface CheckboxListener {
        void onCheckedChanged(boolean isChecked);
    }
}
