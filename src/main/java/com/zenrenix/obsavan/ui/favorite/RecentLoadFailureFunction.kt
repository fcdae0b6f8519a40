package com.zenrenix.obsavan.ui.favorite

/**
 * Hands any recent-address load error straight to the presenter's onRecentLoadFailure.
 */
class RecentLoadFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateRecentLoadFailure(p0: Throwable) = presenter.onRecentLoadFailure(p0)

    override fun invoke(p0: Throwable) {
        delegateRecentLoadFailure(p0)
    }
}
