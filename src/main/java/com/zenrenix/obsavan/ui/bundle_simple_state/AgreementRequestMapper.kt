package com.zenrenix.obsavan.ui.bundle_simple_state

import images.AddressSource
import app.order.OrderFacade

/**
 * Stateless singleton that maps a code string to the AddressSource from checkCrewCode.
 */
object AgreementRequestMapper : (String) -> AddressSource {

    override fun invoke(p1: String): AddressSource {
        return OrderFacade.getInstance().checkCrewCode(p1)
    }
}
