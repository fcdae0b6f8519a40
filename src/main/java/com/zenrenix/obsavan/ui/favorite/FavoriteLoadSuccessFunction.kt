/*
 * Turns the presenter's onFavoriteLoadSuccess into a list callback; invoke forwards the loaded
 * list, possibly null, as is.
 */
package com.zenrenix.obsavan.ui.favorite

class FavoriteLoadSuccessFunction(private val presenter: FavoriteAddressPresenter) : (List<*>?) -> Unit {
    fun delegateFavoriteLoadSuccess(list: List<*>?) = presenter.onFavoriteLoadSuccess(list)

    override fun invoke(list: List<*>?) {
        delegateFavoriteLoadSuccess(list)
    }
}
