/*
 * Shows a text requirement as a title and its string value, limiting the shown text with a length
 * filter that is rebuilt from the attribute's limit on every showAlert call.
 */
package app.questions

import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.obsavan.R

class StringQuestionView(context: Context) : BaseQuestionView(context) {

    /**
     * typeStrMaxLen is used only when it is positive, and a null limit or a limit of 0 falls back
     * to 100000, so 50 stays 50 while 0 becomes 100000.
     */
    private val maxLength: Int
        get() = attribute?.value?.getTypeStrMaxLen()?.takeIf { it > 0 }
                ?.let { attribute?.value?.typeStrMaxLen } ?: 100000

    private var titleView: TextView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.string_question_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.string_question_title)
        commentView = findViewById(R.id.string_question_comment)
        clickableView = findViewById(R.id.question_clickable)
    }

    override fun showAlert() {
            attribute?.let { attribute ->
                titleView?.text = attribute.name
                // Replaces any earlier LengthFilter with one for the current limit, keeping the
                // other filters already set.
                commentView?.filters = commentView?.filters
                        ?.filterNot { it is InputFilter.LengthFilter }
                        ?.toTypedArray()
                        ?.plus(InputFilter.LengthFilter(maxLength))
                // Set after the filters so that the new LengthFilter already applies when setText
                // runs the filters, cutting longer values to maxLength.
                commentView?.text = attribute.value.getStringValue()
            }
    }

    override fun getClickable(): View? {
        return clickableView
    }
}
