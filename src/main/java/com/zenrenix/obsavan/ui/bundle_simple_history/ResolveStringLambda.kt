/*
 * Calls presenter.resolveString on its input, throwing NullPointerException when given null.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

private class ResolveStringLambda(val presenter: OrdersHistoryPresenter) : (String?) -> String {
        override fun invoke(p1: String?) = presenter.resolveString(p1!!)
    }
