/*
 * Drives the history screen of simple bundles as a small page machine. displayType names the page,
 * setPage changes it and onRefresh draws it, and every page other than the list works on
 * currentItem. The list is loaded in pages from the history manager, keeps only isJaldaTo items,
 * and advances its offset by the raw page size. Opening an order first fetches its state and crew,
 * then shows the detail page, from which the rating, track, chat, repeat and agreement actions
 * branch. Each request runs on the io scheduler, returns on the main thread and is held in one
 * CompositeDisposable, which onStop clears and clearHistory disposes.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.analytics.AnalyticsManager
import app.drararex.DraraRexManager
import app.order.OrderFacade
import app.orders_history.ui.DisplayType
import app.ordertime.OrderTimeManager
import app.ui.base2.Callback
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFeedbackApi
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import crews.CrewListManager
import history.provider.OrdersHistoryManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import jaldato.JaldaToRepository
import logging.ErrorLogger
import media.MediaContentProvider
import talrano.OrderHistoryOptionsDialog
import talrano.TalraNoDialog

/**
 * The lambdas of this screen (AgreementSuccessRef, OrdersHistorySuccessRef, ...) name the
 * presenter by this name.
 */
typealias OrdersHistoryPresenter = BundleSimpleHistoryPresenter

/**
 * Presenter of the history of simple bundles: the same pages as the orders history (list, one
 * order, its rating, comment, track and chat) without tips. The display type picks the page; the
 * activity walks it back.
 */
class BundleSimpleHistoryPresenter(private val context: Context) : BundleSimpleHistoryView {

    // Filled by BundleSimpleHistoryPresenterInjector through the app graph.
    lateinit var analyticsManager: AnalyticsManager
    lateinit var ordersHistoryManager: OrdersHistoryManager
    lateinit var errorLogger: ErrorLogger
    lateinit var clientInfoManager: ClientInfoManager
    lateinit var crewListManager: CrewListManager
    lateinit var jaldaToRepository: JaldaToRepository
    lateinit var savedAddressesProvider: SavedAddressesProvider
    lateinit var orderTimeManager: OrderTimeManager
    lateinit var mediaContentProvider: MediaContentProvider
    lateinit var orderFacade: OrderFacade
    lateinit var draraRexManager: DraraRexManager

    /**
     * Set by bindView. start, onRefresh and every callback that touches the view need it first,
     * because reading a lateinit property before it is set throws.
     */
    lateinit var view: BundleSimpleHistoryContentView
    private var listener: BundleSimpleHistoryView.BundleSimpleHistoryViewListener? = null
    private val disposables = CompositeDisposable()

    /**
     * The page onRefresh draws. setDateFilter lets the activity set it directly, and any page but
     * the list falls back to the list while currentItem is null.
     */
    private var displayType = DisplayType.ORDERS_LIST
    /**
     * Every loaded history item in load order, unfiltered; the state tabs filter a copy when
     * drawing.
     */
    private val orders = ArrayList<OrdersHistoryItem>()
    private var currentItem: OrdersHistoryItem? = null
    /**
     * Set through setLoading. When true, start reopens the manager's selected order, and a sent
     * rating calls onRefreshRequested instead of reloading the order.
     */
    private var startMode = false
    /**
     * Stops loadOrders from starting a second page request while one runs. onStop resets it
     * because clearing the disposables drops the callback that would.
     */
    private var loading = false
    /**
     * Whether the running list request started at offset 0, so that its success replaces the list
     * instead of appending to it.
     */
    private var reloading = false
    private var endReached = false
    /**
     * Server offset of the next page. It moves by raw page sizes, not by how many items passed the
     * isJaldaTo filter.
     */
    private var nextOffset = 0
    private var lastPageSize = 0
    /**
     * Selected state tab: 1 is finished orders, 2 is aborted orders, any other value is all
     * orders.
     */
    private var stateTab = 0

    init {
        injectDependencies()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundleSimpleHistoryPresenter(this)
    }

