/*
 * A no-argument callback whose invoke simply refreshes the presenter's view through refresh.
 */
package com.zenrenix.obsavan.ui.favorite

class ViewUpdateLambda(private val presenter: FavoriteAddressPresenter) : () -> Unit {
    fun updateView() {
        presenter.view.refresh()
    }

    override fun invoke() {
        updateView()
    }
}
