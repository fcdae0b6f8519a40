/*
 * Drives the bundle order screen. It loads the bundle state from the repository and shows the
 * current order, or an unsaved draft built from the main screen's form when there is none. It also
 * wires the panel listeners that route clicks into action objects. Each server call is an RxJava
 * Single that runs on the io scheduler, is observed on the main thread and is kept in one
 * CompositeDisposable. Its result lands in an on...Success or on...Failure method, which hides the
 * progress indicator and then refreshes, shows an error or closes the screen. The busy,
 * interactionEnabled and cancelling flags are shared with the action objects through setters and
 * control reloading, input and repeated cancels.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import app.analytics.AnalyticsManager
import app.crews.ui.CrewTypeSelectView
import app.crews.ui.JaldaToDetailView
import app.dialogs.OrderDialogs
import app.map.descriptor.PointFocus
import app.canceling.CancelingRepository
import app.drararex.DraraRexManager
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import app.push2.PushMessageHandler
import app.vtm.selection.VtmCityManager
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.obsavan.view.view.main_menu.MenuComboAddressesView
import com.zenrenix.obsavan.view.view.select_crew.TransporterInfoView
import company.cache.TaxiCompanyRepository
import crew.gps.RoadEventsRepository
import injection.BundleDisplayModes
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import jaldato.JaldaToRepository
import logging.ErrorLogger
import menu.CommentView
import menu.RequirementsView
import requirements.RequirementsRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * Presenter of the bundle order screen: loads the current bundle order, creates and edits it,
 * starts and finishes the work, changes the crew, cancels it and loads the agreement. Server work
 * goes through [JaldaToRepository] and [OrderFacade]; the results come back through the
 * *SuccessRef / *FailureRef adapters of this package.
 */
class BundleSimpleStatePresenter(private val context: Context) : BundleSimpleStateView {

    // Filled by ActivityFieldBinder through the app graph.
    lateinit var orderTimeManager: OrderTimeManager
    lateinit var vtmCityManager: VtmCityManager
    lateinit var analyticsManager: AnalyticsManager
    lateinit var jaldaToRepository: JaldaToRepository
    /**
     * A property named orderFacade would generate a JVM getter getOrderFacade(), which would clash
     * with the explicit getOrderFacade() function below. Renaming the generated getter to
     * orderFacadeField lets both exist.
     */
    @get:JvmName("orderFacadeField")
    lateinit var orderFacade: OrderFacade
    lateinit var errorLogger: ErrorLogger
    lateinit var taxiCompanyRepository: TaxiCompanyRepository
    lateinit var draraRexManager: DraraRexManager
    lateinit var cancelingRepository: CancelingRepository
    lateinit var pushMessageHandler: PushMessageHandler
    lateinit var applicationProvider: ApplicationProvider
    lateinit var roadEventsRepository: RoadEventsRepository
    lateinit var requirementsRepository: RequirementsRepository
    lateinit var clientInfoManager: ClientInfoManager

    /**
     * Set by attachView and cleared by release. Callbacks reach it through ?. or ?: return, so
     * results that arrive after release are dropped without touching a view.
     */
    private var view: BundleSimpleStateContentView? = null
    private var listener: BundleSimpleStateView.BundleSimpleStateViewListener? = null
    private val disposables = CompositeDisposable()
    /**
     * Also added to disposables, so clearing them in onStop or release disposes it too.
     * subscribeBus then sees isDisposed and subscribes again.
     */
    private var busSubscription: Disposable? = null
    /**
     * While true, refresh starts no reload. It is reset in onStart, in openOrder and after a crew
     * change.
     */
    private var busy = false
    private var interactionEnabled = false
    /**
     * Keeps cancelOrder from sending a second request while one is pending. onStart resets it to
     * false.
     */
    private var cancelling = false

    init {
        // Runs at construction, so the lateinit fields are filled before any other method can read
        // them. Reading one earlier would throw.
        injectDependencies()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundleSimpleStatePresenter(this)
    }

