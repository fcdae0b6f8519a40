/*
 * Builds and drives the settings screen for a SettingsItemsView. showCityDialog binds every row to
 * an action or toggle handler, together with its current state, read from the injected client,
 * auth, push, order and application providers. Toggle handlers disable their row, send the change
 * through updateClient followed by fetchClients on an IO thread, and re-enable the row on the main
 * thread whether the save succeeds or fails. attachView, reached through onEvent, must run before
 * showCityDialog, refreshState or any handler, because view is lateinit. All save subscriptions
 * share one CompositeDisposable, which onStop clears.
 */
package com.zenrenix.obsavan.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import app.analytics.AnalyticsManager
import app.order.OrderFacade
import app.push2.PushMessageHandler
import app.vtm.selection.VtmCityManager

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import app.error.AuthException
import com.zenrenix.obsavan.provider.push_provider.internal.service.PushTokenStatusService
import com.zenrenix.obsavan.ui.pin_code.PinCodeActivity
import com.zenrenix.obsavan.ui.select_lang.SelectLangActivity
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.view.activities.SelectCityActivity

import html.HtmlFormatter
import clientinfo.ClientInfoManager
import company.cache.TaxiCompanyRepository
import config.AuthManager
import language.LanguageManager
import logging.ErrorLogger

import java.util.Locale
import javax.inject.Inject
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * The Context is used for permission checks, string lookups and starting activities and the push
 * token service.
 */
class SettingsPresenter(private val context: Context) : SettingsView {

    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var featureProvider: TaxiCompanyRepository

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var clientProvider: ClientInfoManager

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var orderProvider: OrderFacade

    /**
     * The JVM getter is renamed because the explicit getApplicationProvider() override would
     * otherwise clash with the property's generated getter of the same signature.
     */
    @Inject
    @get:JvmName("applicationProviderField")
    lateinit var applicationProvider: ApplicationProvider

    /**
     * Set by the day/night action and reset by refreshState; isDarkModeEnabled reports only this
     * flag.
     */
    private var ready = false
    private var callback: SettingsView.SettingsListener? = null

    /**
     * Holds every save subscription so onStop can cancel pending server calls together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Any access before attachView throws UninitializedPropertyAccessException.
     */
    private lateinit var view: SettingsItemsView

    init {
        // Injection runs during construction, so every lateinit provider is set before any other
        // member is used.
        injectDependencies()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectSettingsPresenter(this)
    }

    override fun setListener(listener: SettingsView.SettingsListener) {
        callback = listener
    }

    override fun getApplicationProvider(): ApplicationProvider {
        return applicationProvider
    }

    /**
     * The switch is on when the client has not disabled callbacks, so isDisableCallback false
     * gives true; no cached client, or a null flag, gives false.
     */
    fun getCallsNotifyState() = clientProvider.getCurrentClient()?.isDisableCallback?.not() ?: false

    /**
     * Both conditions must hold, so an empty email with isUseEmailInforming true still yields
     * false.
     */
    fun getMailNotifyState() = clientProvider.getCurrentClient()?.run {
        !email.isNullOrEmpty() && isUseEmailInforming
    } ?: false

    /**
     * True only when both fine and coarse location are granted; the with block simply returns that
     * boolean.
     */
    fun getLocationState() = with(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) { this }

    fun getPushNotifyState() = pushProvider.isSoundEnabled

    override fun onEvent(event: Any?) {
        // The event must be the SettingsItemsView; a null or any other type makes the cast throw.
        attachView(event as SettingsItemsView)
    }

    fun getSmsNotifyState() = clientProvider.getCurrentClient()?.isDisableSMS?.not() ?: false

    override fun getSettingsStorage() = vtmGroupProvider

    fun needShowAutoCity() = vtmGroupProvider.hasMultipleCities()

    private fun isPinCodeAllowed(): Boolean {
        // Needs both test mode and a stored phone; either one missing hides the pin row action.
        return applicationProvider.isTestMode && authProvider.hasStoredPhone()
    }

