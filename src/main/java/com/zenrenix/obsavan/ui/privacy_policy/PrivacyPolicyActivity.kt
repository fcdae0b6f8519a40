/*
 * Hosts the privacy-policy screen: it inflates the layout, injects a PrivacyPolicyView and a
 * PrivacyPolicyPresenter, puts the view into the content container and passes the presenter the
 * agreement mode from the launch intent. The presenter drives the content and reports back through
 * PrivacyPolicyListener, either toggling the loading overlay or opening the main screen. Back
 * presses and the Callback's call both go through tryFinish, so the screen closes only while the
 * presenter reports isAccepted.
 */
package com.zenrenix.obsavan.ui.privacy_policy

import android.app.Activity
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
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.PrivacyPolicyComponent
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.PrivacyPolicyModule
import privacy.AgreementMode
import privacy.PrivacyPolicyView

class PrivacyPolicyActivity : BackPressActivity(), Callback, PrivacyPolicyPresenter.PrivacyPolicyListener {
    @Inject
    lateinit var view: PrivacyPolicyView

    @Inject
    lateinit var presenter: PrivacyPolicyPresenter

    private var topBar: TopBarView? = null
    private var contentContainer: ViewGroup? = null
    private var whiteFlap: View? = null
    private var progressBar: ProgressBar? = null

    /**
     * Maps the int extra written by start to a mode: 0 CURRENT, 1 UPDATED, 2 CURRENT_FROM_TM, 3
     * UPDATED_FROM_TM, any other value UNKNOWN. A missing intent or extras bundle gives CURRENT,
     * and so does a bundle without the key, because Bundle.getInt then returns 0.
     */
    val mode: AgreementMode
        get() {
            return       when (intent?.extras?.getInt("mode") ?: return AgreementMode.CURRENT) {
                0 ->
                    AgreementMode.CURRENT

                1 ->
                    AgreementMode.UPDATED

                2 ->
                    AgreementMode.CURRENT_FROM_TM

                3 ->
                    AgreementMode.UPDATED_FROM_TM

                else ->
                    AgreementMode.UNKNOWN
            }
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)
        bindViews()
        injectDependencies()
        contentContainer?.let { setViewById(it.id, view as View) }
        topBar?.let {
            // Order matters: mode must be set before showProgress and initTopBar branch on it, and
            // onEvent must attach the view before any call that uses the presenter's lateinit
            // view.
            presenter.mode = mode
            presenter.listener = this
            presenter.onEvent(view)
            presenter.initTopBar(it, this)
            presenter.showProgress()
            presenter.onViewReady()
        }

        registerBackCallback()

        applySystemBarsAppearance()
        applyPaddings(this, contentContainer, topBar)
    }

    override fun onDestroy() {
        // Disposes a pending agreement upload so its result no longer reaches a destroyed
        // activity.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, PrivacyPolicyActivity::class.java)
        registerConnectivityReceiver()
    }

    /**
     * Register callback for back navigation
     */
    private fun registerBackCallback() {
        // Takes every back press; tryFinish leaves the screen open in the two UPDATED modes, so
        // back does nothing there.
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    tryFinish()
                }
            })
    }

    override fun onCheckChanged(enabled: Boolean) {
        // Overlay and spinner share one flag: shown while agreements are sent, hidden when the
        // result arrives.
        whiteFlap?.visibility = if (enabled) View.VISIBLE else View.GONE
        progressBar?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // With SYSTEM the night mode follows the new system setting; with DARK or WHITE it only
        // reacts when the system reports the matching night state, caching that value. For
        // example, DARK with UI_MODE_NIGHT_NO changes nothing here.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()
        // The icon cache is cleared and the activity recreated so the screen is rebuilt under the
        // night mode chosen above.
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    private fun tryFinish() {
        if (presenter.isAccepted) {
            finish()
        }
    }

    fun injectDependencies() {
        // Builds a new component whose module is bound to this activity and fills both @Inject
        // fields; must run before onCreate uses view or presenter.
        PrivacyPolicyComponent.builder().setModule(PrivacyPolicyModule(this)).build().injectMembers(this)
    }

    override fun call() {
        tryFinish()
    }

    override fun onItemSelected(itemId: Int) {
        showViewMessageRes(contentLayout, itemId, false)
    }

    override fun createPaymentCallback(): Nothing? {
        return null
    }

    override fun openMainScreen() {
        // Finishing after starting MainActivity removes this screen from the back stack.
        MainActivity.start(this)
        finish()
    }

    private fun bindViews() {
        topBar = findViewById(R.id.standard_top_bar)
        contentContainer = findViewById(R.id.content_container)
        whiteFlap = findViewById(R.id.white_flap)
        progressBar = findViewById(R.id.load_progress)
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, mode: Int) {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            intent.putExtra("mode", mode)
            activity.startActivity(intent)
        }
    }
}
