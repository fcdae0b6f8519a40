/*
 * Wraps the presenter as a (Throwable) -> Unit; any error handed to invoke reaches
 * onAddressSearchError unchanged.
 */
package com.zenrenix.obsavan.ui.favorite

class AddressSearchFailureFunction(private val presenter: FavoriteAddressPresenter) : (Throwable) -> Unit {
    fun delegateAddressSearchError(error: Throwable) = presenter.onAddressSearchError(error)

    override fun invoke(p0: Throwable) {
        delegateAddressSearchError(p0)
    }
}
