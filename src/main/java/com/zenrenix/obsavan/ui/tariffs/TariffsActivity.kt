/*
 * Hosts the tariffs screen: onCreate binds the layout views, builds a Dagger component around this
 * activity to inject the presenter and the content view, hands that view to the presenter,
 * registers itself as listener and then asks for the tariffs. The presenter reports messages back
 * through onTariffSelected, which shows them over contentLayout. onResume reports the screen to
 * analytics each time the activity comes forward. Configuration changes reconcile night mode with
 * the stored dark-mode preference, refresh system bars, clear the pin icon cache and recreate the
 * activity.
 */
package com.zenrenix.obsavan.ui.tariffs

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.di.TariffsModule
import app.di3.DaggerTariffsComponent
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import theme.DarkModeHelper
import javax.inject.Inject
import map.markers.PinIconFactory
import obsavan.analytics.Screens
import tariffs.TariffsView
import com.zenrenix.obsavan.ui.tariffs.TariffsView as TariffsContract

class TariffsActivity : BackPressActivity(), Callback, TariffsContract.TariffsListener {

    @Inject
    lateinit var presenter: TariffsContract

    lateinit var container: ViewGroup

    @Inject
    lateinit var view: TariffsView

    lateinit var topBarView: TopBarView

    /**
     * Must run before initDependencies and the presenter calls, because setupTopBar, setViewById
     * and applyPaddings all read these lateinit fields.
     */
    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        contentLayout = findViewById(R.id.screen_root)
    }

    private fun navigateToTariffs() {
        // getPresenter returns the analytics manager, so this records the tariffs screen rather
        // than touching the tariffs presenter.
        presenter.getPresenter().setCurrentScreen(this, Screens.TARIFFS, TariffsActivity::class.java, Bundle())
    }

    fun initDependencies() {
        // TariffsModule receives this activity, and inject fills both @Inject fields; using either
        // before this call throws UninitializedPropertyAccessException.
        DaggerTariffsComponent.builder()
            .tariffsModule(TariffsModule(this))
            .build()
            .inject(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            // The mask keeps only the night bits of uiMode, so other uiMode flags do not affect
            // which branch runs.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {

                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                Configuration.UI_MODE_NIGHT_YES  -> {
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        }

        else if(ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK){
            // A DARK preference reacts only when the system turns night; for example, a switch to
            // day under DARK matches nothing and night mode is left unchanged.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    ApplicationProvider.getInstance().setCachedValue(true)
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        }
        else if(ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE){
            // A WHITE preference reacts only when the system turns day, caching false before
            // applying it.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                Configuration.UI_MODE_NIGHT_NO -> {
                    ApplicationProvider.getInstance().setCachedValue(false)
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }

        applySystemBarsAppearance()

        PinIconFactory.clearCache()

        super.onConfigurationChanged(newConfig)
        // Recreate the activity to apply dark mode changes
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        bindViews()
        initDependencies()

        view.setupTopBar(topBarView, this)

        setViewById(container.id, view as View)
        // onEvent stores the view in the presenter; showTariffs reads that lateinit view, so this
        // call must come first.
        presenter.onEvent(view)
        // Registered before showTariffs so that a message sent while loading reaches this activity
        // instead of being dropped by the presenter's null-safe call.
        presenter.setListener(this)
        presenter.onStart()
        presenter.showTariffs()

        applySystemBarsAppearance()

        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        navigateToTariffs()
    }

    /**
     * Declared as Nothing?, so this activity never supplies a payment callback.
     */
    override fun createPaymentCallback(): Nothing? = null

    /**
     * This activity is passed to view.setupTopBar at creation, and a call through this callback
     * closes the screen.
     */
    override fun call() {
        finish()
    }

    override fun onTariffSelected(messageResId: Int) {
        showViewMessageRes(contentLayout, messageResId, false)
    }

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // A null context returns without launching anything.
            if (context == null) return
            val intent = Intent(context, TariffsActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
