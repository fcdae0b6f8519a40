/*
 * Drives the privacy-policy screen for one AgreementMode: showProgress picks plain HTML text, a
 * read-only agreement list or an editable list of unaccepted agreements, and the top bar gets a
 * matching title. In UPDATED_FROM_TM the user ticks entries in a private copy, the accept button
 * is enabled once all are ticked, and the copy is uploaded through AuthManager on an io thread
 * with the result handled on the main thread. Outcomes reach the activity through
 * PrivacyPolicyListener. mode and the view (via onEvent) must be set before showProgress or
 * initTopBar.
 */
package com.zenrenix.obsavan.ui.privacy_policy

import app.agreement.UserAgreementView
import app.analytics.AnalyticsManager
import android.content.Context
import android.os.Bundle
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import config.AuthManager
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import company.cache.TaxiCompanyRepository
import javax.inject.Inject
import logging.ErrorLogger
import privacy.AgreementMode
import privacy.PrivacyPolicyView
import obsavan.analytics.Screens
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class PrivacyPolicyPresenterImpl(private val context: Context) : PrivacyPolicyPresenter {
    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    private var sendSubscription: Disposable? = null
    /**
     * Working list edited by the checkboxes; only showProgress fills it, in UPDATED_FROM_TM mode,
     * so it stays null in the other modes.
     */
    var agreements: MutableList<UserAgreement>? = null
        private set
    private lateinit var view: PrivacyPolicyView
    override var listener: PrivacyPolicyPresenter.PrivacyPolicyListener? = null
    override var mode = AgreementMode.UNKNOWN

    /**
     * Read from authProvider on each access, not cached here.
     */
    val getAgreements: List<UserAgreement>?
        get() = authProvider.agreements as List<UserAgreement>?

    init {
        initInjection()
    }

    /**
     * Sets the flag on the first entry with the same id; nothing happens when the list is null,
     * empty or has no match.
     */
    private fun updateAgreement(agreement: UserAgreement, isAccepted: Boolean) {
        if (!agreements.isNullOrEmpty()) {
            for (agreement1 in agreements!!) {
                if (agreement1.id == agreement.id) {
                    agreement1.isAccepted = isAccepted
                    break
                }
            }
        }
    }

    /**
     * Null or empty input gives null; otherwise a new list of objects built with
     * UserAgreement(agreement), so later ticks change these new objects and not the provider's.
     */
    fun copyAgreements(agreements: List<UserAgreement>?): List<UserAgreement>? {
        if (agreements.isNullOrEmpty()) {
            return null
        }
        val result: MutableList<UserAgreement> = ArrayList()
        for (agreement: UserAgreement in agreements) {
            result.add(UserAgreement(agreement))
        }
        return result
    }

    /**
     * Keeps only unticked entries: three agreements with the second accepted give a list of the
     * first and third. Null or empty input is returned unchanged.
     */
    fun filterUnaccepted(agreements: List<UserAgreement>?): List<UserAgreement>? {
        if (agreements.isNullOrEmpty()) {
            return agreements
        }
        val result: MutableList<UserAgreement> = ArrayList()
        for (agreement: UserAgreement in agreements) {
            if (!agreement.isAccepted) {
                result.add(agreement)
            }
        }
        return result
    }

    /**
     * A null or empty list counts as all accepted.
     */
    private fun areAllAccepted(): Boolean {
        if (!agreements.isNullOrEmpty()) {
            for (agreement: UserAgreement in agreements!!) {
                if (!agreement.isAccepted) {
                    return false
                }
            }
        }
        return true
    }

    fun createOpenMainAction(): () -> Unit {
        return {
            // Used as the text view's callback in UPDATED mode: stores the code length, then asks
            // the activity to open the main screen.
            authProvider.storeCodeLength()
            listener?.openMainScreen()
        }
    }

    fun createSendAction(): () -> Unit {
        return {
            // The overlay is shown before the upload starts and hidden in both result handlers;
            // the Disposable is kept so onStop can cancel it.
            listener?.onCheckChanged(true)
            sendSubscription = authProvider.acceptAgreements(agreements)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                      { result -> onAgreementsSendSuccess(result as Boolean) },
                      { error -> onAgreementsSendFailure(error as Throwable) })
        }
    }

    private fun createAgreementListener(): UserAgreementView.AgreementListener {
        return object : UserAgreementView.AgreementListener {
            override fun onAgreementClicked(agreement: UserAgreement) {
                val url: String? = agreement.url
                if (url.isNullOrEmpty()) {
                    return
                }
                UrlOpener.openHttpUrl(context, url, loggingProvider)
            }

            override fun onAgreementAccepted(agreement: UserAgreement, isAccepted: Boolean) {
                // Each tick updates the working copy, then the accept button is enabled only if no
                // entry is left unticked.
                updateAgreement(agreement, isAccepted)
                view.setAcceptButtonState(areAllAccepted())
            }
        }
    }

    fun createReadOnlyListener(): UserAgreementView.AgreementListener {
        return object : UserAgreementView.AgreementListener {
            override fun onAgreementClicked(agreement: UserAgreement) {
                val url: String? = agreement.url
                if (url.isNullOrEmpty()) {
                    return
                }
                UrlOpener.openHttpUrl(context, url, loggingProvider)
            }

            override fun onAgreementAccepted(agreement: UserAgreement, isAccepted: Boolean) {
                // No-op in read-only mode.
            }
        }
    }

    fun onAgreementsSendSuccess(result: Boolean) {
        listener?.onCheckChanged(false)
        // On true the stored agreements are cleared before moving to the main screen; on false the
        // screen stays and shows the message, as on failure.
        if (result) {
            authProvider.clearAgreements()
            listener?.openMainScreen()
        } else {
            listener?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    fun onAgreementsSendFailure(error: Throwable) {
        listener?.onCheckChanged(false)
        listener?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logError(error)
    }

    /**
     * Only the two UPDATED modes count as not accepted; CURRENT, CURRENT_FROM_TM and UNKNOWN let
     * the activity close.
     */
    override val isAccepted: Boolean
        get() = mode != AgreementMode.UPDATED && mode != AgreementMode.UPDATED_FROM_TM

    /**
     * CURRENT modes get the policy title, UPDATED modes the changes title, UNKNOWN an empty
     * string.
     */
    private fun getTitle(): String {
        return when (mode) {
            AgreementMode.CURRENT, AgreementMode.CURRENT_FROM_TM -> {
                context.getString(R.string.activity_privacy_policy_title)
            }

            AgreementMode.UPDATED, AgreementMode.UPDATED_FROM_TM -> {
                context.getString(R.string.privacy_policy_changes)
            }

            else -> ""
        }
    }

    override fun initInjection() {
        ObsavanApplication.getInstance().injector.component.injectPrivacyPolicyPresenterImpl(this)
    }

    override fun showProgress() {
        // Dispatches on mode and shows nothing for UNKNOWN.
        if (mode == AgreementMode.CURRENT) {
            view.showText(htmlText)
        } else if (mode == AgreementMode.UPDATED) {
            view.showTextWithCallback(htmlText, createOpenMainAction())
        } else if (mode == AgreementMode.CURRENT_FROM_TM) {
            view.showDocuments(
                getAgreements,
                createReadOnlyListener(),
                taxiCompanyProvider.tertiaryContact
            )
        } else if (mode == AgreementMode.UPDATED_FROM_TM) {
            // Copies first, then drops accepted entries, so the view edits only unaccepted copies;
            // agreements becomes null when the provider's list is null or empty.
            agreements = filterUnaccepted(copyAgreements(getAgreements))?.toMutableList()
            view.showDocumentsWithCallback(
                agreements, createAgreementListener(),
                context.getString(R.string.agreements_updated_header), createSendAction()
            )
            // The accept button starts disabled; only onAgreementAccepted can enable it.
            view.setAcceptButtonState(false)
        }
    }

    override fun onViewReady() {}

    override fun initTopBar(topBarView: TopBarView, callback: Callback) {
        view.setupTopBar(topBarView, callback, getTitle(), isAccepted)
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        val bundle = Bundle()
        // Reports the screen to analytics with an empty parameter bundle.
        analyticsProvider.setCurrentScreen(activity, Screens.PRIVACY_POLICY, clazz, bundle)
    }

    override fun onStop() {
        // Nulling after dispose makes a second onStop a no-op.
        sendSubscription?.dispose()
        sendSubscription = null
    }

    override fun onEvent(view: Any) {
        // The view arrives as Any; anything that is not a PrivacyPolicyView throws
        // ClassCastException here.
        attachAgreementsView(view as PrivacyPolicyView)
    }

    fun attachAgreementsView(view: PrivacyPolicyView) {
        this.view = view
    }

    /**
     * Parsed in legacy HTML mode from the repository singleton's tertiaryContact, read on each
     * access; a null value yields empty text.
     */
    val htmlText: Spanned
        get() = HtmlCompat.fromHtml(
                  TaxiCompanyRepository.getInstance().tertiaryContact ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY
                )

}
