/*
 * Shows an amount entry field with a title, a hint, a clear button and a done button, and parses
 * the typed text into a positive double. Typing passes through a formatting NumberTextWatcher in
 * left-to-right layouts. A second watcher rewrites digits to Arabic in right-to-left layouts. That
 * second watcher then either reports the value to the listener in MAIN_SCREEN mode or toggles the
 * done button in any other mode. displayMode is shared state read by the text watcher, showAlert
 * and setupDoneButton, so it should be set before they run. When shown with an empty field, the
 * amount is prefilled from the current client's negative cashless balance.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.SystemUtils;

import app.ui.base.BaseCustomView;
import app.ui.base.NumberTextWatcher;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;
import logging.ErrorLogger;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestAmountView extends BaseCustomView {

    /**
     * Shared by every instance; showAlert passes it to FractionFormatter when prefilling the
     * field.
     */
    public static final DecimalFormat decimalFormat = NumberUtils.getGroupedFormat();
    /**
     * Group 1 holds the digits just before the first 'f' in the payment format pattern, e.g. a
     * pattern containing "2f" yields 2 and one containing "10f" yields 10.
     */
    public static final Pattern fractionsPattern = Pattern.compile(".*?(\\d+)f.*");

    public interface Listener {
        void onValueChanged(double value);
        void onDone();
    }

    public enum DisplayMode {
        MAIN_SCREEN,
        PAYMENT_SCREEN,
        UNKNOWN;

        /**
         * Builds a new array on each call, listing the three constants in declaration order.
         */
        public static DisplayMode[] all() { return new DisplayMode[] { MAIN_SCREEN, PAYMENT_SCREEN, UNKNOWN }; }
    }

    /**
     * Any mode other than MAIN_SCREEN, including this default, makes the text watcher toggle the
     * done button instead of notifying the listener; showAlert makes that button visible only for
     * PAYMENT_SCREEN.
     */
    public DisplayMode displayMode = DisplayMode.UNKNOWN;

    public TextView titleView;
    public TextInputEditText amountField;
    public TextView hintView;
    public Button doneButton;
    public ImageButton clearButton;

    public Listener listener;

    /**
     * Set just before the right-to-left branch writes converted text, so the nested onTextChanged
     * caused by that write can be recognised and skipped; the nested pass clears it again.
     */
    public boolean isTextUpdating;

    public RequestAmountView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_main_menu_amnt_view, this);
        // Title.
        titleView = findViewById(R.id.view_title);
        // Amount value.
        amountField = findViewById(R.id.request_view_amnt);
        // The two nested small tags shrink the hint twice relative to the field's text once
        // Html.fromHtml turns them into spans.
        String hintText = "<small><small>"+ getContext().getString(R.string.request_invoice_hint_text) +"</small></small>";
        amountField.setHint(Html.fromHtml(hintText));
        // Description.
        hintView = findViewById(R.id.request_view_hint);
        // Done button.
        doneButton = findViewById(R.id.request_view_done);
        // Clear button.
        clearButton = findViewById(R.id.request_view_amnt_clear);

        // Both steps use the views looked up above, so they run last.
        setupAmountInput();
        setupClearButton();
    }

    private void setupAmountInput() {
        String decimalSeparator = NumberUtils2.getDecimalSeparator2();
        String groupingSeparator = NumberUtils2.getGroupingSeparator2();
        if (SystemUtils.isLeftToRight()) {
            // Only left-to-right layouts get this live formatting watcher; getFractionsCount
            // supplies the fraction digit count and Long.MAX_VALUE is passed as the cap.
            amountField.addTextChangedListener(new NumberTextWatcher(
                    amountField, groupingSeparator, decimalSeparator, getFractionsCount(),
                    Long.MAX_VALUE, 0));
        }

        amountField.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SystemUtils.isRightToLeft()) {
                    // The converted text set below triggers this callback once more; skip that pass.
                    if (isTextUpdating) {
                        isTextUpdating = false;
                        return;
                    }
                    isTextUpdating = true;

                    // After setText triggers the skipped nested pass, execution continues below,
                    // and getValue then reads the field, which now holds the converted text.
                    String text = NumberUtils2.latinToArabicDigits(s.toString());
                    amountField.setText(text);
                }

                // getValue returns 0 for empty, unparsable, zero or negative text, so in those
                // cases the listener receives 0 or the done button is disabled.
                if (displayMode == DisplayMode.MAIN_SCREEN) {
                    if (listener != null) {
                        listener.onValueChanged(getValue());
                    }
                } else {
                    doneButton.setEnabled(getValue() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Moves the cursor to the end after every change, including text the watchers
                // above have rewritten.
                int length = s.toString().length();
                amountField.setSelection(length);
                // Lengths above 16 switch the dimension; for example "1,234,567,890.12" is 16
                // characters and keeps the regular size, while one more digit switches it.
                // getDimension returns pixels, hence COMPLEX_UNIT_PX.
                int textSize = length > 16
                        ? (int) getResources().getDimension(R.dimen.extra_medium_large_text_size)
                        : (int) getResources().getDimension(R.dimen.attr_number_text_size_acc);
                amountField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });

        amountField.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * Reads the fraction digit count from the payment format pattern; for example "%.3f" gives 3.
     * A pattern with no digits before an f, or a count of 0, falls back to 2. Digits too long for
     * an int throw NumberFormatException, which is logged before the same fallback to 2.
     */
    private int getFractionsCount() {
        String pattern = PaymentManager.getInstance().getFormatPattern();
        Matcher matcher = fractionsPattern.matcher(pattern);
        if (matcher.find() && matcher.groupCount() > 0) {
            String fractionStr = matcher.group(1);
            if (fractionStr != null) {
                try {
                    int fractions = Integer.parseInt(fractionStr);
                    if (fractions > 0) {
                        return fractions;
                    }
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }

        return 2;
    }

    /**
     * Only a negative cashless value is passed through: -150.5 stays -150.5, while 0 or 40 gives
     * 0, and no current client also gives 0.
     */
    private double getDefaultRequestAmount() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null && client.getCashlessValue() < 0) {
            return client.getCashlessValue();
        }
        return 0;
    }

    /**
     * Returning true marks every editor action as handled, not just IME_ACTION_DONE, so the
     * editor's default action handling does not run.
     */
    private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            amountField.clearFocus();
            hideKeyboard(textView);
        }
        return true;
    }

    /**
     * The View parameter lets this serve as a click-listener method reference; clearing the text
     * fires both watchers, which then see an empty field.
     */
    public final void clearAmount(View view) {
        amountField.setText(null);
    }

    public final void setupClearButton() {
        clearButton.setOnClickListener(this::clearAmount);
    }

    /**
     * Accepts whatever the field holds.
     */
    public boolean isAcceptable() {
        return true;
    }

    @Override
    public void showAlert() {
        titleView.setText(R.string.request_invoice_title_text);
        hintView.setText(R.string.request_invoice_desc_text);
        doneButton.setText(R.string.request_invoice_btn_text);
        doneButton.setVisibility(displayMode == DisplayMode.PAYMENT_SCREEN ? View.VISIBLE : View.GONE);

        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setEnabled(getValue() > 0);
        }

        if (amountField.getText() != null && amountField.getText().toString().isEmpty()) {
            // Example: a cashless value of -150.5 becomes 150.5, which FractionFormatter turns
            // into text with the digit count from getFractionsCount. That text is written into the
            // field and then passes through the watchers.
            double commission = getDefaultRequestAmount();
            if (commission < 0) {
                FractionFormatter formatter = new FractionFormatter(decimalFormat, getFractionsCount());
                double value = commission < 0 ? -commission : commission;
                String valueStr = String.valueOf(value);
                formatter.formatWithDigitsOf(valueStr, value);
                amountField.setText(formatter.formatWithDigitsOf(valueStr, value));
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------
    //                                          Public
    // -------------------------------------------------------------------------------------------------------

    public void clearAndFocus() {
        // Hides the keyboard and drops focus; the typed amount stays in the field.
        hideKeyboard(amountField);
        amountField.clearFocus();
    }

    /**
     * Only the first character of each locale separator is used for parsing. An empty field gives
     * 0, and so does a value that parses to zero or less. A ParseException is logged and also
     * gives 0.
     */
    public double getValue() {
        if (amountField.getText() != null) {
            String amountText = amountField.getText().toString();
            if (!amountText.isEmpty()) {
                char decimalSeparator = NumberUtils2.getDecimalSeparator2().charAt(0);
                char groupingSeparator = NumberUtils2.getGroupingSeparator2().charAt(0);

                Number parsedAmount;
                try {
                    parsedAmount = NumberUtils2.parseWithSeparators(
                            amountText, groupingSeparator, decimalSeparator);
                    if (parsedAmount != null) {
                        double value = parsedAmount.doubleValue();
                        if (value > 0) {
                            return value;
                        }
                    }
                } catch (ParseException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }
        return 0;
    }

    /**
     * Set this before calling showAlert and setupDoneButton, since both read the mode at call
     * time.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Attaches the click handler only if the mode is already PAYMENT_SCREEN; in other modes, or if
     * this runs before setDisplayMode, the button gets no handler here.
     */
    public void setupDoneButton() {
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setOnClickListener(this::onDoneClicked);
        }
    }

    /**
     * Same effect as clearAmount, without needing a View argument.
     */
    public void clearInput() {
        amountField.setText(null);
    }

    /**
     * True only for a parsed amount above zero.
     */
    public boolean hasValue() {
        return getValue() > 0;
    }

    /**
     * Without a listener the click has no effect.
     */
    public final void onDoneClicked(View view) {
        if (listener != null) {
            listener.onDone();
        }
    }
}
