/*
 * Shows the settings screen and keeps the app's light or dark mode in step with the user's choice
 * and the system's night mode. In onCreate the layout is set, views are bound, dependencies are
 * injected, the injected items view is placed in the container, and a city group request starts.
 * That request ends in onTaskComplete, which disposes the handle and shows the city dialog. Back
 * presses and call() share one rule: if dark mode is enabled, state is refreshed and a pending
 * mode change is applied; otherwise the screen closes. onConfigurationChanged maps the system
 * night flag onto the selected DarkMode and then recreates the activity.
 */
package com.zenrenix.obsavan.ui.settings

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import app.vtm.selection.VtmCityManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ui.auth.AuthActivity
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.SettingsComponent
import app.di.SettingsModule
import map.markers.PinIconFactory
import javax.inject.Inject
import obsavan.analytics.Screens
import theme.DarkModeHelper
import io.reactivex.rxjava3.disposables.Disposable as SubscriptionHandle
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers as UiSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers as WorkSchedulers
class SettingsActivity : BackPressActivity(), SettingsView.SettingsListener, Callback {

    /**
     * Set in subscribeToData and disposed in both onTaskComplete and onDestroy, so the result
     * callback cannot reach a destroyed activity.
     */
    private var disposable: SubscriptionHandle? = null

    /**
     * Always returns null, and the Nothing? return type allows no other value.
     */
    override fun createPaymentCallback(): Nothing? {
        return null
    }

    /**
     * Injected in initDependencies. Its applicationProvider, settingsStorage, logger and presenter
     * members are used below, so it must not be read before injection.
     */
    @Inject
    lateinit var presenter: SettingsView

    @Inject
    lateinit var view: SettingsItemsView

    /**
     * Assigned in bindViews; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView
    lateinit var container : ViewGroup

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context is ignored silently, and no activity starts.
            if (context == null) return
            val intent = Intent(context, SettingsActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * Takes the activity as a parameter because it lives in the companion. Its only caller is
         * the success branch of subscribeToData.
         */
        private fun onTaskComplete(activity: SettingsActivity) {

            activity.disposable?.dispose()

            activity.presenter.showCityDialog()
        }
    }

    fun initDependencies() {
        // Fills the presenter and view fields. onCreate calls it before its first use of either
        // field.
        SettingsComponent.builder().setModule(SettingsModule(this)).build().inject(this)
    }

    override fun onItemSelected(position: Int) {
        showViewMessageRes(contentLayout, position, false)
    }

    override fun onClose() {
        super.dismissPaymentDialog()
        finish()
    }

    /** The session is no longer valid: the user signs in again. */
    override fun onAuthError() {
        AuthActivity.start(this)
    }
    private fun registerBackCallback() {
        // Tied to this activity's lifecycle and always enabled, so every system back press goes to
        // handleBack instead of the default finish.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBack(this@SettingsActivity)
                }
            }
        )
    }
    /**
     * Matches the first branch of handleBack. When dark mode is not enabled, it finishes at once
     * and skips the city change check.
     */
    override fun call() {
        if (presenter. isDarkModeEnabled ()) {
            presenter. refreshState ()
            // Если что-то менялось — применяем
            if (presenter. applicationProvider. isPending ()) {
                presenter. applicationProvider . setPending ( false )
                applyDarkMode ()
            }
        } else {
            finish ()
        }

    }
    private fun handleBack(activity: SettingsActivity) {

        // 1) Режим уже включён — вернуть настройки и закрываться не надо
        if (activity.presenter.isDarkModeEnabled()) {

            activity.presenter.refreshState()

            if (activity.presenter.applicationProvider.isPending()) {
                // The pending flag is cleared before the mode is applied, so a later back press
                // does not apply it again.
                activity.presenter.applicationProvider.setPending(false)
                applyDarkMode()
            }

            // The activity stays open in this branch.
            return
        }

        // 2) Если есть изменения — сбрасываем их
        if (activity.presenter.settingsStorage.isCityChangePending()) {

            // The flag is cleared first, so the next back press reaches the plain finish.
            activity.presenter.settingsStorage.setCityChangePending(false)

            activity.onForgotPasswordClicked()
        } else {
            // 3) Обычный выход
            activity.finish()
        }
    }

    private fun bindViews() {
        // findViewById only finds these views after setContentView, so onCreate calls this after
        // setting the layout.
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        contentLayout = findViewById(R.id.screen_root)
    }
    private fun navigate() {
        // Runs on every onResume and reports SETTINGS with an empty Bundle.
        presenter.presenter.setCurrentScreen(this, Screens.SETTINGS, SettingsActivity::class.java, Bundle())
    }

    /**
     * The group request runs on the io scheduler and its result is delivered on the main thread.
     * The handle is kept so onTaskComplete or onDestroy can dispose it.
     */
    fun subscribeToData() {
        disposable = VtmCityManager.getInstance()
            .requestVtmGroup(false)
            .subscribeOn(WorkSchedulers.io())
            .observeOn(UiSchedulers.mainThread())
            .subscribe(
                { onTaskComplete(this) },
                { error -> presenter.logger.logError(error) }
            )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        bindViews()
        // Must come before view.initTopBar, because view is a lateinit field set only by
        // injection.
        initDependencies()
        view.initTopBar(topBarView, this)
        // The injected items view is cast to View and shown in the container, found by its id.
        setViewById(container.id, view as View)
        subscribeToData()
        presenter.onEvent(view)
        presenter.setListener(this)
        presenter.showCodeReset()
        registerBackCallback()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        // Определяем, какой mode пользователь выбрал в настройках
        val selectedMode = ApplicationProvider.getInstance().darkMode

        if (selectedMode == DarkMode.SYSTEM) {
            // Пользователь выбрал SYSTEM → применяем системное состояние Android
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO ->
                    DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES ->
                    DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else {
            // DARK или WHITE → реагируем, только если система перешла в тот же режим
            if (selectedMode == DarkMode.DARK) {
                // When DARK is selected and the system switches to light, no mode is set here, but
                // the activity is still recreated below.
                if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    ApplicationProvider.getInstance().setCachedValue(true)
                    DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            } else if (selectedMode == DarkMode.WHITE) {
                if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                    ApplicationProvider.getInstance().setCachedValue(false)
                    DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }

        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        // Runs in every branch, so the screen is rebuilt after every configuration change that
        // reaches this method.
        recreate()
    }

    override fun onPause(){
        // Both presenter calls run before super.onPause.
        presenter.openLanguageSettings()
        presenter.onStop()
        super.onPause()
    }
    override fun onResume(){
        super.onResume()

        // Runs on every resume, not only on the first start.
        presenter.showCityDialog()
        presenter.onStart()
        navigate()
    }

    override fun onDestroy() {
        // Disposes the subscription if it has not finished yet.
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Dark is checked first, so it wins if both flags are true. The modes match the DARK and WHITE
     * branches of onConfigurationChanged. With neither flag set, the mode follows the system.
     */
    fun applyDarkMode() {
        if (ApplicationProvider.getInstance().isDarkMode()) {
            DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (ApplicationProvider.getInstance().isWhiteMode()) {
            DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            // SYSTEM → сбрасываем UI mode
            DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

}
