/*
 * Lets subclasses hide the keyboard for a text view through BaseCustomView.hideKeyboard; a null
 * view is ignored.
 */
package quaneza

import android.content.Context
import android.widget.TextView
import app.ui.base.BaseCustomView

internal abstract class KeyboardAwareView(context: Context) : BaseCustomView(context) {
    fun dismissKeyboard(view: TextView?) {
        view?.run {
            this@KeyboardAwareView.hideKeyboard(this)
        }
    }
}
