/*
 * Passes a String to presenter.resolveString, but a null input throws NullPointerException first.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class ResolveStringAltLambda(val presenter: OrdersHistoryPresenter) : (String?) -> String {
        override fun invoke(p1: String?) = presenter.resolveString(p1!!)
    }
