/*
 * Wraps the presenter as a Throwable callback for delete failures: each error handed to invoke
 * goes unchanged to onFavoriteAddressDeleteFailure.
 */
package com.zenrenix.obsavan.ui.favorite

class FavoriteAddressDeleteFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateFavoriteAddressDeleteFailure(error: Throwable) =
        presenter.onFavoriteAddressDeleteFailure(error)

    override fun invoke(p0: Throwable) {
        delegateFavoriteAddressDeleteFailure(p0)
    }
}
