/*
 * Wraps the presenter as a Throwable callback, so each error handed to invoke reaches
 * updateFavoriteAddressFailure without being changed.
 */
package com.zenrenix.obsavan.ui.favorite

class UpdateFavoriteAddressFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateUpdateFavoriteAddressFailure(error: Throwable) =
        presenter.updateFavoriteAddressFailure(error)

    override fun invoke(p0: Throwable) {
        delegateUpdateFavoriteAddressFailure(p0)
    }
}
