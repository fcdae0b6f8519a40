/*
 * Shows a choice-type requirement as a title, the value's string and a tinted down arrow. The
 * arrow drawable is built once and kept in BaseQuestionView's companion, so every EnumQuestionView
 * and NumListQuestionView reads the same instance through its getter.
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

class EnumQuestionView(context: Context) : BaseQuestionView(context) {


    private var titleView: TextView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null
    private var arrowView: ImageView? = null

    /**
     * On the first call it tints ic_arrow_default_v with polls_arrow_down_color using this view's
     * context and stores the result, and later calls from any instance return the stored drawable.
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
        LayoutInflater.from(context).inflate(R.layout.enum_question_view, this, true)
        bindViews()
        // Runs after bindViews because it needs arrowView to be found, and before that the call
        // would act on null and set nothing.
        setupArrow()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.enum_question_title)
        commentView = findViewById(R.id.enum_question_comment)
        clickableView = findViewById(R.id.question_clickable)
        arrowView = findViewById(R.id.enum_question_arrow)
    }

    private fun setupArrow() {
        arrowView?.setImageDrawable(arrowDrawable)
    }

    override fun showAlert() {
        attribute?.let { attribute ->
            titleView?.text = attribute.name

            // Only the title and the string value change here, since the arrow is set once in
            // init.
            commentView?.text = attribute.value.getStringValue()
        }

    }

    override fun getClickable(): View? {
        return clickableView
    }
}
