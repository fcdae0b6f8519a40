/*
 * Prepares the Android process for the app. attachBaseContext wraps the base context through
 * LanguageManager. onCreate stores this instance in the companion, applies the saved dark mode,
 * and restarts the process when the first-launch flag is set. Otherwise it initializes services,
 * the injector, logging, the map renderer and analytics, in that order. Every companion accessor
 * reads the same lateinit field, so calling one before onCreate assigns it throws
 * UninitializedPropertyAccessException.
 */
package com.zenrenix.obsavan

import app.analytics.AnalyticsManager
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import base.BaseApplication
import city.CityRepository
import com.google.android.gms.maps.MapsInitializer
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.view.view.map.maps.GoogleMapView
import injection.Injector
import language.LanguageManager
import logging.ErrorLogger
import app.map2.MapSettings
import app.preferences.AppPreferences
import startup.AppStarter
import theme.DarkModeHelper
import obsavan.analytics.AnalyticsTracker

class ObsavanApplication : BaseApplication() {
    /**
     * Assigned in onCreate only after initServices has run. Reading it earlier throws, because the
     * property is lateinit.
     */
    lateinit var injector: Injector

    companion object ApplicationHolder {
        /**
         * This is the one shared reference behind all accessors below. It stays unset until
         * onCreate runs.
         */
        private lateinit var application: ObsavanApplication

        @JvmStatic
        fun getApplication(): ObsavanApplication = application

        @JvmStatic
        fun instance(): Context = getApplication()

        @JvmStatic
        fun getInstance(): ObsavanApplication = application

        @JvmStatic
        fun getAppContext(): Context = application

        @JvmStatic
        fun requireApplication(): ObsavanApplication = application

        val context: Context
            get() = application
    }

    override fun attachBaseContext(base: Context) {
        // The base context is wrapped before super is called, so the resources the app gets
        // through this context come from LanguageManager's wrapper.
        super.attachBaseContext(
            LanguageManager.getInstance().wrapContext(base)
        )
    }

    fun initLibraries() {
        AppPreferences.resetKeepingSession()
    }

    fun initServices() {
        CityRepository.getInstance().isEnabled = true
        AnalyticsTracker.initialize()
    }

    fun initGoogleMapRenderer() {
        val mapType = MapSettings.getInstance().mapType
        // The renderer is requested only when isMapEnabled is false and the map type is one of the
        // five listed. For example, when isMapEnabled is true nothing is initialized, whatever the
        // type.
        if (!MapSettings.getInstance()
                .isMapEnabled && (mapType == MapSettings.MapType.GOOGLE || mapType == MapSettings.MapType.GOOGLE_SATELLITE || mapType == MapSettings.MapType.CUSTOM || mapType == MapSettings.MapType.DOUBLE_GIS || mapType == MapSettings.MapType.OSM)
        ) {
            // LATEST is only a request. The callback reports the renderer the Maps SDK actually
            // chose, which can be LEGACY.
            MapsInitializer.initialize(
                applicationContext,
                MapsInitializer.Renderer.LATEST
            ) { renderer: MapsInitializer.Renderer ->
                when (renderer) {
                    MapsInitializer.Renderer.LATEST -> ErrorLogger.getInstance().debug(
                        GoogleMapView::class.java,
                        "The latest version of the renderer is used"
                    )
                    MapsInitializer.Renderer.LEGACY -> ErrorLogger.getInstance().debug(
                        GoogleMapView::class.java,
                        "The legacy version of the renderer is used"
                    )
                }
            }
        }
    }

    fun initLogging() {
        ErrorLogger.getInstance().init()
    }

    // Restarts the application
    fun restartApp() {
        // When the package has no launch intent, nothing happens and the method returns normally,
        // so the caller continues in the same process.
        applicationContext.packageManager?.getLaunchIntentForPackage(packageName)?.also { intent ->
            startActivity(Intent.makeRestartActivityTask(intent.component))
            // The process ends right after the new task is started, so the launch activity comes
            // up in a fresh process.
            Runtime.getRuntime().exit(0)
        }
    }

    fun applySavedDarkMode() {
        // Before Android Q the saved setting is ignored and day mode is forced.
        if (!SystemUtils.isAndroidQOrLater()) {
            // Use the day mode
            DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            // When no mode is saved, the current night mode is left as it is.
            ApplicationProvider.getInstance().darkMode?.also {
                applyDarkMode(it) // Apply saved theme
            }
        }
    }

    fun applyDarkMode(darkMode: DarkMode?) {
        // A null darkMode changes nothing, so the current night mode stays unchanged.
        darkMode.also {
            when (it) {
                DarkMode.DARK -> DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
                DarkMode.WHITE -> DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
                DarkMode.SYSTEM -> DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                null -> {}
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppStarter.attach(this)
        // This is set before applySavedDarkMode, so the companion accessors already return this
        // instance during the steps that follow.
        application = this
        applySavedDarkMode()

        // On first launch, the first-launch flag is cleared and the process is restarted; when a
        // launch intent exists, exit(0) means the steps below do not run in this process.
        if (ApplicationProvider.getInstance().isFirstLaunch) {
            ApplicationProvider.getInstance().setDebugFlag(false)
            restartApp()
        }
        application = this
        initServices()
        injector = Injector(this)
        initLogging()
        // This runs after initLogging, so ErrorLogger has been initialized before the renderer
        // callback logs through it.
        initGoogleMapRenderer()
        AnalyticsManager.getInstance().initializeSdks()
    }
}
