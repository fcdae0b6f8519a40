/*
 * Shows a yes/no requirement as a title beside a switch whose checked state mirrors the
 * attribute's boolean value. A secondary constructor inflates the layout and binds the views, so
 * they exist before showAlert can run.
 */
package app.questions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zenrenix.obsavan.R

class LogicalQuestionView : BaseQuestionView {

    private var titleView: TextView? = null
    private var switchView: SwitchCompat? = null
    private var clickableView: View? = null


    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.logical_question_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.logical_question_title)
        switchView = findViewById(R.id.logical_question_title_switch)
        clickableView = findViewById(R.id.question_clickable)
    }

    override fun showAlert() {
        // A null value is treated as false, so the switch shows as unchecked.
        attribute?.let { attribute ->
            switchView?.isChecked = attribute.value?.getBooleanValue() ?: false
            titleView?.text = attribute.name
        }
    }


    override fun getClickable(): View? {
        return clickableView
    }
}
