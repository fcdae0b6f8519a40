/*
 * Binds a NewAddressPresenter so that invoking this function with a NewAddressContainer calls its
 * onAddressesFirstLoadSuccess.
 */
package com.zenrenix.obsavan.ui.new_addresses

import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The super-constructor arguments give arity 1, the bound receiver, the owning class, the method
 * name and its JVM descriptor, so the reference reports that method as its target.
 */
class FirstLoadSuccessRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onAddressesFirstLoadSuccess", "onAddressesFirstLoadSuccess(Lcom/zenrenix/obsavan/provider/new_addresses/models/NewAddressContainer;)V", 0),
    Function1<NewAddressContainer, Any?> {

    fun dispatchFirstLoadSuccess(container: NewAddressContainer) {
        (this.receiver as NewAddressPresenter).onAddressesFirstLoadSuccess(container)
    }

    override fun invoke(p1: NewAddressContainer) = dispatchFirstLoadSuccess(p1)
}
