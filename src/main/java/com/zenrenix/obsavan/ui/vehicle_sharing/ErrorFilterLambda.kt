/*
 * Returns the presenter's shouldRetryError verdict for each Throwable passed in.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

class ErrorFilterLambda(private val presenter: DralaRixPresenter) : (Throwable) -> Boolean {
    override fun invoke(p1: Throwable): Boolean = presenter.shouldRetryError(p1)
}
