/*
 * Builds a card entry form of four text fields (number, holder, expiry date and CVV), each with a
 * clear button, and reports every edit to an optional CardListener. Construction inflates the
 * layout into this view, binds the child views, then wires each field in turn. The number and date
 * fields run through decoro masks, so the listener receives formatted text, while the holder and
 * CVV fields pass their text as typed. The clear buttons empty a field and hand it focus and the
 * keyboard, and setInputsEnabled switches all fields and buttons together.
 */
package app.addcard2

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import app.ui.base.BaseCustomView
import ru.tinkoff.decoro.FormattedTextChangeListener
import ru.tinkoff.decoro.MaskImpl
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.obsavan.R
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.FormatWatcher

class CardInputView(context: Context) : BaseCustomView(context) {
    /**
     * The number and date callbacks carry the masked text as it is shown; the holder and CVV
     * callbacks carry the field text on every change; onCvvDone fires only on the keyboard's Done
     * action in the CVV field.
     */
    interface CardListener{
        fun onNumberChanged(text: String)
        fun onHolderChanged(text: String)
        fun onDateChanged(text: String)
        fun onCvvChanged(text: String)
        fun onCvvDone()
    }

    companion object

    private lateinit var numberEdit: TextInputEditText
    private lateinit var numberLayout: TextInputLayout
    private lateinit var numberRemove: ImageView

    private lateinit var holderEdit: TextInputEditText
    private lateinit var holderLayout: TextInputLayout
    private lateinit var holderRemove: ImageView

    private lateinit var dateEdit: TextInputEditText
    private lateinit var dateLayout: TextInputLayout
    private lateinit var dateRemove: ImageView

    private lateinit var cvvEdit: TextInputEditText
    private lateinit var cvvLayout: TextInputLayout
    private lateinit var cvvRemove: ImageView

    /**
     * Read at each change rather than captured during setup, so it can be set or replaced after
     * construction; while it is null, edits are dropped, not queued.
     */
    var listener: CardListener? = null

    init {
        init()
    }

    private fun init() {
        // Attaching the inflated layout to this view (third argument true) is what lets the
        // findViewById calls in bindViews reach the fields.
        LayoutInflater
            .from(context)
            .inflate(R.layout.add_card_app_type_view, this, true)

        // Must run before the setup calls, because every field is lateinit and reading one before
        // it is bound throws.
        bindViews()
        setupNumberField()
        setupHolderField()
        setupDateField()
        setupCvvField()


        setupRemoveButtons()
    }

    private fun bindViews() {
        cvvEdit = findViewById(R.id.card_cvv_edit)
        cvvLayout = findViewById(R.id.card_cvv_layout)
        cvvRemove = findViewById(R.id.card_cvv_remove)

        dateEdit = findViewById(R.id.card_date_edit)
        dateLayout = findViewById(R.id.card_date_layout)
        dateRemove = findViewById(R.id.card_date_remove)

        holderEdit = findViewById(R.id.card_holder_edit)
        holderLayout = findViewById(R.id.card_holder_layout)
        holderRemove = findViewById(R.id.card_holder_remove)

        numberEdit = findViewById(R.id.card_number_edit)
        numberLayout = findViewById(R.id.card_number_layout)
        numberRemove = findViewById(R.id.card_number_remove)
    }

    private fun setupNumberField() {
        numberLayout.hint = context.getText(R.string.add_card_number_hint)
        // Parse the mask into slots and attach a formatter to the edit field
        val mask = UnderscoreDigitSlotsParser().parseSlots("____-____-____-____")
        // The number listener gets the string passed to onTextFormatted, which is the formatter's output rather
        // than the raw keystrokes.
        MaskFormatWatcher(MaskImpl.createTerminated(mask)).apply {
            // A terminated mask refuses input past its last slot, so the field holds at most 16
            // digits; eight typed digits show as 1234-5678.
            installOn(numberEdit)
            setCallback(object : FormattedTextChangeListener {
                // Returning false lets decoro go ahead and format every change; nothing is
                // filtered here.
                override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                    return false
                }

                override fun onTextFormatted(formatter: FormatWatcher, formatted: String) {
                    listener?.onNumberChanged(formatted)
                }
            })
        }
    }

    private fun setupHolderField() {
        holderLayout.hint = context.getText(R.string.fragment_add_card_owner_hint)
        holderEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Fires on every change, including a clear by the remove button, in which case the
                // listener receives an empty string.
                listener?.onHolderChanged(s.toString())
            }
        })
    }

    private fun setupDateField() {
        dateLayout.hint = context.getText(R.string.add_card_date_hint)
        // Parse the mask into slots and attach a formatter to the edit field
        val mask = UnderscoreDigitSlotsParser().parseSlots("__/__")
        // Four digit slots around a fixed slash: typing 1225 gives 12/25, and a fifth digit is
        // refused because the mask is terminated.
        MaskFormatWatcher(MaskImpl.createTerminated(mask)).apply {
            installOn(dateEdit)
            setCallback(object : FormattedTextChangeListener {
                override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                    return false
                }

                override fun onTextFormatted(formatter: FormatWatcher, formatted: String) {
                    listener?.onDateChanged(formatted)
                }
            })
        }
    }

    private fun setupCvvField() {
        cvvLayout.hint = context.getText(R.string.add_card_cvv_hint)
        cvvEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // No length or digit check happens here; the listener gets whatever the field
                // holds.
                listener?.onCvvChanged(s.toString())
            }
        })
        cvvEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                listener?.onCvvDone()
                cvvEdit.clearFocus()
                hideKeyboard(cvvEdit)

                true
            } else {
                false
            }
        }
    }

    private fun setupRemoveButtons() {
        numberRemove.setOnClickListener {
            // Setting null empties the field and runs its watcher, so the listener learns of the
            // cleared value before focus and the keyboard return to the field.
            numberEdit.text = null
            numberEdit.requestFocus()
            showKeyboard(numberEdit)
        }

        holderRemove.setOnClickListener {
            holderEdit.text = null
            holderEdit.requestFocus()
            showKeyboard(holderEdit)
        }

        dateRemove.setOnClickListener {
            dateEdit.text = null
            dateEdit.requestFocus()
            showKeyboard(dateEdit)
        }

        cvvRemove.setOnClickListener {
            cvvEdit.text = null
            cvvEdit.requestFocus()
            showKeyboard(cvvEdit)
        }
    }

    /**
     * Each clear button gets both isClickable and isEnabled, so turning input off both blocks its
     * clicks and gives it the disabled state; the text already in the fields is kept either way.
     */
    fun setInputsEnabled(enabled: Boolean) {
        numberEdit.isEnabled = enabled
        holderEdit.isEnabled = enabled
        dateEdit.isEnabled = enabled
        cvvEdit.isEnabled = enabled

        numberRemove.isClickable = enabled
        numberRemove.isEnabled = enabled

        holderRemove.isClickable = enabled
        holderRemove.isEnabled = enabled

        dateRemove.isClickable = enabled
        dateRemove.isEnabled = enabled

        cvvRemove.isClickable = enabled
        cvvRemove.isEnabled = enabled
    }

    override fun showAlert() {
    }

}
