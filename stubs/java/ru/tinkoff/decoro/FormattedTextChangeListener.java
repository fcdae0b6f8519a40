// Stand-in for the Decoro input-mask library (not served by the registries):
// told before and after a watcher formats the text.
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.watchers.FormatWatcher;

public interface FormattedTextChangeListener {
    boolean beforeFormatting(String oldValue, String newValue);

    void onTextFormatted(FormatWatcher formatter, String newFormattedText);
}
