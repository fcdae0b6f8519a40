/*
 * Hosts the bundle history screen. onCreate inflates a container, injects the presenter and screen
 * view through BundlesHistoryComponent, attaches the view, and asks the presenter to show loading
 * and fetch the list. Back presses, whether from the system dispatcher or through call(), go to
 * handleBack. It uses the presenter's hasBundles and bundlesFilter to step from a detail back to
 * the list, to reload, or to close. A configuration change updates the night mode from
 * ApplicationProvider's setting and recreates the activity, and the connectivity receiver is
 * registered only between onResume and onPause.
 */
package com.zenrenix.obsavan.ui.renvino

import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BackPressActivity
import app.renvino.BundlesDisplayType
import app.renvino.BundlesHistoryView as BundlesHistoryScreenView
import com.bumptech.glide.Glide
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import app.di3.BundlesHistoryComponent
import map.markers.PinIconFactory
import app.di.BundlesHistoryModule
import theme.DarkModeHelper

class BundlesHistoryActivity: BackPressActivity(), BundlesHistoryView.BundlesHistoryListener {
    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context starts nothing.
            context?.let {
                val intent = Intent(context, BundlesHistoryActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    private fun registerBackCallback() {
        // Binding the callback to this activity's lifecycle removes it when the activity is
        // destroyed. Because it is created enabled, it intercepts every back press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })
    }

    /**
     * Three outcomes: with bundles in BUNDLE_DETAIL, the filter becomes BUNDLES_LIST, showError is
     * called and the activity stays open. With bundles in any other filter, the activity finishes.
     * With no bundles, updateBundles is called and the activity stays open.
     */
    private fun handleBack() {
        if (presenter.hasBundles()) {
            if (presenter.bundlesFilter == BundlesDisplayType.BUNDLE_DETAIL) {
                presenter.bundlesFilter = BundlesDisplayType.BUNDLES_LIST
                presenter.showError()
            } else {
                finish()
            }
        } else {
            presenter.updateBundles()
        }
    }

    private fun bindContainer() {
        container = findViewById(R.id.content_container)
    }

    private fun navigateToBundles() {
        presenter.presenter.setCurrentScreen(
            this,
            Screens.RENVINO,
            BundlesHistoryActivity::class.java,
            Bundle()
        )
    }

    fun injectDependencies() {
        // Fills the lateinit presenter and view fields; it must run before anything reads them.
        BundlesHistoryComponent.builder().setModule(BundlesHistoryModule(this)).build().injectMembers(this)
    }

    fun provideCallback(): Void? {
        return null
    }

    /**
     * Dismisses the payment dialog and finishes directly, without the checks that handleBack
     * makes.
     */
    override fun onBack() {
        super.dismissPaymentDialog()
        finish()
    }

    override fun call() {
        handleBack()
    }

    /**
     * In SYSTEM mode the new night bit maps to MODE_NIGHT_NO or MODE_NIGHT_YES. DARK and WHITE act only
     * when the system bit matches the chosen mode, and store cachedValue first.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK &&
            newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            ApplicationProvider.getInstance().cachedValue = true
            DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE &&
            newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            ApplicationProvider.getInstance().cachedValue = false
            DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Runs on every configuration change, not only theme changes: cached pin icons are dropped
        // and recreate() rebuilds the activity with the new configuration.
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    /**
     * Set by bindContainer, while presenter and view are set by injectDependencies.
     */
    lateinit var container: ViewGroup

    lateinit var presenter: BundlesHistoryView

    lateinit var view: BundlesHistoryScreenView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favorite_new)
        // Order matters here. container must exist before setViewById uses its id, and injection
        // must finish before presenter or view is touched, or the lateinit access throws.
        bindContainer()
        injectDependencies()

        setViewById(container.id, view as View)
        presenter.setListener(this)

        // The view is attached (onEvent) before showLoading and the list load so both have a
        // view to render into.
        presenter.run {
            onEvent(view)
            showLoading()
            refreshBundlesList()
        }
        registerBackCallback()
        applySystemBarsAppearance()
        applyPaddings(this, container)
    }

    override fun onDestroy() {
        // The presenter is stopped and its list state reset before super, and Glide's memory cache
        // is cleared alongside.
        presenter.onStop()
        Glide.get(this).clearMemory()
        presenter.listState.reset()
        super.onDestroy()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // On each resume, passes Screens.RENVINO, this class and an empty Bundle to the
        // presenter's setCurrentScreen.
        navigateToBundles()
        registerConnectivityReceiver()
    }
}
