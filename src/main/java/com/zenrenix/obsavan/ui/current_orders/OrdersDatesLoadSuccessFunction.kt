/*
 * Passes the list of nullable Calendar values straight to showDatePicker, with any null entries
 * still in it.
 */
package com.zenrenix.obsavan.ui.current_orders

import java.util.Calendar

class OrdersDatesLoadSuccessFunction(private val receiver: CurrentOrdersPresenter) :
    (List<Calendar?>) -> Unit {
    override fun invoke(p0: List<Calendar?>) {
        return this.receiver.showDatePicker(p0)
    }
}
