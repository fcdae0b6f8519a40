/*
 * Hosts one of six child panels inside a single frame container and picks which one from the
 * stored display mode. All children are built once during construction but are attached only when
 * showModeContent places the one for the current mode, then calls that child's onShow. Nearly
 * every other method forwards listeners, data or flags to one child, while the two order
 * properties are copied into all six. The mode must be set before onShow or showAlert for the
 * matching panel to appear.
 */
package app.ui.vehicle_sharing

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.ordertime.OrderTimeManager
import app.orders2.OrderInfo
import app.orders2.SharingSession
import app.scan.ScannerView
import app.scan.VehicleSelectView
import app.scan.VehicleStateView
import injection.BaseOrderView
import app.ui.base2.HeightProvider
import app.dralarix.views.ParkingListView
import app.dralarix.views.ParkingMapView
import app.dralarix.views.ParkingQrCodeView
import app.dralarix.views.ParkingTabView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixContract
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView
import logging.ErrorLogger
import sharing.comment.FinishCommentView
import sharing.comment.FinishOrderRatingView

/**
 * Serves as the HeightProvider by reading heights from the vehicle state panel.
 */
class DralaRixView(context: Context) : BaseOrderView(context), HeightProvider {

    // NONE is ignored, so the last shown mode is kept
    var mode = DralaRixContract.DisplayMode.NONE
        set(value) {
            // Example: after mode = VEHICLE_SELECT_IN_LIST, assigning NONE leaves
            // VEHICLE_SELECT_IN_LIST, so the next showModeContent shows the list panel again.
            if (value != DralaRixContract.DisplayMode.NONE) field = value
        }

    /**
     * Written only by saveAttachedView, and only in vehicle list mode; other modes leave the last
     * captured view in place.
     */
    var savedAttachedView: View? = null

    /**
     * All seven panel fields stay null until bindViews runs from init, which is why every use
     * below goes through ?. calls.
     */
    var orderContainer: FrameLayout? = null
    var stateView: VehicleStateView? =  null
    var selectView: VehicleSelectView? = null
    var qrCodeView: ScannerView? = null
    var tabView: ParkingTabView? = null
    var ratingView: FinishOrderRatingView? = null
    var commentView: FinishCommentView? = null

