/*
 * Shows a numeric keypad for entering a reset code. On construction it inflates its layout, looks
 * up the header, the code field, ten digit keys, the enter and backspace keys, the error text, the
 * repeat button and the countdown text, and sets fixed strings. The owner then configures it in
 * steps. setMaxCodeLength limits the field and is the only place key listeners are attached.
 * bindCodeInput or setCodeInputHandler forwards text changes to a callback. The remaining setters
 * drive the header, the countdown, the repeat action and the error display.
 */
package auth.reset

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

internal class AuthResetCodeInputView(context: Context) : AuthKeypadView(context) {

    /**
     * Filled by bindCodeInputViews; any of these stays null if its id is absent from the inflated
     * layout, and most setters use safe calls so such a view is skipped.
     */
    private var headerView: TextView? = null
    /**
     * Outside code can read the field through the public getter, but only this class assigns it.
     */
    var codeInputView: TextView? = null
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
    var repeatButton: Button? = null
        private set
    private var errorText: TextView? = null
    private var nextRequestText: TextView? = null

    init {
        inflateCodeInputLayout()
    }

    private fun inflateCodeInputLayout() {
        // Inflating against this view resolves the layout's root params; attachToRoot is false, so
        // the view is added explicitly below.
        LayoutInflater.from(context).inflate(
            R.layout.layout_auth_reset_code_input_input_view,
            this,
            false
        ).also {
            addView(it)
        }

        // Binding must follow addView, because findViewById searches this view's children and
        // would find nothing before the layout is attached.
        bindCodeInputViews()
        setCodeInputTexts()
    }

    private fun bindCodeInputViews() {
        headerView = findViewById(R.id.auth_view_mail_pass_reset_header)
        codeInputView = findViewById(R.id.auth_view_code_input)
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
        errorText = findViewById(R.id.auth_view_code_input_error)
        repeatButton = findViewById(R.id.auth_view_code_input_request)
        nextRequestText = findViewById(R.id.auth_view_next_code_request)
    }

    private fun setCodeInputTexts() {
        // Set once at construction; setRepeatButtonHandler assigns the same repeat text again.
        errorText?.setText(R.string.auth_view_code_input_error)
        repeatButton?.setText(R.string.auth_view_code_next_request_button)
    }

    override fun showAlert() {

    }

    /**
     * This is called only from setMaxCodeLength, so no key gets a listener until that method runs.
     * Every key, enter and backspace included, receives the same field and length limit.
     */
    private fun setClickHandlers(maxCodeLength: Int) {
        digitButton0?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton1?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton2?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton3?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton4?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton5?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton6?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton7?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton8?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        digitButton9?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
        enterButton?.let {
            // The enter icon is assigned here rather than at inflation, so it appears only after
            // setMaxCodeLength.
            it.setImageResource(R.drawable.ic_code_complete)
            setKeyClickListener(it, codeInputView, maxCodeLength)
        }
        backspaceButton?.let { setKeyClickListener(it, codeInputView, maxCodeLength) }
    }

    fun setMaxCodeLength(max: Int) {
        // This replaces the whole filter array and drops earlier filters. TextView also applies
        // its filters in setText, so with max 4 a later default of "123456" shows as "1234".
        // Calling the method again re-registers every key with the new limit.
        codeInputView?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max))
        setClickHandlers(max)
    }

    fun setHeaderText(text: SpannableStringBuilder?) {
        headerView?.text = text
    }

    fun bindCodeInput(
        defaultText: String?,
        inputHandler: (text: String) -> Unit
    ) {
        // Each call adds another watcher without removing earlier ones, so after two calls both
        // callbacks receive each change. setCodeInputHandler does the same but sets a hint instead
        // of a starting text.
        codeInputView?.let {
            hideKeyboard(it)
            // The text is assigned before the watcher is added, so inputHandler is not called for
            // the default value itself.
            it.text = defaultText
            it.addTextChangedListener(InputFieldBase.TextChangedListener(onChanged = { input, _, _, _ ->
                inputHandler(input.toString())
            }))

        }
    }

    fun setCodeInputHandler(inputHandler: (text: String) -> Unit) {
        codeInputView?.let {
            hideKeyboard(it)
            it.setHint(R.string.fragment_referral_code_checking_edit_hint)
            it.addTextChangedListener(InputFieldBase.TextChangedListener(onChanged = { input, _, _, _ ->
                inputHandler(input.toString())
            }))
        }
    }

    /**
     * Only the twelve keypad keys are toggled. The repeat button and the code field keep whatever
     * state they had.
     */
    fun setCodeInputState(active: Boolean) {
        setButtonEnabled(digitButton0, active)
        setButtonEnabled(digitButton1, active)
        setButtonEnabled(digitButton2, active)
        setButtonEnabled(digitButton3, active)
        setButtonEnabled(digitButton4, active)
        setButtonEnabled(digitButton5, active)
        setButtonEnabled(digitButton6, active)
        setButtonEnabled(digitButton7, active)
        setButtonEnabled(digitButton8, active)
        setButtonEnabled(digitButton9, active)
        setButtonEnabled(enterButton, active)
        setButtonEnabled(backspaceButton, active)
    }

    //Обрабатываем Long Click для поля ввода кода
    fun setLongClickHandler(clickHandler: () -> Boolean) {
        super.setLongClickHandler2(codeInputView, clickHandler)
    }

    fun setRepeatButtonHandler(clickHandler: () -> Unit) {
        // setOnClickListener replaces any earlier listener, so only the latest clickHandler runs.
        repeatButton?.apply {
            setText(R.string.auth_view_code_next_request_button)
            setOnClickListener {
                clickHandler()
            }
        }
    }

    fun setTimeToNextRequest(text: SpannableStringBuilder?) {
        nextRequestText?.apply {
            // Null or empty text hides the countdown with GONE, freeing its space, instead of
            // leaving a blank line; the text is assigned in both cases.
            visibility =
                if (text.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            setText(text)
        }
    }

    fun setErrorVisible(visible: Boolean) {
        // Unlike setErrorState, this leaves the code field's background unchanged.
        super.showDigits(visible, errorText)
    }

    fun setErrorState(showError: Boolean) {
        // True shows the error and switches to the error background; false hides the error and
        // restores the normal background, so the same call both sets and clears the state.
        errorText?.visibility = if (showError) View.VISIBLE else View.GONE
        codeInputView?.setBackgroundResource(
            if (showError) R.drawable.auth_view_background_error_state
            else R.drawable.auth_view_background
        )
    }
}
