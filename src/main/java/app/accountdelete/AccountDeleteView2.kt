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
            setClickListener { callback?.call() }
            setBackButtonFlags(true, false)
            showAlert()
        }
    }

    override fun getEditView(): View = phoneInput

    override fun setHelperText(str: String?) {
        helperView.text = str
        helperView.visibility = if (str.isNullOrEmpty()) GONE else VISIBLE
    }

    override fun setPhoneHint(str: String?) {
        hintView.text = str
    }

    override fun setDeleteButtonState(z: Boolean) {
        deleteButton.isEnabled = z
    }

    override fun setButtonClickHandler(function0: Function0<*>) {
        deleteButton.setOnClickListener { function0.invoke() }
    }

    /**
     * Fills the phone input: the formatted phone as its hint, the phone prefix as its text, and
     * the error line. Each edit goes to onTextChanged; the keyboard's done key to onDone.
     */
    override fun showConfirmDialog(
        str: String?,
        str2: String?,
        str3: String?,
        function1: Function1<*, *>,
        function0: Function0<*>,
    ) {
        @Suppress("UNCHECKED_CAST")
        val onTextChanged = function1 as (String) -> Unit
        phoneInput.hint = str
        phoneInput.setText(str2)
        phoneInput.setSelection(phoneInput.text.length)
        setHelperText(str3)
        phoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                onTextChanged(s?.toString() ?: "")
            }
        })
        phoneInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) function0.invoke()
            actionId == EditorInfo.IME_ACTION_DONE
        }
    }
}
