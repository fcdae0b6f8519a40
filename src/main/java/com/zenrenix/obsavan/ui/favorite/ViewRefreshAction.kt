/*
 * A no-argument action that calls refresh on the presenter's view each time it is invoked.
 */
package com.zenrenix.obsavan.ui.favorite

class ViewRefreshAction(private val presenter: FavoriteAddressPresenter) : () -> Unit {
    fun refreshView() = presenter.view.refresh()

    override fun invoke() {
        refreshView()
    }
}
