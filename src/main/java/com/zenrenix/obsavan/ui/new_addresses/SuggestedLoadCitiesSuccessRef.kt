/*
 * Binds a NewAddressPresenter so that invoking this function with an ArrayList calls its
 * onSuggestedLoadCitiesSuccess.
 */
package com.zenrenix.obsavan.ui.new_addresses

import java.util.ArrayList
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class SuggestedLoadCitiesSuccessRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onSuggestedLoadCitiesSuccess", "onSuggestedLoadCitiesSuccess(Ljava/util/ArrayList;)V", 0),
    Function1<ArrayList<*>, Any?> {

    /**
     * The star-projected ArrayList leaves its element type unchecked here, so the list reaches the
     * presenter as given, including when it is empty.
     */
    fun dispatchSuggestedLoadCitiesSuccess(cities: ArrayList<*>) {
        (this.receiver as NewAddressPresenter).onSuggestedLoadCitiesSuccess(cities)
    }

    override fun invoke(p1: ArrayList<*>) = dispatchSuggestedLoadCitiesSuccess(p1)
}
