/*
 * Shows alert dialogs through ObsavanBaseDialog.DialogBuilder. Each method fills a title and a
 * message from string resources, attaches the caller's listener to button 0, and builds the dialog
 * under a fresh tag from DialogBuilder.randomTag(). The methods are independent and keep no state,
 * so they can be called in any order. Every method casts its context to AppCompatActivity, so
 * callers must pass an activity of that type; a null or other context makes the cast throw before
 * any dialog is built. The tag is random on each call, so repeated calls are not collapsed into
 * one dialog by tag.
 */
package app.dialogs2

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.obsavan.R
import dialog.ObsavanBaseDialog

/**
 * Stateless holder of dialog factories; calling any method builds and shows a new dialog.
 */
object CancelOrderDialogs {


    /**
     * Only dialog with two buttons. Button 3 uses the error-dialog label and has a null callback,
     * so it does nothing beyond what the base dialog does for a button press. The caller's
     * listener is attached only to button 0, the delete-order button, so that is where the
     * deletion must be triggered. The dialog is cancelable, so the user can also leave it without
     * pressing either button and the listener is not reached.
     */
    fun showDeleteOrderDialog(context: Context?, listener: ObsavanBaseDialog.ButtonCallback?) {
        // The cast fails at runtime unless context is a non-null AppCompatActivity.
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessageRes(R.string.delete_address_dialog_txt)
            .setButton3Res(R.string.app_error_dialog_btn, null)
            .setButton0Res(
                R.string.order_history_delete_order,
                listener
            )
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Shows the 195 address error with the unable-to-cancel title and one button. The listener
     * runs on that button; because the dialog is cancelable it may be dismissed without the
     * listener ever running.
     */
    fun showAddress195Error(context: Context?, listener: ObsavanBaseDialog.ButtonCallback?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.create_new_address_195_error)
            .setButton0Res(
                R.string.app_error_dialog_btn,
                listener
            )
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Same layout and cancel behaviour as showAddress195Error, only the message resource differs.
     */
    fun showAddress191Error(context: Context?, listener: ObsavanBaseDialog.ButtonCallback?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.create_new_address_191_error)
            .setButton0Res(
                R.string.app_error_dialog_btn,
                listener
            )
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Same layout and cancel behaviour as showAddress195Error, with the 194 message.
     */
    fun showAddress194Error(context: Context?, listener: ObsavanBaseDialog.ButtonCallback?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.create_new_address_194_error)
            .setButton0Res(
                R.string.app_error_dialog_btn,
                listener
            )
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Fallback address error: same single-button, cancelable layout with the common error message.
     */
    fun showAddressCommonError(context: Context?, listener: ObsavanBaseDialog.ButtonCallback?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.create_new_address_common_error)
            .setButton0Res(
                R.string.app_error_dialog_btn,
                listener
            )
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Same layout and cancel behaviour as showAddress195Error, with the 192 message.
     */
    fun showAddress192Error(context: Context?, listener: ObsavanBaseDialog.ButtonCallback?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.create_new_address_192_error)
            .setButton0Res(
                R.string.app_error_dialog_btn,
                listener
            )
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Same layout and cancel behaviour as showAddress195Error, with the 193 message.
     */
    fun showAddress193Error(context: Context?, listener: ObsavanBaseDialog.ButtonCallback?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.create_new_address_193_error)
            .setButton0Res(
                R.string.app_error_dialog_btn,
                listener
            )
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Unlike the other error dialogs this one is built non-cancelable, so it stays open until the
     * single button is pressed, and the caller's listener is the path out of it.
     */
    fun showAddressNotInPolygonError(
        context: Context?,
        listener: ObsavanBaseDialog.ButtonCallback?
    ) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.create_new_address_not_in_polygon_error)
            .setButton0Res(
                R.string.app_error_dialog_btn,
                listener
            )
            .setCancelable(false)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }
}
