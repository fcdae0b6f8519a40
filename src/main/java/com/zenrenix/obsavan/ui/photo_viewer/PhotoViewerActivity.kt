/*
 * Shows one photo full screen. The static launcher stores a completion listener and puts the path
 * into the intent. onCreate then injects a presenter and a view callback, places the view in the
 * content container and hands the presenter the listener, view, path and top bar before onStart
 * begins loading. The presenter reports loading through onFullscreenChanged. Back presses and
 * call() both end in closeViewer, and any configuration change reapplies night mode and recreates
 * the activity.
 */
package com.zenrenix.obsavan.ui.photo_viewer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.PhotoViewerComponent
import map.markers.PinIconFactory
import app.di.PhotoViewerModule
import app.photo.PhotoViewerCallback
import obsavan.analytics.Screens

class PhotoViewerActivity : BackPressActivity(), Callback, PhotoViewerView.PhotoViewerListener {
    /**
     * Both are lateinit and set only by injectDependencies, so they must not be read before
     * onCreate has called it.
     */
    lateinit var presenter: PhotoViewerView
    lateinit var view: PhotoViewerCallback

    /**
     * These views are nullable and found in bindViews; if the top bar is missing, onCreate skips
     * all presenter setup and no photo loads.
     */
    private var topBar: TopBarView? = null
    private var container: ViewGroup? = null
    var flap: View? = null
    private var progressBar: ProgressBar? = null

    fun injectDependencies() {
        PhotoViewerComponent.builder()
            .photoViewerModule(PhotoViewerModule(this))
            .build()
            .inject(this)
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { closeViewer() }
        })
    }

    /**
     * Clearing the shared listener after onComplete stops a second close, or a later viewer, from
     * reporting the same completion again.
     */
    private fun closeViewer() {
        callback?.onComplete()
        callback = null
        finish()
    }

    private fun bindViews() {
        topBar = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        flap = findViewById(R.id.white_flap)
        progressBar = findViewById(R.id.load_progress)
    }

    private fun openNextScreen() {
        // Runs on every resume, so returning to the viewer reports the photo viewer screen again
        // through the analytics manager the presenter exposes.
        presenter.presenter.setCurrentScreen(this, Screens.PHOTO_VIEWER, PhotoViewerActivity::class.java, Bundle())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only SYSTEM follows both night and day. DARK reacts only when the system turns night and
        // caches true, and WHITE reacts only when it turns day and caches false. For example, with
        // DARK set and the system switching to day, nothing changes before recreate.
        when {
            ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM -> {
                when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES ->
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

                    Configuration.UI_MODE_NIGHT_NO ->
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }

            ApplicationProvider.getInstance().darkMode == DarkMode.DARK -> {
                val isNight = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                if (isNight) {
                    ApplicationProvider.getInstance().setCachedValue(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            ApplicationProvider.getInstance().darkMode == DarkMode.WHITE -> {
                val isNight = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
                if (isNight) {
                    ApplicationProvider.getInstance().setCachedValue(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)

        // Recreating runs onDestroy and onCreate again, so Glide's memory is cleared and the photo
        // is loaded anew.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)
        bindViews()
        injectDependencies()

        // The injected view callback is cast to View and placed in the container; the cast throws
        // at runtime if it is not a View.
        container?.let { setViewById(it.id, view as View) }

        topBar?.let {
            // Order matters here. onEvent stores the view before initTopBar uses it, and showPhoto
            // stores the path before initTopBar derives the file name and before onStart starts
            // the load.
            presenter.run {
                setListener(this@PhotoViewerActivity)
                onEvent(view)
                showPhoto(getPath())
                initTopBar(it, this@PhotoViewerActivity)
                onStart()
            }
        }
        registerBackHandler()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBar)
    }

    override fun call() { closeViewer() }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openNextScreen()
    }

    override fun onFullscreenChanged(fullscreen: Boolean) {
        // The presenter passes true just before a load starts and false when it finishes or fails,
        // so the flap and progress bar show only while loading.
        flap?.setVisibility(if (fullscreen) View.VISIBLE else View.GONE)
        progressBar?.setVisibility(if (fullscreen) View.VISIBLE else View.GONE)
    }

    /**
     * Returns null when the intent has no extras or no path entry, and the presenter then skips
     * loading.
     */
    fun getPath(): String? {
        val intent = intent
        return if (intent != null && intent.extras != null)
            intent.extras!!.getString(KEY_PATH)
        else null
    }

    companion object PhotoViewerLauncher {
        private const val KEY_PATH: String = "path"

        /**
         * Held statically, so it outlives this activity instance, and each start call replaces the
         * previous listener.
         */
        private var callback: BaseActivity.OnCompleteListener2? = null

        @JvmStatic
        fun start(context: Context?, callback: BaseActivity.OnCompleteListener2?, path: String?) {
            // The listener is stored before the context check, so it is kept even when nothing is
            // launched.
            this.callback = callback
            if (context == null) return
            val intent = Intent(context, PhotoViewerActivity::class.java)
            intent.putExtra(KEY_PATH, path)
            context?.startActivity(intent)
        }
    }
}
