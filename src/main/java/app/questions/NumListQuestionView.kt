/*
 * Shows a numeric-list requirement as a title, a tinted arrow and the chosen number. Whole values
 * use the integer format, and fractional ones go through FractionFormatter with a place count
 * taken from the value's string form. Layout, views and the shared arrow are set up in init, and
 * showAlert rebuilds both formats and the text on each call.
 */
package app.questions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.FractionFormatter
import com.zenrenix.obsavan.utils.NumberUtils
import com.zenrenix.obsavan.utils.NumberUtils2
import java.math.BigDecimal
import java.text.DecimalFormat

class NumListQuestionView(context: Context) : BaseQuestionView(context) {

    private var titleView: TextView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null
    private var arrowView: ImageView? = null

    /**
     * This is the same lazily created shared arrow as in EnumQuestionView, and whichever view asks
     * first supplies the context used for tinting.
     */
    private val arrowDrawable: Drawable?
        get() {
            if (BaseQuestionView.arrowDrawable == null) {
                BaseQuestionView.arrowDrawable = BitmapUtils.getTintedDrawable(
                        context, R.drawable.ic_arrow_default_v, R.color.polls_arrow_down_color)
            }
            return BaseQuestionView.arrowDrawable
        }

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.num_list_question_view, this, true)
        bindViews()
        setupArrow()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.num_list_question_title)
        commentView = findViewById(R.id.num_list_question_comment)
        clickableView = findViewById(R.id.question_clickable)
        arrowView = findViewById(R.id.enum_question_arrow)
    }

    private fun setupArrow() {
        arrowView?.setImageDrawable(arrowDrawable)
    }

    override fun showAlert() {
        val integersFormat: DecimalFormat = NumberUtils.getIntegerFormat()
        val decimalsFormat: DecimalFormat = NumberUtils.getGroupedFormat()

        attribute?.let { attribute ->
            titleView?.text = attribute.name
            // A null value is treated as 0.0, which takes the integer branch and shows 0.
            val decimalValue = this.attribute?.value?.decimalValue ?: 0.0

            val integerPart = decimalValue.toInt()
            // toInt truncates toward zero, so 2.5 gives 2 with a remainder of 0.5 (decimal branch)
            // and 3.0 gives 3 with none (integer branch). Values beyond Int's range saturate in
            // toInt and also land in the decimal branch.
            val numberReallyHasDecimals = decimalValue - integerPart != 0.0

            if (numberReallyHasDecimals) {
                val stringifiedNumber = decimalValue.toString()
                if (stringifiedNumber.isNotEmpty()) {
                    // Decimal places are counted on the Double value itself.
                    val decimalPlaces =
                        BigDecimal(stringifiedNumber).stripTrailingZeros().scale().coerceAtLeast(0)
                    val formatter = FractionFormatter(decimalsFormat, decimalPlaces)
                    commentView?.text =
                        formatter.formatWithDigitsOf(stringifiedNumber, decimalValue)
                } else {
                    commentView?.text = null
                }
            } else {
               // This is reached only when the value equals its truncated Int, so widening to Long
               // loses no digits.
               commentView?.text = integersFormat.format(integerPart.toLong())
            }

        }
    }

    override fun getClickable(): View? {
        return clickableView
    }
}
