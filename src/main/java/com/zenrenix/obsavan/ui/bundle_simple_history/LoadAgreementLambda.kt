package com.zenrenix.obsavan.ui.bundle_simple_history

import app.order.OrderFacade
import dn.v_2

private object LoadAgreementLambda : (Boolean) -> v_2<*> {
        /**
         * The Boolean argument is ignored, so every call fetches the crew timeout the same way.
         */
        override fun invoke(it: Boolean) = OrderFacade.getInstance().fetchCrewTimeout()
    }
