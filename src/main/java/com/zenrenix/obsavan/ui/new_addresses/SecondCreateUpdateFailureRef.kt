/*
 * Wraps a NewAddressPresenter's onAddressCreateUpdateFailure, whose descriptor takes a Throwable
 * and returns nothing, as a one-argument function value.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class SecondCreateUpdateFailureRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressCreateUpdateFailure", "onAddressCreateUpdateFailure(Ljava/lang/Throwable;)V", 0),
    Function1<Throwable, Any?> {

    /**
     * The receiver must be a NewAddressPresenter, or this cast throws ClassCastException when
     * invoked.
     */
    fun dispatchSecondCreateUpdateFailure(error: Throwable) {
        (this.receiver as NewAddressPresenter).onAddressCreateUpdateFailure(error)
    }

    override fun invoke(p1: Throwable) = dispatchSecondCreateUpdateFailure(p1)
}
