/*
 * A four-digit PIN keypad. Every digit key and the backspace go through onDigitEntered, which
 * edits the PinBuffer according to workMode. In CHECK it builds one PIN and passes it to
 * onPinEntered once it has four digits. In SET it fills the first PIN, then the confirmation, and
 * calls onPinConfirmed only when the two match; otherwise it clears both and shows an error.
 * updatePinDots draws the current entry length as four dot images, and key presses in NONE change
 * nothing.
 */
package pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.BiometricUtils;

import app.ui.base.BaseCustomView;

/**
 * Контрол ввода PIN код
 */

public class PinInputView extends BaseCustomView {
    /**
     * Marks the backspace key in onDigitEntered; the digit keys pass only "0" to "9", so this
     * value never arrives as a digit.
     */
    private final static String RESERVED_PIN = "-1";

    /**
     * Holds both the first entry and, in SET mode, the confirmation entry.
     */
    public final PinBuffer pinBuffer = new PinBuffer(); //Буфер ввода PIN кода

    public TextView title;
    public TextView errorText;

    public ImageView pinDot0;
    public ImageView pinDot1;
    public ImageView pinDot2;
    public ImageView pinDot3;

    public Button key0;
    public Button key1;
    public Button key2;
    public Button key3;
    public Button key4;
    public Button key5;
    public Button key6;
    public Button key7;
    public Button key8;
    public Button key9;
    public ImageView fingerprintButton;
    public ImageView backspaceButton;
    public TextView remindText;

    /**
     * Matches the four dot views; updatePinDots draws only lengths 0 to 4.
     */
    public final int pinLength = 4;
    /**
     * Only hides the fingerprint button in showAlert; showAlert also requires
     * BiometricUtils.isFingerprintAvailable before showing it.
     */
    public boolean fingerprintEnabled = true;
    public PinInputListener listener;
    /**
     * NONE matches neither branch of onDigitEntered, so keys are ignored until setWorkMode is
     * called.
     */
    public PinInputMode workMode = PinInputMode.NONE;

    public PinInputView(Context context) {
        super(context);

        initViews();
        // Must run after initViews, because it dereferences the views found there.
        initUi();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup inflatedView = (ViewGroup) inflater.inflate(R.layout.layout_code_input_view, this, true);

        this.title = inflatedView.findViewById(R.id.pin_enter_title);
        this.errorText = inflatedView.findViewById(R.id.pin_error);
        this.pinDot0 = inflatedView.findViewById(R.id.pin_enter_0);
        this.pinDot1 = inflatedView.findViewById(R.id.pin_enter_1);
        this.pinDot2 = inflatedView.findViewById(R.id.pin_enter_2);
        this.pinDot3 = inflatedView.findViewById(R.id.pin_enter_3);
        this.key0 = inflatedView.findViewById(R.id.auth_view_button_0);
        this.key1 = inflatedView.findViewById(R.id.auth_view_button_1);
        this.key2 = inflatedView.findViewById(R.id.auth_view_button_2);
        this.key3 = inflatedView.findViewById(R.id.auth_view_button_3);
        this.key4 = inflatedView.findViewById(R.id.auth_view_button_4);
        this.key5 = inflatedView.findViewById(R.id.auth_view_button_5);
        this.key6 = inflatedView.findViewById(R.id.auth_view_button_6);
        this.key7 = inflatedView.findViewById(R.id.auth_view_button_7);
        this.key8 = inflatedView.findViewById(R.id.auth_view_button_8);
        this.key9 = inflatedView.findViewById(R.id.auth_view_button_9);
        this.fingerprintButton = inflatedView.findViewById(R.id.auth_view_button_finger);
        this.backspaceButton = inflatedView.findViewById(R.id.auth_view_button_bs);
        this.remindText = inflatedView.findViewById(R.id.pin_remind_code);
    }

    public final void initUi() {
        title.setText(R.string.pin_enter_header);
        errorText.setText(null);
        fingerprintButton.setImageDrawable(BitmapUtils.getColorStateDrawable(getContext(), R.drawable.ic_fingerprint, R.color.accent, R.color.accent_darken));
        backspaceButton.setImageDrawable(BitmapUtils.getColorStateDrawable(getContext(), R.drawable.ic_pin_delete, R.color.back_space_color, R.color.attrs_divider_color));
        remindText.setText(R.string.pin_enter_remind);
        errorText.setVisibility(GONE);

        fingerprintButton.setOnClickListener(this::onFingerprintClick);
        remindText.setOnClickListener(this::onRemindClick);

        key0.setOnClickListener(this::onKey0Click);
        key1.setOnClickListener(this::onKey1Click);
        key2.setOnClickListener(this::onKey2Click);
        key3.setOnClickListener(this::onKey3Click);
        key4.setOnClickListener(this::onKey4Click);
        key5.setOnClickListener(this::onKey5Click);
        key6.setOnClickListener(this::onKey6Click);
        key7.setOnClickListener(this::onKey7Click );
        key8.setOnClickListener(this::onKey8Click);
        key9.setOnClickListener(this::onKey9Click);
        backspaceButton.setOnClickListener(this::onBackspaceClick);
    }

