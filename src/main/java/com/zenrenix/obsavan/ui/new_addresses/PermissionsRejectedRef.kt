/*
 * Makes a NewAddressPresenter's onPermissionsRejected callable as a one-argument function, so a
 * Throwable given to invoke goes to that method unchanged.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class PermissionsRejectedRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onPermissionsRejected", "onPermissionsRejected(Ljava/lang/Throwable;)V", 0),
    Function1<Throwable, Any?> {

    /**
     * The cast needs the receiver to be a NewAddressPresenter.
     */
    fun dispatchPermissionsRejected(error: Throwable) {
        (this.receiver as NewAddressPresenter).onPermissionsRejected(error)
    }

    override fun invoke(p1: Throwable) = dispatchPermissionsRejected(p1)
}
