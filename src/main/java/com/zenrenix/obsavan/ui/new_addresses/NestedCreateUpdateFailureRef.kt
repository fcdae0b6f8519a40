/*
 * Wraps a NewAddressPresenter's onAddressCreateUpdateFailure as a function of one Throwable,
 * forwarding each error unchanged.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class NestedCreateUpdateFailureRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressCreateUpdateFailure", "onAddressCreateUpdateFailure(Ljava/lang/Throwable;)V", 0),
    Function1<Throwable, Any?> {

    /**
     * A receiver that is not a NewAddressPresenter makes this cast throw ClassCastException on the
     * first call.
     */
    fun dispatchCreateUpdateFailure(error: Throwable) {
        (this.receiver as NewAddressPresenter).onAddressCreateUpdateFailure(error)
    }

    override fun invoke(p1: Throwable) = dispatchCreateUpdateFailure(p1)
}
