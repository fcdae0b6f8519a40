/*
 * Shows one answer variant of a poll as a title, a selected or unselected icon and an optional
 * comment line. It extends BaseCustomView directly and reads a Variant instead of a requirement,
 * so getClickable here is a plain method, not an override. showAlert does nothing until variant is
 * set.
 */
package app.questions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.polls_provider.models.Variant
import com.zenrenix.obsavan.utils.BitmapUtils

class VariantQuestionView(context: Context) : BaseCustomView(context) {

    var variant: Variant? = null

    private var titleView: TextView? = null
    private var iconView: ImageView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.variant_question_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleView = findViewById(R.id.variant_question_title)
        iconView = findViewById(R.id.variant_question_icon)
        commentView = findViewById(R.id.variant_question_comment)
        clickableView = findViewById(R.id.question_clickable)
    }


    override fun showAlert() {
        variant?.let { variant ->
            titleView?.text = variant.text

            // A selected variant gets a drawable loaded through BitmapUtils, and an unselected one
            // gets a plain resource id.
            if (variant.isSelected) {
                iconView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active))
            } else {
                iconView?.setImageResource(R.drawable.icon_chek_inactive)
            }

            val comment = variant.comment

            // The text is cleared when comments are disabled or empty, so a reused view shows no
            // earlier variant's comment.
            if (variant.isEnableComment && !(comment.isNullOrEmpty())) {
                commentView?.text = variant.comment
            } else {
                commentView?.text = null
            }

            // The same condition sets visibility, so the line is GONE, taking no space, unless
            // comments are enabled and non-empty.
            commentView?.visibility = when {
                ((this.variant?.isEnableComment ?: false) && !variant.comment.isNullOrEmpty()) -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    fun getClickable() = clickableView
}
