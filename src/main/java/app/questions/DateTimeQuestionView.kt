/*
 * Shows a date-time requirement as a title and a formatted timestamp, choosing minute or second
 * precision from the value's isUseSecondsForDateTime flag. The layout is inflated and views are
 * bound in init, and showAlert reads attribute and formats it through timeProvider.
 */
package app.questions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import java.util.Date

class DateTimeQuestionView(context: Context) : BaseQuestionView(context) {

    /**
     * Must be set before showAlert runs on a positive value, because both format branches
     * dereference it with !! and throw if it is null.
     */
    var timeProvider: OrderTimeManager? = null

    private var titleView: TextView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null


    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.date_time_question_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.date_question_title)
        commentView = findViewById(R.id.date_question_comment)
        clickableView = findViewById(R.id.question_clickable)
    }

    override fun showAlert() {

        attribute?.let { attribute ->
            titleView?.text = attribute.name

            val value = attribute.value.getNumberValue()
            // Zero or a negative value counts as no value and shows a dash, while 1500, for
            // example, becomes a Date 1.5 seconds after the epoch.
            if (value > 0) {
                val date = Date().apply {
                    time = value
                }

                // When the flag is set, the pattern gains ":ss" and the seconds are shown;
                // otherwise the text stops at minutes.
                if (attribute.value.isUseSecondsForDateTime) {
                    val dateResult = timeProvider!!.formatDate(date, "dd.MM.yyyy HH:mm:ss")
                    commentView?.text = dateResult
                } else {
                    val dateResult = timeProvider!!.formatDate(date, "dd.MM.yyyy HH:mm")
                    commentView?.text = dateResult
                }
            } else {
                commentView?.text = "—"
            }
        }
    }


    override fun getClickable(): View? {
        return clickableView
    }
}
