/*
 * Drives the orders history screen behind the OrdersHistoryView interface. It pages the history
 * list from the history manager, filters it by a state tab, and loads one order's state and crew.
 * Pages change by setting displayType and calling showFilterDialog, which draws that page on the
 * list view. Feedback, tips, the agreement download and the driver call each run on the io
 * scheduler and return on the main thread, either to inline handlers or to small success and
 * failure function objects that call the public methods here. disposables holds screen work and is
 * cleared in onStop; paymentDisposables holds payment work and is disposed only in hideDetails, so
 * a payment keeps running through onStop. attachListView must run before any method that touches
 * view.
 */
package com.zenrenix.obsavan.ui.orders_history

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.analytics.AnalyticsManager
import app.drararex.DraraRexManager
import app.order.OrderFacade
import app.orderhistory.views.TipAwardView
import app.orders_history.ui.DisplayType
import app.ordertime.OrderTimeManager
import app.payment.PaymentManager
import app.ui.base2.Callback
import clientinfo.ClientInfoManager
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFeedbackApi
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.payment_provider.internal.payment.GooglePaymentManager
import com.zenrenix.obsavan.provider.payment_provider.models.BaseTransaction
import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction
import com.zenrenix.obsavan.provider.payment_provider.models.TipsTransaction
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.obsavan.utils.PaymentUtils
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.order_finish.AwardView
import crews.CrewListManager
import history.provider.OrdersHistoryManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import jaldato.JaldaToRepository
import logging.ErrorLogger
import media.MediaContentProvider
import requirements.RequirementsRepository
import ui.orderhistory.OrderHistoryOptionsDialog
import ui.orderhistory.OrderHistoryTalraNoDialog
import java.util.concurrent.TimeUnit

/**
 * Presenter of the orders history screen: loads the history page by page, one order's details,
 * sends the rating with photos, pays tips by card or Google Pay and opens the agreement. The
 * display type decides which page of the list view is shown; the activity walks it back.
 */
class OrdersHistoryPresenter(private val context: Context) : OrdersHistoryView {

    // Filled by OrdersHistoryFieldSetters through the app graph.
    lateinit var analytics: AnalyticsManager
    lateinit var orderTimeManager: OrderTimeManager
    lateinit var draraRexProvider: DraraRexManager
    lateinit var ordersHistoryProvider: OrdersHistoryManager
    lateinit var paymentProvider: PaymentManager
    lateinit var savedAddressesProvider: SavedAddressesProvider
    lateinit var jaldaToRepository: JaldaToRepository
    lateinit var clientInfoProvider: ClientInfoManager
    lateinit var crewRepository: CrewListManager
    lateinit var requirementsRepository: RequirementsRepository
    lateinit var mediaContentProvider: MediaContentProvider
    lateinit var errorReporter: ErrorLogger
    lateinit var orderFacade: OrderFacade

    /**
     * Set only by attachListView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var view: OrdersHistoryListView
    /**
     * Every use goes through ?., so listener events are dropped silently until setListener runs.
     */
    private var listener: OrdersHistoryView.OrdersHistoryListener? = null
    private val disposables = CompositeDisposable()
    /**
     * Kept apart from disposables so that onStop, which clears only disposables, does not cancel a
     * tip payment or its 3-DS check.
     */
    private val paymentDisposables = CompositeDisposable()

    /**
     * Read by showFilterDialog to choose the page; changed by setPage and setFilterState.
     */
    private var displayType = DisplayType.ORDERS_LIST
    /**
     * Every loaded page in arrival order, without duplicates by equals; a reload replaces it in
     * onOrdersHistoryLoadSuccess.
     */
    private val orders = ArrayList<OrdersHistoryItem>()
    /**
     * Every page except the list reads it with !!, so showFilterDialog falls back to the list when
     * it is null.
     */
    private var currentItem: OrdersHistoryItem? = null
    private var selectedPhotos: List<Uri> = ArrayList()
    /**
     * Set through setRefreshing. When true, onCreate opens the preselected order, and a sent
     * rating ends with listener onRate instead of reloading the details.
     */
    private var startMode = false
    /**
     * loading allows one page request at a time, endReached stops paging after an empty page, and
     * reloading tells the success handler whether the request started at offset 0.
     */
    private var loading = false
    private var endReached = false
    private var reloading = false
    /**
     * 0 shows finished orders, 1 aborted ones, any other value all of them (see filteredOrders).
     */
    private var stateTab = 0

