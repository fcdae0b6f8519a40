/*
 * Hosts the funds-filling screen: it inflates the layout, injects a presenter and an IxsaBexView2
 * through IxsaBexComponent, places that view into the content container and takes the presenter
 * through its setup calls. Launch state (order mode, finish callback, return-to-main flag) lives
 * in companion fields that a static launcher sets before starting the activity, and onCreate,
 * onFinish and handleBackPress read it. Results from Google Pay (request 42) and from request 421
 * go back to the presenter. onResume and onDestroy check payment flags to start a card refresh,
 * and a configuration change reapplies night mode and recreates the activity.
 */
package com.zenrenix.obsavan.ui.funds_filling

import obsavan.analytics.Screens
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.Callback
import com.google.android.gms.wallet.PaymentData
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard
import com.zenrenix.obsavan.ui.add_card.AddCardActivity
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexContract.OrderMode
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.SelectCrewActivity
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.IxsaBexComponent
import app.ixsabex.BottomMarginActivity
import app.ixsabex.IxsaBexView2
import map.markers.PinIconFactory
import app.di.IxsaBexModule
import theme.DarkModeHelper

class IxsaBexActivity : BottomMarginActivity(), Callback, IxsaBexContract.IxsaBexView {

    lateinit var container: ViewGroup
    lateinit var topBarView: TopBarView
    lateinit var shadow: View
    lateinit var progress: ProgressBar
    lateinit var waitMsg: TextView
    lateinit var presenter: IxsaBexContract
    lateinit var view: IxsaBexView2

