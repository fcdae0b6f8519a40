/*
 * Lets the user edit the comment on a poll variant and writes the result back. The caller sets the
 * poll item, callback id and listener through the setters before the dialog builds its view,
 * because bindViews reads the poll item only once, from onCreateView. Saving trims the typed text,
 * stores it on the variant, marks the variant selected, hands it to the poll item's updateVariant,
 * tells the listener and dismisses. onResume resizes the window each time the dialog comes back to
 * the foreground.
 */
package app.comment.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.polls_provider.models.Variant
import com.zenrenix.obsavan.utils.ScreenUtils
import dialog.DialogFragmentBase
import polls.PollItem

class PollCommentDialog : DialogFragmentBase() {
    
    /**
     * Click handlers are static and take the dialog as a parameter, so the lambdas in bindViews
     * only forward to them.
     */
    companion object {
        @JvmStatic
        private fun onSaveClick(
            variant: Variant,
            commentView: EditText,
            dialog: PollCommentDialog,
            v: View
        ) {
            variant.comment = commentView.text.toString().trim()
            // Saving a comment also selects the variant, even if it was unselected when the dialog
            // opened.
            variant.isSelected = true
            dialog.pollProvider?.updateVariant(variant)
            // The listener is called only after updateVariant has run, and gets the same poll item
            // and callback id that were set on the dialog.
            dialog.listener?.onCommentSaved(dialog.pollProvider, dialog.callbackId)
            dialog.dismiss()
        }
        
        @JvmStatic
        private fun dismissOnClick(dialog: PollCommentDialog, v: View) {
            dialog.dismiss()
        }
    }

    private var listener: PollCommentListener? = null

    /**
     * Null until setPollProvider is called; if it is still null when the view is built, the views
     * stay empty and neither button gets a click handler.
     */
    private var pollProvider: PollItem? = null

    private var callbackId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog = dialog ?: return null
        val dialogWindow = dialog.window ?: return null

        // The no-title feature must be requested before the window content is set, which is why it
        // happens here before the layout is returned.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE)
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val contentView = inflater.inflate(R.layout.layout_poll_comment_dialog, container, false)

        bindViews(contentView)

        return contentView
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog ?: return
        val dialogWindow = dialog.window ?: return
        val layoutParams = dialogWindow.attributes
        // The width is 90% of the screen, truncated to an int, so a 1080 px screen gives 972 px;
        // the height wraps the content.
        layoutParams.width = (ScreenUtils.getScreenWidth() * 0.9).toInt()
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogWindow.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun bindViews(view: View) {

        val commentTitleView = view.findViewById<TextView>(R.id.dialog_title)
        val commentView = view.findViewById<EditText>(R.id.comment_content)
        val commentSupView = view.findViewById<TextView>(R.id.comment_sup)
        val cancelButton = view.findViewById<TextView>(R.id.dialog_negative)
        val saveButton = view.findViewById<TextView>(R.id.dialog_positive)
        
        // The return inside let leaves bindViews entirely when the item has no variant, so nothing
        // is bound.
        pollProvider?.let { pollProvider ->
            val variant = pollProvider.variant() ?: return
            commentTitleView.text = variant.text
            commentView.setText(variant.comment)
            commentSupView.text = requireContext().getText(R.string.address_editable_entrance_comment)

            cancelButton.text = requireContext().getText(R.string.validate_close)
            cancelButton.setOnClickListener { v ->
                dismissOnClick(this@PollCommentDialog, v)
            }

            saveButton.text = requireContext().getText(R.string.fragment_referral_code_checked_button)
            saveButton.setOnClickListener { v ->
                onSaveClick(variant, commentView, this@PollCommentDialog, v)
            }
        }
    }
    

    fun setCallbackId(callbackId: Int?) {
        this.callbackId = callbackId
    }

    fun setPollProvider(pollProvider: PollItem?) {
        this.pollProvider = pollProvider
    }

    fun setListener(listener: PollCommentListener?) {
        this.listener = listener
    }

    interface PollCommentListener {
        fun onCommentSaved(pollProvider: PollItem?, callbackId: Int?)
    }
}
