/*
 * Opens and closes dialogs for screens through an activity's FragmentManager. Each show call first
 * checks that its context is an AppCompatActivity and returns without showing anything if it is
 * not. The client picker gets a fixed tag, which lets dismissDialog close it by that name.
 */
package dialogs

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.dialogs4.ClientSelectDialog
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import dialog.ObsavanBaseDialog

/** Dialogs the screens open or close by tag; a context that is not an activity shows nothing. */
object DialogUtils {

    /**
     * Nothing happens when the tag finds no fragment or finds one that is not a DialogFragment.
     * dismissAllowingStateLoss also works after the activity has saved its state.
     */
    @JvmStatic
    fun dismissDialog(fragmentManager: FragmentManager, tag: String) {
        (fragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /** A null message shows the generic load failure text. */
    @JvmStatic
    fun showRetryMessage(context: Context, message: String?, retry: () -> Unit) {
        val activity = context as? AppCompatActivity ?: return
        // The repeat button runs retry and the other button only closes the dialog. The dialog can
        // be cancelled with back or a tap outside.
        ObsavanBaseDialog.DialogBuilder(activity)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessage(message ?: context.getString(R.string.family_payments_data_load_failure_msg))
            .setButton0Res(R.string.chat_msg_send_error_repeat) { retry() }
            .setButton3Res(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    @JvmStatic
    fun showClientSelectDialog(
        context: Context,
        listener: ClientSelectDialog.ClientSelectListener,
        clients: List<ClientInfo?>,
        messageCounts: List<Int?>
    ) {
        val activity = context as? AppCompatActivity ?: return
        val dialog = ClientSelectDialog()
        dialog.setListener(listener)
        // Null clients are removed, and null message counts become 0.
        dialog.setClients(clients.filterNotNull())
        dialog.setMessageCounts(messageCounts.map { it ?: 0 })
        // dismissDialog can close this picker with this tag.
        dialog.show(activity.supportFragmentManager, "CLIENT_SELECT_DIALOG_TAG")
    }
}
