/*
 * Asks the user to confirm the stored login phone number, shown formatted and highlighted inside a
 * message, and tells a listener whether the user confirmed or backed out. bindViews builds the
 * text through buildConfirmationMessage, which formats the number with formatPhoneNumber and
 * highlights it with buildHighlightedText; each of these three can return null when there is
 * nothing to show. The confirm and close buttons each notify the listener themselves before
 * dismissing, so the onDismiss override only speaks for closes that bypass the buttons.
 */
package app.dialogs4;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import config.AuthManager;

import dialog.DialogFragmentBase;
import androidx.core.content.ContextCompat;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser;

public class SberConfirmationDialog extends DialogFragmentBase {
    /**
     * Optional, since every use is null-checked. The no-argument constructor leaves it null and
     * this class has no setter, so only the one-argument constructor or a direct field write
     * supplies it.
     */
    public SberConfirmationListener listener;
    // Cleared once the listener has been told, so that dismissing does not report onDismiss
    public boolean isConfirmed = true;

    public interface SberConfirmationListener {
        void onConfirmed();
        void onDismiss();
    }

    public SberConfirmationDialog() {
    }

    public SberConfirmationDialog(SberConfirmationListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sber_confirmation, viewGroup, true);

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
        // Reports onDismiss for every close except one that follows confirmation or cancel, where
        // isConfirmed has already been cleared.
        if (listener != null && isConfirmed) listener.onDismiss();
        super.onDismiss(dialog);
    }

    public final SpannableStringBuilder buildHighlightedText(String content, int start, int end) {
        // Without an attached context the color cannot be resolved, so the method returns null and
        // the caller gets no text at all.
        if (getContext() != null)
            return TextHelper.makeBoldColoredSpan(content, start, end, ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        return null;
    }

    private String formatPhoneNumber(String rawPhoneNumber) {
        String formattedPhoneNumber = null;

        // Null or empty input yields null, and buildConfirmationMessage takes that as a sign to
        // show no message.
        if (!TextUtils.isEmpty(rawPhoneNumber)) {
            String loginTemplate = AuthManager.getInstance().getFormattedPhone();
            // Uses the login template as the mask, or the default mask when there is none
            Mask builder = MaskImpl.createTerminated(loginTemplate == null
                    ? PredefinedSlots.RUS_PHONE_NUMBER
                    : new PhoneNumberUnderscoreSlotsParser().parseSlots(loginTemplate.replace(PhoneNumberHelper.HASH, PhoneNumberHelper.UNDERSCORE)));
            // A terminated mask accepts no characters beyond its slots, so digits past the
            // template's length are dropped rather than appended.
            builder.insertFront(rawPhoneNumber);
            formattedPhoneNumber = builder.toString();
        }

        return formattedPhoneNumber;
    }

    public SpannableStringBuilder buildConfirmationMessage() {
        SpannableStringBuilder spannableStringBuilder = null;

        if (getContext() != null) {
            String message = getContext().getString(R.string.spber_pay_phone_confirmation_dialog_msg);
            String formattedPhoneNumber = formatPhoneNumber(AuthManager.getInstance().getStoredLogin());

            if (formattedPhoneNumber != null) {
                message = String.format(message, formattedPhoneNumber);
                // Highlighting starts at the number and runs to the end of the message, so any
                // text after the number is highlighted too: with the number at index 20 of a
                // 40-character message, characters 20 to 39 are marked. If the template has no
                // placeholder, String.format leaves it unchanged, indexOf returns -1, and the
                // whole message is highlighted.
                int phoneStartPosition = message.indexOf(formattedPhoneNumber);

                if (phoneStartPosition != -1)
                    spannableStringBuilder = buildHighlightedText(message, phoneStartPosition, message.length());
                else
                    spannableStringBuilder = buildHighlightedText(message, 0, message.length());
            }
        }

        // Null when there is no context or no stored login; TextView.setText then shows empty
        // text.
        return spannableStringBuilder;
    }

    public final void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.spber_pay_phone_confirmation_dialog_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(buildConfirmationMessage());
        TextView confirmButton = view.findViewById(R.id.order_positive_btn);
        confirmButton.setText(R.string.spber_pay_phone_confirmation_dialog_negative);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        TextView cancelButton = view.findViewById(R.id.order_neutral_btn);
        cancelButton.setText(R.string.validate_close);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void onConfirmClicked(View view) {
        isConfirmed = false;
        if (listener != null)
            listener.onConfirmed();
        if (getDialog() != null)
            getDialog().dismiss();
        removeFragmentByTag("SBER_CONFIRMATION_DIALOG");
    }

    /**
     * Cancel reports onDismiss itself, before clearing the flag, so the listener hears it exactly
     * once while the dialog is still shown.
     */
    private void onCancelClicked(View view) {
        if (listener != null)
            listener.onDismiss();
        isConfirmed = false;
        if (getDialog() != null)
            getDialog().dismiss();
        removeFragmentByTag("SBER_CONFIRMATION_DIALOG");
    }
}
