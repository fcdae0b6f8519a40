/*
 * Keeps each screen in the app language that LanguageManager chooses, and fits views to the system
 * bars and the keyboard. The wrapped base context sets the language, onCreate stores the code in
 * effect, and onResume recreates the screen when that code has changed. The other methods read
 * window insets and the API level to size margins and to set light or dark bar icons.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.SystemUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import language.LanguageManager;
import logging.ErrorLogger;

class ConfigurationListenerActivity extends PromotionActivity {
	public String savedConfig;

	public ConfigurationListenerActivity() {}

	@Override
	public void attachBaseContext(Context context) {
		// Wrapping here, before any resource lookup, makes strings and layouts resolve in the
		// language LanguageManager reports.
		super.attachBaseContext(LanguageManager.getInstance().wrapContext(context));
	}

	public int getStatusBarHeight() {
		// Returns 0 while the window, decor view or root insets are not yet available, such as
		// before attachment.
		if (getWindow() == null) return 0;
		View view = getWindow().getDecorView();

		if (view == null) return 0;
		WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(view);
		if (windowInsets == null) return 0;

		return windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
	}

	public void setOverScrollModeCompat(View view) {
		if (view == null) return;

		// Above API 30 the overscroll effect is kept; on API 30 and below it is turned off.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		} else {
			view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	public boolean isKeyboardVisible(final Window window) {
		// Below API 29 this always reports hidden, as it does for a missing window, decor view or
		// insets.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return false;
		}

		if (window == null || window.getDecorView() == null) {
			return false;
		}

		final WindowInsets insets = window.getDecorView().getRootWindowInsets();

		if (insets == null) {
			return false;
		}

		final WindowInsetsCompat rootWindowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets);

		if (rootWindowInsetsCompat == null) {
			return false;
		}

		// Any bottom IME height counts as visible: 840 px gives true, 0 gives false.
		return rootWindowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime()).bottom > 0;
	}

	/**
	 * True when the window's navigation bar holds no tappable buttons (gesture navigation), so
	 * only a small margin is needed above it; false with button navigation or before insets exist.
	 */
	public boolean isGestureNavigation(Window window) {
		WindowInsets insets = window.getDecorView().getRootWindowInsets();
		return insets != null && insets.getInsets(WindowInsets.Type.tappableElement()).bottom == 0;
	}

	public void applyTopMargins(View buttonLayout, View favoritesButton, View stubToolbar) {
		int marginPx;

		// Below API 36 a fixed dimension is used; from 36 the status bar height is added, so an 8
		// px dimension and a 63 px bar give 71 px.
		if (Build.VERSION.SDK_INT < 36) {
			marginPx = (int) getResources().getDimension(R.dimen.main_screen_buttons_margin);
		} else {
			marginPx = (int) getResources().getDimension(R.dimen.octa_1_margin) + getStatusBarHeight();
		}

		if (buttonLayout != null) {
			// The cast expects margin-capable layout params; null params skip the view.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) buttonLayout.getLayoutParams();
			if (params != null) {
				params.topMargin = marginPx;
				buttonLayout.setLayoutParams(params);
				buttonLayout.requestLayout();
			}
		}

		if (favoritesButton != null) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) favoritesButton.getLayoutParams();
			if (params != null) {
				params.topMargin = marginPx;
				favoritesButton.setLayoutParams(params);
				favoritesButton.requestLayout();
			}
		}

		if (stubToolbar != null) {
			ViewParent parent = stubToolbar.getParent();
			// A ConstraintLayout child takes its margin from the parent's constraint set, so the
			// set is cloned, changed and applied back; other parents are left alone.
			if (parent instanceof ConstraintLayout) {
				ConstraintLayout parentLayout = (ConstraintLayout) parent;
				ConstraintSet constraintSet = new ConstraintSet();
				constraintSet.clone(parentLayout);
				constraintSet.setMargin(stubToolbar.getId(), ConstraintSet.TOP, marginPx);
				constraintSet.applyTo(parentLayout);
				stubToolbar.requestLayout();
			}
		}
	}

	public void applySystemBarsAppearance() {
		// The early return also skips applyLegacyBarAppearance, so below API 36 no bar appearance
		// changes.
		if (Build.VERSION.SDK_INT < 36) return;

		android.view.WindowInsetsController insetsController = getWindow().getInsetsController();
		if (insetsController != null) {

			if (SystemUtils.isNightMode()) {
				// In night mode the light-status-bar flag is cleared, giving light icons, unless
				// the auto-start check returns true, which leaves the bar as is.
				if (!SystemUtils.hasMiuiAutoStart()) {
					insetsController.setSystemBarsAppearance(
							0,  // appearance to clear (remove)
							android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
					);
				}
			} else {
				insetsController.setSystemBarsAppearance(
						android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,  // appearance to set (add)
						android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS   // mask (what to affect)
				);
			}
		}

		applyLegacyBarAppearance();
	}

	public final void applyLegacyBarAppearance() {
		Window window = getWindow();
		if (window == null) return;

		// From API 30 the navigation bar icons follow night mode the same way: flag cleared at
		// night, set by day.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			android.view.WindowInsetsController insetsController = window.getInsetsController();
			if (insetsController != null) {
				if (SystemUtils.isNightMode()) {
					insetsController.setSystemBarsAppearance(0,
							android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
				} else {
					insetsController.setSystemBarsAppearance(
							android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
							android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
				}
			}
		}
	}

	@Override
	@Keep
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// If this throws, savedConfig stays null and onResume never recreates.
			savedConfig = LanguageManager.getInstance().getLanguageCode(this);
		} catch (RuntimeException e) {
			ErrorLogger.getInstance().logException(e);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Recreating runs attachBaseContext again with the new language; equal codes keep the
		// screen as is.
		if ((savedConfig != null) && (!savedConfig.equals(LanguageManager.getInstance().getLanguageCode(this)))) {
			recreate();
		}
	}
}