    fun getCallsNotifyHandler(): (Boolean) -> Unit {
        return { flag ->
            val login = authProvider.getStoredLogin()
            val email = clientProvider.getCurrentEmail()

            // The row is disabled while the save runs and re-enabled only from the save's
            // completion callback.
            view.setCallsNotifyItemState(false)
            val birthday = clientProvider.getCurrentClient()?.birthday
            val useMail = getMailNotifyState()
            // The new switch value is inverted into disableCallback, and null is passed for
            // disableCrewMode. The stored login must be non-null here, or !! throws.
            saveClientSettings(login!!, email, birthday, useMail, null, !flag) {
                view.setCallsNotifyItemState(true)
            }
        }
    }

    fun getChangeCityAction(): () -> Unit {
        return {
            sendOpenCitiesEvent()
            analyticsProvider.logLogout()
            SelectCityActivity.startForAutoDetect(context)
        }
    }

    fun getChangeLangAction(): () -> Unit {
        return {
            sendOpenLanguagesEvent()
            analyticsProvider.logSettingsScreen()
            SelectLangActivity.start(context)
        }
    }

    fun getOpenAppSettingsAction(): (Boolean) -> Unit {
        // The Boolean argument is ignored.
        return {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context.packageName, null)
                context.startActivity(intent)
                // The analytics event and the city cache clear run only if startActivity returned
                // without throwing.
                analyticsProvider.logEventWithBundle("on_nav_change", Bundle())
                vtmGroupProvider.clearCityCache()
            } catch (e: Exception) {
                loggingProvider.logError(e)
                // A failed launch shows the same dialog string that the save errors use.
                callback?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
    }

    fun getPushNotifyHandler(): (Boolean) -> Unit {
        // The push toggle changes only the local push setting; no server save is made.
        return { flag ->
            pushProvider.setNotifyEnabled(flag)
            analyticsProvider.logEventWithBundle("on_push_change", Bundle())
        }
    }

    fun getSmsNotifyHandler(): (Boolean) -> Unit {
        return { flag ->
            val login = authProvider.getStoredLogin()
            val email = clientProvider.getCurrentEmail()
            view.setSMSNotifyItemState(false)
            val birthday = clientProvider.getCurrentClient()?.birthday
            val useMail = getMailNotifyState()
            // Mirrors the calls handler, but the inverted flag goes into disableCrewMode and
            // disableCallback stays null.
            saveClientSettings(login!!, email, birthday, useMail, !flag, null) {
                view.setSMSNotifyItemState(true)
            }
        }
    }

    private fun getPinCodeAction(): () -> Unit {
        return {
            // Once the pin code screen finishes, the pin row is rebound with a fresh action, and
            // isPinCodeAllowed and the subtitle are read again.
            PinCodeActivity.start(context) {
                view.setCallsNotifyItemClick(getPinCodeAction(), isPinCodeAllowed())
                view.setChangeCodeResetTitle(R.string.settings_view_code_reset_title)
                view.setChangeCodeResetSubTitle(codeResetSubtitle)
            }
        }
    }

    fun getDayNightAction(): () -> Unit {
        return {
            val darkMode = applicationProvider.darkMode
            view.setDayNightMode(darkMode)
            view.setTitle(R.string.day_night_sittings_title)
            view.setColorModeListener(getDarkModeListener())

            // Marks the presenter ready, so isDarkModeEnabled returns true until refreshState
            // resets it.
            setReady(true)
        }
    }

