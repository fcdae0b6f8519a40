/*
 * Text watcher for an address input field that passes each text change to a Kotlin listener as a
 * String. After each change it recolours the field, using the title colour when there is text and
 * the inactive colour when it is empty. onTextChanged runs before afterTextChanged, so the
 * listener sees the new text before the colour changes.
 */
package favorite;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrenix.obsavan.R;

import app.addresses.ui.AddressInputView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AddressTextWatcher implements TextWatcher {
    public final TextInputEditText $editText;
    public final AddressInputView this$0;
    public final Function1<? super String, Unit> $listener;

    public AddressTextWatcher(TextInputEditText textInputEditText, AddressInputView addressInputView, Function1<? super String, Unit> listener) {
        this.$editText = textInputEditText;
        this.this$0 = addressInputView;
        this.$listener = listener;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // String.valueOf maps a null Editable to the text "null", so that case takes the non-empty
        // branch.
        if (String.valueOf(editable).length() > 0) {
            $editText.setTextColor(ContextCompat.getColor(this.this$0.getContext(), R.color.toolbar_title_text_color));
        } else {
            $editText.setTextColor(ContextCompat.getColor(this.this$0.getContext(), R.color.favorite_inactive_text_color));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The listener is called on every change, including deletions that leave the field empty,
        // in which case it gets "".
        $listener.invoke(String.valueOf(s));
    }
}
