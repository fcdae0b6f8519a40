package com.zenrenix.obsavan.ui.current_orders

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.analytics.AnalyticsManager
import app.drararex.DraraRexManager
import app.currentorders.CurrentOrdersFilter
import app.currentorders.CurrentOrdersView
import app.dialogs4.DatePickerDialog2
import app.dialogs.OrderDialogs
import logging.ErrorLogger
import app.notices.NoticeDialog
import app.order.OrderFacade
import app.orders2.OrderInfo
import app.orders.SpecialOrdersAdapter
import app.ordertime.OrderTimeManager
import app.payment.PaymentManager
import requirements.RequirementsRepository
import app.routes.RoutesState
import app.sharing.DralaRixOrderManager
import jaldato.JaldaToRepository
import clientinfo.ClientInfoManager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.crew_types_provider.internal.CrewTypeUtils
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.obsavan.provider.order_provider.models.order_models.Order
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus
import com.zenrenix.obsavan.ui.current_orders.views.DateControlsView
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.NumberUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import config.AuthManager
import app.vtm.selection.VtmCityManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Built with an Android Context that supplies strings, colours and dialogs; showDatePicker and
 * onScreenShown cast it to AppCompatActivity, so it must be one when those run.
 */
class CurrentOrdersPresenter(private val context: Context) : CurrentOrdersContract {

    /**
     * Set by attachView; being lateinit, any view call made before attachView throws.
     */
    internal lateinit var view: CurrentOrdersView
    /**
     * Non-null while the orders stream is live; loadOrders returns early while it is set, and
     * disposeOrdersLoading nulls it so a later load can start.
     */
    private var ordersDisposable: Disposable? = null
    /**
     * Shared by loadBundles and loadSimpleBundles, so at most one of the two bundle streams is
     * live at a time; isNewFlowEnabled decides which of them may start.
     */
    private var bundlesDisposable: Disposable? = null
    /**
     * Holds the loadBundleById request started by openBundle, stopped by disposeAddressLoading.
     */
    private var addressDisposable: Disposable? = null
    /**
     * Handed to the view in setupBundlesTabs; disposeSimpleBundlesLoading disposes it, and
     * onSimpleBundlesLoaded swaps in a fresh one, because a disposed CompositeDisposable
     * immediately disposes anything added to it later.
     */
    private var simpleBundlesDisposables: CompositeDisposable = CompositeDisposable()
    /**
     * Collects the one-shot requests: the date list fetch and the cancel, start and finish calls.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Decides which list refreshCurrentTab loads, the new-item button label and whether that
     * button shows; NONE makes onScreenShown show a notice instead of loading.
     */
    private var currentTab: CurrentOrdersFilter = CurrentOrdersFilter.ORDERS

    /**
     * Last sorted orders; filterOrdersByTab reads this cache, not the view, when a chip changes.
     */
    private val orders: ArrayList<Order> = ArrayList()
    private val bundles: ArrayList<OrderBundle> = ArrayList()
    /**
     * Last sorted simple bundles for selectedDate; activeSimpleBundles and findSimpleBundleById
     * read from it, so bundle actions act on the list from the most recent load.
     */
    private val simpleBundles: ArrayList<JaldaToOrder> = ArrayList<JaldaToOrder>()

    /**
     * Day whose simple bundles loadSimpleBundles requests; it starts at construction time, moves
     * with the day arrows or the picker, and resets to now when the orders tab is chosen.
     */
    private var selectedDate: Date = Date()
    private var dateFormatPattern: String = "dd.MM.yyyy"

    /**
     * Uses Locale.US so digits stay ASCII whatever the device locale; day and month are
     * zero-padded, giving a ten-character label with dots between day, month and year.
     */
    private fun formatSelectedDate(): String {
        val sdf = SimpleDateFormat(dateFormatPattern, Locale.US)
        return sdf.format(selectedDate)
    }

    /**
     * Receives navigation and error decisions; while it is null, shouldRetry answers false and
     * isListenerAttached is false, so both bundle loads are skipped.
     */
    private var listener: CurrentOrdersContract.Listener? = null

    @Inject
    lateinit var spTransportProvider: JaldaToRepository

    @Inject
    lateinit var draraRexProvider: DraraRexManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var orderProvider: OrderFacade

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var timeProvider: OrderTimeManager

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var requirementsProvider: RequirementsRepository

    @Inject
    lateinit var applicationProvider: ApplicationProvider

    @Inject
    lateinit var routesProvider: RoutesState

    @Inject
    lateinit var dralaRixProvider: DralaRixOrderManager

    init {
        injectDependencies()
    }

    override val ordersState: JaldaToRepository
        get() = spTransportProvider

    /**
     * Each day step moves selectedDate by one day, redraws the date label with a freshly built
     * listener, shows loading and reloads the simple bundles for the new day through
     * refreshAllLists.
     */
    private fun createDateControlsListener(): DateControlsView.DateChangeListener {
        return object : DateControlsView.DateChangeListener {
            /**
             * Opening the picker first fetches the days that have bundles, through
             * reloadBundleStatus, so the dialog can mark them.
             */
            override fun onDatePickerRequested() {
                reloadSpTransportData()
            }

            override fun onPreviousDay() {
                // Calendar arithmetic rolls across month and year edges, so stepping back from the
                // first of a month lands on the last day of the previous month.
                val cal = Calendar.getInstance()
                cal.time = selectedDate
                cal.add(Calendar.DAY_OF_YEAR, -1)
                selectedDate = cal.time
                view.showDatePicker(formatSelectedDate(), createDateControlsListener())
                view.showLoading()
                refreshAllLists()
            }

            /**
             * Mirror of onPreviousDay, one day forward.
             */
            override fun onNextDay() {
                val cal = Calendar.getInstance()
                cal.time = selectedDate
                cal.add(Calendar.DAY_OF_YEAR, 1)
                selectedDate = cal.time
                view.showDatePicker(formatSelectedDate(), createDateControlsListener())
                view.showLoading()
                refreshAllLists()
            }
        }
    }

    /**
     * Thin indirection to reloadBundleStatus; it serves as the date-picker request and as the
     * retry action in onCancelOrderError.
     */
    private fun reloadSpTransportData() {
        reloadBundleStatus()
    }