    override fun getPresenter(): AnalyticsManager = analyticsManager

    override fun setListener(listener: BundleSimpleHistoryView.BundleSimpleHistoryViewListener) {
        this.listener = listener
    }

    override fun bindView(view: BundleSimpleHistoryContentView) {
        this.view = view
        // Pull-to-refresh, adapter clicks and tab changes are wired here, so bindView must run
        // before start for those events to reach the presenter.
        view.setListView { refresh() }
        view.setupOrdersAdapter { position -> onOrderClicked(position) }
        view.setupStateFilterTabs { position -> onStateTabSelected(position) }
    }

    /**
     * The list starts loading; in start mode the order chosen before the screen opened is shown.
     */
    override fun start() {
        // onOrderClicked writes this selection, so in start mode a reopened screen goes straight
        // to the order chosen earlier. With no selection, the list loads as in normal mode.
        val selected = ordersHistoryManager.selectedItem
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
        // Uses clear, not dispose, so the same composite accepts new requests when the screen
        // comes back.
        disposables.clear()
        loading = false
    }

    override fun setupTopBar(topBar: TopBarView, backListener: Callback) {
        view.setupTopBarWithTitle(topBar, backListener, context.getString(R.string.special_transport_history_view_header))
    }

    override fun showContent() {
        // Setting both flags to false ends the running-request state that setControlsEnabled(true,
        // …) begins at each request.
        view.setControlsEnabled(false, false)
    }

    /**
     * While the transporter info of an order is open, back closes it first.
     */
    override fun hideContent() {
        view.showEmptyList()
    }

    /**
     * Sends the rating again after a failed send (the activity's repeat button).
     */
    override fun showEmptyState() {
        sendFeedback()
    }

    override fun isRefreshing(): Boolean = view.isRefreshing()

    /**
     * Shows the page of the current display type.
     */
    override fun onRefresh() {
        val item = currentItem
        // Protects the item!! calls below: with no open order, any detail page falls back to the
        // list.
        if (displayType != DisplayType.ORDERS_LIST && item == null) {
            displayType = DisplayType.ORDERS_LIST
        }
        when (displayType) {
            DisplayType.ORDERS_LIST -> {
                view.setTopBarTitle(context.getString(R.string.special_transport_history_view_header), null)
                // A copy is passed so the view never holds the live list that later pages change.
                view.showFilteredItems(ArrayList(filteredOrders()))
                // hideRatingDialog is called only for an empty history with no request running.
                // Every other case, including a first load still in progress, calls
                // hideSwipeRefresh.
                if (orders.isEmpty() && !loading) view.hideRatingDialog() else view.hideSwipeRefresh()
            }
            DisplayType.ORDER_DETAIL -> showDetail(item!!)
            DisplayType.ORDER_FEEDBACK, DisplayType.ORDER_TIPS -> {
                // The comment typed on the comment page goes back into the feedback form.
                view.refreshOrders()
                view.showItemActions(item!!, { setPage(DisplayType.ORDER_COMMENT) }, { sendFeedback() },
                        { listener?.onOpenMediaViewer(null, false, null) },
                        { path -> listener?.onOpenMediaViewer(path?.toString(), false, null) })
            }
            DisplayType.ORDER_COMMENT -> view.removeItem(item!!)
            DisplayType.ORDER_TRACK -> view.updateItem(item!!)
            DisplayType.ORDER_CHAT -> view.showItem(item!!)
            DisplayType.ORDER_CHAT_MAP -> view.openItemEditor(item!!)
        }
    }

    override fun setLoading(loading: Boolean) {
        // The flag given here is stored as startMode, not as the list's loading state.
        startMode = loading
    }

    override fun clearHistory() {
        // Unlike clear in onStop, dispose leaves the composite disposed, so any request added
        // afterwards is cancelled as it is added. The selection is reset too, so a later start in
        // start mode loads the list.
        disposables.dispose()
        ordersHistoryManager.resetSelection()
    }

