/*
 * Shows the outcome of an invoice request, picked by state, which must be set before the view is
 * created. bindState fills the header, message and two buttons for that state and wires each
 * button to a handler. Each handler reports to InvoiceRequestListener and then dismisses. The
 * window has no title and is resized in onResume.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.app.Dialog;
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

public class InvoiceRequestDialog extends DialogFragmentBase {
    /**
     * Defaults to UNKNOWN, with which bindState keeps the layout's texts and attaches no click
     * handlers.
     */
    public InvoiceRequestState state = InvoiceRequestState.UNKNOWN;
    public InvoiceRequestListener listener;

    public interface InvoiceRequestListener {
        /**
         * Flags by caller: the success button sends (false, false), retry sends (true, false), and
         * the no-mail positive button sends (false, true).
         */
        void onMailResult(boolean retry, boolean needChange);

        void onCancelled();
    }

    public InvoiceRequestDialog() {
        super();
    }

    /**
     * Android recreates fragments through the no-argument constructor, so after recreation state
     * is back to UNKNOWN.
     */
    public InvoiceRequestDialog(@NonNull InvoiceRequestState state) {
        super();
        this.state = state;
    }

    public enum InvoiceRequestState {
        NO_MAIL_ERROR,
        REQUEST_ERROR,
        REQUEST_SUCCESS,
        UNKNOWN;

        /**
         * Builds a new array on each call, in declaration order, so a caller may change it without
         * affecting others.
         */
        public static InvoiceRequestState[] allStates() {
            return new InvoiceRequestState[]{NO_MAIL_ERROR, REQUEST_ERROR, REQUEST_SUCCESS, UNKNOWN};
        }
    }

    public void setListener(InvoiceRequestListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws instead of building a dialog when no activity is attached.
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s",
                    this.getClass().getSimpleName()));
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature has to run before content is added to the window, so it is done here,
            // before the view is attached.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_invoice_request_layout, container, true);
        bindState(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // 90% of screen width, so a 1080 px screen gives 972 px; height fits the content.
        int width = (int) (ScreenUtils.getScreenWidth() * 0.9);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = width;
        params.height = height;
        window.setAttributes(params);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void bindState(@NonNull View view) { //binding of popup content depending on the state
        TextView header = view.findViewById(R.id.no_mail_dialog_header);
        TextView message = view.findViewById(R.id.no_mail_dialog_msg);
        TextView negative = view.findViewById(R.id.no_mail_dialog_negative);
        TextView positive = view.findViewById(R.id.no_mail_dialog_positive);
        // REQUEST_SUCCESS hides the negative button and uses only the positive one; the two error
        // states use both.
        switch (state) {
            case REQUEST_SUCCESS:
                header.setText(R.string.invoice_request_dialog_title);
                message.setText(R.string.invoice_request_dialog_msg);
                negative.setText(null);
                negative.setVisibility(View.GONE);
                positive.setText(R.string.app_error_dialog_btn);
                positive.setOnClickListener(this::onSuccessConfirmed);
                break;
            case REQUEST_ERROR:
                header.setText(R.string.dialog_about_unable_to_cancel_order_title);
                message.setText(R.string.invoice_request_dialog_error_msg);
                negative.setText(R.string.app_cancel);
                positive.setText(R.string.chat_msg_send_error_repeat);
                negative.setOnClickListener(this::onErrorCancelled);
                positive.setOnClickListener(this::onRetryClicked);
                break;
            case NO_MAIL_ERROR:
                header.setText(R.string.dialog_about_unable_to_cancel_order_title);
                message.setText(R.string.no_mail_dialog_msg);
                negative.setText(R.string.app_cancel);
                positive.setText(R.string.dialog_change_vtm_btn);
                // In this state the negative button cancels, and the positive one reports
                // needChange.
                negative.setOnClickListener(this::onCancelClicked);
                positive.setOnClickListener(this::onNegativeClicked);
                break;
            case UNKNOWN:
                break;
        }
    }

    /**
     * Every handler below does nothing, not even dismiss, when no listener is set; with one, it
     * reports first and then dismisses.
     */
    private void onSuccessConfirmed(View v) {
        if (listener != null) {
            listener.onMailResult(false, false);
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onCancelClicked(View v) {
        if (listener != null) {
            listener.onCancelled();
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Same outcome as onCancelClicked, bound for REQUEST_ERROR.
     */
    public final void onErrorCancelled(View v) {
        if (listener != null) {
            listener.onCancelled();
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public final void onRetryClicked(View v) {
        if (listener != null) {
            listener.onMailResult(true, false);
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onNegativeClicked(View v) {
        if (listener != null) {
            listener.onMailResult(false, true);
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
