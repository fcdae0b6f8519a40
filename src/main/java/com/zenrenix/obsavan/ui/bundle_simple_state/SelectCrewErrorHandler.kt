/*
 * Handles crew selection errors: an AccountBlockedException first makes the presenter's listener,
 * if any, run onMapReady; then every error, blocked or not, reaches the optional callback's
 * onError.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.view.view.select_crew.OrderStatusView

class SelectCrewErrorHandler(
        private val presenter: BundleSimpleStatePresenter,
        private val callback: OrderStatusView.ErrorCallback?,
) : (Throwable) -> Unit {

        override fun invoke(p1: Throwable) {

                if (p1 is AuthCooldownHelper.AccountBlockedException) {
                        val unwrappedListener = presenter.getListener()
                        unwrappedListener?.onMapReady()
                }

                callback?.onError(p1)
        }

}
