/*
 * Input filter that accepts an insertion only when all of it is digits or characters from a
 * separator class that can be changed.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigurableDigitsFilter implements InputFilter {
    public String separatorsRange = "-\\s.,";

    public void setSeparators(String separators) {
        // The string is inserted into a regex character class, so it must be valid there. Null
        // becomes empty, which allows digits only.
        this.separatorsRange = separators == null ? "" : separators;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The pattern is rebuilt on every call. An empty source fails the +, so the filter returns
        // "", which leaves a deletion as it is. A rejected insertion is dropped whole, not
        // trimmed.
        final Pattern pattern = Pattern.compile("[\\d"+ separatorsRange +"]+");
        final Matcher matcher = pattern.matcher(source.toString());
        return matcher.matches() ? null : "";
    }
}
