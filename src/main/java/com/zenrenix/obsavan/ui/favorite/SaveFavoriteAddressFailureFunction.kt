package com.zenrenix.obsavan.ui.favorite

/**
 * Routes save failures to the presenter; nothing is logged or retried here.
 */
class SaveFavoriteAddressFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateSaveFavoriteAddressFailure(p0: Throwable) = presenter.saveFavoriteAddressFailure(p0)

    override fun invoke(p0: Throwable) {
        delegateSaveFavoriteAddressFailure(p0)
    }
}
