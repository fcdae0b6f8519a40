/*
 * Turns the presenter's onAddressSearchSuccess into a function value; invoke forwards the search
 * result list, which may be null, as it is.
 */
package com.zenrenix.obsavan.ui.favorite

import java.util.ArrayList

class AddressSearchResultFunction(private val presenter: FavoriteAddressPresenter) : (ArrayList<*>?) -> Unit {
    fun delegateAddressSearchSuccess(list: ArrayList<*>?) = presenter.onAddressSearchSuccess(list)

    override fun invoke(list: ArrayList<*>?) {
        delegateAddressSearchSuccess(list)
    }
}
