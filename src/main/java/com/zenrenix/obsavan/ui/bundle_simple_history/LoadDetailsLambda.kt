package com.zenrenix.obsavan.ui.bundle_simple_history

import app.order.OrderFacade
import dn.v_2

/**
 * This is a stateless singleton, and each call checks the given crew code through
 * OrderFacade.getInstance().
 */
private object LoadDetailsLambda : (String) -> v_2<*> {
        override fun invoke(it: String) = OrderFacade.getInstance().checkCrewCode(it)
    }