    init {
        // Injection runs in the constructor, so every lateinit service is set before any override
        // is called.
        injectDependencies()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectOrdersHistoryPresenter(this)
    }

    /**
     * Returns the analytics manager, whatever the method name suggests.
     */
    override fun getPresenter(): AnalyticsManager = analytics

    override fun setListener(listener: OrdersHistoryView.OrdersHistoryListener) {
        this.listener = listener
    }

    override fun attachListView(view: OrdersHistoryListView) {
        this.view = view
        // Pull-to-refresh goes to refreshOrders. Adapter positions go to onOrderClicked, including
        // positions past the end, which ask for the next page.
        view.setListView { refreshOrders() }
        view.setupOrdersAdapter { position -> onOrderClicked(position) }
        view.setupStateFilterTabs { position -> onStateTabSelected(position) }
    }

    /**
     * The list starts loading; in start mode the order chosen before the screen opened is shown.
     */
    override fun onCreate() {
        // The provider's selection is stored by onOrderClicked and is cleared by resetSelection in
        // hideDetails.
        val selected = ordersHistoryProvider.selectedItem
        if (startMode && selected != null) {
            currentItem = selected
            loadOrderDetails(selected)
        } else {
            loadOrders(true)
        }
    }

    override fun onEvent(event: Any?) {}

    override fun onStart() {}

    override fun onStop() {
        // clear, unlike dispose, leaves the composite usable after onStop. loading is reset
        // because the cancelled request's handler will never run, and otherwise every later
        // loadOrders would return early.
        disposables.clear()
        loading = false
    }

    override fun refreshOrders() {
        if (displayType == DisplayType.ORDERS_LIST) {
            loadOrders(true)
        } else {
            // On any page other than the list, refresh reloads the shown order; with no current
            // order it does nothing.
            currentItem?.let { loadOrderDetails(it) }
        }
    }

    /**
     * Sends the rating again after a failed send (the activity's repeat button).
     */
    override fun showEmpty() {
        sendFeedback()
    }

    /**
     * The photos picked for the feedback.
     */
    override fun setOrders(items: List<*>?) {
        // Elements that are not Uri, and nulls, are dropped; a null list becomes empty.
        selectedPhotos = items?.filterIsInstance<Uri>() ?: ArrayList()
        mediaContentProvider.setPhotoPaths(selectedPhotos.map { it.toString() })
        view.setOrders(selectedPhotos.map { it.toString() })
    }

    /**
     * Shows the page of the current display type.
     */
    override fun showFilterDialog() {
        val item = currentItem
        // Any page other than the list needs currentItem, so without one the list is shown, which
        // keeps the !! below from throwing.
        if (displayType != DisplayType.ORDERS_LIST && item == null) {
            displayType = DisplayType.ORDERS_LIST
        }
        when (displayType) {
            DisplayType.ORDERS_LIST -> {
                view.setTopBarTitle(context.getString(R.string.activity_orders_history_title_list_view), null)
                // A copy of the filtered list is passed, so later changes to orders do not reach
                // what the adapter holds.
                view.setSelectedItems(ArrayList(filteredOrders()))
                // updateItem is called only when nothing is loaded and no request is running.
                // While the first page loads, or once rows exist, showCommentInput is called.
                if (orders.isEmpty() && !loading) view.updateItem() else view.showCommentInput()
            }
            DisplayType.ORDER_DETAIL -> showDetail(item!!)
            DisplayType.ORDER_FEEDBACK -> {
                // The comment typed on the comment page goes back into the feedback form.
                view.showProgress()
                // The callbacks, in order, open tips, open the comment page, send the rating, open
                // the media viewer with no path, and open a given photo path. tipsAmount is passed
                // so that a tip already paid is shown.
                view.showAwardDialog(item!!, { openTips() }, { setPage(DisplayType.ORDER_COMMENT) },
                    { sendFeedback() }, { listener?.onOpenMediaViewer(null, false, null) },
                    { path -> listener?.onOpenMediaViewer(path, false, null) }, item.tipsAmount, paymentProvider)
            }
            DisplayType.ORDER_TIPS -> {
                view.showRatingDialog(item!!)
                // Cards and payment flags are read again on every draw, so drawing again after a
                // card is bound shows the new card.
                view.showRequirements(item.tipsRequirement, paymentProvider, tipCallback(item), paymentProvider.cards,
                        paymentProvider.isTipsCardEnabled, paymentProvider.isTipsGooglePayEnabled, paymentProvider.isCardPaymentSupported,
                        paymentProvider.isTipsSberPayEnabled, paymentProvider.isSbpPayEnabled, paymentProvider.isCardsEnabled)
            }
            DisplayType.ORDER_COMMENT -> view.showDetails(item!!)
            DisplayType.ORDER_TRACK -> view.showOrderInfo(item!!)
            DisplayType.ORDER_CHAT -> view.showCancelOrder(item!!)
            DisplayType.ORDER_CHAT_MAP -> view.showFeedback(item!!)
        }
    }

