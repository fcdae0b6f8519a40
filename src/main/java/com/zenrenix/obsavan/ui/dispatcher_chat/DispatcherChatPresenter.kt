/*
 * Presenter for a dispatcher chat screen that sits between a chat/map view and the order, client,
 * taxi company, geocoding and location providers. resetChat wires the view's map, button and inner
 * chat listeners, onStart loads order info to fill unread counters, and onStop ends all work. The
 * call button runs onCallClick, then either loads the taxi company, shows a callback wait dialog
 * and starts a timer, or dials the dispatcher directly; each branch re-enables the button. Chat
 * polling lives in two replaceable subscriptions, markReadSubscription and pollSubscription, which
 * the inner listener restarts as messages are loaded, sent or changed. The view must be attached
 * through onEvent first, because every view call is a safe call that does nothing while it is
 * null.
 */
package com.zenrenix.obsavan.ui.dispatcher_chat

import favorite.AddressCreatedListener
import app.analytics.AnalyticsManager
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import dispatcher.chat.DispatcherChatView
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatView as DispatcherChatContract
import dispatcher.chat.ChatDisplayMode as DisplayMode
import clientinfo.ClientInfoManager
import app.dialogs4.ClientSelectDialog
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo
import com.zenrenix.obsavan.utils.PhoneUtils
import com.zenrenix.obsavan.view.activities.base.LocationActivity
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.obsavan.view.view.AccelerationsView
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView
import addressevents.AddressEvent
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import com.zenrenix.obsavan.view.view.select_crew.DispatcherChatInnerView
import company.cache.TaxiCompanyRepository
import dialog.ObsavanBaseDialog
import dialogs.DialogUtils
import geo.markers.GeoQuad
import app.geocoding.GeocodingManager
import app.location.LocationStore
import logging.ErrorLogger
import app.map.descriptor.MapDisplayMode
import app.map.descriptor.MapMarkerDescriptor
import app.order.OrderFacade
import app.ui.base2.Callback
import app.vtm.selection.VtmCityManager
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import androidx.core.content.ContextCompat

/**
 * The injected fields are filled in init, so they are ready once the constructor returns. The view
 * and listener arrive later through onEvent and setListener.
 */
class DispatcherChatPresenter(private val context: Context) : DispatcherChatContract {
    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var locationProvider: LocationStore

    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var orderProvider: OrderFacade

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var geocodingProvider: GeocodingManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    private var view: DispatcherChatView? = null
    private var listener: DispatcherChatContract.DispatcherChatListener? = null

    private var dispatcherId: Long? = null

    /**
     * Holds the delayed poll from startMessagesUpdate. Each restart disposes the old one first, so
     * at most one runs at a time.
     */
    private var markReadSubscription: Disposable? = null
    /**
     * Holds the change poll from requestNewMessages, replaced the same way. Both polls are also
     * added to disposables, so clearing that container ends them as well.
     */
    private var pollSubscription: Disposable? = null

    /**
     * Collects one-shot requests and both polls. clear() disposes them but keeps the container
     * usable for later subscriptions, unlike dispose().
     */
    private val disposables = CompositeDisposable()

    init {
        injectDependencies()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectDispatcherChatPresenter(this)
    }

