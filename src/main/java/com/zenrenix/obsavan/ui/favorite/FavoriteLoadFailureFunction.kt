/*
 * Adapts the presenter into an error callback, so any Throwable given to invoke goes on to
 * onFavoriteLoadFailure.
 */
package com.zenrenix.obsavan.ui.favorite

class FavoriteLoadFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateFavoriteLoadFailure(error: Throwable) = presenter.onFavoriteLoadFailure(error)

    override fun invoke(p0: Throwable) {
        delegateFavoriteLoadFailure(p0)
    }
}
