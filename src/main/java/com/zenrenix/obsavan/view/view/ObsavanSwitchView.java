/*
 * Custom switch whose look and behaviour come from one of four states that combine checked and
 * enabled. A tap toggles it by animating the thumb. Drags are handed to ObsavanSwitchAnimator,
 * which reports the end of a drag through DragFinishListener. Both paths settle the state, redraw
 * with refreshView and then tell the CheckedChangeListener. canToggle blocks a new tap toggle
 * while an animation or drag is in progress.
 */
package com.zenrenix.obsavan.view.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.animation_utils.ObsavanSwitchAnimator;

import app.ui.base.BaseCustomView;

import androidx.core.content.ContextCompat;

public class ObsavanSwitchView extends BaseCustomView {

    @Keep
    public interface CheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    @Keep
    public interface DragFinishListener {
        void onFinishToChecked();
        void onFinishToUnchecked();
        void onStartDrag();
    }

    @Keep
    public enum State {
        CHECKED_ENABLED,
        CHECKED_DISABLED,
        UNCHECKED_ENABLED,
        UNCHECKED_DISABLED
    }

    public ObsavanSwitchAnimator animator;
    public View track;
    public View thumb;
    public View touchable;

    /**
     * Checked and enabled live only in this value. setChecked keeps the enabled half and
     * setEnabled keeps the checked half; for example, CHECKED_DISABLED followed by
     * setChecked(false) becomes UNCHECKED_DISABLED.
     */
    public State state = State.UNCHECKED_ENABLED;
    public boolean canToggle = true;

    public CheckedChangeListener checkedChangeListener;
    /**
     * Copy of the last ACTION_DOWN, held until the first move replays it to the animator or the
     * gesture ends.
     */
    public MotionEvent downEvent;
    public boolean dragging;

