/*
 * Performs the same mapping as ResolveStringFunction: non-null text goes to resolveOrdersText,
 * while null throws NullPointerException at the !! assertion.
 */
package com.zenrenix.obsavan.ui.orders_history

class TextResolverFunction(
        private val presenter: OrdersHistoryPresenter
) : (String?) -> String {
    override fun invoke(text: String?): String {
        return presenter.resolveOrdersText(text!!)
    }
}
