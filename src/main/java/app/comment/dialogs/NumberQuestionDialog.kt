/*
 * Shows a dialog for entering one numeric answer, either an integer or a decimal, to the
 * requirement held by a poll item, with minus and plus step buttons and a typed field.
 * onCreateView inflates the layout and calls setupViews, which binds the step buttons, the input
 * filters and watchers, the first displayed value and the confirm and close buttons. Typed text is
 * normalized, parsed into the requirement value and clamped to its range, while step clicks change
 * the value directly and then redraw the field. Confirming selects the requirement and calls
 * listener.onAnswer; any dismissal then calls onDismissed.
 */
package app.comment.dialogs

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import polls.PollItem
import app.ui.RequirementsAdapter2
import app.ui.base.ConfigurableDigitsFilter
import app.ui.base.FixedSeparatorsFilter
import app.ui.base.NumberTextWatcher
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.FractionFormatter
import com.zenrenix.obsavan.utils.NumberUtils
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.TextHelper
import dialog.DialogFragmentBase

class NumberQuestionDialog : DialogFragmentBase() {
    companion object

    /**
     * Set by the caller before the dialog is shown; setupViews does nothing if holder has no
     * requirement or that requirement's value is missing or not numeric.
     */
    var holder: PollItem? = null
    var position: Int? = null
    var listener: OnAnswerListener? = null

    /**
     * Reset at the start of each afterTextChanged and set when an empty field is replaced with
     * "0", so the parse-and-clamp step is skipped for that replacement.
     */
    private var textUpdating = false
    /**
     * Guards the right-to-left digit conversion: the setText in onTextChanged fires onTextChanged
     * again, and this flag makes that second call reset itself and return instead of converting
     * forever.
     */
    private var formatting = false
    /**
     * Both separators are read once, when the dialog is constructed, and are passed to the
     * filters, watchers and showValue.
     */
    private val decimalSeparator = NumberUtils2.getDecimalSeparator2()
    private val groupSeparator = NumberUtils2.getGroupingSeparator2()

    /**
     * Lowers only the integer minimum to 0, both for the step buttons and for typed-text clamping;
     * the decimal path always uses typeNumMinValue.
     */
    var allowZeroMin = false

    /**
     * decimalFormat is shared state: showNumericValue sets its minimumFractionDigits to 0 before
     * each use.
     */
    private val integerFormat = NumberUtils.getIntegerFormat()
    private val decimalFormat = NumberUtils.getGroupedFormat()

    /**
     * Turns typed text into a form the parse helpers accept. It trims characters up to space from
     * both ends, removes inner whitespace and the group separator, turns commas into dots and
     * drops one trailing dot. Example with group separator ",": "  1,234. " becomes "1,234.", then
     * "1234.", then "1234". A lone "." is kept, because the trailing dot is only dropped when the
     * text is longer than one character.
     */
    private fun normalizeInput(editable: Editable) : String {
        var value = editable.toString()

        // Trim leading and trailing characters up to and including space
        var first = 0
        var last = value.length - 1
        var trimmed = false
        // The first pass moves first past leading whitespace; once a visible character is found,
        // trimmed switches the loop to moving last backwards. For all-whitespace input, first
        // passes last and the substring below is empty.
        while (first <= last) {
            val check = if (trimmed) last else first
            val whitespace = value[check] <= ' '
            if (trimmed) {
                if (whitespace) {
                    --last
                } else {
                    break
                }
            } else {
                if (whitespace) {
                    ++first
                } else {
                    trimmed = true
                }
            }
        }

        value = value.subSequence(first, last + 1).toString()
        value = value.replace("[\\s]".toRegex(), "")
        value = value.replace(groupSeparator, "")
        value = value.replace("[,]".toRegex(), ".")
        if ((value.length > 1 && value.endsWith("."))||value.endsWith(",")) {
            value = value.substring(0, value.length - 1)
        }
        return value
    }

