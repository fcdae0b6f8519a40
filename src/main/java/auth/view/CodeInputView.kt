/*
 * A numeric keypad screen for entering a code, built once from one layout: a header, the code
 * field, ten digit keys, enter and backspace keys, a repeat-request button, a countdown text and
 * an error text. The keys stay unwired until setCodeLength is called. That call caps the field's
 * length and hands every key, the field and that length to setKeyClickListener. Callers then
 * attach handlers for text changes, enter, repeat requests and long clicks, and drive the error,
 * countdown, header and enabled states through the setters.
 */
package auth.view

import android.content.Context
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import quaneza.AuthKeypadView
import quaneza.InputFieldBase
import com.zenrenix.obsavan.R

internal class CodeInputView(context: Context) : AuthKeypadView(context) {
    private var header: TextView? = null
    private var codeInput: TextView? = null
    /**
     * Callers can read the button directly; only bindViews assigns it.
     */
    var repeatButton: Button? = null
        private set
    private var digitButton0: Button? = null
    private var digitButton1: Button? = null
    private var digitButton2: Button? = null
    private var digitButton3: Button? = null
    private var digitButton4: Button? = null
    private var digitButton5: Button? = null
    private var digitButton6: Button? = null
    private var digitButton7: Button? = null
    private var digitButton8: Button? = null
    private var digitButton9: Button? = null
    private var enterButton: ImageButton? = null
    private var backspaceButton: ImageButton? = null
    private var nextRequestText: TextView? = null
    private var errorText: TextView? = null

    /**
     * Gives callers the code field itself, for example to read its text.
     */
    val codeInputView: TextView?
        get() = codeInput

    init {
        setupLayout()
    }

    override fun showAlert() {
    }

