/*
 * Adapts the presenter into a Throwable callback, so each error given to invoke goes straight to
 * onAddressSearchError.
 */
package com.zenrenix.obsavan.ui.favorite

class AddressSearchErrorFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateAddressSearchError(error: Throwable) = presenter.onAddressSearchError(error)

    override fun invoke(p0: Throwable) {
        delegateAddressSearchError(p0)
    }
}
