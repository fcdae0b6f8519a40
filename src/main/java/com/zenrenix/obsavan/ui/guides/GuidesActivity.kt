/*
 * Hosts the guides screen and wires it to its presenter. onCreate inflates the layout, injects
 * presenter and view, places the view into the content container, then configures the presenter in
 * a fixed order: active flag, mode from the intent, open event, listener, view binding, refresh
 * and ready. The presenter reports back through onGuidesCompleted, which in AUTO mode opens
 * MainActivity before finishing. onResume tracks the screen and calls loadGuides, onStop marks the
 * presenter inactive, and onDestroy drops Glide's memory cache. Configuration changes re-apply
 * night mode from the stored dark-mode preference and recreate the activity.
 */
package com.zenrenix.obsavan.ui.guides

import androidx.appcompat.app.AppCompatDelegate
import theme.DarkModeHelper
import com.bumptech.glide.Glide
import com.zenrenix.obsavan.R

class GuidesActivity(): app.ui.base2.BackPressActivity(), app.ui.base2.Callback, com.zenrenix.obsavan.ui.guides.GuidesContract.Listener {
    @javax.inject.Inject
    lateinit var presenter: com.zenrenix.obsavan.ui.guides.GuidesContract

    @javax.inject.Inject
    lateinit var view: com.zenrenix.obsavan.ui.guides.GuidesView

    lateinit var container: android.view.ViewGroup

    var backExit: Boolean = false

    companion object {
        @kotlin.jvm.JvmStatic
        fun start(context: android.content.Context, startMode: Boolean, backExit: Boolean) {
            val intent = android.content.Intent(context, GuidesActivity::class.java)
            intent.putExtra("start_mode", startMode)
            intent.putExtra("back_exit", backExit)
            context.startActivity(intent)
        }
    }

    /**
     * Fills the injected presenter and view fields; it must run before onCreate first touches
     * either of them, which happens right after this call.
     */
    fun initDependencies() {
        app.di3.GuidesComponent.builder().setModule(app.di.GuidesModule(this)).build().injectMembers(this)
    }

    private fun initContainer() {
        this.container = findViewById(R.id.content_container)
    }

    /**
     * A missing intent, missing extras or absent key all give false, since Bundle.getBoolean
     * defaults to false; an intent built without "start_mode" therefore yields MANUAL mode.
     */
    fun isStartMode(intent: android.content.Intent?): Boolean = intent?.extras?.getBoolean("start_mode") ?: false

    fun isBackExit(): Boolean = this.intent?.extras?.getBoolean("back_exit") ?: false

    /**
     * Reached from the presenter's dismiss action and from its page-change callback on the last
     * page.
     */
    override fun onGuidesCompleted() {
        if (this.presenter.mode == com.zenrenix.obsavan.ui.guides.GuidesContract.Mode.AUTO) {
            com.zenrenix.obsavan.view.activities.MainActivity.start(this)
        }
        finish()
    }

    override fun call() {
        finish()
    }

    override fun createPaymentCallback(): Nothing? = null

    override fun provideFragmentManager(): androidx.fragment.app.FragmentManager = this.supportFragmentManager

    /**
     * With SYSTEM the night mode follows the new configuration either way; with DARK it reacts
     * only when the system switched to night, storing cachedValue true, and with WHITE only when
     * it switched to day, storing false. Any other combination, such as DARK with a day
     * configuration, changes nothing. In every case system bars are re-applied, cached pin icons
     * are cleared, and the activity is recreated so resources reload.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        if (com.zenrenix.obsavan.provider.application_provider.ApplicationProvider.getInstance().darkMode == com.zenrenix.obsavan.provider.application_provider.models.DarkMode.SYSTEM) {
            when (newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
                android.content.res.Configuration.UI_MODE_NIGHT_NO -> {
                    DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                android.content.res.Configuration.UI_MODE_NIGHT_YES -> {
                    DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        }
        else if (com.zenrenix.obsavan.provider.application_provider.ApplicationProvider.getInstance().darkMode == com.zenrenix.obsavan.provider.application_provider.models.DarkMode.DARK) {
            if ((newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                com.zenrenix.obsavan.provider.application_provider.ApplicationProvider.getInstance().cachedValue = true
                DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
        else if (com.zenrenix.obsavan.provider.application_provider.ApplicationProvider.getInstance().darkMode == com.zenrenix.obsavan.provider.application_provider.models.DarkMode.WHITE) {
            if ((newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_NO) {
                com.zenrenix.obsavan.provider.application_provider.ApplicationProvider.getInstance().cachedValue = false
                DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()
        map.markers.PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guides)
        initContainer()
        initDependencies()
        // The injected GuidesView must also be an android View, or this cast throws
        // ClassCastException.
        setViewById(container.id, this.view as android.view.View)
        this.presenter.setActive(true)
        // Mode must be set before logOpen, which chooses the auto or manual event from it.
        this.presenter.mode = if (isStartMode(intent)) com.zenrenix.obsavan.ui.guides.GuidesContract.Mode.AUTO else com.zenrenix.obsavan.ui.guides.GuidesContract.Mode.MANUAL
        this.presenter.logOpen()
        // The listener must be set before refreshView, which sets the adapter, dismiss button and
        // don't-show-again only when a listener is present.
        this.presenter.setListener(this)
        this.presenter.bindView(this.view)
        this.presenter.refreshView()
        this.presenter.onViewReady()
        this.backExit = isBackExit()
        applySystemBarsAppearance()
        applyPaddings(this, this.container)
    }

    override fun onDestroy() {
        Glide.get(this).clearMemory()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the media cache is cleared each time the screen returns to the
        // foreground.
        this.presenter.trackScreen(this, GuidesActivity::class.java)
        this.presenter.loadGuides()
    }

    override fun onStop() {
        // Marks the presenter inactive before the activity stops; onCreate is the only place here
        // that sets it back to true.
        this.presenter.setActive(false)
        super.onStop()
    }
}
