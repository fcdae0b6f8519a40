/*
 * Turns a NewAddressPresenter's onAddressesLoadFailure into a one-argument function, and each
 * invoke hands its Throwable straight to that method without catching anything.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class LoadFailureRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressesLoadFailure", "onAddressesLoadFailure(Ljava/lang/Throwable;)V", 0),
    Function1<Throwable, Any?> {

    fun dispatchLoadFailure(error: Throwable) {
        (this.receiver as NewAddressPresenter).onAddressesLoadFailure(error)
    }

    /**
     * The result is Unit, which fits the declared Any? return type.
     */
    override fun invoke(p1: Throwable) = dispatchLoadFailure(p1)
}