    /**
     * This runs from init, so the view fields are set before any public method can be called. The
     * layout is inflated with this view as parent but not attached, then added with addView.
     * bindViews must come after that, because findViewById only finds children that have already
     * been added.
     */
    private fun setupLayout() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_auth_code_input_view, this, false)
            .also { addView(it) }
        bindViews()
        initErrorText()
    }

    private fun bindViews() {
        header = findViewById(R.id.auth_view_code_input_header)
        codeInput = findViewById(R.id.auth_view_code_input)
        repeatButton = findViewById(R.id.auth_view_code_input_request)
        digitButton0 = findViewById(R.id.auth_view_button_0)
        digitButton1 = findViewById(R.id.auth_view_button_1)
        digitButton2 = findViewById(R.id.auth_view_button_2)
        digitButton3 = findViewById(R.id.auth_view_button_3)
        digitButton4 = findViewById(R.id.auth_view_button_4)
        digitButton5 = findViewById(R.id.auth_view_button_5)
        digitButton6 = findViewById(R.id.auth_view_button_6)
        digitButton7 = findViewById(R.id.auth_view_button_7)
        digitButton8 = findViewById(R.id.auth_view_button_8)
        digitButton9 = findViewById(R.id.auth_view_button_9)
        enterButton = findViewById(R.id.auth_view_button_enter)
        backspaceButton = findViewById(R.id.auth_view_button_bs)
        nextRequestText = findViewById(R.id.auth_view_next_code_request)
        errorText = findViewById(R.id.auth_view_code_input_error)
    }

    private fun initErrorText() {
        errorText?.setText(R.string.auth_view_code_input_error)
    }

    /**
     * Every key gets the same field and length, and the enter key also gets its completion icon
     * here. A key whose view was not found is skipped by the safe call.
     */
    private fun setClickHandlers(codeLength: Int) {
        digitButton0?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton1?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton2?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton3?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton4?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton5?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton6?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton7?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton8?.apply { setKeyClickListener(this, codeInput, codeLength) }
        digitButton9?.apply { setKeyClickListener(this, codeInput, codeLength) }
        enterButton?.apply {
            setImageResource(R.drawable.ic_code_complete)
            setKeyClickListener(this, codeInput, codeLength)
        }
        backspaceButton?.apply { setKeyClickListener(this, codeInput, codeLength) }
    }

    /**
     * This must run before the keypad is wired. It replaces all of the field's input filters with
     * a single length cap, then wires the keys. With codeLength 6, any text beyond six characters
     * is cut to six by LengthFilter. Calling it again repeats both steps with the new length.
     */
    fun setCodeLength(codeLength: Int) {
        codeInput?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(codeLength))
        setClickHandlers(codeLength)
    }

    fun setRepeatButtonHandler(clickHandler: () -> Unit) {
        repeatButton?.apply {
            setText(R.string.auth_view_code_next_request_button)
            setOnClickListener { clickHandler.invoke() }
        }
    }

    /**
     * Null and empty text both hide the countdown with GONE, so it takes no space. For example, an
     * empty builder hides it, and any non-empty text shows it.
     */
    fun setTimeToNextRequest(text: SpannableStringBuilder?) {
        nextRequestText?.apply {
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            setText(text)
        }
    }

    /**
     * One flag switches the error text and the field background together, so the two never
     * disagree.
     */
    fun setErrorState(hasError: Boolean) {
        errorText?.visibility = if (hasError) View.VISIBLE else View.GONE
        codeInput?.setBackgroundResource(
            if (hasError) R.drawable.auth_view_background_error_state
            else R.drawable.auth_view_background
        )
    }

    /**
     * Each call adds another text watcher instead of replacing one, so two calls send every change
     * to both handlers. The handler receives the field's full current text.
     */
    fun setCodeInputHandler(inputHandler: (String) -> Unit) {
        codeInput?.apply {
            hideKeyboard(this)
            setHint(R.string.fragment_referral_code_checking_edit_hint)
            addTextChangedListener(
                InputFieldBase.TextChangedListener(onChanged = { text, _, _, _ ->
                    inputHandler.invoke(text.toString())
                })
            )
        }
    }

    /**
     * The value is assigned before this call's watcher is added, so that assignment does not reach
     * this inputHandler. Watchers added earlier do still see it.
     */
    fun setCodeText(value: String?, inputHandler: (String) -> Unit) {
        codeInput?.apply {
            hideKeyboard(this)
            text = value
            addTextChangedListener(
                InputFieldBase.TextChangedListener(onChanged = { text, _, _, _ ->
                    inputHandler.invoke(text.toString())
                })
            )
        }
    }

    /**
     * setOnClickListener keeps one listener per view, so this replaces the enter button's previous
     * click listener.
     */
    fun setEnterButtonHandler(clickHandler: () -> Unit) {
        enterButton?.setOnClickListener { clickHandler.invoke() }
    }

    fun setLongClickHandler(clickHandler: () -> Boolean) {
        setLongClickHandler2(codeInput, clickHandler)
    }

    fun setErrorIndicator(hasError: Boolean) {
        showDigits(hasError, errorText)
    }

    /**
     * The flag goes to all twelve keys; the code field and the repeat button are left as they are.
     */
    fun setCodeInputState(isEnabled: Boolean) {
        setButtonEnabled(digitButton0, isEnabled)
        setButtonEnabled(digitButton1, isEnabled)
        setButtonEnabled(digitButton2, isEnabled)
        setButtonEnabled(digitButton3, isEnabled)
        setButtonEnabled(digitButton4, isEnabled)
        setButtonEnabled(digitButton5, isEnabled)
        setButtonEnabled(digitButton6, isEnabled)
        setButtonEnabled(digitButton7, isEnabled)
        setButtonEnabled(digitButton8, isEnabled)
        setButtonEnabled(digitButton9, isEnabled)
        setButtonEnabled(enterButton, isEnabled)
        setButtonEnabled(backspaceButton, isEnabled)
    }

    fun setHeaderText(text: SpannableStringBuilder?) {
        header?.text = text
    }
}