    public ObsavanSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_obsavan_switch_view, this, true);
        findViews();

        // Built after findViews so the animator gets the real track and thumb; the thumb dimension
        // is passed in whole pixels.
        animator = new ObsavanSwitchAnimator(
                track,
                thumb,
                (int) getContext().getResources().getDimension(R.dimen.obsavan_switch_thumb_thumb)
        );

        refreshView();
        setupTouchListener();
    }

    private void findViews() {
        track = findViewById(R.id.track);
        thumb = findViewById(R.id.thumb);
        touchable = findViewById(R.id.touchable);
    }

    @Override
    public void showAlert() { refreshView(); }

    /**
     * Each state resets both backgrounds before tinting, so tintBackground always works on a
     * freshly set track drawable. Checked states snap the thumb to the end and unchecked states
     * snap it to the start, without animation.
     */
    public void refreshView() {
        switch (state) {
            case CHECKED_ENABLED -> {
                thumb.setBackgroundResource(R.drawable.obsavan_switch_thumb);
                track.setBackgroundResource(R.drawable.obsavan_switch_track);
                tintBackground(track, ContextCompat.getColor(this.getContext(), R.color.accent));
                animator.snapToEnd(null);
            }
            case CHECKED_DISABLED -> {
                thumb.setBackgroundResource(R.drawable.obsavan_switch_thumb);
                track.setBackgroundResource(R.drawable.obsavan_switch_track);
                // The disabled checked track uses the accent colour passed through adjustAlpha
                // with factor 0.2.
                int disabledAccent = (BitmapUtils.adjustAlpha(ContextCompat.getColor(
                        this.getContext(),
                        R.color.accent), 0.2f));
                tintBackground(track, disabledAccent);
                animator.snapToEnd(null);
            }
            case UNCHECKED_ENABLED -> {
                thumb.setBackgroundResource(R.drawable.obsavan_switch_thumb);
                track.setBackgroundResource(R.drawable.obsavan_switch_track);
                tintBackground(track, ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color));
                animator.snapToStart(null);
            }
            case UNCHECKED_DISABLED -> {
                thumb.setBackgroundResource(R.drawable.obsavan_switch_thumb);
                track.setBackgroundResource(R.drawable.obsavan_switch_track);
                tintBackground(track, ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color_disabled));
                animator.snapToStart(null);
            }
        }
    }

    public boolean isCheckedState() {
        return state == State.CHECKED_ENABLED || state == State.CHECKED_DISABLED;
    }

    /**
     * The background must be a GradientDrawable or the cast throws. mutate gives this view its own
     * drawable state, so recolouring does not spread to other views that loaded the same resource.
     */
    public final void tintBackground(View view, int color) {
        GradientDrawable bg = (GradientDrawable) view.getBackground();
        if (bg != null) {
            bg.mutate();
            bg.setColor(color);
        }
    }

    /**
     * Consumes every event, even while disabled, so touches on the touchable area never reach
     * views behind it; a disabled switch simply ignores them.
     */
    public final boolean onTouch(View view, MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleDrag(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleRelease(event);
                break;
        }
        return true;
    }

    /**
     * Enablement is read only from state, which is where setEnabled and setClickable record it.
     */
    @Override
    public boolean isEnabled() {
        return state == State.CHECKED_ENABLED || state == State.UNCHECKED_ENABLED;
    }

    public final void setupTouchListener() {
        touchable.setOnTouchListener((v, event) -> onTouch(v, event));
    }

    /**
     * Changes only the state and snaps the thumb; no listener is told.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            if (state == State.UNCHECKED_ENABLED) {
                state = State.CHECKED_ENABLED;
            } else if (state == State.UNCHECKED_DISABLED) {
                state = State.CHECKED_DISABLED;
            }
        } else {
            if (state == State.CHECKED_ENABLED) {
                state = State.UNCHECKED_ENABLED;
            } else if (state == State.CHECKED_DISABLED) {
                state = State.UNCHECKED_DISABLED;
            }
        }
        refreshView();
    }

    /**
     * Clickability is folded into the enabled half of state, so setClickable(false) also switches
     * the track to its disabled tint.
     */
    @Override
    public void setClickable(boolean clickable) {
        setEnabled(clickable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (state == State.CHECKED_DISABLED) {
                state = State.CHECKED_ENABLED;
            } else if (state == State.UNCHECKED_DISABLED) {
                state = State.UNCHECKED_ENABLED;
            }
        } else {
            if (state == State.CHECKED_ENABLED) {
                state = State.CHECKED_DISABLED;
            } else if (state == State.UNCHECKED_ENABLED) {
                state = State.UNCHECKED_DISABLED;
            }
        }
        refreshView();
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public final void notifyCheckedChanged(boolean isChecked) {
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(isChecked);
        }
    }

    public final void startTouch(MotionEvent event) {
        downEvent = MotionEvent.obtain(event);
    }

    /**
     * Marks the gesture as a drag so that release does not also toggle. On the first move the
     * saved down event is replayed before the move, so the animator sees the gesture from its
     * start; later moves pass straight through.
     */
    public final void handleDrag(MotionEvent event) {
        dragging = true;
        if (downEvent != null) {
            animator.onTouchEvent(downEvent, getDragFinishListener());
            downEvent.recycle();
            downEvent = null;
        }
        animator.onTouchEvent(event, getDragFinishListener());
    }

    /**
     * An up with no move toggles only when no animation is running. A cancel with no drag does
     * nothing. A released drag is passed on so the animator can finish it. In every case the saved
     * down copy is recycled and the drag flag is reset.
     */
    public final void handleRelease(MotionEvent event) {
        if (canToggle && !dragging && event.getAction() == MotionEvent.ACTION_UP) {
            toggle();
        } else if (dragging) {
            animator.onTouchEvent(event, getDragFinishListener());
        }
        if (downEvent != null) {
            downEvent.recycle();
        }
        downEvent = null;
        dragging = false;
    }

    /**
     * Blocks further taps until the animator's end callback runs finishCheck or finishUncheck.
     */
    public final void toggle() {
        canToggle = false;
        if (isCheckedState()) {
            animator.animateToUnchecked(this::finishUncheck);
        } else {
            animator.animateToChecked(this::finishCheck);
        }
    }

    /**
     * Always lands on an enabled state, because a toggle only starts while the switch is enabled.
     */
    public final void finishUncheck() {
        state = State.UNCHECKED_ENABLED;
        refreshView();
        notifyCheckedChanged(false);
        canToggle = true;
    }

    public final void finishCheck() {
        state = State.CHECKED_ENABLED;
        refreshView();
        notifyCheckedChanged(true);
        canToggle = true;
    }

    /**
     * A fresh listener is made per event. Each end callback sets the state and reopens toggling
     * before it redraws and notifies, and onStartDrag blocks taps for the rest of the drag.
     */
    private DragFinishListener getDragFinishListener() {
        return new DragFinishListener() {
            @Override
            public void onFinishToChecked() {
                state = State.CHECKED_ENABLED;
                canToggle = true;
                refreshView();
                notifyCheckedChanged(true);
            }

            @Override
            public void onFinishToUnchecked() {
                state = State.UNCHECKED_ENABLED;
                canToggle = true;
                refreshView();
                notifyCheckedChanged(false);
            }

            @Override
            public void onStartDrag() {
               canToggle = false;
            }
        };
    }
}
