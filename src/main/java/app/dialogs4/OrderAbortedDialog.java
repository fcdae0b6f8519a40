/*
 * Tells the user an order was cancelled, naming the cancel reason when one is set, and offers a
 * single button that notifies an optional listener and closes. The reason is read only once, when
 * onCreateView binds the views, so setCancelReason must be called before the dialog's view is
 * created to have any effect. onResume sizes the window to 90% of screen width, with wrapped
 * height and a transparent background.
 */
package app.dialogs4;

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

public class OrderAbortedDialog extends DialogFragmentBase {
    public String cancelReason;
    public OrderAbortedListener listener;

    public interface OrderAbortedListener {
        void onOkClicked();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, viewGroup, true);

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

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.finish_order_cancelled_warning_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(buildReasonMessage());
        TextView okButton = view.findViewById(R.id.order_aborted_btn);
        okButton.setText(R.string.app_error_dialog_btn);
        okButton.setOnClickListener(this::onCloseClicked);
    }

    public final String buildReasonMessage() {
        // A non-empty reason is inserted into the reason template's placeholder; for example, "no
        // drivers" ends up inside the formatted sentence. A null or "" reason falls back to the
        // generic cancelled message.
        if (cancelReason != null && !cancelReason.isEmpty()) {
            return String.format(getString(R.string.order_history_item_canceled_reason), cancelReason);
        } else return getString(R.string.finish_order_cancelled_warning_msg);
    }

    private void onCloseClicked(View view) {
        // The listener is optional, and the dialog is dismissed whether or not one is set.
        if (listener != null)
            listener.onOkClicked();
        if (getDialog() != null)
            getDialog().dismiss();
        removeFragmentByTag("ORDER_ABORTED_DIALOG_TAG");
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public void setListener(OrderAbortedListener listener) {
        this.listener = listener;
    }
}
