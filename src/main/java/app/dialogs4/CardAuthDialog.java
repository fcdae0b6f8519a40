/*
 * Lets the user type a code and hands it to a CardAuthListener on OK, or reports cancellation,
 * then closes the dialog in both cases. onCreateView inflates the layout, removes the window
 * title, finds the input and buttons, and binds their clicks. onResume sizes the window to 90% of
 * screen width, with wrapped height on a transparent background.
 */
package app.dialogs4;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.DialogFragmentBase;

public class CardAuthDialog extends DialogFragmentBase {
    public TextView okButton;
    public TextView cancelButton;
    public EditText codeInput;
    /**
     * Must be set through setListener before the user can tap either button, since both handlers
     * call it without a null check.
     */
    public CardAuthListener listener;

    public interface CardAuthListener {
        void onOk(String code);

        void onCancel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, viewGroup, true);

        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        codeInput = view.findViewById(R.id.card_auth_code);
        okButton = view.findViewById(R.id.card_auth_ok);
        cancelButton = view.findViewById(R.id.card_auth_cancel);
        bindClickListeners();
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

    private void bindClickListeners() {
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void onOkClicked(View view) {
        // The text goes to the listener as typed, possibly empty and untrimmed, and the listener
        // runs before the dialog closes.
        listener.onOk(codeInput.getText().toString());
        final Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not hosted as a dialog, and in that case
        // nothing is dismissed.
        if (dialog != null)
            dialog.dismiss();
    }

    private void onCancelClicked(View view) {
        listener.onCancel();
        final Dialog dialog = getDialog();
        if (dialog != null)
            dialog.dismiss();
    }

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }
}
