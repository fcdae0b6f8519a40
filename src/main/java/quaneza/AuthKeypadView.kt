/*
 * Base for keypad screens that type digits into a text display and blink that display.
 * setKeyClickListener wires one key so that digits append up to a length limit and the backspace
 * key drops the last character. showDigits(true) resets the blink state and starts animateDigit,
 * which chains fade animations through its end listener. showDigits(false) clears that listener,
 * cancels the chain and hides the view. The blink state belongs to the keypad instance, not to the
 * view passed in.
 */
package quaneza

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import com.zenrenix.obsavan.R

internal abstract class AuthKeypadView(context: Context) : KeyboardAwareView(context) {
    /**
     * Target of the next fade: false fades out and true fades in. It flips after each animation
     * ends.
     */
    private var visible = false
    /**
     * Counts the animations finished in the current blink sequence; the fifth end stops the loop.
     */
    private var pressCount = 0

    // Blinks the view a few times, then leaves it fully visible.
    private fun animateDigit(view: TextView?) {
        view ?: return

        // Started from showDigits, the fades run to 0, 1, 0, 1, 0 at 150 ms each, then this branch
        // forces full visibility after about 750 ms.
        if (pressCount > 4) {
            view.alpha = 1f
            view.visibility = View.VISIBLE
            return
        }

        view
            .animate()
            .alpha(if (visible) 1f else 0f)
            .setDuration(BLINK_DURATION_MS)
            .setInterpolator(AccelerateInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visible = !visible
                    pressCount++
                    animateDigit(view)
                }
            })
            .start()
    }

    protected fun setKeyClickListener(keyView: View, display: TextView?, maxLength: Int) {
        keyView.setOnClickListener {
            val current: String = display?.text.toString()
            // Any other key id is ignored. Each digit branch repeats the same length check.
            when (keyView.id) {
                R.id.auth_view_button_0 -> {
                    // A digit is appended only below maxLength: with maxLength 4, "123" becomes
                    // "1234" and later digits are ignored.
                    if (current.length < maxLength) {
                        display?.text = "${current}0"
                    }
                }
                R.id.auth_view_button_1 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}1"
                    }
                }
                R.id.auth_view_button_2 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}2"
                    }
                }
                R.id.auth_view_button_3 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}3"
                    }
                }
                R.id.auth_view_button_4 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}4"
                    }
                }
                R.id.auth_view_button_5 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}5"
                    }
                }
                R.id.auth_view_button_6 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}6"
                    }
                }
                R.id.auth_view_button_7 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}7"
                    }
                }
                R.id.auth_view_button_8 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}8"
                    }
                }
                R.id.auth_view_button_9 -> {
                    if (current.length < maxLength) {
                        display?.text = "${current}9"
                    }
                }
                R.id.auth_view_button_bs -> {
                    // Backspace on empty text does nothing; "12" becomes "1".
                    if (current.isNotEmpty()) {
                        val trimmed: String = current.substring(0, current.length - 1)
                        display?.text = trimmed
                    }
                }
            }
        }
    }

    /**
     * Dims a disabled view to 40% opacity and removes click and focus; a null view is ignored.
     */
    protected fun setButtonEnabled(view: View?, enabled: Boolean) {
        view?.apply {
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
            alpha = if (enabled) 1f else 0.4f
        }
    }

    protected fun setLongClickHandler2(view: TextView?, clickHandler: () -> Boolean) {
        if (view == null) return

        view.isLongClickable = true
        // The handler's Boolean becomes the listener's result, and true means the long click is
        // consumed.
        view.setOnLongClickListener { clickHandler() }
    }

    protected fun showDigits(show: Boolean, view: TextView?) {
        view
            ?.run {
                if (show) {
                    // Starting from the hidden state with a zero count makes the first fade go to
                    // 0 and restarts a full five-step blink.
                    visible = false
                    pressCount = 0
                    alpha = 0f
                    visibility = View.VISIBLE
                    animateDigit(this)
                } else {
                    // Clearing the listener first keeps the end callback fired by the cancel from
                    // calling animateDigit again.
                    animate().setListener(null).cancel()
                    visibility = View.INVISIBLE
                }
            }
    }

    companion object {
        private const val BLINK_DURATION_MS = 150L
    }
}