    public boolean isCheckMode() {
        return workMode == PinInputMode.CHECK;
    }

    public final void onDigitEntered(String key) {
        if (workMode == PinInputMode.CHECK) {
            title.setText(R.string.pin_enter_header);
            // Backspace removes the last character; on an empty entry it does nothing.
            if (key.equals(RESERVED_PIN)) {
                if (PinBuffer.pinOf(pinBuffer).length() >= 1)
                    PinBuffer.setPinOf(pinBuffer, PinBuffer.pinOf(pinBuffer).substring(0, PinBuffer.pinOf(pinBuffer).length() - 1));
            } else {
                // Length is not capped in CHECK mode. If the buffer is left at four digits after
                // onPinEntered, a fifth digit makes it five: updatePinDots leaves the dots as they
                // were, and the listener is not notified again.
                PinBuffer.setPinOf(pinBuffer, PinBuffer.pinOf(pinBuffer) + key);
            }
            updatePinDots(true);

            if (PinBuffer.pinOf(pinBuffer).length() == pinLength) {
                if (listener != null) {
                    listener.onPinEntered(PinBuffer.pinOf(pinBuffer)); //Если длина PIN кода стала 4, уведомляем слушателя
                }
            }
        } else if (workMode == PinInputMode.SET) {
            // Any key in SET mode hides a previous mismatch message.
            errorText.setVisibility(GONE);

            // The phase follows the first PIN's length: below four it is still being typed, at
            // four the key goes to confirmPin. Backspace in the second phase edits only
            // confirmPin. For example, with pin "1234" and an empty confirmPin, backspace leaves
            // both unchanged.
            if (PinBuffer.pinOf(pinBuffer).length() < pinLength) {
                if (key.equals(RESERVED_PIN)) {
                    if (PinBuffer.pinOf(pinBuffer).length() >= 1)
                        PinBuffer.setPinOf(pinBuffer, PinBuffer.pinOf(pinBuffer).substring(0, PinBuffer.pinOf(pinBuffer).length() - 1));
                } else
                    PinBuffer.setPinOf(pinBuffer, PinBuffer.pinOf(pinBuffer) + key);
                if (PinBuffer.pinOf(pinBuffer).length() < pinLength) {
                    updatePinDots(true);
                    title.setText(R.string.pin_enter_header);
                } else {
                    // The fourth digit moves to confirmation. For example, "123" plus "4" makes
                    // pin "1234"; the dots are redrawn from the empty confirmPin, so all four turn
                    // inactive, and the title asks for the PIN again.
                    updatePinDots(false);
                    title.setText(R.string.pin_repeat_header);
                }
            } else {
                title.setText(R.string.pin_repeat_header);
                if (key.equals(RESERVED_PIN)) {
                    if (PinBuffer.confirmPinOf(pinBuffer).length() >= 1)
                        PinBuffer.setConfirmPinOf(pinBuffer, PinBuffer.confirmPinOf(pinBuffer).substring(0, PinBuffer.confirmPinOf(pinBuffer).length() - 1));
                } else
                    PinBuffer.setConfirmPinOf(pinBuffer, PinBuffer.confirmPinOf(pinBuffer) + key);

                if (PinBuffer.confirmPinOf(pinBuffer).length() == pinLength) {
                    // On a mismatch both strings are cleared, so the next key starts a new first
                    // entry, and the title returns to the enter prompt. showError(false) sets the
                    // SET error text and paints all dots as errors.
                    if (pinBuffer.matches()) {
                        if (listener != null) {
                            listener.onPinConfirmed(PinBuffer.pinOf(pinBuffer)); //Если длина PIN кода опять стала 4, уведомляем слушателя
                        }
                    } else {
                        pinBuffer.clear();
                        errorText.setVisibility(VISIBLE);
                        showError(false);
                    }
                } else
                    updatePinDots(false);
            }
        }
    }

    /**
     * This tap check ignores fingerprintEnabled; that flag only affects the button's visibility in
     * showAlert.
     */
    public final void onFingerprintClick(View view) {
        if ((listener != null) && BiometricUtils.isFingerprintAvailable())
            listener.onFingerprintClicked();
    }

    public final void onRemindClick(View view) {
        if (listener != null) {
            listener.onRemindClicked();
        }
    }

    public final void onKey0Click(View view) {
        onDigitEntered("0");
    }

    public final void onKey1Click(View view) {
        onDigitEntered("1");
    }

    public final void onKey2Click(View view) {
        onDigitEntered("2");
    }

    public final void onKey3Click(View view) {
        onDigitEntered("3");
    }

    public final void onKey4Click(View view) {
        onDigitEntered("4");
    }

    public final void onKey5Click(View view) {
        onDigitEntered("5");
    }

    public final void onKey6Click(View view) {
        onDigitEntered("6");
    }

