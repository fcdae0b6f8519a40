/*
 * Hosts an order-history content view run by a presenter and opens in one of two modes chosen by
 * the START_MODE extra. onCreate reads that mode, binds views, injects the view and presenter, and
 * sets the starting screen before starting the presenter. Back presses move the presenter between
 * DisplayType screens through handleBack and finish the activity only from a root screen. A single
 * static pendingCallback, set by launchFrom, is fired and cleared on the exit paths. Connectivity
 * changes toggle a payment-failure dialog, and a configuration change reapplies night mode, clears
 * icon caches and recreates the activity.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate

import com.bumptech.glide.Glide

import obsavan.analytics.Screens
import app.ui.base2.Callback
import app.di.BundleSimpleHistoryModule
import dialog.ObsavanBaseDialog
import talrano.TalraNoDialog
import talrano.OrderHistoryOptionsDialog
import app.orders_history.ui.DisplayType as OrderScreen
import app.di3.BundlesSimpleHistoryComponent
import map.markers.PinIconFactory
import theme.DarkModeHelper

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerActivity
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.activities.base.ImagePickerBaseActivity2
import com.zenrenix.obsavan.view.view.OrdersHistoryAddressView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

import android.net.Uri

/**
 * Implements Callback and the presenter's listener interface, so the presenter reports its screen
 * events back to this activity.
 */
