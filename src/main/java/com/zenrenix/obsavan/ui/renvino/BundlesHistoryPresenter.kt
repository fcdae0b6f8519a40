/*
 * Presenter for a screen that lists bundles, opens one bundle to show its orders, and loads the
 * track of a chosen order. Each load is an RxJava chain that subscribes on the io scheduler,
 * delivers on the main thread and is added to one shared CompositeDisposable, which onStop clears.
 * The data flows from loadBundlesList to the item list; an item click runs loadBundleWithTimeZone,
 * then loadBundleOrders, then showBundlesLoaded; an order tap then runs loadOrderTrack.
 * displayType selects list or detail rendering, and showError redraws either one from data cached
 * in jaldaToProvider. setView or onEvent must run before any method that touches view, because
 * view is lateinit.
 */
package com.zenrenix.obsavan.ui.renvino

import activity.BaseActivity2
import app.analytics.AnalyticsManager
import android.content.Context
import app.renvino.BundlesDisplayType
import app.renvino.BundlesHistoryView
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryView as BundlesHistoryContract
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem
import com.zenrenix.obsavan.ui.renvino.views.BundlesHistoryDetailView
import dialog.ObsavanBaseDialog
import javax.inject.Inject
import logging.ErrorLogger
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import jaldato.JaldaToRepository
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class BundlesHistoryPresenter(private val context: Context) : BundlesHistoryContract {

    /**
     * onStop clears this container, which disposes pending loads so their callbacks no longer
     * reach the view; the container can still take new subscriptions afterwards.
     */
    private val disposables = CompositeDisposable()
    private lateinit var view: BundlesHistoryView
    private var listener: BundlesHistoryContract.BundlesHistoryListener? = null
    @Inject
    lateinit var jaldaToProvider: JaldaToRepository
    @Inject
    lateinit var loggingProvider: ErrorLogger
    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var timeProvider: OrderTimeManager
    @Inject
    lateinit var orderProvider: OrderFacade
    private var displayType = BundlesDisplayType.BUNDLES_LIST
    /**
     * These are the orders of the bundle last shown in detail, set by showBundlesLoaded and
     * searched when an order is tapped; the field is null until a bundle has loaded.
     */
    private var orders: List<JaldaToOrder>? = null

    init {
        injectDependencies()
    }

    override fun getPresenter(): AnalyticsManager = analyticsProvider

    override fun setListener(listener: BundlesHistoryContract.BundlesHistoryListener) {
        this.listener = listener
    }

    override fun getBundlesFilter(): BundlesDisplayType = displayType

    override fun setBundlesFilter(displayType: BundlesDisplayType) {
        this.displayType = displayType
    }

    override fun getListState(): JaldaToRepository = jaldaToProvider

    fun getListener(): BundlesHistoryContract.BundlesHistoryListener? = listener

    /**
     * The callback reads the listener only when it is invoked, so a listener set after the
     * callback was handed out is still reached, and a null listener turns the call into a no-op.
     */
    fun createListenerCallback(): Callback = object : Callback {
        override fun call() {
            getListener()?.call()
        }
    }

    override fun showLoading() {
        view.showDetail(createListenerCallback())
    }

    /**
     * Redraws the screen that displayType selects, using cached repository data. In list mode the
     * refresh action checks displayType again when it fires, because by then the screen may have
     * switched to detail.
     */
    override fun showError() {
        if (displayType == BundlesDisplayType.BUNDLES_LIST) {
            view.showItemList(jaldaToProvider.requirementsList, { i -> onItemClick(i as Int) }) {
                if (displayType == BundlesDisplayType.BUNDLES_LIST) {
                    loadBundlesList(true)
                }
            }
        }

        // Detail is drawn only when a bundle item and a non-empty saved order list are both
        // cached; otherwise BUNDLE_DETAIL mode draws nothing here.
        val bundleItem = jaldaToProvider.bundleHistoryItem
        val orders = jaldaToProvider.savedOrders
        if (displayType == BundlesDisplayType.BUNDLE_DETAIL
                && bundleItem != null && orders != null && orders.isNotEmpty()) {
            view.showBundles(bundleItem,
                    orders,
                    { getListener()?.call() },
                    jaldaToProvider.currentWorkType,
                    jaldaToProvider.workTypesList,
                    jaldaToProvider.bundleOrdersMap) { orderId ->
                val id = orderId as Long
                // Ids of zero or below are ignored, and so is any id not found in this.orders (for
                // example while it is still null), which is a different list from the local
                // savedOrders.
                if (id > 0) {
                    // Looks the order up among the orders of the loaded bundle
                    val currentOrder = this.orders?.find { it.orderId == id }
                    if (currentOrder != null) {
                        // lastOrder is set before the request so that onTrackLoadSuccess attaches
                        // the points to this order.
                        jaldaToProvider.lastOrder = currentOrder
                        loadOrderTrack(id)
                    }
                }
            }
        }
    }

    override fun updateBundles() {
        // Steps the animation state back one level, ATTRS to STATE to NONE; NONE and any other
        // state stay unchanged. From ATTRS it takes two calls before hasBundles returns true.
        when (view.animationState) {
            BundlesHistoryDetailView.DisplayMode.STATE -> {
                view.animationState = BundlesHistoryDetailView.DisplayMode.NONE
            }
            BundlesHistoryDetailView.DisplayMode.ATTRS -> {
                view.animationState = BundlesHistoryDetailView.DisplayMode.STATE
            }
            else -> {
            }
        }
    }

    override fun hasBundles(): Boolean = view.animationState == BundlesHistoryDetailView.DisplayMode.NONE

    /**
     * Passes false, so loadRequirementsAsync is not forced, unlike the retry and refresh paths,
     * which pass true.
     */
    override fun refreshBundlesList() {
        if (displayType == BundlesDisplayType.BUNDLES_LIST) {
            loadBundlesList(false)
        }
    }

    fun setView(view: BundlesHistoryView) {
        this.view = view
    }

    /**
     * The cast throws ClassCastException for anything that is not a BundlesHistoryView, including
     * null.
     */
    override fun onEvent(data: Any?) {
        setView(data as BundlesHistoryView)
    }

    // Loading starts from the activity's onCreate (refreshBundlesList), not from onStart.
    override fun onStart() {}

    override fun onStop() {
        view.clearDisplay()
        disposables.clear()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundlesHistoryPresenter(this)
    }

    /**
     * The index is bounds-checked against the current requirementsList, and null entries are
     * skipped. Buttons are set to true, true before a load starts and are reset to false, false
     * when a load ends or fails.
     */
    private fun onItemClick(i: Int) {
        val bundles = jaldaToProvider.requirementsList
        if (bundles != null && bundles.isNotEmpty()
                && i >= 0 && i < bundles.size) {
            val bundleItem = bundles[i] as BundlesHistoryItem?
            if (bundleItem != null) {
                view.setButtonsEnabled(true, true)
                loadBundleWithTimeZone(bundleItem)
            }
        }
    }

    /**
     * The zone result is unused; its success only lets the bundle's orders load next, and its
     * failure offers a retry of this step.
     */
    private fun loadBundleWithTimeZone(item: BundlesHistoryItem) {
        val dp = timeProvider.observeBundleItemZone(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t -> loadBundleOrders(item) }
                        , { e -> showBundleDetailError(e, item) })

        disposables.add(dp)

    }

    private fun loadOrderTrack(id: Long) {
        view.setButtonsEnabled(true, true)
        val dp = orderProvider.refreshOrder(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ track -> onTrackLoadSuccess(track) }
                        , { e -> showTrackLoadError(e, id) })

        disposables.add(dp)
    }

    private fun loadBundleOrders(item: BundlesHistoryItem) {
        // The map runs on the io thread, so the synchronous getOrderHistory call stays off the
        // main thread. doOnSuccess then runs on the main thread before showBundlesLoaded; an empty
        // list leaves lastOrder as it was.
        val dp = (jaldaToProvider.loadBundleById(item.id) as Single<List<JaldaToOrder>>)
                .subscribeOn(Schedulers.io())
                .map { orders ->
                    // The first order of the bundle gets its track and becomes the current one
                    if (orders.isNotEmpty()) {
                        val mainOrder = orders[0]
                        if (mainOrder != null) {
                            mainOrder.mapPoints = orderProvider.getOrderHistory(mainOrder.orderId)
                        }
                    }
                    orders
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { orders -> orders.firstOrNull()?.let { jaldaToProvider.lastOrder = it } }
                .subscribe({ bundleOrders -> showBundlesLoaded(bundleOrders, item) }
                        , { e -> showOrderTrackError(e, item) })

        disposables.add(dp)
    }

    private fun showBundleDetailError(e: Throwable, item: BundlesHistoryItem) {
        loggingProvider.logError(e)
        view.setButtonsEnabled(false, false)
        val caption = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        val repeat = context.getString(R.string.chat_msg_send_error_repeat)
        view.showConfirmation(caption, repeat) {
            loadBundleWithTimeZone(item)
        }
    }

    private fun showOrderTrackError(e: Throwable, item: BundlesHistoryItem) {
        // An account-blocked error still gets logged and still shows the retry dialog after onBack
        // is called.
        if (e is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
        }
        loggingProvider.logError(e)
        view.setButtonsEnabled(false, false)
        val caption = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        val repeat = context.getString(R.string.chat_msg_send_error_repeat)
        view.showConfirmation(caption, repeat) {
            loadBundleOrders(item)
        }
    }

    private fun showTrackLoadError(e: Throwable, id: Long) {
        if (e is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
        }
        loggingProvider.logError(e)
        view.setButtonsEnabled(false, false)
        val caption = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        val repeat = context.getString(R.string.chat_msg_send_error_repeat)
        view.showConfirmation(caption, repeat) {
            loadOrderTrack(id)
        }
    }

    /**
     * The track is attached to whichever order lastOrder holds, either the tapped one or the
     * bundle's first order; if lastOrder is null, the points are dropped.
     */
    private fun onTrackLoadSuccess(track: ArrayList<MapGeoPosition>) {
        view.setButtonsEnabled(false, false)
        jaldaToProvider.lastOrder?.mapPoints = track
        view.hideDialog()
    }

    /**
     * The orders and the history item are stored before the check. A non-empty list switches to
     * detail mode and draws it through showError. An empty list keeps list mode, and the alert is
     * shown only when the context is a BaseActivity2.
     */
    private fun showBundlesLoaded(orders: List<JaldaToOrder>, item: BundlesHistoryItem) {
        this.orders = orders
        view.setButtonsEnabled(false, false)
        jaldaToProvider.historyItem = item
        if (orders.isNotEmpty()) {
            setBundlesFilter(BundlesDisplayType.BUNDLE_DETAIL)
            showError()
        } else {
            if (context is BaseActivity2) {
                ObsavanBaseDialog.DialogBuilder(context)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessageRes(R.string.empty_orders_bundle_dialog_msg)
                        .setButton0Res(android.R.string.ok, null)
                        .setCancelable(true)
                        .build(null)
            }
        }
    }

    private fun loadBundlesList(forceLoadRequirements: Boolean) {
        view.setButtonsEnabled(true, true)
        // Work types load first and their result is discarded; requirements load only after that
        // succeeds, so a failure in either step reaches onBundlesListLoadError. The inner
        // subscribeOn keeps the second request on io.
        val dp = (jaldaToProvider.loadWorkTypesAsync() as Single<Any>)
                .subscribeOn(Schedulers.io())
                .flatMap { workTypes ->
                    (jaldaToProvider.loadRequirementsAsync(forceLoadRequirements) as Single<List<BundlesHistoryItem>>)
                            .subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ requirements -> onBundlesListLoadSuccess(requirements) }
                        , { e -> onBundlesListLoadError(e) })

        disposables.add(dp)
    }

    private fun onBundlesListLoadError(e: Throwable) {
        if (e is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
        }
        loggingProvider.logError(e)
        view.setButtonsEnabled(false, false)
        val caption = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        val repeat = context.getString(R.string.chat_msg_send_error_repeat)
        view.showConfirmation(caption, repeat) {
            loadBundlesList(true)
        }
    }

    /**
     * For a null or empty result the list is not redrawn and showProgress(true) is called; a
     * non-empty result hides progress and shows the list, and its refresh action forces a reload.
     */
    private fun onBundlesListLoadSuccess(requirements: List<BundlesHistoryItem>?) {
        view.setButtonsEnabled(false, false)
        if (requirements != null && requirements.isNotEmpty()) {
            view.showProgress(false)
            view.showItemList(requirements, { i -> onItemClick(i as Int) }) {
                if (displayType == BundlesDisplayType.BUNDLES_LIST) {
                    loadBundlesList(true)
                }
            }
        } else {
            view.showProgress(true)
        }
    }
}