    var screenHeight = 0

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // Inflated with attachToRoot false and then added explicitly; the addView must come before
        // bindViews so findViewById can reach order_content_container inside this layout.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_bundle_content_view, this, false)
        addView(view)
        bindViews()
    }

    private fun bindViews() {
        orderContainer = findViewById(R.id.order_content_container)
        // The children are only constructed here; none is added to the container until
        // showModeContent needs it.
        selectView = VehicleSelectView(context)
        stateView = VehicleStateView(context)
        qrCodeView = ScannerView(context)
        tabView = ParkingTabView(context)
        ratingView = FinishOrderRatingView(context)
        commentView = FinishCommentView(context)
    }

    fun updateOldList(list: List<String>) {
        ratingView?.updateFiles(list)
    }

    fun resetTabView() {
        tabView?.resetMap()
    }

    override fun onShow() {
        showModeContent()
    }

    override fun showAlert() {
        showModeContent()
    }

    fun setRatingEnabled(isEnabled: Boolean) {
        ratingView?.setCommentLinkVisible(isEnabled)
    }

    fun setLoadingFlags(
        isLoading: Boolean,
        updateVehicleState: Boolean,
        updateVehicleSelect: Boolean
    ) {
        // Each flag picks which placeholder follows isLoading; for example (true, true, false)
        // shows the state placeholder and leaves the select panel untouched.
        if (updateVehicleState) stateView?.setPlaceholderVisible(isLoading)
        if (updateVehicleSelect) selectView?.setPlaceholderVisible(isLoading)
    }

    fun setTabVisibleAnimated(isVisible: Boolean, isAnimated: Boolean, callback: () -> Unit) {
        tabView?.animateHeader(isVisible, isAnimated, callback)
    }

    fun setRatingItems(items: List<String>) {
        ratingView?.updateChoices(items)
    }

    fun setRatingBarItems(listener: ObsavanRatingBarView.RatingListener?, tags: List<String>) {
        ratingView?.showRatingMode(listener, tags)
    }

    fun getAttachedView(): View? {
        // Returns the container's first child, or null when the container is empty or was not
        // found.
        return orderContainer?.getChildAt(0)
    }

    override fun getInfoTextHeight(): Int {
        // Falls back to ViewAnimations.measureHeight only when the left side of the elvis yields
        // null.
        return stateView?.infoTextHeight ?: ViewAnimations.measureHeight(stateView)
    }

    override fun getItemHeightForSelection(): Int {
        return stateView?.itemHeightForSelectionHeight ?: ViewAnimations.measureHeight(stateView)
    }

    fun getItemHeight(): Int {
        // Example: a created order with crew info, or a session with a car, gives the selection
        // height; when both orders are null the info text height is used.
        return if (createdOrder?.crewInfo != null || uncreatedOrder?.car != null) {
            getItemHeightForSelection()
        } else {
            getInfoTextHeight()
        }
    }

    fun getTopBarView(): TopBarView? {
        return tabView?.getTopBarView()
    }

    /**
     * Releases every child but leaves them and this view in the hierarchy.
     */
    override fun release() {
        selectView?.release()
        stateView?.release()
        qrCodeView?.release()
        tabView?.release()
        ratingView?.release()
        commentView?.release()
    }

    fun showModeContent() {
        // Every branch attaches its panel only when it is not already in the container, so
        // repeated calls avoid re-adding it while still calling onShow each time; the initial NONE
        // mode falls into else and shows nothing.
        when (mode) {
            // Both modes share the vehicle state panel.
            DralaRixContract.DisplayMode.VEHICLE_SELECT_ON_MAP,
            DralaRixContract.DisplayMode.TRIP_IN_PROGRESS -> {
                stateView?.let { view ->
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            DralaRixContract.DisplayMode.VEHICLE_SELECT_IN_LIST -> {
                selectView?.let { view ->
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            DralaRixContract.DisplayMode.VEHICLE_SELECT_QR_SCAN -> {
                qrCodeView?.let { view ->
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            DralaRixContract.DisplayMode.PARKING_SELECT_ON_MAP -> {
                tabView?.let { view ->
                    view.selectedTabIndex = 0
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            DralaRixContract.DisplayMode.PARKING_SELECT_IN_LIST -> {
                tabView?.let { view ->
                    view.selectedTabIndex = 1
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            DralaRixContract.DisplayMode.PARKING_SELECT_QR_SCAN -> {
                tabView?.let { view ->
                    view.selectedTabIndex = 2
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            DralaRixContract.DisplayMode.TRIP_FINISH_RATING -> {
                ratingView?.let { view ->
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            DralaRixContract.DisplayMode.TRIP_FINISH_COMMENT -> {
                commentView?.let { view ->
                    if (!isViewInGroupById(R.id.order_content_container, view)) {
                        replaceViewInGroupById(R.id.order_content_container, view)
                    }
                    view.onShow()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Returns the rating view's feedback-sent flag, and null only when ratingView is null.
     */
    fun isRatingInProgress(): Boolean? {
        return ratingView?.isFeedbackWasSent()
    }

    fun isParkingQrScanMode(): Boolean {
        return mode == DralaRixContract.DisplayMode.PARKING_SELECT_QR_SCAN
    }

    fun isOnMapMode(): Boolean {
        // True only for VEHICLE_SELECT_ON_MAP, TRIP_IN_PROGRESS and PARKING_SELECT_ON_MAP, the
        // modes whose branches in showModeContent show the state panel or the parking map tab.
        return mode == DralaRixContract.DisplayMode.VEHICLE_SELECT_ON_MAP
                || mode == DralaRixContract.DisplayMode.TRIP_IN_PROGRESS
                || mode == DralaRixContract.DisplayMode.PARKING_SELECT_ON_MAP
    }

    fun isVehicleQrScanMode(): Boolean {
        return mode == DralaRixContract.DisplayMode.VEHICLE_SELECT_QR_SCAN
    }

    fun setAddToFavoriteButton(address: String?) {
        ratingView?.setAddToFavoriteButton(address)
    }

    fun setCommentListener(listener: FinishCommentView.FinishCommentListener) {
        commentView?.listener = listener
    }

    /**
     * The backing field is stored before the copy goes out to each child, so getItemHeight and the
     * children see the same order.
     */
    override var createdOrder: OrderInfo? = null
        set(createdOrder) {
            field = createdOrder
            selectView?.createdOrder = createdOrder
            stateView?.createdOrder = createdOrder
            qrCodeView?.createdOrder = createdOrder
            tabView?.createdOrder = createdOrder
            ratingView?.createdOrder = createdOrder
            commentView?.createdOrder = createdOrder
        }

    /**
     * Passes the history item to the rating panel only.
     */
    fun setCurrentHistoryItem(currentHistoryItem: OrdersHistoryItem?) {
        ratingView?.setCurrentHistoryItem(currentHistoryItem)
    }

    /**
     * Stores the height as given, with no check on its range.
     */
    fun setCurrentScreenHeight(currentScreenHeight: Int) {
        screenHeight = currentScreenHeight
    }

    fun setFeedbackWasSent(feedbackWasSent: Boolean) {
        ratingView?.setFeedbackWasSent(feedbackWasSent)
    }

    fun setHistoryButtonEnabled(state: Boolean) {
        ratingView?.setHistoryButtonEnabled(state)
    }

    fun setLogger(logger: ErrorLogger) {
        stateView?.setLogger(logger)
    }

    /**
     * Calls the same tab-view setter as setParkingMapListener, so whichever of the two runs last
     * replaces the other's listener.
     */
    fun setMapListener(listener: ParkingMapView.ConfirmListener) {
        tabView?.setParkingMapListener(listener)
    }

    fun setParkingCodeListener(listener: ParkingQrCodeView.ParkingCodeListener) {
        tabView?.setCodeListener(listener)
    }

    fun setParkingListListener(listener: ParkingListView.ParkingSelectListener) {
        tabView?.setParkingListListener(listener)
    }

    fun setParkingMapListener(listener: ParkingMapView.ConfirmListener) {
        tabView?.setParkingMapListener(listener)
    }

    fun setParkings(parkings: List<ParkingModel>?) {
        tabView?.setParkings(parkings)
    }

    fun setRatingListener(listener: FinishOrderRatingView.Listener?) {
        ratingView?.setListener(listener)
    }

    fun setSelectVehicleListener(listener: VehicleSelectView.Listener) {
        selectView?.listener = listener
    }

    /**
     * The listener goes to the QR scanner panel.
     */
    fun setSelectionListListener(listener: ScannerView.Listener) {
        qrCodeView?.listener = listener
    }

    /**
     * The file list is forwarded untyped, so the rating panel decides what the elements must be.
     */
    fun setSendFiles(files: List<*>?) {
        ratingView?.setSendFiles(files)
    }

    fun setSharingCars(sharingCars: List<SharingCarsModel>?) {
        selectView?.setSharingCars(sharingCars)
    }

    fun setTabListener(listener: ParkingTabView.TabSelectionListener) {
        tabView?.listener = listener
    }

    fun setTimeProvider(timeProvider: OrderTimeManager) {
        stateView?.setTimeProvider(timeProvider)
    }

    fun setTouchableLayer(layer: View?) {
        tabView?.setTouchableLayer(layer)
    }

    override var uncreatedOrder: SharingSession? = null
        set(uncreatedOrder) {
            // Same fan-out as createdOrder. getItemHeight reads the stored copy.
            field = uncreatedOrder
            // The children are updated in a different order than for createdOrder, but every one
            // of the six still receives the session.
            stateView?.uncreatedOrder = uncreatedOrder
            selectView?.uncreatedOrder = uncreatedOrder
            qrCodeView?.uncreatedOrder = uncreatedOrder
            tabView?.uncreatedOrder = uncreatedOrder
            ratingView?.uncreatedOrder = uncreatedOrder
            commentView?.uncreatedOrder = uncreatedOrder
        }

    fun isInListMode(): Boolean {
        // True only for the vehicle list and parking list modes.
        return mode == DralaRixContract.DisplayMode.VEHICLE_SELECT_IN_LIST
                || mode == DralaRixContract.DisplayMode.PARKING_SELECT_IN_LIST
    }

    fun saveAttachedView() {
        // In every other mode the call does nothing, so an earlier capture survives.
        if (mode == DralaRixContract.DisplayMode.VEHICLE_SELECT_IN_LIST) {
            savedAttachedView = getAttachedView()
        }
    }

    fun setRatingMessage(message: String?) {
        ratingView?.setMessage(message)
    }

    fun setTabTitle(title: String?) {
        tabView?.showTitle(title)
    }

    /**
     * The QR-code drawable is passed first and the map drawable second, matching
     * setHeaderDrawables' parameter order.
     */
    fun setTabIcons(qrcodeDrawable: Drawable?, mapDrawable: Drawable?) {
        tabView?.setHeaderDrawables(qrcodeDrawable, mapDrawable)
    }

    // Only the first attached of the scanner and the tab view is restored
    fun restoreState() {
        // The return leaves restoreState entirely, so bindCamera on the tab view is skipped
        // whenever the scanner is attached; if neither view is attached nothing happens.
        qrCodeView?.let {
            if (it.isAttachedToWindow) {
                it.startCamera()
                return
            }
        }
        tabView?.let {
            if (it.isAttachedToWindow) {
                it.bindCamera()
            }
        }
    }

    fun setTouchEnabled(touchEnabled: Boolean) {
        // Unlike restoreState, both views are checked on their own, so each attached one gets
        // touchEnabled passed through unchanged.
        qrCodeView?.let {
            if (it.isAttachedToWindow) {
                it.setBusyState(touchEnabled)
            }
        }
        tabView?.let {
            if (it.isAttachedToWindow) {
                it.setScanLocked(touchEnabled)
            }
        }
    }

}
