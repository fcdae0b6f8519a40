/*
 * Shows a numeric requirement as a title and a formatted number, taking the decimal path when the
 * value is flagged decimal and the integer path otherwise. Each path passes its output through
 * TextHelper.removeTrailingPunctuation before display. The two formats are built once per view at
 * construction and reused on every showAlert call.
 */
package app.questions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.NumberUtils
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.TextHelper
import java.text.DecimalFormat

class NumQuestionView(context: Context) : BaseQuestionView(context) {

    private var titleView: TextView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null

    val integersFormat: DecimalFormat = NumberUtils.getIntegerFormat()
    val decimalFormat: DecimalFormat = NumberUtils.getGroupedFormat()

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.num_question_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.num_question_title)
        commentView = findViewById(R.id.num_question_comment)
        clickableView = findViewById(R.id.question_clickable)
    }

    override fun showAlert() {
        attribute?.let { attribute ->
            titleView?.text = attribute.name

            // The flag decides which field is read: decimalValue on this path and numberValue on
            // the other.
            if (attribute.value.isDecimalValue) {
                // An exact zero skips rounding and is printed as 0L with the integer format.
                if (attribute.value.decimalValue == 0.0) {
                    commentView?.text =
                        TextHelper.removeTrailingPunctuation(integersFormat.format(0L))
                } else {
                    // The value is rounded with typeNumFracLen through NumberUtils2, and the
                    // result must be non-null because the !! below throws otherwise.
                    val rounded = NumberUtils2.roundByDirection(
                        attribute.value.decimalValue,
                        attribute.value.typeNumFracLen
                    )
                    val formattedDecimalValue =
                        TextHelper.removeTrailingPunctuation(
                            decimalFormat.format(rounded!!)
                        )
                    commentView?.text = formattedDecimalValue
                }

            } else {
                commentView?.text = TextHelper.removeTrailingPunctuation(
                    integersFormat.format(attribute.value.numberValue)
                )
            }
        }
    }

    override fun getClickable(): View? {
        return clickableView
    }
}
