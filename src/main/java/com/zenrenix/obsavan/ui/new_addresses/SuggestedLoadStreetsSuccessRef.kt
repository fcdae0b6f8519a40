/*
 * Binds a NewAddressPresenter so that invoking this function with an ArrayList calls its
 * onSuggestedLoadStreetsSuccess.
 */
package com.zenrenix.obsavan.ui.new_addresses

import java.util.ArrayList
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class SuggestedLoadStreetsSuccessRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onSuggestedLoadStreetsSuccess", "onSuggestedLoadStreetsSuccess(Ljava/util/ArrayList;)V", 0),
    Function1<ArrayList<*>, Any?> {

    /**
     * With a star-projected ArrayList no element type is checked at this point, so the presenter
     * receives the list as passed, even when it is empty.
     */
    fun dispatchSuggestedLoadStreetsSuccess(streets: ArrayList<*>) {
        (this.receiver as NewAddressPresenter).onSuggestedLoadStreetsSuccess(streets)
    }

    override fun invoke(p1: ArrayList<*>) = dispatchSuggestedLoadStreetsSuccess(p1)
}
