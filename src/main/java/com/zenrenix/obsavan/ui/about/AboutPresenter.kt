/*
 * Builds the About screen: a presenter that, once given its view, fills it with menu actions,
 * version text, app name, icon, a limited-mode message and an update-check handler. Its
 * collaborators are field-injected during construction, so every later call relies on that
 * injection having run. The host calls onEvent first to hand over the view, then showProgress to
 * populate it. Each menu entry is a lambda built here that later reads the company, selected group
 * and locale providers at tap time. onStart may start an agreements load whose subscription onStop
 * disposes.
 */
package com.zenrenix.obsavan.ui.about

import app.analytics.AnalyticsManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import api.client.ObsavanApiClient
import app.about.bindings.AboutView
import com.bumptech.glide.Glide
import company.cache.TaxiCompanyRepository
import config.AuthManager
import interactor.Interactor
import javax.inject.Inject
import language.LanguageManager
import logging.ErrorLogger
import app.map2.MapSettings
import app.media.MediaCache
import app.vtm.selection.VtmCityManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.ui.about.AboutView as AboutContract
import com.zenrenix.obsavan.ui.about.AboutView.AboutViewListener as AboutListener
import com.zenrenix.obsavan.ui.guides.GuidesActivity
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity
import com.zenrenix.obsavan.utils.EmailUtils
import com.zenrenix.obsavan.utils.UrlOpener
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import com.google.android.play.core.appupdate.AppUpdateInfo

class AboutPresenter(private val context: Context) : AboutContract {

    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var guidesProvider: MediaCache

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var connectivityProvider: Interactor

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var localeProvider: LanguageManager

