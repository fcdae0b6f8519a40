/*
 * Shows an error dialog whose message may contain tappable "https" words, with a close button and
 * an optional second action. onCreateView inflates the layout, bindViews finds the views and caps
 * the message height, fillTexts writes the texts, and the two bind methods attach click handlers.
 * The message and flags are read only during that pass, so setters take effect only before the
 * view is created.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import androidx.core.content.ContextCompat;

public class AttrErrorDialog extends DialogFragmentBase {

  /**
   * onError receives a string resource id; the only one passed here is the no-browser message,
   * sent when a tapped link cannot be opened.
   */
  public interface AttrErrorListener {
    void onNegative();

    void onPositive();

    void onError(int errorId);
  }

  public TextView titleView;
  public TextView messageView;
  public TextView negativeButton;
  public TextView positiveButton;
  public AttrErrorListener listener;
  public String message;
  public boolean companyMode;
  /**
   * Defaults to false, so the positive button is GONE unless setPositiveVisible(true) runs before
   * onCreateView; companyMode likewise only picks its label at creation.
   */
  public boolean positiveVisible;

  private void bindViews(View root) {
    if (root == null) {
      return;
    }
    titleView = root.findViewById(R.id.order_aborted_title);
    messageView = root.findViewById(R.id.order_aborted_msg);
    // Lets a long message scroll inside the capped height; buildMessage swaps in
    // LinkMovementMethod for any non-empty message, which still scrolls and also routes taps to
    // link spans.
    messageView.setMovementMethod(new ScrollingMovementMethod());
    limitMessageHeight();
    if (getContext() != null) {
      final int highlightColor = ContextCompat.getColor(getContext(), R.color.hyperlink_highlight_color);
      messageView.setHighlightColor(highlightColor);
    }
    negativeButton = root.findViewById(R.id.order_negative_btn);
    positiveButton = root.findViewById(R.id.order_positive_btn);
  }

  /**
   * The listener is told first, then the dialog is dismissed whether or not a listener is set;
   * onPositiveClicked keeps the same order.
   */
  public final void onNegativeClicked(View view) {
    if (listener != null) {
      listener.onNegative();
    }
    if (getDialog() != null) {
      getDialog().dismiss();
    }
  }

  public final void onPositiveClicked(View view) {
    if (listener != null) {
      listener.onPositive();
    }
    if (getDialog() != null) {
      getDialog().dismiss();
    }
  }

  private void fillTexts() {
    titleView.setText(R.string.dialog_alert_title);
    messageView.setText(buildMessage());
    negativeButton.setText(R.string.validate_close);
    if (companyMode) {
      positiveButton.setText(R.string.activity_taxi_company_select_button);
    } else {
      positiveButton.setText(R.string.validate_create);
    }
    positiveButton.setVisibility(positiveVisible ? View.VISIBLE : View.GONE);
  }

  public final void bindNegativeButton() {
    negativeButton.setOnClickListener(this::onNegativeClicked);
  }

  public final void bindPositiveButton() {
    positiveButton.setOnClickListener(this::onPositiveClicked);
  }

  /**
   * A null or empty message falls back to a fixed string with no links; otherwise every
   * whitespace-separated word starting with "https" gets a ClickableSpan over exactly that word.
   * It also sets text and movement method on messageView itself, so messageView must already be
   * bound.
   */
  public final CharSequence buildMessage() {
    if (message == null || message.isEmpty()) {
      return getString(R.string.available_crews_status_create_order_error_message);
    } else {
      final SpannableString htmlMsg = new SpannableString(message);
      final String[] arr = message.split("\\s");
      int searchFrom = 0;
      for (final String word : arr) {
        // searchFrom moves past each found word so repeated words keep their own positions: in "a
        // b a" the second "a" is found at 4, not 0. Empty pieces from consecutive spaces match at
        // searchFrom and leave it unchanged.
        final int wordStart = message.indexOf(word, searchFrom);
        searchFrom = wordStart + word.length();
        if (word.startsWith("https")) {
          ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
              TextHelper.openUrl(ObsavanApplication.instance(), word, () -> {
                if (listener != null) {
                  listener.onError(R.string.activity_taxi_company_no_browser);
                }
              });
            }

            @Override
            public void updateDrawState(TextPaint ds) {
              // When the fragment is detached there is no context for the colour, so the default
              // link styling is skipped too.
              if (getContext() == null) {
                return;
              }
              super.updateDrawState(ds);
              ds.setColor(ContextCompat.getColor(getContext(), R.color.hyperlink_color));
            }
          };
          int start = wordStart;
          int end = start + word.length();
          htmlMsg.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
      messageView.setMovementMethod(LinkMovementMethod.getInstance());
      messageView.setText(htmlMsg, TextView.BufferType.SPANNABLE);
      return htmlMsg;
    }
  }

  public final void limitMessageHeight() {
    // Caps the message at 65% of screen height, e.g. 2000 px gives 1300 px; taller text scrolls.
    int height = (int) (ScreenUtils.getScreenHeight() * 0.65f);
    messageView.setMaxHeight(height);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_attr_error, container, true);
    if (getDialog() != null) {
      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    bindViews(root);
    fillTexts();
    bindNegativeButton();
    bindPositiveButton();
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
  }

  public void setListener(AttrErrorListener listener) {
    this.listener = listener;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setCompanyMode(boolean companyMode) {
    this.companyMode = companyMode;
  }

  public void setPositiveVisible(boolean visible) {
    this.positiveVisible = visible;
  }
}
