/*
 * Shows the current orders or bundles using an injected presenter and view. start stores the
 * caller's simple class name and the filter's ordinal as extras. onCreate reads both, places the
 * view in the container, gives the filter to the presenter and registers a back handler. Back
 * presses and the Callback's call both go through navigateBack, which reopens the calling screen
 * when the presenter's state still has something to show there, and the main screen otherwise. The
 * connectivity receiver lives between onResume and onPause, and a configuration change syncs night
 * mode with the app's dark-mode setting before the activity is recreated.
 */
package com.zenrenix.obsavan.ui.current_orders

import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity
import com.zenrenix.obsavan.view.activities.FinishOrderActivity
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.SelectCrewActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.CurrentOrdersComponent
import app.currentorders.CurrentOrdersFilter
import app.currentorders.CurrentOrdersView
import app.di.CurrentOrdersModule
import javax.inject.Inject
import map.markers.PinIconFactory

class CurrentOrdersActivity : BackPressActivity(), Callback, CurrentOrdersContract.Listener {

    @Inject
    lateinit var presenter: CurrentOrdersPresenter

    @Inject
    lateinit var view: CurrentOrdersView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    private var className: String? = null

    /**
     * Back is allowed only when the base class allows it and the presenter's crew type list,
     * requested with true, is non-null and non-empty; a null list gives false.
     */
    override fun canGoBack(): Boolean = presenter.draraRexState
        .getCrewTypeList(true)?.let {
            super.canGoBack() && it.isNotEmpty()
        } ?: false

    /**
     * Turns the ordinal written by start back into a filter; a missing intent or extras, or any
     * ordinal other than ORDERS or BUNDLES, gives NONE.
     */
    val displayType: CurrentOrdersFilter
        get() {
            if (intent != null) {
                val dt = intent.extras?.getInt(DISPLAY_TYPE)
                if (dt == CurrentOrdersFilter.ORDERS.ordinal)
                    return CurrentOrdersFilter.ORDERS
                else if (dt == CurrentOrdersFilter.BUNDLES.ordinal)
                    return CurrentOrdersFilter.BUNDLES
            }
            return CurrentOrdersFilter.NONE
        }

