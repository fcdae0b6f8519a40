/*
 * A password-based sign-in form that inflates its layout into itself and exposes setters the
 * caller uses to fill the login, email and password fields and to receive every later edit. It
 * also wires the action button, privacy checkbox, password-reset link and a city-reset row.
 * Construction looks up every child view first, then sets hints and icons, then attaches the
 * show/hide password toggle, so later steps find the views already assigned. Each text field's
 * surrounding layout gets a top padding of small_margin while the field is focused or holds text,
 * and zero otherwise. The privacy area shows either an agreement list view or a WebFragment,
 * placed into the same container.
 */
package auth.view

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import app.agreement.UserAgreementView
import quaneza.InputFieldBase
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import com.zenrenix.obsavan.utils.ArrayUtils
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.fragments.WebFragment

/**
 * Represents view for phone|mail auth via password
 */

internal class PasswordAuthView(context: Context) : InputFieldBase(context) {

    /**
     * Icon that toggles password visibility; its view tag records which mode was chosen last.
     */
    private var inputTypeSwap: ImageView? = null

    /**
     * Created in code in initFields rather than found in the layout, and inserted into the privacy
     * container only when showPrivacyContent receives a non-empty list.
     */
    private var agreementsView: UserAgreementView? = null

    private var loginLayout: TextInputLayout? = null

    private var mailLayout: TextInputLayout? = null

    private var passLayout: TextInputLayout? = null

    private var mailInput: TextInputEditText? = null

    private var loginInput: TextInputEditText? = null

    private var passInput: TextInputEditText? = null

    private var passwordResetText: TextView? = null

    private var acceptCheckBox: AppCompatCheckBox? = null

    /**
     * Readable by callers so they can reach the button directly, but assigned only from the
     * inflated layout.
     */
    var actionButton: Button? = null
        private set

    /**
     * These city-reset views are used by setCityReset without null checks, so they rely on
     * initFields having assigned them during construction.
     */
    private lateinit var cityResetSupTitle: TextView

    private lateinit var cityResetTitle: TextView

    private lateinit var cityResetImageView: ImageView

    private lateinit var cityResetClickableView: View

    private lateinit var cityResetDivider: View

    override fun showAlert() {
    }

    /**
     * Hides the soft keyboard for each input before the view leaves the window; the superclass
     * call comes last.
     */
    override fun onDetachedFromWindow() {
        hideKeyboard(loginInput)
        hideKeyboard(passInput)
        hideKeyboard(mailInput)
        super.onDetachedFromWindow()
    }


    /**
     * Reads through to the agreement view, so this is null only when agreementsView is null and
     * reflects the most recent updateAgreements call.
     */
    val agreements: List<UserAgreement>? get() = agreementsView?.agreements

    /**
     * Order matters: initView fills the view fields that setupViews and bindButton then
     * dereference, and with null-safe calls those later steps would silently do nothing if run
     * first.
     */
    init {
        initView()
        setupViews()
        bindButton()
    }

    private fun setupViews() {
        mailLayout?.setHint(R.string.auth_view_email_hint_new)
        loginLayout?.setHint(R.string.auth_view_login_hint)
        passLayout?.setHint(R.string.auth_view_pass_hint)
        inputTypeSwap?.setImageDrawable(
            BitmapUtils.getSelectorDrawable(
                context, R.drawable.ic_pass_reset, R.color.auth_hint_text_color,
                R.color.secondary_text_color
            )
        )
    }

    private fun initView() {
        // Inflates with attachToRoot false and adds the result explicitly, passing this view as
        // root so layout params are generated for it before initFields reads its children.
        LayoutInflater.from(context).run {
            inflate(R.layout.layout_auth_password_input_view, this@PasswordAuthView, false)
                ?.apply { this@PasswordAuthView.addView(this) }
                ?.also { initFields(it) }
        }
    }

    private fun initFields(view: View) {
        with(view) {
            loginLayout = findViewById(R.id.user_login_layout)
            loginInput = findViewById(R.id.user_login)
            passLayout = findViewById(R.id.user_pass_layout)
            passInput = findViewById(R.id.user_pass)
            mailLayout = findViewById(R.id.user_mail_layout)
            mailInput = findViewById(R.id.user_mail)
            actionButton = findViewById(R.id.auth_view_start_auth)
            acceptCheckBox = findViewById(R.id.auth_view_privacy_accept)
            passwordResetText = findViewById(R.id.user_pass_reset)
            inputTypeSwap = findViewById(R.id.input_type_swap)
            cityResetSupTitle = findViewById(R.id.city_reset_sup_title)
            cityResetTitle = findViewById(R.id.city_reset_title)
            cityResetImageView = findViewById(R.id.city_reset_arrow)
            cityResetClickableView = findViewById(R.id.city_reset_clickable)
            cityResetDivider = findViewById(R.id.city_reset_sup_divider)
            agreementsView = UserAgreementView(context)
        }
    }

