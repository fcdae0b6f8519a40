/*
 * Shows a dialog that cannot be cancelled, saying the current order cannot be cancelled because
 * the user lacks permission. The button and the dismissal both lead to the same optional callback.
 */
package app.order.dialogs

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.obsavan.R
import dialog.ObsavanBaseDialog

object CancelOrderDialog {

    fun showCancelOrderNoPermission(context: Context?, confirmClicked: (() -> Unit)?) {
        // The cast needs context to be an AppCompatActivity. Passing null or any other Context
        // throws before the dialog is built.
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.currnt_order_no_user_permissions_msg)
            .setButton0Res(R.string.app_error_dialog_btn) { onConfirm(confirmClicked) }
            .setCancelable(false)
            .setDismissListener { onDismiss(confirmClicked) }
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onConfirm(dialogCallback: (() -> Unit)?) {
        dialogCallback?.invoke()
    }

    private fun onDismiss(dialogCallback: (() -> Unit)?) {
        dialogCallback?.invoke()
    }
}
