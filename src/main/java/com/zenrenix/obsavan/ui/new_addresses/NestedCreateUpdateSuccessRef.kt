/*
 * Presents a bound NewAddressPresenter's onAddressCreateUpdateSuccess as a function of one
 * Boolean, passing the flag through as given.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class NestedCreateUpdateSuccessRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressCreateUpdateSuccess", "onAddressCreateUpdateSuccess(Z)V", 0),
    Function1<Boolean, Any?> {

    fun dispatchCreateUpdateSuccess(success: Boolean) {
        (this.receiver as NewAddressPresenter).onAddressCreateUpdateSuccess(success)
    }

    /**
     * Returning Unit from the call satisfies the Any? result of Function1.
     */
    override fun invoke(p1: Boolean) = dispatchCreateUpdateSuccess(p1)
}