    /**
     * Assigned only in onEvent; showProgress and the update callbacks throw if they run before it
     * is set.
     */
    private lateinit var view: AboutView
    /**
     * Created eagerly from the constructor context and reused by both the update check and the
     * update flow.
     */
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)
    private val disposables = CompositeDisposable()
    /**
     * Optional callback that the personal-data and open-URL actions use to report back; it may
     * stay null, and those calls are then skipped.
     */
    private var viewListener: AboutListener? = null

    /**
     * Takes the leading run of digits and dots, so a version name like "3.4.1-beta" yields
     * "3.4.1", while "beta" yields no match and an empty version text.
     */
    private val versionRegex by lazy { Regex("^[\\d.]+") }

    init {
        // Injection runs in the constructor so that the lateinit providers are filled before any
        // other method reads them.
        injectDependencies()
    }

    private fun injectDependencies() = ObsavanApplication.getInstance().injector.component.injectAboutPresenter(this)

    private fun isCompanyFlagEnabled() = taxiCompanyProvider.hasContacts()

    private fun isGuidesEnabled() = guidesProvider.hasValidItems()

    /**
     * True only for a non-null, non-empty tertiary contact, so an empty string gives false.
     */
    private fun hasCompanyPhone() = taxiCompanyProvider.tertiaryContact != null &&
        taxiCompanyProvider.tertiaryContact.isNullOrEmpty().not()

    /**
     * Looks up the email for the selected group, which is fetched twice; with no selected group
     * the result falls back to false.
     */
    private fun hasCompanyMail() = vtmGroupProvider.selectedVtm?.let{ vtmInfo ->
        taxiCompanyProvider.getCompanyEmail(vtmInfo) != null &&
            taxiCompanyProvider.getCompanyEmail(vtmInfo).isNullOrEmpty().not()
    }
        ?: false

    private fun isYandexMapProvider(): Boolean {
        return MapSettings.MapType.YANDEX == MapSettings.getInstance().mapType
    }

    private fun createAppIcon(): Bitmap {
        return BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
    }

    override fun onStart() {
        checkForUpdates()
    }

    private fun checkForUpdates() {
        // The agreements are loaded only while authorizing; success is ignored and errors are only
        // logged, and the subscription joins the composite so onStop can cancel it.
        if (authProvider.isAuthorizing) {
            val disposable: Disposable = authProvider.loadAgreements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { loggingProvider.logHandledException(it as Throwable) })
            disposables.add(disposable)
        }
    }


    override fun onStop() {
        Glide.get(context).clearMemory()
        // Dispose ends every subscription added in checkForUpdates.
        disposables.dispose()
    }

    override fun onEvent(event: Any) {
        // The cast throws if the event is not an AboutView, so callers must pass the view here.
        this.view = event as AboutView
    }

    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    /**
     * Opens the primary contact as a URL, and does nothing when it is null or empty.
     */
    private fun createCopyAction(): () -> Unit {
        return {
            val mail = taxiCompanyProvider.primaryContact
            if (!mail.isNullOrEmpty()) {
                UrlOpener.openHttpUrl(context, mail, loggingProvider)
            }
        }
    }

    private fun createGuidesAction(): () -> Unit {
        return {
            analyticsProvider.logRegistrationScreen()
            GuidesActivity.start(context, false, true)
        }
    }

    private fun createPrivacyPolicyAction(): () -> Unit {
        return action@{
            // Without an AppCompatActivity context the action returns without starting anything.
            val activity = context as? AppCompatActivity ?: return@action
            if (authProvider.isAuthorizing) {
                PrivacyPolicyActivity.start(activity, 2)
            } else {
                PrivacyPolicyActivity.start(activity, 0)
            }
        }
    }

    /**
     * The email composer opens only when a group is selected and its company email is non-empty,
     * but the analytics event is logged on every tap.
     */
    private fun createPersonalDataAction(): () -> Unit {
        return {
            vtmGroupProvider.selectedVtm?.let { vtmInfo ->
                taxiCompanyProvider.getCompanyEmail(vtmInfo).let {
                    if (!it.isNullOrEmpty()) {
                        EmailUtils.INSTANCE.sendEmail(context, it, null, null) {
                            viewListener?.onTabSelected(it)
                        }
                    }
                }
            }

            analyticsProvider.logEventWithBundle("on_personal_data_request", Bundle())
        }
    }

    private fun createOpenUrlAction(): () -> Unit {
        return {
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(buildMapsTermsUrl()))
                // Starts the viewer only if some activity resolves the intent; any thrown
                // exception is logged and reported to the listener with a string id.
                if (i.resolveActivity(context.packageManager) != null) {
                    context.startActivity(i)
                }
            } catch (e: Exception) {
                loggingProvider.logHandledException(e)
                viewListener?.onTabSelected(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
    }

    private fun buildMapsTermsUrl(): String {
        val language = localeProvider.getCurrentLocale().language
        // A null language falls back to "", so only an exact "ru" gets the Russian terms page and
        // all other locales get the English one.
        return if (language?: "" == "ru") {
            "https://yandex.ru/legal/maps_termsofuse/ru/"
        } else {
            "https://yandex.com/legal/maps_termsofuse/en/"
        }
    }

    private fun createUpdateCheckAction(): () -> Unit {
        return {
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
                    startUpdateFlow(appUpdateInfo)
                } else {
                    view.showDialog(context.getString(R.string.about_no_update_text),
                        context.getString(R.string.app_error_dialog_btn), null)
                }
            }
            appUpdateInfoTask.addOnFailureListener {
                view.showDialog(context.getString(R.string.about_no_update_text),
                    context.getString(R.string.app_error_dialog_btn), null)
            }
            // Logged right after the listeners are attached, before the asynchronous result
            // arrives.
            analyticsProvider.logEventWithBundle("on_check_app_update", Bundle())
        }
    }

    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        try {
            // Requires the context to be an AppCompatActivity; only SendIntentException is caught
            // and logged here.
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                1,
                context as AppCompatActivity,
                895
            )
        } catch (ex: IntentSender.SendIntentException) {
            loggingProvider.logHandledException(ex)
        }
    }

    private fun getVersionText(): String {
        var version: String = ""
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionName: String? = pInfo.versionName
        // From API 28 the long version code is used; older releases read the int field.
        val versionCodeNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode
        } else {
            pInfo.versionCode
        }
        // Version text stays empty when the name is null or starts with no digit or dot; otherwise
        // the regex match and the code are passed to the localized format.
        if (versionName != null) {
            val match = versionRegex.find(versionName)
            if (match != null) {
                val fmt = context.getText(R.string.about_view_version_fmt).toString()
                version = String.format(fmt, match.value, versionCodeNumber)
            }
        }
        return version
    }

    override fun showProgress() {
        // Each action is paired with the flag that follows it, and the secondary contact is passed
        // last.
        view.setMenuItems(
            createPrivacyPolicyAction(),
            hasCompanyPhone(),
            createPersonalDataAction(),
            hasCompanyMail(),
            createGuidesAction(),
            isGuidesEnabled(),
            createOpenUrlAction(),
            isYandexMapProvider(),
            createCopyAction(),
            isCompanyFlagEnabled(),
            taxiCompanyProvider.secondaryContact
        )
        view.setObsavanVersion(getVersionText())

        var limitedMode: String? = null

        // The message is shown only when the API client flag is set and the device is connected;
        // otherwise null is passed.
        if (ObsavanApiClient.getInstance().isFlagSet
            && connectivityProvider.isConnected) {
            limitedMode = context.getString(R.string.about_view_limit_mode_msg)

        }
        view.setLimitedMode(limitedMode)
        view.setAppName(context.getString(R.string.app_name))
        view.setIcon(createAppIcon())
        view.setUpdateHandler(createUpdateCheckAction())
    }

    override fun hideProgress() {
        // Logs only the screen-open event; this presenter hides no progress indicator.
        analyticsProvider.logEventWithBundle("on_about_open", Bundle())
    }

    override fun setListener(listener: AboutListener?) {
        viewListener = listener
    }
}
