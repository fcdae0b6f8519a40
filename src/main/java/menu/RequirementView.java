/*
 * Renders one Requirement as a single line, "name - value", in the inflated TextView, with the
 * value formatted by type. Booleans show only the name when true, and dates and times become
 * day-first text. Whole numbers use a shared integer format. Decimals use a shared grouped format
 * padded to the number of decimal places found by countDecimalPlaces. Callers set the requirement,
 * call showAlert, and can then read the line back with getText.
 */
package menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.TextHelper;
import app.ordertime.OrderTimeManager;
import app.ui.base.BaseCustomView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

public class RequirementView extends BaseCustomView {

    public Requirement requirement;
    public TextView textView;

    /**
     * Static, so every RequirementView shares one instance.
     */
    public final static DecimalFormat wholeFormat = NumberUtils.getIntegerFormat();
    /**
     * Shared by all instances and mutated in showAlert; a minimum fraction digit count set by one
     * view stays in place for the next.
     */
    public final static DecimalFormat fractionFormat = NumberUtils.getGroupedFormat();

    public RequirementView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View container = inflater.inflate(R.layout.layout_menu_special_transport_attr_view, this, true);

        textView = container.findViewById(R.id.work_attrs_name);
    }

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    //region BaseCustomView override methods
    @Override
    public void showAlert() {
        // With no requirement or no value, the text stays at whatever it was before.
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                switch (value.getValueType()) {
                    case BOOL:
                        // A false flag sets no text at all, so the row shows no name.
                        if (value.getBooleanValue()) {
                            textView.setText(requirement.getName());
                        }
                        break;
                    case DATE:
                    case DATE_TIME:
                    {
                        // The number is read as milliseconds since the epoch. Zero or negative
                        // values set no text.
                        long dateTime = value.getNumberValue();
                        if (dateTime > 0) {
                            Date date = new Date(dateTime);
                            String dateString;
                            if (value.getValueType() == Requirement.ValueType.DATE) {
                                dateString = OrderTimeManager.getInstance().formatDate(date, "dd.MM.yyyy");
                            } else {
                                // DATE_TIME includes seconds only when the value asks for them.
                                dateString = OrderTimeManager.getInstance().formatDate(date, value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");
                            }
                            textView.setText(String.format("%1$s - %2$s", requirement.getName(), dateString));
                        }
                        break;
                    }
                    case NUM:
                        if (!value.isDecimalValue()) {
                            long number = value.getNumberValue();
                            textView.setText(String.format("%1$s - %2$s", requirement.getName(), wholeFormat.format(number)));
                        } else {
                            double dNumber = value.getDecimalValue();

                            String stringDNumber = String.valueOf(dNumber);
                            if (!TextUtils.isEmpty(stringDNumber)) {
                                // Example: 2.5 counts 1 place, and 3.0 counts 0, which takes the
                                // whole-number branch below.
                                int countDecimalPlaces = countDecimalPlaces(dNumber);
                                if (countDecimalPlaces > 0) {
                                    // This minimum is written into the shared static format, not a
                                    // copy.
                                    fractionFormat.setMinimumFractionDigits(countDecimalPlaces);
                                    FractionFormatter formatter = new FractionFormatter(fractionFormat, countDecimalPlaces);

                                    String formatResult = formatter.formatWithDigitsOf(stringDNumber, dNumber);

                                    // fractionLength counts the characters after the locale
                                    // decimal separator.
                                    int fractionStartIndex = formatResult.indexOf(fractionFormat.getDecimalFormatSymbols().getDecimalSeparator());

                                    int fractionLength = formatResult.substring(fractionStartIndex + 1).length();
                                    // When the formatter ends on the separator NumberUtils2
                                    // reports, all counted places are appended as zeros. For
                                    // example, "1," with 2 places becomes "1,00".
                                    if (formatResult.endsWith(NumberUtils2.getDecimalSeparator2())) {

                                        String fraction = TextHelper.repeat("0", countDecimalPlaces);

                                        String fractionedNumber = formatResult + fraction;

                                        textView.setText(String.format("%1$s - %2$s", requirement.getName(), fractionedNumber));

                                    } else if (fractionLength < countDecimalPlaces) {

                                        // Pads short fractions. For example, a result of "1.2"
                                        // with 2 counted places has fractionLength 1, so one zero
                                        // is added, giving "1.20".
                                        String zero = TextHelper.repeat("0", countDecimalPlaces - fractionLength);

                                        String normalized = formatResult + zero;

                                        textView.setText(String.format("%1$s - %2$s", requirement.getName(), normalized));

                                    } else {
                                        textView.setText(String.format("%1$s - %2$s", requirement.getName(), formatter.formatWithDigitsOf(stringDNumber, dNumber)));
                                    }
                                } else {
                                    // With no counted places, the value is cut to an int and shown
                                    // without a fraction.
                                    int integerPart = (int) dNumber;
                                    textView.setText(String.format("%1$s - %2$s", requirement.getName(), wholeFormat.format(integerPart)));
                                }
                            }
                        }
                        break;
                    case NUM_LIST:
                        double dNumber = value.getDecimalValue();
                        int wholePart = (int) dNumber;
                        // Example: 4.0 minus its whole part 4 is 0, so "4" is shown; 4.5 goes to
                        // the fraction branch.
                        if ((dNumber - wholePart) == 0) {
                            textView.setText(String.format("%1$s - %2$s", requirement.getName(), wholeFormat.format(wholePart)));
                        } else {
                            String stringDNumber = String.valueOf(dNumber);
                            if (!TextUtils.isEmpty(stringDNumber)) {
                                int countDecimalPlaces = countDecimalPlaces(dNumber);
                                FractionFormatter formatter = new FractionFormatter(fractionFormat, countDecimalPlaces);
                                textView.setText(String.format("%1$s - %2$s", requirement.getName(), formatter.formatWithDigitsOf(stringDNumber, dNumber)));
                            }
                        }
                        break;
                    case ENUM:
                    case STR:
                        // TextUtils.isEmpty also covers null, so a missing string shows an em dash
                        // instead.
                        textView.setText(String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(value.getStringValue()) ? "—" : value.getStringValue()));
                        break;
                }
            }
        }
    }
    //endregion

    private static int countDecimalPlaces(double number) {
        // Zero, NaN and infinities report no decimal places, which sends callers to the
        // whole-number output.
        if (number == 0 || Double.isNaN(number) || Double.isInfinite(number)) {
            return 0;
        }
        // A value kept as a Float (RequirementsAdapter2's plus and minus) is counted as that float
        if ((float) number == number) {
            // Example: 0.125 is exact as a float, so the float routine counts its places.
            return NumberUtils2.countDecimalPlaces((float) number);
        }
        // Example: 0.1 differs from its float, so "0.1" gives scale 1. For 1500.3 the scale is 1,
        // and for a whole value such as 1.0E7 stripping trailing zeros yields a negative scale,
        // which max clamps to 0.
        int scale = new BigDecimal(String.valueOf(number)).stripTrailingZeros().scale();
        return Math.max(scale, 0);
    }

    //region Public methods
    public String getText() {
        // Returns the line showAlert last wrote, or the layout's initial text if showAlert set
        // none.
        return textView.getText().toString();
    }
    //endregion
}
