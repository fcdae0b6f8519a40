package com.zenrenix.obsavan.ui.bundle_simple_state

import images.AddressSource
import app.order.OrderFacade

object AgreementLoadTrigger : (Boolean) -> AddressSource {

    /**
     * The Boolean argument is ignored; every call goes to fetchCrewTimeout.
     */
    override fun invoke(p1: Boolean): AddressSource {
        return OrderFacade.getInstance().fetchCrewTimeout()
    }
}
