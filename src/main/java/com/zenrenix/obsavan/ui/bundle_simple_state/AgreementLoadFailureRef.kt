/*
 * Passes an agreement load error straight to the presenter's onAgreementLoadFailure, unchanged.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

class AgreementLoadFailureRef(private val presenter: BundleSimpleStatePresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) {
        presenter.onAgreementLoadFailure(p1)
    }
}
