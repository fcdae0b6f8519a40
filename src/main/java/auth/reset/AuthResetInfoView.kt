/*
 * Shows the final step of a password reset: a header, the login and the password in two text
 * fields, a copy button beside each, and a next button. The view does no copying or navigation
 * itself. setLoginInfo, setPasswordInfo and setNextHandler hand in the values and callbacks, and
 * each call replaces the previous click listener on its button. Fixed texts and copy icons are
 * applied once at construction, after the layout is added and its views are looked up.
 */
package auth.reset

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils

class AuthResetInfoView(context: Context) : BaseCustomView(context) {

    private var headerView: TextView? = null
    private var loginLayout: TextInputLayout? = null
    private var loginEdit: TextInputEditText? = null
    private var loginCopyButton: ImageView? = null
    private var passwordLayout: TextInputLayout? = null
    private var passwordEdit: TextInputEditText? = null
    private var passwordCopyButton: ImageView? = null
    private var nextButton: Button? = null

    init {
        setupResetInfoLayout()
    }

    private fun setupResetInfoLayout() {
        // The layout is inflated against this view for its params, then added manually.
        LayoutInflater.from(context).inflate(
            R.layout.layout_auth_reset_info_view,
            this,
            false
        ).also {
            addView(it)
        }

        // The lookups must follow addView, since findViewById searches only attached children.
        bindResetInfoViews()
        applyResetInfoTexts()
    }

    private fun bindResetInfoViews() {
        headerView = findViewById(R.id.auth_view_user_login_header)
        loginLayout = findViewById(R.id.auth_view_user_login_layout)
        loginEdit = findViewById(R.id.auth_view_user_login_edit)
        loginCopyButton = findViewById(R.id.auth_view_user_login_copy)
        passwordLayout = findViewById(R.id.auth_view_user_pass_layout)
        passwordEdit = findViewById(R.id.auth_view_user_pass_edit)
        passwordCopyButton = findViewById(R.id.auth_view_user_pass_copy)
        nextButton = findViewById(R.id.auth_view_mail_pass_reset_button)
    }

    private fun applyResetInfoTexts() {
        headerView?.setText(R.string.auth_view_pass_reset_finish_title)

        nextButton?.setText(R.string.activity_taxi_company_select_button)

        // Both copy buttons get an icon built from the same drawable and two colour resources, one
        // of them named for the pressed state.
        loginCopyButton?.setImageDrawable(
            BitmapUtils.createTintedStateDrawable(
                context,
                R.drawable.ic_auth_view_data_copy,
                R.color.auth_view_data_copy_color,
                R.color.auth_view_data_copy_pressed_color
            )
        )

        passwordCopyButton?.setImageDrawable(
            BitmapUtils.createTintedStateDrawable(
                context,
                R.drawable.ic_auth_view_data_copy,
                R.color.auth_view_data_copy_color,
                R.color.auth_view_data_copy_pressed_color
            )
        )
    }

    override fun showAlert() {

    }

    fun setLoginInfo(login: String?, copyLoginHandler: () -> Unit) {
        // The hint is set here, not at construction, so the field has no label until this runs; a
        // null login leaves the field empty.
        loginLayout?.setHint(R.string.auth_view_login_hint)
        loginEdit?.setText(login)

        loginCopyButton?.apply {
            // Only the callback runs; reading or copying the login is left to the caller.
            setOnClickListener {
                copyLoginHandler()
            }
        }
    }

    fun setNextHandler(nextClickHandler: () -> Unit) {
        nextButton?.setOnClickListener {
            nextClickHandler()
        }
    }

    fun setPasswordInfo(password: String?, copyPassHandler: () -> Unit) {
        passwordLayout?.setHint(R.string.auth_view_pass_hint)
        // A null password leaves the field empty, and the hint appears only once this runs.
        passwordEdit?.setText(password)

        passwordCopyButton?.apply {
            setOnClickListener {
                copyPassHandler()
            }
        }
    }
}
