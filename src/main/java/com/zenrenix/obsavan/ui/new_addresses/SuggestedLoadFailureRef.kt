/*
 * Turns a NewAddressPresenter's onSuggestedLoadFailure into a one-argument function, handing each
 * Throwable to that method unchanged.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class SuggestedLoadFailureRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onSuggestedLoadFailure", "onSuggestedLoadFailure(Ljava/lang/Throwable;)V", 0),
    Function1<Throwable, Any?> {

    /**
     * The receiver must be a NewAddressPresenter, or this cast throws ClassCastException.
     */
    fun dispatchSuggestedLoadFailure(error: Throwable) {
        (this.receiver as NewAddressPresenter).onSuggestedLoadFailure(error)
    }

    override fun invoke(p1: Throwable) = dispatchSuggestedLoadFailure(p1)
}
