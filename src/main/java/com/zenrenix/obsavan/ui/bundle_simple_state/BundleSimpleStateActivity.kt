/*
 * Runs a menu-based screen whose content view and presenter come from a Dagger component. onCreate
 * injects them, links the presenter to this activity as its listener and attaches the content
 * view. The presenter then calls back here to toggle progress, map controls, dialogs and
 * navigation. If canGoBack fails in onCreate, the activity shows an unavailable dialog and returns
 * before injection. That is why several callbacks check that the presenter is initialized. The
 * isResumed flag, kept by onResume and onPause, decides whether data updates trigger a refresh.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BaseMenuActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.activities.base.LocationActivity
import com.zenrenix.obsavan.view.activities.base.MenuActivity
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog
import app.di3.BundleSimpleStateComponent
import app.dialogs4.AttrErrorDialog
import app.dialogs4.BlackListDialog
import app.dialogs4.OrderCostDialog2 as OrderCostDialog
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.BundleSimpleStateModule
import theme.DarkModeHelper
import app.order.OrderFacade
import app.dialogs.OrderDialogs
import jaldato.JaldaToRepository

class BundleSimpleStateActivity : BaseMenuActivity(), Callback, BundleSimpleStateView.BundleSimpleStateViewListener {

    @Inject
    lateinit var presenter: BundleSimpleStateView

    @Inject
    lateinit var view: BundleSimpleStateContentView
    private var contentContainer: ViewGroup? = null
    private var whiteFlap: View? = null
    private var progressBar: ProgressBar? = null
    private var ordersButton: View? = null
    private var ordersCountView: TextView? = null
    /**
     * Length in milliseconds of the scale animations used by animateScale.
     */
    private var animationDuration: Long = 170L
    /**
     * Set true in onResume and false in onPause. onDataUpdated reads it through isScreenResumed.
     */
    private var isResumed: Boolean = false
    private var vibrator: Vibrator? = null

    private fun initBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })
    }

    override fun onGooglePayReady() {
        // no-op
    }

    override fun showMessageDialog(message: String?, icon: Boolean, simple: Boolean, listener: AttrErrorDialog.AttrErrorListener?) {
        super.showMessageDialog(message, icon, simple, listener)
    }

    override fun showMapOptions(isVisible: Boolean, visibleDebugInfo: Boolean, guidanceVisible: Boolean, listener: OrderCostDialog.OrderCostListener?) {
        super.showMapOptions(isVisible, visibleDebugInfo, guidanceVisible, listener)
    }

    override fun showCallBackWaitDialog(type: PhoneCallBackWaitDialog.Type?, listener: PhoneCallBackWaitDialog.Listener?) {
        super.showPhoneCallBackWaitDialog(type, listener)
    }

    override fun onForgotPasswordClicked() = super.onForgotPasswordClicked()

    override fun onConfirmClicked() {
        showWrongAuthDialog()
    }

    override fun getOrderId(): Long? = super.getCountdownSecondsWithFallback()

    override fun onRetry() {
        super.onRetry()
    }

    /**
     * A null count shows as 0. Nothing happens if the counter view was never bound.
     */
    override fun setOrdersCount(count: Int?) {
        ordersCountView?.let { updateCounterView(count ?: 0, it) }
    }

    override fun isScreenResumed(): Boolean = this.isResumed

    override fun createPaymentCallback(): Nothing? = null

    /**
     * Adds two separate sources, so 2 current orders and 1 bundle order show as 3.
     */
    private fun getOrdersCounter(): Int =
        OrderFacade.getInstance().countOrders(true) + JaldaToRepository.getInstance().getBundleOrdersCount()

    fun initPresenter() {
        BundleSimpleStateComponent.builder()
            .module(BundleSimpleStateModule(this))
            .build()
            .inject(this)
    }

    private fun initViews() {
        contentContainer = findViewById(R.id.main_content_container)
        contentLayout = findViewById(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        progressBar = findViewById(R.id.load_progress)
        ordersButton = findViewById(R.id.orders_button)
        ordersCountView = findViewById(R.id.orders_count)
    }

    override fun showError(message: String) {
        showSnackbar(contentLayout, message, false)
    }

    override fun setCrewSelectEnabled(enabled: Boolean) {
        // Only views that are already visible animate. When scaling down, the end action sets GONE
        // once the scale reaches 0.
        companyLogoContainer?.let { flap ->
            if (flap.visibility == View.VISIBLE) {
                flap.animateScale(enabled) { applyFlapVisibility(this@BundleSimpleStateActivity, enabled) }
            }
        }

        ordersButton?.let { button ->
            if (button.visibility == View.VISIBLE) {
                button.animateScale(enabled) {
                    applyOrdersButtonVisibility(this@BundleSimpleStateActivity, enabled)
                }
            }
        }
    }

    override fun showErrorMessage(messageRes: Int) {
        showViewMessageRes(this.contentLayout, messageRes, false)
    }

    override fun showAddressPicker() {
        releaseLocationResources()
    }

    override fun requestMapReady() {
        onMapReady()
    }

    /**
     * Skips the refresh while paused. Nothing here repeats it on the next resume.
     */
    override fun onDataUpdated() {
        if (isScreenResumed()) {
            presenter.refresh()
        }
    }

    override fun handleBackPress() {
        if (!presenter.isInteractionEnabled) {
            presenter.showLoading()
            presenter.hideLoading()
            finish()
        }
    }

    override fun call() {
        handleBackPress()
    }

    /**
     * The white flap and the progress bar always change visibility together.
     */
    override fun setProgressVisible(visible: Boolean) {
        whiteFlap?.visibility = if (visible) View.VISIBLE else View.GONE
        progressBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setMapVisible(visible: Boolean) {
        companyLogoContainer?.visibility = if (visible) View.VISIBLE else View.GONE
        ordersButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setLocationListener(listener: LocationActivity.LocationConsumer?) {
        requestSingleLocation(listener, true)
    }

    /**
     * A one-shot pulse of 300 ms at amplitude 10 out of 255. It is skipped on devices without a
     * vibrator.
     */
    override fun onGpsStateChanged() {
        vibrator?.takeIf { vibrator?.hasVibrator() == true }?.also {
            val effect = VibrationEffect.createOneShot(300, 10)
            vibrator?.vibrate(effect)
        }
    }

    override fun setOrderState(listener: BlackListDialog.Listener) {
        showBlackListDialog()
    }

    override fun onNextStep() {
        MainActivity.start(this)
    }

    override fun onCompleted() {
        if (::presenter.isInitialized) presenter.showLoading()
        MainActivity.start(this@BundleSimpleStateActivity)
    }

    override fun closeWithResult() {
        finishListener?.onComplete()
        finishListener = null
        presenter.showLoading()
        finish()
    }

    /**
     * The saved app mode decides how the new system night flag is used. DARK reacts only when the
     * system turns night on. WHITE reacts only when it turns night off. SYSTEM follows the flag
     * both ways.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val currentMode = ApplicationProvider.getInstance().darkMode
        if (currentMode == DarkMode.DARK) {
            val isNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (isNightMode == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true)
                DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (currentMode == DarkMode.WHITE) {
            val isNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (isNightMode == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false)
                DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (currentMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
        // Map pin icons are cleared from the cache so they are rebuilt for the new theme, and then
        // the activity is recreated.
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning early skips injection, so presenter stays uninitialized for the rest of this
        // instance's life.
        if (!canGoBack()) {
            OrderDialogs.showJaldaToUnavailable(this) {
                onCompleted()
                finish()
            }
            return
        }

        activityType = MenuActivity.ActivityType.SELECT_CREW_ACTIVITY

        initMenu(R.layout.activity_bundle_simple_state)
        initViews()
        initPresenter()

        // Puts the injected content view into the container before the presenter attaches to it
        // and loads data.
        contentContainer?.let { setViewById(it.id, view as View) }
        presenter.listener = this
        presenter.attachView(view)
        presenter.loadData()
        // On entry, GPS state alone decides whether the orders button and the logo container are
        // shown.
        ordersButton?.visibility = if (presenter.isGpsEnabled) View.VISIBLE else View.GONE
        companyLogoContainer?.visibility = if (!presenter.isGpsEnabled) View.GONE else View.VISIBLE
        initOrdersButton()
        updateOrdersCount()
        setAdjustPanInput()

        // Cached for onGpsStateChanged, which checks hasVibrator before each use.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        initBackPressHandler()
        applySystemBarsAppearance()
        setPaddings(this, contentContainer, null)
        applyPaddingsOnLayout(companyLogoContainer, ordersButton)
    }

    override fun onDestroy() {
        // Guards against the early return in onCreate, where injection never happened.
        if (::presenter.isInitialized) presenter.release()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (!canGoBack()) {
            OrderDialogs.showJaldaToUnavailable(this) {
                onCompleted()
                finish()
            }
            return
        }
        presenter.onStart()
        presenter.loadData()
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        // Registers this screen with the presenter on each resume, provided onCreate got as far as
        // injection.
        if (::presenter.isInitialized) navigateToThisScreen()
    }

    private fun navigateToThisScreen() {
        presenter.getPresenter().setCurrentScreen(this@BundleSimpleStateActivity, Screens.BUNDLE_SIMPLE_STATE, BundleSimpleStateActivity::class.java, Bundle())
    }

    private fun setAdjustPanInput() {
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    private fun initOrdersButton() {
        val title = findViewById<TextView>(R.id.orders_title)
        // Limits the title to a fraction of the screen width. For example, 1080 px / 2.75 = 392.7,
        // which truncates to 392 px.
        title.maxWidth = (ScreenUtils.getScreenWidth() / 2.75).toInt()
        title.setText(R.string.orders_button_title)
        findViewById<View>(R.id.orders_clickable).setOnClickListener { viewObjects -> openCurrentOrders(this, viewObjects) }
    }

    private fun updateOrdersCount() {
        ordersCountView?.let {
            updateCounterView(getOrdersCounter(), it)
        }
    }

    /**
     * Apply visibility changes with animation
     *
     * @param visible Target visibility
     */
    private fun View.animateScale(visible: Boolean, endAction: Runnable) {
        // ViewPropertyAnimator starts on its own, so no start call is needed. endAction runs only
        // after the scale finishes.
        this.let { view ->
            if (visible) {
                view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(animationDuration)
                    .withEndAction(endAction)
            } else {
                view.animate()
                    .scaleX(0.0f)
                    .scaleY(0.0f)
                    .setDuration(animationDuration)
                    .withEndAction(endAction)
            }
        }
    }

    companion object {

        /**
         * Stored on the companion, so it is shared across instances. start sets it, and
         * closeWithResult calls it once and then clears it.
         */
        private var finishListener: BaseActivity.FinishCallback? = null

        @JvmStatic
        fun start(context: Context?, listener: BaseActivity.FinishCallback?) {
            finishListener = listener
            context?.startActivity(Intent(context, BundleSimpleStateActivity::class.java))
        }

        /**
         * Opens the current orders screen for this activity's bundle type and closes this one, so
         * back does not return here.
         */
        private fun openCurrentOrders(activity: BundleSimpleStateActivity, viewClicked: View?) {
            val type = activity.bundleType
            CurrentOrdersActivity.start(activity, type)
            activity.finish()
        }

        /**
         * The end action of the hide or show animation in setCrewSelectEnabled, so the final
         * visibility is set after the scale change.
         */
        private fun applyFlapVisibility(activity: BundleSimpleStateActivity, visible: Boolean) {
            activity.companyLogoContainer!!.visibility = if (visible) View.VISIBLE else View.GONE
        }

        private fun applyOrdersButtonVisibility(activity: BundleSimpleStateActivity, visible: Boolean) {
            activity.ordersButton?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
