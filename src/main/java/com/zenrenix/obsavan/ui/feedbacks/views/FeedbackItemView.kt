/*
 * Draws one row for a feedback channel. The constructor inflates feedback_item_view into this view
 * and binds the icon, the title and the root layout, and taps on the root are forwarded to an
 * optional listener. Callers set feedbackType and then call showAlert, which shows a tinted icon
 * and a title for that type, or clears both for NONE. setElementClickable turns taps and focus on
 * the root on or off.
 */
package com.zenrenix.obsavan.ui.feedbacks.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils
import feedback.FeedbackType
import app.ui.base.BaseCustomView

class FeedbackItemView(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    lateinit var iconImageView: ImageView
    lateinit var titleTextView: TextView

    lateinit var rootLayout: ConstraintLayout

    /**
     * Defaults to NONE, so calling showAlert before this is assigned blanks the row. Assigning a
     * type does not redraw the row by itself; showAlert must be called afterwards.
     */
    var feedbackType: FeedbackType = FeedbackType.NONE

    init {
        // Runs during construction, so all three lateinit views are bound before any other method
        // can touch them.
        inflateLayout()
    }

    private fun inflateLayout() {
        // With attachToRoot set to true, the inflated children become children of this view, which
        // lets findViewById in bindViews find them.
        LayoutInflater.from(context).inflate(R.layout.feedback_item_view, this, true)
        bindViews()
    }

    interface Listener {
        fun onClick()
    }

    /**
     * Null by default, and while it is null, taps on the row do nothing.
     */
    var listener: Listener? = null

    /**
     * Every branch uses the same tint colour and differs only in drawable and string. A type with
     * no branch falls into the empty else, so the icon and title from the previous call stay on
     * screen. A new channel therefore needs its own branch here.
     */
    override fun showAlert() {
        when (feedbackType) {
            // For example, PHONE shows ic_back_phone tinted with feedback_icon_color, next to the
            // feedback_view_call text.
            FeedbackType.PHONE -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_phone,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_call))
            }
            FeedbackType.MAIL -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_mail,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_mail))
            }
            FeedbackType.WHATSAPP -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_whatsapp,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_whatsapp))
            }
            FeedbackType.VIBER -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_viber,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_viber))
            }
            FeedbackType.VK -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_vk,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_vk))
            }
            FeedbackType.TELEGRAM -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_telegram,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_telegram))
            }
            FeedbackType.OK -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_ok,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_ok))
            }
            FeedbackType.INSTAGRAM -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_instagram,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_instagram))
            }
            FeedbackType.FACEBOOK -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_facebook,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_facebook))
            }
            FeedbackType.SITE -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_site,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_site))
            }
            FeedbackType.MAX -> {
                iconImageView.setImageDrawable(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_back_max,
                        R.color.feedback_icon_color
                    )
                )
                titleTextView.setText(context.getText(R.string.feedback_view_max))
            }
            FeedbackType.NONE -> {
                // NONE blanks both views, so content from an earlier type is not left behind.
                iconImageView.setImageDrawable(null)
                titleTextView.setText(null)
                return
            }
            else -> {}
        }
    }

    fun bindViews() {
        iconImageView = findViewById(R.id.feedback_item_icon)
        titleTextView = findViewById(R.id.feedback_item_title)

        rootLayout = findViewById(R.id.feedback_root)
        // The lambda reads listener at tap time, so a listener assigned after construction, or
        // replaced later, is the one called.
        rootLayout.setOnClickListener { listener?.onClick() }
    }

    /**
     * All three flags follow the argument. With false, the root ignores taps and cannot take
     * focus, so the listener is not called until this is set back to true.
     */
    fun setElementClickable(clickable: Boolean) {
        rootLayout.isEnabled = clickable
        rootLayout.isClickable = clickable
        rootLayout.isFocusable = clickable
    }

}
