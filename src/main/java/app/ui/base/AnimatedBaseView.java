/*
 * Extends the keyboard-aware frame layout with helpers that replace the content of child
 * containers found by id, fading the new view in, and that test whether a view is a direct child.
 * Subclasses supply showAlert, which runs each time the view is attached to a window. The
 * needToUseAnimation flag is only stored and returned here, and the swap animates whatever its
 * value.
 */
package app.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import androidx.core.view.ViewCompat;

public abstract class AnimatedBaseView extends KeyboardFrameLayout {
    public boolean needToUseAnimation;

    public AnimatedBaseView(Context context) {
        super(context);
    }

    public AnimatedBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing when there is no context or no view with this id. The id must name a ViewGroup,
     * because findViewById's result is cast to one.
     */
    public void clearGroupById(int groupId) {
        if (getContext() != null) {
            final ViewGroup group = findViewById(groupId);
            if (group != null) {
                group.removeAllViews();
            }
        }
    }

    public void replaceViewInGroupById(int viewId, View view) {
        if (getContext() != null) {
            final ViewGroup parent = findViewById(viewId);
            if (parent != null) {
                replaceViewInGroup(parent, view);
            }
        }
    }

    /**
     * A null view leaves the parent untouched. Otherwise the view is first removed from any
     * ViewGroup parent, because addView throws if the child already has a parent. The container is
     * then emptied so it holds only this view, and the view fades from alpha 0 to 1 with a
     * duration argument of 250.
     */
    public final void replaceViewInGroup(ViewGroup parent, View view) {
        if (view != null) {
            final ViewParent oldParent = view.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup)oldParent).removeView(view);
            }
            parent.removeAllViews();
            view.setAlpha(0f);
            parent.addView(view);

            ViewAnimations.createAnimator(
                    view,
                    ViewAnimations.ViewProperty.ALPHA,
                    0,
                    1,
                    250
            ).start();
        }
    }

    public boolean isViewInGroupById(int groupId, View view) {
        if (getContext() != null) {
            final ViewGroup parent = findViewById(groupId);
            final int position = parent.indexOfChild(view);

            // indexOfChild returns -1 for any view that is not a direct child, so nested
            // descendants count as absent.
            return position != -1;
        }
        return false;
    }

    public boolean isViewInGroup(ViewGroup group, View view) {
        if (group != null) {
            int position = group.indexOfChild(view);

            return position != -1;
        }
        return false;
    }

    public abstract void showAlert();

    /**
     * Only window attachment is checked; no layout state is read.
     */
    public boolean isAttachedAndLaidOut() {
        return ViewCompat.isAttachedToWindow(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onAttachedToWindow runs on every attach, so showAlert fires again after each detach and
        // re-attach.
        if (isAttachedAndLaidOut()) {
            showAlert();
        }
    }


    public boolean getNeedToUseAnimation() {
        return needToUseAnimation;
    }

    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }
}
