/*
 * Runs the orders-history screen. It finds its views, gets its presenter through the injected
 * component, and forwards user actions and platform callbacks to that presenter or to dialogs;
 * those callbacks cover activity results, back presses, keyboard, connectivity and configuration
 * changes. A boolean extra read once in onCreate selects start mode. Start mode opens on the order
 * detail state instead of the list, shortens back navigation and skips the cleanup in onDestroy. A
 * static finish listener stored by open is fired and cleared on the exits that call it. Google Pay
 * requests return through onActivityResult with request code 47.
 */
package com.zenrenix.obsavan.ui.orders_history

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate

import obsavan.analytics.Screens
import com.bumptech.glide.Glide
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.ui.add_card.AddCardActivity
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerActivity
import com.zenrenix.obsavan.utils.PaymentUtils
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.activities.base.ImagePickerBaseActivity
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.obsavan.view.view.OrdersHistoryAddressView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

import app.di.OrdersHistoryModule
import app.ui.base2.Callback
import dialog.ObsavanBaseDialog
import app.di3.OrdersHistoryComponent
import keyboard.KeyboardVisibilityListener
import keyboard.setup
import logging.ErrorLogger
import map.markers.PinIconFactory
import theme.DarkModeHelper
import ui.orderhistory.OrderHistoryTalraNoDialog
import ui.orderhistory.OrderHistoryOptionsDialog
import app.orders_history.ui.DisplayType

