/*
 * Works as a predicate that returns the presenter's shouldRetry answer for each error it is given.
 */
package com.zenrenix.obsavan.ui.current_orders

class BundleThrowableFilter(private val presenter: CurrentOrdersPresenter) :
    (Throwable) -> Boolean {
    override fun invoke(error: Throwable): Boolean {
        return presenter.shouldRetry(error)
    }
}