    public final void onKey7Click(View view) {
        onDigitEntered("7");
    }

    public final void onKey8Click(View view) {
        onDigitEntered("8");
    }

    public final void onKey9Click(View view) {
        onDigitEntered("9");
    }

    public final void onBackspaceClick(View view) {
        onDigitEntered(RESERVED_PIN);
    }

    /**
     * The flag chooses which string is counted: true counts the first PIN, false the confirmation.
     * Each redraw also hides the error text, so a previous error message disappears with the next
     * key.
     */
    public final void updatePinDots(boolean first) {
        int enteredCodeLength = first ? PinBuffer.pinOf(pinBuffer).length() : PinBuffer.confirmPinOf(pinBuffer).length();
        errorText.setVisibility(GONE);
        switch (enteredCodeLength) {
            case 1: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_inactive);
                pinDot2.setImageResource(R.drawable.pin_inactive);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }
            case 2: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_active);
                pinDot2.setImageResource(R.drawable.pin_inactive);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }
            case 3: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_active);
                pinDot2.setImageResource(R.drawable.pin_active);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }
            case 4: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_active);
                pinDot2.setImageResource(R.drawable.pin_active);
                pinDot3.setImageResource(R.drawable.pin_active);
                break;
            }
            case 0: {
                pinDot0.setImageResource(R.drawable.pin_inactive);
                pinDot1.setImageResource(R.drawable.pin_inactive);
                pinDot2.setImageResource(R.drawable.pin_inactive);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }
            default:
                break;
        }
    }

    public void setWorkMode(PinInputMode mode) {
        workMode = mode;
    }

    @Override
    public void showAlert() {
        // In SET mode the remind text is removed with GONE, and the fingerprint button is hidden
        // with INVISIBLE, which keeps its space in the layout.
        if (workMode == PinInputMode.SET) {
            remindText.setVisibility(View.GONE);
            fingerprintButton.setVisibility(View.INVISIBLE);
        } else {
            remindText.setVisibility(View.VISIBLE);
            fingerprintButton.setVisibility(fingerprintEnabled && BiometricUtils.isFingerprintAvailable() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setCanUseFingerPrint(boolean canUseFingerPrint) {
        this.fingerprintEnabled = canUseFingerPrint;
    }

    /**
     * Sets the message for SET or CHECK; in NONE the text is left unchanged. Both entries are
     * always cleared. With first true the error text is hidden and the dots are left as they are;
     * otherwise all four dots show the error image until the next updatePinDots call.
     */
    public void showError(boolean first) {
        if (workMode == PinInputMode.SET) {
            errorText.setText(R.string.pin_enter_error);
        } else if (workMode == PinInputMode.CHECK) {
            errorText.setText(R.string.pin_input_error);
        }

        pinBuffer.clear();

        if (!first) {
            pinDot0.setImageResource(R.drawable.pin_error);
            pinDot1.setImageResource(R.drawable.pin_error);
            pinDot2.setImageResource(R.drawable.pin_error);
            pinDot3.setImageResource(R.drawable.pin_error);
            errorText.setVisibility(VISIBLE);
        } else {
            errorText.setVisibility(GONE);
        }
    }

    /**
     * Clears both entries and redraws the length-0 case, so all dots are inactive and the error
     * text is hidden.
     */
    public void resetPin() {
        pinBuffer.clear();
        updatePinDots(true);
    }

    public void setListener(PinInputListener listener) {
        this.listener = listener;
    }

    //Слушатель событий для этого контрола
    public interface PinInputListener {
        void onRemindClicked();

        void onFingerprintClicked();

        /**
         * Called in CHECK mode once the entry reaches four characters; onPinConfirmed is called in
         * SET mode only after the confirmation matches.
         */
        void onPinEntered(String pin);

        void onPinConfirmed(String pin);
    }

    //Режимы работы контрола
    public enum PinInputMode {
        NONE,
        SET,
        CHECK;

        /**
         * Returns a new array in declaration order on each call.
         */
        public static PinInputMode[] allModes() { return new PinInputMode[] {NONE, SET, CHECK}; }
    }

    //Класс, описывающий буфер ввода PIN
    public static class PinBuffer {
        /**
         * Both start empty, and clear sets them back to empty.
         */
        public String pin = "";
        public String confirmPin = "";

        /**
         * These static helpers read and write the same public fields that onDigitEntered edits.
         */
        public static String pinOf(PinBuffer holder) {
            return holder.pin;
        }

        public static String confirmPinOf(PinBuffer holder) {
            return holder.confirmPin;
        }

        public static void setPinOf(PinBuffer holder, String value) {
            holder.pin = value;
        }

        public static void setConfirmPinOf(PinBuffer holder, String value) {
            holder.confirmPin = value;
        }

        /**
         * Compares the whole strings; onDigitEntered calls it only when confirmPin has four
         * characters, and by then pin also has four.
         */
        public boolean matches() {
            return pin.equals(confirmPin);
        }

        public void clear() {
            pin = "";
            confirmPin = "";
        }
    }
}
