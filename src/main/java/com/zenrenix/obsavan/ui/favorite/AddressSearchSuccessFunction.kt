/*
 * Lets the presenter's onAddressSearchSuccess be passed as a callback: invoke hands over the
 * possibly null result list without checking it.
 */
package com.zenrenix.obsavan.ui.favorite

import java.util.ArrayList

class AddressSearchSuccessFunction(private val presenter: FavoriteAddressPresenter) : (ArrayList<*>?) -> Unit {
    fun delegateAddressSearchSuccess(list: ArrayList<*>?) = presenter.onAddressSearchSuccess(list)

    override fun invoke(list: ArrayList<*>?) {
        delegateAddressSearchSuccess(list)
    }
}
