/*
 * Presenter for a feedback screen that offers contact channels: phone, mail, site and several
 * messenger chats. On the first onSend it pulls the chat links from the taxi company repository
 * and adds the phone, mail and site values to them. It then gives the view those links and a click
 * handler that sends each channel to a messenger app, browser, dialer, mail client or a callback
 * request. The phone channel is disabled while a wait of up to 60 seconds, read from
 * VtmCityManager, runs, and a timer enables it again. onEvent must supply the view before onSend,
 * and onStop disposes pending timers and requests.
 */
package com.zenrenix.obsavan.ui.feedbacks

import app.analytics.AnalyticsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData
import com.zenrenix.obsavan.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.obsavan.utils.EmailUtils
import com.zenrenix.obsavan.utils.dialPhone
import com.zenrenix.obsavan.utils.openHttpUrl
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog
import company.cache.TaxiCompanyRepository
import config.AuthManager
import feedback.FeedbackType
import feedback.FeedbackView
import logging.ErrorLogger
import app.order.OrderFacade
import app.vtm.selection.VtmCityManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.abs
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * The constructor context is used both to start external activities and to resolve string
 * resources for messages.
 */
class FeedbackPresenter(private val context: Context) : FeedbacksView {
    /**
     * Holds the countdown timers and callback requests so onStop can cancel them; once disposed,
     * RxJava disposes any disposable added later at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Group 1 takes the first unbroken run of '+' and digits, because the lazy prefix stops at the
     * earliest match, e.g. "chat:+79001234567" gives "+79001234567", while "+7 900 123" gives only
     * "+7".
     */
    private val phoneRegex by lazy { "^(?:.*?)?([+\\d]+).*?".toRegex() }

    /**
     * All injected fields are filled by injectDependencies during init, so they can be read as
     * soon as the constructor returns.
     */
    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var orderProvider: OrderFacade

    /**
     * Assigned only in onEvent, so any path that touches the view before onEvent throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: FeedbackView

    private var listener: FeedbacksView.FeedbacksListener? = null

    override fun setListener(listener: FeedbacksView.FeedbacksListener?) {
        this.listener = listener
    }

    /**
     * Stays null until the first onSend, so every chat, site and max handler does nothing before
     * then; after that it is reused without reloading.
     */
    private var chatsLinks: ChatsLinks? = null

    init {
        injectDependencies()
    }

    /**
     * Returns the trimmed first capture group, or null when no run of digits or '+' is found or
     * the group is empty.
     */
    fun extractPhoneNumber(viberChat: String): String? {
        val matcher = phoneRegex.find(viberChat)
        if (matcher != null && matcher.groupValues.isNotEmpty()) {
            val result = matcher.groups[1]?.value
            if (!result.isNullOrEmpty()) {
                return result.trim()
            }
        }
        return null
    }

    private fun createWaitDialogListener(): PhoneCallBackWaitDialog.Listener {
        return PhoneCallBackWaitDialog.Listener { type -> onPhoneCallBackWaitResult(type) }
    }

    /**
     * Only a DISPATCHER result enables phone again early, and only while VTM time is not expiring;
     * otherwise the countdown timer enables it later.
     */
    private fun onPhoneCallBackWaitResult(type: PhoneCallBackWaitDialog.Type) {
        if (type == PhoneCallBackWaitDialog.Type.DISPATCHER && !VtmCityManager.getInstance().isVtmTimeExpiring()) {
            view.setChannelEnabled(FeedbackType.PHONE, true)
        }
    }

    /**
     * Converts elapsed seconds into seconds left of a 60-second wait, e.g. elapsed 45 gives 15,
     * while null or 60 and over gives null; a negative elapsed such as -5 gives 65, which both
     * callers reject.
     */
    private fun getRemainingSeconds(): Long? {
        val elapsedTime = VtmCityManager.getInstance().getVtmElapsedSeconds()
        return if (elapsedTime != null && elapsedTime < 60) {
            abs(60 - elapsedTime)
        } else null
    }


    /**
     * Disables phone and starts the timer only for 1 to 59 seconds left; any other result enables
     * phone immediately.
     */
    private fun updatePhoneCountdown() {
        val waitSeconds = getRemainingSeconds()
        if (waitSeconds != null && waitSeconds > 0 && waitSeconds < 60) {
            view.setChannelEnabled(FeedbackType.PHONE, false)
            scheduleCountdown()
        } else {
            view.setChannelEnabled(FeedbackType.PHONE, true)
        }
    }

    /**
     * Reads the remaining time again and accepts up to 60 inclusive. With no value, e.g. right
     * after onConnectSuccess when nothing has elapsed yet, it clears the key and enables phone at
     * once.
     */
    private fun scheduleCountdown() {
        val waitSeconds = getRemainingSeconds()
        if (waitSeconds != null && waitSeconds > 0 && waitSeconds <= 60) {
            // re-enable the phone channel once the wait is over
            val disposable = Completable.timer(waitSeconds, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    VtmCityManager.getInstance().clearVtmKey()
                    view.setChannelEnabled(FeedbackType.PHONE, true)
                }
            // Registering the timer lets onStop cancel it before it touches the view.
            disposables.add(disposable)
        } else {
            VtmCityManager.getInstance().clearVtmKey()
            view.setChannelEnabled(FeedbackType.PHONE, true)
        }
    }

