/*
 * Opens the app's dialogs through one object with a method per dialog. Every method casts the
 * given context to AppCompatActivity, so a null or non-activity context throws before anything is
 * shown. Fragment dialogs are configured inside apply and committed to the activity's
 * supportFragmentManager under a fixed tag. The two alert methods build through
 * BaseDialog.DialogBuilder with a tag from randomTag.
 */
package app.dialogs3

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import dialog.ObsavanBaseDialog as BaseDialog
import java.util.Calendar
import app.comment.dialogs.NumberQuestionDialog
import app.comment.dialogs.PollCommentDialog
import app.comment.dialogs.RequirementCommentDialog
import polls.PollItem
import app.dialogs4.AttrListDialog
import app.dialogs4.DateTimePickerDialog

object DialogLauncher {

    /**
     * type becomes the picker's mode and requirementDate its initial calendar; enabled goes to
     * setPickerEnabled, range limiting and five-minute steps are switched off, and the reset
     * button is shown.
     */
    fun showDateTimePicker(context: Context?, type: DateTimePickerDialog.PickerMode, enabled: Boolean, requirementDate: Calendar, listener: DateTimePickerDialog.Listener) {
        (context as AppCompatActivity).apply {
            val dateTimePickerDialog = DateTimePickerDialog().apply {
                mode = type
                setLimitToRange(false)
                setFiveMinuteSteps(false)
                setShowResetButton(true)
                setInitialCalendar(requirementDate)
                setPickerEnabled(enabled)
                setListener(listener)
            }
            dateTimePickerDialog.commitFragment(supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG")
        }
    }

    /**
     * Not cancelable, so the user must pick a button; only button0 reaches the listener, since
     * button3 gets a null callback.
     */
    fun showPollCancelDialog(context: Context?, listener: BaseDialog.ButtonCallback) {
        (context as AppCompatActivity).apply {
            BaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.poll_cancel_dialog_msg)
                .setButton0Res(R.string.app_yes, listener)
                .setButton3Res(R.string.app_no, null)
                .setCancelable(false)
                .build(BaseDialog.DialogBuilder.randomTag())
        }

    }

    fun showAttributeListDialog(context: Context?, selected: Requirement, listener: AttrListDialog.AttrListListener) {
        (context as AppCompatActivity).apply {
            AttrListDialog().apply {
                requirement = selected
                setListener(listener)
                commitFragment(supportFragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG")
            }
        }
    }

    /**
     * Inside the dialog's apply, this is the dialog; the this. prefix is needed because the
     * parameters share the property names, and without it the assignments would target the
     * parameters.
     */
    fun showNumberQuestionDialog(context: Context?, question: PollItem, position: Int, listener: NumberQuestionDialog.OnAnswerListener) {
        (context as AppCompatActivity).apply {
            NumberQuestionDialog().apply {
                holder = question
                this.listener = listener
                this.position = position
                commitFragment(supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG")
            }
        }
    }

    /**
     * Offers a single button, wired to the listener, and cannot be cancelled, so the button is the
     * only way to close it.
     */
    fun showPollTimeoutDialog(context: Context?, listener: BaseDialog.ButtonCallback) {
        (context as AppCompatActivity).apply {
            BaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.poll_timeout_dialog_msg)
                .setButton0Res(R.string.app_error_dialog_btn, listener)
                .setCancelable(false)
                .build(BaseDialog.DialogBuilder.randomTag())
        }

    }

    /**
     * The poll item goes to setRequirementProvider and its position to setCallbackId before the
     * commit.
     */
    fun showTextAttributeCommentDialog(context: Context?, question: PollItem, position: Int, listener: RequirementCommentDialog.RequirementCommentListener) {
        (context as AppCompatActivity).apply {
            RequirementCommentDialog().apply {
                setRequirementProvider(question)
                setListener(listener)
                setCallbackId(position)
                commitFragment(supportFragmentManager, "TEXT_ATTR_COMMENT_DIALOG_TAG")
            }
        }
    }

    /**
     * Shows a PollCommentDialog with the item as poll provider and its position as callback id,
     * under the order-history tag.
     */
    fun showOrderHistoryOptionsDialog(context: Context?, question: PollItem, position: Int, listener: PollCommentDialog.PollCommentListener) {
        (context as AppCompatActivity).apply {
            PollCommentDialog().apply {
                setPollProvider(question)
                setListener(listener)
                setCallbackId(position)
                commitFragment(supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
            }
        }
    }
}
