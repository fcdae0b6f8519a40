/*
 * Wraps methods of BundlesHistoryItemDeserializer as Kotlin function objects and listeners, so
 * they can be passed as callbacks to asynchronous calls, dialogs and permission requests. Most
 * nested classes store the outer instance in connId, and their invoke forwards to one method on
 * it. Success, failure, error-filter and UI-reset paths therefore all act on the same instance and
 * share its order source, sharing source, sheet listener and mapViewRef. SuccessListForwarder and
 * ErrorForwarder wrap an optional function instead, and LogExceptionHandler wraps an ErrorLogger.
 * MessageCodeErrorHandler branches on a numeric error code and can open a dialog whose action
 * clears the order state.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity
import com.tbruyelle.rxpermissions2.Permission
import app.dialogs.OrderDialogs
import logging.ErrorLogger

class BundlesHistoryItemDeserializer {

    /**
     * Returns the outer shouldRetryError verdict unchanged; ErrorFilterAction and
     * ErrorFilterAction2 do the same, so any of the three fits where a Boolean error filter is
     * expected.
     */
    private class ErrorFilterAction3(val connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Boolean> {
        override fun invoke(p1: Throwable?): Boolean {
            return connId.shouldRetryError(p1)
        }
    }

    private class RefreshAfterHideAction2(val connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {
            // The sheet is marked hidden before the order source reloads, so the reload starts
            // with the sheet already flagged as not shown; RefreshAfterHideAction repeats this
            // order.
            connId.setSheetShown(false)
            connId.getOrderSource().reload()
        }
    }

    private class SuccessListForwarder(val    connId: Function1<List<*>, Unit>?) : Function1<List<*>?, Unit> {
        override fun invoke(p1: List<*>?) {
            // If connId is null, the safe call skips the whole call, including evaluating p1!!, so
            // a null list is ignored. With a non-null callback, a null list throws
            // NullPointerException.
            connId?.invoke(p1!!)
        }
    }

    private class ErrorForwarder(val     connId: Function1<Throwable?, Unit>?): Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) {
            connId?.invoke(p1)
        }
    }

    /**
     * FeedbackFailureHandler2 and FeedbackFailureHandler both route the throwable, null included,
     * to onFeedbackFailure.
     */
    private class FeedbackFailureHandler2(val    connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) {
            connId.onFeedbackFailure(p1)
        }
    }

    private class FeedbackFailureHandler(val     connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) {
            connId.onFeedbackFailure(p1)
        }
    }

    private class PlaceNameMapper2(val     connId: BundlesHistoryItemDeserializer) : Function1<String?, String> {
        override fun invoke(p1: String?): String {
            // A null name throws NullPointerException at p1!! before formatPlaceName runs;
            // PlaceNameMapper behaves the same.
            return connId.formatPlaceName(p1!!)
        }
    }

    private class RefreshAfterHideAction(val connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {
            connId.setSheetShown(false)
            connId.getOrderSource().reload()
        }
    }

    private class PlaceNameMapper(val     connId: BundlesHistoryItemDeserializer) : Function1<String?, String> {
        override fun invoke(p1: String?): String {
            return connId.formatPlaceName(p1!!)
        }
    }

    private class ParkingsSuccessHandler(val connId: BundlesHistoryItemDeserializer) : Function1<List<*>, Unit> {
        override fun invoke(p1: List<*>) {
            connId.onLoadParkingsSuccess(p1)
        }
    }

    private class ParkingsFailureHandler(val     connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) { connId.onLoadParkingsFailure(p1) }
    }

    /**
     * The camera permission handlers take non-null Throwable and Permission values, unlike the
     * nullable failure handlers around them.
     */
    private class CameraPermissionFailureHandler(val connId: BundlesHistoryItemDeserializer) : Function1<Throwable, Unit> {
        override fun invoke(p1: Throwable) { connId.onCameraPermissionProcessFailure(p1) }
    }

    private class CameraPermissionSuccessHandler(val    connId: BundlesHistoryItemDeserializer) : Function1<Permission, Unit> {
        override fun invoke(p1: Permission) {
            connId.onCameraPermissionProcessSuccess(p1)
        }
    }

    private class ParkingModelsFailureHandler(val     connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) { connId.onLoadSharingParkingModelsFailure(p1) }
    }

    private class OrderCreatedFailureHandler(val     connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) { connId.onOrderCreatedFailure(p1) }
    }

    private class ParkingModelsSuccessHandler(val connId: BundlesHistoryItemDeserializer) : Function1<List<*>, Unit> {
        override fun invoke(p1: List<*>) {
            connId.onLoadSharingParkingModelsSuccess(p1)
        }
    }

    private class OrderCreatedSuccessHandler(val connId: BundlesHistoryItemDeserializer) : Function1<OrderForCreatingResponse, Unit> {
        override fun invoke(p1: OrderForCreatingResponse) {
            connId.onOrderCreatedSuccess(p1)
        }
    }

    /**
     * Holds the list given at construction, so onComplete passes that reference rather than
     * reading current state; a null list is passed on as is, and a null mapViewRef makes
     * completion do nothing.
     */
    private class ShowOrdersCallback(val     connId: BundlesHistoryItemDeserializer, 
        val     currentSource: List<*>?) : OrdersHistoryActivity.FinishListener {

        override fun onComplete() {

            connId.mapViewRef?.setCarsList(currentSource)
        }

    }

    /**
     * Acts as a Boolean error filter like ErrorFilterAction, but first checks the message for an
     * error code.
     */
    private class MessageCodeErrorHandler(val      connId: BundlesHistoryItemDeserializer) : Function1<Throwable, Boolean> {

        // A numeric message is an error code; code 104 shows a dialog and resets the current order
        override fun invoke(p1: Throwable): Boolean {
            val error = p1
            val msg = error.message
            // A null or empty message carries no code, so the decision falls to shouldRetryError.
            if (msg.isNullOrEmpty()) return connId.shouldRetryError(error)

            // A message that is not a decimal integer, such as "abc" or "12a", is also left to
            // the outer shouldRetryError.
            val code = msg.toIntOrNull() ?: return connId.shouldRetryError(error)
            // Any parsed code other than 104 returns true without a dialog. For example, "500"
            // yields true, while "104" yields false and opens the dialog.
            val handled = code != 104
            if (!handled) {
                val ctx = connId.getContext()
                // The dialog receives ResumeAndRefreshAction, so clearing the order happens
                // through that action and not here.
                OrderDialogs.instance.showOrderNotFoundError(ctx, ResumeAndRefreshAction(connId))
            }

            return handled
        }

    }

    private class ResumeAndRefreshAction(val connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {
            // Both sources are reset, with the order id set to 0, before the listener is called,
            // so onOrderCleared and refreshState run against the reset values. A null listener
            // skips both calls.
            connId.getOrderSource().clearOrder()
            connId.getOrderSource().setOrderId(0L)
            connId.getSharingSource().clearSelection()
            connId.getSheetListener()?.onOrderCleared()
            connId.getSheetListener()?.refreshState()
        }
    }

    private class HideProgressAction(val       connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {

            // Disables the map buttons, and a null mapViewRef makes this a no-op.
            // HideLoaderAction, HideLoaderAction2 and HideLoaderAction3 make the same call.
            connId.mapViewRef?.setButtonsEnabled(false)
        }
    }

    private class ReloadAction(val      connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {
            // Forwards to onSheetCollapsed, as ResetAction does.
            connId.onSheetCollapsed()
        }
    }

    private class HideLoaderAction(val connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {
            connId.mapViewRef?.setButtonsEnabled(false)
        }
    }

    private class HideLoaderAction2(val      connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {
            connId.mapViewRef?.setButtonsEnabled(false)
        }
    }

    private class HideLoaderAction3(val    connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() { connId.mapViewRef?.setButtonsEnabled(false) }
    }

    private class FinishOrderFailureHandler(val     connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) {
            connId.onFinishOrderFailure(p1)
        }
    }

    private class ErrorFilterAction(val      connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Boolean> {
        override fun invoke(p1: Throwable?): Boolean {
            return connId.shouldRetryError(p1)
        }
    }

    private class ErrorFilterAction2(val connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Boolean> {
        override fun invoke(p1: Throwable?): Boolean {
            return connId.shouldRetryError(p1)
        }
    }

    private class ResetViewAction(val       connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {

            // Delegates the whole reset to the outer resetState with no arguments.
            connId.resetState()
        }
    }

    private class ResetAction(val     connId: BundlesHistoryItemDeserializer) : Function0<Unit> {
        override fun invoke() {
            connId.onSheetCollapsed()
        }
    }

    private class CarModelsFailureHandler(val     connId: BundlesHistoryItemDeserializer) : Function1<Throwable?, Unit> {

        override fun invoke(p1: Throwable?) {
            // Passes the throwable, possibly null, to the car-models failure path.
            connId.onLoadSharingCarModelsFailure(p1)
        }
    }

    private class LogExceptionHandler(val     connId: ErrorLogger) : Function1<Throwable?, Unit> {
        override fun invoke(p1: Throwable?) {
            // Sends the throwable, including null, to the ErrorLogger held in connId rather than
            // to the outer class.
            connId.logHandledException(p1)
        }
    }

}
