/*
 * Shows a fixed alert that cancelling an order failed, reusing the order-aborted layout with its
 * own title, message and button text. The button only dismisses. The listener is told through the
 * onDismiss override, so it hears about every dismissal, whether it comes from the button or from
 * any other way the dialog closes. onResume sizes the window to 90% of screen width, with wrapped
 * height on a transparent background.
 */
package app.dialogs4;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.DialogFragmentBase;

public class OrderCancelErrorDialog extends DialogFragmentBase {
    public interface OrderCancelErrorListener {
        void onDismiss();
    }

    public OrderCancelErrorListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);

        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) return;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (0.9 * ScreenUtils.getScreenWidth());
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The listener runs before super.onDismiss, and a null listener is simply skipped.
        if (listener != null)
            listener.onDismiss();
        super.onDismiss(dialog);
    }

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.dialog_alert_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(R.string.order_cancel_error_dialog_msg);
        TextView okButton = view.findViewById(R.id.order_aborted_btn);
        okButton.setText(R.string.app_error_dialog_btn);
        okButton.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        // The listener is not called here; it hears of this close through onDismiss.
        dismiss();
    }

    public void setListener(OrderCancelErrorListener listener) {
        this.listener = listener;
    }
}
