/*
 * Serves as a base for bottom-sheet dialog fragments. onCreateDialog builds a sheet dialog with
 * the app's bottom-sheet theme, and onViewCreated opens the sheet fully expanded and ties hiding
 * it to dismissing the fragment. On API level 36 and above, onStart matches the shading of the
 * status and navigation bar icons to the night-mode setting. Subclasses supply only their content
 * view.
 */
package app.dialogs4;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.SystemUtils;

public abstract class BaseBottomSheetDialog extends BottomSheetDialogFragment {

  @Override
  @NonNull
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    return new BottomSheetDialog(requireContext(), R.style.AppBottomSheetDialogTheme);
  }

  @Override
  public void onStart() {
    super.onStart();

    // This runs in onStart because the dialog and its window exist by then. Below API 36 the bars
    // keep whatever appearance the theme gives them.
    if (Build.VERSION.SDK_INT >= 36) {

      Dialog dialog = getDialog();
      if (dialog == null) {
        return;
      }

      Window window = dialog.getWindow();
      if (window == null) {
        return;
      }

      View decorView = window.getDecorView();

      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);

      // A light bar appearance means dark icons. In night mode the bars are dark, so false keeps
      // the icons light and readable.
      if (SystemUtils.isNightMode(getContext())) {
        controller.setAppearanceLightNavigationBars(false);
        controller.setAppearanceLightStatusBars(false);

      } else {

        controller.setAppearanceLightNavigationBars(true);
        controller.setAppearanceLightStatusBars(true);
      }
    }
  }

  @Override
  public void onViewCreated(@NonNull View view,
    @Nullable Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    Dialog dialog = getDialog();
    if (dialog == null) {
      return;
    }

    // design_bottom_sheet is the container that the Material sheet dialog puts the content into,
    // and its behavior controls dragging and state.
    FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
    if (bottomSheet == null) {
      return;
    }

    final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);

    // The sheet starts expanded so all content shows at once. The 100-pixel peek height only
    // matters if the sheet is later dragged into the collapsed state.
    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    behavior.setHideable(true);
    behavior.setPeekHeight(100);

    behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

      @Override
      public void onSlide(@NonNull View bottomSheet, float slideOffset) {
      }

      @Override
      public void onStateChanged(@NonNull View bottomSheet, int newState) {

        // Swiping the sheet away only hides the view, so dismiss() is needed to also remove the
        // fragment.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          dismiss();
        }
      }
    });
  }

  /**
   * Contract for show and hide notifications; nothing in this class calls it.
   */
  public interface Callback {

    void onShown();

    void onHidden();
  }
}
