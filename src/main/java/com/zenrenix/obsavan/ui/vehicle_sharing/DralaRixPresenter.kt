/*
 * Drives the vehicle sharing screen as a sequence of DisplayMode panels. loadData either resumes
 * the active order or loads the cars, and a car picked from the list or by its scanned code
 * creates an order. updateOrder polls that order and moves to the trip panel; a parking picked
 * from its list or code ends the trip, and the rating, comment and picked photos are then sent
 * before the screen returns to the main one. Every panel change goes through showMode, which
 * records the mode that interceptBack and updateOrder read. One-shot requests live in disposables
 * and the order polling in orderDisposables, so the polling can be stopped alone; release clears
 * both and drops the view and router.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.analytics.AnalyticsManager
import app.dialogs.errors.ErrorDialogs
import app.dralarix.views.ParkingListView
import app.dralarix.views.ParkingMapView
import app.dralarix.views.ParkingQrCodeView
import app.dralarix.views.ParkingTabView
import app.drararex.DraraRexManager
import app.location.LocationStore
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import app.payment.PaymentManager
import app.polls.PollStore
import app.scan.ScannerView
import app.scan.VehicleSelectView
import app.sharing.DralaRixOrderManager
import app.vtm.selection.VtmCityManager
import clientinfo.ClientInfoManager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal.DralaRixLoader
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView
import company.cache.TaxiCompanyRepository
import config.AuthManager
import crew.gps.RoadEventsRepository
import crews.CrewListManager
import history.provider.OrdersHistoryManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import jaldato.JaldaToRepository
import language.LanguageManager
import logging.ErrorLogger
import media.MediaContentProvider
import requirements.RequirementsRepository
import sharing.comment.FinishCommentView
import imagepicker.VehicleSharingContrInterface
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFeedbackApi
import sharing.comment.FinishOrderRatingView
import java.io.IOException
import android.view.MotionEvent
import app.map.descriptor.MapMarkerDescriptor
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import geo.markers.GeoQuad
import map.markers.DralaRixMapMode

/**
 * Presenter of the vehicle sharing screen: shows the cars on the map or in a list, takes a car
 * (from the list or by its QR code), follows the trip, ends it at a parking and sends the rating
 * and comment. Server work goes through [DralaRixOrderManager].
 */
class DralaRixPresenter(private val context: Context) : DralaRixContract {

    // Filled by DralaRixFieldInjector through the app graph.
    lateinit var analytics: AnalyticsManager
    lateinit var applicationProvider: ApplicationProvider
    lateinit var authProvider: AuthManager
    lateinit var clientInfoProvider: ClientInfoManager
    lateinit var draraRexManager: DraraRexManager
    lateinit var crewsProvider: CrewListManager
    lateinit var languageManager: LanguageManager
    lateinit var locationStore: LocationStore
    lateinit var errorHandler: ErrorLogger
    lateinit var mediaContentProvider: MediaContentProvider
    lateinit var orderFacade: OrderFacade
    lateinit var ordersHistoryManager: OrdersHistoryManager
    lateinit var paymentManager: PaymentManager
    lateinit var pollsProvider: PollStore
    lateinit var requirementsRepository: RequirementsRepository
    lateinit var roadEventsRepository: RoadEventsRepository
    lateinit var jaldaToProvider: JaldaToRepository
    lateinit var taxiCompanyRepository: TaxiCompanyRepository
    lateinit var orderTimeManager: OrderTimeManager
    /**
     * The session state used throughout the trip lives here: the filter, the selected order, the
     * cars, the parkings and the sharing order count.
     */
    lateinit var interactor: DralaRixOrderManager
    lateinit var vtmCityManager: VtmCityManager

