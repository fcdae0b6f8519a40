/*
 * Forwards each received list of Ints to the presenter's car-models success method.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

class CarModelsSuccessHandler(private val presenter: DralaRixPresenter) : (List<Int>) -> Unit {
    override fun invoke(p1: List<Int>) {
        presenter.onLoadSharingCarModelsSuccess(p1)
    }
}
