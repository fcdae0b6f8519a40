/*
 * Binds a list of Requirement entries to a RecyclerView, choosing one of four attribute views per
 * row from the entry's value type and filling it according to the adapter's Mode. getItemViewType
 * returns the value type's ordinal. onCreateViewHolder maps that ordinal back through
 * valueTypeForIndex to build the view, and the holder constructor compares the same ordinal to
 * look up only the child views that view contains. In PARAMS mode the holder wires steppers,
 * toggles, text watchers and click callbacks that write edits into the shared requirements list,
 * and it reports some taps through ChangeListener; STATUS and HISTORY show values read-only with
 * adjusted alignment and spacing. setRequirements and setMode should run before binding, because
 * every bind reads both.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ordertime.OrderTimeManager;
import app.ui.base.ConfigurableDigitsFilter;
import app.ui.base.FixedSeparatorsFilter;
import app.ui.base.NumberTextWatcher;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import ui.attributes.views.AttributeCheckboxView;
import ui.attributes.views.AttributeListView;
import ui.attributes.views.AttributeNumberView;
import ui.attributes.views.AttributeTextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class RequirementsAdapter2 extends CheckboxDrawableCache<RequirementsAdapter2.RequirementViewHolder> {
    /**
     * Used for whole numbers in setValueText and for whole NUM_LIST values in bindEnum; created
     * once per adapter and shared by every holder.
     */
    private final DecimalFormat integerFormat = NumberUtils.getIntegerFormat();
    /**
     * Shared by every holder; setValueText sets its minimum fraction digits to zero before each
     * use, so that setting also holds for later formatting in bindEnum.
     */
    private final DecimalFormat decimalFormat = NumberUtils.getGroupedFormat();

    /**
     * Kept by reference, not copied, so holders that call set(position, ...) write into the
     * caller's list, and getRequirementList returns this same object.
     */
    private List<Requirement> requirements;
    /**
     * Optional; notifyValueChanged does nothing while it is null.
     */
    private ChangeListener changeListener;

    /**
     * Called with the requirement and its adapter position when the clickable area of a number or
     * string row is tapped in PARAMS mode.
     */
    public interface ChangeListener {
        void onRequirementChanged(Requirement requirement, int position);
    }

    /**
     * Keeps the context used later for colors, dimensions, integer resources and view creation;
     * mode and list stay null until their setters run.
     */
    public RequirementsAdapter2(Context context) {
        this.context = context;
    }

    /**
     * While null, no PARAMS-only wiring happens and the STATUS/HISTORY layout changes are skipped
     * as well, since every check compares against a named constant.
     */
    private Mode mode;

    /**
     * Affects only rows bound afterwards; rows already bound keep their listeners, visibility and
     * enabled state.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Replaces the reference without notifying the RecyclerView, so the caller must trigger a
     * refresh for the new list to show.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private void notifyValueChanged(Requirement requirement, int position) {
        if (changeListener != null) {
            changeListener.onRequirementChanged(requirement, position);
        }
    }

    /*
     * Alignment and layout for status and history modes
     * */

    private void alignTextRight(EditText editText) {
        // END follows layout direction, so in right-to-left layouts the text moves to the left
        // edge.
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * Requires the view's layout params to be MarginLayoutParams, otherwise the cast throws
     * ClassCastException; requestLayout makes the zeroed margin take effect.
     */
    private void removeRightMarginOf(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.rightMargin = 0;
            view.setLayoutParams(marginLayoutParams);
            view.requestLayout();
        }
    }

    /**
     * Zeroes only the right padding of a TextView or a subclass such as EditText, keeping the
     * other three sides; any other view is left as it is.
     */
    private void removeLeftPaddingOf(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    /*
     * Value type and view type operations
     * */

    // Using for specifying view types by attribute type
    private Requirement.ValueType valueTypeForIndex(int index) {
        // Inverse of getItemViewType: indices 0 to 6 must follow the declaration order of
        // Requirement.ValueType, because getItemViewType returns ordinal() and the holder
        // constructor compares ordinals directly. If the enum order changes, this table must
        // change with it. Any other index, including the -1 that getItemViewType returns for a
        // null entry, gives null.
        switch (index) {
            case 0:
                return Requirement.ValueType.BOOL;
            case 1:
                return Requirement.ValueType.NUM;
            case 2:
                return Requirement.ValueType.NUM_LIST;
            case 3:
                return Requirement.ValueType.STR;
            case 4:
                return Requirement.ValueType.ENUM;
            case 5:
                return Requirement.ValueType.DATE;
            case 6:
                return Requirement.ValueType.DATE_TIME;
            default:
                return null;
        }
    }

    /**
     * Returns the live list, including values the holders changed in place.
     */
    public List<Requirement> getRequirementList() {
        return requirements;
    }

    /**
     * False for PARAMS and for a mode that was never set.
     */
    private boolean isStatusOrHistoryMode() {
        return mode == Mode.STATUS || mode == Mode.HISTORY;
    }

    /*
     * Create and bind view holder
     * */

    @Override
    public int getItemCount() {
        // Zero while no list has been set, so no rows are created.
        return requirements != null ? requirements.size() : 0;
    }

    // Mark each attribute's view with its valueType for setting proper view holder when binding
    @Override
    public int getItemViewType(int position) {
        // Returns -1 only when the list or the entry is null; onCreateViewHolder then throws,
        // because valueTypeForIndex(-1) is null.
        if (requirements != null) {
            Requirement requirement = requirements.get(position);
            if (requirement != null) {
                // The ordinal doubles as the view type and is decoded by valueTypeForIndex and by
                // the holder constructor.
                return requirement.getValue().getValueType().ordinal();

            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RequirementViewHolder holder, int position) {
        if (requirements != null) {
            // Each bind adds text watchers and listeners that capture this position without
            // removing earlier ones, so the holder is kept out of reuse for other positions.
            holder.setIsRecyclable(false);
            // define bound attribute
            Requirement requirement = requirements.get(position);
            // set correct data for each attribute type
            holder.bindRequirement(requirement, position);
        }
    }

    /**
     * Decodes the view type back to a ValueType and creates the matching custom view in code.
     * NUM_LIST, ENUM, DATE and DATE_TIME share AttributeListView and differ only in how the holder
     * binds them. The view is not inflated into the parent, so it gets MATCH_PARENT width and
     * WRAP_CONTENT height here.
     */
    @NonNull
    @Override
    public RequirementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Get required attribute type
        Requirement.ValueType type = valueTypeForIndex(viewType);

        // An unknown view type, such as -1 from a null entry, stops creation here with an
        // exception.
        if (type == null) {
            throw new RuntimeException();
        }

        View view = null;
        // Create appropriate view for attribute type
        switch (type) {
            case BOOL:
                view = new AttributeCheckboxView(context);
                break;
            case NUM:
                view = new AttributeNumberView(context);
                break;
            case NUM_LIST:
            case ENUM:
            case DATE:
            case DATE_TIME:
                view = new AttributeListView(context);
                break;
            case STR:
                view = new AttributeTextView(context);
                break;
            default:
                break;
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The raw viewType is passed on so the holder looks up only the child ids this view
        // contains.
        return new RequirementViewHolder(view, viewType);
    }

    /**
     * Holder for presenting attributes info.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        // Basic view elements
        private final TextView nameView;

        /**
         * Passed to onItemClick for list-style rows in PARAMS mode.
         */
        private final View rootView;

        // Boolean type elements
        private ImageView checkView;

        // Number type elements
        private EditText numberEdit;

        /**
         * Stepper buttons, given listeners only in PARAMS mode and set to GONE in other modes.
         */
        private View minusButton;

        private View plusButton;

        /**
         * Set only for number and string rows and null for every other type; bindNumber and
         * bindString check it before use.
         */
        private View clickableView;

        // String type elements
        private EditText textEdit;

        // Multiple choice type elements
        private TextView valueView;

        private ImageView arrowView;

        /**
         * Looks up only the children for the view type created for this holder, and fields for
         * other types stay null, so each bind method must run only for its own type. root and
         * attr_name are looked up for every type.
         */
        public RequirementViewHolder(View itemView, int viewType) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root);
            // Set elements for basic types
            nameView = itemView.findViewById(R.id.attr_name);

            // set elements for each attribute type
            if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                checkView = itemView.findViewById(R.id.image_view);
            } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                minusButton = itemView.findViewById(R.id.value_minus);
                numberEdit = itemView.findViewById(R.id.number_value);
                plusButton = itemView.findViewById(R.id.value_plus);
                clickableView = itemView.findViewById(R.id.attr_clickable);
            } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()) {
                valueView = itemView.findViewById(R.id.attr_value);
                arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.ENUM.ordinal()) {
                valueView = itemView.findViewById(R.id.attr_value);
                arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.DATE.ordinal()) {
                valueView = itemView.findViewById(R.id.attr_value);
                arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                valueView = itemView.findViewById(R.id.attr_value);
                arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                textEdit = itemView.findViewById(R.id.attr_text);
                clickableView = itemView.findViewById(R.id.attr_clickable);
            }
        }

        // Re-focus the field and select its whole value on click
        private void onEditClick(EditText editText, View v) {
            // Clearing focus and then requesting it fires the focus listener again, so a tap on a
            // field that already has focus still selects the whole value, ready to be typed over.
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        /**
         * Selecting on focus gain lets typed digits replace the old value instead of being added
         * to it.
         */
        private void onEditFocusChange(EditText editText, View v, boolean hasFocus) {
            if (hasFocus) {
                if (editText.getText() != null) {
                    editText.selectAll();
                }
            }
        }

        // fill boolean, number, string and enum requirements
        // with data from according to attribute type
        private void bindRequirement(Requirement requirement, int position) {
            // Set enabled color to texts and fonts
            nameView.setTextColor(getValueColor(requirement));
            // Set attribute names
            nameView.setText(requirement.getName());
            // Set title style
            nameView.setTypeface(getValueTypeface(requirement));

            // Mark number of exceeded lines with ellipsis
            int maxRequirementNameLines = context.getResources().getInteger(
                    R.integer.sp_transport_attrs_max_lines);

            // The limit comes from the sp_transport_attrs_max_lines integer resource and is
            // applied after layout has measured the name.
            ellipsizeLines(nameView, maxRequirementNameLines);

            // Fill basic content elements with data according to attribute type
            switch (requirement.getValue().getValueType()) {
                case BOOL:
                    bindBoolean(requirement, position);
                    break;
                case NUM:
                    bindNumber(requirement, clickableView, position);
                    break;
                case STR:
                    // The holder's own name and text views are passed in, so the nameView
                    // parameter inside bindString is the same object as the field.
                    bindString(requirement, nameView, textEdit, clickableView, position);
                    break;
                case ENUM:
                    // List-style rows become tappable through onItemClick only in PARAMS mode; in
                    // other modes no click handler is attached here.
                    if (mode == Mode.PARAMS) {
                        onItemClick(rootView, position);
                    }
                    bindEnum(requirement);
                    break;
                case NUM_LIST:
                    if (mode == Mode.PARAMS) {
                        onItemClick(rootView, position);
                    }
                    bindEnum(requirement);
                    break;
                case DATE:
                    if (mode == Mode.PARAMS) {
                        onItemClick(rootView, position);
                    }
                    bindDate(requirement);
                    break;
                case DATE_TIME:
                    if (mode == Mode.PARAMS) {
                        onItemClick(rootView, position);
                    }
                    bindDate(requirement);
                    break;
            }
        }

        // Toggle value for boolean requirement
        // and show state in activity
        private void toggleBoolean(Requirement requirement, int position, View clickView) {
            // update requirement value
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            // update state
            if (requirements != null) {
                // The value was already changed in place above; set stores the same requirement
                // reference again at its bound position.
                requirements.set(position, requirement);
            }
            // update requirement representation
            if (requirement.getValue().getBooleanValue()) {
                // Toggling is wired only in PARAMS mode, so checkedDrawableForMode returns the
                // enabled checked icon here.
                Drawable checkedDrawable = checkedDrawableForMode();

                checkView.setImageDrawable(checkedDrawable);
            } else {
                checkView.setImageDrawable(getUncheckedDrawable());
            }
            // update required name colors effectively
            if (nameView.getCurrentTextColor() != getValueColor(requirement)) {
                nameView.setTextColor(getValueColor(requirement));
                nameView.setTypeface(getValueTypeface(requirement));
            }
        }

        // Add step to number requirement value
        private void stepValue(Requirement requirement, StepDirection stepDirection, EditText editText, String decimalSeparator, View clickView) {
            // Decimal requirements are stepped in double and the result is rounded to float before
            // storage, so 0.1 + 0.2 is stored as the float nearest 0.3 rather than the double
            // 0.30000000000000004.
            if (requirement.getValue().isDecimalValue()) {
                double value = requirement.getValue().getDecimalValue();
                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();
                double increment = requirement.getValue().getTypeNumIncrement();
                float newValue = stepDirection == StepDirection.ADD ? (float) (value + increment) : (float) (value - increment);

                // The bounds are strict, so a result exactly equal to max or min goes to the else
                // branch, which stores that bound itself; the result is the same as an inclusive
                // check.
                if (newValue < maxValue && newValue > minValue) {
                    requirement.getValue().setCurrentValue(newValue);
                } else {
                    // An out-of-range result is clamped to the bound it passed. Any excess beyond
                    // the bound is dropped.
                    if (newValue >= maxValue) {
                        requirement.getValue().setCurrentValue(maxValue);
                    } else {
                        requirement.getValue().setCurrentValue(minValue);
                    }
                }

                // Decimal values are redisplayed with grouping through setValueText, while the
                // whole-number branch below uses setDecimalText.
                setValueText(requirement, editText);
            } else {
                // Whole-number path: the long casts truncate the bounds and the increment toward
                // zero, so a max of 9.9 acts as 9.
                long value = requirement.getValue().getNumberValue();
                long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                long minValue = (long) requirement.getValue().getTypeNumMinValue();
                long increment = (long) requirement.getValue().getTypeNumIncrement();
                long newValue = stepDirection == StepDirection.ADD ? value + increment : value - increment;

                // Inclusive bounds here; for example value 8, increment 3 and max 10 give 11,
                // which is stored as 10.
                if (newValue <= maxValue && newValue >= minValue) {
                    requirement.getValue().setCurrentValue(newValue);
                } else {
                    if (newValue > maxValue) {
                        requirement.getValue().setCurrentValue(maxValue);
                    } else {
                        requirement.getValue().setCurrentValue(minValue);
                    }
                }

                setDecimalText(requirement, editText, decimalSeparator);
            }
        }

        /**
         * Used for the number row's clickable area; it only forwards the row to the
         * ChangeListener.
         */
        private void onEnumClick(Requirement requirement, int position, View clickView) {
            notifyValueChanged(requirement, position);
        }

        /**
         * Used for the string row's clickable area; it only forwards the row to the
         * ChangeListener.
         */
        private void onStringClick(Requirement requirement, int position, View clickView) {
            notifyValueChanged(requirement, position);
        }

        private void setDecimalText(Requirement requirement, EditText editText, String separator) {
            // Builds the text for a number from its value and the given decimal separator. For
            // decimals, a separator other than a dot replaces the dot in Java's float text and the
            // fraction is padded with zeros up to getTypeNumFracLen. For whole numbers,
            // right-to-left layouts pass the digits through latinToArabicDigits.
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                String valueText;

                if (value.isDecimalValue()) {
                    // String.valueOf(float) always uses a dot and switches to exponent form for
                    // large or tiny values, for example "1.0E7" for ten million.
                    valueText = String.valueOf((float) value.getDecimalValue());

                    // Replacement runs only when the text lacks the separator and the separator is
                    // not a dot; with a dot separator the float text is already in the expected
                    // form and takes the else branch.
                    if (!TextUtils.isEmpty(valueText)
                            && !valueText.contains(separator)
                            && !separator.equalsIgnoreCase(".")) {
                        String tempText = valueText.replaceAll("[.]", separator);

                        int separatorIndex = tempText.indexOf(separator);

                        // Worked example: 2.5f with separator "," and fraction length 3 gives
                        // tempText "2,5" and tail "5", so two zeros are added and the result is
                        // "2,500". A tail longer than the fraction length is kept whole.
                        String tail = tempText.substring(separatorIndex + 1);

                        int tailLength = tail.length();

                        int expectedLength = value.getTypeNumFracLen();

                        if (tailLength < value.getTypeNumFracLen()) {
                            int numberOfAdditionalZeroes = expectedLength - tailLength;

                            valueText = tempText + TextHelper.repeat("0", numberOfAdditionalZeroes);
                        } else {
                            valueText = tempText;
                        }

                        valueText = NumberUtils2.replaceArabicDecimalSeparator(valueText);

                        editText.setText(valueText);
                    } else {
                        valueText = NumberUtils2.replaceArabicDecimalSeparator(valueText);

                        editText.setText(valueText);
                    }
                } else {
                    // In left-to-right layouts the long is shown in Latin digits with no grouping,
                    // for example 12345 as "12345".
                    long longValue = value.getNumberValue();

                    if (SystemUtils.isLeftToRight()) {
                        valueText = String.valueOf(longValue);

                        valueText = NumberUtils2.replaceArabicDecimalSeparator(valueText);

                        editText.setText(valueText);
                    } else {
                        String input = String.valueOf(longValue);

                        input = NumberUtils2.replaceArabicDecimalSeparator(input);

                        valueText = NumberUtils2.latinToArabicDigits(input);

                        editText.setText(valueText);
                    }
                }
            }
        }

        /**
         * Fills the number field with grouped text. Decimal values with a fractional part go
         * through FractionFormatter with decimalFormat and the counted decimal places, and whole
         * decimal values go through integerFormat after an int cast. Long values are shown without
         * grouping, and right-to-left layouts pass their digits through latinToArabicDigits.
         */
        private void setValueText(Requirement requirement, EditText editText) {
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                String valueText;

                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float numberValue = (float) value.getDecimalValue();

                        valueText = String.valueOf(numberValue);

                        // The decimal places counted on the float choose the branch: 2.5f has one
                        // place and goes to FractionFormatter, while 3.0f has none and is shown as
                        // integerFormat of 3.
                        int countDecimalPlaces = NumberUtils2.countDecimalPlaces(numberValue);

                        if (countDecimalPlaces > 0) {
                            // decimalFormat is shared, so its minimum fraction digits are reset to
                            // zero on every call before use.
                            decimalFormat.setMinimumFractionDigits(0);
                            String formatted = new FractionFormatter(decimalFormat, countDecimalPlaces)
                                    .formatWithDigitsOf(valueText, numberValue);

                            formatted = NumberUtils2.replaceArabicDecimalSeparator(formatted);

                            editText.setText(formatted);
                        } else {
                            // The int cast truncates, and values outside the int range saturate at
                            // Integer.MAX_VALUE or Integer.MIN_VALUE.
                            String formatted = NumberUtils2.replaceArabicDecimalSeparator(integerFormat.format((int) numberValue));
                            editText.setText(formatted);
                        }
                    } else {
                        valueText = requirement.getValue().getNumberValue() + "";

                        valueText = NumberUtils2.replaceArabicDecimalSeparator(valueText);

                        editText.setText(valueText);
                    }
                } else {
                    long longValue = value.getNumberValue();

                    if (SystemUtils.isLeftToRight()) {
                        valueText = String.valueOf(longValue);

                        valueText = NumberUtils2.replaceArabicDecimalSeparator(valueText);

                        editText.setText(valueText);
                    } else {
                        String input = String.valueOf(longValue);

                        input = NumberUtils2.replaceArabicDecimalSeparator(input);

                        valueText = NumberUtils2.latinToArabicDigits(input);

                        editText.setText(valueText);
                    }
                }
            }
        }

        /**
         * Caps the field at half the screen width minus room for two control-sized items and four
         * small margins. Example: a 1080px screen, 120px control size and 16px small margin give
         * 540 − 120 − 120 − 64 = 236px. Integer division rounds odd screen widths down.
         */
        private void limitInputWidth(EditText editText) {
            int controlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int imageSize = controlSize;

            int maxContainerWidth = ScreenUtils.getScreenWidth() / 2 - imageSize - controlSize;
            int margins = (int) context.getResources().getDimension(R.dimen.small_margin) * 4;
            int maxInputWidth = maxContainerWidth - margins;

            editText.setMaxWidth(maxInputWidth);
        }

        /**
         * Parses each edit back into the requirement. In right-to-left layouts the digits are
         * first turned back into Latin ones; normalizeText then strips spacing and grouping and
         * makes the decimal mark a dot; the result goes to parseDoubleSafe or parseLongSafe,
         * depending on the value kind. bindNumber adds this watcher after setValueText, so the
         * initial text is not parsed back.
         */
        private void addValueWatcher(Requirement requirement, int position, EditText editText) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Edits are dropped while no list is set.
                    if (requirements != null) {
                        String value;
                        if (SystemUtils.isRightToLeft()) {
                            value = NumberUtils2.arabicToLatinDigits(normalizeText(s));
                        } else {
                            value = normalizeText(s);
                        }

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseDoubleSafe(value));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseLongSafe(value));
                        }

                        // Stores at the position captured when the row was bound.
                        requirements.set(position, requirement);
                        // update required name colors effectively
                        if (nameView.getCurrentTextColor() != getValueColor(requirement)) {
                            nameView.setTextColor(getValueColor(requirement));
                            nameView.setTypeface(getValueTypeface(requirement));
                        }
                        if (editText.getCurrentTextColor() != getValueColor(requirement)) {
                            editText.setTextColor(getValueColor(requirement));
                            editText.setTypeface(getValueTypeface(requirement));
                        }
                    }
                }
            });
        }

        /**
         * A view holds one click listener and one focus listener, so these replace any set
         * earlier.
         */
        private void setEditClickListeners(EditText editText) {
            editText.setOnClickListener((v) -> onEditClick(editText, v));
            editText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChange(editText, v, hasFocus));
        }

        /**
         * setFilters replaces any filter set earlier on the field. Decimals get
         * FixedSeparatorsFilter and a NumberTextWatcher with the requirement's fraction length and
         * bounds. Whole numbers get ConfigurableDigitsFilter with the grouping separator as the
         * allowed separator, plus a minus sign when negatives are allowed, and a watcher with zero
         * fraction digits. The watcher is attached only in left-to-right layouts, so right-to-left
         * input depends on the filter and addValueWatcher alone.
         */
        private void applyInputFilter(Requirement requirement, EditText editText, String decimalSeparator, String groupingSeparator) {
            if (requirement.getValue().isDecimalValue()) {
                FixedSeparatorsFilter editTextFilter = new FixedSeparatorsFilter();

                editText.setFilters(new InputFilter[]{editTextFilter});

                if (SystemUtils.isLeftToRight()) {
                    NumberTextWatcher numberTextWatcher = new NumberTextWatcher(editText,
                            groupingSeparator,
                            decimalSeparator,
                            requirement.getValue().getTypeNumFracLen(),
                            requirement.getValue().getTypeNumMaxValue(),
                            requirement.getValue().getTypeNumMinValue());

                    editText.addTextChangedListener(numberTextWatcher);
                }
            } else {
                String separatorsCountString;

                separatorsCountString = groupingSeparator;

                // For example, with a space as the grouping separator and negatives allowed, the
                // filter receives the string "- ".
                if (requirement.getValue().negativeValuesAllowed()) {
                    separatorsCountString = "-" + separatorsCountString;
                }

                ConfigurableDigitsFilter filter = new ConfigurableDigitsFilter();

                filter.setSeparators(separatorsCountString);

                editText.setFilters(new InputFilter[]{filter});

                if (SystemUtils.isLeftToRight()) {
                    NumberTextWatcher numberTextWatcher = new NumberTextWatcher(editText,
                            groupingSeparator,
                            decimalSeparator,
                            0,
                            requirement.getValue().getTypeNumMaxValue(),
                            requirement.getValue().getTypeNumMinValue());

                    editText.addTextChangedListener(numberTextWatcher);
                }
            }
        }

        /**
         * Stores the trimmed text on every change in onTextChanged, so typing " ab " stores "ab".
         * bindString adds this watcher after its initial setText, so that initial text is not
         * written back. The name's style is updated even when no list is set.
         */
        private void addTextWatcher(Requirement requirement, EditText editText, int position) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        String value = s.toString().trim();

                        requirement.getValue().setCurrentValue(value);
                        requirements.set(position, requirement);
                    }
                    // update required name colors effectively
                    if (nameView.getCurrentTextColor() != getValueColor(requirement)) {
                        nameView.setTextColor(getValueColor(requirement));
                        nameView.setTypeface(getValueTypeface(requirement));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        private String normalizeText(Editable s) {
            // Removes all whitespace and grouping separators and turns commas into dots, so
            // "1 234,5" becomes "1234.5".
            String value = s.toString()
                    .trim()
                    .replaceAll("[\\s]", "")
                    .replace(NumberUtils2.getGroupingSeparator2(), "")
                    .replaceAll("[,]", ".");

            // Drops one trailing separator so that a half-typed "12." parses as 12; a lone "." is
            // kept, because the dot test needs more than one character.
            boolean endsWithLeadingSeparator =
                    (value.length() > 1 && value.endsWith("."))
                            || value.endsWith(",");

            if (endsWithLeadingSeparator) {
                value = value.substring(0, value.length() - 1);
            }
            return value;
        }

        /**
         * PARAMS shows the enabled checked icon; every other mode, including an unset one, shows
         * the disabled variant.
         */
        private Drawable checkedDrawableForMode() {
            Drawable checkedDrawable;

            if (mode == Mode.PARAMS) {
                checkedDrawable = getCheckedDrawable();
            } else {
                checkedDrawable = getDisabledCheckedDrawable();
            }

            return checkedDrawable;
        }

    /*
     * Values, colors and styles
     * */

        private int getValueColor(Requirement requirement) {
            // Resolved from resources on each call; callers compare the result with the current
            // text color to skip restyling when nothing changed.
            int valueColor;
            if (requirement != null) {
                // if value is missing, use lighter color
                valueColor = isMissingValue(requirement)
                        ? ContextCompat.getColor(context, R.color.order_history_text_color)
                        : ContextCompat.getColor(context, R.color.toolbar_title_text_color);
            } else {
                valueColor = ContextCompat.getColor(context, R.color.order_history_text_color);
            }
            return valueColor;
        }

        /**
         * A null value or null current value hides the icon but keeps its space (INVISIBLE), and
         * no click is wired.
         */
        private void bindBoolean(Requirement requirement, int position) {
            if (checkView != null) {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateBooleanIcon(requirement);

                    bindBooleanClick(requirement, position);
                } else {
                    checkView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Read-only modes attach no listener, so the icon cannot be toggled there.
         */
        private void bindBooleanClick(Requirement requirement, int position) {
            if (mode == Mode.PARAMS) {
                checkView.setOnClickListener(v -> {
                    toggleBoolean(requirement, position, v);
                });
            }
        }

        private void updateBooleanIcon(Requirement requirement) {
            if (requirement.getValue().getBooleanValue()) {
                Drawable checkedDrawable = checkedDrawableForMode();

                checkView.setImageDrawable(checkedDrawable);
            } else {
                checkView.setImageDrawable(getUncheckedDrawable());

            }
        }

        /**
         * Wires a stepper only when every argument and the requirement's value are non-null;
         * otherwise no listener is set on the button.
         */
        private void setStepClick(View stepView, EditText editText, StepDirection stepDirection, Requirement requirement, String decimalSeparator) {
            if (stepView != null && editText != null && stepDirection != null && requirement != null) {
                if (requirement.getValue() != null) {
                    stepView.setOnClickListener(v -> {
                        stepValue(requirement, stepDirection, editText, decimalSeparator, v);
                    });
                }
            }
        }

        /**
         * Dates are held as epoch milliseconds in the number value, and zero or a negative value
         * shows an em dash. DATE uses day.month.year; DATE_TIME adds hours and minutes, plus
         * seconds when isUseSecondsForDateTime is true; all of them are formatted through
         * OrderTimeManager.
         */
        private void bindDate(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int color = getValueColor(requirement);
                Typeface typeface = getValueTypeface(requirement);

                valueView.setTextColor(color);

                // A null typeface is skipped, so the view keeps its current one.
                if (typeface != null) {
                    valueView.setTypeface(typeface);
                }

                Requirement.Value value = requirement.getValue();
                OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();

                    if (valueType == Requirement.ValueType.DATE) {
                        long dateMillis = value.getNumberValue();

                        if (dateMillis > 0) {
                            Date date = new Date();
                            date.setTime(dateMillis);

                            String formatted = orderTimeManager.formatDate(date, "dd.MM.yyyy");

                            valueView.setText(formatted);
                        } else {
                            valueView.setText("—");
                        }
                    } else if (valueType == Requirement.ValueType.DATE_TIME) {
                        long dateTimeMillis = value.getNumberValue();

                        if (dateTimeMillis > 0) {
                            Date date = new Date();
                            date.setTime(dateTimeMillis);

                            if (value.isUseSecondsForDateTime()) {
                                String formatted = orderTimeManager.formatDate(date, "dd.MM.yyyy HH:mm:ss");

                                valueView.setText(formatted);
                            } else {
                                String formatted = orderTimeManager.formatDate(date, "dd.MM.yyyy HH:mm");

                                valueView.setText(formatted);
                            }
                        } else {
                            valueView.setText("—");
                        }
                    }

                    // The arrow is shown only in PARAMS mode, the same mode in which
                    // bindRequirement wired onItemClick for this row.
                    if (mode == Mode.PARAMS) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }
                }

                // Read-only modes remove the right margin and right padding, pulling the value to
                // the right edge.
                if (isStatusOrHistoryMode()) {
                    removeRightMarginOf(valueView);
                    removeLeftPaddingOf(valueView);
                }
            }
        }

        /**
         * Handles both NUM_LIST and ENUM rows; NUM_LIST shows a formatted number and ENUM shows
         * the stored string.
         */
        private void bindEnum(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                valueView.setTextColor(getValueColor(requirement));
                valueView.setTypeface(getValueTypeface(requirement));

                Requirement.Value value = requirement.getValue();
                String valueString;
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        double number = value.getDecimalValue();
                        int trimmed = (int) number;

                        // Whole numbers use the integer format, so 3.0 shows as "3". Other values
                        // keep the decimal places counted on the double itself.
                        if (number - trimmed == 0.0) {
                            valueString = integerFormat.format(trimmed);
                        } else {
                            valueString = String.valueOf(number);

                            if (!TextUtils.isEmpty(valueString)) {
                                // Example: 2.75 prints as "2.75", and BigDecimal strips it to
                                // scale 2, so FractionFormatter uses two places. BigDecimal also
                                // reads exponent text, so "1.0E-4" gives 4 places. Math.max keeps
                                // the count at zero or above.
                                int countDecimalPlaces = Math.max(0, new BigDecimal(valueString).stripTrailingZeros().scale());
                                valueString = new FractionFormatter(decimalFormat, countDecimalPlaces).formatWithDigitsOf(valueString, number);
                            }
                        }

                        valueView.setText(valueString);
                    } else if (valueType == Requirement.ValueType.ENUM) {
                        // TextUtils.isEmpty is true for null too, so a null or empty string shows
                        // an em dash.
                        valueString = value.getStringValue();
                        if (TextUtils.isEmpty(valueString)) {
                            valueString = "—";
                        }

                        valueView.setText(valueString);
                    }

                    if (mode == Mode.PARAMS) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }
                }

                if (isStatusOrHistoryMode()) {
                    removeRightMarginOf(valueView);
                    removeLeftPaddingOf(valueView);
                }
            }
        }

        /**
         * Waits for the next global layout so the line count is known, then removes itself so it
         * runs once per call. When the text wraps past maxLines, it is cut near the end of the
         * last allowed line and given an ellipsis, and the line count is fixed at maxLines;
         * otherwise it is fixed at the measured count.
         */
        private void ellipsizeLines(TextView textView, int maxLines) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int lines = textView.getLineCount();

                    if (lines > maxLines) {
                        int end = textView.getLayout().getLineEnd(maxLines - 1);

                        String text = textView.getText().subSequence(0, end - maxLines).toString().trim() + "…";

                        textView.setText(text);
                        textView.setLines(maxLines);
                    } else {
                        textView.setLines(textView.getLineCount());
                    }
                }
            });
        }

        /**
         * Order matters: filters and the NumberTextWatcher are attached before setValueText, so
         * the initial text passes through them, and addValueWatcher comes after it, so that text
         * is not parsed back into the requirement. Nothing is bound unless both steppers and the
         * field were found for this view type.
         */
        private void bindNumber(Requirement requirement, View clickView, int position) {
            if (minusButton != null && numberEdit != null && plusButton != null) {
                numberEdit.setTextColor(getValueColor(requirement));
                numberEdit.setTypeface(getValueTypeface(requirement));

                if (requirement.getValue() != null) {
                    String decimalSeparator = NumberUtils2.getDecimalSeparator2();
                    String groupingSeparator = NumberUtils2.getGroupingSeparator2();

                    // Read-only modes hide both steppers with GONE, so they take no space.
                    if (mode == Mode.PARAMS) {
                        setStepClick(minusButton, numberEdit, StepDirection.SUB, requirement, decimalSeparator);
                    } else {
                        minusButton.setVisibility(View.GONE);
                    }

                    if (mode == Mode.PARAMS) {
                        setStepClick(plusButton, numberEdit, StepDirection.ADD, requirement, decimalSeparator);
                    } else {
                        plusButton.setVisibility(View.GONE);
                    }

                    setEditClickListeners(numberEdit);

                    limitInputWidth(numberEdit);

                    applyInputFilter(requirement, numberEdit, decimalSeparator, groupingSeparator);

                    setValueText(requirement, numberEdit);

                    addValueWatcher(requirement, position, numberEdit);

                    // The field accepts input only in PARAMS mode.
                    numberEdit.setEnabled(mode == Mode.PARAMS);

                    // The clickable area of a number row reports to the ChangeListener through
                    // onEnumClick.
                    if (mode == Mode.PARAMS && clickView != null) {
                        clickView.setOnClickListener((v) -> onEnumClick(requirement, position, v));
                    }

                    if (isStatusOrHistoryMode()) {
                        alignTextRight(numberEdit);
                        removeRightMarginOf(numberEdit);
                        removeLeftPaddingOf(numberEdit);
                    }
                }
            }
        }

        /**
         * Empty or null stored text leaves the field as it was, since setText runs only for
         * non-empty values. The text watcher is added after that setText, and the LengthFilter is
         * set last, so the filter applies to later changes rather than to the text already shown.
         */
        private void bindString(Requirement requirement, TextView nameView, EditText textEdit, View clickView, int position) {
            if (requirement != null && requirement.getValue() != null && textEdit != null) {
                nameView.setTextColor(getValueColor(requirement));
                nameView.setTypeface(getValueTypeface(requirement));

                String value = requirement.getValue().getStringValue();

                if (!TextUtils.isEmpty(value)) {
                    textEdit.setText(value);
                }

                if (mode == Mode.PARAMS && clickView != null) {
                    clickView.setOnClickListener((v) -> onStringClick(requirement, position, v));
                }

                addTextWatcher(requirement, textEdit, position);

                textEdit.setEnabled(mode == Mode.PARAMS);

                textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});

                if (isStatusOrHistoryMode()) {
                    removeRightMarginOf(textEdit);
                    removeLeftPaddingOf(textEdit);
                }
            }
        }
    }

    /**
     * Mirrors getValueColor: the light typeface marks a missing value or a null requirement, and
     * the regular one marks a present value; both come from static fields on WorkTypeAdapter.
     */
    private Typeface getValueTypeface(Requirement requirement) {
        if (requirement != null) {
            if (isMissingValue(requirement))
                return WorkTypeAdapter.lightTypeface;
            else
                return WorkTypeAdapter.regularTypeface;
        } else {
            return WorkTypeAdapter.lightTypeface;
        }
    }

    /**
     * A value counts as missing only in PARAMS mode, and only for an unchecked BOOL or an empty,
     * non-null string on STR, DATE or DATE_TIME rows. A null string, NUM, NUM_LIST and ENUM are
     * never missing, so every row in STATUS or HISTORY uses the regular color and typeface.
     */
    private boolean isMissingValue(Requirement requirement) {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            Requirement.ValueType valueType = value.getValueType();

            return mode == Mode.PARAMS && ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue())
                    || (((valueType == Requirement.ValueType.STR) || (valueType == Requirement.ValueType.DATE) || (valueType == Requirement.ValueType.DATE_TIME)) && value.getStringValue() != null && value.getStringValue().isEmpty()));
        }

        return false;
    }

    /**
     * PARAMS is the only mode that wires edits and clicks; STATUS and HISTORY take the same paths
     * everywhere in this adapter.
     */
    public enum Mode {
        /*
         * Editable requirement parameters presentation
         * */
        PARAMS,
        /*
         * Readonly requirement presentation on status screen
         * */
        STATUS,
        /*
         * Readonly requirement presentation in history
         * */
        HISTORY
    }

    /**
     * In stepValue, ADD adds the requirement's increment and SUB subtracts it, before the result
     * is clamped to the bounds.
     */
    public enum StepDirection {
        ADD, SUB
    }
}
