/*
 * Hosts the balance detail view in an activity whose dependencies come from a component built in
 * onCreate. onCreate reads the launch type and client id from intent extras, which launch()
 * writes, hands them to the presenter, attaches the view and starts the presenter. Leaving through
 * call() opens MainActivity first when there is no client on a cashless or bonus launch. A
 * configuration change syncs the night mode with the stored preference and then recreates the
 * activity.
 */
package com.zenrenix.obsavan.ui.balance_detail

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.balancedetail.BalanceDetailView
import app.di.BalanceDetailModule
import app.di3.BalanceDetailComponent
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailContract.LaunchType
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import theme.DarkModeHelper
import map.markers.PinIconFactory
import obsavan.analytics.Screens

class BalanceDetailActivity
    : BackPressActivity(), Callback,
    BalanceDetailContract.AuthListener {

    // presenter and view are lateinit and are first read after injectDependencies, so reading them
    // earlier throws UninitializedPropertyAccessException.
    lateinit var presenter: BalanceDetailContract
    lateinit var view: BalanceDetailView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    // True only when the client id taken from the intent is not -1. leaveScreen reads it to decide
    // whether to open MainActivity.
    var hasClient = false

    // region - initialization -

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_info)

        initViews()
        // Runs after initViews and before any use of presenter or view, because setupTopBar and
        // applyPaddings need the views found in initViews.
        injectDependencies()
        view.setupTopBar(topBarView, this)
        setViewById(container.id, view as View)

        presenter.setLaunchType(launchType)
        presenter.setListener(this)
        presenter.setSelectedClientId(clientId)
        hasClient = presenter.getSelectedClientId() != -1
        presenter.onAttachView(view)
        presenter.onStart()

        // Logged once per creation, so every recreate after a configuration change logs it again.
        // onResume reports the current screen on each resume.
        trackOpen()
        applySystemBarsAppearance()

        applyPaddings(this, container, topBarView)
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun injectDependencies() {
        BalanceDetailComponent
            .builder()
            .balanceDetailModule(BalanceDetailModule(this))
            .build()
            .inject(this)
    }

    override fun createPaymentCallback(): Runnable? = null
    // endregion

    fun trackOpen() {
        presenter.analytics.logEvent("on_balance_detail_open", Bundle())
    }

    private fun openScreen() {
        presenter.analytics.setCurrentScreen(this, Screens.BALANCE_DETAIL, BalanceDetailActivity::class.java, Bundle())
    }

    override fun onResume() {
        super.onResume()
        openScreen()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    // Without a client, cashless and bonus screens return to the main screen
    private fun leaveScreen() {
        // For example, a BONUS launch with the default id -1 opens MainActivity and then finishes,
        // while a USUAL launch only finishes.
        if (!this.hasClient && (presenter.getLaunchType() == LaunchType.CASHLESS
                    || presenter.getLaunchType() == LaunchType.BONUS)
        ) {
            MainActivity.start(this)
        }

        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new night flag in both directions. DARK and WHITE act only when the
        // system flag matches them, and they record that choice in cachedValue.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES ->
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO ->
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            val isDarkModeOn =
                (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            if (isDarkModeOn) {
                ApplicationProvider.getInstance().cachedValue = true
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            val isDarkModeOff =
                (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
            if (isDarkModeOff) {
                ApplicationProvider.getInstance().cachedValue = false
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // Clears the cached pin icons and recreates the activity after super, so the screen is
        // built again through onCreate.
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        this.recreate()
    }

    // Dismisses the payment dialog and then finishes directly, without going through leaveScreen.
    override fun onAuthRequired() {
        super.dismissPaymentDialog()
        finish()
    }

    val launchType: LaunchType
        get() {
            intent?.extras?.let {
                // Codes 0, 1 and 2 map to USUAL, CASHLESS and BONUS. Any other code, or missing
                // extras, falls back to USUAL.
                when (it.getInt(LAUNCH_TYPE)) {
                    0 -> return  LaunchType.USUAL
                    1 -> return LaunchType.CASHLESS
                    2 -> return LaunchType.BONUS
                }
            }

            return  LaunchType.USUAL
        }

    val clientId: Int
        get() {
            intent?.extras?.let {
                // If extras exist but lack the client id key, getInt gives 0 rather than -1. The
                // value -1 is returned only when there are no extras.
                return it.getInt(CLIENT_ID)
            }

            return -1
        }

    override fun call() {
        leaveScreen()
    }

    companion object {
        private const val LAUNCH_TYPE = "launch_type"
        private const val CLIENT_ID = "client_id"

        @JvmStatic
        fun launch(
            context: Context?, launchType: Int = 0, clientId: Int = -1
        ) {
            // A null context returns without starting anything. Both extras are always written, so
            // a caller that omits clientId passes -1.
            if (context == null) return
            val intent = Intent(context, BalanceDetailActivity::class.java)
            intent.putExtra(LAUNCH_TYPE, launchType)
            intent.putExtra(CLIENT_ID, clientId)
            context?.startActivity(intent)
        }
    }
}
