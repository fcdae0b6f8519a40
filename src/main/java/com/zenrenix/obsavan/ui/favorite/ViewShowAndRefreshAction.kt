/*
 * When invoked, it first makes the presenter's view visible with showView(true) and then refreshes
 * it.
 */
package com.zenrenix.obsavan.ui.favorite

class ViewShowAndRefreshAction(private val presenter: FavoriteAddressPresenter) : () -> Unit {
    fun showAndRefresh() {
        presenter.view.showView(true)
        presenter.view.refresh()
    }

    override fun invoke() {
        showAndRefresh()
    }
}
