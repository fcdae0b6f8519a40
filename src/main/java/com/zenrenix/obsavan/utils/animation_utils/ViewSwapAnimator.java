/*
 * Swaps the first child of two containers with a crossfade. Both containers fade out over 150 ms;
 * when the second fade-out ends, the two children trade parents, any AddressPresentationView among
 * them has its address cleared and shows its alert, and both containers fade back in. The optional
 * endListener runs when the second container's fade-in ends.
 */
package com.zenrenix.obsavan.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.view.view.main_menu.AddressPresentationView;

public class ViewSwapAnimator
{

    public final int duration = 150;

    public void animateSwap(ViewGroup first, ViewGroup second, ViewPropertyTween.EndListener endListener)
    {
        if (first == null || second == null) return;

        // Only the first child of each container moves; any other children stay where they are.
        View f = first.getChildCount() != 0 ? first.getChildAt(0) : null;
        View s = second.getChildCount() != 0 ? second.getChildAt(0) : null;

        // Does nothing unless both containers hold at least one child.
        if (f == null || s == null) return;

        // The fades act on the containers, not the children, so each child appears through its new
        // container's fade-in.
        ViewPropertyTween fOut =
                ViewAnimations.createAnimator(
                        first,
                        ViewAnimations.ViewProperty.ALPHA,
                        1,
                        0,
                        duration
                );

        ViewPropertyTween sOut =
                ViewAnimations.createAnimator(
                        second,
                        ViewAnimations.ViewProperty.ALPHA,
                        1,
                        0,
                        duration
                );

        // Only the second fade-out drives the swap, which relies on both fades sharing the same
        // duration.
        sOut.setOnEndListener(() ->
                finishSwap(f, s, first, second, endListener)
        );

        fOut.start2();
        sOut.start2();
    }

    public final void finishSwap(View f, View s, ViewGroup first, ViewGroup second, ViewPropertyTween.EndListener endListener)
    {
        ((ViewGroup) f.getParent()).removeView(f);
        ((ViewGroup) s.getParent()).removeView(s);

        // A moved AddressPresentationView has its address cleared and its alert shown before it is
        // re-added.
        if (f instanceof AddressPresentationView)
        {
            ((AddressPresentationView) f).setAddress(null);
            ((AddressPresentationView) f).showAlert();
        }

        if (s instanceof AddressPresentationView)
        {
            ((AddressPresentationView) s).setAddress(null);
            ((AddressPresentationView) s).showAlert();
        }

        // Crossed on purpose: the child that was in second goes into first, and the child that was
        // in first goes into second.
        first.addView(s);
        second.addView(f);

        ViewPropertyTween fIn =
                ViewAnimations.createAnimator(
                        first,
                        ViewAnimations.ViewProperty.ALPHA,
                        0,
                        1,
                        duration
                );

        ViewPropertyTween sIn =
                ViewAnimations.createAnimator(
                        second,
                        ViewAnimations.ViewProperty.ALPHA,
                        0,
                        1,
                        duration
                );

        // Without a listener the swap simply completes when the fades finish.
        if (endListener != null)
            sIn.setOnEndListener(endListener);

        fIn.start2();
        sIn.start2();
    }
}
