/*
 * Shows the order-related alerts and input dialogs for a DialogsActivity and passes the user's
 * answer back through caller-supplied callbacks. Most alerts use the same chain on
 * ObsavanBaseDialog.DialogBuilder: title and message resources, one labelled button, sometimes a
 * dismiss listener, a cancelable flag, then build with a tag. Each button or dismiss lambda calls
 * a public run* helper that invokes the caller's nullable callback. The remaining methods create a
 * dialog object (number question, attribute error, abort, cancel, road event, date and time), set
 * its fields and listeners, and pass it to showOrQueue with a fixed tag. The object holds no state
 * between calls.
 */
package app.dialogs

import android.content.Context
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.view.activities.base.DialogsActivity
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import app.comment.dialogs.NumberQuestionDialog
import app.dialogs4.AttrErrorDialog
import app.dialogs4.CreateRoadEventDialog
import app.dialogs4.DateTimePickerDialog
import app.dialogs4.OrderAbortedDialog
import app.dialogs4.OrderCancelErrorDialog
import dialog.ObsavanBaseDialog
import polls.PollItem
import java.util.Calendar

/**
 * A singleton with no fields. Every show method builds a new dialog from its arguments, so calls
 * do not affect each other except through the host activity.
 */
object OrderDialogs {
  /*** Alert: Order not found *******************************************************************/
  fun showOrderNotFoundError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // Precondition shared by every show method: context must be a DialogsActivity. The unchecked
    // cast throws if it is any other type, and also if it is null, even though the parameter type
    // allows null.
    val acx = context as DialogsActivity
    // The builder is built in full on each call. build(...) comes last, so title, message,
    // buttons, listener and cancelable flag are all set before the tag is given.
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.order_not_found_error)
      .setButton0Res(R.string.app_ok) {
        // The button lambda does not call dismissFunc directly. It goes through the run* helper,
        // so the button action can also be triggered without the dialog.
        runOrderNotFoundConfirm(dismissFunc)
      }
      .setDismissListener {
        // The dismiss listener routes to the same callback as the button. A dismissal reported to
        // this listener also reaches the caller, not only a press on OK.
        runOrderNotFoundDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  /**
   * Null-safe: when dismissFunc is null, the helper returns without doing anything. Every run*
   * helper below follows this pattern, differing only in name and parameter.
   */
  fun runOrderNotFoundConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runOrderNotFoundDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Order edit error *******************************************************************/
  fun showOrderEditError(context: Context?, dismissFunc: (() -> Unit)?) {
    // Unlike showOrderNotFoundError, dismissFunc has no default here, so callers must pass it
    // explicitly, though null is still accepted.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_alert_title)
      .setMessageRes(R.string.order_state_edit_error)
      .setButton0Res(R.string.app_ok) {
        runOrderEditConfirm(dismissFunc)
      }
      .setDismissListener {
        runOrderEditDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runOrderEditConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runOrderEditDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Global order edit error ************************************************************/
  fun showGlobalOrderEditError(context: Context?, dismissFunc: (() -> Unit)?) {
    // Same title, button and listener wiring as showOrderEditError. Only the message resource
    // differs, so the two can be changed independently.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_alert_title)
      .setMessageRes(R.string.global_order_edit_error)
      .setButton0Res(R.string.app_ok) {
        runGlobalOrderEditConfirm(dismissFunc)
      }
      .setDismissListener {
        runGlobalOrderEditDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runGlobalOrderEditConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runGlobalOrderEditDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Order cancel error *****************************************************************/
  fun showOrderCancelError(context: Context?, dismissFunc: (() -> Unit)?) {
    // This alert sets no dismiss listener. dismissFunc is reached only through the
    // app_error_dialog_btn button, never through a dismissal.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_alert_title)
      .setMessageRes(R.string.order_cancel_error_dialog_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runOrderCancelConfirm(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runOrderCancelConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Fatal order state error ************************************************************/
  fun showFatalOrderStateError(context: Context?, dismissFunc: (() -> Unit)?) {
    // Unlike the other alerts, the message is a string literal passed to setMessage rather than a
    // resource id, so it is not read from the app's string resources.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessage("Fatal error. Incorrect order state!!!")
      .setButton0Res(R.string.app_error_dialog_btn) {
        // The caller's callback runs only on the button. As with showOrderCancelError, there is no
        // dismiss listener.
        runFatalOrderStateConfirm(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runFatalOrderStateConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Crew is busy ***********************************************************************/
  fun showCrewBusyDialog(context: Context?, dismissFunc: (() -> Unit)?) {
    // Shares its title and message resources with showCrewBusyCancelDialog. This variant uses the
    // app_ok label, requires dismissFunc to be passed and calls the *Alt* helper pair.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.crew_busy_error)
      .setButton0Res(R.string.app_ok) {
        runCrewBusyAltConfirm(dismissFunc)
      }
      .setDismissListener {
        runCrewBusyAltDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCrewBusyAltConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCrewBusyAltDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /**
   * Same crew-busy text as showCrewBusyDialog, but the button uses app_error_dialog_btn and
   * dismissFunc defaults to null, so it can be called with only a context.
   */
  fun showCrewBusyCancelDialog(context: Context?, dismissFunc: (() -> Unit)? = null) {
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.crew_busy_error)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runCrewBusyConfirm(dismissFunc)
      }
      .setDismissListener {
        runCrewBusyDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCrewBusyConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCrewBusyDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Crew intersection error ************************************************************/
  fun showCrewIntersectionError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.crew_intersection_error)
      .setButton0Res(R.string.app_ok) {
        runCrewIntersectionConfirm(dismissFunc)
      }
      .setDismissListener {
        runCrewIntersectionDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCrewIntersectionConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCrewIntersectionDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Special transport unavailable error ************************************************/
  fun showJaldaToUnavailable(context: Context?, dismissFunc: (() -> Unit)?) {
    // Only the button reaches dismissFunc. No dismiss listener is set, matching the other alerts
    // that use app_error_dialog_btn without one.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.special_transport_not_available_dialog_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runJaldaToUnavailableConfirm(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runJaldaToUnavailableConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Picked crew unavailable error ******************************************************/
  fun showCrewNotExistsError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.crew_not_exists_error_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runCrewNotExistsConfirm(dismissFunc)
      }
      .setDismissListener {
        runCrewNotExistsDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCrewNotExistsConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCrewNotExistsDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Order crew unavailable error *******************************************************/
  fun showCrewUnavailableError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // Same wiring as showCrewNotExistsError with a different message resource. Both the button and
    // the dismiss listener lead to dismissFunc.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.crew_is_unavailable_error_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runCrewUnavailableConfirm(dismissFunc)
      }
      .setDismissListener {
        runCrewUnavailableDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCrewUnavailableConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCrewUnavailableDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Picked crew not found error ********************************************************/
  fun showCrewNotFoundError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // Another message-only variant. Keep its helper pair separate from runCrewNotExists*, because
    // callers may depend on these specific helper names.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.crew_with_id_not_found_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runCrewNotFoundConfirm(dismissFunc)
      }
      .setDismissListener {
        runCrewNotFoundDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCrewNotFoundConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCrewNotFoundDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Picked car unavailable error *******************************************************/
  fun showCarUnavailableError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.car_unavailable_error)
      .setButton0Res(R.string.app_ok) {
        runCarUnavailableConfirm(dismissFunc)
      }
      .setDismissListener {
        runCarUnavailableDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCarUnavailableConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCarUnavailableDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Crew driver unavailable error *******************************************************/
  fun showDriverUnavailableError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.driver_unavailable_error)
      .setButton0Res(R.string.app_ok) {
        runDriverUnavailableConfirm(dismissFunc)
      }
      .setDismissListener {
        runDriverUnavailableDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runDriverUnavailableConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runDriverUnavailableDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Car intersection error *************************************************************/
  fun showCarIntersectionError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // Car intersection mirrors showCrewIntersectionError. It has the same button label and
    // routing, but a different message resource and helper pair.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.car_intersection_error)
      .setButton0Res(R.string.app_ok) {
        runCarIntersectionConfirm(dismissFunc)
      }
      .setDismissListener {
        runCarIntersectionDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCarIntersectionConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCarIntersectionDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Can not change crew in order *******************************************************/
  fun showCannotChangeCrewError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // The message resource name is used exactly as declared in the resources. Renaming it here
    // without renaming the resource would break compilation.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.cannot_change_crwe_in_order_error_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runCannotChangeCrewConfirm(dismissFunc)
      }
      .setDismissListener {
        runCannotChangeCrewDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCannotChangeCrewConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCannotChangeCrewDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Order does not contain reservation *************************************************/
  fun showNoReservationError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // Shown when an order has no reservation. Both the OK button and the dismiss listener notify
    // the caller.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.has_not_reservation_error)
      .setButton0Res(R.string.app_ok) {
        runNoReservationConfirm(dismissFunc)
      }
      .setDismissListener {
        runNoReservationDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runNoReservationConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runNoReservationDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Start work confirmation ************************************************************/
  fun showStartWorkDialog(context: Context?, dismissFunc: (() -> Unit)?) {
    // A two-button confirmation. Only the first button carries an action; the second is given a
    // null action.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.sp_transpoort_date_time_title)
      .setMessageRes(R.string.sp_transport_start_work_dialog_msg)
      .setButton0Res(R.string.sp_transport_start_work_dialog_btn_msg) {
        // dismissFunc here means the user agreed to start work. Choosing app_no (a null action) or
        // cancelling does not call it, because no dismiss listener is set.
        runStartWorkConfirm(dismissFunc)
      }
      .setButton3Res(R.string.app_no, null)
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runStartWorkConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Cancel work confirmation ***********************************************************/
  fun showCancelWorkConfirmation(context: Context?, dismissFunc: (() -> Unit)?) {
    // The title comes from a resource named like a message (sp_transport_cancel_work_dialog_msg),
    // and the message from an available-crews resource. Both are used as declared.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.sp_transport_cancel_work_dialog_msg)
      .setMessageRes(R.string.available_crews_status_cancel_order_dialog_message)
      .setButton0Res(R.string.app_yes) {
        // Only the app_yes button confirms the cancellation. The app_no button has a null action
        // and there is no dismiss listener.
        runCancelWorkConfirm(dismissFunc)
      }
      .setButton3Res(R.string.app_no, null)
      .setCancelable(true)
      .build("046a9434-2f5b-4978-bd9e-d614e76bea7f")
  }

  fun runCancelWorkConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Finish work confirmation ***********************************************************/
  fun showFinishWorkDialog(context: Context?, dismissFunc: (() -> Unit)?) {
    // A finish confirmation whose positive label comes from finish_order_error_btn_msg. The second
    // button has a null action, as in the start and cancel confirmations.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.sp_transport_finish_work_dialog_title)
      .setMessageRes(R.string.sp_transport_finish_work_dialog_msg)
      .setButton0Res(R.string.finish_order_error_btn_msg) {
        runFinishWorkConfirm(dismissFunc)
      }
      .setButton3Res(R.string.app_no, null)
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runFinishWorkConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Order state changed error **********************************************************/
  fun showFinishStateError(context: Context?, dismissFunc: (() -> Unit)?) {
    // setCancelable(false) is the one difference from the similar alerts, together with the
    // platform android.R.string.ok label instead of the app's app_ok.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_alert_title)
      .setMessageRes(R.string.sp_transport_state_finish)
      .setButton0Res(android.R.string.ok) {
        // With no dismiss listener, pressing OK is the only route to dismissFunc.
        runFinishStateConfirm(dismissFunc)
      }
      .setCancelable(false)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runFinishStateConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Set crew request error *************************************************************/
  fun showSetCrewRequestError(context: Context?, dismissFunc: (() -> Unit)?) {
    // Uses the generic dialog_alert_title rather than the unable-to-cancel title that most crew
    // errors use. Both the button and the dismiss listener call dismissFunc.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_alert_title)
      .setMessageRes(R.string.sp_transport_set_crew_request_error)
      .setButton0Res(R.string.app_ok) {
        runSetCrewRequestConfirm(dismissFunc)
      }
      .setDismissListener {
        runSetCrewRequestDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runSetCrewRequestConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runSetCrewRequestDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Order assigned to another crew *****************************************************/
  fun showAnotherCrewAssignedError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // Shown when the order belongs to another crew. dismissFunc defaults to null, so it is
    // optional for callers.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.another_crew_assigned_to_order_error_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runAnotherCrewConfirm(dismissFunc)
      }
      .setDismissListener {
        runAnotherCrewDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runAnotherCrewConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runAnotherCrewDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Not special order error *************************************************************/
  fun showNotSpecialOrderError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // The message resource name is used exactly as declared. The wiring is identical to the
    // neighbouring crew errors.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.that_in_not_special_order_error_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runNotSpecialOrderConfirm(dismissFunc)
      }
      .setDismissListener {
        runNotSpecialOrderDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runNotSpecialOrderConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runNotSpecialOrderDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Failed to create order data *********************************************************/
  fun showCreateOrderDataError(context: Context?, dismissFunc: (() -> Unit)?) {
    // The two create-order alerts share a title and button. This one reports a failure to build
    // order data; showCreateOrderError reports a failure of the creation itself.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.available_crews_status_create_order_data_error_message)
      .setButton0Res(R.string.app_ok) {
        runCreateOrderDataConfirm(dismissFunc)
      }
      .setDismissListener {
        runCreateOrderDataDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCreateOrderDataConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCreateOrderDataDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Failed to create order **************************************************************/
  fun showCreateOrderError(context: Context?, dismissFunc: (() -> Unit)?) {
    // Same structure as showCreateOrderDataError with a different message resource and its own
    // helper pair.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.available_crews_status_create_order_error_message)
      .setButton0Res(R.string.app_ok) {
        runCreateOrderConfirm(dismissFunc)
      }
      .setDismissListener {
        runCreateOrderDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runCreateOrderConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runCreateOrderDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: No rights answer ********************************************************************/
  fun showOrderEditNoRightsError(context: Context?, dismissFunc: (() -> Unit)? = null) {
    // Shown when the user has no rights to edit the order. Its optional callback defaults to null.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.order_edit_no_rights_error_msg)
      .setButton0Res(R.string.app_error_dialog_btn) {
        runOrderEditNoRightsConfirm(dismissFunc)
      }
      .setDismissListener {
        runOrderEditNoRightsDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runOrderEditNoRightsConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runOrderEditNoRightsDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Alert: Client have not sp rights error *****************************************************/
  fun showClientNoSpRightsError(context: Context?, dismissFunc: (() -> Unit)?) {
    // Same pattern with the client_have_not_sp_rights_error message. dismissFunc must be passed,
    // though it may be null.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessageRes(R.string.client_have_not_sp_rights_error)
      .setButton0Res(R.string.app_ok) {
        runClientNoSpRightsConfirm(dismissFunc)
      }
      .setDismissListener {
        runClientNoSpRightsDismiss(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runClientNoSpRightsConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  fun runClientNoSpRightsDismiss(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }

  /*** Number requirement *************************************************************************/
  fun showNumberQuestionDialog(context: Context?, initValue: Int, answerListener: NumberQuestionDialog.OnAnswerListener?) {
    // Same cast precondition as the alerts. supportFragmentManager on the activity is used later,
    // in showOrQueue.
    val dc = context as DialogsActivity
    // Create
    val newDialog = NumberQuestionDialog()
    // allowZeroMin is set before the holder is attached, so the dialog is configured before the
    // requirement it will edit is assigned.
    newDialog.allowZeroMin = true

    // Create poll item
    // Positive values are divided by 60
    val secValue: Int
    // Integer division truncates positive values, for example 3600 becomes 60 and 59 becomes 0.
    // Zero and negatives are passed through unchanged, so -5 stays -5.
    secValue = if (initValue > 0) initValue / 60 else initValue
    // The requirement is built from the converted value, not from initValue. The dialog therefore
    // starts from the divided number.
    newDialog.holder = buildWorkDurationRequirement(context, secValue)

    // Set listener
    newDialog.listener = answerListener
    // position is fixed at 0 because this dialog edits a single requirement.
    newDialog.position = 0

    // Show dialog or save to queue
    newDialog.showOrQueue(dc.supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG", dc)
  }

  /**
   * Builds a standalone numeric Requirement wrapped in a PollItem for NumberQuestionDialog. It has
   * no side effects, and each call returns a new item.
   */
  fun buildWorkDurationRequirement(context: Context?, secValue: Int): PollItem {
    val item = Requirement()
    // The safe calls make the name null when context is null, instead of throwing. The callers
    // here have already cast a non-null context.
    item.name = context?.resources?.getString(R.string.special_transport_request_work_duration)

    val value = Requirement.Value()
    value.valueType = Requirement.ValueType.NUM
    // The Int is widened to Long without loss. For example, 60 is stored as 60L.
    value.currentValue = secValue.toLong()
    // With zero fractional digits, a step of 1.0 and a minimum of 0.0, the value is edited as a
    // whole number counting up from zero.
    value.typeNumFracLen = 0
    value.typeNumIncrement = 1.0
    value.typeNumMinValue = 0.0

    item.value = value

    // The first PollItem argument is null. ATTRIBUTE_NUM marks the item as a numeric attribute to
    // match the NUM value type above.
    return PollItem(null, item, PollItem.ItemType.ATTRIBUTE_NUM)
  }

  /*** Attribute value error **********************************************************************/
  fun showAttributeValueError(
    context: Context?, message: String?,
    isPositiveBtnVisible: Boolean, isCompanyMode: Boolean,
    listener: AttrErrorDialog.AttrErrorListener?
  ) {
    // The cast happens before any dialog is created, so an invalid context fails without building
    // an AttrErrorDialog.
    val dc = context as DialogsActivity
    // Create
    val newDialog = AttrErrorDialog()
    // A null or empty message skips setMessage, so the dialog keeps whatever message it already
    // has.
    if (message != null && !message.isEmpty()) {
      newDialog.setMessage(message)
    }
    // The caller chooses whether the positive button is shown. setCompanyMode and setListener are
    // applied next, before display.
    newDialog.setPositiveVisible(isPositiveBtnVisible)
    newDialog.setCompanyMode(isCompanyMode)
    newDialog.setListener(listener)
    // Turns off cancelling for this fragment dialog, so the user has to answer through the
    // dialog's own controls and the listener.
    newDialog.isCancelable = false

    // Show dialog
    newDialog.showOrQueue(dc.supportFragmentManager, "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG", dc)
  }

  /*** Abort order dialog *************************************************************************/
  fun showOrderAbortedDialog(context: Context?, abortReason: String?, abortConfirmed: (() -> Unit)?) {
    // The abort notice uses a fixed tag on every call, so repeated calls register under the same
    // name.
    val dc = context as DialogsActivity
    // Create
    val newDialog = OrderAbortedDialog()
    // The dialog is not cancelable, so the abort notice can only be closed through its listener
    // path.
    newDialog.isCancelable = false
    // abortReason is passed on as given, including null. This method does not check it.
    newDialog.setCancelReason(abortReason)
    // The listener lambda calls the run* helper instead of abortConfirmed directly, which keeps a
    // null callback harmless.
    newDialog.setListener {
      runOrderAbortedConfirm(abortConfirmed)
    }

    // Show dialog or save to queue
    newDialog.showOrQueue(dc.supportFragmentManager, "ORDER_ABORTED_DIALOG_TAG", dc)
  }

  fun runOrderAbortedConfirm(abortConfirmed: (() -> Unit)?) {
    abortConfirmed?.invoke()
  }

  /*** Order cancel dialog ************************************************************************/
  fun showOrderCancelDialog(context: Context?, cancelConfirmed: (() -> Unit)?) {
    // Unlike the abort dialog, this one is cancelable. Cancelling it does not run cancelConfirmed,
    // because the callback is called only from the listener.
    val dc = context as DialogsActivity
    // Create
    val newDialog = OrderCancelErrorDialog()
    newDialog.isCancelable = true
    // cancelConfirmed is reached only through this listener and runOrderCancelDialogConfirm.
    newDialog.setListener {
      runOrderCancelDialogConfirm(cancelConfirmed)
    }

    // Show dialog or save to queue
    newDialog.showOrQueue(dc.supportFragmentManager, "ORDER_CANCEL_DIALOG_TAG", dc)
  }

  /**
   * Null-safe: a null cancelConfirmed makes the confirmation a no-op.
   */
  fun runOrderCancelDialogConfirm(cancelConfirmed: (() -> Unit)?) {
    cancelConfirmed?.invoke()
  }

  /*** Road event creation dialog *****************************************************************/
  fun showRoadEventCreationDialog(
    context: Context?, listener: CreateRoadEventDialog.RoadEventCreateListener,
    position: MapGeoPosition?
  ) {
    // The listener parameter is non-null, while position may be null and is passed on unchanged.
    val dc = context as DialogsActivity
    // Create
    val newDialog = CreateRoadEventDialog()
    // The listener and position are set before showOrQueue, so they are in place when the dialog
    // is shown.
    newDialog.setListener(listener)
    newDialog.setPosition(position)

    // Show dialog or save to queue
    newDialog.showOrQueue(dc.supportFragmentManager, "ROAD_EVENT_CREATION_DIALOG_TAG", dc)
  }

  /*** Date and time picker ***********************************************************************/
  fun showDateTimePicker(context: Context?, initialCalendar: Calendar, listener: DateTimePickerDialog.Listener) {
    // initialCalendar and listener are non-null here, and are set on the dialog before it is
    // shown.
    val dc = context as DialogsActivity
    // Create
    val newDialog = DateTimePickerDialog()
    newDialog.setInitialCalendar(initialCalendar)
    // The picker is always enabled when opened through this method.
    newDialog.setPickerEnabled(true)
    newDialog.setListener(listener)

    // Show dialog or save to queue
    newDialog.showOrQueue(dc.supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG", dc)
  }

  /*** Alert: Update order error ******************************************************************/
  fun showUpdateOrderError(context: Context?, confirmFunc: (() -> Unit)?) {
    // The callback is named confirmFunc here. setCancelable(false) leaves the OK button as its
    // only trigger, since no dismiss listener is set.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_alert_title)
      .setMessageRes(R.string.update_order_error_message)
      .setButton0Res(android.R.string.ok) {
        // Uses the platform android.R.string.ok label, as showFinishStateError does.
        runUpdateOrderConfirm(confirmFunc)
      }
      .setCancelable(false)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  fun runUpdateOrderConfirm(confirmFunc: (() -> Unit)?) {
    confirmFunc?.invoke()
  }

  /*** Alert: Error with custom message ***********************************************************/
  fun showMessageError(context: Context?, message: String, dismissFunc: (() -> Unit)? = null) {
    // message is a non-null String and goes straight to setMessage. An empty string is shown as it
    // is, because nothing checks it here.
    val acx = context as DialogsActivity
    ObsavanBaseDialog.DialogBuilder(acx)
      .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
      .setMessage(message)
      .setButton0Res(R.string.app_error_dialog_btn) {
        // With no dismiss listener, dismissFunc runs only when this button is pressed.
        runMessageConfirm(dismissFunc)
      }
      .setCancelable(true)
      .build(ObsavanBaseDialog.DialogBuilder.randomTag())
  }

  /**
   * The last run* helper. Like the others, it simply invokes the optional callback when present.
   */
  fun runMessageConfirm(dismissFunc: (() -> Unit)?) {
    dismissFunc?.invoke()
  }
}