    fun getMailNotifyHandler(): (Boolean) -> Unit {
        return { activated ->
            val login = authProvider.getStoredLogin()
            val name = authProvider.getClientName()
            val email = clientProvider.getCurrentEmail()
            // The save runs only with a non-empty login, name and email. Otherwise only the error
            // dialog is requested.
            if (login!!.isNotEmpty() && !name.isNullOrEmpty() && !email.isNullOrEmpty()) {
                view.setMailInfoItemState(false)
                val birthday = clientProvider.getCurrentClient()?.birthday
                saveClientSettings(login, email, birthday, activated, null, null) {
                    view.setMailInfoItemState(true)
                }
                // Logged right after the save is subscribed, before its result arrives, so the
                // event fires whichever way the save ends.
                analyticsProvider.logEventWithBundle("on_mail_change", Bundle())
            } else {
                callback?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
    }

    override fun onStart() {
        //nothing to do
    }

    private fun getDarkModeListener(): (DarkMode) -> Unit {
        return { mode ->
            applicationProvider.setPending(true)
            applicationProvider.setDarkMode(mode)
        }
    }

    private fun sendOpenCitiesEvent() {
        analyticsProvider.logEventWithBundle("on_menu_cities_list", Bundle())
    }

    private fun sendOpenLanguagesEvent() {
        analyticsProvider.logEventWithBundle("on_menu_languages_list", Bundle())
    }

    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    /**
     * updateClient and fetchClients are chained with flatMap, so the client list is refetched only
     * after the update succeeds. Both are cast to Single<Any> because only completion matters
     * here.
     */
    private fun saveClientSettings(name: String, email: String?, birthday: String?, useEmail: Boolean, disableCrewMode: Boolean?, disableCallback: Boolean?, callback: () -> Unit) {
        with ((clientProvider.updateClient(name, email, birthday, useEmail, null, disableCrewMode, disableCallback, true, true) as Single<Any>)
                .flatMap { clientProvider.fetchClients() as Single<Any> }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Rebinds the mail row from the refreshed client before the caller
                        // re-enables its own row.
                        refreshMailItems()
                        callback()
                    },
                    {
                        // Inside these lambdas the name callback means the parameter, so the
                        // presenter's listener has to be reached as this.callback.
                        if (it is AuthException) {
                            this.callback?.onAuthError()
                        }
                        handleSaveError(it)
                        // The row is re-enabled on failure as well, so it never stays disabled
                        // after an error.
                        callback()
                    }
                )
        ) {
            // Inside with, this is the Disposable returned by subscribe.
            disposables.add(this)
        }
    }

    private fun refreshMailItems(){
        // With no cached client the mail row is left as it is.
        clientProvider.getCurrentClient()?.run {
            view.setOnColorModeClick(getMailNotifyHandler(), getMailNotifyState(), isPinCodeInfoMissing(), isMailInfoEnabled())
        }
    }

    /**
     * Every row is rebound with its action, current state and availability flags, passed in the
     * order each view setter takes them.
     */
    override fun showCityDialog() {
        view.setOnSmsNotifyClick(getChangeCityAction(), needShowAutoCity())
        view.setChangeCityTitle(R.string.settings_view_change_city_title)
        view.setChangeCitySubtitle(getSelectedCityName())
        view.setOnCityClickListener(getChangeLangAction())
        view.setChangeLanguageTitle(R.string.settings_view_change_language_title)
        view.setChangeLanguageSubtitle(getLanguageName())

        view.setCallsNotifyItemClick(getPinCodeAction(), isPinCodeAllowed())
        view.setChangeCodeResetTitle(R.string.settings_view_code_reset_title)
        view.setChangeCodeResetSubTitle(codeResetSubtitle)

        // Computed once and shared by the push, SMS and calls rows.
        val hasClientInfo = hasClientInfo()
        view.setOnLanguageClickListener(getOpenAppSettingsAction(), getLocationState())
        view.setOnMailNotifyClick(getPushNotifyHandler(), getPushNotifyState(), hasClientInfo)
        view.setOnColorModeClick(getMailNotifyHandler(), getMailNotifyState(), isPinCodeInfoMissing(), isMailInfoEnabled())

        view.setOnTitleClick(getDayNightAction(), SystemUtils.isAndroidQOrLater())
        view.setChangeDayNightSubtitle(applicationProvider.darkMode)

        // The order provider's isSmsOn and isCrewDefaultOn values are passed alongside the client
        // state for these two rows.
        view.setOnDayNightClick(getSmsNotifyHandler(), getSmsNotifyState(), orderProvider.isSmsOn, hasClientInfo)
        view.setOnCodeResetClick(getCallsNotifyHandler(), getCallsNotifyState(), orderProvider.isCrewDefaultOn, hasClientInfo)
    }