class OrdersHistoryActivity : ImagePickerBaseActivity(), KeyboardVisibilityListener,
    OrdersHistoryView.OrdersHistoryListener, Callback {

    /**
     * No line here assigns it, yet onCreate uses it right after injectDependencies, so that call
     * must have set it; reading an unset lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: OrdersHistoryView

    /**
     * Also never assigned in this class; onCreate puts it into container and hands it to the
     * presenter through attachListView.
     */
    lateinit var view: OrdersHistoryListView
    lateinit var container: ViewGroup
    /**
     * Copied from the intent once in onCreate. It then drives the first display state, the back
     * chain and onDestroy.
     */
    private var startMode = false
    lateinit var topBarView: TopBarView
    /**
     * This and the next three views form the feedback-send overlay, which onCancel shows and
     * onFilterClick hides.
     */
    lateinit var feedbackSendBar: ProgressBar
    lateinit var feedbackSendTitle: TextView
    lateinit var feedbackSendMsg: TextView
    lateinit var feedbackBackground: View
    /**
     * Returned by getSnackbarView as the anchor for snackbars.
     */
    lateinit var topBarShadowView: View
    /**
     * The URL is passed through unchecked, while onCardSelected drops null or empty URLs.
     */
    fun onAddCard(addUrl: String?) {
        AddCardActivity.launch(this, addUrl)
    }

    override fun onCardSelected(selectUrl: String?, loggingProvider: ErrorLogger) {
        // A null or empty URL returns without opening anything.
        if (selectUrl.isNullOrEmpty()) {
            return
        }

        UrlOpener.openResolvableIntentUri(this, selectUrl, loggingProvider)
    }

    override fun createPaymentCallback(): Nothing? {
        return null
    }

    override fun onDisconnected() {
        // The dialog is shown only if isOnline already reads false when this callback arrives.
        if (!isOnline) {
            showPaymentFailureDialog()
        }
    }

    override fun onConnected() {
        // Mirror of onDisconnected: the payment dialog is dismissed only while isOnline is true.
        if (isOnline) {
            dismissPaymentDialog()
        }
    }

    override fun onError(error: Throwable?, listener: BaseActivity.OnCompleteListener2?) {
        super.handlePaymentError(error, listener)
    }

    /**
     * Two independent checks that both need RESULT_OK. Code 421 refreshes the orders. Code 47 is
     * the one requestPayment gives AutoResolveHelper. For example, RESULT_OK with code 47 but null
     * data, or a null or empty token, forwards nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == 421) {
                presenter.refreshOrders()
            }
        }
        if (resultCode == RESULT_OK && requestCode == 47 && data != null) {
            val paymentData = PaymentData.getFromIntent(data)
            val token = PaymentUtils.getPaymentToken(paymentData)

            if (paymentData != null && !token.isNullOrEmpty()) {
                presenter.onPaymentResult(token, paymentData)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order below matters. findViews must run before container.id is read, and
        // injectDependencies must run before any presenter call.
        setContentView(R.layout.activity_orders_history);
        startMode = isStartMode()

        findViews()
        injectDependencies()

        setViewById(container.id, view as View)
        presenter.setListener(this)
        presenter.setRefreshing(startMode)

        // Start mode opens straight on the order detail; otherwise the list is shown first.
        if (startMode) {
            presenter.setFilterState(DisplayType.ORDER_DETAIL)
        } else {
            presenter.setFilterState(DisplayType.ORDERS_LIST)
        }

        presenter.attachListView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.hideProgress()
        presenter.onCreate()
        registerBackHandler()
        applySystemBarsAppearance()
        setup(this, container, topBarView)
    }

    private fun isStartMode(): Boolean {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // Bundle.getBoolean yields false when the key is absent, so a missing intent,
                // missing extras or a missing key all give false.
                return extras.getBoolean(START_MODE)
            }
        }
        return false
    }

    private fun findViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    private fun registerBackHandler() {
        // The callback is always enabled and tied to this activity's lifecycle, so every system
        // back press goes through handleBackNavigation.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackNavigation()
            }
        })
    }

    /**
     * In start mode, feedback, chat, comment, chat map and track go back to detail; any other
     * state fires the listener and finishes. Tips is not in that list, so back from tips also
     * finishes. In normal mode back steps through a chain: chat map to chat, chat or track to
     * detail, tips or comment to feedback, feedback to detail, detail to list, and list finishes.
     * Back from chat map therefore takes three presses to reach the list. States not listed in
     * normal mode swallow the press.
     */
    fun handleBackNavigation() {
        if (startMode) {
            when (presenter.getFilter()) {
                DisplayType.ORDER_FEEDBACK,
                DisplayType.ORDER_CHAT,
                DisplayType.ORDER_COMMENT,
                DisplayType.ORDER_CHAT_MAP,
                DisplayType.ORDER_TRACK -> {
                    presenter.setFilterState(DisplayType.ORDER_DETAIL)
                    presenter.showFilterDialog()
                }

                else -> {
                    finishListener?.onComplete()
                    // The listener is static, so it is cleared after firing; a later exit cannot
                    // fire it twice.
                    finishListener = null
                    finish()
                }
            }
        } else {
            when (presenter.getFilter()) {
                DisplayType.ORDERS_LIST -> {
                    finishListener?.onComplete()
                    finishListener = null
                    finish()
                }

                DisplayType.ORDER_FEEDBACK -> {
                    presenter.setFilterState(DisplayType.ORDER_DETAIL)
                    presenter.showFilterDialog()
                    // Only the feedback-to-detail step also clears the filter.
                    presenter.clearFilter()
                }

                DisplayType.ORDER_TIPS -> {
                    presenter.setFilterState(DisplayType.ORDER_FEEDBACK)
                    presenter.showFilterDialog()
                }

                DisplayType.ORDER_COMMENT -> {
                    presenter.setFilterState(DisplayType.ORDER_FEEDBACK)
                    presenter.showFilterDialog()
                }

                DisplayType.ORDER_TRACK,
                DisplayType.ORDER_CHAT -> {
                    presenter.setFilterState(DisplayType.ORDER_DETAIL)
                    presenter.showFilterDialog()
                }

                DisplayType.ORDER_CHAT_MAP -> {
                    presenter.setFilterState(DisplayType.ORDER_CHAT)
                    presenter.showFilterDialog()
                }

                DisplayType.ORDER_DETAIL -> {
                    // While the filter is visible, back clears the search and stays on detail; the
                    // next press goes to the list.
                    if (presenter.isFilterVisible()) {
                        presenter.clearSearch()
                    } else {
                        presenter.setFilterState(DisplayType.ORDERS_LIST)
                        presenter.showFilterDialog()
                    }
                }

                else -> {
                }
            }
        }
    }

    override fun onDestroy() {
        // Only normal mode hides details and clears Glide's memory cache, and both happen before
        // super.onDestroy.
        if (!startMode) {
            presenter.hideDetails()
            Glide.get(this).clearMemory()
        }
        super.onDestroy()
    }

    override fun onCancel() {
        // Shows the feedback-send overlay with its fixed title and message.
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    override fun call() {
        // Routed like a back press, so it follows the same state chain.
        handleBackNavigation()
    }

    override fun onOrderSelected(orderHistoryOrderItem: OrdersHistoryItem?) {
        if (orderHistoryOrderItem == null) return
        val dialog = OrderHistoryOptionsDialog()
        dialog.orderItem = orderHistoryOrderItem
        // The call option is enabled only when the presenter reports payment as available.
        dialog.callEnabled = presenter.isPaymentAvailable()
        dialog.listener = presenter.getItemAdapter()
        // getItemProvider looks the dialog up again under this same tag.
        dialog.show(supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
    }

    override fun onResume() {
        super.onResume()
        // Orders are refreshed only when a card payment is pending; the screen is reported as
        // current on every resume.
        if (presenter.hasCardPayment()) {
            presenter.refreshOrders()
        }
        navigateToHistory()
        // Paired with the unregister call in onPause.
        registerConnectivityReceiver()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onBack() {
        // Unlike onRate and onRetry3, this exit leaves finishListener untouched.
        dismissPaymentDialog()
        finish()
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onShowKeyboard(view: View) {
        // Showing the keyboard waits 500 ms on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboard(view) }, 500)
    }

    override fun onRate() {
        finishListener?.onComplete()
        finishListener = null
        finish()
    }

    override fun onRepeat() {
        // The dialog cannot be cancelled, so the user must press a button; "repeat" calls
        // presenter.showEmpty.
        ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.feedback_send_failure_msg)
                .setButton0Res(R.string.chat_msg_send_error_repeat) { presenter.showEmpty() }
                .setButton3Res(R.string.app_error_dialog_btn, null)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    override fun onOpenMediaViewer(comment: String?, isVideo: Boolean, listener: FinishListener?) {
        // A null or empty comment opens the image picker with the given listener; any other
        // comment opens the photo viewer with the comment as its third argument.
        if (comment.isNullOrEmpty()) {
            openImagePicker(true, listener)
        } else {
            PhotoViewerActivity.start(this, null, comment)
        }
    }

    override fun onImagesPicked(fileUris: MutableList<Uri>?) {
        // The picked URIs, possibly null, are passed to the presenter unchanged.
        presenter.setOrders(fileUris)
    }

    override fun onEndReached() {
        // Offers to switch to the comment state; unlike onRepeat this dialog is cancelable.
        ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.negative_feedback_comment_dialog_msg)
                .setButton0Res(R.string.set_comment) {
                    presenter.setFilterState(DisplayType.ORDER_COMMENT)
                    presenter.showFilterDialog()
                }
                .setButton3Res(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    override fun showPhoneWait(listener: PhoneCallBackWaitDialog.Listener) {
        showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, listener)
    }

    override fun getItemProvider(): OrderHistoryOptionsDialog? {
        // Returns null when no fragment has the tag or it has another type, such as after the
        // options dialog was dismissed.
        val fragment = supportFragmentManager.findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG")
        return (fragment as? OrderHistoryOptionsDialog)
    }

    override fun requestPayment(request: PaymentDataRequest, paymentsClient: PaymentsClient) {
        // The result of loadPaymentData comes back through onActivityResult under request code 47.
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, 47)
    }

    override fun onItemDetails(item: OrdersHistoryItem?, listener: OrderHistoryTalraNoDialog.OnOptionSelectedListener?) {
        // A null item opens nothing.
        if (item != null) {
            OrderHistoryTalraNoDialog(listener, item)
                .show(supportFragmentManager, "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG")
        }
    }

    override fun onFilterClick() {
        // Hides the overlay that onCancel shows.
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    override fun onGooglePayReady() {}

    // The history has no search field; nothing sends a query.
    override fun onSearch(text: String?) {}

    override fun getSnackbarView(): View {
        return topBarShadowView
    }

    private fun navigateToHistory() {
        val extras = Bundle()
        // A fresh, empty Bundle is sent as extras on every resume.
        presenter.getPresenter().setCurrentScreen(this, Screens.ORDERS_HISTORY, OrdersHistoryActivity::class.java, extras)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        // Under SYSTEM the app mode follows the new night bits. Under DARK, mode and cached value
        // change only when the system reports night YES; under WHITE, only when it reports NO. For
        // example, with DARK and a NO configuration, nothing is applied, yet the steps below still
        // run.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    DarkModeHelper.applyMode2(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    DarkModeHelper.applyMode2(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else { // Если все-таки пользователь хочет принудительный режим
            if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
                if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                    ApplicationProvider.getInstance().setCachedValue(true)
                    DarkModeHelper.applyMode2(AppCompatDelegate.MODE_NIGHT_YES)
                }
            } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
                if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                    ApplicationProvider.getInstance().setCachedValue(false)
                    DarkModeHelper.applyMode2(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        applySystemBarsAppearance()
        // Icon caches are cleared before recreate so icons are built again for the new mode.
        OrdersHistoryAddressView.clearIconCache()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        // recreate runs onDestroy and then onCreate again; startMode is re-read from the same
        // intent, and the static finishListener outlives the old instance.
        recreate()
    }

    fun injectDependencies() {
        // Builds the component with a module holding this activity and injects into it.
        OrdersHistoryComponent.builder()
            .module(OrdersHistoryModule(this))
            .build()
            .inject(this)
    }

    /**
     * Narrows OnCompleteListener2 so callers of open pass a type specific to this screen.
     */
    interface FinishListener : BaseActivity.OnCompleteListener2 {
        override fun onComplete()
    }

    companion object {
        private const val START_MODE = "START_MODE"
        /**
         * One static slot shared by all instances; each call to open with a non-null caller
         * replaces the stored listener, even with null.
         */
        private var finishListener: FinishListener? = null

        @JvmStatic
        fun open(
            caller: Context?,
            startMode: Boolean = false,
            listener: FinishListener? = null
        ) {
            // A null caller starts nothing and leaves the stored listener as it was.
            caller?.let {
                val intent = Intent(caller, OrdersHistoryActivity::class.java).apply {
                    putExtra(START_MODE, startMode)
                }
                finishListener = listener
                caller.startActivity(intent)
            }
        }
    }

    override fun onRetry3() {
        // Fires and clears the listener, starts MainActivity, then finishes this screen.
        finishListener?.onComplete()
        OrdersHistoryActivity.finishListener = null
        MainActivity.start(this)
        finish()
    }
}
