/*
 * Hosts the vehicle-sharing screen. It inflates a menu-based layout, injects a presenter and a
 * view through a component built around this activity, and places that view into the main content
 * container. The presenter drives the screen through the router and view interfaces implemented
 * here: loading state, button visibility and scale animations, messages, location checks and
 * navigation to other screens. A static finish listener stored by launch is fired when the screen
 * finishes or is destroyed and is then cleared. Configuration changes reapply the chosen night
 * mode, clear cached pin icons and recreate the activity.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import app.di.DralaRixModule
import app.di3.DralaRixComponent
import app.dialogs4.AttrErrorDialog
import app.dialogs4.OrderCostDialog2
import app.ui.base2.ImagePickerActivity
import imagepicker.VehicleSharingContrInterface
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerActivity
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.activities.base.LocationActivity
import com.zenrenix.obsavan.view.activities.base.MenuActivity
import javax.inject.Inject
import obsavan.analytics.Screens
import theme.DarkModeHelper
import map.markers.PinIconFactory

class DralaRixActivity : ImagePickerActivity(), VehicleSharingContrInterface,
        DralaRixContract.ContractRouter {
    /**
     * finishListener is static, so a second launch replaces the listener of an instance that is
     * still open. finishScreen and onDestroy both null it after calling it, so each stored
     * listener runs at most once.
     */
    companion object {
        private var finishListener: BaseActivity.OnCompleteListener2? = null

        fun setFinishListener(finishListener: BaseActivity.OnCompleteListener2?) {
            DralaRixActivity.finishListener = finishListener
        }

        /**
         * The listener is stored even when context is null. In that case no activity starts, and
         * the listener stays stored until it is replaced or a later instance finishes.
         */
        fun launch(context: Context?, finishListener: BaseActivity.OnCompleteListener2?) {
            setFinishListener(finishListener)
            if (context == null) return
            val intent = Intent(context, DralaRixActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * Exposed as a static method for Java callers; it only forwards to launch.
         */
        @JvmStatic
        fun startScreen(context: Context?, finishListener: BaseActivity.OnCompleteListener2?) {
            launch(context, finishListener)
        }
    }

    @Inject
    lateinit var presenter: DralaRixContract
    @Inject
    lateinit var view: DralaRixView

    /**
     * Duration in milliseconds of the show and hide scale animations in animateScale.
     */
    private var animationDuration = 170L

    private var mainContentContainer: ViewGroup? = null
    private var whiteFlap: View? = null
    private var loadProgress: ProgressBar? = null
    private var ordersButton: View? = null
    private var ordersCount: TextView? = null

    /**
     * True only between onResume and onPause; isMapVisible returns it.
     */
    private var resumed2 = false
    private var vibrator: Vibrator? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setActivityType(MenuActivity.ActivityType.SELECT_CREW_ACTIVITY)
        initMenu(R.layout.activity_bundle_simple_state)

        // Views are bound before injection and before setViewById. If mainContentContainer is not
        // found, the injected view is simply not placed.
        bindViews()

        // presenter and view are lateinit, so nothing may touch them before this call.
        injectDependencies()

        mainContentContainer?.let { setViewById(it.id, view as View) }

        // Router and view are handed over before loadData, so both are already set while data
        // loads.
        presenter.setRouter(this)
        presenter.setView(view)
        presenter.loadData()

        // Both buttons start visible only when the presenter enables the orders button; the logo
        // container follows the same flag.
        ordersButton?.visibility = if (presenter.isOrdersButtonEnabled()) View.VISIBLE else View.GONE
        companyLogoContainer?.visibility = if (!presenter.isOrdersButtonEnabled()) View.GONE else View.VISIBLE
        initOrdersButton()
        updateOrdersCount()
        // The screen starts in pan mode; setAdjustResize switches it to resize mode.
        setAdjustPan()

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The callback is enabled from the start, so system back always runs onBackAction instead
        // of the default finish.
        registerBackHandler()

        applySystemBarsAppearance()
        setPaddings(this, mainContentContainer, presenter.topBarView)
        applyPaddingsOnLayout(companyLogoContainer, ordersButton)
    }

    override fun onDestroy() {
        // The presenter is released first. The listener is then fired only if finishScreen has not
        // already fired and cleared it.
        presenter.release()
        finishListener?.onComplete()
        finishListener = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When an intent reaches this existing instance, data is reloaded; the new intent itself
        // is not read.
        presenter.loadData()
    }

    override fun onPause() {
        super.onPause()
        resumed2 = false
    }

    private fun navigateToSelf() {
        // Each resume reports this activity to the navigator as the current screen, with an empty
        // bundle.
        presenter.navigator().setCurrentScreen(this, Screens.VEHICLE_SHARING, DralaRixActivity::class.java, Bundle())
    }

    override fun onResume() {
        super.onResume()
        resumed2 = true
        navigateToSelf()
    }

    override fun onBackAction() {
        // The presenter may consume back itself; closeScreen runs only when interceptBack returns
        // false.
        if (!presenter.interceptBack()) {
            presenter.closeScreen()
        }
    }

    override fun call() {
        // Routes to the same logic as system back, so both paths behave the same.
        onBackAction()
    }

    override fun showMessage(messageRes: Int) {
        showViewMessageRes(contentLayout, messageRes, false)
    }

    override fun onForgotPasswordClicked() {
        super.onForgotPasswordClicked()
    }

    override fun showWrongAuth() {
        showWrongAuthDialog()
    }

    override fun setButtonsVisible(visible: Boolean) {
        companyLogoContainer?.visibility = if (visible) View.VISIBLE else View.GONE
        ordersButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only buttons that are currently VISIBLE are animated, so a GONE button stays GONE even when
     * visible is true. After the scale ends, visibility is set to match. Hiding scales to 0 and
     * then sets GONE.
     */
    override fun animateButtonsVisibility(visible: Boolean) {
        companyLogoContainer?.let {
            if (it.visibility == View.VISIBLE) {
                animateScale(it, visible) { applyFlapVisibility(visible) }
            }
        }
        ordersButton?.let {
            if (it.visibility == View.VISIBLE) {
                animateScale(it, visible) { applyOrdersButtonVisibility(visible) }
            }
        }
    }

    private fun applyFlapVisibility(visible: Boolean) {
        // The !! holds because this runs only as an end action scheduled inside the non-null let
        // block above.
        companyLogoContainer!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun applyOrdersButtonVisibility(visible: Boolean) {
        ordersButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun animateScale(view: View?, visible: Boolean, onEnd: Runnable?) {
        // With a null view there is no animation and onEnd never runs.
        if (view == null) return

        if (visible) {
            // animate() starts the property animation without an explicit start call; scale goes
            // to 1 or 0 over animationDuration.
            view.animate().scaleX(1f).scaleY(1f).setDuration(animationDuration).withEndAction(onEnd)
        } else {
            view.animate().scaleX(0f).scaleY(0f).setDuration(animationDuration).withEndAction(onEnd)
        }
    }

    override fun showBlackListDialog() {
        super.showBlackListDialog()
    }

    override fun setLoadingVisible(visible: Boolean) {
        // The white flap and the progress bar are always shown and hidden together.
        whiteFlap?.visibility = if (visible) View.VISIBLE else View.GONE
        loadProgress?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun isMapVisible(): Boolean {
        return resumed2
    }

    override fun isGpsEnabled(): Boolean {
        // Only the GPS provider is checked. Network-based location being on does not count.
        val transportation = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return transportation.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun requestLocation(consumer: LocationActivity.LocationConsumer) {
        requestSingleLocation(consumer, true)
    }

    override fun onGooglePayReady() {}

    override fun showClientNotRegisteredDialog() {
        super.showClientNotRegisteredDialog()
    }

    override fun isLocationPermissionPermanentlyDenied(): Boolean {
        // True when fine location is not granted and neither rationale should be shown. Android
        // reports that state both before the first request and after a permanent denial, so this
        // check does not tell the two apart.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    override fun showMapOptions(swipe: Boolean, dispatch: Boolean, pickup: Boolean, listener: OrderCostDialog2.OrderCostListener?) {
        super.showMapOptions(swipe, dispatch, pickup, listener)
    }

    override fun showOrdersCount(ordersCount: Int?) {
        // A null count is shown as 0.
        this.ordersCount?.let { updateCounterView(ordersCount ?: 0, it) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode, night mode follows the new configuration either way. In DARK mode only a
        // switch to night is acted on, caching true. In WHITE mode only a switch to day is acted
        // on, caching false. An undefined night state changes nothing.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    ApplicationProvider.getInstance().cachedValue = true
                    DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_NO -> {}
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {}
                Configuration.UI_MODE_NIGHT_NO -> {
                    ApplicationProvider.getInstance().cachedValue = false
                    DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            }
        }
        // Every branch ends by clearing cached pin icons and recreating the activity, so views and
        // pins are rebuilt for the new configuration.
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onImagesPicked(uris: List<Uri?>) {
        presenter.onImagesPicked(uris)
    }

    override fun onOpenMediaViewer(path: String?, hasConfirmImageFeature: Boolean, listener: OrdersHistoryActivity.FinishListener?) {
        // A null or empty path opens the image picker with the given listener. Any other path
        // opens the photo viewer on it.
        if (path == null || path.isEmpty()) {
            launchImagePicker(false, listener)
        } else {
            PhotoViewerActivity.start(this, null, path)
        }
    }

    override fun onRetry() {
        super.onRetry()
    }

    override fun setAdjustResize() {
        val window = window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun showAttrError(message: String?, firstFlag: Boolean, secondFlag: Boolean, listener: AttrErrorDialog.AttrErrorListener?) {
        throw NullPointerException()
    }

    override fun openMainScreen() {
        MainActivity.start(this)
    }

    override fun finishScreen() {
        // Fires and clears the static listener before finish, so onDestroy does not fire it a
        // second time.
        finishListener?.onComplete()
        finishListener = null
        finish()
    }

    override fun returnToMainScreen() {
        MainActivity.start(this)
    }

    fun setAdjustPan() {
        val window = window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    private fun initOrdersButton() {
        val ordersTitle = findViewById<TextView>(R.id.orders_title)
        // Caps the title width at screen width divided by 2.75. For example, a 1080 px screen
        // gives 392.7, which truncates to 392 px.
        ordersTitle.maxWidth = (ScreenUtils.getScreenWidth() / 2.75).toInt()
        ordersTitle.setText(R.string.orders_button_title)
        findViewById<View>(R.id.orders_clickable).setOnClickListener { view: View -> openCurrentOrders(view) }
    }

    private fun openCurrentOrders(view: View) {
        // This activity finishes right after starting the orders screen, which triggers onDestroy
        // and fires any stored finish listener.
        CurrentOrdersActivity.start(this, bundleType)
        finish()
    }

    private fun bindViews() {
        mainContentContainer = findViewById(R.id.main_content_container)
        contentLayout = findViewById(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        loadProgress = findViewById(R.id.load_progress)
        ordersButton = findViewById(R.id.orders_button)
        ordersCount = findViewById(R.id.orders_count)
    }

    private fun updateOrdersCount() {
        if (ordersCount != null) {
            // The initial badge sums both storages, so 2 regular and 1 sharing order show 3. Later
            // updates arrive through showOrdersCount.
            updateCounterView(countOrders(), ordersCount!!)
        }
    }

    private fun countOrders(): Int {
        return presenter.ordersStorage().getOrdersCount(true) + presenter.sharingOrdersStorage().getOrderCount()
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackAction()
                }
            }
        )
    }

    fun injectDependencies() {
        // Builds a component whose module wraps this activity, then fills the injected presenter
        // and view fields.
        DralaRixComponent.builder().setModule(DralaRixModule(this)).build().inject(this)
    }
}
