/*
 * Hands the loaded agreement Bitmap, unchanged, to the presenter's onAgreementLoadSuccess callback
 * method.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import android.graphics.Bitmap

class AgreementLoadSuccessRef(private val presenter: BundleSimpleStatePresenter) : (Bitmap) -> Unit {

        override fun invoke(p1: Bitmap) {
                presenter.onAgreementLoadSuccess(p1)
        }
}