    private fun bindButton() {
        inputTypeSwap?.apply {
            setOnClickListener {
                // Toggles the password field between hidden and plain text
                if (tag != null && tag != "pass") {
                    tag = "pass"
                    (passInput)?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    tag = "text"
                    (passInput)?.inputType = InputType.TYPE_CLASS_TEXT
                }
                (passInput)?.let {
                    // Changing inputType can move the cursor, so the selection is put back after
                    // the last character; an empty field is skipped.
                    with(it.text?.length ?: 0) {
                        if (this > 0) {
                            it.setSelection(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call replaces the previous click listener. The keyboard is always hidden before the
     * handler.
     */
    fun setActionButtonWithText(authActionInputHandler: () -> Unit, text: String?) {
        actionButton?.apply {
            setText(text)
            setOnClickListener {
                hideKeyboard(this@PasswordAuthView)
                authActionInputHandler()
            }
        }
    }

    /**
     * The starting padding mirrors the focus rule below: a non-empty s gives small_margin, while a
     * null or empty s gives zero.
     */
    fun setLoginText(s: String?, inputHandler: (s: String) -> Unit) {
        loginLayout?.apply {
            if (!s.isNullOrEmpty()) {
                setPadding(
                    paddingLeft, context.resources.getDimension(R.dimen.small_margin).toInt(),
                    paddingRight, paddingBottom
                )
            } else {
                setPadding(paddingLeft, 0, paddingRight, paddingBottom)
            }
        }
        loginInput?.apply {
            // This focus listener replaces any earlier one. Example: focused and empty gives
            // small_margin, unfocused with "abc" gives small_margin, unfocused and empty gives
            // zero.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus || !text.isNullOrEmpty()) {
                    loginLayout?.apply {
                        setPadding(paddingLeft, context.resources.getDimension(R.dimen.small_margin).toInt(),
                            paddingRight, paddingBottom)
                    }
                } else {
                    loginLayout?.apply {
                        setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                    }
                }
            }
            // The text is set before the change listener is added, so inputHandler is not called
            // for the initial value s.
            setText(s)
            addTextChangedListener(TextChangedListener(onChanged = { text, _, _, _ ->
                inputHandler(text.toString())
            }))

        }
    }

    /**
     * A null callback hides the email layout and input entirely; otherwise both are shown and
     * handled like the login field.
     */
    fun setMailText(s: String?, function: ((s: String) -> Unit)?) {
        if (function == null) {
            mailLayout?.visibility = View.GONE
            mailInput?.visibility = View.GONE
        } else {
            mailLayout?.visibility = View.VISIBLE
            mailInput?.visibility = View.VISIBLE
            mailLayout?.apply {
                if (!s.isNullOrEmpty()) {
                    setPadding(
                        paddingLeft, context.resources.getDimension(R.dimen.small_margin).toInt(),
                        paddingRight, paddingBottom
                    )
                } else {
                    setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                }
            }
            mailInput?.apply {
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus || !text.isNullOrEmpty()) {
                        mailLayout?.apply {
                            setPadding(paddingLeft, context.resources.getDimension(R.dimen.small_margin).toInt(),
                                paddingRight, paddingBottom)
                        }
                    } else {
                        mailLayout?.apply {
                            setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                        }
                    }
                }
                // As with login, the initial value is applied before the listener so it is not
                // echoed to the callback.
                setText(s)
                addTextChangedListener(TextChangedListener(onChanged = { text, _, _, _ ->
                    function.invoke(text.toString())
                }))

            }
        }
    }

    /**
     * Same padding, focus and listener pattern as the login field, applied to the password input.
     */
    fun setPassText(s: String?, inputHandler: (s: String) -> Unit) {
        passLayout?.apply {
            if (!s.isNullOrEmpty()) {
                setPadding(
                    paddingLeft, context.resources.getDimension(R.dimen.small_margin).toInt(),
                    paddingRight, paddingBottom
                )
            } else {
                setPadding(paddingLeft, 0, paddingRight, paddingBottom)
            }
        }
        passInput?.apply {
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus || !text.isNullOrEmpty()) {
                    passLayout?.apply {
                        setPadding(paddingLeft, context.resources.getDimension(R.dimen.small_margin).toInt(),
                            paddingRight, paddingBottom)
                    }
                } else {
                    passLayout?.apply {
                        setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                    }
                }
            }
            setText(s)
            addTextChangedListener(TextChangedListener(onChanged = { text, _, _, _ ->
                inputHandler(text.toString())
            }))

        }
    }


    /**
     * Forwards to the agreement view; does nothing if that view was never created.
     */
    fun setPrivacyAgreements(list: List<UserAgreement>?, integer: Int?) {
        agreementsView?.updateAgreements(list, integer)
    }


    fun setPrivacyCheckBox(
        accepted: Boolean,
        checkActionInputHandler: (checked: Boolean) -> Unit
    ) {
        // The checked state is set before this call's listener is attached, so the new handler is
        // not invoked for the initial value.
        acceptCheckBox?.isChecked = accepted
        acceptCheckBox?.apply {
            setText(R.string.privacy_policy_title)
            setOnCheckedChangeListener { _, isChecked ->
                checkActionInputHandler(isChecked)
            }
        }
    }


    /**
     * A null clickEvent hides all five city-reset views; otherwise they are filled and made
     * visible together.
     */
    fun setCityReset(cityName: String?, clickEvent: (() -> Unit)?) {
        if (clickEvent == null) {
            cityResetSupTitle.visibility = GONE
            cityResetTitle.visibility = GONE
            cityResetImageView.visibility = GONE
            cityResetClickableView.visibility = GONE
            cityResetDivider.visibility = GONE
        } else {
            cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
            cityResetTitle.text = cityName
            cityResetImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more))
            // Clicks are taken by the separate clickable overlay view, not by the title or arrow.
            cityResetClickableView.setOnClickListener { clickEvent() }
            cityResetSupTitle.visibility = VISIBLE
            cityResetTitle.visibility = VISIBLE
            cityResetImageView.visibility = VISIBLE
            cityResetClickableView.visibility = VISIBLE
            cityResetDivider.visibility = VISIBLE
        }
    }

    /**
     * The checkbox is shown and enabled only when visible is true and there are no agreements.
     * Example: visible true with two agreements gives GONE and disabled; visible true with null
     * agreements gives VISIBLE and enabled.
     */
    fun setAcceptCheckBox(visible: Boolean) {
        val isAgreementNotEmpty =
            !agreements.isNullOrEmpty()
        acceptCheckBox?.visibility = if (visible && !isAgreementNotEmpty) VISIBLE else GONE
        acceptCheckBox?.isEnabled = visible && !isAgreementNotEmpty
    }

    fun setActionButton(isEnabled: Boolean) {
        actionButton?.isEnabled = isEnabled
    }

    /**
     * A null handler hides the link; the click listener is still set, but the null-safe invoke
     * makes it do nothing.
     */
    fun setPasswordResetHandler(passwordResetHandler: (() -> Unit)?) {
        passwordResetText?.apply {
            visibility = if (passwordResetHandler != null) VISIBLE else GONE
            setText(R.string.auth_view_pass_reset_text)
            setOnClickListener {
                passwordResetHandler?.invoke()
            }
        }
    }

    /**
     * True gives the password field a Next action, false a Done action on the soft keyboard.
     */
    fun setPhoneImeOptions(isPassIme: Boolean) {
        if (isPassIme) {
            passInput?.imeOptions = EditorInfo.IME_ACTION_NEXT
        } else {
            passInput?.imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    fun showPrivacyContent(
        fragment: WebFragment, list: List<UserAgreement>?, listener: UserAgreementView.AgreementListener?,
        aboutAppText: String?
    ) {
        // With agreements present, the checkbox is hidden and the agreement view takes over the
        // privacy container with the given listener and about-app text.
        if (!ArrayUtils.isNullOrEmpty(list)) {
            setAcceptCheckBox(false)
            agreementsView?.updateAgreements(list)
            agreementsView?.listener = listener
            agreementsView?.aboutAppText = aboutAppText
            replaceViewInGroupById(R.id.auth_view_privacy_content, agreementsView)
        } else {
            // The fragment branch needs an AppCompatActivity context for its fragment manager;
            // with any other context nothing is placed in the privacy container.
            if (context is AppCompatActivity) {
                // Passing true still leaves the checkbox hidden if the agreement view already
                // holds agreements from an earlier update.
                setAcceptCheckBox(true)
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().also {
                    it.replace(R.id.auth_view_privacy_content, fragment)
                    // commitNow runs the replacement synchronously, so the fragment is in place
                    // when this method returns.
                    it.commitNow()
                }
            }
        }
    }
}
