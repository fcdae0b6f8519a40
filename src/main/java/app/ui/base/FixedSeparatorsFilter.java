/*
 * Input filter that accepts an insertion only when all of its source text is digits, whitespace or
 * the separator characters in separatorsRange, and drops it otherwise.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FixedSeparatorsFilter implements InputFilter {
    public String separatorsRange = "-\\s.,";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Whitespace is always allowed, whatever separatorsRange holds, and the pattern is rebuilt
        // from that field on every call.
        final Pattern pattern = Pattern.compile("[\\d\\s"+ separatorsRange +"]+");
        final Matcher matcher = pattern.matcher(source.toString());

        return matcher.matches() ? null : "";
    }
}
