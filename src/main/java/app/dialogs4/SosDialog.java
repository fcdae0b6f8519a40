/*
 * Shows an SOS confirmation with a countdown arc: when the countdown runs out, or the negative
 * button is pressed, the caller's CountdownListener receives onCountdownFinished, while the other
 * button only stops the timer and closes. onCreateView binds views and setupContent styles the
 * arc, sets its length and texts and wires the buttons; onResume sizes the window and starts the
 * timer. Ticks are forwarded to the caller as they arrive.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.CountdownArcView;

import androidx.core.content.ContextCompat;

public class SosDialog extends DialogFragmentBase {

  public ImageView iconView;
  public TextView titleView;
  public TextView messageView;
  public TextView negativeButton;
  public TextView positiveButton;
  public CountdownArcView arcView;
  /**
   * The arc gets its own wrapper listener from setupContent that reads this field at call time, so
   * setListener also works after the view is created.
   */
  public CountdownArcView.CountdownListener listener;

  private void bindViews(View root) {
    iconView = root.findViewById(R.id.dialog_sos_icon);
    arcView = root.findViewById(R.id.dialog_sos_arc);
    negativeButton = root.findViewById(R.id.dialog_sos_negative_btn);
    positiveButton = root.findViewById(R.id.dialog_sos_positive_btn);
    titleView = root.findViewById(R.id.dialog_sos_title);
    messageView = root.findViewById(R.id.dialog_sos_msg);
  }

  /**
   * Ends the countdown early with the same callback the timer sends at zero, then stops the timer
   * and closes.
   */
  private void onNegativeClicked(View view) {
    if (listener != null) {
      listener.onCountdownFinished();
    }
    if (arcView != null) {
      arcView.stopTimer();
    }
    dismiss();
  }

  private void onPositiveClicked(View view) {
    if (arcView != null) {
      arcView.stopTimer();
    }
    dismiss();
  }

  private void setupContent() {
    if (arcView != null && getContext() != null) {
      arcView.setRemainingColor(ContextCompat.getColor(getContext(), R.color.accent));
      arcView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
      arcView.setElapsedColor(ContextCompat.getColor(getContext(), R.color.sos_arc_elapsed_color));
      // The dimension is in px and setStrokeWidthDp takes dp, so it is divided by density: 6 px at
      // density 3 gives 2 dp.
      arcView.setStrokeWidthDp(getContext().getResources().getDimension(R.dimen.micro_margin)
          / getContext().getResources().getDisplayMetrics().density);
      // The countdown length in seconds comes from getRetryCount.
      arcView.setTotalSeconds(ApplicationProvider.getInstance().getRetryCount());
      arcView.setListener(new CountdownArcView.CountdownListener() {
        @Override
        public void onCountdownTick() {
          if (listener != null) {
            listener.onCountdownTick();
          }
        }

        @Override
        public void onCountdownFinished() {
          if (listener != null) {
            listener.onCountdownFinished();
          }
          // Finishing closes the dialog by itself, after the caller has been told.
          arcView.stopTimer();
          dismiss();
        }
      });
    }
    if (titleView != null) {
      titleView.setText(R.string.dialog_sos_title);
    }
    if (messageView != null) {
      messageView.setText(R.string.dialog_sos_msg);
    }
    if (negativeButton != null) {
      negativeButton.setText(R.string.dialog_sos_negative_text);
      negativeButton.setOnClickListener(this::onNegativeClicked);
    }
    if (positiveButton != null) {
      positiveButton.setText(R.string.app_cancel);
      positiveButton.setOnClickListener(this::onPositiveClicked);
    }
    if (iconView != null && getContext() != null) {
      iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_sos));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sos_layout, container, true);
    if (getDialog() != null) {
      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    bindViews(root);
    setupContent();
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getDialog() != null && getDialog().getWindow() != null) {
      final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
      params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      getDialog().getWindow().setAttributes(params);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    // Started in onResume rather than onCreateView, so counting begins once the dialog is in the
    // foreground, and startTimer is called again on each later resume.
    if (arcView != null) {
      arcView.startTimer();
    }
  }

  public void setListener(CountdownArcView.CountdownListener listener) {
    this.listener = listener;
  }
}