    /**
     * Resolution order: the "STUB" marker when the callback mode is on, then the current client's
     * dispatcher phone if it is non-empty, then the company phone for the selected city, which may
     * itself be null.
     */
    fun getPhone(): String? {
        if (isStubEnabled()) {
            return "STUB"
        }
        var vtmPhone = clientInfoProvider.getCurrentClient()?.dispatcherPhone.orEmpty()
        if (vtmPhone.isNotEmpty()) {
            return vtmPhone
        }
        val vtm = vtmGroupProvider.getSelectedVtm()
        vtmPhone = taxiCompanyProvider.getCompanyPhone(vtm)
        return vtmPhone
    }

    /**
     * Marks the city's cache entry as CACHE_CHECKED before reading the cached company; returns
     * null when no city is selected or no company is cached.
     */
    fun getSiteUrl(): String? {
        vtmGroupProvider.getSelectedVtm()?.let { cityId ->
            taxiCompanyProvider.saveWithCacheType(CacheableData.CacheDataType.CACHE_CHECKED, cityId)
            val taxiCompany = taxiCompanyProvider.getCachedCompany(cityId)?.taxiCompany
            return taxiCompany?.url
        }
        return null
    }

    /**
     * Unchecked cast: passing anything other than a FeedbackView throws ClassCastException here.
     */
    override fun onEvent(view: Any?) {
        this.view = view as FeedbackView
    }

    override fun onStart() {}

    /**
     * True only when a phone is stored and the company repository reports the feature; this
     * switches phone clicks from dialing to a callback request.
     */
    fun isStubEnabled() = authProvider.hasStoredPhone() && TaxiCompanyRepository.getInstance().hasFeature()

    fun handlePhoneClick(){
        if (isStubEnabled()) {
            connectClientAndDispatcher()
        } else {
            dialPhoneNumber()
        }
    }

    /**
     * A blocked account closes the screen through the listener, leaving phone disabled. Any other
     * error shows a message, logs it and keeps phone disabled with no timer to enable it again.
     */
    private fun onConnectClientAndDispatcherFailure(it: Throwable) {
        if (it is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
        } else {
            view.showMessage(context.getString(R.string.call_request_send_error))

            loggingProvider.logError(it)
            view.setChannelEnabled(FeedbackType.PHONE, false)
        }
    }

    /**
     * Shows the wait dialog first, then starts the countdown that enables phone when the wait
     * ends.
     */
    private fun onConnectSuccess() {
        listener?.showPhoneWait(createWaitDialogListener())
        scheduleCountdown()
    }

    private fun connectClientAndDispatcher() {
        // Without a current client id nothing is requested and the phone channel keeps its state.
        val clientId = clientInfoProvider.getCurrentClient()?.id ?: return
        val disposable = taxiCompanyProvider.loadAsync(clientId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Disables phone as soon as the request is subscribed, on the calling thread, so
                // repeated taps cannot start a second request.
                view.setChannelEnabled(FeedbackType.PHONE, false)
            }
            .subscribe(
                {
                    onConnectSuccess()
                },
                ::onConnectClientAndDispatcherFailure
            )
        disposables.add(disposable)
    }

    /**
     * NONE is ignored; every other type maps to its own opener, and PHONE picks between callback
     * and dialing.
     */
    fun createChannelClickHandler(): (FeedbackType) -> Unit = { channel ->
        when (channel) {
            FeedbackType.SITE -> openSite()
            FeedbackType.PHONE -> handlePhoneClick()
            FeedbackType.MAIL -> sendMail()
            FeedbackType.WHATSAPP -> openWhatsAppChat()
            FeedbackType.VIBER -> openViberChat()
            FeedbackType.VK -> openVkChat()
            FeedbackType.TELEGRAM -> openTelegramChat()
            FeedbackType.OK -> openOkChat()
            FeedbackType.INSTAGRAM -> openInstagramChat()
            FeedbackType.FACEBOOK -> openFacebookChat()
            FeedbackType.MAX -> openMaxChat()
            FeedbackType.NONE -> {}
        }
    }