    /**
     * Binds one step button, doing nothing when any argument or item.value is null. Each click
     * adds or subtracts typeNumIncrement and clamps the result to the range instead of refusing
     * it. Example, integer: value 9, increment 5, max 10 gives 14, which is stored as 10. The text
     * written afterwards also passes through the watcher added in bindTextWatcher.
     */
    private fun bindStepButton(button: View?, textView: EditText?, value: RequirementsAdapter2.StepDirection?, item: Requirement?, separator: String) {
        if (button == null || textView == null || value == null || item == null || item.value == null) return
        button.setOnClickListener {
            if (item.value.isDecimalValue()) {

                val decimalValue = item.value.decimalValue
                val maxValue = item.value.typeNumMaxValue
                val minValue = item.value.typeNumMinValue
                val numberIncrement = item.value.typeNumIncrement

                // The decimal sum is narrowed to Float before the range check, so the stored value
                // carries Float precision.
                val numberValue = (if (value == RequirementsAdapter2.StepDirection.ADD) decimalValue + numberIncrement else decimalValue - numberIncrement).toFloat()
                if (minValue <= numberValue && numberValue <= maxValue) {
                    item.value.setCurrentValue(numberValue)
                } else {
                    if (numberValue > maxValue) {
                        item.value.setCurrentValue(maxValue)
                    } else {
                        item.value.setCurrentValue(minValue)
                    }
                }

                showNumericValue(textView, item)

            } else {

                var numberValue = item.value.numberValue
                val maxValue = item.value.typeNumMaxValue.toLong()
                // Bounds are converted to Long, so any fraction in typeNumMaxValue or
                // typeNumMinValue is dropped for integer answers.
                val minValue = if (this.allowZeroMin) 0L else item.value.typeNumMinValue.toLong()
                val numberIncrement = item.value.typeNumIncrement.toLong()

                if (value == RequirementsAdapter2.StepDirection.ADD) numberValue += numberIncrement else numberValue -= numberIncrement
                if (minValue <= numberValue && numberValue <= maxValue) {
                    item.value.setCurrentValue(numberValue)

                } else {
                    if (numberValue > maxValue) {
                        item.value.setCurrentValue(maxValue)
                    } else {
                        item.value.setCurrentValue(minValue)
                    }
                }

                showValue(item, textView, separator)
            }
        }
    }

    /**
     * Views are looked up by id from the inflated layout. Step-button backgrounds are set before
     * the requirement checks, so the buttons are styled even when the early returns leave them
     * unbound.
     */
    private fun setupViews(view: View) {
        val dialogTitle = view.findViewById<TextView>(R.id.dialog_title)
        val numberValue = view.findViewById<EditText>(R.id.number_value)
        val subValue = view.findViewById<View>(R.id.value_minus)
        val addValue = view.findViewById<View>(R.id.value_plus)
        val dialogNegative = view.findViewById<TextView>(R.id.dialog_negative)
        val dialogPositive = view.findViewById<TextView>(R.id.dialog_positive)
        subValue.background = BitmapUtils.createStateDrawable(context, R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken)
        addValue.background = BitmapUtils.createStateDrawable(context, R.drawable.ic_add_value, R.color.accent, R.color.accent_darken)

        // The inner return leaves setupViews when the value is not numeric, and the elvis return
        // does the same when the value is null; the title, buttons and watchers are then never
        // set.
        holder?.requirement?.let { item ->

            item.value?.let { value ->
                if (!value.isNumberValue()) return
            } ?: return

            dialogTitle.text = item.name

            bindStepButton(subValue, numberValue, RequirementsAdapter2.StepDirection.SUB, item, decimalSeparator)
            bindStepButton(addValue, numberValue, RequirementsAdapter2.StepDirection.ADD, item, decimalSeparator)
            bindClickListeners(numberValue)
            // configureInput runs before the first value is shown, so the filters and any
            // NumberTextWatcher are already attached when that text is written.
            configureInput(numberValue, decimalSeparator, groupSeparator)
            showNumericValue(numberValue, item)

            // Added after the first value is shown, so the initial text does not pass through the
            // parse-and-clamp watcher.
            bindTextWatcher(numberValue)

            dialogNegative.text = requireContext().getText(R.string.validate_close)
            dialogNegative.setOnClickListener { dismiss() }
            dialogPositive.text = requireContext().getText(R.string.fragment_referral_code_checked_button)
            // selectRequirement and onAnswer run before dismiss, so listeners get onAnswer before
            // onDismissed.
            dialogPositive.setOnClickListener {
                holder?.selectRequirement(item)
                listener?.onAnswer(holder, position)
                dismiss()
            }
        }
    }

    /**
     * Used for the integer step path. Integers are written as plain Long text, without the
     * grouping or right-to-left digits that showNumericValue applies.
     */
    private fun showValue(item: Requirement, numberValue: EditText, separator: String) {

        item.value?.let { value ->
            if (value.isDecimalValue) {
                val fullValue = value.decimalValue.toFloat().toString()
                // Separator swapping and zero padding happen only when the locale separator is not
                // "." and the Float text does not already contain it; otherwise the Float text is
                // shown as is.
                if (!TextUtils.isEmpty(fullValue) && !fullValue.contains(separator) && !separator.equals(".", true)) {
                    // Swap the dot for the locale separator and pad the fraction with zeros
                    val processedString = fullValue.replace("[.]".toRegex(), separator)
                    val indexOfS = processedString.indexOf(separator)
                    val afterPart = processedString.substring(indexOfS + 1)
                    val afterPartCount = afterPart.length
                    val fracLenField = value.typeNumFracLen
                    if (afterPartCount < value.typeNumFracLen) {
                        val tail = fracLenField - indexOfS
                        val newDecimalPart = TextHelper.repeat("0", tail)
                        numberValue.setText(processedString + newDecimalPart)
                    } else {
                        numberValue.setText(processedString)
                    }

                } else {
                    numberValue.setText(fullValue)
                }

            } else {
                numberValue.setText(value.numberValue.toString())
            }
        }
    }

