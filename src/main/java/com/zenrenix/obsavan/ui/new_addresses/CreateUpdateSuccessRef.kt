/*
 * Exposes a bound NewAddressPresenter's onAddressCreateUpdateSuccess as a function of one Boolean,
 * matching the descriptor "(Z)V": a boolean parameter and no return value.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class CreateUpdateSuccessRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressCreateUpdateSuccess", "onAddressCreateUpdateSuccess(Z)V", 0),
    Function1<Boolean, Any?> {

    fun dispatchCreateUpdateSuccess(success: Boolean) {
        (this.receiver as NewAddressPresenter).onAddressCreateUpdateSuccess(success)
    }

    /**
     * The call yields Unit, which fits the declared Any? result.
     */
    override fun invoke(p1: Boolean) = dispatchCreateUpdateSuccess(p1)
}
