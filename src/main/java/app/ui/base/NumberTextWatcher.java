/*
 * Rewrites the field's text after each change: afterTextChanged removes grouping, splits whole and
 * fraction at the decimal separator, trims and clamps the value, regroups the whole part in threes
 * and writes the result back only when it differs from what is shown.
 */
package app.ui.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;

/**
 * Keeps a number field grouped in threes with the grouping separator, cuts the fraction after
 * fractionDigits digits (none when 0) and keeps the value within min and max: a typed value over
 * max is replaced by max, and a value under min by min.
 */
public class NumberTextWatcher implements TextWatcher {
    private final EditText field;
    private final String grouping;
    private final String decimal;
    private final int fractionDigits;
    private final double max;
    private final double min;
    /**
     * Set while this watcher replaces the text, so the afterTextChanged call that the replace
     * triggers returns at once instead of recursing.
     */
    private boolean editing;

    public NumberTextWatcher(EditText field, String grouping, String decimal, int fractionDigits, double max, double min) {
        this.field = field;
        this.grouping = grouping;
        this.decimal = decimal;
        this.fractionDigits = fractionDigits;
        this.max = max;
        this.min = min;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) return;
        String raw = grouping.isEmpty() ? s.toString() : s.toString().replace(grouping, "");
        boolean negative = raw.startsWith("-");
        if (negative) raw = raw.substring(1);
        int point = decimal.isEmpty() ? -1 : raw.indexOf(decimal);
        String whole = point < 0 ? raw : raw.substring(0, point);
        // Any further decimal separators are dropped, so "1.2.3" gives fraction "23"; with
        // fractionDigits 0 the fraction is null and the separator vanishes.
        String fraction = point < 0 || fractionDigits == 0 ? null : raw.substring(point + decimal.length()).replace(decimal, "");
        if (fraction != null && fraction.length() > fractionDigits) fraction = fraction.substring(0, fractionDigits);
        if (!whole.isEmpty()) {
            BigDecimal value = new BigDecimal((negative ? "-" : "") + whole + (fraction == null || fraction.isEmpty() ? "" : "." + fraction));
            if (value.doubleValue() > max || value.doubleValue() < min) {
                // stripTrailingZeros drops the ".0" that valueOf gives a whole double, so max 500
                // yields whole "500" and no fraction.
                BigDecimal bound = BigDecimal.valueOf(value.doubleValue() > max ? max : min).stripTrailingZeros();
                negative = bound.signum() < 0;
                String plain = bound.abs().toPlainString();
                int dot = plain.indexOf('.');
                whole = dot < 0 ? plain : plain.substring(0, dot);
                fraction = dot < 0 ? null : plain.substring(dot + 1);
            }
            // Round-trips through BigDecimal to drop leading zeros: "007" becomes "7".
            whole = new BigDecimal(whole).toBigInteger().toString();
        }
        StringBuilder out = new StringBuilder(whole);
        // Inserts separators from the right: with grouping "," the text "12345" gets one at index
        // 2, giving "12,345".
        for (int i = out.length() - 3; i > 0; i -= 3) out.insert(i, grouping);
        if (negative) out.insert(0, '-');
        // Keeps a typed trailing separator, so "12." stays "12." while the fraction is still being
        // typed.
        if (fraction != null && (point >= 0 || !fraction.isEmpty())) out.append(decimal).append(fraction);
        String result = out.toString();
        if (!result.equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), result);
            editing = false;
            field.setSelection(field.getText().length());
        }
    }
}