    /**
     * The callback is enabled from the start and tied to this activity's lifecycle, so system back
     * runs through handleBackPress and its finish-callback path.
     */
    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPress()
                }
            },
        )
    }

    /**
     * Must run after setContentView. contentLayout is an inherited field that showMessage later
     * uses as the message anchor.
     */
    private fun bindViews() {
        contentLayout = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        shadow = findViewById(R.id.funds_filling_shadow)
        progress = findViewById(R.id.funds_filling_transfer_progress)
        waitMsg = findViewById(R.id.funds_filling_transfer_progress_msg)
    }

    /**
     * Fills the lateinit presenter and view fields. Touching either before this call throws
     * UninitializedPropertyAccessException, which is why onCreate calls it before any setup.
     */
    fun initDependencies() {
        IxsaBexComponent.builder().setModule(IxsaBexModule(this)).build().injectMembers(this)
    }

    /**
     * Only reports FUNDS_FILLING as the current screen to analytics, with an empty Bundle. It runs
     * on every onResume.
     */
    private fun openNextScreen() {
        presenter
            .getAnalytics()
            .setCurrentScreen(this, Screens.FUNDS_FILLING, IxsaBexActivity::class.java, Bundle())
    }

    /**
     * When payments report Google Pay as unusable, nothing happens and no message is shown.
     */
    override fun requestGooglePay() {
        if (presenter.getPayments().isGooglePayUsable()) {
            loadPaymentData()
        }
    }

    override fun onGooglePayReady() {
        presenter.refreshPaymentList()
    }

    override fun createPaymentCallback() =
        null

    override fun showMessage(messageRes: Int) {
        showViewMessageRes(contentLayout, messageRes, false)
    }

    /**
     * Closes the screen directly, so neither finishCallback nor any follow-up navigation from
     * onFinish runs.
     */
    override fun onAccountBlocked() {
        showProgressDialog(false, null)
        finish()
    }

    override fun call() {
        handleBackPress()
    }

    override fun showPaymentError(
        e: Throwable?,
        callback: BaseActivity.OnCompleteListener2?,
    ) {
        super.handlePaymentError(e, callback)
    }

    /**
     * A null intent is ignored. Card info is handed over before the token so that the presenter
     * has it while it processes the token. A missing PaymentData or an empty token goes to the
     * error path instead.
     */
    fun handlePaymentIntent(data: Intent?) {
        data?.let {
            val paymentData = PaymentData.getFromIntent(it)
            val paymentString = parsePaymentToken(paymentData)
            if (paymentData != null && !paymentString.isNullOrEmpty()) {
                presenter.setGpayCardInfo(parseCardInfo(paymentData))
                presenter.onGooglePayTokenReceived(paymentString)
            } else {
                presenter.showUnableToCancelError()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancel, is dropped for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // payment data returned by Google Pay
                42 -> {
                    handlePaymentIntent(data)
                }

                // This result only triggers a card-update check. No data is read from the intent.
                421 -> {
                    presenter.checkCardsUpdate()
                }

                else -> {}
            }
        }
    }

    /**
     * Night mode follows the stored DarkMode. SYSTEM mirrors the system flag in both directions.
     * DARK only reacts when the system reports night, and WHITE only when it reports day, caching
     * true or false respectively.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ApplicationProvider
                .getInstance()
                .darkMode ==
            DarkMode.SYSTEM
        ) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                Configuration.UI_MODE_NIGHT_NO -> {
                    DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else if (ApplicationProvider
                .getInstance()
                .darkMode ==
            DarkMode.DARK
        ) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true)
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider
                .getInstance()
                .darkMode ==
            DarkMode.WHITE
        ) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false)
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()
        // Cached pin icons are dropped so they are rebuilt under the new theme.
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        // Recreation happens for every configuration change, not just uiMode, so the screen is
        // rebuilt after each rotation too.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_funds_filling)
        bindViews()

        // The view is created by injection, so setupTopBar and animateProgress can only run after
        // this call.
        initDependencies()
        view.setupTopBar(topBarView, this)
        view.animateProgress(shadow, progress, waitMsg)
        // The injected view replaces whatever sits at the content container's id.
        setViewById(container.id, view as View)

        presenter.attachView(view)
        // orderMode comes from the companion object. It stays null if the activity was started
        // without one of the launchers.
        presenter.setOrderMode(orderMode)
        presenter.setListener(this)
        presenter.loadCards()

        presenter.setupViews()

        presenter.onEnter()
        applySystemBarsAppearance()
        applyBottomMargins(this, container, topBarView)
        registerBackHandler()
    }

    /**
     * The presenter stops before super. A pending reload then triggers one card check, and
     * clearing the flag keeps onResume elsewhere from repeating it.
     */
    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
        if (presenter.getPayments().isReloadRequired()) {
            presenter.checkCardsUpdate()
            presenter.getPayments().setReloadRequired(false)
        }
    }

    /**
     * The callback fires at most once, because it is cleared before finishing. returnToMain takes
     * precedence over the order-mode branch, and only ORDER_EDIT opens another screen. Other modes
     * just finish.
     */
    override fun onFinish() {
        finishCallback?.onComplete()
        if (returnToMain) {
            MainActivity.start(this)
        } else {
            when (orderMode) {
                OrderMode.ORDER_EDIT -> {
                    SelectCrewActivity.start(this, null)
                }

                else -> {}
            }
        }
        finishCallback = null
        finish()
    }

    /**
     * Either flag triggers a single refresh. Clearing both flags means that returning again, for
     * example from an external authorization page, does not refresh twice.
     */
    override fun onResume() {
        super.onResume()
        if (presenter.getPayments().isReloadRequired()
            || presenter.getPayments().isAuthorizationStarted()
        ) {
            presenter.checkCardsUpdate()
            presenter.getPayments().setReloadRequired(false)
            presenter.getPayments().setAuthorizationStarted(false)
        }
        openNextScreen()
    }

    /**
     * Same sequence as onFinish but without the ORDER_EDIT branch, so back from an edit never
     * opens SelectCrewActivity.
     */
    override fun handleBackPress() {
        finishCallback?.onComplete()
        if (returnToMain) {
            MainActivity.start(this)
        }
        finishCallback = null
        finish()
    }

    /**
     * A card that reports needToOpenSBOL and has a non-empty authorizationPath is opened as a URI.
     * Every other case, including a null card, launches AddCardActivity with the path, which may
     * be null.
     */
    override fun openCardForm(card: CommonCard?) {
        val cardForGate = card as CardForGate?
        if (cardForGate?.needToOpenSBOL() == true &&
            cardForGate.authorizationPath.isNullOrEmpty().not()
        ) {
            val path = cardForGate.authorizationPath!!
            UrlOpener.openResolvableIntentUri(this, path, presenter.getLogger())
        } else {
            AddCardActivity.launch(this, cardForGate?.authorizationPath)
        }
    }

    /**
     * A null or empty path uses the launcher without arguments rather than passing an empty
     * string.
     */
    override fun onCardAddingError(authorizationPath: String?) {
        if (authorizationPath.isNullOrEmpty().not()) {
            AddCardActivity.launch(this, authorizationPath)
        } else {
            AddCardActivity.launch(this)
        }
    }

    /**
     * These fields are shared across all instances for the life of the process, so the most recent
     * launcher call wins. Only launchEditOrder and launchNewOrderToMain assign returnToMain; the
     * other two keep whatever value an earlier launch left.
     */
    companion object {
        var finishCallback: BaseActivity.FinishCallback? = null
        var returnToMain = false
        var orderMode: OrderMode? = null

        @JvmStatic
        fun launchNewOrder(
            context: Context?,
            callback: BaseActivity.FinishCallback?,
        ) {
            // State is written before startActivity so that onCreate of the new instance reads it.
            finishCallback = callback
            orderMode = OrderMode.UNCREATED_ORDER

            val intent = Intent(context, IxsaBexActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchCreatedOrder(
            context: Context?,
            callback: BaseActivity.FinishCallback?,
        ) {
            finishCallback = callback
            orderMode = OrderMode.CREATED_ORDER

            val intent = Intent(context, IxsaBexActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchEditOrder(
            context: Context?,
            callback: BaseActivity.FinishCallback?,
        ) {
            // Explicitly set to false so that an edit always ends through the ORDER_EDIT branch of
            // onFinish.
            returnToMain = false
            finishCallback = callback
            orderMode = OrderMode.ORDER_EDIT

            val intent = Intent(context, IxsaBexActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun launchNewOrderToMain(
            context: Context?,
            callback: BaseActivity.FinishCallback?,
        ) {
            // Makes both onFinish and handleBackPress open MainActivity before finishing.
            returnToMain = true
            finishCallback = callback
            orderMode = OrderMode.UNCREATED_ORDER

            val intent = Intent(context, IxsaBexActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
