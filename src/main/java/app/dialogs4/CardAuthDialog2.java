/*
 * Edits a single Requirement value in a dialog and hands it back through a Listener. Callers set
 * the requirement, its index and the listener before showing. onCreateView binds the four views,
 * then fillFromRequirement sets up the input field by value type: plain text with a length limit
 * for STR, or digit key listeners, separator filters and a formatting watcher for NUM. On OK the
 * text is normalized, parsed into the requirement's current value and passed with the index to the
 * listener; Cancel only notifies and closes.
 */
package app.dialogs4;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.core.models.Translatable;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;

import app.ui.base.ConfigurableDigitsFilter;
import app.ui.base.FixedSeparatorsFilter;
import app.ui.base.NumberTextWatcher;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import dialog.DialogFragmentBase;

public class CardAuthDialog2 extends DialogFragmentBase {

    /**
     * Formatters used to pre-fill the field. fillInputText resets fractionFormat's minimum
     * fraction digits before each use.
     */
    public final DecimalFormat integerFormat = NumberUtils.getIntegerFormat();
    public final DecimalFormat fractionFormat = NumberUtils.getGroupedFormat();

    public Listener listener;

    public EditText inputField;
    public TextView okButton;
    public TextView cancelButton;
    public TextView commentView;

    public Requirement requirement;
    /**
     * Position of the requirement in the caller's list, passed back unchanged so the caller can
     * tell which entry was edited; defaults to 0.
     */
    public int requirementIndex;

