/*
 * Function object that hands each Bitmap it receives to the presenter's onAgreementLoadSuccess;
 * its only field is the presenter, so it keeps no reference to the image.
 */
package com.zenrenix.obsavan.ui.orders_history

import android.graphics.Bitmap

class AgreementLoadSuccessFunction(
    private val presenter: OrdersHistoryPresenter
) : (Bitmap) -> Unit {
    override fun invoke(image: Bitmap) {
        presenter.onAgreementLoadSuccess(image)
    }
}
