/*
 * Inflates a fixed layout for a delimiter entry and binds no data to it. It extends BaseCustomView
 * directly, so it has no attribute or clickable view, and its showAlert does nothing.
 */
package app.questions

import android.content.Context
import android.view.LayoutInflater
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

/*
    Для услуг с типом "разделитель" контент не представляется
 */

class DelimiterQuestionView(context: Context) : BaseCustomView(context) {

    init {
        inflateLayout()
    }
    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.delimiter_question_view, this, true)
    }

    override fun showAlert() {}

}