    public void setRequirement(Requirement rc) {
        requirement = rc;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * All four view fields must already be bound by onCreateView before this runs.
     */
    private void setupViews() {
        setupOkButton();
        setupCancelButton();
        fillFromRequirement();
    }

    private void fillFromRequirement() {
        // A null requirement leaves the field empty and unconfigured and the comment blank.
        Translatable rc = requirement;
        if (rc != null) {
            commentView.setText(rc.getName());
            Requirement.Value v = requirement.getValue();
            if (v != null) {
                if (v.getValueType() == Requirement.ValueType.STR) {
                    inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputField.setText(v.getStringValue());
                    // getMaxLength returns the requirement's own positive limit or 100000, so this
                    // check always passes. A limit of 8, for instance, caps the text at 8
                    // characters.
                    int filterLength = getMaxLength();
                    if (filterLength > 0) {
                        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(filterLength)});
                    }
                } else if (v.getValueType() == Requirement.ValueType.NUM) {
                    String decimalSeparator = NumberUtils2.getDecimalSeparator2();
                    String groupingSeparator = NumberUtils2.getGroupingSeparator2();

                    // The keys accepted are digits, plus the locale's decimal separator for
                    // decimal values. A minus sign is accepted only when the minimum allowed value
                    // is negative.
                    if (v.isDecimalValue()) {
                        inputField.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        inputField.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator + getSignPrefix(v)));
                    } else {
                        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        inputField.setKeyListener(DigitsKeyListener.getInstance("0123456789" + getSignPrefix(v)));
                    }
                    // The text is pre-filled before the filters and watcher are attached, so the
                    // initial text is neither filtered nor passed through the watcher.
                    fillInputText(requirement, inputField);
                    applyInputFilters(requirement, inputField, decimalSeparator, groupingSeparator);
                }
            }
        }
    }

    public final void applyInputFilters(Requirement rc, EditText inputView, String decimalSeparator, String groupingSeparator) {
        // Decimal values get the separator filter. Integer values get a digit filter that allows
        // the grouping separator, plus a minus sign when negatives are allowed. Both replace any
        // filter set earlier, including a length filter.
        if (rc.getValue().isDecimalValue()) {
            inputView.setFilters(new InputFilter[]{new FixedSeparatorsFilter()});
            // The formatting watcher is attached only in left-to-right layouts; in right-to-left
            // layouts the text stays as typed.
            if (SystemUtils.isLeftToRight()) {
                // The watcher is given the separators, the requirement's fraction length and its
                // maximum and minimum values.
                inputView.addTextChangedListener(new NumberTextWatcher(inputView, groupingSeparator, decimalSeparator
                        , rc.getValue().getTypeNumFracLen()
                        , rc.getValue().getTypeNumMaxValue()
                        , rc.getValue().getTypeNumMinValue()));
            }
        } else {
            String signedSeparators = rc.getValue().negativeValuesAllowed() ? "-" + groupingSeparator : groupingSeparator;
            ConfigurableDigitsFilter inputFilter = new ConfigurableDigitsFilter();
            inputFilter.setSeparators(signedSeparators);
            inputView.setFilters(new InputFilter[]{inputFilter});

            if (SystemUtils.isLeftToRight()) {
                // Integer values pass zero fraction digits.
                inputView.addTextChangedListener(new NumberTextWatcher(inputView, groupingSeparator, decimalSeparator
                        , 0
                        , rc.getValue().getTypeNumMaxValue()
                        , rc.getValue().getTypeNumMinValue()));
            }
        }
    }

    public final void fillInputText(Requirement rc, EditText inputView) {
        Requirement.Value v = rc.getValue();
        if (v != null) {
            if (v.isDecimalValue()) {
                if (rc.getValue().isDecimalValue()) {
                    double valueFloat = v.getDecimalValue();
                    // The number of places comes from the double's shortest string form. 12.50
                    // prints as "12.5", so the scale is 1 and one place is shown; 3.0 gives scale
                    // 0 and is shown as the integer 3. Math.max guards against a negative scale,
                    // which stripTrailingZeros gives for values such as 1200.0 (1.2E+3, scale -2).
                    String valueFull = String.valueOf(valueFloat);

                    int places = Math.max(new BigDecimal(valueFull).stripTrailingZeros().scale(), 0);
                    if (places > 0) {
                        fractionFormat.setMinimumFractionDigits(0);
                        String valueFormatted = new FractionFormatter(fractionFormat, places).formatWithDigitsOf(valueFull, valueFloat);
                        inputView.setText(NumberUtils2.replaceArabicDecimalSeparator(valueFormatted));
                    } else {
                        inputView.setText(NumberUtils2.replaceArabicDecimalSeparator(integerFormat.format((int) valueFloat)));
                    }
                } else {
                    long v1 = rc.getValue().getNumberValue();
                    String s = NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(v1));
                    inputView.setText(NumberUtils2.replaceArabicDecimalSeparator(s));
                }
            } else {
                // For non-decimal values, a zero decimal field means the number sits in the long
                // field. Otherwise the decimal field is truncated to a long, so 7.9 shows as 7.
                double v2 = v.getDecimalValue();
                if (v2 == 0.0) {
                    long lastValue = v.getNumberValue();
                    String text = NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(lastValue));

                    // Right-to-left layouts show the Latin digits converted to Arabic digits.
                    if (SystemUtils.isLeftToRight()) {
                        inputView.setText(text);
                    } else {
                        inputView.setText(NumberUtils2.latinToArabicDigits(text));
                    }
                } else {
                    inputView.setText(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf((long) v2)));
                }
            }
        }
    }

    public interface Listener {

        void onRequirementConfirmed(Requirement rc, int rcIndex);

        void onDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.input_dialog_auth, container, true);
        Dialog d = getDialog();
        if (d != null) {
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        commentView = view.findViewById(R.id.card_auth_comment);
        inputField = view.findViewById(R.id.card_auth_code);
        okButton = view.findViewById(R.id.card_auth_ok);
        cancelButton = view.findViewById(R.id.card_auth_cancel);

        setupViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog d = getDialog();
        if (d != null
                && d.getWindow() != null) {
            WindowManager.LayoutParams params = d.getWindow().getAttributes();

            // Same sizing rule as the other dialogs: 90% of the screen width, with the height
            // following the content.
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.90);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            d.getWindow().setAttributes(params);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * A null value or a non-negative minimum gives "", which keeps the minus key out of the
     * accepted characters.
     */
    public final String getSignPrefix(Requirement.Value v) {
        if (v != null) {
            if (v.getTypeNumMinValue() < 0) {
                return "-";
            }
        }
        return "";
    }

    /**
     * Cancel leaves the requirement's current value untouched.
     */
    public final void onCancelClicked(View view) {
        if (listener != null) {
            listener.onDismiss();
        }
        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
        }
    }

    private String normalizeInput(Editable inputEditable) {
        // Removes all whitespace and the locale's grouping separator, then turns commas into dots
        // so parsing sees a single decimal format. With "." as the grouping separator, "1.234,5"
        // becomes "1234,5" and then "1234.5".
        String inputValue = inputEditable.toString().trim().replaceAll("[\\s]", "")
                .replace(NumberUtils2.getGroupingSeparator2(), "")
                .replaceAll("[,]", ".");
        if (inputValue.length() > 1
                && inputValue.endsWith(".") || inputValue.endsWith(",")) {
            // Drops one trailing separator left from unfinished typing, so "12." is parsed as
            // "12".
            inputValue = inputValue.substring(0, inputValue.length() - 1);
        }
        return inputValue;
    }

    public final void onOkClicked(View view) {
        if (listener != null) {
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    if (value.getValueType() == Requirement.ValueType.STR) {
                        value.setCurrentValue(inputField.getText().toString().trim());
                    } else if (value.getValueType() == Requirement.ValueType.NUM) {
                        String normalizedInput;

                        // In right-to-left layouts the digits are converted to Latin digits before
                        // parsing.
                        if (SystemUtils.isRightToLeft()) {
                            normalizedInput = NumberUtils2.arabicToLatinDigits(normalizeInput(inputField.getText()));
                        } else {
                            normalizedInput = normalizeInput(inputField.getText());
                        }

                        // Whether the current value is stored as a double or a long follows
                        // isDecimalValue, and parsing goes through the NumberUtils2 helpers.
                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseDoubleSafe(normalizedInput));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseLongSafe(normalizedInput));
                        }
                    }
                }
            }

            // The listener is called even when the requirement or its value is null, receiving
            // whatever requirement is set.
            listener.onRequirementConfirmed(requirement, requirementIndex);
        }
        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
        }
    }

    /**
     * Returns the STR length limit when it is positive; every other case, including a null
     * requirement or a NUM value, gets 100000.
     */
    public final int getMaxLength() {
        if (requirement != null) {
            Requirement.Value v = requirement.getValue();
            if (v != null) {
                if (v.getValueType() == Requirement.ValueType.STR) {
                    int filterLength = v.getTypeStrMaxLen();
                    if (filterLength > 0) {
                        return filterLength;
                    }
                }
            }
        }
        return 100000;
    }

    public final void setupOkButton() {
        okButton.setOnClickListener(this::onOkClicked);
        okButton.setText(R.string.fragment_referral_code_checked_button);
    }

    public final void setupCancelButton() {
        cancelButton.setOnClickListener(this::onCancelClicked);
        cancelButton.setText(R.string.app_cancel);
    }

    public void setRequirementIndex(int requirementIndex) {
        this.requirementIndex = requirementIndex;
    }
}
