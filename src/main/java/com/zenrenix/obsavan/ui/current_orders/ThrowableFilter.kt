/*
 * Returns presenter.shouldRetry(error) as it is, so this filter adds no retry logic of its own.
 */
package com.zenrenix.obsavan.ui.current_orders

class ThrowableFilter(private val presenter: CurrentOrdersPresenter) :
    (Throwable) -> Boolean {
    override fun invoke(error: Throwable): Boolean {
        return presenter.shouldRetry(error)
    }
}
