/*
 * Input filter that removes every character outside an allowed set of letters, digits, whitespace
 * and common punctuation from text being typed or pasted.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

public class BasicTextFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Collects the kept characters of source from start to end, in their original order.
        final StringBuilder builder = new StringBuilder();
        for (int index = start; index < end; index++) {
            final char ch = source.charAt(index);
            if (Character.isLetterOrDigit(ch) || Character.isWhitespace(ch)
                    || ch == '-' || ch == '.' || ch == ';' || ch == ':' || ch == ','
                    || ch == '?' || ch == '!' || ch == '№' || ch == '('
                    || ch == ')' || ch == '+' || ch == '/' || ch == '\\'
                    || ch == '\'' || ch == '"' || ch == '='
                    || ch == '>' || ch == '<'
            ) {
                builder.append(ch);
            }
        }

        // Returning null makes the framework accept the input unchanged, and a shorter string
        // replaces it. For example, typing "a$b" yields "ab", which has length 2 against 3, so
        // "ab" is returned.
        if (builder.length() != (end - start)) {
            return builder.toString();
        }
        return null;
    }
}
