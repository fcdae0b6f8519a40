/*
 * Adds an extension that sends each text change of a TextInputEditText to one callback, leaving
 * the before-change and after-change hooks empty; each call adds one more watcher.
 */
package textwatch

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText

fun TextInputEditText.setOnTextChanged(callback: ((String?) -> Unit)?) {
  addTextChangedListener(object : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      // Kotlin's nullable toString turns a null sequence into the string "null", so the callback
      // never receives null itself.
      callback?.invoke(s.toString())
    }
  })
}