    /**
     * Tries the Facebook app first, wrapping the link in its facewebmodal scheme; if no activity
     * handles that, it retries with the raw link and no package so any handler such as a browser
     * can open it.
     */
    fun openFacebookChat() {
        val facebookUrl = chatsLinks?.facebookChat
        if (!facebookUrl.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.facebook.katana")
                intent.data = Uri.parse("fb://facewebmodal/f?href=$facebookUrl")
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.data = Uri.parse(facebookUrl)
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view.showMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    /**
     * Same two-step pattern as the other messengers: the app's package first, then the same link
     * with no package; any other failure shows the no-app message.
     */
    fun openInstagramChat() {
        val instagramChat = chatsLinks?.instagramChat
        if (!instagramChat.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.instagram.android")
                intent.data = Uri.parse(instagramChat)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view.showMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    fun openOkChat() {
        val okChat = chatsLinks?.okChat
        if (!okChat.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("ru.ok.android")
                intent.data = Uri.parse(okChat)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view.showMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    /**
     * Only null is filtered here, so an empty link is still passed to openHttpUrl along with the
     * logger.
     */
    fun openMaxChat() {
        chatsLinks?.max?.let {
            context.openHttpUrl(it, loggingProvider)
        }
    }

    fun openTelegramChat() {
        val telegramChat = chatsLinks?.telegramChat
        if (!telegramChat.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("org.telegram.messenger")
                intent.data = Uri.parse(telegramChat)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Clearing the package keeps the same data but lets the system choose any handler.
                intent.setPackage(null) // try to open in a web browser
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view.showMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    fun openVkChat() {
        val vkChat = chatsLinks?.vkChat
        if (!vkChat.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.vkontakte.android")
                intent.data = Uri.parse(vkChat)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null) // try to open in a web browser
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view.showMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    /**
     * http links open with a plain view intent. Anything else is treated as a phone number and
     * sent to Viber's WelcomeActivity as "tel:" plus the number, e.g. "tel:+79001234567". There is
     * no browser fallback: any failure shows the no-app message.
     */
    fun openViberChat() {
        val viberChat = chatsLinks?.viberChat
        if (!viberChat.isNullOrEmpty()) {
            try {
                if (viberChat.startsWith("http")) {
                    val uri = Uri.parse(viberChat)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                } else {
                    // With no number in the text, the click is silently ignored.
                    val number = extractPhoneNumber(viberChat) ?: return
                    val uri = Uri.parse("tel:$number")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity")
                    intent.data = uri
                    context.startActivity(intent)
                }
            } catch (t: Throwable) {
                view.showMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    /**
     * Null when no city is selected; otherwise the company email for that city, which may itself
     * be null.
     */
    fun getMail(): String? {
        vtmGroupProvider.getSelectedVtm()?.let { vtm ->
            return taxiCompanyProvider.getCompanyEmail(vtm)
        }
        return null
    }

    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    fun openWhatsAppChat() {
        val whatsAppChat = chatsLinks?.whatsAppChat
        if (!whatsAppChat.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.whatsapp")
                intent.data = Uri.parse(whatsAppChat)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null) // try to open in a web browser
                try {
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    view.showMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view.showMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    fun openSite() {
        chatsLinks?.site?.let {
            context.openHttpUrl(it, loggingProvider)
        }
    }

    /**
     * Reached only when the callback mode is off, so getPhone cannot return the "STUB" marker
     * here.
     */
    private fun dialPhoneNumber() {
        getPhone()?.let { context.dialPhone(it) }
    }

    /**
     * Reads the email from the repository again instead of chatsLinks, skips empty addresses and
     * fills the body from buildFeedbackText.
     */
    private fun sendMail() {
        val vtm = vtmGroupProvider.getSelectedVtm()
        vtm?.let { cityId ->
            taxiCompanyProvider.getCompanyEmail(cityId)?.let { email ->
                if (email.isNotEmpty()) {
                    EmailUtils.INSTANCE.sendEmail(context, email, null, buildFeedbackText()) {
                        // The error callback supplies a string resource id, which is resolved and
                        // shown as a message.
                        view.showMessage(context.getString(it))
                    }
                }
            }
        }
    }

    override fun onSend() {
        // Links load only once; later calls reuse them, so phone, mail and site are not refreshed.
        if (chatsLinks == null) {
            chatsLinks = taxiCompanyProvider.getChatsLinks()
            chatsLinks?.phone = getPhone()
            chatsLinks?.mail = getMail()
            chatsLinks?.site = getSiteUrl()
        }

        view.setupChannels(createChannelClickHandler(), chatsLinks)
        // Runs on every onSend so the phone channel's enabled state matches the wait time left.
        updatePhoneCountdown()
    }

    override fun onStop() {
        disposables.dispose()
    }

    /**
     * Returns an empty string when no phone is stored; otherwise a "---" separator line, then the
     * client name, the login and the formatted order line, each on its own line. The order line is
     * followed by a blank line, e.g. "\n---\nName\nlogin\n<order>\n\n".
     */
    fun buildFeedbackText(): String {
        val builder = StringBuilder()
        if (authProvider.hasStoredPhone()) {
            builder.append(System.lineSeparator()).append("---").append(System.lineSeparator())
            clientInfoProvider.getCurrentClient()?.let { clientInfo ->
                builder.append(clientInfo.name).append(System.lineSeparator())
            }
            authProvider.getStoredLogin()?.let { login ->
                builder.append(login).append(System.lineSeparator())
            }
            orderProvider.getCreatedOrder()?.let { order ->
                String.format(context.resources.getString(R.string.kind_order_payment), order.orderId)
                    .let { kindOrderPayment ->
                        builder.append(kindOrderPayment).append(System.lineSeparator()).append(System.lineSeparator())
                    }
            }
        }
        return builder.toString()
    }

    private fun injectDependencies() {
        // Fills every @Inject field from the application's component; called from init.
        ObsavanApplication.getInstance().injector.component.injectFeedbackPresenter(this)
    }

    companion object {
    }
}
