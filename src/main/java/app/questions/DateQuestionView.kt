/*
 * Shows a date-type requirement as a title and a day.month.year line, reading the value from
 * attribute and formatting it through timeProvider. Views are inflated and found once in init, and
 * showAlert does nothing while attribute is null.
 */
package app.questions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import java.util.Date

class DateQuestionView(context: Context) : BaseQuestionView(context) {

    var timeProvider: OrderTimeManager? = null

    private var titleView: TextView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.date_question_view, this, true)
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
                // The value becomes milliseconds since the epoch through Date.time, and zero or
                // any negative value counts as unset and shows a dash.
                if (value > 0) {
                    val date = Date().apply {
                        time = value
                    }

                    // If timeProvider is null, a positive value shows an empty string instead of
                    // the dash.
                    val dateResult = timeProvider?.formatDate(date, "dd.MM.yyyy") ?: ""
                    commentView?.text = dateResult
                } else {
                    commentView?.text = "—"
                }
            }
    }

    override fun getClickable(): View? {
        return clickableView
    }

}
