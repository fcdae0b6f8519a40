/*
 * Shows one-off alert and confirmation dialogs through ObsavanBaseDialog.DialogBuilder. Each
 * public method casts the given context to an activity, sets a title, a message and buttons from
 * string resources, and builds the dialog under a fresh random tag, so repeated calls never share
 * a tag. For most error dialogs, the OK button and the dismiss listener both go to small private
 * handlers that just invoke the caller's optional callback. That way the caller is reached whether
 * the user taps OK or closes the dialog another way. No state is kept between calls.
 */
package app.dialogs.errors

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.ui.base2.DialogHelper
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.activities.base.DialogsActivity
import dialog.ObsavanBaseDialog

/**
 * A stateless singleton: every show method builds a new dialog and keeps no reference to it.
 * Callers must pass a context that really is the cast activity type. A null or other context fails
 * the cast with an exception before any dialog is built.
 */
object ErrorDialogs : DialogHelper() {

    /**
     * The callback defaults to null, so callers may omit it. Both handlers then do nothing, and
     * the dialog only closes.
     */
    fun showParkingNotFoundError(context: Context?, callback: (() -> Unit)? = null) {
        // This cast also fixes the precondition for every AppCompatActivity-based method below: a
        // Service or Application context fails here.
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.finish_order_parking_not_found_error)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onParkingNotFoundOk(callback) }
                )
                .setCancelable(true)
                .setDismissListener { onParkingNotFoundDismiss(callback)  }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Runs from the button-0 lambda. It and the dismiss handler forward to the same callback, so
     * the caller cannot tell which path closed the dialog.
     */
    private fun onParkingNotFoundOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Set as the dismiss listener, so closing by back press or an outside tap (the dialog is
     * cancelable) also reaches the callback.
     */
    private fun onParkingNotFoundDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Unlike the parking variant, the callback has no default here, so callers must pass it
     * explicitly, even as null.
     */
    fun showSharingCarsError(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.get_sharing_cars_error_215)
            .setButton0Res(R.string.app_error_dialog_btn) { onSharingCarsOk(callback) }
            .setCancelable(true)
            .setDismissListener { onSharingCarsDismiss(callback) }
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onSharingCarsOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onSharingCarsDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * This one casts to DialogsActivity, not AppCompatActivity. A context that is only an
     * AppCompatActivity works for the other error dialogs but fails here.
     */
    fun showCrewNotFoundError(context: Context?, callback: (() -> Unit)? = null) {
        ObsavanBaseDialog.DialogBuilder(context as DialogsActivity)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.crew_with_id_not_found_msg)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onCrewNotFoundOk(callback) }
                )
                .setDismissListener { onCrewNotFoundDismiss(callback) }
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onCrewNotFoundOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onCrewNotFoundDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Uses the generic alert title rather than the cancel-order title used by the parking,
     * crew-not-found and sharing-cars dialogs.
     */
    fun showCrewNotExistsError(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.crew_not_exists_error_msg)
                .setButton0Res(R.string.app_error_dialog_btn, { onCrewNotExistsOk(callback) })
                .setCancelable(true)
                .setDismissListener { onCrewNotExistsDismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onCrewNotExistsOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onCrewNotExistsDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * The message resource is tied to order-creation error code 110. The wiring matches the other
     * error dialogs: one OK button, with OK and dismiss both forwarding to the callback.
     */
    fun showSharingOrder110Error(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.create_sharing_order_error_110)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onSharingOrder110Ok(callback) }
                )
                .setCancelable(true)
                .setDismissListener { onSharingOrder110Dismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onSharingOrder110Ok(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onSharingOrder110Dismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Same shape as showCrewNotExistsError, differing only in the message resource.
     */
    fun showCrewUnavailableError(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.crew_is_unavailable_error_msg)
                .setButton0Res(R.string.app_error_dialog_btn, { onCrewUnavailableOk(callback) })
                .setCancelable(true)
                .setDismissListener { onCrewUnavailableDismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Declared before the OK handler, but the wiring is unchanged: dismiss and OK both just invoke
     * the callback.
     */
    private fun onCrewUnavailableDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onCrewUnavailableOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * The order-creation error 122 variant, titled with the generic alert title like the 110
     * variant.
     */
    fun showSharingOrder122Error(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.create_sharing_order_error_122)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onSharingOrder122Ok(callback) }
                )
                .setCancelable(true)
                .setDismissListener { onSharingOrder122Dismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onSharingOrder122Ok(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onSharingOrder122Dismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * The order-creation error 214 variant. It uses the cancel-order title and, unlike 110 and
     * 122, gives the callback a null default.
     */
    fun showSharingOrder214Error(context: Context?, callback: (() -> Unit)? = null) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.create_sharing_order_error_214)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onSharingOrder214Ok(callback) }
                )
                .setCancelable(true)
                .setDismissListener { onSharingOrder214Dismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onSharingOrder214Ok(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onSharingOrder214Dismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * The fallback for order-creation errors without a dedicated dialog. The callback defaults to
     * null.
     */
    fun showUnknownOrderError(context: Context?, callback: (() -> Unit)? = null) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.create_sharing_order_error_unknown)
                .setButton0Res(R.string.app_error_dialog_btn, { onUnknownOrderOk(callback) })
                .setCancelable(true)
                .setDismissListener { onUnknownOrderDismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onUnknownOrderOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onUnknownOrderDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Shown when the camera cannot be used. The caller's callback runs after OK or dismissal, for
     * example to leave the scanning screen.
     */
    fun showCameraError(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.vehicle_sharing_camera_error_title)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onCameraErrorOk(callback) }
                )
                .setCancelable(true)
                .setDismissListener { onCameraErrorDismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onCameraErrorOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onCameraErrorDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Shown when a QR code cannot be read. The wiring is the same as showCameraError, differing
     * only in the message.
     */
    fun showQrCodeError(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.vehicle_sharing_qr_code_read_error_title)
                .setButton0Res(R.string.app_error_dialog_btn, { onQrErrorOk(callback) })
                .setCancelable(true)
                .setDismissListener { onQrErrorDismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onQrErrorOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onQrErrorDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * The feedback-sending error variant. The callback defaults to null, so a caller that only
     * wants the notice can omit it.
     */
    fun showFeedbackSendError(context: Context?, callback: (() -> Unit)? = null) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.feedback_send_error_155)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onFeedbackErrorOk(callback) }
                )
                .setCancelable(true)
                .setDismissListener { onFeedbackErrorDismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onFeedbackErrorOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onFeedbackErrorDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * This dialog sets no dismiss listener, and button 3 gets a null handler. The callback
     * therefore runs only when the user picks the set-comment button. Tapping button 3 or
     * cancelling closes the dialog without notifying the caller. The context must be a
     * DialogsActivity.
     */
    fun showNegativeFeedbackDialog(context: Context?, callback: (() -> Unit)?) {
        ObsavanBaseDialog.DialogBuilder(context as DialogsActivity)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessageRes(R.string.negative_feedback_comment_dialog_msg)
            .setButton0Res(R.string.set_comment) { onNegativeFeedbackSet(callback) }
            .setButton3Res(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * The only handler for this dialog. It is reached solely from button 0.
     */
    private fun onNegativeFeedbackSet(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * The order-not-found variant. Its OK and dismiss paths both forward to the optional callback.
     */
    fun showOrderNotFoundError(context: Context?, callback: (() -> Unit)? = null) {
        ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.order_not_found_error)
                .setButton0Res(
                        R.string.app_error_dialog_btn,
                        { onOrderNotFoundOk(callback) })
                .setCancelable(true)
                .setDismissListener { onOrderNotFoundDismiss(callback) }
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    private fun onOrderNotFoundOk(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    private fun onOrderNotFoundDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Two separate handlers are used. The required acceptHandler runs only on confirm. The
     * optional callback runs on cancel and on dismissal. A caller can therefore tell acceptance
     * apart from every other way of closing.
     */
    fun showParkingConfirmDialog(
            context: Context?,
            parkingName: String?,
            acceptHandler: () -> Unit,
            callback: (() -> Unit)? = null
    ) {
        // After the cast, Kotlin smart-casts context to DialogsActivity, which lets the
        // context.getString call below compile without a null check. Suppose the message resource
        // holds one %s: parkingName "North" is inserted there, and a null parkingName becomes the
        // literal text "null".
        ObsavanBaseDialog
                .DialogBuilder(context as DialogsActivity)
                .setTitleRes(R.string.dialog_confirmation_title)
                .setMessage(String.format(
                        context.getString(R.string.vehicle_sharing_parking_confirm_dialog_msg),
                        parkingName
                ))
                .setButton3Res(R.string.app_cancel, { onParkingConfirmCancel(callback) })
                .setButton0Res(R.string.bottom_view_confirm_bnt_txt, { onParkingConfirmAccept(acceptHandler) })
                .setDismissListener { onParkingConfirmDismiss(callback) }
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Cancel and dismiss share this callback, so it may be the only signal the caller gets when
     * the user backs out.
     */
    private fun onParkingConfirmCancel(callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * Invoked only from the confirm button. The acceptHandler is non-null, so no null check is
     * needed, unlike the callback-based handlers.
     */
    private fun onParkingConfirmAccept(acceptHandler: () -> Unit) {
        acceptHandler()
    }

    /**
     * Also reached when the dialog is cancelled by back press or an outside tap, since
     * setCancelable(true) is set.
     */
    private fun onParkingConfirmDismiss(callback: (() -> Unit)?) {
        callback?.invoke()
    }
}