    /**
     * Both are null before setRouter and setView and again after release. Every use goes through a
     * safe call, so a callback that arrives after release does nothing.
     */
    private var router: DralaRixContract.ContractRouter? = null
    private var view: DralaRixView? = null
    private val disposables = CompositeDisposable()
    /**
     * Holds only the order polling, so it can be cleared on its own when polling restarts, the
     * trip ends or the order is dropped.
     */
    private val orderDisposables = CompositeDisposable()
    /**
     * The initial mode's ordinal is below TRIP_IN_PROGRESS, so the first successful order update
     * switches to the trip panel.
     */
    private var mode = DralaRixContract.DisplayMode.VEHICLE_SELECT_ON_MAP
    private var lastUpdateTime = 0L
    /**
     * Set by the rating bar and 0 until a value is chosen; it is sent together with the comment.
     */
    private var rating = 0
    /**
     * Replaced as a whole by onImagesPicked and read by sendPhotos after the feedback succeeds.
     */
    private var pickedPhotos: List<Uri> = emptyList()

    /**
     * Runs in the constructor, so the lateinit fields are filled before any contract method can
     * use them.
     */
    init {
        injectDependencies()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectDralaRixPresenter(this)
    }

    fun getListener(): DralaRixContract.ContractRouter? = router

    // region contract

    override fun setRouter(router: DralaRixContract.ContractRouter?) {
        this.router = router
    }

    override fun setView(view: DralaRixView?) {
        this.view = view
        view?.setLogger(errorHandler)
        view?.setTimeProvider(orderTimeManager)
        // The map of the cars (and, once a car is taken, of the parkings) under the panels.
        view?.addMarkerOverlay(mapListener, mapTouchListener, false)
    }

    /**
     * Only map readiness is forwarded to the view. Every other map callback is ignored, and the
     * map never takes the back press.
     */
    private val mapListener = object : AbstractAddressMap.OrderMapListener {
        override fun onCameraIdle() {}
        override fun onMapLoaded() {}
        override fun onMapReady() { view?.onMapReady() }
        override fun onCameraMoveStarted() {}
        override fun onGeocodingStarted() {}
        override fun onAddressChosen(quad: GeoQuad?, addressBeforeCreating: AddressBeforeCreating?) {}
        override fun onCityChanged(cityInfo: CityInfo?) {}
        override fun onAddressSet() {}
        override fun onItemSelected(mapMarkerDescriptor: MapMarkerDescriptor?) {}
        override fun onPositionSelected(mapGeoPosition: MapGeoPosition?) {}
        override fun isBackHandled(): Boolean = false
        override fun onMapClicked() {}
    }

    /**
     * Raw touches go to the view; taps and long presses are ignored.
     */
    private val mapTouchListener = object : MapViewTouchableLayer.MapTouchListener {
        override fun onMapTouch(event: MotionEvent?) { view?.onMapTouchEvent(event) }
        override fun onTap(event: MotionEvent?) {}
        override fun onLongPress(event: MotionEvent?) {}
    }

    override fun loadData() {
        // The orders button shows the ordinary orders from orderFacade plus the sharing orders of
        // the interactor. isOrdersButtonEnabled tests the same sum against 0.
        router?.showOrdersCount(orderFacade.getOrdersCount(true) + interactor.orderCount)
        // An active order resumes its polling instead of listing cars. The spinner stays up until
        // the first update arrives.
        if (interactor.hasActiveOrder()) {
            router?.setLoadingVisible(true)
            updateOrder()
        } else {
            loadCars()
        }
    }

    override fun release() {
        // clear, not dispose, so both composites stay usable if loadData runs again.
        disposables.clear()
        orderDisposables.clear()
        view = null
        router = null
    }

    override fun isOrdersButtonEnabled(): Boolean = orderFacade.getOrdersCount(true) + interactor.orderCount > 0

    override fun getTopBarView(): View? = view?.topBarView

    override fun navigator(): AnalyticsManager = analytics

    /**
     * A list or scanner panel steps back to its map panel, and the comment to the rating;
     * anything else lets the screen close.
     */
    override fun interceptBack(): Boolean {
        // From PARKING_SELECT_IN_LIST or PARKING_SELECT_QR_SCAN, previous becomes
        // PARKING_SELECT_ON_MAP. The car scanner returns through showCars to
        // VEHICLE_SELECT_IN_LIST. The comment panel returns to the rating. Every other mode,
        // TRIP_IN_PROGRESS included, returns false.
        val previous = when (mode) {
            DralaRixContract.DisplayMode.VEHICLE_SELECT_QR_SCAN -> {
                showCars()
                return true
            }
            DralaRixContract.DisplayMode.PARKING_SELECT_IN_LIST,
            DralaRixContract.DisplayMode.PARKING_SELECT_QR_SCAN -> DralaRixContract.DisplayMode.PARKING_SELECT_ON_MAP
            DralaRixContract.DisplayMode.TRIP_FINISH_COMMENT -> {
                showRating()
                return true
            }
            else -> return false
        }
        showMode(previous)
        return true
    }

