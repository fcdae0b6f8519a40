/*
 * Screen for adding addresses, built from a Dagger-injected presenter and a content view that are
 * placed into this activity's layout in onCreate. onCreate sets the order: find views, inject,
 * insert the injected view, register back handling, then wire the presenter only when a top bar
 * exists. The presenter calls back through the listener methods to show messages, toggle loading,
 * vibrate, request permissions or location, and leave. Theme changes are handled here by syncing
 * the night mode with the app setting and recreating the activity.
 */
package com.zenrenix.obsavan.ui.new_addresses

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.address.view.NewAddressesView
import app.di.NewAddressesModule
import app.di3.NewAddressesComponent
import app.ui.base2.BaseBackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.activities.base.LocationActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import io.reactivex.rxjava3.core.Observable
import com.tbruyelle.rxpermissions2.Permission
import map.markers.PinIconFactory
import androidx.appcompat.app.AppCompatDelegate
import javax.inject.Inject
import obsavan.analytics.Screens

class NewAddressesActivity: BaseBackPressActivity(), com.zenrenix.obsavan.ui.new_addresses.NewAddressesView.NewAddressesListener,
    Callback {

    @Inject
    lateinit var presenter: com.zenrenix.obsavan.ui.new_addresses.NewAddressesView

    @Inject
    lateinit var view: NewAddressesView
    private var topBar: TopBarView? = null
    private var contentContainer: ViewGroup? = null
    private var whiteFlap: View? = null
    private var loadProgress: ProgressBar? = null

    override fun onBack() {
        // The dialog is dismissed before finish so it is not left attached to a finishing
        // activity.
        super.dismissPaymentDialog()
        finish()
    }

    override fun onSearch(message: String) {
        showSnackbar(contentLayout, message, false)
    }

    override fun onSave() {
        // On API 31 and later the default vibrator comes from VibratorManager, and Class.cast
        // returns it typed as Vibrator. Older releases use the legacy vibrator service. Both
        // branches then play a 25 ms one-shot at the default amplitude.
        Vibrator::class.java.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                it.cast(vibratorManager.defaultVibrator)
            } else {
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
        }.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // With SYSTEM the app follows the new uiMode both ways. For example, a night uiMode sets
        // MODE_NIGHT_YES. DARK reacts only to the system turning night, and WHITE only to it
        // turning day. Each of these also records the choice in cachedValue. Every other
        // combination leaves the default night mode unchanged, but the activity is still recreated
        // below.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            val mode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (mode) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().cachedValue = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().cachedValue = false
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()
        // The pin icon cache is emptied before recreate, so icons built under the previous
        // configuration are not reused.
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onDestroy() {
        // The presenter is stopped and destroyed before the superclass tears the activity down,
        // mirroring the onStart call in onCreate.
        presenter.onStop()
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun getAddressPicker(): Observable<Permission> {
        return requestRequiredPermissions()
    }

    override fun onResume() {
        super.onResume()
        // The screen is reported on every resume, not only on first creation.
        navigateToAddresses()
    }

    override fun onItemClick(position: Int) {
        showViewMessageRes(contentLayout, position, false)
    }

    override fun setLoading(loading: Boolean) {
        // Safe calls make this a no-op for any view that is null, for example before initViews has
        // run.
        loadProgress?.visibility = if (loading) View.VISIBLE else View.GONE
        whiteFlap?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun call() {
        // This goes through the dispatcher instead of calling finish(), so callbacks registered
        // with it can handle the press.
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)

        initViews()
        // Injection has to come after initViews and before the presenter and view fields are used
        // just below.
        injectDependencies()
        contentContainer?.let {
            setViewById(it.id, view as View)
        }
        setupPermissionCallback()
        // If the layout has no standard_top_bar, the presenter is never given its listener or
        // started.
        topBar?.let { bar ->
            presenter.apply {
                setListener(this@NewAddressesActivity)
                onEvent(this@NewAddressesActivity.view)
                onStart()
                setupTopBar(bar, this@NewAddressesActivity)
            }
        }
        applySystemBarsAppearance()
        applyPaddings(
            this,
            contentContainer,
            topBar
        )
    }

    private fun setupPermissionCallback() {
        addBackPressCallback {
            presenter.hasAddresses()
        }
    }

    private fun initViews() {
        topBar = findViewById(R.id.standard_top_bar)
        contentContainer = findViewById(R.id.content_container)
        contentLayout = findViewById(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        loadProgress = findViewById(R.id.load_progress)
    }

    fun injectDependencies() {
        NewAddressesComponent.builder().setModule(NewAddressesModule(this)).build().injectMembers(this)
    }

    private fun navigateToAddresses() {
        presenter.presenter.setCurrentScreen(this, Screens.NEW_ADDRESSES, NewAddressesActivity::class.java, Bundle())
    }

    override fun onLocationSelected(consumer: LocationActivity.LocationConsumer) {
        super.requestSingleLocation(consumer, true)
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            // A null context does nothing. Non-activity contexts are used as given, with no
            // new-task flag added to the intent.
            if (context == null) return
            val intent = Intent(context, NewAddressesActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
