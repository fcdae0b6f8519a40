/*
 * Shows the phone-number step of a password reset: a header, one text field with a floating label,
 * and an action button. bindPhoneInput wires the field. It applies the input mask, loads the
 * default number and sets the label's top padding. It also inserts a prefix when an empty field
 * gains focus and forwards text changes to a callback. On detach the keyboard is hidden and the
 * field cleared, so a number does not survive detaching.
 */
package auth.reset

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import quaneza.InputFieldBase
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.obsavan.R

internal class AuthResetPhoneView(context: Context) : InputFieldBase(context) {

    private var headerView: TextView? = null
    private var phoneLayout: TextInputLayout? = null
    private var phoneEdit: TextInputEditText? = null
    /**
     * Outside code can read the button through the public getter, but only bindPhoneViews assigns
     * it.
     */
    var actionButton: Button? = null
        private set

    init {
        setupPhoneLayout()
    }

    private fun setupPhoneLayout() {
        // The layout is inflated against this view for its params and added explicitly; the view
        // lookups come after this.
        LayoutInflater.from(context).inflate(
            R.layout.layout_auth_reset_phone_input_input_view,
            this,
            false
        ).also {
            addView(it)
        }

        bindPhoneViews()
        applyPhoneTexts()

    }

    private fun bindPhoneViews() {
        headerView = findViewById(R.id.auth_view_mail_pass_reset_header)
        phoneLayout = findViewById(R.id.auth_view_mail_pass_reset_layout)
        phoneEdit = findViewById(R.id.auth_view_mail_pass_reset_phone)
        actionButton = findViewById(R.id.auth_view_mail_pass_reset_button)
    }

    private fun applyPhoneTexts() {
        phoneLayout?.setHint(R.string.auth_view_phone_hint)
        headerView?.setText(R.string.auth_view_mail_pass_reset_header)
        actionButton?.setText(R.string.auth_view_pass_reset_button_txt)
    }

    override fun showAlert() {

    }

    override fun onDetachedFromWindow() {
        // Cleanup runs before super. Clearing goes through the text setter, so the watchers added
        // in bindPhoneInput also see the change.
        hideKeyboard(phoneEdit)
        phoneEdit?.text = null

        super.onDetachedFromWindow()
    }

    fun setActionButtonHandler(actionHandler: () -> Unit) {
        actionButton?.apply {
            // This replaces any earlier listener, so only the latest actionHandler runs.
            setOnClickListener {
                actionHandler()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun bindPhoneInput(
        defaultText: String?,
        phonePrefix: String,
        inputHandler: (String) -> Unit,
        inputMask: String
    ) {
        //При фокуссе на поле ввода телефона отдвигаем Label
        if (defaultText.isNullOrEmpty()) {
            // The starting padding depends only on defaultText. Null or empty sets the top to 0,
            // and any value sets it to R.dimen.small_margin. The other three sides keep their
            // current values.
            phoneLayout?.apply {
                setPadding(
                    paddingLeft,
                    0,
                    paddingRight,
                    paddingBottom
                )
            }
        } else {
            phoneLayout?.apply {
                setPadding(
                    paddingLeft,
                    this@AuthResetPhoneView.context.resources.getDimension(R.dimen.small_margin).toInt(),
                    paddingRight,
                    paddingBottom
                )
            }
        }
        phoneEdit?.let { editText ->
            editText.setOnFocusChangeListener { _, hasFocus ->
                phoneLayout?.apply {
                    // The rule is that the top padding is small_margin whenever the field has text
                    // or focus, and 0 only when it is empty and unfocused. Padding is decided
                    // before the prefix below is inserted.
                    if (editText.text.isNullOrEmpty()) {
                        if (hasFocus) {
                            setPadding(
                                paddingLeft,
                                this@AuthResetPhoneView.context.resources.getDimension(R.dimen.small_margin).toInt(),
                                paddingRight,
                                paddingBottom
                            )
                        } else {
                            setPadding(
                                paddingLeft,
                                0,
                                paddingRight,
                                paddingBottom
                            )
                        }
                    } else {
                        setPadding(
                            paddingLeft,
                            this@AuthResetPhoneView.context.resources.getDimension(R.dimen.small_margin).toInt(),
                            paddingRight,
                            paddingBottom
                        )
                    }
                }

                // The prefix goes in only when an empty field gains focus; any existing text is
                // left as is. The text watcher is already registered by then, so inputHandler
                // receives the prefix. Once the prefix is present, losing focus keeps small_margin
                // padding because the field is no longer empty.
                if (editText.text?.isEmpty() == true && hasFocus) {
                    editText.setText(phonePrefix)
                }
            }

            // The mask is applied before the default text is loaded.
            applyTextFilter(editText, inputMask)

            // Both assignments run before the text watcher is added, so inputHandler is not called
            // for the default value; a null defaultText leaves the field empty.
            editText.setText("")
            editText.setText(defaultText)

            // Each bindPhoneInput call adds another watcher, while the focus listener above is
            // replaced each time.
            editText.addTextChangedListener(InputFieldBase.TextChangedListener(onChanged = { input, _, _, _ ->
                inputHandler(input.toString())
            }))
        }
    }
}