    override fun closeScreen() {
        router?.finishScreen()
    }

    override fun onImagesPicked(uris: List<Uri>?) {
        // A null list or null entries give an empty or shortened list, never null.
        pickedPhotos = uris.orEmpty().filterNotNull()
    }

    override fun ordersStorage(): OrderFacade = orderFacade

    override fun sharingOrdersStorage(): DralaRixOrderManager = interactor

    // endregion

    private fun showMode(newMode: DralaRixContract.DisplayMode) {
        // mode is recorded before the panels are rebuilt, so interceptBack and updateOrder see the
        // new step.
        mode = newMode
        // The panel's button shows only where a step offers it.
        view?.showConfirmDialog(false) {}
        view?.showOrderPanels(
            interactor.selectedOrder, newMode, parkingSelectListener, vehicleSelectListener, ratingPanelListener,
            commentListener, qrCodeListener, parkingCodeListener, tabListener, parkingMapListener, 0
        )
    }

    // region cars

    private fun loadCars() {
        router?.setLoadingVisible(true)
        // The parkings and the cars are asked for by the crew group of the sharing tariff.
        val crewGroup = draraRexManager.currentCrewType?.crewTypeId?.toLong() ?: 0L
        // The vehicles (later passed to setParkings) load first, then the first emission of the
        // available cars. A crew type missing at any level gives crew group 0L. The success
        // handler gets only the Int elements of the cars result.
        disposables.add(
            (interactor.loadSharingVehicles(crewGroup) as Single<Any>)
                .flatMap { (interactor.loadAvailableCars(crewGroup) as Flowable<Any>).firstOrError() }
                .map { result -> (result as? List<*>).orEmpty().filterIsInstance<Int>() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CarModelsSuccessHandler(this)) { error -> onLoadError(error) }
        )
    }

    /**
     * Runs on the main thread through CarModelsSuccessHandler. The cars and parkings are read from
     * the interactor where the two loads left them, and filterIsInstance drops any element of
     * another type.
     */
    fun onLoadSharingCarModelsSuccess(models: List<Int>) {
        lastUpdateTime = System.currentTimeMillis()
        router?.setLoadingVisible(false)
        view?.setSharingCars(interactor.sharingCars?.filterIsInstance<SharingCarsModel>())
        view?.setParkings(interactor.sharingVehicles?.filterIsInstance<ParkingModel>())
        view?.refreshMap()
        showCars()
    }

    private fun showCars() {
        // After a load the car list is shown, not the map, even though mode starts as
        // VEHICLE_SELECT_ON_MAP.
        showMode(DralaRixContract.DisplayMode.VEHICLE_SELECT_IN_LIST)
        // The cars are listed; the panel's button scans a car's QR code instead.
        offer(R.string.sharing_scan_car_button) { showMode(DralaRixContract.DisplayMode.VEHICLE_SELECT_QR_SCAN) }
    }

    /** The panel's one button, labelled for the next step. */
    private fun offer(label: Int, action: () -> Unit) {
        (view?.topView as? TextView)?.setText(label)
        // Must follow showMode, because showMode hides the button first; in the reverse order the
        // button would end up hidden.
        view?.showConfirmDialog(true, action)
    }

    private val vehicleSelectListener = object : VehicleSelectView.Listener {
        override fun onVehicleSelected(item: SharingCarsModel) {
            // Picking a car only relabels the button; the order is created when the button is
            // pressed.
            offer(R.string.create_order_btn_sharing_text) { createOrder(item) }
        }

        override fun onScrollChanged(expandAllowed: Boolean, collapseAllowed: Boolean) {
            // Dragging stays allowed while the list can still move either way.
            view?.setCanDragDraggable(expandAllowed || collapseAllowed)
        }
    }