    override fun showCodeReset() {
        analyticsProvider.logEventWithBundle("on_settings_open", Bundle())
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    private fun isPinCodeInfoMissing(): Boolean = authProvider.isPhoneConfirmed.not()

    private fun hasClientInfo(): Boolean = clientProvider.getCurrentClient() != null

    /**
     * True only when a client is cached and its email is non-null and non-empty; a null email
     * gives false.
     */
    private fun isMailInfoEnabled(): Boolean = if (hasClientInfo()) {
        clientProvider.getCurrentClient()?.let {
            it.email?.isNotEmpty() == true
        } ?: false
    } else {
        false
    }

    private fun getSelectedCityName(): String {
        return with (vtmGroupProvider.getSelectedCity()) {
            // Falls back to storedCityKey when no city is selected or its name is null or empty.
            if (this == null || this.name.isNullOrEmpty()) {
                vtmGroupProvider.storedCityKey
            } else {
                name ?: vtmGroupProvider.storedCityKey
            }
        }
    }

    override fun isDarkModeEnabled(): Boolean = ready

    // Native names for some languages; any other language uses the locale's display name
    fun getLanguageDisplayName(locale: Locale?): String? {
        // A null locale reaches the else branch and yields null.
        return when (locale?.language) {
            "tt" -> "\u0422\u0430\u0442\u0430\u0440\u0447\u0430"
            "tg" -> "\u0442\u043e\u04b7\u0438\u043a\u04e3"
            "me" -> "Crnogorski"
            "be" -> "\u0411\u0435\u043b\u0430\u0440\u0443\u0441\u043a\u0456"
            "ab" -> "\u0410\u04a7\u0441\u0443\u0430 \u0431\u044b\u0437\u0448\u04d9\u0430"
            else -> locale?.displayLanguage
        }
    }

    private fun getLanguageName(): String {
        var label = getLanguageDisplayName(localeProvider.getCurrentLocale())
        // Only the first character is upper-cased, with the default locale, so "english" becomes
        // "English". Null or empty labels become an empty string.
        if (label != null && label.isNotEmpty()) {
            label = label[0].let {
                // Char.uppercase returns a String, which is why the other branch converts the char
                // with toString.
                if (it.isLowerCase()) it.uppercase(Locale.getDefault()) else it.toString()
            } + label.substring(1)
        } else {
            label = ""
        }

        return label
    }

    override fun openLanguageSettings() {
        // Runs only for users with a stored phone. Because && short-circuits,
        // areNotificationsEnabled2 is checked only when sound is enabled.
        if (authProvider.hasStoredPhone()) {
            PushTokenStatusService.start(context, PushTokenStatusService.TokenStatus.UNKNOWN,
                    pushProvider.isSoundEnabled && pushProvider.areNotificationsEnabled2(context))
        }
    }

    override fun getLogger(): ErrorLogger {
        return loggingProvider
    }

    override fun onStop() {
        if (!disposables.isDisposed()) {
            // clear disposes the current subscriptions but leaves the container usable, so saves
            // made after a restart are still tracked; dispose would make later adds dispose at
            // once.
            disposables.clear()
        }
    }

    override fun refreshState() {
        view.refreshSettings()
        view.setTitle(R.string.nav_item_settings)
        view.initTopBar()
        view.setOnTitleClick(getDayNightAction(), SystemUtils.isAndroidQOrLater())
        view.setChangeDayNightSubtitle(applicationProvider.darkMode)
        // Resets readiness until the day/night action runs again.
        setReady(false)
    }

    fun getCallback() = callback
    private fun handleSaveError(it: Throwable?) {
        // A null throwable skips the log and the dialog, but the mail row is still rebound from
        // the cached client state.
        it?.run {
            loggingProvider.logError(this)
            callback?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }

        view.setOnColorModeClick(getMailNotifyHandler(), getMailNotifyState(), isPinCodeInfoMissing(), isMailInfoEnabled())
    }
    fun attachView(view: SettingsItemsView) {
        this.view = view
    }
    /**
     * Recomputed on every read. A non-empty serverUrl selects the HTML-formatted string; otherwise
     * the plain negative subtitle is returned.
     */
    private val codeResetSubtitle: String
        get() {
        val applicationProvider = applicationProvider
        val hasUrl = !applicationProvider.serverUrl.isNullOrEmpty()
        return if (hasUrl) {
            val market = context.getString(R.string.link_to_payment_option_promo_used_subtitle_no_value)
            HtmlFormatter.format(market)
        } else {
            context.getString(R.string.settings_view_code_reset_negative_subtitle)
        }
    }
}
