/*
 * Lets the user edit a requirement's string value in the same comment layout the poll dialog uses,
 * then writes it back. The requirement item, callback id and listener must be set before the view
 * is built, because bindViews reads the item only then. Views and buttons are bound only when the
 * value is a string; in any other case the dialog stays empty. Typed input is capped by an
 * InputFilter sized by maxLengthOf. Saving stores the trimmed text as the value's currentValue,
 * passes the whole requirement to updateRequirement, notifies the listener and dismisses.
 */
package app.comment.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.ScreenUtils
import dialog.DialogFragmentBase
import polls.PollItem

class RequirementCommentDialog : DialogFragmentBase() {
    
    companion object {
        @JvmStatic
        private fun onSaveClick(
            value: Requirement.Value,
            commentView: EditText,
            dialog: RequirementCommentDialog,
            attribute: Requirement,
            v: View
        ) {
            value.currentValue = commentView.text.toString().trim()
            // The edited value belongs to attribute, so updating the requirement carries the new
            // text with it.
            dialog.requirementProvider?.updateRequirement(attribute)
            dialog.listener?.onCommentSaved(dialog.requirementProvider, dialog.callbackId)
            dialog.dismiss()
        }
        
        @JvmStatic
        private fun dismissOnClick(dialog: RequirementCommentDialog, v: View) {
            dialog.dismiss()
        }
    }

    private var listener: RequirementCommentListener? = null

    private var requirementProvider: PollItem? = null

    private var callbackId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog = dialog ?: return null
        val dialogWindow = dialog.window ?: return null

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
        // Same sizing as the poll dialog: 90% of the screen width, so a 720 px screen gives 648
        // px.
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
        
        // Each early return leaves bindViews: a missing item, requirement or value, or a value
        // that is not a string, means no text and no click handlers.
        requirementProvider?.let { requirementProvider ->
            val attribute = requirementProvider.requirement() ?: return
            val value = attribute.value ?: return
            if (!value.isStringValue) return
            commentTitleView.text = attribute.name
            commentSupView.text = requireContext().getText(R.string.address_editable_entrance_comment)
            // The current value is set before the length filter is added, and TextView applies its
            // filters in setText, so a stored value longer than the limit is still shown in full.
            commentView.setText(value.getStringValue())
            // The length filter is appended to the existing filters rather than replacing them.
            commentView.filters = commentView.filters?.let { filters ->
                filters + InputFilter.LengthFilter(maxLengthOf(attribute))
            }
            cancelButton.text = requireContext().getText(R.string.validate_close)
            cancelButton.setOnClickListener { v ->
                dismissOnClick(this@RequirementCommentDialog, v)
            }

            saveButton.text = requireContext().getText(R.string.fragment_referral_code_checked_button)
            saveButton.setOnClickListener { v ->
                onSaveClick(value, commentView, this@RequirementCommentDialog, attribute, v)
            }
        }
    }

    // Falls back to a large limit when the requirement sets no positive maximum length
    fun maxLengthOf(requirement: Requirement): Int {
        // A null value or a missing limit becomes 0 here and takes the fallback branch. A limit of
        // 50 returns 50, while 0 or -1 returns 100000.
        val strMaxLen = requirement.value?.getTypeStrMaxLen() ?: 0
        if(strMaxLen > 0)
        {
            return requirement.value?.getTypeStrMaxLen() ?: 100000

        }
        else
            return 100000
    }

    

    fun setCallbackId(callbackId: Int?) {
        this.callbackId = callbackId
    }

    fun setRequirementProvider(requirementProvider: PollItem?) {
        this.requirementProvider = requirementProvider
    }

    fun setListener(listener: RequirementCommentListener?) {
        this.listener = listener
    }

    interface RequirementCommentListener {
        fun onCommentSaved(requirementProvider: PollItem?, callbackId: Int?)
    }
}
