/*
 * Wraps a NewAddressPresenter's onAddressCreateUpdateFailure as a one-argument function value, so
 * a Throwable passed to invoke reaches that presenter.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class CreateUpdateFailureRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressCreateUpdateFailure", "onAddressCreateUpdateFailure(Ljava/lang/Throwable;)V", 0),
    Function1<Throwable, Any?> {

    /**
     * The receiver must be a NewAddressPresenter, or this cast throws ClassCastException.
     */
    fun dispatchCreateUpdateFailure(error: Throwable) {
        (this.receiver as NewAddressPresenter).onAddressCreateUpdateFailure(error)
    }

    override fun invoke(p1: Throwable) = dispatchCreateUpdateFailure(p1)
}
