/*
 * Hosts the agreement screen in the activity_tariffs layout. onCreate finds the top bar, container
 * and root, injects the view and presenter through AgreementComponent, puts the view into the
 * container and gives it to the presenter before starting it. onResume reports the AGREEMENT
 * screen to the presenter's model each time the activity comes to the front, and onDestroy stops
 * the presenter. A configuration change reapplies the stored dark-mode choice, clears the pin icon
 * cache and recreates the activity.
 */
package com.zenrenix.obsavan.ui.agreement

import agreement.AgreementPresenterView
import agreement.AgreementView
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.AgreementComponent
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.AgreementModule
import obsavan.analytics.Screens

class AgreementActivity : BackPressActivity(), Callback {
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var screenRoot: ViewGroup

    @Inject
    lateinit var view: AgreementView

    @Inject
    lateinit var presenter: AgreementPresenterView

    /**
     * Callback hook: a call from the injected parts closes this screen.
     */
    override fun call() {
        finish()
    }

    override fun createPaymentCallback(): Nothing? = null

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        initViews()
        // Order matters: initViews and initDependencies must both run before the next lines,
        // because topBarView, view and presenter are lateinit and would throw
        // UninitializedPropertyAccessException.
        initDependencies()
        view.setupTopBar(topBarView, this)
        // The injected AgreementView is cast to View to be placed in the container, so an
        // implementation that is not a View throws ClassCastException here.
        setViewById(container.id, view as View)
        // The presenter gets its view before onStart, so it can already draw when it starts.
        presenter.onEvent(view)
        presenter.onStart()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        // Stopping here balances the onStart call made in onCreate, and it runs before the base
        // teardown.
        presenter.onStop()
        super.onDestroy()
    }

    fun initDependencies() {
        AgreementComponent.builder().setModule(AgreementModule(this)).build().injectMembers(this)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only the first, so coming back from another activity reports
        // the screen again with an empty Bundle.
        openNextScreen()
    }

    private fun openNextScreen() {
        presenter.model.setCurrentScreen(this, Screens.AGREEMENT, AgreementActivity::class.java, Bundle())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new night bit. An undefined bit matches neither branch and leaves the
        // mode unchanged. DARK and WHITE act only when the system already agrees, caching true or
        // false respectively.
        if (ApplicationProvider.getInstance().darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.DARK) {
            if ((newConfig.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            ) {
                ApplicationProvider.getInstance().setCachedValue(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.WHITE) {
            if ((newConfig.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
            ) {
                ApplicationProvider.getInstance().setCachedValue(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        applySystemBarsAppearance()
        PinIconFactory.clearCache()

        super.onConfigurationChanged(newConfig)
        // Recreate runs after super for every change that reaches this method, not only night-mode
        // changes, so the theme and layout are rebuilt.
        recreate()
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            if (context == null) return
            val intent = Intent(context, AgreementActivity::class.java)
            // With a null context no intent is built and nothing is started.
            context?.startActivity(intent)
        }
    }
}
