/*
 * Answers any order creation error with the Boolean result of the presenter's handleCommonError.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class OrderCreationErrorHandler(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Boolean {

        override fun invoke(p1: Throwable): Boolean {
                return presenter.handleCommonError(p1)
        }
}
