/*
 * Maps a nullable String through the presenter's resolveOrdersText; the argument must be non-null,
 * because the !! throws NullPointerException on null.
 */
package com.zenrenix.obsavan.ui.orders_history

class ResolveStringFunction(
    private val presenter: OrdersHistoryPresenter
) : (String?) -> String {
    override fun invoke(s: String?) =
        presenter.resolveOrdersText(s!!)
}
