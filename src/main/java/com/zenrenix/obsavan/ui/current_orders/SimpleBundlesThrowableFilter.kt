/*
 * Works as a predicate that returns the presenter's shouldRetry verdict for each error it
 * receives.
 */
package com.zenrenix.obsavan.ui.current_orders

class SimpleBundlesThrowableFilter(private val presenter: CurrentOrdersPresenter) :
    (Throwable) -> Boolean {
    override fun invoke(error: Throwable): Boolean {
        return this.presenter.shouldRetry(error)
    }
}