class BundlesSimpleHistoryActivity :
    ImagePickerBaseActivity2(),
    Callback,
    BundleSimpleHistoryView.BundleSimpleHistoryViewListener {
    /**
     * Nothing in this class assigns it; the injection in onCreate must fill it before setViewById
     * reads it.
     */
    lateinit var view: BundleSimpleHistoryContentView
    /**
     * These four views form the feedback-sending overlay, which onFilterClicked shows and
     * onHistoryClosed hides.
     */
    lateinit var feedbackBackground: View
    lateinit var feedbackSendBar: android.widget.ProgressBar
    lateinit var feedbackSendMsg: TextView
    lateinit var feedbackSendTitle: TextView
    /**
     * Copied from the START_MODE extra in onCreate; it picks the back-navigation table in
     * handleBack and whether onDestroy clears history.
     */
    private var startMode: Boolean = false
    lateinit var topBarShadowView: View
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    /**
     * Also filled only by injection, so no presenter call may run before injectDependencies.
     */
    lateinit var presenter: BundleSimpleHistoryView


    /**
     * The callback is enabled and tied to this activity's lifecycle, so each system back press
     * goes to handleBack instead of simply finishing.
     */
    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBack()
                }
            },
        )
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    /**
     * Runs on every resume and passes this activity, its analytics screen constant, its class and
     * an empty Bundle to the presenter's setCurrentScreen.
     */
    private fun relaunchSelf() {
        presenter.getPresenter().setCurrentScreen(
            this,
            Screens.BUNDLES_SIMPLE_HISTORY,
            BundlesSimpleHistoryActivity::class.java,
            Bundle(),
        )
    }

    /**
     * The Callback entry point behaves exactly like a back press.
     */
    override fun call() {
        handleBack()
    }

    /**
     * Finishes without firing or clearing pendingCallback, unlike the other exit paths.
     */
    fun onCloseRequested() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode both night and day are followed; DARK reacts only to night and WHITE only
        // to day, each also storing cachedValue. For example, with DARK set and the system
        // switching to day, no branch matches and the mode stays as it was, but the caches below
        // are still cleared and the activity is still recreated.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    ApplicationProvider.getInstance().cachedValue = true
                    DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    ApplicationProvider.getInstance().cachedValue = false
                    DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        applySystemBarsAppearance()
        // Both static icon caches are emptied so that icons are drawn again after the mode change.
        OrdersHistoryAddressView.clearIconCache()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        // Recreating after super lets the layout be inflated again under the updated night mode.
        recreate()
    }

    /**
     * The root reported to the base class is the top-bar shadow view, not the content container.
     */
    override fun getRootView(): View = topBarShadowView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_orders_history)
        // Read before any setDateFilter call, because the mode chooses the first screen below.
        startMode = readStartMode()
        bindViews()
        // Must come before setViewById and every presenter call, since view and presenter are
        // lateinit and only injection sets them.
        injectDependencies()
        val id = container.id
        setViewById(id, view as View)
        presenter.setListener(this)
        presenter.setLoading(startMode)
        // In start mode the activity opens directly on an order's detail; otherwise it opens on
        // the list.
        if (startMode) {
            presenter.setDateFilter(OrderScreen.ORDER_DETAIL)
        } else {
            presenter.setDateFilter(OrderScreen.ORDERS_LIST)
        }
        presenter.bindView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.showContent()
        // The listener, loading flag, screen, view and top bar are all set before start, so the
        // presenter starts fully configured.
        presenter.start()
        registerBackHandler()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        // History and the Glide call are cleared only outside start mode.
        if (!startMode) {
            presenter.clearHistory()
            Glide.get(this).clearMemory()
        }
        super.onDestroy()
    }

    override fun onDisconnected() {
        if (!isOnline) {
            showPaymentFailureDialog()
        }
    }

    override fun onConnected() {
        if (isOnline) {
            dismissPaymentDialog()
        }
    }

    // Steps back through the order screens and leaves the activity from the first one.
    fun handleBack() {
        // In start mode every sub-screen returns to ORDER_DETAIL, and any other screen,
        // ORDER_DETAIL included, leaves through onItemEditClicked, which opens MainActivity.
        if (true == startMode) {
            when (presenter.getDateFilter()) {
                OrderScreen.ORDER_TRACK, OrderScreen.ORDER_FEEDBACK, OrderScreen.ORDER_CHAT_MAP, OrderScreen.ORDER_COMMENT, OrderScreen.ORDER_CHAT -> {
                    presenter.setDateFilter(OrderScreen.ORDER_DETAIL)
                    presenter.onRefresh()
                }
                else -> {
                    onItemEditClicked()
                    finish()
                    if (null != pendingCallback) {
                        pendingCallback!!.onComplete()
                    }
                    pendingCallback = null
                }
            }
        } else {
            // Outside start mode each screen has its own parent. From ORDER_COMMENT, back goes to
            // ORDER_FEEDBACK, then ORDER_DETAIL with the date filter hidden, then ORDERS_LIST, and
            // a fourth press finishes.
            when (presenter.getDateFilter()) {
                OrderScreen.ORDER_TRACK, OrderScreen.ORDER_CHAT -> {
                    presenter.setDateFilter(OrderScreen.ORDER_DETAIL)
                    presenter.onRefresh()
                }
                OrderScreen.ORDER_FEEDBACK -> {
                    presenter.setDateFilter(OrderScreen.ORDER_DETAIL)
                    presenter.onRefresh()
                    presenter.hideDateFilter()
                }
                OrderScreen.ORDER_CHAT_MAP -> {
                    presenter.setDateFilter(OrderScreen.ORDER_CHAT)
                    presenter.onRefresh()
                }
                OrderScreen.ORDER_COMMENT -> {
                    presenter.setDateFilter(OrderScreen.ORDER_FEEDBACK)
                    presenter.onRefresh()
                }
                OrderScreen.ORDERS_LIST -> {
                    finish()
                    if (null != pendingCallback) {
                        pendingCallback!!.onComplete()
                    }
                    pendingCallback = null
                }
                OrderScreen.ORDER_DETAIL -> {
                    // While the presenter is refreshing, back only hides the content and stays on
                    // ORDER_DETAIL.
                    if (presenter.isRefreshing) {
                        presenter.hideContent()
                    } else {
                        presenter.setDateFilter(OrderScreen.ORDERS_LIST)
                        presenter.onRefresh()
                    }
                }
                else -> {}
            }
        }
    }

    fun injectDependencies() {
        // Builds the component around a module that receives this activity, then fills this
        // activity's injected members.
        BundlesSimpleHistoryComponent.builder().setModule(BundleSimpleHistoryModule(this)).build().injectMembers(this)
    }

    /**
     * Falls back to false when the intent or its extras are null; getBoolean also returns false
     * when the key is absent.
     */
    fun readStartMode(): Boolean =
        if (null != this.intent && null != this.intent.extras) this.intent.extras!!.getBoolean(
            "START_MODE",
        ) else false

    override fun onPause() {
        // Unregistered here and registered again in onResume, so connectivity callbacks arrive
        // only while the activity is resumed.
        this.unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The current screen is reported again on every resume, not only the first.
        relaunchSelf()
        this.registerConnectivityReceiver()
    }

    override fun onHideKeyboard(view: View) {
        this.hideKeyboard(view)
    }

    override fun onShowKeyboard(view: View) {
        val ownActivity = this@BundlesSimpleHistoryActivity
        // Focusing and showing the keyboard is posted to the main thread 500 ms later instead of
        // running at once.
        Handler(Looper.getMainLooper()).postDelayed({ focusView(ownActivity, view) }, 500)
    }

    override fun onFilesSelected(listFiles: MutableList<Uri>) {
        // The picked file URIs are handed straight to the presenter's setHistoryItems.
        presenter.setHistoryItems(listFiles)
    }

    override fun onOpenMediaViewer(
        filePath: String?,
        isRemote: Boolean,
        onCompleteListener: ResultCallback?,
    ) {
        // A null or empty path opens the file chooser with the listener wrapped in
        // ForwardingCallback; any other path opens PhotoViewerActivity on that path.
        if (filePath.isNullOrEmpty()) {
            openChooser(
                false,
                ForwardingCallback(onCompleteListener),
            )
        } else {
            PhotoViewerActivity.start(this, null, filePath)
        }
    }

    override fun createPaymentCallback(): Nothing? {
        // Always null, so no payment callback is supplied to the base class.
        return null
    }

    override fun onRefreshRequested() {
        // Fires the caller's callback once and clears it before finishing, so a later launch
        // cannot fire it again.
        if (null != pendingCallback) {
            pendingCallback!!.onComplete()
        }
        pendingCallback = null
        finish()
    }

    override fun onHistoryClosed() {
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    override fun onItemEditClicked() {
        if (null != pendingCallback) {
            pendingCallback!!.onComplete()
        }
        pendingCallback = null
        MainActivity.start(this)
        finish()
    }

    override fun onScrolledToEnd() {
        val ownActivity = this@BundlesSimpleHistoryActivity
        // The dialog cannot be dismissed by cancelling; its repeat button calls retryFeedbackSend,
        // which shows the presenter's empty state.
        ObsavanBaseDialog.DialogBuilder(this)
            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessageRes(R.string.feedback_send_failure_msg)
            .setButton0Res(R.string.chat_msg_send_error_repeat) { retryFeedbackSend(ownActivity) }
            .setButton3Res(R.string.app_error_dialog_btn, null)
            .setCancelable(false)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    override fun showRatingDialog(
        orderHistoryItem: OrdersHistoryItem?,
        optionListener: TalraNoDialog.OptionListener?,
    ) {
        // A null item shows nothing.
        if (null != orderHistoryItem) {
            TalraNoDialog(optionListener, orderHistoryItem)
                .show(
                    this.supportFragmentManager,
                    "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG",
                )
        }
    }

    override fun onFilterClicked() {
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    override fun onDateFilterClicked() {
        val ownActivity = this@BundlesSimpleHistoryActivity
        // Cancelable dialog whose set-comment button switches the presenter to the ORDER_COMMENT
        // screen and refreshes it.
        ObsavanBaseDialog.DialogBuilder(this)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessageRes(R.string.negative_feedback_comment_dialog_msg)
            .setButton0Res(R.string.set_comment) { openCommentOrder(ownActivity) }
            .setButton3Res(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    override fun onItemClicked(orderHistoryItem: OrdersHistoryItem?) {
        if (null != orderHistoryItem) {
            val orderHistoryOptionsDialog = OrderHistoryOptionsDialog()
            orderHistoryOptionsDialog.orderItem = orderHistoryItem
            // The options dialog reports its choices to the listener the presenter returns from
            // getStateFilter.
            orderHistoryOptionsDialog.listener = presenter.getStateFilter()
            orderHistoryOptionsDialog.show(
                this.supportFragmentManager,
                "ORDER_HISTORY_OPTIONS_DIALOG_TAG",
            )
        }
    }

    /**
     * Re-declares onComplete so callers can pass one callback type to launchFrom and to
     * ForwardingCallback.
     */
    interface ResultCallback : BaseActivity.OnCompleteListener2 {
        override fun onComplete()
    }

    companion object {
        /**
         * Lives in the companion object, so a single value is shared by every instance; each
         * launchFrom call replaces the callback from the previous launch.
         */
        private var pendingCallback: ResultCallback? = null

        /**
         * The companion helpers take the activity as an argument, so the lambdas built in dialogs
         * and handlers call them with that instance.
         */
        private fun retryFeedbackSend(activity: BundlesSimpleHistoryActivity) {
            activity.presenter.showEmptyState()
        }

        private fun focusView(
            activity: BundlesSimpleHistoryActivity,
            view: View,
        ) {
            activity.showKeyboard(view)
        }

        private fun openCommentOrder(activity: BundlesSimpleHistoryActivity) {
            activity.presenter.setDateFilter(OrderScreen.ORDER_COMMENT)
            activity.presenter.onRefresh()
        }

        @JvmStatic
        fun launchFrom(
            context: Context?,
            startMode: Boolean,
            callback: ResultCallback?,
        ) {
            // A null context does nothing and leaves pendingCallback unchanged.
            if (null != context) {
                val starter = Intent(context, BundlesSimpleHistoryActivity::class.java)
                starter.putExtra("START_MODE", startMode)

                // Stored before startActivity so that the callback is in place before the new
                // activity can run any exit path.
                pendingCallback = callback
                context.startActivity(starter)
            }
        }
    }

}
