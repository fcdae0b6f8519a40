package app.notices

import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.obsavan.R
import dialog.ObsavanBaseDialog

/** Tells the user that there is no order list to show; closing the notice runs onDismiss. */
object NoticeDialog {

    @JvmStatic
    fun show(activity: AppCompatActivity, onDismiss: () -> Unit) {
        ObsavanBaseDialog.DialogBuilder(activity)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessageRes(R.string.orders_activity_empty_list)
            .setButton0Res(R.string.app_error_dialog_btn) { onDismiss() }
            .setCancelable(false)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }
}
