package com.zenrenix.obsavan.ui.bundle_simple_state

import app.dialogs.OrderDialogs

// The error message carries a numeric error code; code 104 is handled here with a dialog.
class ErrorCodeHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Boolean {

        override fun invoke(p1: Throwable): Boolean {
                var errorMessage = p1.message

                // Returns true for any code except 104. For 104 it shows the order-not-found
                // dialog and returns false. A null, empty or non-numeric message goes to the common handler.
                return if (!errorMessage.isNullOrEmpty() && errorMessage.toIntOrNull() != null) {
                        val errorCode = errorMessage.toInt()
                        val isErrorWithAction = !errorCode.equals(104)

                        if (!isErrorWithAction) {
                                OrderDialogs.showOrderNotFoundError(presenter.getViewContext(), ResetOrderAction(presenter))
                        }

                        isErrorWithAction
                } else {
                        presenter.handleCommonError(p1)
                }
        }
}
