/*
 * Moves a given view into a container found by id or passed directly, first detaching it from any
 * current parent, since Android throws when a view that still has a parent is added again.
 * swapView appends the view after the container's existing children. replaceView clears the
 * container first, so the view ends up as its only child.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import logging.ErrorLogger;

public abstract class ContentSwapActivity extends FragmentsActivity {

	public void setViewById(int id, View view) {
		ViewGroup content = findViewById(id);
		swapView(content, view);
	}

	/**
	 * A null view does nothing. Content must be non-null here, unlike in replaceView. Layout and a
	 * redraw are requested after the add.
	 */
	public void swapView(ViewGroup content, View view) {
		if (view != null) {
			final ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
			content.removeView(view);
			content.addView(view);
			content.requestLayout();
			content.invalidate();
		}
	}

	public void clearGroup(ViewGroup view) {
		if (view.getChildCount() > 0) {
			view.removeAllViews();
		}
	}

	public void replaceViewById(int id, View view) {
		try {
			ViewGroup content = findViewById(id);
			replaceView(content, view);
		} catch (Exception ex) {
			ErrorLogger.getInstance().log(ex);
		}
	}

	public void replaceView(ViewGroup content, View view) {
		if (view != null && content != null) {
			try {
				final ViewParent parent = view.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(view);
				}
				content.removeAllViews();
				content.addView(view);
			} catch (Exception ex) {
				ErrorLogger.getInstance().log(ex);
			}
		}
	}
}
