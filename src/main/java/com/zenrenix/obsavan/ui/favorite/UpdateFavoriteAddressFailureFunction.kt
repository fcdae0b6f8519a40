package com.zenrenix.obsavan.ui.favorite

/**
 * Passes update failures to the presenter's updateFavoriteAddressFailure handler as-is.
 */
class UpdateFavoriteAddressFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateUpdateFavoriteAddressFailure(p0: Throwable) =
        presenter.updateFavoriteAddressFailure(p0)

    override fun invoke(p0: Throwable) {
        delegateUpdateFavoriteAddressFailure(p0)
    }
}