    override fun hideDetails() {
        // dispose, unlike clear, disposes at once anything added later to either composite, so the
        // presenter must not be used after this.
        disposables.dispose()
        paymentDisposables.dispose()
        ordersHistoryProvider.resetSelection()
    }

    override fun clearSearch() {
        view.hideProgress()
    }

    override fun clearFilter() {
        view.resetForm()
    }

    override fun setFilterState(displayType: DisplayType) {
        // Only stores the page; it is drawn on the next showFilterDialog.
        this.displayType = displayType
    }

    override fun setupTopBar(view: TopBarView, onBack: Callback) {
        // The parameter named view is the top bar; the list view is reached through this.view.
        this.view.setupTopBar(view, onBack, context.getString(R.string.activity_orders_history_title_list_view))
    }

    override fun setRefreshing(b: Boolean) {
        // Stores start mode, not a refresh state.
        startMode = b
    }

    /**
     * Google Pay answered with a token: the tip of the shown order is paid with it.
     */
    override fun onPaymentResult(requestCode: String, data: PaymentData) {
        // Without a shown order there is nothing to tip, so the token is dropped.
        val item = currentItem ?: return
        // The sum is read from the view when Google Pay answers, not when it was asked.
        val sum = view.getAwardAmount()
        val params = GooglePaymentManager.getRefillParamsWithCrew(PaymentUtils.getGpayCardInfo(data), requestCode, sum,
                item.assignedCrew, item.orderId)
        showProgress()
        // payTipsByOrder runs on io, then awaitCashless waits for a final status for at most
        // PAYMENT_TIMEOUT_SEC. A timeout reaches the failure function as an error.
        paymentDisposables.add(Single.fromCallable { GooglePaymentManager.payTipsByOrder(params, requestCode) }
                .flatMap { transaction -> awaitCashless(transaction) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(GpayTipTransactionSuccessFunction(this)::invoke, GpayTransactionFailureFunction(this)::invoke))
    }

    /**
     * Whether the driver can be called from the options of an order (connecting client and driver).
     */
    override fun isPaymentAvailable(): Boolean = orderFacade.isPhoneRequired()

    override fun showProgress() {
        // showProgress passes true, true to setButtonsEnabled and hideProgress passes false,
        // false; async steps call the first before starting and the second in their handlers.
        view.setButtonsEnabled(true, true)
    }

    override fun hideProgress() {
        view.setButtonsEnabled(false, false)
    }

    override fun isFilterVisible(): Boolean = view.isRatingVisible()

    /**
     * True while a card is being bound for a tip: the list is reloaded when the screen comes back.
     */
    override fun hasCardPayment(): Boolean = paymentProvider.isCardBinding

    override fun getFilter(): DisplayType = displayType

    override fun getItemAdapter(): OrderHistoryOptionsDialog.OptionsListener = object : OrderHistoryOptionsDialog.OptionsListener {
        override fun onRepeatReverse(orderItem: OrdersHistoryItem?) {
            // A null order is ignored. It is stored as currentItem so that placeAddresses marks
            // this order as repeated.
            orderItem ?: return
            currentItem = orderItem
            // Arrival is passed first and departure second, so the new order runs the past trip in
            // reverse.
            placeAddresses(orderItem.arrivalAddress, orderItem.departureAddress)
        }

        override fun onInsertDeparture(orderItem: OrdersHistoryItem?) {
            // Only the departure is set. Unlike placeAddresses, the order is not marked as
            // repeated, and onRetry3 is called even for a null order.
            orderItem?.departureAddress?.let { orderFacade.setFirstAddress(ordersHistoryProvider.toAddressBefore(it)) }
            listener?.onRetry3()
        }

        override fun onInsertArrival(orderItem: OrdersHistoryItem?) {
            orderItem?.arrivalAddress?.let { orderFacade.setArrivalAddress(ordersHistoryProvider.toAddressBefore(it)) }
            listener?.onRetry3()
        }

        override fun onDeleteOrder(orderItem: OrdersHistoryItem?) {
            orderItem ?: return
            showProgress()
            // The delete runs on io. On failure the snackbar's repeat action calls onDeleteOrder
            // again with the same order.
            disposables.add(ordersHistoryProvider.deleteOrder(orderItem)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        hideProgress()
                        // The order is removed by equals, and the list page is then drawn from
                        // what remains.
                        orders.remove(orderItem)
                        setPage(DisplayType.ORDERS_LIST)
                    }, { e -> showError(e) { onDeleteOrder(orderItem) } }))
        }

