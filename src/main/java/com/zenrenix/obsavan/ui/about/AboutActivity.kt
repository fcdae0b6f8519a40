/*
 * Shows the about screen, opened through start, with an injected view and presenter. onCreate
 * inflates the layout, looks up the top bar, root and content container, injects, and only then
 * hands the views to the presenter, since those fields are lateinit. The presenter's onStart runs
 * in onCreate between showProgress and hideProgress and pairs with onStop in onDestroy, while
 * onResume reports the screen each time. A configuration change aligns night mode with the stored
 * DarkMode setting, then clears cached pin icons and recreates the activity.
 */
package com.zenrenix.obsavan.ui.about

import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.AboutComponent
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.AboutModule
import theme.DarkModeHelper
import app.about.bindings.AboutView

class AboutActivity : BackPressActivity(), Callback, com.zenrenix.obsavan.ui.about.AboutView.AboutViewListener {

    @Inject
    lateinit var view: AboutView
    @Inject
    lateinit var presenter: AboutPresenter
    private lateinit var topBarView: TopBarView
    private lateinit var container: ViewGroup

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context returns quietly; the intent carries no extras.
            if (context == null) return
            val startIntent = Intent(context, AboutActivity::class.java)

            context?.startActivity(startIntent)
        }
    }

    private fun initViews() {
        contentLayout = findViewById<ConstraintLayout>(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun openScreen() {
        presenter.presenter.setCurrentScreen(
            this,
            Screens.About,
            AboutActivity::class.java,
            Bundle()
        )
    }

    /**
     * contentLayout is set in initViews, so this relies on onCreate having run.
     */
    override fun onTabSelected(tabId: Int) {
        showViewMessageRes(contentLayout, tabId, false)
    }

    override fun call() {
        finish()
    }

    /**
     * This screen supplies no payment callback.
     */
    override fun createPaymentCallback() = null

    fun injectDependencies() {
        AboutComponent.builder().setModule(AboutModule(this)).build().injectMembers(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new night bit either way; DARK acts only when the new configuration
        // is night, and WHITE only when it is day. For example, with DARK and the device switching
        // to day, night mode stays as it is, yet the cache is still cleared and the activity
        // recreated.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true)
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false)
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // Runs for every setting, including when no branch above changed anything.
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        // Must come before the view and presenter calls below, which read topBarView, container
        // and contentLayout.
        initViews()
        injectDependencies()

        view.setTopBar(topBarView, this)

        setViewById(container.id, view as View)
        presenter.onEvent(view)

        presenter.showProgress()

        presenter.setListener(this)
        presenter.onStart()

        presenter.hideProgress()

        applySystemBarsAppearance()
        // Runs last, once the top bar and container have been looked up.
        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openScreen()
    }
}
