/*
 * Frame layout base that shows, hides or toggles the soft keyboard through the input method
 * service taken from this view's context.
 */
package app.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class KeyboardFrameLayout extends FrameLayout {
    public KeyboardFrameLayout(@NonNull Context context) {
        super(context);
    }

    public KeyboardFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideKeyboard(View view) {
        // The view must be non-null, because its window token picks the window whose keyboard is
        // hidden.
        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void toggleKeyboard() {
        if (getContext() != null) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED makes the keyboard appear even where the system would not show it on its
            // own; the second argument is passed as given.
            if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 2);
        }
    }

    public void showKeyboard(View view) {
        if (getContext() != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Flag 0 makes a plain show request; the view should be the one holding input
                // focus for the keyboard to attach to it.
                inputMethodManager.showSoftInput(view, 0);
            }
        }
    }
}
