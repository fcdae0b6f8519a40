/*
 * A compound input field for the entrance or apartment number of the departure address. It
 * inflates a text input layout with a clear button, prefills and labels the field from the
 * departure address held by OrderFacade, and reports the keyboard's Done action through
 * ActionListener. Callers set the display type, and optionally numeric input and an IME action,
 * and then call showAlert, which binds the text, updates the clear button and appends input
 * filters. The text watcher and editor action listener are built once in init but are attached
 * only in onAttachedToWindow and removed in onDetachedFromWindow. In right-to-left layouts the
 * watcher rewrites each change through NumberUtils2, and the formatting flag makes it skip the
 * change caused by its own setText.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import app.ui.base.BaseCustomView;
import app.ui.base.BasicTextFilter;
import app.ui.base.ConfigurableDigitsFilter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompoundNumericTextView extends BaseCustomView {

    public enum DisplayType {

        ENTRANCE,
        APARTMENT,
        NONE
    }

    public enum InputType {

        NUMBERS,
        TEXT
    }

    /**
     * Defaults to NONE, under which showAlert binds no address data and afterTextChanged does
     * nothing; setDisplayType never sets it back to null.
     */
    private DisplayType displayType = DisplayType.NONE;

    private TextInputEditText editText;
    private TextInputLayout inputLayout;
    private ImageView clearButton;
    private TextWatcher watcher;
    private TextView.OnEditorActionListener actionListener;
    private ActionListener listener;
    /**
     * Stays null until setNumericInput is called; while it is null, applyInputType changes neither
     * the input type nor the filters.
     */
    private InputType inputType;

    /**
     * Shared between successive onTextChanged calls: true means the next change comes from the
     * watcher's own setText and must be skipped.
     */
    private boolean formatting;

    public interface ActionListener {
        void onDone();
    }

    public void setNumericInput() {
        inputType = InputType.NUMBERS;
    }

    /**
     * A null helperText disables and clears the helper line. Any other string enables it, coloured
     * red when isError is true and with the order history colour otherwise.
     */
    public void setHelperText(String helperText, boolean isError) {
        if (helperText == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(helperText);
            final ColorStateList helperTextColor;
            if (isError) {
                helperTextColor = AppCompatResources.getColorStateList(getContext(), android.R.color.holo_red_dark);
            } else {
                helperTextColor = AppCompatResources.getColorStateList(getContext(), R.color.order_history_text_color);
            }
            inputLayout.setHelperTextColor(helperTextColor);
        }
    }

    public CompoundNumericTextView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_compound_numeric_text_view, this, true);
        bindViews();
        setupClickListeners();
        setupFocusListener();
        // Both listeners are kept in fields so that the same instances can be removed later; they
        // are attached in onAttachedToWindow, not here.
        this.watcher = getWatcher();
        this.actionListener = getActionListener();
    }

    private void bindViews() {
        this.inputLayout = findViewById(R.id.entrance_layout);
        this.editText = findViewById(R.id.entrance_content);
        this.clearButton = findViewById(R.id.clear_entrance);
    }

    private void setupClickListeners() {
        clearButton.setOnClickListener(this::clearText);
    }

    private void clearText(View v) {
        editText.setText(null);
    }

    private void setupFocusListener() {
        editText.setOnFocusChangeListener(this::onFocusChanged);
    }

    /**
     * Puts the cursor after the existing text when the field gains focus, so typing appends to the
     * value instead of inserting at the start.
     */
    private void onFocusChanged(View view, boolean isFocused) {
        if (isFocused && editText.getText() != null) {
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Calls onDone only for the Done action. Returning false leaves the event unconsumed, so the
     * editor's default handling for the action still runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onDone();
            }
        }
        return false;
    }

    private void addWatcher() {
        editText.addTextChangedListener(watcher);
    }

    private void removeActionListener() {
        editText.setOnEditorActionListener(null);
    }

    private TextView.OnEditorActionListener getActionListener() {
        return this::onEditorAction;
    }

    private void bindApartment() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        AddressBeforeCreating address = orderFacade.getDepartureAddress();
        if (address != null) {
            editText.setText(address.getApartmentNumber());
        }

        // Unlike bindEntrance, the apartment field uses a capitalized label string as its hint and
        // never shows a required hint.
        inputLayout.setHint(TextHelper.capitalize(getResources().getString(R.string.apartment_label)));
    }

    private void bindEntrance() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        AddressBeforeCreating address = orderFacade.getDepartureAddress();

        if (address != null) {
            editText.setText(address.getEntranceNumber());
        }

        inputLayout.setHint(R.string.address_editable_entrance);

        // The required hint appears only when pre-orders are enabled and a departure address
        // exists whose entrance is empty; in every other case, including a null address, the
        // helper line is cleared.
        if (orderFacade.isPreOrderEnabled() && address != null && TextUtils.isEmpty(address.getEntranceNumber())) {
            setHelperText(getResources().getString(R.string.address_editable_entrance_required_hint), true);
        } else {
            setHelperText(null, true);
        }
    }

    /**
     * Returns the trimmed text, so input made only of spaces yields an empty string; an absent
     * Editable also yields an empty string.
     */
    public String getContent() {
        if (editText.getText() != null) {
            return editText.getText().toString().trim();
        }
        return "";
    }

    public TextInputEditText getEditableView() {
        return editText;
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calling setText here re-enters this method synchronously. Example: the user
                // types a digit while formatting is false, so formatting becomes true and the
                // converted string is set; the nested call sees true, resets it to false and
                // returns, which stops the loop after one rewrite.
                if (SystemUtils.isRightToLeft()) {
                    // skip the change caused by the setText call below
                    if (formatting) {
                        formatting = false;
                        return;
                    }
                    formatting = true;

                    String convertedNumbers = NumberUtils2.latinToArabicDigits(s.toString());

                    editText.setText(convertedNumbers);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the clear button and non-empty text shows it. A single-space
                // helper keeps the helper line enabled but blank, and it replaces the required
                // hint once text is entered.
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {

                    if (s == null || s.toString().isEmpty()) {
                        clearButton.setVisibility(GONE);
                        if (displayType == DisplayType.ENTRANCE && OrderFacade.getInstance().isPreOrderEnabled()) {
                            setHelperText(getResources().getString(R.string.address_editable_entrance_required_hint), true);
                        } else {
                            setHelperText(" ", true);
                        }
                    } else {
                        clearButton.setVisibility(VISIBLE);
                        setHelperText(" ", true);
                    }

                    // Keeps the cursor at the end after every change, including after the
                    // right-to-left rewrite replaces the whole text.
                    if (editText.getText() != null) {
                        editText.setSelection(editText.getText().length());
                    }
                }
            }
        };
    }

    private void updateClearVisibility() {
        String currentValue = null;
        if (editText.getText() != null) {
            currentValue = editText.getText().toString();
        }

        if (currentValue == null || currentValue.isEmpty()) {
            clearButton.setVisibility(GONE);
        } else {
            clearButton.setVisibility(VISIBLE);
        }
    }

    private void applyInputType() {
        // Starts from the filters already on the field and appends one more, so earlier filters
        // stay in effect. The numeric path also sets TYPE_CLASS_NUMBER and configures the digits
        // filter with null separators.
        List<InputFilter> filtersList = new ArrayList<>(Arrays.asList(editText.getFilters()));
        if (inputType == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            filtersList.add(new BasicTextFilter());
        } else if (inputType == InputType.NUMBERS) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            ConfigurableDigitsFilter digitsOnly = new ConfigurableDigitsFilter();
            digitsOnly.setSeparators(null);
            filtersList.add(digitsOnly);
        }
        InputFilter[] filtersArray = new InputFilter[filtersList.size()];
        filtersList.toArray(filtersArray);
        editText.setFilters(filtersArray);
    }

    /**
     * Binding may change the text, so the clear button's visibility is computed afterwards from
     * the bound value.
     */
    @Override
    public void showAlert() {
        if (displayType == DisplayType.ENTRANCE) {
            bindEntrance();
        } else if (displayType == DisplayType.APARTMENT) {
            bindApartment();
        }

        updateClearVisibility();

        applyInputType();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        addWatcher();
        attachActionListener();
    }

    @Override
    public void onDetachedFromWindow() {
        // Both listeners are removed before the superclass detaches, so a detached view no longer
        // reacts to text changes or editor actions.
        removeWatcher();
        removeActionListener();
        super.onDetachedFromWindow();
    }

    private void removeWatcher() {
        editText.removeTextChangedListener(watcher);
    }


    public void setAction(int actionFlag) {
        editText.setImeOptions(actionFlag);
    }

    private void attachActionListener() {
        editText.setOnEditorActionListener(actionListener);
    }

    /**
     * A null type is ignored and the previous display type is kept.
     */
    public void setDisplayType(DisplayType type) {
        if (type != null) {
            displayType = type;
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
}
