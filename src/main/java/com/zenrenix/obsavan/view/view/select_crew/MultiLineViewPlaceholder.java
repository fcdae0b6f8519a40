/*
 * Two-line skeleton placeholder whose lines can be switched between a two-line and a one-line
 * look. Unlike DoubleLineViewPlaceholder, it starts no animations by itself: startAnimations must
 * be called explicitly, and the animators are cancelled on detach.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class MultiLineViewPlaceholder extends BaseCustomView {

    //region ============ Views ============

    public TextView firstLine;
    public TextView secondLine;

    //endregion

    public final List<ValueAnimator> animators = new ArrayList<>();

    //region ============ Constructors ============

    public MultiLineViewPlaceholder(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    //endregion

    //region ============ Methods ============

    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder2, this, true);

        bindViews();
    }

    private void bindViews() {
        firstLine = (TextView) findViewById(R.id.ph_line_0);
        secondLine = (TextView) findViewById(R.id.ph_line_1);
    }

    @Override
    public void showAlert() { refreshView(); }

    public void refreshView() {

    }

    public void hideViews() {
        // Hides both lines. setDoubleLineMode(true) makes both visible again, while false brings
        // back only the second line.
        firstLine.setVisibility(GONE);
        secondLine.setVisibility(GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        cancelAnimations();
        super.onDetachedFromWindow();
    }

    public void startAnimations() {
        cancelAnimations();
        // Return values are added without a null check, so the list may hold nulls;
        // cancelAnimations skips them.
        animators.add(ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(firstLine), R.color.placeholder_color));
        animators.add(ViewAnimations.startColorPulse(getContext(), ViewAnimations.getGradientBackground(secondLine), R.color.placeholder_color));
    }

    public void cancelAnimations() {
        if (!ArrayUtils.isNullOrEmpty(animators)) {
            for (ValueAnimator a : animators) {
                if (a != null) {
                    a.cancel();
                }
            }
        }
        // The list is final, so it is emptied in place. This runs even when the list is already
        // empty.
        animators.clear();
    }

    /**
     * Метод для переключения режима отображения заглушки в двух элементной или одно элементной структуре
     *
     * @param isDoubleLineMode = true - двухэлементная структура
     *                         = false - одно элементная структура
     */
    public void setDoubleLineMode(boolean isDoubleLineMode) {

        // In one-line mode the first line is the one hidden; the second line stays visible in both
        // modes.
        if (isDoubleLineMode) {
            firstLine.setVisibility(View.VISIBLE);
            secondLine.setVisibility(View.VISIBLE);
        } else {
            firstLine.setVisibility(View.GONE);
            secondLine.setVisibility(View.VISIBLE);
        }
    }

    //endregion
}
