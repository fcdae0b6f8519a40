/*
 * Shows a fixed error dialog about the order cost with a close button and a repeat button, each
 * notifying OrderCostListener and then closing. onCreateView inflates the layout and setupViews
 * fills fixed texts and wires the clicks; onResume sizes the window.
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
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

public class OrderCostDialog extends DialogFragmentBase {

  public interface OrderCostListener {
    void onRepeat();

    void onCancel();
  }

  /**
   * Set only through the constructor; when the system recreates the fragment via the empty
   * constructor it stays null and the buttons just close the dialog.
   */
  public OrderCostListener listener;

  public OrderCostDialog() {
  }

  public OrderCostDialog(OrderCostListener listener) {
    this.listener = listener;
  }

  private void setupViews(View root) {

    TextView title = root.findViewById(R.id.order_aborted_title);
    title.setText(R.string.order_cost_error_dialog_title);
    TextView msg = root.findViewById(R.id.order_aborted_msg);
    msg.setText(R.string.order_cost_error_dialog_msg);

    TextView negative_btn = root.findViewById(R.id.order_negative_btn);
    negative_btn.setText(R.string.app_error_dialog_btn);
    negative_btn.setOnClickListener(this::onNegativeClicked);

    TextView positive_btn = root.findViewById(R.id.order_positive_btn);
    positive_btn.setText(R.string.chat_msg_send_error_repeat);
    positive_btn.setOnClickListener(this::onPositiveClicked);
  }

  /**
   * Order is listener, dismiss, then removeFragmentByTag with the fixed tag; onPositiveClicked
   * does the same with onRepeat.
   */
  private void onNegativeClicked(View view) {
    if (listener != null) {
      listener.onCancel();
    }
    if (getDialog() != null) {
      getDialog().dismiss();
    }
    removeFragmentByTag("ORDER_COST_CHANGED_DIALOG_TAG");
  }

  private void onPositiveClicked(View view) {
    if (listener != null) {
      listener.onRepeat();
    }
    if (getDialog() != null) {
      getDialog().dismiss();
    }
    removeFragmentByTag("ORDER_COST_CHANGED_DIALOG_TAG");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);
    if (getDialog() != null) {
      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    setupViews(root);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getDialog() != null && getDialog().getWindow() != null) {
      final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
      // Width is 90% of the screen, e.g. 1080 px gives 972 px; the transparent window background
      // leaves only the layout's own background visible.
      params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      getDialog().getWindow().setAttributes(params);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }
}
