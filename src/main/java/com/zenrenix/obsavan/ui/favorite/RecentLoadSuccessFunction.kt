/*
 * Lets onRecentLoadSuccess be used as a callback: invoke hands the presenter the loaded list,
 * which may be null, unchanged.
 */
package com.zenrenix.obsavan.ui.favorite

class RecentLoadSuccessFunction(private val presenter: FavoriteAddressPresenter) : (List<*>?) -> Unit {
    fun delegateRecentLoadSuccess(list: List<*>?) = presenter.onRecentLoadSuccess(list)

    override fun invoke(list: List<*>?) {
        delegateRecentLoadSuccess(list)
    }
}