    // region contract

    override fun setListener(listener: BundleSimpleStateView.BundleSimpleStateViewListener?) {
        this.listener = listener
    }

    override fun getListener(): BundleSimpleStateView.BundleSimpleStateViewListener? = listener

    override fun getPresenter(): AnalyticsManager = analyticsManager

    /**
     * Bundle changes pushed by the repository reach the screen through the listener, which
     * refreshes only while it is resumed.
     */
    override fun attachView(view: BundleSimpleStateContentView) {
        this.view = view
        subscribeBus()
    }

    private fun subscribeBus() {
        // For null, isDisposed == false is false, so a first call subscribes. A live subscription
        // returns early, so repeated attach and onStart calls never stack up listeners. After
        // disposables.clear() the old one reports disposed, and a new one replaces it.
        if (busSubscription?.isDisposed == false) return
        // The event's content is ignored. Each event only asks the listener to refresh its data.
        busSubscription = jaldaToRepository.eventBus
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _ -> listener?.onDataUpdated() }
            .also { disposables.add(it) }
    }

    override fun loadData() {
        showLoading()
        // Only completion matters here; the loaded value itself is unused. On success the badge
        // count is the sum of the facade's orders and the bundle orders, for example 2 + 1 = 3.
        disposables.add(
            (jaldaToRepository.loadStateAsync() as Single<Any>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                    hideLoading()
                    listener?.setOrdersCount(orderFacade.countOrders(true) + jaldaToRepository.bundleOrdersCount)
                    showCurrentOrder()
                }, { error ->
                    hideLoading()
                    // The screen is still drawn after an error, from the draft if needed, but only
                    // when ErrorCodeHandler returns true.
                    if (ErrorCodeHandler(this).invoke(error)) showCurrentOrder()
                })
        )
    }

    override fun refresh() {
        // While busy, nothing is reloaded.
        if (!busy) loadData()
    }

    override fun release() {
        // clear() disposes every pending request and the bus subscription but keeps the composite
        // usable. Nulling view and listener makes any late callback a no-op.
        disposables.clear()
        view = null
        listener = null
    }

    override fun showLoading() {
        listener?.setProgressVisible(true)
    }

    override fun hideLoading() {
        listener?.setProgressVisible(false)
    }

    override fun onStart() {
        // Clears any stale busy or cancelling state from before the stop. The bus subscription was
        // disposed by onStop, so it is renewed once a view is attached.
        busy = false
        cancelling = false
        if (view != null) subscribeBus()
    }

    override fun onPause() {}

    override fun onStop() {
        // Disposes running requests and the bus subscription, so none of their callbacks fire
        // after the stop.
        disposables.clear()
    }

    override fun onEvent(event: Any?) {}

    /**
     * Reads the GPS provider state on every call; nothing is cached.
     */
    override fun isGpsEnabled(): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)

    override fun isInteractionEnabled(): Boolean = interactionEnabled

    // endregion

    fun getContentView(): BundleSimpleStateContentView? = view

    fun getViewContext(): Context = context

    fun getOrderFacade(): OrderFacade = orderFacade

    fun getOrderStorage(): ConcurrentHashMap<*, *> = jaldaToRepository.bundleOrdersMap

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
        // Always stores the flag. It is pushed to the view only when one is attached.
        view?.setInteractionEnabled(enabled)
    }

    fun setCancelling(cancelling: Boolean) {
        this.cancelling = cancelling
    }

    /**
     * Runs the block now when the content view is attached, otherwise once it is.
     */
    fun runWhenViewReady(block: () -> Unit) {
        val root = view?.getMainContainer()
        // With no view the block runs at once. With a detached container it is posted to the
        // container's queue, which runs it after the container is attached.
        if (root == null || root.isAttachedToWindow) block() else root.post { block() }
    }

    /**
     * Shows the current bundle order, or the draft of the main screen's request when there is none
     * (its crew row, onCreateOrderClick, creates it).
     */
    fun showCurrentOrder() {
        val contentView = view ?: return
        // With no current order in the repository, a draft with orderId 0 is shown.
        val order = jaldaToRepository.currentOrder ?: draftOrder()
        contentView.hideBundleSelect()
        // A missing or NONE state opens the editable detail layout; any other state opens the
        // state layout.
        val mode = if (order.state == null || order.state == JaldaToStatus.NONE) {
            BundleDisplayModes.DisplayMode.ORDER_DETAIL
        } else {
            BundleDisplayModes.DisplayMode.ORDER_STATE
        }
        // The view edits the object returned by copyOf, while setOrderFields and OrderStatusAction
        // receive the repository's order itself.
        contentView.setEditedOrder(JaldaToOrder2.copyOf(order))
        // The detail, requirements and addresses listeners are built again on each call and bound
        // to this content view.
        contentView.setOrderFields(
            order, mode, detailListener(contentView), scrollListener, transporterListener,
            requirementsListener(contentView), CommentView.OnCommentDoneListener { CommentSaveAction(contentView, this).invoke() },
            null, addressesListener(contentView), 0
        )
        contentView.setActionButtonClickHandler(OrderStatusAction(order, this))
        // The crew at the place lets the work start; a client inside lets it finish.
        when (order.state) {
            JaldaToStatus.CREW_AT_PLACE -> contentView.setSubmitEnabled(true) {
                OrderDialogs.showStartWorkDialog(context) { startWork() }
            }
            JaldaToStatus.CLIENT_INSIDE -> contentView.setSubmitEnabled(true) {
                OrderDialogs.showFinishWorkDialog(context) { finishWork() }
            }
            else -> contentView.setSubmitEnabled(false) {}
        }
        contentView.showOrderDetails(order, mode)
        contentView.showAlert()
    }

    /**
     * The request the main screen's form keeps, not ordered yet: its tariff, departure and duration.
     */
    private fun draftOrder() = JaldaToOrder2(0L).apply {
        // Falls back to 0 when no crew type is selected.
        crewTypeId = draraRexManager.currentCrewType?.crewTypeId ?: 0
        setFirstAddressIfPresent(orderFacade.departureAddress)
        departureTimezone = orderFacade.uncreatedOrder.departureTimezone
        // bundleType is multiplied by 60 to give minutes; for example, 4 gives 240.
        durationMinutes = jaldaToRepository.bundleType * 60
    }

    // region panel listeners

    private fun detailListener(contentView: BundleSimpleStateContentView) = object : JaldaToDetailView.Listener {
        override fun onCrewTypeClick() = CrewTypeSelectAction(contentView, this@BundleSimpleStatePresenter).invoke()
        // Creates the order from the draft when none exists yet; otherwise it opens crew loading.
        override fun onCreateOrderClick() = if (jaldaToRepository.currentOrder == null) createOrder() else LoadCrewsAction(this@BundleSimpleStatePresenter).invoke()
        override fun onDepartureClick() = SelectAddressFromListAction(contentView).invoke()
        override fun onAttrsClick() = AttributesInfoAction(contentView).invoke()
        override fun onCommentClick() = CommentInfoAction(contentView).invoke()
        // The listener reports (down, up), while setAddressesEnabled takes (up, down), so the
        // arguments are swapped here and in each scroll callback below.
        override fun onScrollChanged(canScrollDown: Boolean, canScrollUp: Boolean) = contentView.setAddressesEnabled(canScrollUp, canScrollDown)
        override fun onDateTimeClick() = contentView.setEditMode(true)
        override fun onPartnerClick() = PartnerInfoAction(contentView).invoke()
        override fun onDurationClick() = contentView.setEditMode(true)
    }

    private val scrollListener = object : CrewTypeSelectView.ScrollListener {
        override fun onScrollStateChanged(canDown: Boolean, canUp: Boolean) {
            view?.setAddressesEnabled(canUp, canDown)
        }
    }

    private val transporterListener = object : TransporterInfoView.Listener {
        // Loading the agreement image is what shows the transporter view, and only when the load
        // succeeds.
        override fun onOfferClick() = loadAgreement()
        override fun onScrollStateChanged2(isScrollableDown: Boolean, isScrollableUp: Boolean) {
            view?.setAddressesEnabled(isScrollableUp, isScrollableDown)
        }
    }

    private fun requirementsListener(contentView: BundleSimpleStateContentView) = object : RequirementsView.RequirementsListener {
        override fun onResume2() {}
        override fun onPause3() {}
        // Leaving the requirements panel saves the attributes through AttributesSaveAction.
        override fun onBackRequested() = AttributesSaveAction(contentView, this@BundleSimpleStatePresenter).invoke()
        override fun onContentChanged() = contentView.setButtonsVisible(true, true)
        override fun onScrollStateChanged2(canScrollDown: Boolean, canScrollUp: Boolean) = contentView.setAddressesEnabled(canScrollUp, canScrollDown)
    }

    private fun addressesListener(contentView: BundleSimpleStateContentView) = object : MenuComboAddressesView.ComboAddressesListener {
        override fun onAddressChanged() {
            // An address change is sent to the server at once, but only when the view holds an
            // edited order.
            contentView.getEditedOrder()?.let { saveEditedOrder(it) }
        }
        override fun onCityChanged(city: CityInfo?) = contentView.showCity(city)
        // These address callbacks do nothing on this screen.
        override fun onDisplayTypeChanged() {}
        override fun openFavorites() {}
        override fun openSearchScreen() {}
        override fun setSearchText(addressType: PointFocus?, query: String?) {}
        override fun notifyAddressUpdated(query: String?) {}
        override fun openDestinationSearch() {}
        override fun setStopEditedFlag(isStopEdited: Boolean) {}
        override fun openRouteStops() {}
        // With no listener, the Elvis operator yields Unit, so the override still returns Unit.
        override fun openGpsSearch() = listener?.showAddressPicker() ?: Unit
        override fun closeSearchPanel() = ReturnToOrderAction(this@BundleSimpleStatePresenter).invoke()
        override fun onScrollStateChanged(canScrollDown: Boolean, canScrollUp: Boolean) = contentView.setAddressesEnabled(canScrollUp, canScrollDown)
    }

    // endregion

    fun openOrder() {
        // Clears busy and re-enables input before redrawing, so the order can be edited again.
        setBusy(false)
        setInteractionEnabled(true)
        showCurrentOrder()
    }

    fun returnToOrder() {
        // Sets detail mode first; showCurrentOrder then picks the mode for the fields from the
        // order's state.
        view?.setDisplayMode(BundleDisplayModes.DisplayMode.ORDER_DETAIL)
        showCurrentOrder()
    }

    fun refreshOrder() {
        // With no current order this falls back to a full loadData.
        val order = jaldaToRepository.currentOrder ?: return loadData()
        disposables.add(
            (jaldaToRepository.loadOrderAsync(order.orderId) as Single<Any>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ -> OrderStatusAction(jaldaToRepository.currentOrder, this).invoke() },
                    { error -> handleCommonError(error) })
        )
    }

    // region crews

    fun getCrewTypeItems(): ArrayList<CrewType> {
        // A null filtered list yields an empty list, and items that are not CrewType are dropped.
        val types = draraRexManager.getFilteredDraraRex(false, false) ?: return ArrayList()
        return ArrayList(types.filterIsInstance<CrewType>())
    }

    fun getSelectedCrewTypeIndex(): Int {
        // Returns -1 when there is no view or edited order, and also when no type matches, through
        // indexOfFirst.
        val typeId = view?.getEditedOrder()?.crewTypeNumber ?: return -1
        return getCrewTypeItems().indexOfFirst { it.crewTypeId == typeId }
    }

    /**
     * The position argument is ignored; only the crew is used.
     */
    fun getCrewSelectHandlers(): (Int, CrewInfo) -> Unit = { _, crew -> changeCrew(crew) }

    fun loadCrews() {
        listener?.setProgressVisible(true)
        disposables.add(
            jaldaToRepository.loadCarsAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                    listener?.setProgressVisible(false)
                    // If the view was released meanwhile, the select action is skipped, but
                    // progress is already hidden.
                    CrewSelectAction(this, view ?: return@subscribe).invoke()
                }, AvailableCrewsFailureRef(this))
        )
    }

    fun loadAvailableCrews() {
        disposables.add(
            Single.fromCallable { jaldaToRepository.loadCrewOrders() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AvailableCrewsSuccessRef(this), AvailableCrewsFailureRef(this))
        )
    }

    fun onLoadAvailableCrewsSuccess(crews: List<*>) {
        listener?.setProgressVisible(false)
        view?.showCrewList()
        // The list is shown even when empty; only crew selection is disabled, for an empty list.
        listener?.setCrewSelectEnabled(crews.isNotEmpty())
    }

    fun onLoadAvailableCrewsFailure(error: Throwable) {
        listener?.setProgressVisible(false)
        handleCommonError(error)
    }

    fun changeCrew(crew: CrewInfo) {
        // Prefers the view's edited order over the repository's. When neither exists, nothing is
        // sent and no progress is shown.
        val order = view?.getEditedOrder() ?: jaldaToRepository.currentOrder ?: return
        // The crew is set on the repository before the update request is made.
        jaldaToRepository.setCrewInfo(crew)
        listener?.setProgressVisible(true)
        disposables.add(
            (jaldaToRepository.updateOrderAsync(order) as Single<Any>)
                .map { result -> result != null }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ChangeCrewSuccessRef(this), ChangeCrewFailureRef(this))
        )
    }

    fun onChangeCrewSuccess(changed: Boolean) {
        listener?.setProgressVisible(false)
        setBusy(false)
        // true reloads the order; false only returns to the detail layout.
        if (changed) refreshOrder() else view?.setDisplayMode(BundleDisplayModes.DisplayMode.ORDER_DETAIL)
    }

    fun onChangeCrewFailure(error: Throwable) {
        listener?.setProgressVisible(false)
        setBusy(false)
        handleCommonError(error)
    }

    // endregion

    // region order

    fun createOrder() {
        listener?.setProgressVisible(true)
        disposables.add(
            (jaldaToRepository.createOrderAsync() as Single<Any>)
                .map { it as OrderForCreatingResponse }
                // The created order's state is loaded before it is shown, as the bundle's orders are.
                .flatMap { created -> jaldaToRepository.loadOrderStatesAsync().toSingleDefault(created) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(OrderCreationSuccessRef(this), OrderCreationFailureRef(this))
        )
    }

    fun onOrderCreationSuccess(response: OrderForCreatingResponse) {
        listener?.setProgressVisible(false)
        // showOrderSaved goes through ?., but the display action needs a view, so it is skipped
        // after release.
        view?.showOrderSaved()
        val contentView = view ?: return
        OrderCreatedDisplayAction(contentView, this).invoke()
    }

    fun onOrderCreationFailure(error: Throwable) {
        listener?.setProgressVisible(false)
        OrderCreationErrorHandler(this).invoke(error)
    }

    /**
     * Also called on each address change, with the view's edited order.
     */
    fun saveEditedOrder(order: JaldaToOrder2) {
        listener?.setProgressVisible(true)
        disposables.add(
            (jaldaToRepository.updateOrderAsync(order) as Single<Any>)
                .map { it as UpdatedOrder.UpdateResult }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(OrderUpdateSuccessRef(this), OrderUpdateFailureRef(this))
        )
    }

    fun onOrderUpdateSuccess(result: UpdatedOrder.UpdateResult) {
        listener?.setProgressVisible(false)
        view?.showOrderSaved()
        // After a save, the order is reloaded from the server rather than shown from local data.
        refreshOrder()
    }

    fun onOrderUpdateFailure(error: Throwable) {
        listener?.setProgressVisible(false)
        ErrorCodeHandler(this).invoke(error)
    }

    fun cancelOrder() {
        // Ignored when there is no current order or a cancel is already pending. The flag is set
        // before the request starts.
        val order = jaldaToRepository.currentOrder ?: return
        if (cancelling) return
        cancelling = true
        listener?.setProgressVisible(true)
        disposables.add(
            jaldaToRepository.cancelOrder(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(OrderCancelAction(this))
                .subscribe({ ResetOrderAction(this).invoke() }, OrderCancelFailureRef(this))
        )
    }

    fun onOrderCancelFailure(error: Throwable) {
        listener?.setProgressVisible(false)
        handleCommonError(error)
    }

    fun startWork() {
        listener?.setProgressVisible(true)
        disposables.add(
            (jaldaToRepository.confirmOrderAsync() as Single<Any>)
                .map { it as Boolean }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(StartWorkSuccessRef(this), StartWorkFailureRef(this))
        )
    }

    fun onStartWorkSuccess(started: Boolean) {
        listener?.setProgressVisible(false)
        if (started) refreshOrder()
    }

    fun onStartWorkFailure(error: Throwable) {
        listener?.setProgressVisible(false)
        handleCommonError(error)
    }

    fun finishWork() {
        listener?.setProgressVisible(true)
        disposables.add(
            (jaldaToRepository.deleteOrderAsync() as Single<Any>)
                .map { it as Boolean }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FinishWorkSuccessRef(this), FinishWorkFailureRef(this))
        )
    }

    fun onFinishWorkSuccess(finished: Boolean) {
        listener?.setProgressVisible(false)
        if (finished) listener?.closeWithResult()
    }

    fun onFinishWorkFailure(error: Throwable) {
        listener?.setProgressVisible(false)
        handleCommonError(error)
    }

    fun loadAgreement() {
        disposables.add(
            orderFacade.loadAgreementImage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AgreementLoadSuccessRef(this), AgreementLoadFailureRef(this))
        )
    }

    /**
     * The bitmap itself is not passed on; success only reveals the transporter view.
     */
    fun onAgreementLoadSuccess(bitmap: Bitmap) {
        view?.showTransporterView()
    }

    fun onAgreementLoadFailure(error: Throwable) {
        // Shows a fixed message; the error is neither logged nor inspected.
        listener?.showErrorMessage(R.string.download_agreement_error)
    }

    // endregion

    /**
     * Logs the error and shows its message; true when something was shown to the user.
     */
    fun handleCommonError(error: Throwable): Boolean {
        errorLogger.logException(error)
        val message = error.message
        // A null or empty message falls back to the stock string; otherwise the error's own text
        // is shown.
        if (message.isNullOrEmpty()) {
            listener?.showErrorMessage(R.string.order_not_found_error)
        } else {
            listener?.showError(message)
        }
        // Always returns true, whichever branch ran.
        return true
    }

    /**
     * The acceptance of a bundle order as this screen reads it from the order's state.
     */
    enum class OrderAcceptanceState {
        NONE, WAITING, ACCEPTED, DRIVER_REFUSED, FINISHED;

        companion object {
            @JvmStatic
            fun map(state: JaldaToStatus?): OrderAcceptanceState = when (state) {
                null, JaldaToStatus.NONE -> NONE
                JaldaToStatus.DRIVER_REFUSED -> DRIVER_REFUSED
                JaldaToStatus.FINISHED -> FINISHED
                JaldaToStatus.NEW, JaldaToStatus.CREW_IN_QUEUE, JaldaToStatus.WAITING_CONFIRM,
                JaldaToStatus.WAITING_HOLD -> WAITING
                else -> ACCEPTED
            }
        }
    }
}