    /**
     * Old-flow bundle load. It returns early when no listener is active, when the new flow is on
     * (loadSimpleBundles covers that case), or while a bundle stream is already live.
     */
    fun loadBundles() {
        if (!isListenerAttached) return

        if (spTransportProvider.isNewFlowEnabled()) return

        if (bundlesDisposable != null) return

        // Lists are cleared and the loading state shown before subscribing. Each upstream failure
        // goes to shouldRetry: true waits 3000 ms and resubscribes the whole source, false passes
        // the error on to onBundlesLoadError. Each emitted list is mapped item by item on io to
        // fill missing departure timezones, then delivered on the main thread.
        view.clearOrders()
        view.setListsVisible(true, true)

        // The stream syncs the bundle cache on every poll and emits the synced bundles.
        bundlesDisposable = (spTransportProvider.createBundleObservable() as Flowable<List<OrderBundle>>)
                .subscribeOn(Schedulers.io())
                // Повторяем загрузку через 3 секунды, пока слушатель разрешает повтор после ошибки
                .retryWhen { flowable ->
                    flowable.flatMap { e -> if (shouldRetry(e)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error<Long>(e) }
                }
                .flatMap { bundles ->
                    Flowable.fromIterable(bundles)
                            .subscribeOn(Schedulers.io())
                            .map { bundle ->
                                fillDepartureTimezone(bundle)!!
                            }
                            .toList()
                            .toFlowable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bundles ->
                    onBundlesLoaded(bundles)
                }, {
                    onBundlesLoadError(it)
                })
    }

    /**
     * Orders load. Unlike the bundle loads it does not check the listener; its only guard is an
     * already live stream. Each started load logs a list-open analytics event.
     */
    fun loadOrders() {
        if (ordersDisposable != null) return

        view.clearOrders()
        view.setListsVisible(true, true)
        trackOrdersListOpen()
        // observeOrders(true) may emit many lists. Each list gets timezones filled for prior
        // orders before onOrdersLoaded sorts and shows it. The retry rule matches loadBundles: if
        // the listener accepts two errors in a row, the source is resubscribed twice, each time
        // after a 3 s wait.
        ordersDisposable = orderProvider.observeOrders(true)
                .subscribeOn(Schedulers.io())
                .retryWhen { flowable ->
                    flowable.flatMap { e -> if (shouldRetry(e)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error<Long>(e) }
                }
                .flatMap { list ->
                    Flowable.fromIterable(list)
                            .subscribeOn(Schedulers.io())
                            .map { order ->
                                fillOrderTimezone(order)!!
                            }
                            .toList()
                            .toFlowable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ orders ->
                    onOrdersLoaded(orders)
                }, {
                    onOrdersLoadError(it)
                })
    }