    /**
     * Returns the simple class name that start stored, or null when there is no intent, no extras
     * or no such key.
     */
    fun getClassName(): String? {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                return extras.getString(CLASS_NAME)
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        bindViews()
        // Views are bound before injection, and injection runs before anything that touches
        // presenter or view, because those lateinit fields stay unset until inject runs.
        injectDependencies()
        // Read once here. onBundlesChanged clears it, so a later back press goes to the main screen.
        className = getClassName()
        view.setupTopBar(topBarView, this, presenter.screenTitle)
        setViewById(container.id, view as View)
        presenter.setListener(this)
        // The filter is set before the view is attached and set up, so the presenter already holds
        // the intent's filter when setupView runs.
        presenter.setCurrentFilter(displayType)
        presenter.attachView(view)
        presenter.setupView()
        presenter.onScreenShown()
        registerBackHandler()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    override fun onResume() {
        super.onResume()
        // On every resume this screen registers itself as the current screen with the presenter's
        // inner presenter, passing an empty Bundle.
        navigateToCurrentScreen()
        registerConnectivityReceiver()
    }

    override fun onPause() {
        // Unregistering before super.onPause pairs with the registration in onResume, so the
        // receiver is active only while this screen is in the foreground.
        unregisterConnectivityReceiver()
        super.onPause()
    }

    private fun registerBackHandler() {
        // The callback is tied to this activity's lifecycle and is enabled from the start, so
        // every back press runs navigateBack instead of the default behaviour.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigateBack()
                }
            }
        )
    }

    // Returns to the screen this activity was opened from, falling back to the main screen
    private fun navigateBack() {
        val name = className
        // A null or empty name, either because it was never passed or because onBundlesChanged
        // cleared it, opens the main screen and returns without finishing.
        if (TextUtils.isEmpty(name)) {
            MainActivity.start(this)
            return
        }
        // Each known caller is reopened through its IfAvailable helper, which falls back to
        // MainActivity itself. This activity then finishes. MainActivity, InitialActivity and any
        // unmatched name all open the main screen.
        when (name) {
            "BundlesStatusActivity" -> {
                openBundlesStatusIfAvailable()
                finish()
            }

            "DralaRixActivity" -> {
                openDralaRixIfAvailable()
                finish()
            }

            "BundleSimpleStateActivity" -> {
                openBundleStateIfAvailable()
                finish()
            }

            "SelectCrewActivity" -> {
                openCrewSelectionIfAvailable()
                finish()
            }

            "MainActivity", "InitialActivity" -> {
                MainActivity.start(this)
                finish()
            }

            else -> {
                MainActivity.start(this)
                finish()
            }
        }
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun injectDependencies() {
        CurrentOrdersComponent.builder().setModule(CurrentOrdersModule(this)).build().inject(this)
    }

    private fun navigateToCurrentScreen() {
        presenter.presenter.setCurrentScreen(
            this,
            Screens.CURRENT_ORDERS,
            CurrentOrdersActivity::class.java,
            Bundle()
        )
    }

    override fun openCurrentOrderScreen() {
        SelectCrewActivity.start(this, null)
    }

    override fun onClose() {
        hideKeyboard(container)
        finish()
    }

    override fun onBundlesChanged() {
        className = null
    }

    override fun onNoticeDismissed() {
        finish()
    }

    override fun openOrderScreen() {
        FinishOrderActivity.start(this)
    }

    override fun openSimpleBundleScreen() {
        BundleSimpleStateActivity.start(this, null)
    }

    override fun openBundleScreen() {
        BundlesStatusActivity.start(this)
    }

    override fun openOrderCreation() {
        MainActivity.start(this)
    }

    override fun handleLoadError(e: Throwable): Boolean {
        return super.onError(e)
    }

    /**
     * Online status is checked again before the payment dialog is dismissed and data is refreshed,
     * so an event that no longer matches the connection does nothing.
     */
    override fun onConnected() {
        if (isOnline()) {
            dismissPaymentDialog()
            presenter.refresh()
        }
    }

    override fun onDisconnected() {
        // Mirrors onConnected: the failure dialog appears only if the device is really offline.
        if (!isOnline()) {
            showPaymentFailureDialog()
        }
    }

    /**
     * Opens bundle status only when an order bundle exists, first marking the jalda-to selection
     * as true; without a bundle it opens the main screen.
     */
    fun openBundlesStatusIfAvailable() {
        if (presenter.ordersState.getOrderBundle() != null) {
            presenter.ordersState.setJaldaToSelected(true)
            BundlesStatusActivity.start(this)
        } else
            MainActivity.start(this)
    }

    fun openBundleStateIfAvailable() {
        if (presenter.ordersState.getCurrentOrder() != null) {
            presenter.ordersState.setJaldaToSelected(true)
            BundleSimpleStateActivity.start(this, null)
        } else
            MainActivity.start(this)
    }

    fun openCrewSelectionIfAvailable() {
        // Reads orderState, not ordersState. Crew selection reopens only for an order whose state
        // is non-null and not "finished". A finished order or a null order goes to the main
        // screen. Before starting, the jalda-to selection is set to false and crew selection is
        // marked as started.
        val order: CreatedOrder? = presenter.orderState.getCurrentOrder()
        if (order?.state != null && order.state != "finished") {
            presenter.ordersState.setJaldaToSelected(false)
            presenter.orderState.setCrewSelectionStarted(true)
            SelectCrewActivity.start(this, null)
        } else
            MainActivity.start(this)
    }

    fun openDralaRixIfAvailable() {
        // The check uses the sharing panel state's current order, while the selection flag is
        // cleared on ordersState.
        if (presenter.sharingPanelState.getCurrentOrder() != null) {
            presenter.ordersState.setJaldaToSelected(false)
            DralaRixActivity.startScreen(this, null)
        } else
            MainActivity.start(this)
    }

    override fun call() {
        navigateBack()
    }

    override fun showCombinedOrderDialog(idOrder: Long, isDistatchByCC: Boolean, isUrgent: Boolean) {
        throw null!!
    }

    override fun showUncombinedOrderDialog(idOrder: Long, isDistatchByCC: Boolean, isUrgent: Boolean) {
        throw null!!
    }

    /**
     * With SYSTEM, night mode follows the new configuration's night bits. With DARK, it changes
     * only when the configuration reports night, caching true. With WHITE, it changes only when
     * the configuration reports day, caching false. Every path then reapplies system bar
     * appearance, drops cached pin icons, calls super and recreates the activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val applicationProvider = ApplicationProvider.getInstance()
        if (applicationProvider.darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() === DarkMode.DARK) {
            val nightModeFlagNo = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (nightModeFlagNo == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() === DarkMode.WHITE) {
            val nightModeFlagYes = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (nightModeFlagYes == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onFinish() {
        finish()
    }

    override fun openSharingScreen() {
        DralaRixActivity.startScreen(this, null)
    }

    override fun onDestroy() {
        // The presenter is stopped before super.onDestroy, while the injected fields are still
        // set.
        presenter.onStop()
        super.onDestroy()
    }

    companion object {
        private const val DISPLAY_TYPE = "display_type"
        private const val CLASS_NAME = "class_name"

        @JvmStatic
        fun start(context: Context?, displayType: CurrentOrdersFilter) {
            if (context != null) {
                val intent = Intent(context, CurrentOrdersActivity::class.java)
                intent.putExtra(CLASS_NAME, context.javaClass.simpleName)
                intent.putExtra(DISPLAY_TYPE, displayType.ordinal)
                context.startActivity(intent)
            }
        }
    }

    override fun createPaymentCallback(): Nothing? = null

    /**
     * Reports false once the activity is finishing or destroyed.
     */
    override fun isActive(): Boolean = !isFinishing && !isDestroyed
}
