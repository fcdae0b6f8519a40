/*
 * Builds an AgreementPresenter typed as AgreementPresenterView and an AgreementView2 typed as
 * AgreementView from one context, with a new object per call.
 */
package app.di

import agreement.AgreementPresenter
import agreement.AgreementPresenterView
import agreement.AgreementView
import agreement.AgreementView2
import android.content.Context

class AgreementModule(@JvmField val context: Context) {
    fun createAgreementPresenter(): AgreementPresenterView = AgreementPresenter(context)
    fun createAgreementView(): AgreementView = AgreementView2(context)
}
