/*
 * Function object handing a possibly null Bitmap unchanged to the presenter's
 * onAgreementLoadSuccess.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import android.graphics.Bitmap

private class AgreementSuccessRef(val presenter: OrdersHistoryPresenter) : (Bitmap?) -> Unit {
        override fun invoke(p1: Bitmap?) = presenter.onAgreementLoadSuccess(p1)
    }