    /**
     * Each call posts to a new main-looper Handler after 750 ms. The post is not tracked by
     * disposables, so onStop does not cancel it, and it depends on the safe view calls.
     */
    private fun postDelayed750(runnable: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, 750)
    }

    /**
     * Same as postDelayed750 but with a 200 ms delay.
     */
    private fun postDelayed200(runnable: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, 200)
    }

    override fun onEvent(view: Any?) {
        // A null argument or one of any other type makes this cast throw.
        this.view = view as DispatcherChatView
    }

    private fun loadTaxiCompany() {
        // The elvis branch runs only when there is no current client, because the let block
        // returns the non-null result of disposables.add. That branch re-enables the button that
        // onCallClick disabled. On success the call flow continues in startDispatcherCall; on
        // failure onConnectClientFailure shows a retry dialog.
        clientInfoProvider.getCurrentClient()?.let { info ->
            taxiCompanyProvider.loadAsync(info.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { startDispatcherCall() },
                    { t: Throwable -> onConnectClientFailure(t) }
                )
                .let { disposables.add(it) }
        } ?: view?.setCallButtonState(true)
    }

    private fun startCallTimer() {
        // Keep the call button locked until the pending callback time runs out
        listener?.clientId?.takeIf { it > 0L && it <= 60L }?.let { id ->
            view?.setCallButtonState(false)
            Completable.timer(id, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    vtmGroupProvider.setCityTimestamp(-1)
                    view?.setCallButtonState(true)
                }
                .let { disposables.add(it) }
            // Returning here stops the immediate reset below from unlocking the button before the
            // timer ends.
            return
        }

        vtmGroupProvider.setCityTimestamp(-1)
        view?.setCallButtonState(true)
    }

    private fun dialDispatcher() {
        // dispatcherPhone may be null here. The button is re-enabled once the dial is handed off.
        PhoneUtils.dialPhone(context, dispatcherPhone)
        view?.setCallButtonState(true)
    }

    private fun actionButtonHandler(): () -> Unit {
        return {
            view?.hideNoMessages()
            view?.refresh()
            orderProvider.isConfirmationShown = false
            // The map moves only when both stored coordinates are nonzero. For example, (0.0,
            // 37.6) is skipped. The launch analytics event is logged only when the move happens.
            taxiCompanyProvider.getPosition()?.let { defaultPosition ->
                if (defaultPosition.latitude != 0.0 && defaultPosition.longitude != 0.0) {
                    val location = Location("").apply {
                        latitude = defaultPosition.latitude
                        longitude = defaultPosition.longitude
                    }
                    view?.moveToLocation(location)
                    analyticsProvider.logAppLaunch()
                }
            }
        }
    }

    override fun openChat() {
        // Acts only in MAP mode. It clears showSpecifiedLocation and then refreshes the view.
        if (view?.getDisplayMode() != DisplayMode.MAP) return
        view?.apply {
            orderProvider.showSpecifiedLocation = null
            hideNoMessages()
            refresh()
        }
    }

    private fun mapActionHandler(): () -> Unit {
        return {
            // Opens the map and then starts the same call flow as the call button.
            view?.openMap()
            onCallClick()
        }
    }

    private val currentClientId: Long
        get() {
            // Prefers the view's client id when it is positive, otherwise the current client's id,
            // otherwise 0. With no view attached, the safe call yields 0 and the lookup falls
            // through to the client provider.
            val id = view?.getClientId() ?: 0L
            if (id > 0L) {
                return id
            }

            clientInfoProvider.getCurrentClient()?.let { return it.id.toLong() }
            return 0L
        }

    private fun clientSelectListener(): ClientSelectDialog.ClientSelectListener {
        return object : ClientSelectDialog.ClientSelectListener {
            override fun onClientSelected(clientId: Long) {
                // Reloads only when there is no view or the chosen id differs from the shown one.
                // The chat manager is closed first so the previous client's chat is not kept.
                // loadOrderInfo then refreshes the unread counters.
                if (view == null || view?.getClientId() != clientId) {
                    orderProvider.closeChatManager()
                    view?.setClientId(clientId)
                    loadOrderInfo()
                }
            }

            override fun onShown() {}

            override fun onHidden() {}
        }
    }

    private fun chatInnerListener(): DispatcherChatInnerView.DispatcherChatListener {
        return ChatInnerListener()
    }

    override fun setupTopBar(topBarView: ChatTopBarView, attachView: Callback?) {
        view?.setupTopBar(topBarView, attachView, mapActionHandler())
    }

    private val dispatcherPhone: String?
        get() {
            // The client's own dispatcher phone wins when it is non-empty. Otherwise the company
            // phone for the selected VTM is used, and null when that is empty too.
            clientInfoProvider.getCurrentClient()?.let { info ->
                if (info.dispatcherPhone.isNotEmpty()) {
                    return info.dispatcherPhone
                }
            }

            val cityInfo: VtmInfo? = vtmGroupProvider.getSelectedVtm()
            if (!TextUtils.isEmpty(taxiCompanyProvider.getCompanyPhone(cityInfo))) {
                return taxiCompanyProvider.getCompanyPhone(cityInfo)
            }

            return null
        }

    private fun loadOrderInfo() {
        // Passes true to loadAllOrdersInfo. Both outcomes hide the progress indicator, but only
        // success refreshes the counters from the order cache.
        val observable = orderProvider.loadAllOrdersInfo(true)
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    listener?.setProgressVisible(false)
                    updateUnreadCounters()
                },
                {
                    listener?.setProgressVisible(false)
                    loggingProvider.logHandledException(it)
                }
            )
            .let { disposables.add(it) }
    }

    private fun addressCreatedListener(): AddressCreatedListener {
        // Does nothing when an address is created.
        return object : AddressCreatedListener {
            override fun onAddressCreated(creating: AddressBeforeCreating?) {}
        }
    }

    /**
     * Unread counters update only after order info loads. Load errors are logged and only hide the
     * progress indicator.
     */
    override fun onStart() {
        listener?.setProgressVisible(true)
        view?.clearMap()
        view?.setDisplayState(AccelerationsView.DisplayState.VISIBLE)
        loadOrderInfo()
    }

    /**
     * Returns the analytics manager, not a presenter.
     */
    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    private fun locationButtonHandler(): () -> Unit {
        return {
            // Input stays disabled until the location arrives through provideConsumer.
            // onLocationReceived enables it again.
            view?.setInputEnabled(false)
            listener?.apply {
                onTryAgain()
                onLocationSelected(provideConsumer())
            }
        }
    }

    private fun provideConsumer(): LocationActivity.LocationConsumer {
        return LocationActivity.LocationConsumer { location -> onLocationReceived(location) }
    }

    private fun onLocationReceived(location: Location) {
        // Pending geocoding requests are cancelled first, so their late results cannot overwrite
        // the position received here. The map is then centered without the post-geocoding
        // animation.
        geocodingProvider.cancelSecondaryRequests()
        geocodingProvider.cancelMainRequests()
        geocodingProvider.isAutoCompleteEnabled = true
        view?.hideLoading()
        view?.updateLocation(location)

        locationProvider.markUpdateTime()

        val currentPosition = MapGeoPosition(location.latitude, location.longitude)
        view?.setNeedToAnimateAfterGeocoding(false)
        view?.setCanGeocode(true)
        view?.centerOnPosition(currentPosition)
        view?.setInputEnabled(true)
    }

    override fun clear() {
        // Drops the stored taxi company position, which actionButtonHandler reads.
        taxiCompanyProvider.setPosition(null)
        view?.refresh()
    }

    private fun orderMapListener(): AbstractAddressMap.OrderMapListener {
        // Only onMapReady, onPositionSelected and isBackHandled act; every other callback is
        // empty.
        return object : AbstractAddressMap.OrderMapListener {
            override fun onItemSelected(descriptorObject: MapMarkerDescriptor?) {}

            override fun onAddressSet() {}

            override fun onAddressChosen(viewport: GeoQuad?, result: AddressBeforeCreating?) {}

            override fun onMapLoaded() {}

            override fun onMapReady() {
                view?.setActionButtonState(true)
            }

            override fun onGeocodingStarted() {}

            override fun onPositionSelected(position: MapGeoPosition?) {
                view?.showPosition(position)
            }

            override fun onCameraIdle() {}

            override fun onCameraMoveStarted() {}

            override fun isBackHandled(): Boolean {
                // Reports back as handled only when both location permissions are granted.
                return hasLocationPermission()
            }

            override fun onCityChanged(cityInfo: CityInfo?) {}

            override fun onMapLoaded2() {}

            override fun onCameraIdle2() {}

            override fun onGeocodingFinished() {}

            override fun onAddressEvent(event: AddressEvent?, address: AddressBeforeCreating?) {}

            override fun onMapClicked() {}

            override fun onPositionChanged(position: MapGeoPosition?) {}

            override fun onMyLocationRequested() {}

            override fun onRouteCleared() {}

            override fun onPositionOutOfArea() {}
        }
    }

    /**
     * Uses the last stored location if there is one, otherwise the selected city's center. The
     * value may still be null.
     */
    private val defaultPosition: MapGeoPosition?
        get() = locationProvider.getLocationPosition() ?: vtmGroupProvider.getCityCenterPosition()

    private fun mapTouchListener(): MapViewTouchableLayer.MapTouchListener {
        return object : MapViewTouchableLayer.MapTouchListener {
            override fun onTap(event: MotionEvent?) {}

            override fun onMapTouch(motionEvent: MotionEvent?) {
                val action: Int? = motionEvent?.action
                // Touches are handled only in MAP mode with a non-null action. ACTION_DOWN also
                // resets the geocoding and button state, and every such event is forwarded to the
                // view.
                if (view?.getDisplayMode() == DisplayMode.MAP && action != null) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        view?.refresh()
                        view?.scrollToBottom()
                        view?.setCanGeocode(true)
                        view?.setActionButtonState(false)
                        view?.hideLoading()
                        view?.setCanGeocodeFromMapPosition(true)
                    }
                    view?.onMapTouch(motionEvent)
                }
            }

            override fun onLongPress(event: MotionEvent?) {}
        }
    }

    override fun onStop() {
        // Disposes both polls and clears all tracked requests. Runnables already posted through
        // Handler are not affected.
        view?.showEmpty()
        markReadSubscription?.dispose()
        pollSubscription?.dispose()
        disposables.clear()
    }

    private fun countUnreadMessages(clients: List<ClientInfo?>?): List<Int?> {
        val orders: List<OrderForStateResponse.ClientMessage>? =
            orderProvider.getCachedOrders() ?: ArrayList()
        val messages: MutableList<Int?> = ArrayList()
        if (clients != null && !clients.isEmpty()) {
            // Produces one count per non-null client, in order, and skips null clients. For
            // example, [A, null, B] yields two entries. A client with no matching order entry gets
            // 0.
            for (client in clients) {
                client?.let {
                    val single =
                        OrderForStateResponse.ClientMessage.get(orders, it)?.unreadMessagesCount
                            ?: 0
                    messages.add(single)
                }
            }
        }
        return messages
    }

    private fun onCallClick() {
        // With no listener the click does nothing and the button keeps its state.
        val l = listener ?: return
        // The button is locked before either branch runs, and each branch or its callbacks unlocks
        // it again.
        view?.setCallButtonState(false)
        if (l.hasPermission()) {
            loadTaxiCompany()
        } else {
            dialDispatcher()
        }
    }

    private fun hasLocationPermission(): Boolean {
        val fineGranted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        // Both the fine and the coarse permission must be granted.
        return fineGranted && coarseGranted
    }

    private fun onConnectClientFailure(e: Throwable) {
        // The retry dialog re-runs the whole call flow. The button is also re-enabled so it can be
        // tapped directly.
        DialogUtils.showRetryMessage(context, null) { onCallClick() }
        loggingProvider.logHandledException(e)
        view?.setCallButtonState(true)
    }

    private fun startDispatcherCall() {
        // Shows the callback wait dialog and then starts the timer that controls the button lock.
        listener?.showPhoneCallWait(PhoneCallBackWaitDialog.Type.DISPATCHER, callbackListener())
        startCallTimer()
    }

    private fun callbackListener(): PhoneCallBackWaitDialog.Listener {
        return PhoneCallBackWaitDialog.Listener { type: PhoneCallBackWaitDialog.Type? ->
            if (!vtmGroupProvider.isVtmTimeExpiring) {
                view?.setCallButtonState(true)
            }
        }
    }

    private fun updateUnreadCounters() {
        // Hands the cached orders to the view as they are, including null.
        view?.setUnreadMessagesCounters(orderProvider.getCachedOrders())
    }

    override fun setListener(listener: DispatcherChatContract.DispatcherChatListener?) {
        this.listener = listener
    }

    override fun setDispatcherId(dispatcherId: Long?) {
        this.dispatcherId = dispatcherId
    }

    override fun setClientId(clientId: Long?) {
        view?.setClientId(clientId)
    }

    override fun setDispatcherViewPadding(padding: Int) {
        view?.setDispatcherViewPadding(padding)
    }

    override fun setToolbarIcon(toolbarIcon: ImageView?) {
        view?.setToolbarIcon(toolbarIcon)
    }

    override fun setToolbarSecondTitle(toolbarTitle: TextView?) {
        view?.setToolbarSecondTitle(toolbarTitle)
    }

    override fun setToolbarTitle(toolbarTitle: TextView?) {
        view?.setToolbarTitle(toolbarTitle)
    }

    /**
     * Resets state, then rewires every view listener with fresh instances. The call timer is
     * scheduled at 200 ms and the refresh at 750 ms, so the timer starts first. Sending is enabled
     * only when a dispatcher phone exists.
     */
    override fun resetChat() {
        taxiCompanyProvider.setPosition(null)
        orderProvider.isConfirmationShown = false
        view?.clearInput()
        view?.setMapTouchListener(mapTouchListener())
        view?.updateMarker(orderMapListener(), addressCreatedListener(), defaultPosition)
        view?.setListener(chatInnerListener())
        view?.setActionButtonHandler(actionButtonHandler())
        view?.setLocationButtonHandler(locationButtonHandler())

        postDelayed750 { view?.refresh() }
        postDelayed200 { startCallTimer() }

        val enabled = !dispatcherPhone.isNullOrEmpty()
        listener?.setSendEnabled(enabled)
    }

    override fun isChatOpened(): Boolean {
        return view?.getDisplayMode() == DisplayMode.CHAT
    }

    /**
     * The chat view drives loading, polling and read status through this listener. It reads and
     * replaces the presenter's subscription fields directly.
     */
    internal inner class ChatInnerListener : DispatcherChatInnerView.DispatcherChatListener {
        override fun cancelMessagesUpdate() {
            // Stops only the change poll; the delayed poll in markReadSubscription keeps running.
            pollSubscription?.let {
                it.dispose()
                pollSubscription = null
            }
        }

        override fun cancelPendingRequests() {
            // Disposes both polls along with every other request. The fields keep the disposed
            // references, and disposing them again later has no effect.
            disposables.clear()
        }

        override fun requestNewMessages(orderId: Long, lastMessageId: Long) {
            pollSubscription?.let {
                it.dispose()
                pollSubscription = null
            }

            // The poll targets the provider's current order id, and the orderId argument is passed
            // separately as the third parameter.
            val targetOrderId = orderProvider.getCurrentOrderId()
            // Values are dropped under backpressure. The poll is resubscribed after an error only
            // while listener.handleError returns true, and with no listener it is not retried.
            val flowable = orderProvider.pollOrderChanges(targetOrderId, true, orderId)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry { listener?.handleError(it) ?: false }

            pollSubscription = flowable
                .subscribe(
                    { value ->
                        val isMatch = value?.let { it == lastMessageId } ?: false
                        orderProvider.markOrderRead(isMatch, currentClientId)
                    },
                    { error ->
                        if (error is AuthCooldownHelper.AccountBlockedException) {
                            listener?.onBack()
                        }
                        loggingProvider.logHandledException(error)
                    }
                )

            pollSubscription?.let { disposables.add(it) }
        }

        override fun loadMessageHistory(orderId: Long) {
            // On success, polling starts 750 ms after the messages are shown. On failure it starts
            // at once, after the error is displayed.
            listener?.setProgressVisible(true)
            orderProvider.fetchPairAsync(orderId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { messages ->
                        listener?.setProgressVisible(false)
                        view?.showOperators(messages)
                        view?.setLoading(false)
                        postDelayed750 { startMessagesUpdate(orderId) }
                    },
                    { error ->
                        listener?.setProgressVisible(false)
                        view?.setLoading(false)
                        view?.showError(error)
                        startMessagesUpdate(orderId)
                    }
                )
                .let { disposables.add(it) }
        }

        override fun onAccountSelectClick() {
            // Passes the unread counts computed from the same client list to the selection dialog.
            val clients: List<ClientInfo?> = clientInfoProvider.getEntityList()
            DialogUtils.showClientSelectDialog(
                context,
                clientSelectListener(),
                clients,
                countUnreadMessages(clients)
            )
        }

        override fun isCallAvailable(): Boolean {
            val phone = dispatcherPhone
            // Uses the same phone test as the send-enabled check in resetChat.
            return phone != null && phone.length > 0
        }

        override fun sendReadStatus(orderId: Long, messagesCount: Long, draftHash: Long) {
            // Does nothing for non-positive ids. On success the order counts as read only when the
            // returned value equals orderId, and the stored taxi position is then cleared.
            if (orderId > 0L) {
                orderProvider.fetchOrderTaskTimed(orderId, draftHash, messagesCount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { value ->
                            val isRead = value?.let { it == orderId } ?: false
                            orderProvider.markOrderRead(isRead, currentClientId)
                            taxiCompanyProvider.setPosition(null)
                        },
                        { error ->
                            if (error is AuthCooldownHelper.AccountBlockedException) {
                                listener?.onBack()
                            }
                            loggingProvider.logHandledException(error)
                        }
                    )
                    .let { disposables.add(it) }
            }
        }

        override fun onChatDetached() {
            listener?.onPhoneClick()
        }

        override fun onMessagesShown() {}

        override fun sendWithoutInternet(
            negativeListener: ObsavanBaseDialog.ButtonCallback?,
            positiveListener: ObsavanBaseDialog.ButtonCallback?
        ) {
            listener?.onDialogResult(negativeListener, positiveListener)
        }

        override fun onChatAttached() {
            listener?.onHide()
        }

        /**
         * Stops only the delayed poll.
         */
        override fun reloadChatData() {
            markReadSubscription?.let {
                it.dispose()
                markReadSubscription = null
            }
        }

        override fun startMessagesUpdate(orderId: Long) {
            markReadSubscription?.let {
                it.dispose()
                markReadSubscription = null
            }

            // This poll comes from OrderFacade.getInstance() rather than the injected
            // orderProvider. It uses the same backpressure and retry rules as requestNewMessages.
            val flowable = OrderFacade.getInstance()
                .pollOrderDelayed(orderId)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry { listener?.handleError(it) ?: false }

            markReadSubscription = flowable.subscribe(
                { result ->
                    val pendingMessage = result.second
                    val cachedMessage = orderProvider.getLastChatMessageTime(orderId)

                    if (pendingMessage != null && pendingMessage != cachedMessage) {
                        // reloadChatData clears markReadSubscription, so the startMessagesUpdate call below
                        // starts its poll with no earlier subscription held.
                        reloadChatData()
                        orderProvider.saveOrderPhoneCache(pendingMessage, orderId)

                        // Keeps the cached value when it is non-empty, or when the new value is
                        // empty. Otherwise the view's last operator time is used. For example,
                        // cached "a" and new "b" keep "a"; cached null and new "" keep null;
                        // cached null and new "b" use the view's time.
                        val storedPending = cachedMessage
                        val resolvedPending =
                            if (!storedPending.isNullOrEmpty() || pendingMessage.isEmpty()) {
                                storedPending
                            } else {
                                view?.getLastOperatorTime()
                            }

                        orderProvider.pendingMessage = resolvedPending

                        // Restarting from inside this callback replaces the subscription that is
                        // delivering the result. The history below is still shown for this result.
                        startMessagesUpdate(orderId)
                    }

                    view?.showChatHistory(result.first)
                },
                { error ->
                    if (error is AuthCooldownHelper.AccountBlockedException) {
                        listener?.onBack()
                    }
                    view?.showError(error)
                    loggingProvider.logHandledException(error)
                }
            )

            markReadSubscription?.let { disposables.add(it) }
        }

        override fun onCallOperator() {}

        override fun showMap(getMode: MapDisplayMode?) {
            // CHAT mode also clears the stored position and marks the confirmation as shown. The
            // city center is geocoded for every mode.
            if (getMode == MapDisplayMode.CHAT) {
                taxiCompanyProvider.setPosition(null)
                orderProvider.isConfirmationShown = true
            }
            view?.apply {
                scrollToBottom()
                geocodePosition(vtmGroupProvider.getCityCenterPosition(), getMode)
            }
        }

        override fun sendMessage(
            message: ChatMessage?,
            orderId: Long,
            phoneHash: Long,
            negativeListener: ObsavanBaseDialog.ButtonCallback,
            positiveListener: ObsavanBaseDialog.ButtonCallback
        ) {
            // Short delay before the message request is sent
            val single = Completable.timer(500, TimeUnit.MILLISECONDS)
                .andThen(orderProvider.sendChatWithTimes(message, orderId, phoneHash))

            single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { sent ->
                        view?.setMessagesLoaded(sent)
                        startMessagesUpdate(orderId)
                        requestNewMessages(orderId, view?.getLastReadMessageId() ?: 0L)
                    },
                    { error ->
                        if (error is AuthCooldownHelper.AccountBlockedException) {
                            // A blocked account only closes the screen; polling is not restarted
                            // and the error is not logged.
                            listener?.onBack()
                        } else {
                            // Other failures also offer the listener's offline dialog with the
                            // caller's callbacks.
                            sendWithoutInternet(negativeListener, positiveListener)
                            view?.showError(error)
                            startMessagesUpdate(orderId)
                            requestNewMessages(orderId, view?.getLastReadMessageId() ?: 0L)
                        }
                    }
                )
                .let { disposables.add(it) }
        }

        override fun onChatClose() {}

        override fun loadMessages(orderId: Long) {
            // Both outcomes hide the progress indicator and the chat view and start the delayed
            // poll at once.
            orderProvider.fetchPairMapped(orderId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { messages ->
                        listener?.setProgressVisible(false)
                        view?.showMessages(messages)
                        view?.hideChat()
                        startMessagesUpdate(orderId)
                    },
                    { error ->
                        listener?.setProgressVisible(false)
                        view?.showError(error)
                        view?.hideChat()
                        startMessagesUpdate(orderId)
                    }
                )
                .let { disposables.add(it) }
        }
    }
}
