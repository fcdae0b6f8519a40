package com.zenrenix.obsavan.ui.auth

import com.zenrenix.obsavan.utils.UrlOpener
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.SpannableStringBuilder
import app.agreement.UserAgreementView
import app.analytics.AnalyticsManager
import app.dialogs4.OrderAbortedDialog3
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import app.payment.PaymentManager
import app.promotion.PromoCodeController
import app.push2.PushMessageHandler
import app.ui.base2.Callback
import app.vtm.selection.VtmCityManager
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import com.zenrenix.obsavan.view.activities.base.DialogsActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import company.cache.TaxiCompanyRepository
import config.AuthManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import language.LanguageManager
import logging.ErrorLogger
import media.MediaContentProvider
import app.auth.AuthView as AuthScreen

/**
 * Sign-in by SMS code over AuthManager: the phone step asks the server to send a code, the code
 * step sends it back; a stored auth token ends the flow through the activity's back handling.
 * A signed-in client (opened from the profile) gets the profile form instead: name and e-mail
 * saved to the server, a picked photo kept as profile.jpg for ProfileImageWorkerService.
 */
class AuthPresenter(private val context: Context) : AuthView {

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var logger: ErrorLogger

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var applicationProvider: ApplicationProvider

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var promotionProvider: PromoCodeController

    @Inject
    lateinit var mediaContentProvider: MediaContentProvider

    @Inject
    lateinit var orderTimeManager: OrderTimeManager

    @Inject
    lateinit var orderProvider: OrderFacade

    /** onEvent must hand the screen in before onStart. */
    private lateinit var view: AuthScreen
    private var listener: AuthView.AuthViewListener? = null
    private val disposables = CompositeDisposable()
    private var timer: Disposable? = null

    private var name: String = ""
    private var phone: String = ""
    private var code: String = ""
    private var mail: String = ""
    private var photo: Bitmap? = null
    private var agreementsChecked = true
    private var codeStep = false
    private var steppedBack = false
    private var requestInFlight = false

    init {
        ObsavanApplication.getInstance().injector.component.injectAuthPresenter(this)
        phone = authProvider.storedLogin ?: ""
        name = authProvider.clientName ?: ""
    }

    override fun getPresenter(): AnalyticsManager = analyticsProvider

    override fun onEvent(event: Any) {
        view = event as AuthScreen
    }