    private val qrCodeListener = object : ScannerView.Listener {
        override fun onCodeScanned(code: String?) {
            // The code on a car is its id: that car is booked.
            val car = interactor.sharingCars?.filterIsInstance<SharingCarsModel>()?.firstOrNull { it.carId.toString() == code }
            if (car == null) {
                // A frame without a readable code, or a code that names no listed car; closing the dialog scans again.
                if (code == null) ErrorDialogs.showQrCodeError(context, ::resumeScanning)
                else ErrorDialogs.showCrewNotFoundError(context, ::resumeScanning)
                return
            }
            // The scanner panel stays up behind the spinner until updateOrder switches to the trip
            // panel.
            createOrder(car)
        }

        override fun onBack() {
            // The result is ignored; from the car scanner this always steps back to the car list.
            interceptBack()
        }

        override fun onError(message: String?) {
            // The scanner's message is not shown; the generic camera error is shown instead.
            ErrorDialogs.showCameraError(context, ::resumeScanning)
        }
    }

    private fun createOrder(car: SharingCarsModel) {
        router?.setLoadingVisible(true)
        // The order is made for the car of this sharing session; its id keeps one order a session.
        interactor.filter.car = car
        // Only the first order of a session creates the UUID; later orders reuse it for as long as
        // the filter keeps it.
        if (interactor.filter.sessionUuid == null) interactor.filter.sessionUuid = java.util.UUID.randomUUID()
        // The created value itself is ignored; success starts polling the new order, and failure
        // goes to onLoadError.
        disposables.add(
            (interactor.createOrder(orderFacade.uncreatedOrder) as Single<Any>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ -> updateOrder() }) { error -> onLoadError(error) }
        )
    }

    // endregion

    // region trip

    /**
     * Follows the selected order; the manager polls it every ten seconds.
     */
    fun updateOrder() {
        // Clearing first stops any earlier polling, so calls from both loadData and createOrder
        // still leave a single subscription.
        orderDisposables.clear()
        // retry resubscribes, which restarts the polling, for as long as shouldRetryError returns
        // true. Any other error reaches onLoadError, and the polling stops.
        orderDisposables.add(
            (interactor.loadOrderDetails() as Flowable<Any>)
                .retry { error -> shouldRetryError(error) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                    router?.setLoadingVisible(false)
                    view?.setCreatedOrder(interactor.selectedOrder)
                    // With a car taken the map shows the parkings instead of the cars.
                    view?.setMarkersDisplayingType(DralaRixMapMode().vehicleMarkerType())
                    view?.refreshMap()
                    view?.showOrderInfo(interactor.selectedOrder, interactor.filter)
                    // Every mode declared before TRIP_IN_PROGRESS switches to the trip panel, the
                    // parking selections included. For example, VEHICLE_SELECT_QR_SCAN has ordinal
                    // 3, below 7, and switches. TRIP_IN_PROGRESS and the finish modes stay as they
                    // are.
                    if (mode.ordinal < DralaRixContract.DisplayMode.TRIP_IN_PROGRESS.ordinal) {
                        showMode(DralaRixContract.DisplayMode.TRIP_IN_PROGRESS)
                        // The button leads to the parking map, where the trip is ended.
                        offer(R.string.sharing_finish_rent_button) { showMode(DralaRixContract.DisplayMode.PARKING_SELECT_ON_MAP) }
                    }
                }) { error -> onLoadError(error) }
        )
    }

    /**
     * Network failures are retried while the screen shows; anything else ends the polling.
     */
    fun shouldRetryError(error: Throwable): Boolean = error is IOException && view != null

    private val tabListener = object : ParkingTabView.TabSelectionListener {
        override fun onBackClicked() {
            interceptBack()
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            // The QR tab (2) is shown by onQrTabSelected.
            when (tab?.position) {
                // Position 1 is the list. Position 2 is left to onQrTabSelected. A null tab or any
                // other position shows the map.
                1 -> showMode(DralaRixContract.DisplayMode.PARKING_SELECT_IN_LIST)
                2 -> {}
                else -> showMode(DralaRixContract.DisplayMode.PARKING_SELECT_ON_MAP)
            }
        }

        override fun onQrTabSelected() {
            showMode(DralaRixContract.DisplayMode.PARKING_SELECT_QR_SCAN)
        }
    }

    private val parkingSelectListener = object : ParkingListView.ParkingSelectListener {
        override fun onParkingSelected(parking: ParkingModel) {
            // Nothing ends until the user confirms in the dialog.
            ErrorDialogs.showParkingConfirmDialog(context, parking.name, { finishAtParking(parking.parkingId) })
        }
    }

    private val parkingMapListener = object : ParkingMapView.ConfirmListener {
        // Confirming on the parking map opens the parking list, where a parking is then picked.
        override fun onConfirm() {
            showMode(DralaRixContract.DisplayMode.PARKING_SELECT_IN_LIST)
        }
    }

    private val parkingCodeListener = object : ParkingQrCodeView.ParkingCodeListener {
        override fun onCodeScanned(code: String?) {
            // The code must parse as a Long. For example, "17" ends the trip at parking 17;
            // anything else, null included, shows the QR error.
            code?.toLongOrNull()?.let { finishAtParking(it) }
                ?: ErrorDialogs.showQrCodeError(context, ::resumeScanning)
        }

        override fun onScanFailed(error: String?) {
            ErrorDialogs.showCameraError(context, ::resumeScanning)
        }
    }

    /**
     * Ends the trip at the given parking; the server refuses when the car is not there.
     */
    private fun finishAtParking(parkingId: Long) {
        // Without a selected order nothing happens, not even the spinner.
        val order = interactor.selectedOrder ?: return
        router?.setLoadingVisible(true)
        // On success the trip polling is stopped before the finished order is fetched, so no
        // further poll updates the panels.
        disposables.add(
            (interactor.checkAvailability(order.id, parkingId) as Single<Any>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                    orderDisposables.clear()
                    loadFinishedOrder()
                }) { error -> onLoadError(error) }
        )
    }

    private fun loadFinishedOrder() {
        // The handlers receive only the indices of the history result, for example [0] for one
        // item. The item itself is read from cachedOrders.
        disposables.add(
            (ordersHistoryManager.loadHistory(0, 1, false, authProvider.storedPhone, null) as Single<Any>)
                .map { result -> (result as? List<*>).orEmpty().indices.toList() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(OrdersHistorySuccessHandler(this), OrdersHistoryErrorHandler(this))
        )
    }

    fun onOrdersHistoryLoadSuccess(positions: List<Int>?) {
        router?.setLoadingVisible(false)
        // The first cached order becomes the selected history item only if it is an
        // OrdersHistoryItem. In every case the rating is shown.
        val item = ordersHistoryManager.cachedOrders?.firstOrNull() as? OrdersHistoryItem
        if (item != null) {
            ordersHistoryManager.selectedItem = item
            view?.setCurrentHistoryItem(item)
        }
        showRating()
    }

    private fun showRating() {
        // Reached from both the history success and error paths and from back on the comment
        // panel, so the rating shows even when the finished order could not be loaded.
        showMode(DralaRixContract.DisplayMode.TRIP_FINISH_RATING)
        view?.showRatingBar(ratingListener, emptyList())
        view?.setHistoryButtonEnabled(false)
        // Photos of the car as it was left: the picker's images are listed on the panel and sent with the rating.
        offer(R.string.sharing_add_photos_button) {
            (router as? VehicleSharingContrInterface)?.onOpenMediaViewer(null, false, object : OrdersHistoryActivity.FinishListener {
                // This runs after the media viewer closes and lists the photos last given to
                // onImagesPicked. The viewer opens only when the router also implements
                // VehicleSharingContrInterface; otherwise the button does nothing.
                override fun onComplete() {
                    view?.setCarsList(pickedPhotos)
                }
            })
        }
    }

    private fun sendPhotos(orderId: Long) {
        pickedPhotos.forEachIndexed { index, uri ->
            val photo = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            if (photo != null) OrderFeedbackApi.sendPhoto(index, mediaContentProvider.toBase64(photo), orderId)
        }
    }

    private val ratingPanelListener = object : FinishOrderRatingView.Listener {
        override fun onCommentClicked() {
            // The comment panel is a later step than the rating, so back from it returns here
            // through interceptBack.
            showMode(DralaRixContract.DisplayMode.TRIP_FINISH_COMMENT)
        }

        override fun onAddToFavoriteClicked() {}

        override fun onHistoryClicked() {}
    }

    fun onOrdersHistoryLoadError(error: Throwable?) {
        router?.setLoadingVisible(false)
        error?.let { errorHandler.logException(it) }
        // A failed history load is logged, and the flow continues to the rating without a history
        // item.
        showRating()
    }

    private val ratingListener = object : ObsavanRatingBarView.RatingListener {
        override fun showComment(text: String?) {}

        override fun onRatingSelected(i: Int) {
            // Any selection records the value and moves straight to the comment panel.
            rating = i
            showMode(DralaRixContract.DisplayMode.TRIP_FINISH_COMMENT)
        }
    }

    private val commentListener = object : FinishCommentView.FinishCommentListener {
        override fun onClosed() {
            // Closing the comment sends no feedback and goes back to the main screen.
            router?.returnToMainScreen()
            router?.finishScreen()
        }

        override fun onCommentEntered(comment: String?) {
            sendFeedback(comment)
        }
    }

    private fun sendFeedback(comment: String?) {
        val order = interactor.selectedOrder
        // Without a selected order there is nothing to rate, so the screen just closes.
        if (order == null) {
            router?.finishScreen()
            return
        }
        router?.setLoadingVisible(true)
        // The photos are sent inside map on the io thread, once per emission of the submit stream
        // and before the main-thread success step. confirmOrder runs only after that step.
        disposables.add(
            (interactor.submitOrderAsync(interactor.finishAnswers, rating, comment, order.id, interactor.sharingKey) as Flowable<Any>)
                .map { sendPhotos(order.id) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                    router?.setLoadingVisible(false)
                    view?.setFeedbackWasSent(true)
                    interactor.confirmOrder()
                    router?.returnToMainScreen()
                    router?.finishScreen()
                }) { error -> onLoadError(error) }
        )
    }

    // endregion

    private fun onLoadError(error: Throwable) {
        // Every failure hides the spinner and is logged before a dialog is chosen by exception
        // type.
        router?.setLoadingVisible(false)
        errorHandler.logException(error)
        // The refusals the server names have their own dialogs; closing one lets a scanner read the next code.
        when (error) {
            is DralaRixLoader.SharingCarsException -> ErrorDialogs.showSharingCarsError(context, ::resumeScanning)
            is DralaRixLoader.ParkingNotFoundException -> ErrorDialogs.showParkingNotFoundError(context, ::resumeScanning)
            is DralaRixLoader.CrewTypeException -> ErrorDialogs.showCrewNotExistsError(context, ::resumeScanning)
            is DralaRixLoader.OrderRejectedException -> ErrorDialogs.showCrewUnavailableError(context, ::resumeScanning)
            is DralaRixLoader.OrderNotAllowedException -> ErrorDialogs.showSharingOrder110Error(context, ::resumeScanning)
            is DralaRixLoader.ClientBlockedException -> ErrorDialogs.showSharingOrder122Error(context, ::resumeScanning)
            is DralaRixLoader.SharingUnavailableException -> ErrorDialogs.showSharingOrder214Error(context, ::resumeScanning)
            // The order is no longer open: it is dropped and the cars are listed again.
            is DralaRixLoader.OrderStateException -> ErrorDialogs.showOrderNotFoundError(context) {
                // Polling is stopped and the interactor reset before the cars reload, so the car
                // list starts without the old order.
                orderDisposables.clear()
                interactor.reset()
                loadCars()
            }
            is OrderFeedbackApi.RatingRejectedException -> ErrorDialogs.showFeedbackSendError(context)
            else -> ErrorDialogs.showUnknownOrderError(context, ::resumeScanning)
        }
    }

    private fun resumeScanning() {
        // This is the dismiss action of the scan and error dialogs; it disables the view's
        // buttons.
        view?.setButtonsEnabled(false)
    }
}