        override fun onFiscalOperations(orderItem: OrdersHistoryItem?) {
            listener?.onItemDetails(orderItem, object : OrderHistoryTalraNoDialog.OnOptionSelectedListener {
                override fun onOptionSelected(option: FiscalOperation) {
                    // The chosen fiscal operation's url goes to onCardSelected, the same listener
                    // call that receives the agreement file and the 3-DS page.
                    listener?.onCardSelected(option.url, errorReporter)
                }
            })
        }

        override fun onViewChat(orderItem: OrdersHistoryItem?) {
            orderItem ?: return
            currentItem = orderItem
            setPage(DisplayType.ORDER_CHAT)
        }

        override fun onDriverCall(orderItem: OrdersHistoryItem?) {
            orderItem ?: return
            connectClientAndDriver(orderItem)
        }
    }

    // ---- history list ----

    private fun loadOrders(fromStart: Boolean) {
        // A call made while a request runs is dropped, even a refresh. A start from 0 clears
        // endReached so refreshing works after the end was reached. Example: with 20 orders
        // loaded, loadOrders(false) asks from offset 20 and loadOrders(true) from offset 0.
        if (loading) return
        if (fromStart) endReached = false
        if (endReached) return
        loading = true
        // The loading state is shown only for an empty list, so later pages load under the
        // existing rows.
        if (orders.isEmpty()) view.showLoading()
        val offset = if (fromStart) 0 else orders.size
        reloading = fromStart
        // The result is treated as a Single of any list, and elements that are not
        // OrdersHistoryItem are dropped.
        val request: Single<List<OrdersHistoryItem>> = (ordersHistoryProvider.loadHistory(offset, ordersHistoryProvider.defaultCount, true, null, null) as Single<*>)
                .map { list -> (list as List<*>).filterIsInstance<OrdersHistoryItem>() }
        disposables.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(OrdersHistoryLoadSuccessFunction(this)::invoke, OrdersHistoryLoadFailureFunction(this)::invoke))
    }

    fun onOrdersHistoryLoadSuccess(list: List<OrdersHistoryItem>?) {
        // The request is finished, so the next loadOrders may start one.
        loading = false
        hideProgress()
        val page = list ?: ArrayList()
        // A reload replaces the list; a next page is appended.
        if (reloading) orders.clear()
        // An empty page ends paging until the next reload; an empty reload leaves orders empty,
        // and the list page then calls updateItem.
        if (page.isEmpty()) endReached = true
        // Rows already loaded are skipped. Example: 20 loaded and a page of 20 with 3 repeats
        // gives 37.
        page.forEach { if (!orders.contains(it)) orders.add(it) }
        // If a detail page is open, the new rows are kept without drawing over it.
        if (displayType == DisplayType.ORDERS_LIST) showFilterDialog()
    }

    fun onOrdersHistoryLoadFailure(error: Throwable) {
        // Reset before retrying so the retry is not blocked by the failed request.
        loading = false
        // Retry starts from 0 when nothing is loaded, and otherwise asks for the next page.
        showError(error) { loadOrders(orders.isEmpty()) }
    }

    /**
     * Computed on each call, so adapter positions always refer to the filtered list of the current
     * tab.
     */
    private fun filteredOrders(): List<OrdersHistoryItem> = when (stateTab) {
        0 -> orders.filter { it.isFinished }
        1 -> orders.filter { it.isAborted }
        else -> orders
    }

    private fun onStateTabSelected(position: Int) {
        stateTab = position
        view.setTabPosition(position)
        if (displayType == DisplayType.ORDERS_LIST) showFilterDialog()
    }

    private fun onOrderClicked(position: Int) {
        val shown = filteredOrders()
        if (position < 0) return
        // Paging uses the full list's size as offset. Example: 20 loaded, 12 finished, tab 0:
        // position 12 loads from offset 20.
        if (position >= shown.size) {
            // The adapter asks for the next page when its end is reached.
            loadOrders(false)
            return
        }
        val item = shown[position]
        currentItem = item
        // Stored in the provider so that onCreate in start mode can open it again.
        ordersHistoryProvider.selectedItem = item
        loadOrderDetails(item)
    }

    // ---- one order ----

    private fun loadOrderDetails(item: OrdersHistoryItem) {
        showProgress()
        // The order's state is fetched by its id as text and applied to the item; the response is
        // then passed on so its crew can be resolved from cache. All three steps run on io.
        disposables.add(orderFacade.checkCrewCode(item.orderId.toString())
                .flatMap { response -> ordersHistoryProvider.applyOrderState(response, item).map { response } }
                .map { response -> crewFromCache(response as OrderForStateResponse) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HistoryDetailSuccessFunction(this)::invoke, HistoryDetailLoadFailureFunction(this)::invoke))
    }

    /**
     * The crew of the response, the copy cached by the history manager when there is one.
     */
    fun getCrewFromCache(response: OrderForStateResponse?): io.reactivex.Single<CrewInfo> =
            io.reactivex.Single.fromCallable { crewFromCache(response) }

    private fun crewFromCache(response: OrderForStateResponse?): CrewInfo {
        // Built from the response's crew info; a null response still yields a CrewInfo. A cached
        // crew with the same id and driver id is preferred.
        val crew = CrewInfo(response?.crewInfo)
        return ordersHistoryProvider.findCrew(crew.id, crew.driverId) ?: crew
    }

    fun onHistoryDetailLoadSuccess(info: CrewInfo?) {
        hideProgress()
        val item = currentItem ?: return
        // The crew is added to the cache so later lookups return it, the order is marked viewed,
        // and the detail page is drawn.
        if (info != null) ordersHistoryProvider.addCrew(info)
        ordersHistoryProvider.markAsViewed(item)
        setPage(DisplayType.ORDER_DETAIL)
    }

    fun onHistoryDetailLoadFailure(error: Throwable) {
        hideProgress()
        val item = currentItem
        // The order is captured at failure time, so a retry reloads that order even if currentItem
        // changes later.
        showError(error) { if (item != null) loadOrderDetails(item) }
    }

    private fun showDetail(item: OrdersHistoryItem) {
        // The feedback button needs the facade to allow ratings, a finished order and no feedback
        // yet.
        val feedbackAllowed = orderFacade.canShowRating() && item.isFinished
        // The subtitle is sourceTime parsed, moved to server time and formatted; a null sourceTime
        // gives no subtitle.
        view.setTopBarTitle(context.getString(R.string.activity_orders_history_title_list_view),
                item.sourceTime?.let { ordersHistoryProvider.formatDate(orderTimeManager.toServerTime(ordersHistoryProvider.parseDate(it))) })
        view.setFeedbackWasSent(item.feedback != null)
        // The callbacks, in order, open tracking, return to the list, open feedback, open a photo
        // by index, repeat the trip in its own direction, pass the order to the listener, reload
        // the details and load the agreement. The two true values are always passed.
        view.showOrderActions(item,
                { setPage(DisplayType.ORDER_TRACK) },
                { setPage(DisplayType.ORDERS_LIST) },
                feedbackAllowed && item.feedback == null,
                orderFacade.canRepeatOrder(),
                { setPage(DisplayType.ORDER_FEEDBACK) },
                { index -> openPhoto(index) },
                { placeAddresses(item.departureAddress, item.arrivalAddress) },
                { listener?.onOrderSelected(item) },
                { loadOrderDetails(item) },
                true,
                true,
                item.crewGroup?.isUseClientAgreement == true,
                { loadAgreement(item) },
                item.assignedCrew != null,
                { showTransporter(item) },
                orderFacade.isSmileRating())
    }

    private fun showTransporter(item: OrdersHistoryItem) {
        val crew = item.assignedCrew ?: return
        // Without an assigned crew nothing is shown.
        view.showShareDialog(crew.driverInfo, crew.partnerInfo, view.getRootView())
    }

    private fun setPage(type: DisplayType) {
        // Stores the page, then draws it; every internal page change goes through here.
        displayType = type
        showFilterDialog()
    }

    /**
     * A photo of the order's feedback: the copy saved before, or loaded from the server and saved.
     */
    private fun openPhoto(index: Int) {
        val item = currentItem ?: return
        // Nothing happens with no feedback, no photos or an index out of range; number identifies
        // the photo for both the saved copy and the server request.
        val number = item.feedback?.photos?.getOrNull(index)?.number ?: return
        val saved = ordersHistoryProvider.getItemText(item, number)
        if (saved != null) {
            listener?.onOpenMediaViewer(saved, false, null)
            return
        }
        showProgress()
        // Download, decode and save all run on io; the saved path goes to the media viewer. A
        // retry repeats the same index.
        disposables.add(Single.fromCallable { ordersHistoryProvider.buildItemText(mediaContentProvider.decodeImage(OrderFeedbackApi.loadPhoto(item.orderId, number)), item, number) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ path ->
                    hideProgress()
                    listener?.onOpenMediaViewer(path, false, null)
                }, { e -> showError(e) { openPhoto(index) } }))
    }

    /**
     * Puts the two addresses of a past order into the new order and returns to the main screen.
     */
    private fun placeAddresses(from: com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating?,
                               to: com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating?) {
        // A null address is skipped, leaving that address of the new order as it was.
        from?.let { orderFacade.setFirstAddress(ordersHistoryProvider.toAddressBefore(it)) }
        to?.let { orderFacade.setArrivalAddress(ordersHistoryProvider.toAddressBefore(it)) }
        // Marks currentItem, not the addresses' order; both are the same when called from the
        // detail page or onRepeatReverse.
        currentItem?.let { ordersHistoryProvider.markAsRepeated(it) }
        listener?.onRetry3()
    }

    // ---- rating, comment and photos ----

    private fun sendFeedback() {
        // The order edited in the view wins over currentItem; with neither, nothing is sent.
        val item = view.getEditedHistoryItem() ?: currentItem ?: return
        val rating = view.getRatingValue()
        // A rating of 0 or less means none was chosen, so nothing is sent.
        if (rating <= 0) return
        val comment = view.getCommentValue()
        // A low rating asks for a comment first.
        if (rating <= 2 && comment.isNullOrEmpty()) {
            listener?.onEndReached()
            return
        }
        // onCancel runs before the request and onFilterClick after it on both outcomes, so the two
        // bracket the send.
        listener?.onCancel()
        val favoriteKind = view.getFavoriteKind()
        // The selected image paths are read on the main thread before the background work starts.
        val photos = mediaContentProvider.selectedImages
        disposables.add(Completable.fromAction {
            // The rating goes first, then the photos in list order numbered from 1. Any exception
            // stops the rest, while a rating already sent stays sent.
            OrderFeedbackApi.sendRatingWithAttributes(ArrayList(), rating, comment, item.orderId, favoriteKind, false)
            photos.forEachIndexed { index, path ->
                val bitmap = mediaContentProvider.decodeBitmap(path) ?: return@forEachIndexed
                // Each bitmap is compressed with the 1,048,576-byte PHOTO_MAX_BYTES, then sent as
                // Base64.
                OrderFeedbackApi.sendPhoto(index + 1, mediaContentProvider.toBase64(mediaContentProvider.compressBitmap(bitmap, PHOTO_MAX_BYTES)), item.orderId)
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener?.onFilterClick()
                    ordersHistoryProvider.markAsRated(item)
                    mediaContentProvider.clearSelectedImages()
                    view.setFeedbackWasSent(true)
                    view.clearRatings()
                    // The sent mark, clearing the images and resetting ratings happen before this,
                    // so a reload shows the rating as sent.
                    if (startMode) listener?.onRate() else loadOrderDetails(item)
                }, { e ->
                    listener?.onFilterClick()
                    errorReporter.logError(e)
                    // A blocked account leaves through onBack. Any other error calls onRepeat,
                    // whose repeat button reaches showEmpty and sends again.
                    if (e is AuthCooldownHelper.AccountBlockedException) listener?.onBack() else listener?.onRepeat()
                }))
    }

    // ---- tips ----

    private fun openTips() {
        // With tips off, the tips page is never shown.
        if (!paymentProvider.isTipsEnabled) return
        setPage(DisplayType.ORDER_TIPS)
        // Set after setPage, so it applies to the tips page just drawn.
        view.setCardAddingAvailability(paymentProvider.isCardPaymentSupported)
    }

    private fun tipCallback(item: OrdersHistoryItem) = object : TipAwardView.TipAwardCallback {
        override fun showMessage(message: Int) {
            // message is a string resource id.
            view.showSnackbar(context.getString(message), null, null)
        }

        override fun onTipSubmitted(selectedPayment: AwardView.SelectedPayment) {
            payTips(item, selectedPayment)
        }

        // Only submitting pays; changing the selection does nothing here.
        override fun onPaymentSelected(selectedPayment: AwardView.SelectedPayment) {}
    }

    /**
     * A card pays through the payment gate; without a card id the tip goes through Google Pay.
     */
    private fun payTips(item: OrdersHistoryItem, payment: AwardView.SelectedPayment) {
        val sum = view.getAwardAmount()
        // A sum of 0 or less is ignored.
        if (sum <= 0.0) return
        val cardId = payment.paymentId
        if (cardId.isNullOrEmpty()) {
            // With no gateway client nothing happens; otherwise the request goes out through the
            // listener and Google Pay's answer comes back through onPaymentResult.
            val requestJson = paymentProvider.gatewayClient?.getPaymentDataRequest(sum) ?: return
            listener?.requestPayment(PaymentDataRequest.fromJson(requestJson.toString()), paymentProvider.googlePayClient)
            return
        }
        showProgress()
        // The transaction is created on io, then awaitTips waits for its final status.
        paymentDisposables.add(Single.fromCallable { PaymentManager.createTipsTransaction(cardId, sum, item.orderId) }
                .flatMap { transaction -> awaitTips(transaction) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(TipsTransactionSuccessFunction(this)::invoke, TipsTransactionFailureFunction(this)::invoke))
    }

    private fun awaitTips(transaction: TipsTransaction): Single<TipsTransaction> {
        // A status that is already final is passed on at once.
        if (transaction.status != BaseTransaction.Status.PENDING) return Single.just(transaction)
        // Polls until a status other than PENDING arrives. timeout sits after filter, so PENDING
        // updates do not reset it, which caps the wait at 60 seconds; a poll that ends with no
        // final status gives NoSuchElementException.
        return Flowable.fromPublisher(PaymentManager.pollTipsTransaction(transaction.paymentId))
                .map { it as TipsTransaction }
                .filter { it.status != BaseTransaction.Status.PENDING }
                .timeout(PAYMENT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .firstOrError()
    }

    private fun awaitCashless(transaction: CashlessTransaction): Single<CashlessTransaction> {
        if (transaction.status != BaseTransaction.Status.PENDING) return Single.just(transaction)
        // Same waiting rules as awaitTips, for the Google Pay transaction.
        return Flowable.fromPublisher(PaymentManager.pollCashlessTransaction(transaction.paymentId))
                .map { it as CashlessTransaction }
                .filter { it.status != BaseTransaction.Status.PENDING }
                .timeout(PAYMENT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .firstOrError()
    }

    /**
     * A tip waiting for 3-DS confirmation opens the bank's page; its answer is read again after.
     */
    fun onTransactionSuccess(transaction: TipsTransaction) {
        // With WAITING_CONFIRM but no path, the transaction goes straight to onTipsResult, which
        // reports it as not successful.
        if (transaction.status == BaseTransaction.Status.WAITING_CONFIRM && !transaction.confirmationPath.isNullOrEmpty()) {
            listener?.onCardSelected(transaction.confirmationPath, errorReporter)
            // After 60 seconds on io, the transaction is read once and its status decides the
            // result, whether or not the page was confirmed.
            paymentDisposables.add(Single.timer(PAYMENT_TIMEOUT_SEC, TimeUnit.SECONDS, Schedulers.io())
                    .map { PaymentManager.getTipsTransaction(transaction.paymentId, 0L) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(CheckTransactionSuccessFunction(this)::invoke, TransactionFailureFunction(this)::invoke))
            return
        }
        onCheckTransactionSuccess(transaction)
    }

    fun onCheckTransactionSuccess(transaction: TipsTransaction) {
        // Only status and amount matter; every card tip result goes through onTipsResult.
        onTipsResult(transaction.status, transaction.amount)
    }

    fun onGpayTipTransactionSuccess(transaction: CashlessTransaction) {
        onTipsResult(transaction.status, transaction.amount)
    }

    private fun onTipsResult(status: BaseTransaction.Status?, amount: Double) {
        hideProgress()
        if (status == BaseTransaction.Status.SUCCESS) {
            // The paid amount is stored on the order so the feedback page shows it.
            currentItem?.tipsAmount = amount
            view.hideLoader()
            setPage(DisplayType.ORDER_FEEDBACK)
        } else {
            // Any status other than SUCCESS, null included, shows the same message as a failed
            // request.
            view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
        }
    }

    fun onTransactionFailure(error: Throwable) {
        hideProgress()
        errorReporter.logError(error)
        view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    fun processAddingCardSuccess(result: Boolean) {
        hideProgress()
        // Card adding is enabled again whatever the result.
        view.setCardAddingAvailability(true)
        view.showSnackbar(context.getString(if (result) R.string.activity_add_card_success else R.string.activity_add_card_error), null, null)
        // The tips page is drawn again so its card list, read fresh, shows the new card.
        if (result && displayType == DisplayType.ORDER_TIPS) showFilterDialog()
    }

    fun processAddingCardError(error: Throwable) {
        hideProgress()
        errorReporter.logError(error)
        view.showSnackbar(context.getString(R.string.activity_add_card_error), null, null)
    }

    // ---- agreement and driver call ----

    private fun loadAgreement(item: OrdersHistoryItem) {
        showProgress()
        disposables.add(orderFacade.loadAgreementImage(item.orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AgreementLoadSuccessFunction(this)::invoke, AgreementLoadFailureFunction(this)::invoke))
    }

    /**
     * The agreement is saved by the time its image arrives: the saved file is opened.
     */
    fun onAgreementLoadSuccess(image: Bitmap?) {
        hideProgress()
        view.hideRatingForm()
        // The bitmap itself is not used; the saved file from orderFacade is passed on.
        listener?.onCardSelected(orderFacade.fileURI, errorReporter)
    }

    fun onAgreementLoadFailure(error: Throwable) {
        hideProgress()
        view.hideRatingForm()
        errorReporter.logError(error)
        view.showSnackbar(context.getString(R.string.download_agreement_error), null, null)
    }

    /**
     * A text of the server that names a string resource is shown in the app's language; any
     * other text is shown as it came.
     */
    fun resolveOrdersText(text: String): String {
        // getIdentifier returns 0 when no string resource has that name; a text that is not a
        // resource name comes back unchanged.
        val id = context.resources.getIdentifier(text, "string", context.packageName)
        return if (id != 0) context.getString(id) else text
    }

    private fun connectClientAndDriver(item: OrdersHistoryItem) {
        // Shown with an empty callback.
        listener?.showPhoneWait { }
        // A new OrderManager is made for each call. Success does nothing more; failure only logs
        // and shows a snackbar, with no retry.
        disposables.add(Completable.fromAction { OrderManager().connectClientAndDriver(item.orderId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, ConnectClientAndDriverFailureFunction(this)::invoke))
    }

    fun onConnectClientAndDriverFailure(throwable: Throwable) {
        errorReporter.logError(throwable)
        view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    /**
     * A blocked account leaves through onBack with no snackbar. Any other error shows a snackbar
     * whose repeat action runs retry, the way every retry here is offered.
     */
    private fun showError(error: Throwable, retry: () -> Unit) {
        hideProgress()
        errorReporter.logError(error)
        if (error is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
            return
        }
        view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                context.getString(R.string.chat_msg_send_error_repeat)) { retry() }
    }

    companion object {
        private const val PHOTO_MAX_BYTES = 1024 * 1024
        private const val PAYMENT_TIMEOUT_SEC = 60L
    }
}
