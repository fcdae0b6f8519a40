/*
 * Hosts the language selection screen: it builds the layout and injects a presenter and a language
 * list view through SelectLangComponent. It then places the list view in the content container and
 * hands both that view and itself to the presenter. The presenter calls back through
 * SelectLangListener: a language click leads to showLanguageChangeDialog, confirming it calls
 * presenter.showLanguages, and onLanguageSelected restarts the app. The setup calls in onCreate
 * depend on their written order, and onDestroy stops the presenter before the activity goes away.
 */
package com.zenrenix.obsavan.ui.select_lang

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di.SelectLangModule
import dialog.ObsavanBaseDialog
import map.markers.PinIconFactory
import androidx.appcompat.app.AppCompatDelegate
import app.di3.SelectLangComponent
import app.langselect.LanguageListView
import javax.inject.Inject

class SelectLangActivity: BackPressActivity(), Callback, SelectLangView.SelectLangListener {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SelectLangActivity::class.java))
        }
    }

    @Inject
    lateinit var presenter: SelectLangView

    @Inject
    lateinit var view: LanguageListView

    lateinit var container: ViewGroup

    lateinit var topBarView: TopBarView

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun onLanguageSelected() {
        restartApp()
    }

    /**
     * This activity is passed as the Callback to initTopBar in onCreate; invoking it just closes
     * this screen.
     */
    override fun call() {
        finish()
    }

    override fun showLanguageChangeDialog() {
        // The dialog cannot be cancelled by back or an outside touch. Only the first button goes
        // on to presenter.showLanguages; the cancel button passes no action.
        ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.data_loss_dialog_title)
                .setMessageRes(R.string.lang_change_dialog_text)
                .setButton0Res(R.string.activity_taxi_company_select_button) {
                    presenter.showLanguages()
                }
                .setButton3Res(R.string.app_cancel, null)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * Внедрение зависимостей в активити через DI
     */
    fun injectDependencies() {
        SelectLangComponent.builder().setModule(
            SelectLangModule(
                this)
        ).build().injectMembers(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode the app follows the new night bits: a masked value of UI_MODE_NIGHT_YES
        // sets MODE_NIGHT_YES, NO sets MODE_NIGHT_NO, and any other value changes nothing.
        if(ApplicationProvider.getInstance().getDarkMode() === DarkMode.SYSTEM){
            when(newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                Configuration.UI_MODE_NIGHT_YES ->{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_NO ->{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }else if(ApplicationProvider.getInstance().getDarkMode() === DarkMode.DARK){
            // DARK and WHITE act only when the new night bits agree with the chosen mode. They
            // cache true or false in ApplicationProvider before forcing that night mode.
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES){
                ApplicationProvider.getInstance().setCachedValue(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }else if(ApplicationProvider.getInstance().getDarkMode() === DarkMode.WHITE){
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO){
                ApplicationProvider.getInstance().setCachedValue(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        // Runs in every mode, even when no branch matched, so the screen is always rebuilt after a
        // configuration change.
        recreate()
    }

    override fun createPaymentCallback() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        initViews()

        // Внедрение зависимостей
        injectDependencies()

        // Помещаем View в контейнер
        setViewById(container.id, view as View)

        // Привязываем презентер к экрану
        presenter.onEvent(view)
        // onEvent must come before initTopBar and onStart, because with SelectLangPresenterImpl
        // both of them use the list view that onEvent stores.
        presenter.setListener(this)

        presenter.initTopBar(topBarView, this)

        presenter.onStart()
        applySystemBarsAppearance()

        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        // Stops the presenter before teardown so that its pending subscriptions end with the
        // screen.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the analytics screen is reported each time the user returns
        // here.
        presenter.openScreen(this, SelectLangActivity::class.java)
    }

}
