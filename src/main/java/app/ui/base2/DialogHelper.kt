/*
 * Builds confirmation dialogs for adding a driver to the black list or the white list, and shows
 * road event details. Each method casts the given context to DialogsActivity, so callers must pass
 * such an activity or the cast throws. The list dialogs run the optional positive-answer lambda
 * only from the yes button; the no button and cancelling take no further action.
 */
package app.ui.base2

import android.content.Context
import app.dialogs4.RoadEventViewDialog
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent
import com.zenrenix.obsavan.view.activities.base.DialogsActivity
import dialog.ObsavanBaseDialog

abstract class DialogHelper {
    /**
     * The dialog is cancelable, and cancelling it behaves like answering no.
     */
    fun showAddToBlackListDialog(context: Context?, onPositiveAnswer: (() -> Unit)?) {
        ObsavanBaseDialog
            .DialogBuilder(context as DialogsActivity)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessageRes(R.string.add_driver_to_black_dialog_message)
            .setButton0Res(R.string.app_yes) { onPositiveAnswer?.invoke() }
            .setButton3Res(R.string.app_no, null)
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    fun showAddToWhiteListDialog(
        context: Context?,
        onPositiveAnswer: (() -> Unit)?,
    ) {
        ObsavanBaseDialog
            .DialogBuilder(context as DialogsActivity)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessageRes(R.string.add_driver_to_white_dialog_message)
            .setButton0Res(R.string.app_yes) { onPositiveAnswer?.invoke() }
            .setButton3Res(R.string.app_no, null)
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    fun showRoadEventDialog(
        context: Context?,
        event: RoadEvent,
    ) {
        // The event is set before showOrQueue, so the dialog has its data when it is shown; every
        // road event dialog uses the same fixed tag.
        val roadEventViewDialog = RoadEventViewDialog()
        roadEventViewDialog.setRoadEvent(event)
        roadEventViewDialog.showOrQueue((context as DialogsActivity).supportFragmentManager, "ROAD_EVENT_VIEW_DIALOG_TAG", context)
    }
}
