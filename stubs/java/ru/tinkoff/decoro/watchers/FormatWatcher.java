// Stand-in for the Decoro input-mask library (not served by the registries):
// formats a text field through a mask as the user types.
package ru.tinkoff.decoro.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.Mask;

public abstract class FormatWatcher implements TextWatcher {
    private FormattedTextChangeListener callback;
    private boolean formatting;
    private String before = "";

    protected abstract Mask getMask();

    private TextView textView;

    public void installOn(TextView textView) {
        this.textView = textView;
        textView.addTextChangedListener(this);
    }

    public void removeFromTextView() {
        if (textView != null) {
            textView.removeTextChangedListener(this);
            textView = null;
        }
    }

    public void setCallback(FormattedTextChangeListener callback) {
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        before = s.toString();
    }

    /**
     * Empty in this stub, unlike Decoro, which tracks the changed range here; afterTextChanged
     * instead refills the whole mask from all the text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String typed = s.toString();
        if (callback != null && callback.beforeFormatting(before, typed)) return;
        Mask mask = getMask();
        mask.insertFront(typed);
        String formatted = mask.toString();
        if (!formatted.equals(typed)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
        if (callback != null) callback.onTextFormatted(this, formatted);
    }
}
