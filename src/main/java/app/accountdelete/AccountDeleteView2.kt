/*
 * Shows the account deletion form and passes user actions out through handlers. The delete button
 * calls the click handler, each edit of the phone input sends its text to the text handler, and
 * the keyboard's done key calls the done handler. Enabling the button and filling the hint and
 * error line are left to whoever holds the AccountDeleteView interface.
 */
package app.accountdelete

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/**
 * The account deletion form: the masked phone hint, the phone input with its error line, and the
 * delete button that stays disabled until the typed phone matches the account's.
 */
class AccountDeleteView2(context: Context) : BaseCustomView(context), AccountDeleteView {

    private val hintView: TextView
    private val phoneInput: EditText
    private val helperView: TextView
    private val deleteButton: Button

    init {
        // Inflating with attachToRoot true puts the layout under this view, which the findViewById
        // calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.layout_account_delete_view, this, true)
        hintView = findViewById(R.id.account_delete_phone_hint)
        phoneInput = findViewById(R.id.account_delete_phone_value)
        helperView = findViewById(R.id.account_delete_phone_info)
        deleteButton = findViewById(R.id.account_delete_button)
    }

    override fun showAlert() {}

    override fun setTopBar(topView: TopBarView, callback: Callback?) {
        topView.run {
            setShouldShowTitle(true)
            title = context.getString(R.string.top_menu_layout_account_delete_text)
            configureTitleView()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            // The back click is passed on only when a callback was given; with null the click does
            // nothing.
            setClickListener { callback?.call() }
            setBackButtonFlags(true, false)
            showAlert()
        }
    }

    override fun getEditView(): View = phoneInput

    override fun setHelperText(text: String?) {
        helperView.text = text
        // The error line takes no space while there is no text, and shows again once a non-empty
        // text is set.
        helperView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    override fun setPhoneHint(hint: String?) {
        hintView.text = hint
    }

    override fun setDeleteButtonState(enabled: Boolean) {
        deleteButton.isEnabled = enabled
    }

    /**
     * Each call replaces the button's earlier listener; whatever the handler returns is ignored.
     */
    override fun setButtonClickHandler(clickHandler: Function0<*>) {
        deleteButton.setOnClickListener { clickHandler.invoke() }
    }

    /**
     * Fills the phone input: the formatted phone as its hint, the phone prefix as its text, and
     * the error line. Each edit goes to onTextChanged; the keyboard's done key to onDone.
     */
    override fun showConfirmDialog(
        phoneHint: String?,
        phoneText: String?,
        errorText: String?,
        textChangedHandler: Function1<*, *>,
        doneHandler: Function0<*>,
    ) {
        // Because of erasure the cast is not checked here, so a handler that takes another
        // argument type fails only when the first edit calls it.
        @Suppress("UNCHECKED_CAST")
        val onTextChanged = textChangedHandler as (String) -> Unit
        phoneInput.hint = phoneHint
        phoneInput.setText(phoneText)
        // Puts the cursor after the prefix, so typing continues from it.
        phoneInput.setSelection(phoneInput.text.length)
        setHelperText(errorText)
        // This call's watcher is added after setText, so the prefix set above is not reported to
        // it as an edit.
        phoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                onTextChanged(s?.toString() ?: "")
            }
        })
        phoneInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) doneHandler.invoke()
            // Only the done action is consumed; returning false for others leaves their default
            // handling in place.
            actionId == EditorInfo.IME_ACTION_DONE
        }
    }
}
