/*
 * Wraps the presenter as a (Throwable) -> Unit, passing each error received by invoke to
 * onRecentLoadFailure.
 */
package com.zenrenix.obsavan.ui.favorite

class RecentLoadFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateRecentLoadFailure(error: Throwable) = presenter.onRecentLoadFailure(error)

    override fun invoke(p0: Throwable) {
        delegateRecentLoadFailure(p0)
    }
}