    /**
     * Writes the requirement value into the field in locale form: Latin or Arabic digits chosen by
     * layout direction, and grouped formatting for decimals.
     */
    private fun showNumericValue(textView: TextView?, item: Requirement) {
        if (textView == null) return
        item.value?.let { value ->
            if (value.isDecimalValue) {
                // If item is decimal but the holder's own requirement is not, the holder's integer
                // value is shown instead and formatting stops here.
                if (holder?.requirement?.value?.isDecimalValue != true) {
                    if (SystemUtils.isLeftToRight()) {
                        textView.text = holder?.requirement?.value?.numberValue.toString()
                    } else {
                        textView.text = NumberUtils2.latinToArabicDigits(holder?.requirement?.value?.numberValue.toString())
                    }
                    return
                }

                val floatValue = value.decimalValue.toFloat()
                val stringValue = floatValue.toString()
                val countDecimalPlaces = NumberUtils2.countDecimalPlaces(floatValue)
                // countDecimalPlaces picks the path: a value with a fraction goes through
                // FractionFormatter with the grouped format, and one with no fraction is shown
                // through integerFormat after truncation to Int.
                if (countDecimalPlaces > 0){

                    decimalFormat.minimumFractionDigits = 0
                    val formatter = FractionFormatter(decimalFormat, countDecimalPlaces)
                    val result = formatter.formatWithDigitsOf(stringValue, floatValue.toDouble())
                    if (SystemUtils.isLeftToRight()) {
                        textView.text = result
                    } else {
                        val decimalValue = NumberUtils2.replaceArabicDecimalSeparator(result)
                        val corrected = NumberUtils2.latinToArabicDigits(decimalValue)
                        textView.text = corrected
                    }
                } else {
                    if (SystemUtils.isLeftToRight()) {
                        textView.text = integerFormat.format(floatValue.toInt())
                    } else {
                        val latinAsArabic = NumberUtils2.latinToArabicDigits(integerFormat.format(floatValue.toInt()))
                        val corrected = NumberUtils2.latinToArabicDigits(latinAsArabic)
                        textView.text = corrected
                    }
                }

            } else {
                if (SystemUtils.isLeftToRight()) {
                    textView.text = "" + value.numberValue
                } else {
                    val integerValue = "" + value.numberValue
                    val corrected = NumberUtils2.latinToArabicDigits(integerValue)
                    textView.text = corrected
                }
            }
        }
    }

    /**
     * Decimal answers get FixedSeparatorsFilter. Integer answers, and a null value that falls
     * through, get ConfigurableDigitsFilter allowing the group separator, plus "-" when negatives
     * are allowed. NumberTextWatcher is attached only for left-to-right layouts, with 0 fraction
     * digits on the integer path; right-to-left layouts rely on the digit conversion in
     * bindTextWatcher.
     */
    private fun configureInput(numberValue: EditText, decimalSeparator: String, groupSeparator: String) {
        holder?.requirement?.value?.let { value ->
            if (value.isDecimalValue) {
                numberValue.filters = arrayOf<InputFilter>(FixedSeparatorsFilter())
                if (SystemUtils.isLeftToRight()) {
                    numberValue.addTextChangedListener(NumberTextWatcher(numberValue, groupSeparator, decimalSeparator, holder?.requirement?.value?.typeNumFracLen ?: 0, holder?.requirement?.value?.typeNumMaxValue ?: 0.0, holder?.requirement?.value?.typeNumMinValue ?: 0.0))
                }
                return
            }
        }

        val separator = if (holder?.requirement?.value?.negativeValuesAllowed() == true) "-$groupSeparator" else groupSeparator

        val filter = ConfigurableDigitsFilter()
        filter.setSeparators(separator)
        numberValue.filters = arrayOf<InputFilter>(filter)
        if (SystemUtils.isLeftToRight()) {
            numberValue.addTextChangedListener(NumberTextWatcher(numberValue, groupSeparator, decimalSeparator, 0, holder?.requirement?.value?.typeNumMaxValue ?: 0.0, holder?.requirement?.value?.typeNumMinValue ?: 0.0))
        }
    }

