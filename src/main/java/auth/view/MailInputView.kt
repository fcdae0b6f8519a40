/*
 * A mail-check screen with a header that names the given mail and one action button. The button's
 * label is set when the view is constructed, and its click goes to a handler the caller supplies.
 */
package auth.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class MailInputView(context: Context) : BaseCustomView(context) {
    private var header: TextView? = null
    private var actionButton: Button? = null

    /**
     * Gives callers the action button itself.
     */
    val mailConfirmationActionButton: Button?
        get() = actionButton

    init {
        setupLayout()
    }

    override fun showAlert() {
    }

    private fun setupLayout() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_auth_mail_input_view, this, false)
            .also { addView(it) }
        bindViews()
        setButtonText()
    }

    private fun bindViews() {
        header = findViewById(R.id.auth_view_mail_confirmed_header)
        actionButton = findViewById(R.id.auth_view_mail_confirmed_button)
    }

    /**
     * The resource string is used as a String.format pattern in the default locale, with the mail
     * as its only argument. A pattern that needs more arguments throws
     * MissingFormatArgumentException.
     */
    fun setHeader(mail: String) {
        val headerFormat = context.getString(R.string.auth_view_mail_check_msg)
        val headerText = String.format(headerFormat, mail)
        header?.text = headerText
    }

    fun setActionButtonHandler(actionHandler: () -> Unit) {
        actionButton?.setOnClickListener {
            actionHandler.invoke()
        }
    }

    private fun setButtonText() {
        actionButton?.setText(R.string.activity_taxi_company_select_button)
    }
}