    /**
     * The photos picked for the feedback.
     */
    override fun setHistoryItems(item: List<*>?) {
        // Only Uri entries are kept, as text, and a null list becomes an empty one. For example,
        // [uri, 5, uri] gives two paths to both the provider and the view.
        val paths = item?.filterIsInstance<Uri>()?.map { it.toString() } ?: ArrayList()
        mediaContentProvider.setPhotoPaths(paths)
        view.showHistoryItems(paths)
    }

    override fun setDateFilter(dateFilter: DisplayType) {
        displayType = dateFilter
    }

    override fun getDateFilter(): DisplayType = displayType

    override fun hideDateFilter() {
        view.resetFilters()
    }

    /**
     * Returns a new listener object on each call. Each action that needs an item ignores a null
     * one.
     */
    override fun getStateFilter(): OrderHistoryOptionsDialog.OrderActionListener = object : OrderHistoryOptionsDialog.OrderActionListener {
        override fun onDeleteOrder(item: OrdersHistoryItem?) {
            item ?: return
            view.setControlsEnabled(true, true)
            disposables.add(ordersHistoryManager.deleteOrder(item)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        showContent()
                        // Removed by equality from the full list, so it leaves every tab. On
                        // failure, the retry snackbar repeats the delete for the same item.
                        orders.remove(item)
                        onRefresh()
                    }, { e -> showError(e) { onDeleteOrder(item) } }))
        }

        override fun onInsertArrival(item: OrdersHistoryItem?) {
            item?.arrivalAddress?.let { orderFacade.setArrivalAddress(ordersHistoryManager.toAddressBefore(it)) }
            // The listener is told even when the item or its arrival address is null; in that case
            // no address is set.
            listener?.onItemEditClicked()
        }

        override fun onViewChat(item: OrdersHistoryItem?) {
            item ?: return
            currentItem = item
            setPage(DisplayType.ORDER_CHAT)
        }

        override fun onCallDriver(item: OrdersHistoryItem?) {
            item ?: return
            // A new OrderManager makes the call on the io thread. Success needs no reply, and a
            // failure shows a snackbar through onConnectClientAndDriverFailure.
            disposables.add(Completable.fromAction { OrderManager().connectClientAndDriver(item.orderId) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, { e -> onConnectClientAndDriverFailure(e) }))
        }

        override fun onInsertDeparture(item: OrdersHistoryItem?) {
            item?.departureAddress?.let { orderFacade.setFirstAddress(ordersHistoryManager.toAddressBefore(it)) }
            listener?.onItemEditClicked()
        }

        override fun onFiscalOperations(item: OrdersHistoryItem?) {
            listener?.showRatingDialog(item, object : TalraNoDialog.OptionListener {
                override fun onOptionSelected(fiscalOperation: FiscalOperation) {
                    UrlOpener.openResolvableIntentUri(context, fiscalOperation.url, errorLogger)
                }
            })
        }

        override fun onRepeatReverse(item: OrdersHistoryItem?) {
            item ?: return
            currentItem = item
            // The arguments are swapped compared with showDetail's repeat: the past arrival
            // becomes the new first address, and the past departure becomes the new arrival.
            placeAddresses(item.arrivalAddress, item.departureAddress)
        }
    }

    // ---- history list ----

    private fun refresh() {
        // On the list page this reloads from offset 0; on any other page it reloads the open
        // order. With no open order it does nothing.
        if (displayType == DisplayType.ORDERS_LIST) loadOrders(true) else currentItem?.let { loadOrderDetails(it) }
    }

    private fun loadOrders(fromStart: Boolean) {
        if (loading) return
        // A fresh start clears endReached, so pull-to-refresh still works after the last page was
        // reached. A next-page call after the end returns at the following check.
        if (fromStart) endReached = false
        if (endReached) return
        loading = true
        reloading = fromStart
        view.setControlsEnabled(true, false)
        val offset = if (fromStart) 0 else nextOffset
        // lastPageSize is taken before filtering. A page of 20 items with 5 isJaldaTo ones keeps 5
        // but moves the offset by 20, so the next request skips all 20.
        val request: Single<List<OrdersHistoryItem>> = (ordersHistoryManager.loadHistory(offset, ordersHistoryManager.defaultCount, true, null, null) as Single<*>)
                .map { list -> (list as List<*>).also { lastPageSize = it.size }.filterIsInstance<OrdersHistoryItem>().filter { it.isJaldaTo } }
        disposables.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list -> onOrdersHistoryLoadSuccess(list) }, { e -> onOrdersHistoryLoadFailure(e) }))
    }

    fun onOrdersHistoryLoadSuccess(list: List<*>?) {
        loading = false
        showContent()
        val page = list?.filterIsInstance<OrdersHistoryItem>() ?: ArrayList()
        if (reloading) {
            orders.clear()
            nextOffset = 0
        }
        // A raw page of 0 marks the end. A page whose items were all filtered out does not.
        nextOffset += lastPageSize
        if (lastPageSize == 0) endReached = true
        // Items already held are skipped by equality, so an item met again on a later page is not
        // listed twice.
        page.forEach { if (!orders.contains(it)) orders.add(it) }
        // Only the list page is redrawn; a page arriving while an order is open just fills the
        // list.
        if (displayType == DisplayType.ORDERS_LIST) onRefresh()
    }

    fun onOrdersHistoryLoadFailure(error: Throwable) {
        loading = false
        // The retry reloads from the start when nothing is held, and otherwise asks for the next
        // page; for example, a failed third page retries at nextOffset.
        showError(error) { loadOrders(orders.isEmpty()) }
    }

    private fun filteredOrders(): List<OrdersHistoryItem> = when (stateTab) {
        1 -> orders.filter { it.isFinished }
        2 -> orders.filter { it.isAborted }
        else -> orders
    }

    private fun onStateTabSelected(position: Int) {
        stateTab = position
        if (displayType == DisplayType.ORDERS_LIST) onRefresh()
    }

    private fun onOrderClicked(position: Int) {
        // Positions count within the selected tab's filtered list, so the item comes from the same
        // list the view shows.
        val shown = filteredOrders()
        if (position < 0) return
        if (position >= shown.size) {
            // The adapter asks for the next page when its end is reached.
            loadOrders(false)
            return
        }
        val item = shown[position]
        currentItem = item
        // Also stored in the history manager, which start reads back in start mode.
        ordersHistoryManager.selectedItem = item
        loadOrderDetails(item)
    }

    // ---- one order ----

    private fun loadOrderDetails(item: OrdersHistoryItem) {
        view.setControlsEnabled(true, true)
        // The state is fetched with the order id as text and handed to the history manager with
        // the item. Only after that completes is the response turned into a crew.
        disposables.add(orderFacade.checkCrewCode(item.orderId.toString())
                .flatMap { response -> ordersHistoryManager.applyOrderState(response, item).map { response } }
                .map { response -> crewFromCache(response as OrderForStateResponse) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ crew -> onHistoryDetailLoadSuccess(crew) }, { e -> onHistoryDetailLoadFailure(e) }))
    }

    /**
     * The crew of the response, the copy cached by the history manager when there is one.
     */
    fun getCrewFromCache(response: OrderForStateResponse?): io.reactivex.Single<CrewInfo> =
            io.reactivex.Single.fromCallable { crewFromCache(response) }

    private fun crewFromCache(response: OrderForStateResponse?): CrewInfo {
        // The cached copy, matched by crew id and driver id, wins when one is found; otherwise the
        // copy built from the response is returned.
        val crew = CrewInfo(response?.crewInfo)
        return ordersHistoryManager.findCrew(crew.id, crew.driverId) ?: crew
    }

    fun onHistoryDetailLoadSuccess(info: CrewInfo?) {
        showContent()
        // showContent runs first, so the controls flags are reset even when no order is open any
        // more.
        val item = currentItem ?: return
        // The crew is added to the manager's cache, where crewFromCache looks it up on later
        // loads.
        if (info != null) ordersHistoryManager.addCrew(info)
        ordersHistoryManager.markAsViewed(item)
        setPage(DisplayType.ORDER_DETAIL)
    }

    fun onHistoryDetailLoadFailure(error: Throwable) {
        val item = currentItem
        // The order is captured now, so the retry reloads the order that failed even if
        // currentItem changes before the tap.
        showError(error) { if (item != null) loadOrderDetails(item) }
    }

    private fun showDetail(item: OrdersHistoryItem) {
        // Feedback needs both the facade's rating setting and a finished order. The rating entry
        // is offered only while no feedback is stored.
        val feedbackAllowed = orderFacade.canShowRating() && item.isFinished
        // The subtitle is the order's source time, parsed, moved to server time and formatted;
        // with no source time there is no subtitle.
        view.setTopBarTitle(context.getString(R.string.special_transport_history_view_header),
                item.sourceTime?.let { ordersHistoryManager.formatDate(orderTimeManager.toServerTime(ordersHistoryManager.parseDate(it))) })
        view.setFeedbackWasSent(item.feedback != null)
        view.showItemEditDialog(item,
                { setPage(DisplayType.ORDER_TRACK) },
                { setPage(DisplayType.ORDERS_LIST) },
                feedbackAllowed && item.feedback == null,
                orderFacade.canRepeatOrder(),
                { setPage(DisplayType.ORDER_FEEDBACK) },
                { index -> openPhoto(index) },
                { placeAddresses(item.departureAddress, item.arrivalAddress) },
                { listener?.onItemClicked(item) },
                { loadOrderDetails(item) },
                true,
                item.isFiscalOperationsExists,
                orderFacade.isSmileRating(),
                { loadAgreement() },
                item.assignedCrew != null,
                { showTransporter(item) })
    }

    private fun showTransporter(item: OrdersHistoryItem) {
        // Nothing is shown without an assigned crew or without a root view from the listener. A
        // missing driver text shows as empty.
        val crew = item.assignedCrew ?: return
        view.showCommentDialog(crew.driverInfo ?: "", crew.partnerInfo, listener?.getRootView() ?: return)
    }

    private fun setPage(type: DisplayType) {
        // Stores the page and draws it at once.
        displayType = type
        onRefresh()
    }

    private fun openPhoto(index: Any?) {
        val paths = mediaContentProvider.selectedImages
        // Only an Int index within the selected images counts: with 3 images, index 2 opens the
        // third, while index 3 or a non-Int is ignored.
        val position = index as? Int ?: return
        if (position >= 0 && position < paths.size) listener?.onOpenMediaViewer(paths[position], false, null)
    }

    /**
     * Puts the two addresses of a past order into the new order and returns to the main screen.
     */
    private fun placeAddresses(from: AddressAfterCreating?, to: AddressAfterCreating?) {
        // A null address is skipped, so this call leaves that slot of the new order untouched.
        from?.let { orderFacade.setFirstAddress(ordersHistoryManager.toAddressBefore(it)) }
        to?.let { orderFacade.setArrivalAddress(ordersHistoryManager.toAddressBefore(it)) }
        // The repeat is recorded on the open order, which onRepeatReverse sets beforehand.
        currentItem?.let { ordersHistoryManager.markAsRepeated(it) }
        listener?.onItemEditClicked()
    }

    // ---- rating, comment and photos ----

    private fun sendFeedback() {
        // The view's edited item comes before the open order; with neither, nothing is sent.
        val item = view.getEditedHistoryItem() ?: currentItem ?: return
        val rating = view.getRatingValue()
        // A rating of 0 or less means none was chosen, so nothing happens.
        if (rating <= 0) return
        val comment = view.getCommentValue()
        // A low rating asks for a comment first.
        if (rating <= 2 && comment.isNullOrEmpty()) {
            // For example, a rating of 2 with an empty comment stops here, while a rating of 3
            // with no comment is sent.
            listener?.onDateFilterClicked()
            return
        }
        listener?.onFilterClicked()
        val favoriteKind = view.getFavoriteKind()
        // The photo list is read on the main thread before the background work starts.
        val photos = mediaContentProvider.selectedImages
        disposables.add(Completable.fromAction {
            // The rating goes first, with an empty attribute list. A throw here or in any photo
            // send ends the action, skips the later photos and runs the error branch.
            OrderFeedbackApi.sendRatingWithAttributes(ArrayList(), rating, comment, item.orderId, favoriteKind, false)
            photos.forEachIndexed { index, path ->
                val bitmap = mediaContentProvider.decodeBitmap(path) ?: return@forEachIndexed
                // Each photo is compressed to at most PHOTO_MAX_BYTES, turned into Base64 and
                // numbered from 1.
                OrderFeedbackApi.sendPhoto(index + 1, mediaContentProvider.toBase64(mediaContentProvider.compressBitmap(bitmap, PHOTO_MAX_BYTES)), item.orderId)
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    listener?.onHistoryClosed()
                    ordersHistoryManager.markAsRated(item)
                    mediaContentProvider.clearSelectedImages()
                    view.setFeedbackWasSent(true)
                    // In start mode the listener is asked to refresh; otherwise the order is
                    // loaded again, which shows the sent feedback.
                    if (startMode) listener?.onRefreshRequested() else loadOrderDetails(item)
                }, { e ->
                    listener?.onHistoryClosed()
                    errorLogger.logError(e)
                    // A blocked account leaves the screen. Other errors go to onScrolledToEnd, and
                    // the activity's repeat button runs sendFeedback again through showEmptyState.
                    if (e is AuthCooldownHelper.AccountBlockedException) listener?.onBackPressed() else listener?.onScrolledToEnd()
                }))
    }

    // ---- agreement ----

    private fun loadAgreement() {
        view.setControlsEnabled(true, true)
        disposables.add(orderFacade.loadAgreementImage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ image -> onAgreementLoadSuccess(image) }, { e -> onAgreementLoadFailure(e) }))
    }

    /**
     * The agreement is saved by the time its image arrives: the saved file is opened.
     */
    fun onAgreementLoadSuccess(image: Bitmap?) {
        showContent()
        view.clearSelection()
        UrlOpener.openResolvableIntentUri(context, orderFacade.fileURI, errorLogger)
    }

    fun onAgreementLoadFailure(error: Throwable) {
        showContent()
        errorLogger.logError(error)
        view.showSnackbar(context.getString(R.string.download_agreement_error), null, null)
    }

    /**
     * A text of the server that names a string resource is shown in the app's language; any
     * other text is shown as it came.
     */
    fun resolveString(text: String): String {
        // getIdentifier returns 0 when the package has no string of that name, so an ordinary
        // sentence comes back unchanged.
        val id = context.resources.getIdentifier(text, "string", context.packageName)
        return if (id != 0) context.getString(id) else text
    }

    fun onConnectClientAndDriverFailure(throwable: Throwable) {
        errorLogger.logError(throwable)
        view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    private fun showError(error: Throwable, retry: () -> Unit) {
        showContent()
        errorLogger.logError(error)
        // A blocked account closes the screen with no snackbar and no retry.
        if (error is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBackPressed()
            return
        }
        // Every other error gets a snackbar whose repeat action calls the retry the caller passed
        // in.
        view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                context.getString(R.string.chat_msg_send_error_repeat)) { retry() }
    }

    companion object {
        /**
         * 1024 × 1024 = 1,048,576 bytes, the limit passed to compressBitmap for each feedback
         * photo.
         */
        private const val PHOTO_MAX_BYTES = 1024 * 1024
    }
}