    /**
     * Adds the watcher that keeps the requirement value in step with what is typed: conversion to
     * Arabic digits for right-to-left layouts, an empty field becoming "0", the cursor kept at the
     * end, then parsing and clamping.
     */
    fun bindTextWatcher(editText: EditText) {

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                if (SystemUtils.isRightToLeft()) {
                    if (formatting) {
                        formatting = false
                        return
                    }

                    formatting = true
                    val corrected = NumberUtils2.latinToArabicDigits(charSequence.toString())
                    editText.setText(corrected)
                }
            }

            override fun afterTextChanged(editable: Editable) {


                textUpdating = false
                val rawValue = editable.toString()
                val emptyValue = rawValue == ""
                // An empty field is never left empty: it is set to "0", which runs this watcher
                // again for that text.
                if (emptyValue) {
                    textUpdating = true
                    editText.setText("0")
                    editText.setSelection(editText.text.length)
                }

                editText.setSelection(editText.text.length)

                // Text is parsed as Double or Long by the value's kind, and the parsed value is
                // stored before clamping. Out-of-range text is then replaced with the bound, and
                // that setText re-enters the watcher, which stores the bound.
                holder?.requirement?.value?.let {
                    if (!textUpdating) {
                        val text = if (TextUtils.isEmpty(rawValue)) "0" else normalizeInput(editable)


                        if (holder?.requirement?.value?.isDecimalValue == true) {
                            holder?.requirement?.value?.setCurrentValue(NumberUtils2.parseDoubleSafe(text))
                        } else {
                            holder?.requirement?.value?.setCurrentValue(NumberUtils2.parseLongSafe(text))
                        }

                        // Clamp the entered value to the allowed range
                        if (holder?.requirement?.value?.isDecimalValue == true) {

                            val value = holder?.requirement?.value?.decimalValue ?: 0.0
                            val maxValue = holder?.requirement?.value?.typeNumMaxValue ?: 0.0
                            val minValue = holder?.requirement?.value?.typeNumMinValue ?: 0.0
                            // Double bounds are written with Double.toString, so a bound of 10
                            // appears as "10.0".
                            if (value > maxValue) {
                                editText.setText(maxValue.toString())

                            } else  if (value < minValue) {
                                editText.setText(minValue.toString())

                            }

                            return
                        }

                        // For integers, missing bounds default to 0, and allowZeroMin replaces the
                        // minimum with 0.
                        val value = holder?.requirement?.value?.numberValue ?: 0L
                        val maxValue = holder?.requirement?.value?.typeNumMaxValue?.toLong() ?: 0L
                        val minValue = if (this@NumberQuestionDialog.allowZeroMin) 0L else holder?.requirement?.value?.typeNumMinValue?.toLong() ?: 0L
                        if (value > maxValue) {
                            editText.setText(maxValue.toString())
                        } else  if (value < minValue) {
                            editText.setText(minValue.toString())
                        }
                    }
                }
            }
        })
    }

    /**
     * Tapping the field clears and requests focus, then selects all text, so the next keystroke
     * replaces the whole value. Gaining focus by other means selects all as well.
     */
    fun bindClickListeners(editText: EditText) {
        editText.setOnClickListener {
            editText.text?.let {
                editText.clearFocus()
                editText.requestFocus()
                editText.selectAll()
            }
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { view: View?, b: Boolean ->
            if (b) {
                editText.text?.let {
                    editText.selectAll()
                }
            }
        }
    }

    /**
     * Returns no view when the fragment has no dialog or window. requestFeature is called before
     * the layout is inflated and attached, as Android requires it to come before content is added.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog = this.dialog ?: return null
        val window = dialog.window ?: return null
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.layout_number_question_dialog, container, false)
        setupViews(view)

        return view
    }

    /**
     * The listener is told before the base class finishes the dismissal; this runs for both the
     * close button and a confirm.
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener?.let {
            it.onDismissed()
        }
        super.onDismiss(dialog)
    }

    /**
     * Sizing is applied in onResume, once the dialog window exists: 90% of the screen width, with
     * height -2, which is the Android value for wrap content.
     */
    override fun onResume() {
        super.onResume()

        val dlg = dialog ?: return
        val window = dlg.window ?: return
        val params = window.attributes
        val dWidth = (ScreenUtils.screenWidth * 0.9).toInt()
        val dHeight = -2
        params.width = dWidth
        params.height = dHeight
        window.attributes = params

        dlg.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Implemented by the caller to receive the result: onAnswer gets the holder and position only
     * when the positive button is pressed, and onDismissed comes on every dismissal, after
     * onAnswer when both happen.
     */
    interface OnAnswerListener {
        fun onAnswer(holder: PollItem?, position: Int?)
        fun onDismissed()
    }
}
