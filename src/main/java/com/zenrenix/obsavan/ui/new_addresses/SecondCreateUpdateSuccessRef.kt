/*
 * Exposes a bound NewAddressPresenter's onAddressCreateUpdateSuccess as a function of one Boolean,
 * so each invoke forwards its flag to that method.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class SecondCreateUpdateSuccessRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressCreateUpdateSuccess", "onAddressCreateUpdateSuccess(Z)V", 0),
    Function1<Boolean, Any?> {

    fun dispatchSecondCreateUpdateSuccess(success: Boolean) {
        (this.receiver as NewAddressPresenter).onAddressCreateUpdateSuccess(success)
    }

    /**
     * The call returns Unit, which satisfies the Any? result type.
     */
    override fun invoke(p1: Boolean) = dispatchSecondCreateUpdateSuccess(p1)
}
