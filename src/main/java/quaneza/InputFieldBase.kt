/*
 * Base for input views that attach a decoro digit mask to a text field, plus a lambda-based
 * TextWatcher. applyTextFilter builds slots either from the library's Russian phone format or from
 * a caller's format string. It wraps those slots in a terminated mask and installs the mask on the
 * field.
 */
package quaneza

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.slots.Slot
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

internal abstract class InputFieldBase(context: Context) : KeyboardAwareView(context) {
    protected fun applyTextFilter(exitText: TextInputEditText, format: String?) {
        val slots: Array<Slot>

        if (format == null) {
            // A null format falls back to the predefined Russian phone number slots.
            slots = PredefinedSlots.RUS_PHONE_NUMBER!!
        } else {
            // PhoneNumberHelper.HASH characters become UNDERSCORE, so the underscore parser reads
            // each one as a digit slot.
            val normalizedFormat = format.replace(PhoneNumberHelper.HASH.toString(), PhoneNumberHelper.UNDERSCORE.toString())
            slots = UnderscoreDigitSlotsParser().parseSlots(normalizedFormat)!!
        }
        // A terminated mask rejects input beyond the last slot.
        val maskSlots = MaskImpl.createTerminated(slots)
        val watcher = MaskFormatWatcher(maskSlots)
        watcher.installOn(exitText)
    }

    /**
     * A [TextWatcher] implementation for more convenient usage of the [TextWatcher] interface in Kotlin.
     */
    class TextChangedListener constructor(
        private val afterChanged: (Editable?) -> Unit = {},
        private val beforeChanged: (CharSequence?, Int, Int, Int) -> Unit = { _, _, _, _ -> },
        private val onChanged: (CharSequence?, Int, Int, Int) -> Unit = { _, _, _, _ -> },
    ) : TextWatcher {
        /**
         * @see TextWatcher.afterTextChanged
         */
        override fun afterTextChanged(editable: Editable?) {
            // Each callback forwards its arguments unchanged. Unset lambdas default to no-ops, so
            // callers pass only the events they need.
            afterChanged(editable)
        }

        override fun beforeTextChanged(
            sequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) = beforeChanged(sequence, start, count, after)

        /**
         * @see TextWatcher.onTextChanged
         */
        override fun onTextChanged(
            sequence: CharSequence?, start: Int, before: Int, count: Int
        ) = onChanged(sequence, start, before, count)
    }
}
