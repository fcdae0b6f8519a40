/*
 * Adapts the presenter into a Throwable callback; every error given to invoke goes straight to
 * saveFavoriteAddressFailure.
 */
package com.zenrenix.obsavan.ui.favorite

class SaveFavoriteAddressFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateSaveFavoriteAddressFailure(error: Throwable) = presenter.saveFavoriteAddressFailure(error)

    override fun invoke(p0: Throwable) {
        delegateSaveFavoriteAddressFailure(p0)
    }
}