    override fun onStart() {
        if (authProvider.hasStoredPhone()) {
            showProfile()
            return
        }
        showPhoneStep()
        // Agreements are asked for only where the settings use them; a failed load keeps the
        // plain form.
        if (authProvider.isAuthorizing) {
            disposables.add(
                authProvider.loadAgreements()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ list -> showAgreements(list as List<UserAgreement>) }, { logger.logHandledException(it as Throwable) })
            )
        }
    }

    override fun onStop() {
        timer?.dispose()
        disposables.clear()
    }

    override fun setupTopBar(topBar: TopBarView, backListener: Callback) {
        val title = if (authProvider.hasStoredPhone()) R.string.activity_auth_title_profile else R.string.auth_view_title
        view.setTopBar(topBar, title, true, backListener, null)
    }

    override fun setListener(listener: AuthView.AuthViewListener) {
        this.listener = listener
    }

    /** Back from the code step returns to the phone step; from the phone step the flow ends. */
    override fun clear() {
        steppedBack = codeStep && !authProvider.hasStoredPhone()
        if (steppedBack) showPhoneStep()
    }

    override fun isLoginValid(): Boolean = steppedBack

    override fun isPasswordValid(): Boolean = requestInFlight

    /** A picked image, as its uri text, becomes the profile picture. */
    override fun setPassword(password: String?) {
        if (password == null) return
        context.contentResolver.openInputStream(Uri.parse(password))?.use {
            photo = BitmapFactory.decodeStream(it)
            view.setProfileImage(photo)
        }
    }

    /** An SMS text handed back by the retriever: its digits fill the code field. */
    override fun setLogin(login: String?) {
        val digits = login?.filter { it.isDigit() }?.take(authProvider.attemptCount) ?: return
        if (codeStep && digits.isNotEmpty()) view.showInputDialog(digits, ::onCodeChanged)
    }

    override fun showLoading() {
        listener?.onRememberChanged(true)
    }

    override fun hideLoading() {
        listener?.onRememberChanged(false)
    }

    private fun showPhoneStep() {
        codeStep = false
        timer?.dispose()
        val mask = authProvider.formattedPhone ?: ""
        view.showMultiFieldDialog(
            name, if (authProvider.isNotSetUp) { value -> name = value } else null,
            phone, authProvider.getPhoneDisplay(mask), { value -> phone = value }, mask,
            null, null, ::requestCode, context.getString(R.string.auth_view_get_code_button),
            { checked -> agreementsChecked = checked }, null, null
        )
    }

    /** The client's name (where the service shows names) and e-mail to edit; the phone is shown only; the photo tap opens the picker. */
    private fun showProfile() {
        mail = clientInfoProvider.currentEmail ?: ""
        val mask = authProvider.formattedPhone ?: ""
        view.showBigDialog(
            { listener?.onRegisterClicked() }, null, false,
            name, if (authProvider.isNotSetUp) { value -> name = value } else null,
            phone, mask, authProvider.getPhoneDisplay(mask), { },
            mail, { value -> mail = value },
            null, null, { }, ::saveProfile, false, true
        )
    }

    /** The name and e-mail go to the server and the clients are loaded again; then the picked photo is kept and the form closes. */
    private fun saveProfile() {
        val update = (clientInfoProvider.updateClient(name, mail, null, null, null, null, null, true, false) as Single<Any>)
            .flatMap { updated -> (clientInfoProvider.fetchClients() as Single<Any>).map { updated } }
        run(update) {
            photo?.let { mediaContentProvider.saveBitmap(File(context.filesDir, "profile.jpg").path, it) }
            listener?.onBackPressed()
        }
    }

    /** No agreement list: the form shows the privacy policy with its checkbox, which the user ticks to go on. */
    private fun showAgreements(list: List<UserAgreement>) {
        agreementsChecked = list.isNotEmpty()
        view.showList(list, object : UserAgreementView.AgreementListener {
            override fun onAgreementClicked(agreement: UserAgreement) {
                agreement.url?.takeIf { it.isNotEmpty() }?.let { UrlOpener.openHttpUrl(context, it, logger) }
            }

            override fun onAgreementAccepted(agreement: UserAgreement, isAccepted: Boolean) {
                agreement.isAccepted = isAccepted
            }
        }, null)
    }

    private fun requestCode() {
        if (phone.isEmpty() || authProvider.getPhoneIndex(phone) != 0) {
            listener?.onItemSelected(R.string.auth_view_phone_invalid)
            return
        }
        if (!agreementsChecked || authProvider.hasPendingAgreements()) {
            listener?.onItemSelected(R.string.auth_view_agreements_required)
            return
        }
        run(authProvider.signInWithCredentials(name, phone, null, null, agreementIds())) { showCodeStep() }
    }

    private fun showCodeStep() {
        codeStep = true
        code = ""
        view.showTimerMessage(
            SpannableStringBuilder(context.getString(R.string.auth_view_code_sent_msg, phone)),
            authProvider.attemptCount, ::onCodeChanged, ::requestCode, { verifyCode() }, ::pasteCode
        )
        startResendTimer()
    }

    /** The repeat button waits for the cooldown that a sent code starts. */
    private fun startResendTimer() {
        timer?.dispose()
        timer = Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                val waiting = authProvider.isResendAvailable
                view.repeatButton?.isEnabled = !waiting
                view.setTimeToNextRequest(
                    if (waiting) SpannableStringBuilder(context.getString(R.string.auth_view_code_next_request_in, authProvider.codeHash))
                    else null
                )
                if (!waiting) timer?.dispose()
            }
    }

    private fun onCodeChanged(value: String) {
        code = value
        view.setRepeatEnabled(false)
        if (code.length == authProvider.attemptCount) verifyCode()
    }

    private fun pasteCode() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        setLogin(clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString())
    }

    private fun verifyCode() {
        if (code.isEmpty() || requestInFlight) return
        view.setCodeInputState(false)
        run(authProvider.registerUser(phone, name, code, null, null, null, null, agreementIds())) {
            // The token is stored: back handling now ends the flow and opens the next screen.
            listener?.onBackPressed()
        }
    }

    private fun agreementIds(): String? = authProvider.serializeAgreements(authProvider.agreements)

    /** Runs a request off the main thread with the loading cover shown; false or an error is shown. */
    private fun run(request: Single<*>, onSuccess: () -> Unit) {
        requestInFlight = true
        showLoading()
        disposables.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    requestInFlight = false
                    hideLoading()
                    if (codeStep) view.setCodeInputState(true)
                }
                .subscribe({ result ->
                    if (result == true) onSuccess() else listener?.onItemSelected(R.string.dialog_network_error_msg)
                }, ::showError)
        )
    }

    private fun showError(error: Throwable) {
        logger.logHandledException(error)
        when (error) {
            // A code sent earlier is still waiting: go on to the code step; the dialog counts down to the next request.
            is AuthCooldownHelper.UnusedAuthException -> {
                showCodeStep()
                OrderAbortedDialog3().apply { setMode(OrderAbortedDialog3.AuthMode.START_AUTH) }
                    .showOrQueue((context as DialogsActivity).supportFragmentManager, "TOO_FREQUENT_AUTH_DIALOG_TAG", context)
            }
            is AuthCooldownHelper.InvalidCodeException,
            is AuthCooldownHelper.CodeExpiredException -> view.setRepeatEnabled(true)
            is AuthCooldownHelper.PhoneBlockedException,
            is AuthCooldownHelper.AccountBlockedException,
            is AuthCooldownHelper.ClientBlockedException -> listener?.onItemSelected(R.string.auth_view_phone_blocked)
            else -> listener?.onItemSelected(R.string.dialog_network_error_msg)
        }
    }
}
