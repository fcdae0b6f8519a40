/*
 * Routes a Throwable to a NewAddressPresenter's onSuggestedLoadFailure, the same handler
 * SuggestedLoadFailureRef targets.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class SuggestedStreetsLoadFailureRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onSuggestedLoadFailure", "onSuggestedLoadFailure(Ljava/lang/Throwable;)V", 0),
    Function1<Throwable, Any?> {

    /**
     * The cast requires the receiver to be a NewAddressPresenter.
     */
    fun dispatchSuggestedStreetsLoadFailure(error: Throwable) {
        (this.receiver as NewAddressPresenter).onSuggestedLoadFailure(error)
    }

    override fun invoke(p1: Throwable) = dispatchSuggestedStreetsLoadFailure(p1)
}