    /**
     * New-flow load of simple bundles for selectedDate and the city key from VtmCityManager. It
     * returns early without an active listener, when the new flow is off, or while
     * bundlesDisposable is set; this is why refreshAllLists and the bundle actions dispose that
     * stream before calling here.
     */
    fun loadSimpleBundles() {
        if (!isListenerAttached) return

        if (!spTransportProvider.isNewFlowEnabled()) return

        if (bundlesDisposable != null) return

        view.clearOrders()
        view.setListsVisible(true, true)
        trackOrdersListOpen()
        // Retry and timezone filling follow the same pattern as loadBundles, using
        // fillSimpleBundleTimezone; results reach onSimpleBundlesLoaded on the main thread.
        bundlesDisposable = (spTransportProvider.loadBundlesByDate(selectedDate, VtmCityManager.getInstance().getSelectedVtmKey()) as Flowable<List<JaldaToOrder>>)
                .subscribeOn(Schedulers.io())
                .retryWhen { flowable ->
                    flowable.flatMap { e -> if (shouldRetry(e)) Flowable.timer(3000L, TimeUnit.MILLISECONDS) else Flowable.error<Long>(e) }
                }
                .flatMap { list ->
                    Flowable.fromIterable(list)
                            .subscribeOn(Schedulers.io())
                            .map { bundle ->
                                fillSimpleBundleTimezone(bundle)!!
                            }
                            .toList()
                            .toFlowable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bundles ->
                    onSimpleBundlesLoaded(bundles)
                }, {
                    onSimpleBundlesLoadError(it)
                })
    }

    /**
     * Fetches the days that have bundles and opens the picker with them; on failure,
     * onCancelOrderError offers a retry that comes back here.
     */
    fun reloadBundleStatus() {
        view.setListsVisible(true, true)
        val disposable = (spTransportProvider.loadBundleListAsync() as Single<List<*>>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dates ->
                    showDatePicker(dates)
                }, { error ->
                    onCancelOrderError(error)
                })
        disposables.add(disposable)
    }

    /**
     * Asks the listener whether a load error should be retried; with no listener the answer is
     * false, so the error becomes final.
     */
    fun shouldRetry(e: Throwable): Boolean {
        return listener?.handleLoadError(e) ?: false
    }

    /**
     * Hides the loading state and keeps only the Calendar entries of dates, as a set, so any other
     * element type is dropped and duplicate days collapse into one.
     */
    fun showDatePicker(dates: List<*>) {
        view.setListsVisible(false, false)
        // Throws ClassCastException unless context is an AppCompatActivity, which supplies the
        // fragment manager used to show the dialog.
        val activity: FragmentActivity = context as AppCompatActivity
        val dialog = DatePickerDialog2(activity, dates.filterIsInstance<Calendar>().toSet())
        // A null calendar leaves selectedDate and the list unchanged; a real pick updates the
        // label and reloads through refreshAllLists.
        dialog.setListener { calendar: Calendar? ->
            if (calendar != null) {
                selectedDate = calendar.time
                view.showDatePicker(formatSelectedDate(), createDateControlsListener())
                view.showLoading()
                refreshAllLists()
            }
        }
        val calendar = Calendar.getInstance()
        calendar.time = selectedDate
        // The picker opens on the selected day truncated to its start, with the days that have
        // bundles highlighted. Days after today cannot be picked.
        dialog.setSelectedDate(DateTimeHelper.truncateToDay(calendar))
        dialog.setMaxDate(Calendar.getInstance())
        dialog.setCancelable(true)
        dialog.setMarkToday(true)
        dialog.show(activity.supportFragmentManager, "OBSAVAN_DATE_PICKER_DIALOG_TAG")
    }

    /**
     * Disposing first clears ordersDisposable, so the repeat action's loadOrders passes its guard.
     * A blocked account also closes the screen via onClose, but the empty list, toast and retry
     * prompt are still applied afterwards.
     */
    fun onOrdersLoadError(e: Throwable) {
        disposeOrdersLoading()
        if (e is AuthCooldownHelper.AccountBlockedException) {
            listener?.onClose()
        }

        orders.clear()
        view.setListsVisible(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setRefreshEnabled(false, null)
        view.showToast(context.getString(R.string.orders_activity_empty_list))
        view.setActionButtonState(true)
        view.showConfirmation(context.getString(R.string.family_payments_data_load_failure_msg), context.getString(R.string.favorite_address_sync_repeat)) { this.loadOrders() }

        loggingProvider.logError(e)
    }

    /**
     * Keeps only what orderProvider.filterOrders returns, sorts it by orderComparator and caches
     * it, then shows the subset that matches the chip currently selected in the view.
     */
    fun onOrdersLoaded(orders: List<CreatedOrder?>) {
        val filteredOrders = orderProvider.filterOrders(orders)
        Collections.sort(filteredOrders, orderComparator)

        this.orders.clear()
        this.orders.addAll(filteredOrders as List<Order>)
        // Refresh and chip callbacks are enabled only for a family account super user; missing
        // client info counts as false.
        val shouldDisplayDateControls = clientInfoProvider.getClientInfo()?.isFamilyAccountForSuperUser ?: false

        // The count comes from filtering the incoming list again, so it covers every filtered
        // order, not only the chip subset shown below.
        view.setOrdersCount(orderProvider.filterOrders(orders).size)
        view.setListsVisible(false, false)
        view.setOrdersAdapterContent(filterOrdersByTab(view.selectedChip))
        view.setRefreshEnabled(shouldDisplayDateControls, createChipTabSelection())
        view.clearOrders()
        view.setActionButtonState(true)
    }

    /**
     * Same error pattern as onOrdersLoadError, applied to old-flow bundles; the repeat action
     * reruns loadBundles.
     */
    fun onBundlesLoadError(e: Throwable) {
        disposeBundlesLoading()
        if (e is AuthCooldownHelper.AccountBlockedException) {
            listener?.onClose()
        }

        bundles.clear()
        view.setListsVisible(false, false)
        view.setBundlesAdapterContent(ArrayList<OrderBundle>())
        view.setRefreshEnabled(false, null)
        view.showToast(context.getString(R.string.renvino_empty))
        view.setActionButtonState(true)
        view.showConfirmation(context.getString(R.string.family_payments_data_load_failure_msg), context.getString(R.string.favorite_address_sync_repeat)) { this.loadBundles() }

        loggingProvider.logError(e)
    }

    /**
     * Sorts the incoming list in place by bundleComparator before copying it into the cache, so
     * the cache and the adapter see the same order.
     */
    fun onBundlesLoaded(bundles: MutableList<OrderBundle>) {
        Collections.sort(bundles, bundleComparator)
        this.bundles.clear()
        this.bundles.addAll(bundles)

        view.setBundlesCount(this.bundles.size)
        view.setListsVisible(false, false)
        view.setBundlesAdapterContent(bundles)
        view.setRefreshEnabled(false, null)
        view.clearOrders()
        view.setActionButtonState(true)
    }

    /**
     * Sorts by simpleBundleComparator and caches the list. The tabs receive only
     * activeSimpleBundles, so aborted bundles stay cached and counted but are not shown.
     */
    fun onSimpleBundlesLoaded(bundles: MutableList<JaldaToOrder>) {
        Collections.sort(bundles, simpleBundleComparator)
        this.simpleBundles.clear()
        this.simpleBundles.addAll(bundles)

        if (simpleBundlesDisposables.isDisposed()) {
            simpleBundlesDisposables = CompositeDisposable()
        }

        view.setBundlesCount(this.simpleBundles.size)
        // A day with no bundles also tells the repository to clear its bundle orders.
        if (this.simpleBundles.isEmpty()) {
            spTransportProvider.clearBundleOrders()
        }
        view.setListsVisible(false, false)
        view.setupBundlesTabs(activeSimpleBundles(), createBundleActionListener(), simpleBundlesDisposables)
        view.setRefreshEnabled(false, null)
        view.clearOrders()
        view.setActionButtonState(true)
    }

    /**
     * Error path for simple bundles; disposing bundlesDisposable lets the repeat action's
     * loadSimpleBundles start again.
     */
    fun onSimpleBundlesLoadError(e: Throwable) {
        disposeBundlesLoading()
        if (e is AuthCooldownHelper.AccountBlockedException) {
            listener?.onClose()
        }

        simpleBundles.clear()
        view.setListsVisible(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setRefreshEnabled(false, null)
        view.showToast(context.getString(R.string.orders_activity_empty_list))
        view.setActionButtonState(true)
        view.showConfirmation(context.getString(R.string.family_payments_data_load_failure_msg), context.getString(R.string.favorite_address_sync_repeat)) { this.loadSimpleBundles() }

        loggingProvider.logError(e)
    }

    /**
     * On ORDERS with multiple orders allowed, the button shows while active orders are below the
     * maximum: 2 of 3 shows it, 3 of 3 hides it. Without that permission it shows only when there
     * is no active order. BUNDLES always shows it and NONE never does.
     */
    fun isNewItemButtonShown(): Boolean {
        var result = false
        when (currentTab) {
            CurrentOrdersFilter.NONE -> result = false
            CurrentOrdersFilter.ORDERS -> {
                val pending = orderProvider.getActiveOrdersCount()
                val max = orderProvider.getMaxOrdersCount()
                result = if (orderProvider.isMultipleOrdersAllowed()) {
                    pending < max
                } else {
                    pending == 0
                }
            }
            CurrentOrdersFilter.BUNDLES -> result = true
        }
        return result
    }

    /**
     * Only stores the filter; callers trigger any reload themselves.
     */
    override fun setCurrentFilter(filter: CurrentOrdersFilter) {
        currentTab = filter
    }

    /**
     * Stops the orders, bundle and address streams and disposes the simple-bundle composite.
     */
    override fun onStop() {
        disposeBundlesLoading()
        disposeOrdersLoading()
        disposeAddressLoading()
        disposeSimpleBundlesLoading()
    }

    override fun attachView(view: CurrentOrdersView) {
        this.view = view
    }

    /**
     * ORDERS loads orders. BUNDLES shows the date controls and loads simple bundles when the new
     * flow is on, or loads old-flow bundles otherwise. NONE loads nothing.
     */
    private fun refreshCurrentTab() {
        if (currentTab == CurrentOrdersFilter.ORDERS) {
            loadOrders()
        } else if (currentTab == CurrentOrdersFilter.BUNDLES) {
            if (spTransportProvider.isNewFlowEnabled()) {
                view.showDatePicker(formatSelectedDate(), createDateControlsListener())
                loadSimpleBundles()
            } else {
                loadBundles()
            }
        }
    }

    /**
     * Restarts the simple-bundle load for a changed date. The live stream must be disposed first,
     * or loadSimpleBundles would stop at its bundlesDisposable guard.
     */
    private fun refreshAllLists() {
        disposeBundlesLoading()
        disposeSimpleBundlesLoading()
        loadSimpleBundles()
    }

    override val screenTitle: String
        get() {
            val title: String
            // && binds tighter than ||. Without bundle permission the orders title is used. With
            // permission, the bundles title needs both visible non-special crew types and a
            // connection; if either is missing, the only-bundles title is used.
            if (draraRexProvider.hasVisibleNonSpecialTypes() && isConnected() || !spTransportProvider.isBundleAllowed()) {
                title = if (spTransportProvider.isBundleAllowed()) {
                    context.getString(R.string.bundles_title)
                } else {
                    context.getString(R.string.orders_activity_title)
                }
            } else {
                title = context.getString(R.string.only_bundles_title)
            }
            return title
        }

    /**
     * With NONE it shows the notice and reports the dismissal to the listener instead of loading;
     * any other filter refreshes its list.
     */
    override fun onScreenShown() {
        if (currentTab == CurrentOrdersFilter.NONE) {
            NoticeDialog.show(context as AppCompatActivity) {
                listener?.onNoticeDismissed()
            }
            return
        }

        refreshCurrentTab()
    }

    /**
     * Enables tabs per shouldShowTabs and passes them the bundle and order counts. When the
     * new-item button should show, showDialog gets the tab's label and createRetryAction, which
     * starts a new bundle or order. It then wires the click handlers for the three adapters.
     */
    override fun setupView() {
        val buttonText = if (currentTab == CurrentOrdersFilter.BUNDLES) {
            context.getString(R.string.orders_list_new_bundle)
        } else {
            context.getString(R.string.orders_list_new_order)
        }
        view.setTabEnabled(shouldShowTabs(), createTabListener(), bundleCount, orderProvider.getOrdersCount(true))
        if (isNewItemButtonShown()) {
            view.showDialog(buttonText, createRetryAction())
        } else {
            view.showContent()
        }
        view.setupOrdersAdapter(createOrdersClickHandler())
        view.setupBundlesAdapter(createBundleClickHandler())
        view.setupSimpleBundlesAdapter(createSimpleBundleClickHandler())
    }

    /**
     * Stops both list streams, shows loading and disables the action button. It then resets
     * routes, session, crew type, JaldaTo and requirement selections before the listener opens
     * order creation and finishes this screen, and logs a new-order event last.
     */
    fun startNewOrder() {
        disposeBundlesLoading()
        disposeOrdersLoading()
        view.setListsVisible(true, true)
        view.setActionButtonState(false)

        routesProvider.setEnabled(false)

        applicationProvider.clearSession()
        draraRexProvider.setCrewTypeSelected(false)
        spTransportProvider.setJaldaToSelected(false)
        requirementsProvider.resetSelection()
        draraRexProvider.clearSortedLists()

        listener?.openOrderCreation()
        listener?.onFinish()

        trackNewOrderFromList()
    }

    /**
     * Same reset as startNewOrder, shaped for a bundle: the current order id becomes 0, a JaldaTo
     * crew type is selected when available and JaldaTo selection is set to true. The crew type
     * selected flag is not cleared here, and no analytics event is logged.
     */
    fun startNewBundle() {
        disposeBundlesLoading()
        disposeOrdersLoading()
        view.setListsVisible(true, true)
        view.setActionButtonState(false)

        routesProvider.setEnabled(false)

        applicationProvider.clearSession()
        spTransportProvider.setCurrentOrderId(0L)

        CrewTypeUtils.selectJaldaToIfAvailable()
        spTransportProvider.setJaldaToSelected(true)
        requirementsProvider.resetSelection()
        draraRexProvider.clearSortedLists()

        listener?.openOrderCreation()
        listener?.onFinish()
    }

    override fun setListener(listener: CurrentOrdersContract.Listener) {
        this.listener = listener
    }

    override val draraRexState: DraraRexManager
        get() = draraRexProvider

    override val orderState: OrderFacade
        get() = orderProvider

    /**
     * Returns the visible crew types when the list is non-empty. Otherwise it wraps the hidden
     * crew type from findHiddenCrewType(null) in a one-item list, or returns null when there is
     * none.
     */
    val draraRexForSelection: List<CrewType>?
        get() {
            val draraRex = draraRexProvider.getCrewTypeList(false) as List<CrewType>?
            if (!draraRex.isNullOrEmpty()) {
                return draraRex
            }
            val defaultCrew = draraRexProvider.findHiddenCrewType(null)
            return if (defaultCrew != null) {
                listOf(defaultCrew)
            } else null
        }

    /**
     * The new flow counts entries in the bundle orders map, giving 0 when the map is null; the old
     * flow asks the repository for its stored count.
     */
    val bundleCount: Int
        get() {
            return when {
                spTransportProvider.isNewFlowEnabled() -> spTransportProvider.getBundleOrdersMap()?.size ?: 0
                else -> spTransportProvider.getBundleOrdersCount()
            }
        }

    /**
     * Clears the shown lists and reloads whatever the current tab displays.
     */
    override fun refresh() {
        view.clearOrders()
        refreshCurrentTab()
    }

    override val sharingPanelState: DralaRixOrderManager
        get() = dralaRixProvider

    /**
     * True only when a listener is set and reports itself active.
     */
    val isListenerAttached: Boolean
        get() = listener?.isActive() ?: false

    /**
     * With no active listener this returns true without consulting the crew list; with one, it
     * requires a non-empty list from draraRexForSelection.
     */
    fun hasVisibleBundles(): Boolean {
        val list = draraRexForSelection
        return if (isListenerAttached) {
            list != null && !list.isEmpty()
        } else {
            true
        }
    }

    /**
     * Tabs show only when online, with an active listener and a non-empty crew type list.
     */
    fun shouldShowTabs(): Boolean {
        if (!isConnected()) {
            return false
        }
        return isListenerAttached && hasVisibleBundles()
    }

    fun isConnected(): Boolean {
        return applicationProvider.isOnline()
    }

    /**
     * Drops ABORTED bundles from the cache; an empty cache returns a new empty list.
     */
    fun activeSimpleBundles(): List<JaldaToOrder> {
        if (simpleBundles.isEmpty()) {
            return ArrayList()
        }

        return simpleBundles.filter { it.state != JaldaToStatus.ABORTED }
    }

    /**
     * Mutates and returns the same instance. Only a missing departure timezone is filled, so one
     * already set is kept; null input gives null.
     */
    fun fillDepartureTimezone(orderBundle: OrderBundle?): OrderBundle? {
        return orderBundle?.apply {
            if (departureTimezone == null) {
                departureTimezone = timeProvider.getZoneFromOrderBundle(this)
            }
        }
    }

    /**
     * Unlike fillDepartureTimezone, this overwrites the zone, and only for prior bundles; other
     * bundles come back untouched.
     */
    fun fillSimpleBundleTimezone(bundle: JaldaToOrder?): JaldaToOrder? {
        bundle?.apply {
            if (isPrior) {
                departureTimezone = timeProvider.getZoneFromJaldaTo(this)
            }
        }

        return bundle
    }

    /**
     * Same rule as fillSimpleBundleTimezone, applied to created orders.
     */
    fun fillOrderTimezone(order: CreatedOrder?): CreatedOrder? {
        order?.apply {
            if (isPrior) {
                departureTimezone = timeProvider.getZoneFromCreatedOrder(this)
            }
        }

        return order
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectCurrentOrdersPresenter(this)
    }

    /**
     * Orders bundles by startTime, parsed as ISO and compared in whole seconds, then by id. A
     * missing start time counts as the moment of comparison, so it sorts after a bundle that
     * started an hour ago. Times 400 ms and 900 ms past the same second tie and fall through to
     * id. A parse failure is logged and the pair compares equal.
     */
    val bundleComparator: Comparator<OrderBundle?>
        get() = Comparator { b1, b2 ->
            try {
                val calendar1: Calendar?
                val calendar2: Calendar?

                if (b1 != null && !b1.startTime.isNullOrEmpty()) {
                    calendar1 = DateTimeHelper.parseIsoCalendar(b1.startTime)
                } else {
                    calendar1 = Calendar.getInstance()
                }

                if (b2 != null && !b2.startTime.isNullOrEmpty()) {
                    calendar2 = DateTimeHelper.parseIsoCalendar(b2.startTime)
                } else {
                    calendar2 = Calendar.getInstance()
                }

                if (calendar1 != null && calendar2 != null) {
                    val result = calendar1.timeInMillis.div(1000).compareTo(calendar2.timeInMillis.div(1000))

                    if (result != 0) {
                        return@Comparator result
                    }
                    if (b1 != null && b2 != null) {
                        return@Comparator b1.id.compareTo(b2.id)
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.getInstance().logError(e)
            }

            0
        }

    /**
     * Parses sourceTime as a 14-digit year-month-day-hour-minute-second string, with a new
     * SimpleDateFormat per comparison, then compares milliseconds and breaks ties by orderId. A
     * null time counts as now; a parse failure is logged and yields 0.
     */
    val simpleBundleComparator: Comparator<JaldaToOrder?>
        get() = Comparator<JaldaToOrder?> { order1: JaldaToOrder?, order2: JaldaToOrder? ->
            val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            try {
                val date1 = if (order1 != null && order1.sourceTime != null) format.parse(order1.sourceTime!!) else Date()
                val date2 = if (order2 != null && order2.sourceTime != null) format.parse(order2.sourceTime!!) else Date()
                if (date1 != null && date2 != null) {
                    val result = date1.time.compareTo(date2.time)
                    if (result != 0) {
                        return@Comparator result
                    }
                    if (order1 != null && order2 != null) {
                        return@Comparator order1.orderId.compareTo(order2.orderId)
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.getInstance().logError(e)
            }
            0
        }

    /**
     * Same rules as simpleBundleComparator, applied to created orders.
     */
    val orderComparator: Comparator<CreatedOrder?>
        get() = Comparator { o1: CreatedOrder?, o2: CreatedOrder? ->
            val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            val date1: Date?
            val date2: Date?
            try {
                date1 = if (o1 != null && o1.sourceTime != null) format.parse(o1.sourceTime!!) else Date()
                date2 = if (o2 != null && o2.sourceTime != null) format.parse(o2.sourceTime!!) else Date()
                if (date1 != null && date2 != null) {
                    val result = date1.time.compareTo(date2.time)
                    if (result != 0) {
                        return@Comparator result
                    }
                    if (o1 != null && o2 != null) {
                        return@Comparator o1.orderId.compareTo(o2.orderId)
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.getInstance().logError(e)
            }
            0
        }

    /**
     * Each action looks the bundle up in the cached simpleBundles by id when tapped, then asks for
     * confirmation. Only a confirmed dialog runs startBundle, cancelBundle or finishBundle, and an
     * unknown id is passed on as null.
     */
    fun createBundleActionListener(): SpecialOrdersAdapter.OrderActionListener {
        return object : SpecialOrdersAdapter.OrderActionListener {
            override fun onStart(id: Long) {
                val bundle = findSimpleBundleById(id)
                OrderDialogs.showStartWorkDialog(context) { startBundle(bundle) }
            }

            override fun onCancel(id: Long) {
                val bundle = findSimpleBundleById(id)
                OrderDialogs.showCancelWorkConfirmation(context) { cancelBundle(bundle) }
            }

            override fun onFinish(id: Long) {
                val bundle = findSimpleBundleById(id)
                OrderDialogs.showFinishWorkDialog(context) { finishBundle(bundle) }
            }
        }
    }

    /**
     * Список заказов, отфильтрованный по выбранному фильтру.
     */
    fun filterOrdersByTab(index: Int): List<Order> {
        // Index 0 keeps every non-aborted order. Index 1 keeps non-aborted normal created orders
        // plus every uncreated order, whatever its state. Index 2 keeps non-aborted created orders
        // of a family owner or member. Any other index, or an empty cache, yields an empty list.
        // For example, an aborted uncreated order passes index 1 but not index 0.
        val filteredList: MutableList<Order> = ArrayList()
        val currentOrders = orders
        if (currentOrders.isEmpty()) return filteredList

        when (index) {
            2 -> for (order in currentOrders) {
                if (order is CreatedOrder) {
                    if (order.state != "aborted" && (order.isFamilyOwnerOrder || order.isFamilyMemberOrder)) {
                        filteredList.add(order)
                    }
                }
            }
            1 -> for (order in currentOrders) {
                if (order is CreatedOrder) {
                    if (order.isNormalOrder && order.state != "aborted") {
                        filteredList.add(order)
                    }
                } else if (order is UncreatedOrder) {
                    filteredList.add(order)
                }
            }
            0 -> for (order in currentOrders) {
                if (order.state != "aborted") filteredList.add(order)
            }
        }
        return filteredList
    }

    /**
     * Stops every load, shows loading and disables the button, then reads the view's current list;
     * a position outside it does nothing further. Sharing orders open the sharing screen. Other
     * orders dispatch on type, and any type other than CREATED or UNCREATED is ignored.
     */
    fun createOrdersClickHandler(): (Int) -> Unit {
        return { position ->
            disposeBundlesLoading()
            disposeOrdersLoading()
            disposeSimpleBundlesLoading()
            view.setListsVisible(true, true)
            view.setActionButtonState(false)
            val orders = view.currentOrders
            if (position in 0 until orders.size) {
                val order: Order = orders[position] as Order

                if (order is CreatedOrder && order.isSharing) {
                    openSharingOrder(order)
                } else {
                    when (order.type) {
                        Order.Type.CREATED -> openOrder(order)
                        Order.Type.UNCREATED -> openUncreatedOrder()
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Accepts chip indices 0 to 2 only, matching filterOrdersByTab's cases. The chip selection and
     * list swap are posted 100 ms later on the calling thread's looper, so the callback must run
     * on a thread that has one.
     */
    fun createChipTabSelection(): (Int) -> Unit {
        return { chipIndex: Int ->
            if (chipIndex >= 0 && chipIndex <= 2) {
                Handler(Looper.myLooper()!!).postDelayed({
                    view.selectChip(chipIndex)
                    view.setOrdersAdapterContent(filterOrdersByTab(chipIndex))
                }, 100)
            }
        }
    }

    /**
     * Colours the bundles title as active, switches the filter to BUNDLES and updates the new-item
     * button, then stops the orders stream; the tab listener loads the new tab afterwards.
     */
    fun applyBundlesTabStyle(bundlesTitle: TextView, ordersTitle: TextView) {
        bundlesTitle.setTextColor(ContextCompat.getColor(context, R.color.accent))
        ordersTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))

        setCurrentFilter(CurrentOrdersFilter.BUNDLES)

        if (isNewItemButtonShown()) {
            view.showDialog(context.getString(R.string.orders_list_new_bundle), createRetryAction())
        } else {
            view.showContent()
        }

        disposeOrdersLoading()
    }

    /**
     * Orders-tab mirror of applyBundlesTabStyle. It also stops the bundle, address and
     * simple-bundle loads, and resets selectedDate to now with an empty date label and no
     * listener, so the bundles tab starts from the current day next time.
     */
    fun applyOrdersTabStyle(bundlesTitle: TextView, ordersTitle: TextView) {
        ordersTitle.setTextColor(ContextCompat.getColor(context, R.color.accent))
        bundlesTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))

        setCurrentFilter(CurrentOrdersFilter.ORDERS)

        if (isNewItemButtonShown()) {
            view.showDialog(context.getString(R.string.orders_list_new_order), createRetryAction())
        } else {
            view.showContent()
        }

        disposeBundlesLoading()
        disposeAddressLoading()
        disposeSimpleBundlesLoading()

        selectedDate = Date()
        view.showDatePicker("", null)
    }

    /**
     * Starts a new bundle on BUNDLES or a new order on ORDERS; NONE does nothing.
     */
    fun createRetryAction(): () -> Unit {
        return {
            if (currentTab == CurrentOrdersFilter.BUNDLES) {
                startNewBundle()
            } else if (currentTab == CurrentOrdersFilter.ORDERS) {
                startNewOrder()
            }
        }
    }

    /**
     * On selection it shows loading, resets the unselected tabs and restyles the titles of the
     * first two tabs. Position 0 selects bundles and position 1 selects orders, each setting
     * currentTab, after which refreshCurrentTab loads that tab. Unselect and reselect do nothing.
     */
    fun createTabListener(): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                view.showLoading()
                view.resetAllUnselectedTabs()
                val position = tab!!.position
                val bundlesTabButton = view.allTabs
                if (position <= bundlesTabButton.size) {
                    val tabLayout0 = (bundlesTabButton[0] as View).findViewById<TextView>(R.id.tab_title)
                    val tabLayout1 = (bundlesTabButton[1] as View).findViewById<TextView>(R.id.tab_title)
                    when (position) {
                        0 -> applyBundlesTabStyle(tabLayout0, tabLayout1)
                        1 -> applyOrdersTabStyle(tabLayout0, tabLayout1)
                    }

                    view.setActionButtonState(false)
                    refreshCurrentTab()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        }
    }

    /**
     * Like the orders handler, but opens old-flow bundles from the view's current bundle list; a
     * null list or an out-of-range position stops after the loading state is shown.
     */
    fun createBundleClickHandler(): (Int) -> Unit {
        return { position ->
            disposeBundlesLoading()
            disposeOrdersLoading()
            disposeSimpleBundlesLoading()
            view.setListsVisible(true, true)
            view.setActionButtonState(false)
            val bundles = view.currentBundles
            if (bundles != null) {
                if (position in 0 until bundles.size) {
                    val bundle: OrderBundle = bundles[position] as OrderBundle
                    openBundle(bundle)
                }
            }
        }
    }

    /**
     * Stores the bundle id and the bundle. With a non-null first address, it sets that address as
     * the order's first address and loads the bundle by id. On success, JaldaTo is marked
     * selected, the first returned item (if any) becomes the last order, and the listener opens
     * the bundle screen. On failure, a blocked account closes the screen and a message is shown
     * without retry.
     */
    fun openBundle(bundle: OrderBundle) {
        spTransportProvider.setOrderBundleId(bundle.id.toLong())
        spTransportProvider.setOrderBundle(bundle)

        val bundleAddresses = bundle.addresses
        if (bundleAddresses?.isNotEmpty() == true) {
            val address = bundleAddresses[0]
            if (address != null) {
                var addressBeforeCreating = AddressBeforeCreating(address)
                orderProvider.setFirstAddress(addressBeforeCreating)

                addressDisposable = (spTransportProvider.loadBundleById(bundle.id.toLong()) as Single<List<*>>)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ bundleFromBundles ->
                            spTransportProvider.setJaldaToSelected(true)

                            if (!bundleFromBundles.isNullOrEmpty()) {
                                spTransportProvider.setLastOrder(bundleFromBundles[0] as JaldaToOrder)
                            }
                            listener?.openBundleScreen()
                            listener?.onFinish()
                        }, { e ->
                            if (e is AuthCooldownHelper.AccountBlockedException) {
                                listener?.onClose()
                            }
                            view.showConfirmation(context.getString(R.string.dialog_about_unable_to_cancel_order_title), context.getString(R.string.user_photo_select_dialog_negative), null)
                            loggingProvider.logError(e)
                        })
            }
        }
    }

    /**
     * Simple-bundle counterpart of createBundleClickHandler, reading the view's current simple
     * bundles.
     */
    fun createSimpleBundleClickHandler(): (Int) -> Unit {
        return { position ->
            disposeBundlesLoading()
            disposeOrdersLoading()
            disposeSimpleBundlesLoading()
            view.setListsVisible(true, true)
            view.setActionButtonState(false)
            val simpleBundles = view.currentSimpleBundles
            if (simpleBundles != null) {
                if (position in 0 until simpleBundles.size) {
                    val order: JaldaToOrder = simpleBundles[position] as JaldaToOrder
                    openSimpleBundle(order)
                }
            }
        }
    }

    /**
     * The current order id is always stored; the screen opens only when the first address exists
     * and is non-null, and that address then becomes the order's first address.
     */
    fun openSimpleBundle(order: JaldaToOrder) {
        spTransportProvider.setCurrentOrderId(order.orderId)
        val addresses = order.addresses
        if (addresses != null) {
            if (addresses.isNotEmpty()) {
                val firstAddress = addresses[0]
                if (firstAddress != null) {
                    val addressBeforeCreating = AddressBeforeCreating(firstAddress)
                    orderProvider.setFirstAddress(addressBeforeCreating)
                    spTransportProvider.setJaldaToSelected(true)
                    listener?.openSimpleBundleScreen()
                    listener?.onFinish()
                }
            }
        }
    }

    /**
     * Puts this single order in the sharing manager, selects the id that OrderInfo reports for it,
     * clears JaldaTo selection and opens the sharing screen.
     */
    fun openSharingOrder(order: CreatedOrder) {
        val info = OrderInfo(order)
        dralaRixProvider.setSharingOrders(listOf(order))
        dralaRixProvider.setSelectedOrderId(info.orderId)
        spTransportProvider.setJaldaToSelected(false)
        listener?.openSharingScreen()
        listener?.onFinish()
    }

    /**
     * The cast requires a created order, which createOrdersClickHandler guarantees by calling this
     * only for the CREATED type.
     */
    fun openOrder(order: Order) {
        order as CreatedOrder

        // Обновляем данные заявки у провайдеров
        orderProvider.setCurrentOrder(order.orderId, order.isCanBeCombined, order.isPartOfCombined)
        orderProvider.loadCurrentOrder()
        orderProvider.refreshAddresses()

        // Сбрасываем время и ставим на значение "Немедленно"
        orderProvider.getUncreatedOrder().setDepartureTimeNow(true)
        paymentProvider.resetPaymentOptions()

        draraRexProvider.clearSortedLists()
        requirementsProvider.resetSelection()

        trackOrderOpenFromList()

        // Active orders open the current-order screen, flagged as opened from the list; finished
        // orders open the order screen; an order that is neither triggers no navigation.
        when {
            orderProvider.isCurrentOrderActive() -> {
                spTransportProvider.setJaldaToSelected(false)
                draraRexProvider.setCrewTypeSelected(false)
                orderProvider.setOpenedFromList(true)
                listener?.openCurrentOrderScreen()
                listener?.onFinish()
            }
            orderProvider.isCurrentOrderFinished() -> {
                spTransportProvider.setJaldaToSelected(false)
                draraRexProvider.setCrewTypeSelected(false)
                listener?.openOrderScreen()
                listener?.onFinish()
            }
        }
    }

    /**
     * Restores the saved uncreated order and resets selections and addresses, then routes by its
     * state. "new" reopens order creation; any other state opens the current-order screen marked
     * as opened from the list. A null order opens nothing.
     */
    fun openUncreatedOrder() {
        orderProvider.markUncreatedOrderOpened()
        orderProvider.restoreUncreatedOrder()

        draraRexProvider.clearSortedLists()

        requirementsProvider.resetSelection()

        orderProvider.refreshAddresses()

        trackUncreatedOrderOpen()

        val order = orderProvider.getUncreatedOrder()
        if (order != null) {
            if (order.state == "new") {
                spTransportProvider.setJaldaToSelected(false)
                draraRexProvider.setCrewTypeSelected(false)
                listener?.openOrderCreation()
                listener?.onFinish()
            } else {
                spTransportProvider.setJaldaToSelected(false)
                draraRexProvider.setCrewTypeSelected(false)
                orderProvider.setOpenedFromList(true)
                listener?.openCurrentOrderScreen()
                listener?.onFinish()
            }
        }
    }

    /**
     * Each analytics event is sent with an empty Bundle; only the event name differs.
     */
    fun trackNewOrderFromList() {
        analyticsProvider.logEvent("on_new_order_from_list", Bundle())
    }

    fun trackOrderOpenFromList() {
        analyticsProvider.logEvent("on_order_open_from_list", Bundle())
    }

    fun trackOrdersListOpen() {
        analyticsProvider.logEvent("on_orders_list_open", Bundle())
    }

    /**
     * Logs through the AnalyticsManager singleton instead of the injected analyticsProvider.
     */
    fun trackUncreatedOrderOpen() {
        AnalyticsManager.getInstance().logEvent("on_uncreated_order_open_from_list", Bundle())
    }

    /**
     * Each dispose helper nulls its field after disposing, which lets the matching load pass its
     * != null guard again; calling one when nothing is live does nothing.
     */
    fun disposeBundlesLoading() {
        if (bundlesDisposable != null) {
            bundlesDisposable!!.dispose()
            bundlesDisposable = null
        }
    }

    fun disposeOrdersLoading() {
        if (ordersDisposable != null) {
            ordersDisposable!!.dispose()
            ordersDisposable = null
        }
    }

    fun disposeAddressLoading() {
        if (addressDisposable != null) {
            addressDisposable!!.dispose()
            addressDisposable = null
        }
    }

    /**
     * Disposes the composite without replacing it; onSimpleBundlesLoaded creates a new one when it
     * finds this one disposed.
     */
    fun disposeSimpleBundlesLoading() {
        simpleBundlesDisposables.dispose()
    }

    /**
     * Exposes the injected analytics manager under the contract's presenter property.
     */
    override val presenter: AnalyticsManager
        get() = analyticsProvider

    /**
     * Stops the bundle stream so the reload in either callback can start. Success notifies the
     * listener and shows loading before reloading; failure shows an error message and still
     * reloads the list.
     */
    fun cancelBundle(bundle: JaldaToOrder?) {
        view.setListsVisible(true, true)
        disposeBundlesLoading()

        val disposable = spTransportProvider.cancelOrder(bundle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener?.onBundlesChanged()
                    view.showLoading()
                    loadSimpleBundles()
                }, { e ->
                    view.showConfirmation(context.getString(R.string.current_orders_list_order_cancel_error_msg), context.getString(R.string.user_photo_select_dialog_negative), null)
                    loadSimpleBundles()
                    loggingProvider.logError(e)
                })

        disposables.add(disposable)
    }

    /**
     * Error path of reloadBundleStatus: hides loading, logs the error and offers a retry that
     * fetches the date list again.
     */
    fun onCancelOrderError(e: Throwable) {
        view.setListsVisible(false, false)
        loggingProvider.logError(e)
        view.showConfirmation(context.getString(R.string.dialog_about_unable_to_cancel_order_title), context.getString(R.string.chat_msg_send_error_repeat)) { this.reloadSpTransportData() }
    }

    /**
     * checkOrder runs on io through fromCallable with the stored phone, and its Boolean result is
     * ignored. Success notifies the listener, removes the bundle from the repository cache when it
     * has an id, and reloads. On error the message is read as an integer code: 104 and 106 get
     * their own dialogs, while a missing or non-numeric message becomes 0. For example, "timeout"
     * yields 0 and the generic finish error. The list reloads either way.
     */
    fun finishBundle(bundle: JaldaToOrder?) {
        view.setListsVisible(true, true)
        disposeBundlesLoading()

        val bundleId = bundle?.orderId
        val disposable = Single.fromCallable { spTransportProvider.checkOrder(bundle, AuthManager.getInstance().getStoredPhone()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _: Boolean? ->
                    listener?.onBundlesChanged()
                    if (bundleId != null) {
                        spTransportProvider.removeBundleFromCache(bundleId)
                    }
                    loadSimpleBundles()
                }, { e: Throwable ->
                    when (e.message?.toIntOrNull() ?: 0) {
                        104 -> OrderDialogs.showCrewBusyDialog(context, null)
                        106 -> OrderDialogs.showCrewUnavailableError(context)
                        else -> {
                            OrderDialogs.showMessageError(context,
                                    context.getString(R.string.sp_transport_work_finishk_error), null)
                        }
                    }
                    loadSimpleBundles()
                    loggingProvider.logError(e)
                })

        disposables.add(disposable)
    }

    /**
     * Same shape as finishBundle, but using checkCrewOrder. Code 196 gets its own dialog, success
     * neither notifies the listener nor touches the cache, and the list reloads either way.
     */
    fun startBundle(bundle: JaldaToOrder?) {
        view.setListsVisible(true, true)
        disposeBundlesLoading()
        val disposable = Single.fromCallable { spTransportProvider.checkCrewOrder(bundle, AuthManager.getInstance().getStoredPhone()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _: Boolean? ->
                    loadSimpleBundles()
                }, { e: Throwable ->
                    when (e.message?.toIntOrNull() ?: 0) {
                        104 -> OrderDialogs.showCrewBusyDialog(context, null)
                        106 -> OrderDialogs.showCrewUnavailableError(context)
                        196 -> OrderDialogs.showJaldaToUnavailable(context, null)
                        else -> {
                            OrderDialogs.showMessageError(context,
                                    context.getString(R.string.sp_transport_work_start_error))
                        }
                    }
                    loadSimpleBundles()
                    loggingProvider.logError(e)
                })
        disposables.add(disposable)
    }

    /**
     * Linear scan of the cached simple bundles by orderId; returns the first match, or null when
     * none matches.
     */
    fun findSimpleBundleById(id: Long): JaldaToOrder? {
        for (bundle in simpleBundles) {
            if (bundle.orderId == id) return bundle
        }
        return null
    }

    companion object
}
