/*
 * Input filter like the basic one, but its allowed set adds symbols such as *, %, #, @, square
 * brackets, &, $, the ruble and euro signs, the right single quote, ~ and _.
 */
package app.ui.base;

import android.text.InputFilter;
import android.text.Spanned;

public class ExtendedTextFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Each char is tested on its own, so a character outside the basic plane arrives as two
        // surrogate chars, and neither passes the letter-or-digit test.
        final StringBuilder builder = new StringBuilder();
        for (int index = start; index < end; index++) {
            final char ch = source.charAt(index);
            if (Character.isLetterOrDigit(ch) || Character.isWhitespace(ch)
                    || ch == '-' || ch == '.' || ch == ';' || ch == ':' || ch == ','
                    || ch == '?' || ch == '!' || ch == '№' || ch == '('
                    || ch == ')' || ch == '+' || ch == '/' || ch == '\\'
                    || ch == '\'' || ch == '"' || ch == '='
                    || ch == '>' || ch == '<' || ch == '*'
                    || ch == '%' || ch == '#' || ch == '@'
                    || ch == '[' || ch == ']' || ch == '&'
                    || ch == '$' || ch == '₽' || ch == '€'
                    || ch == '’' || ch == '~' || ch == '_'
            ) {
                builder.append(ch);
            }
        }

        // Returning null keeps the input as typed; otherwise the reduced text replaces it, so
        // "a^b" becomes "ab".
        if (builder.length() != (end - start)) {
            return builder.toString();
        }
        return null;
    }
}
