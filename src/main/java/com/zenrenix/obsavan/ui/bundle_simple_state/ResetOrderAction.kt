/*
 * Order of steps: facade current order cleared and its id set to 0, storage cleared, then listener
 * state reset before returning to the main screen; no listener skips both listener steps.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

// Dialog action for error code 104: clears the current order state.
class ResetOrderAction(private val presenter: BundleSimpleStatePresenter) : () -> Unit {

        override fun invoke() {
                presenter.getOrderFacade().clearCurrentOrder()
                presenter.getOrderFacade().setCurrentOrderId(0L)
                presenter.getOrderStorage().clear()
                presenter.getListener()?.resetOrderState()
                presenter.getListener()?.returnToMainScreen()
        }
}
