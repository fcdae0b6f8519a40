/*
 * A custom Android view for the vehicle-sharing screen: it inflates a layout with a map area, a
 * resizable panel and a location button, and implements DralaRixView mostly by forwarding calls to
 * a content view, an OrderTypeView control view and a map view. Two touch listeners work together.
 * The one on the main container decides, per gesture, whether a move goes to its first visible
 * child or to the draggable container. The one on the draggable container feeds DragGestureState
 * snapshots to InfoPanelDragAnimator, which resizes the panel. Both read dragDirection, which the
 * swipe detector writes, and the canDragUp/canDragDown flags set by updateControls. hideMarkers
 * sets isAwaitingLayout, and showOrderInfo or setLoadingVisible then uses it up once.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.ui.base.BaseCustomView
import app.ui.base.SwipeDetector
import app.ui.base.SwipeDetector.SwipeDirection
import cancelreason.CancelReasonCallback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixContract.DisplayMode
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.animation_utils.InfoPanelDragAnimator
import com.zenrenix.obsavan.utils.animation_utils.PanelStates.PanelState
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView
import sharing.comment.FinishCommentView
import sharing.comment.FinishOrderRatingView
import app.dialogs.SheetHeights
import gesture.DragGestureState
import logging.ErrorLogger
import map.markers.DralaRixMapMode
import app.map.descriptor.MapDisplayMode
import app.map.descriptor.MapMarkerDescriptor
import app.orders2.OrderInfo
import app.orders2.SharingSession
import app.ordertime.OrderTimeManager
import app.dralarix.views.ParkingListView
import app.dralarix.views.ParkingMapView
import app.dralarix.views.ParkingQrCodeView
import app.dralarix.views.ParkingTabView
import app.scan.ScannerView
import app.scan.VehicleSelectView
import sharing.OrderTypeView
import app.ui.vehicle_sharing.DralaRixView as SharingContentView
import app.ui.base2.Callback
import kotlin.math.abs

class SharingMainView(context: Context) : BaseCustomView(context), DralaRixView {
    private var containersContainer: View? = null
    private var mapTouchableLayer: MapViewTouchableLayer? = null
    private var mapContainer: FrameLayout? = null
    private var draggableContainerAnchor: View? = null
    private var draggableContainer: FrameLayout? = null
    private var topViewContainer: View? = null
    private var mainViewContainer: InterceptableFrameLayout? = null
    private var bottomViewContainer: FrameLayout? = null
    private var locationButton: ConstraintLayout? = null
    private var locationButtonImage: ImageView? = null
    private var locationButtonHoverImage: ImageView? = null
    private var locationButtonClickable: View? = null
    /**
     * Created in bindViews but only placed in the layout by showDriverInfo, which puts it into the
     * bottom container.
     */
    private var controlView: OrderTypeView? = null
    /**
     * Created in bindViews and placed into the main container only by showOrderPanels; until then
     * the isAttachedToWindow checks throughout this class see it as detached.
     */
    private var sharingView: SharingContentView? = null
    private var mapView: AbstractAddressMap? = null

    private var topBarHandler: Callback? = null

    /**
     * Last positive measured height of controlView, recorded by showDriverInfo; it stays 0 before
     * that, so getExpandedHeight and every DragGestureState built earlier see 0.
     */
    private var controlsHeight = 0
    private var dragAnimator: InfoPanelDragAnimator? = null
    /**
     * Written only by the swipe detector's onSwipe and reset to NOT_DETECTED when a main-container
     * gesture ends; null until the first swipe is detected.
     */
    private var dragDirection: SwipeDirection? = null
    private var directionDetector: SwipeDetector? = null
    /**
     * Set on the first MOVE on the draggable container and cleared on UP or CANCEL, marking one
     * gesture.
     */
    private var isGestureActive = false
    /**
     * When set by updateControls, a vertical move in that direction on the main container goes to
     * the children and does not resize the panel (see canSlideUp and canSlideDown with force =
     * false).
     */
    private var canDragUp = false
    private var canDragDown = false
    /**
     * Raised by hideMarkers and cleared by whichever of showOrderInfo or setLoadingVisible runs
     * first, so only one of their one-time setup blocks runs per hideMarkers call.
     */
    private var isAwaitingLayout = false
    /**
     * Set back to true on every DOWN, UP and CANCEL on the draggable container; showOrderInfo and
     * setLoadingVisible clear it, which stops MOVE events from resizing the panel until the next
     * DOWN.
     */
    private var canProcessTouch = true
    /**
     * Set by setCanDragDraggable; together with the content view's list mode it gates both touch
     * listeners through canDragNow.
     */
    private var isDraggable = true
    private val animationDuration = 150L
    private val visibleAlpha = 1f
    private val topViewTargetAlpha = 0f
    /**
     * Raw screen coordinates of the last DOWN on the main container; -1 means no start is
     * recorded, and isNearTouchStart then returns false.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Set when a vertical move is handed to the children; while set, later moves that could slide
     * the panel are no longer sent to the draggable container. Cleared on UP, CANCEL and by
     * showCallButton.
     */
    private var isDragStarted = false
    /**
     * Records that part of the gesture went to the children, so its UP or CANCEL is delivered to
     * them too, even far from the start point.
     */
    private var isTouchForwarded = false
    /**
     * Tinted icons built lazily on first use and then reused.
     */
    private var pointerActiveIcon: Drawable? = null
    private var questionIcon: Drawable? = null
    /**
     * Stays -1 until hideDriverPanel measures a positive bottom-container height.
     */
    private var lastBottomHeight = -1

    init {
        // Inflating in the constructor binds every view field before any interface method can be
        // called on this view.
        inflateLayout()
    }

    /**
     * The main container may intercept touches only while at least one direction is open; when
     * both flags are false, interception is turned off.
     */
    override fun updateControls(canUp: Boolean, canDown: Boolean) {
        canDragUp = canUp
        canDragDown = canDown
        mainViewContainer?.setInterceptable(canDown || canUp)
    }

    fun setTopBarHandler(handler: Callback?) {
        topBarHandler = handler
    }

    override fun getMainContainer(): InterceptableFrameLayout? = mainViewContainer

    override fun getTopView(): View? = topViewContainer

    override fun getBottomContainer(): FrameLayout? = bottomViewContainer

    override fun getLocationButton(): ConstraintLayout? = locationButton

    override fun getControlView(): OrderTypeView? = controlView

    /**
     * A null event is ignored. Events dispatched here reach the listener that showRoutePanel
     * installs on the draggable container.
     */
    private fun dispatchToDraggableContainer(event: MotionEvent?) {
        event ?: return
        draggableContainer?.dispatchTouchEvent(event)
    }

    /**
     * Built once, tinted with the accent color; later calls return the cached drawable.
     */
    private fun getPointerActive(): Drawable? {
        if (pointerActiveIcon == null) {
            pointerActiveIcon =
                BitmapUtils.getTintedDrawable(context, R.drawable.icon_pointer_active, R.color.accent)
        }
        return pointerActiveIcon
    }

    /**
     * Falls back to NONE while the content view is absent.
     */
    override fun getContendDisplayMode(): DisplayMode =
        sharingView?.mode ?: DisplayMode.NONE

    override fun setContendDisplayMode(mode: DisplayMode) {
        sharingView?.mode = mode
    }

    /**
     * The tint is chosen on the first call only (black in night mode, primary text color
     * otherwise), and the cached drawable keeps that tint afterwards.
     */
    private fun getQuestion(): Drawable? {
        if (questionIcon == null) {
            val color = if (SystemUtils.isNightMode()) R.color.black else R.color.primary_text_color
            questionIcon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_question, color)
        }
        return questionIcon
    }

    override fun getControlsHeight(): Int = controlsHeight

    /**
     * Reads the inflated root's current height, which is 0 before the first layout pass.
     */
    override fun getRootHeight(): Int = findViewById<View>(R.id.favorite_root_view).height

    override fun clearMap() {
        sharingView?.resetTabView()
    }

    /**
     * Prepares a panel transition: it marks that a layout step is pending, whitens both
     * backgrounds, points the drag animator at the main container and has the content view save
     * its attached view. It then chooses the panel state from the container height. Example: on a
     * 2000 px screen the limit is 1500, so a 1600 px container gives TOP and a 1500 or 1200 px
     * container gives BOTTOM.
     */
    override fun hideMarkers() {
        isAwaitingLayout = true
        hideSharingPanel()
        dragAnimator?.selectTargetView(mainViewContainer)
        sharingView?.saveAttachedView()
        val maxHeight = (ScreenUtils.getScreenHeight() * .75).toInt()
        if (mainViewContainer!!.height > maxHeight) {
            dragAnimator?.panelState = PanelState.TOP
        } else {
            dragAnimator?.panelState = PanelState.BOTTOM
        }
    }

    /**
     * The detector only records the swipe direction; the slide checks and the main-container
     * listener read it later.
     */
    private fun createDirectionDetector(): SwipeDetector {
        return object : SwipeDetector(context) {
            override fun onSwipe(direction: SwipeDirection) {
                dragDirection = direction
            }

        }
    }

    override fun refreshMap() {
        mapView?.refreshMap()
    }

    override fun createGeoPosition(latitude: Double, longitude: Double): MapGeoPosition? {
        return mapView?.createPosition(latitude, longitude)
    }

    /**
     * Both null and NOT_DETECTED count as no direction, so the main-container listener ignores
     * MOVE events until the detector has reported one.
     */
    private fun hasDragDirection(): Boolean {
        return dragDirection != null && dragDirection != SwipeDirection.NOT_DETECTED
    }

    /**
     * When false, the main-container listener passes every event straight to its children, and the
     * draggable container's listener consumes events without acting on them.
     */
    private fun canDragNow(): Boolean {
        return isDraggable && sharingView?.isInListMode() == true
    }

    private fun invokeOnClick(handler: (() -> Unit)?, view: View?) {
        handler?.invoke()
    }

    /**
     * Views must be bound before the detector, the layout listener and the icon refresh run,
     * because all three read the bound fields.
     */
    private fun inflateLayout() {
        addView(
            LayoutInflater.from(context)
                .inflate(R.layout.layout_sharing_main_view, this, false)
        )
        bindViews()
        directionDetector = createDirectionDetector()
        setupLayoutListener()
        refreshLocationButtonIcons()
    }

    override fun getTopBarView(): TopBarView? = sharingView?.getTopBarView()

    /**
     * Map gestures and long press are switched together here, whereas addMarkerOverlay sets long
     * press separately.
     */
    override fun setMapUserInteractionEnabled(isEnabled: Boolean) {
        mapTouchableLayer?.setMapUserInteractionEnabled(isEnabled)
        mapTouchableLayer?.setLongPressable(isEnabled)
    }

    /**
     * The drag animator, control view and content view are created here in code; none of them is
     * taken from the inflated layout.
     */
    private fun bindViews() {
        containersContainer = findViewById(R.id.containers_container)
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        draggableContainer = findViewById(R.id.draggable_container)
        draggableContainerAnchor = findViewById(R.id.draggable_container_anchor)
        mainViewContainer = findViewById(R.id.main_view_container)
        topViewContainer = findViewById(R.id.top_view_container)
        bottomViewContainer = findViewById(R.id.bottom_view_container)
        dragAnimator = InfoPanelDragAnimator(context)
        controlView = OrderTypeView(context)
        sharingView = SharingContentView(context)
        ViewAnimations.setBottomGravity(controlView)

        locationButtonClickable = findViewById(R.id.current_location_button_clickable)
        locationButton = findViewById(R.id.find_current_location_button)
        locationButtonImage = findViewById(R.id.current_location_button_image)
        locationButtonHoverImage = findViewById(R.id.current_location_button_image_hover)
    }

    override fun setLocationButtonState(enabled: Boolean) {
        locationButton?.alpha = if (enabled) 1f else 0.5f
        locationButtonImage?.alpha = if (enabled) 1f else 0.5f
        locationButtonHoverImage?.alpha = if (enabled) 1f else 0.5f
        locationButtonClickable?.alpha = if (enabled) 1f else 0.5f
        locationButtonClickable?.isEnabled = enabled
        locationButtonClickable?.isClickable = enabled
        locationButtonClickable?.isFocusable = enabled
    }

    /**
     * The panel's minimum height is the content view's item height when a created order has crew
     * info or the session has a car, otherwise its info-text height. The check passes only for a
     * DOWN swipe with the container's layout-param height above that minimum, and only if forced
     * or the children cannot move down. Example: minimum 300 and height 800 give true, height 250
     * gives false. A negative size constant such as WRAP_CONTENT never passes.
     */
    private fun canSlideDown(force: Boolean): Boolean {
        var itemHeight = 0
        val crewInfo = sharingView?.createdOrder?.crewInfo
            ?: sharingView?.uncreatedOrder?.car
        itemHeight = if (crewInfo != null) {
            sharingView?.getItemHeight() ?: 0
        } else {
            sharingView?.getInfoTextHeight() ?: 0
        }
        val layoutParams = mainViewContainer!!.layoutParams
        return (force || !canDragDown) && dragDirection == SwipeDirection.DOWN && layoutParams.height > itemHeight
    }

    /**
     * Passes only for an UP swipe below the expanded sheet height, and only if forced or the
     * children cannot move up. Example: limit 1200 and height 900 give true, height 1200 gives
     * false.
     */
    private fun canSlideUp(force: Boolean): Boolean {
        val limit = getExpandedHeight()
        return (force || !canDragUp) && dragDirection == SwipeDirection.UP && mainViewContainer!!.layoutParams.height < limit
    }

    override fun addMarkerOverlay(
        mapListener: AbstractAddressMap.OrderMapListener,
        touchListener: MapViewTouchableLayer.MapTouchListener,
        useLongPress: Boolean
    ) {
        // If no map view is created, nothing is attached and every later safe call on mapView does
        // nothing.
        mapView = DralaRixMapMode().createMapView(context, mapListener)
        if (mapView != null) {
            mapContainer?.addView(mapView)
            mapTouchableLayer?.setListener(touchListener)
            mapTouchableLayer?.setMapUserInteractionEnabled(true)
            mapTouchableLayer?.setLongPressable(useLongPress)
            mapView!!.setShouldUseCoordinatesCorrection(false)
        }
    }

    /**
     * The descriptor argument is not read; the map simply redraws its markers.
     */
    override fun setMapModel(mapMarker: MapMarkerDescriptor?) {
        mapView?.redrawMarkers()
    }

    override fun showMapControls() {
        mapView?.markDirty()
    }

    override fun setCarsVisible(visible: Boolean) {
        controlView?.setCarsVisible(visible)
    }

    override fun setCanDragDraggable(canDrag: Boolean) {
        isDraggable = canDrag
    }

    override fun setUserInteracted(isInteracted: Boolean) {
        mapView?.setUserInteracted(isInteracted)
    }

    /**
     * Installs the main container's routing listener. A DOWN records the start and goes to both
     * the draggable container and the children. A vertical MOVE goes to the draggable container
     * when the panel can slide, unless the children already took this gesture. Otherwise it goes
     * to the children if they can move that way. A horizontal move always goes to them. Returning
     * false lets the container's own onTouchEvent handle the event as well.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun showOrderHint(listener: CancelReasonCallback) {
        mainViewContainer!!.setOnTouchListener { _, event ->
            if (canDragNow() && event != null) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownY = event.rawY
                        touchDownX = event.rawX
                        dispatchToDraggableContainer(event)
                        dispatchToChildren(event)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (hasDragDirection()) {
                            if (isVerticalDrag()) {
                                // force = false here, so a direction the children can still move
                                // in is left to them rather than used to slide the panel.
                                if (canSlideUp(false) || canSlideDown(false)) {
                                    if (!isDragStarted) {
                                        dispatchToDraggableContainer(event)
                                    }
                                } else if ((dragDirection == SwipeDirection.UP && canDragUp)
                                    || (dragDirection == SwipeDirection.DOWN && canDragDown)
                                ) {
                                    isDragStarted = true
                                    dispatchToChildren(event)
                                    isTouchForwarded = true
                                }
                            } else {
                                dispatchToChildren(event)
                                isTouchForwarded = true
                            }
                        }
                    }

                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                        dispatchToDraggableContainer(event)
                        // A gesture that only moved the panel and ended away from its start is not
                        // delivered to the children, so it does not trigger a child click.
                        if (isTouchForwarded || isNearTouchStart(event.rawY, event.rawX)) {
                            dispatchToChildren(event)
                        }
                        // Resets the per-gesture state so the next DOWN starts fresh.
                        dragDirection = SwipeDirection.NOT_DETECTED
                        isTouchForwarded = false
                        touchDownX = -1f
                        touchDownY = -1f
                        isDragStarted = false
                    }
                }
                // The detector is fed after routing, so the direction it derives from this event
                // affects only the following events.
                directionDetector!!.onTouchEvent(event)
            } else {
                // While dragging is off, every event goes only to the first visible child.
                event?.let { dispatchToChildren(it) }
            }
            false
        }
    }

    /**
     * Releases the content and control views and stops the map.
     */
    override fun showDriverPanel() {
        sharingView?.release()
        controlView?.release()
        mapView?.onStop2()
    }

    /**
     * Map touches are forwarded only while the content view is attached and in map mode. A DOWN
     * also marks the user as interacting and enables geocoding from the map position.
     */
    override fun onMapTouchEvent(event: MotionEvent?) {
        if (isSharingViewAttached) {
            mapContainer?.dispatchTouchEvent(event)
            if (event != null && mapView != null && event.action == MotionEvent.ACTION_DOWN) {
                mapView?.setUserInteracted(true)
                mapView?.setCanGeocodeFromMapPosition(true)
            }
        }
    }

    /**
     * The given list goes to setSendFiles, and the old list is then replaced with a new empty one.
     */
    override fun setCarsList(oldListCopy: List<*>?) {
        sharingView?.setSendFiles(oldListCopy)
        sharingView?.updateOldList(ArrayList())
    }

    /**
     * True only when the content view exists, is attached and is in map mode.
     */
    private val isSharingViewAttached: Boolean
        private get() = (sharingView != null
            && sharingView!!.isAttachedToWindow
            && sharingView!!.isOnMapMode())

    /**
     * Prepares the control view (wrap-content height, full opacity, order, types, listener), adds
     * it to the bottom container if it is not there yet, shows it and then measures it. A zero
     * measurement keeps the previous controlsHeight.
     */
    override fun showDriverInfo(order: OrderInfo?, types: List<*>, listener: OrderTypeView.OrderTypeSelection?) {
        ViewAnimations.wrapContentHeight(controlView)
        controlView?.alpha = 1f
        controlView?.let { control ->
            control.createdOrder = order
            control.setTypes(types)
            control.setListener(listener)
            if (!isViewInGroupById(R.id.bottom_view_container, control)) {
                replaceViewInGroupById(R.id.bottom_view_container, control)
            }
            control.onShow()
        }
        val measuredHeight = ViewAnimations.measureHeight(controlView)
        if (measuredHeight > 0) {
            controlsHeight = measuredHeight
        }
    }

    /**
     * Builds a fresh snapshot for the drag animator. hasCrewInfo is true when the created order
     * has crew info or the session has a car; isOrderControl is true when a created order exists.
     * The jalda type falls back to NONE, and the four boolean slots are always false.
     */
    fun createDragParams(
        event: MotionEvent?,
        createdOrder: OrderInfo?,
        uncreatedOrder: SharingSession?
    ): DragGestureState {
        // The root view must be a ViewGroup, otherwise this cast throws.
        val rootViewGroup = rootView as ViewGroup
        val hasCrewInfo = createdOrder?.crewInfo != null || uncreatedOrder?.car != null
        val isOrderControl = createdOrder != null
        val jaldaToType = createdOrder?.jaldaToType
            ?: JaldaToStatus.NONE
        return DragGestureState(
            rootViewGroup,
            mainViewContainer,
            bottomViewContainer,
            draggableContainer,
            topViewContainer,
            sharingView,
            controlView,
            hasCrewInfo,
            isOrderControl,
            jaldaToType,
            event,
            getControlsHeight(),
            false,
            false,
            false,
            false,
            getAttachedView()
        )
    }

    /**
     * One-shot listener: it removes itself first, so it runs only on the first global layout. It
     * sizes containersContainer to the root height and gives the content view the height left
     * after the control view. Example: a 1800 px root and a 300 px control view give 1500.
     */
    private fun setupLayoutListener() {
        val favoriteRoot: View = findViewById<View>(R.id.favorite_root_view)
        favoriteRoot.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    favoriteRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val maxHeight: Int = favoriteRoot.getHeight()
                    ViewAnimations.setHeight(containersContainer, maxHeight)
                    if (sharingView != null) {
                        sharingView?.setCurrentScreenHeight(maxHeight - ViewAnimations.measureHeight(controlView))
                    }
                }
            })
    }

    /**
     * The getters are called again on every event, so each snapshot reflects the current order and
     * session rather than those seen when the listener was installed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun showRoutePanel(
        listener: CancelReasonCallback,
        createdOrderGetter: () -> OrderInfo?,
        uncreatedOrderGetter: () -> SharingSession?
    ) {
        // Drag handling for the panel handle. Returning true consumes every event on this view.
        // Moves hide the keyboard once per gesture, then resize the panel only while
        // canProcessTouch is set. They pass force = true, so the children's own ability to scroll
        // does not block the resize.
        draggableContainer!!.setOnTouchListener { _, event ->
            if (canDragNow() && event != null) {
                when (event.action) {
                    // A DOWN re-enables resizing and starts the animator's gesture with the
                    // current snapshot.
                    MotionEvent.ACTION_DOWN -> {
                        canProcessTouch = true
                        dragAnimator?.handleTouch(
                            createDragParams(event, createdOrderGetter(), uncreatedOrderGetter()),
                            listener
                        )
                    }

                    // On release, the animator is pointed back at the main container before it
                    // receives the final event, so it finishes the gesture on that view.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                        canProcessTouch = true
                        isGestureActive = false
                        dragAnimator?.selectTargetView(mainViewContainer)
                        dragAnimator?.handleTouch(
                            createDragParams(event, createdOrderGetter(), uncreatedOrderGetter()),
                            listener
                        )
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (!isGestureActive) {
                            isGestureActive = true
                            sharingView?.let { hideKeyboard(it) }
                        }
                        if (canProcessTouch && (canSlideUp(true) || canSlideDown(true))) {
                            dragAnimator?.handleTouch(
                                createDragParams(event, createdOrderGetter(), uncreatedOrderGetter()),
                                listener
                            )
                        }
                    }
                }
                // Unlike the main-container listener, this one feeds the detector through a safe
                // call.
                directionDetector?.onTouchEvent(event)
            }
            true
        }
    }

    /**
     * Sets the map's bottom padding to the corner-radius dimension in pixels plus the heights of
     * the main and bottom containers. Example: 16 + 900 + 200 gives 1116. The markers are then
     * redrawn.
     */
    override fun hideCallButton() {
        val defaultCorner: Int = context.resources.getDimension(R.dimen.main_screen_default_corner_radius).toInt()
        var bottomHeight: Int = mainViewContainer?.height ?: 0
        bottomHeight += bottomViewContainer?.height ?: 0
        if (mapView != null) {
            mapView?.setBottomPadding(defaultCorner + bottomHeight)
            mapView?.redrawMarkers()
        }
    }

    override fun updateOrderButtons(
        isLoading: Boolean,
        showQa: Boolean,
        showSpecial: Boolean
    ) {
        sharingView?.setLoadingFlags(isLoading, showQa, showSpecial)
    }

    /**
     * Only UP and DOWN count as vertical; any other detected direction sends the move to the
     * children.
     */
    private fun isVerticalDrag(): Boolean =
        dragDirection == SwipeDirection.DOWN || dragDirection == SwipeDirection.UP

    /**
     * Shows or hides the location button views together. The hover image appears only when both
     * flags are true. The click target's enabled, clickable and focusable states follow visible,
     * and its click listener is replaced on every call; a null onClick gives a listener that does
     * nothing.
     */
    override fun showFeedbackPanel(
        visible: Boolean,
        keepButtonVisible: Boolean,
        onClick: (() -> Unit)?
    ) {
        locationButton?.visibility = if (visible) View.VISIBLE else View.GONE
        locationButtonImage?.visibility = if (visible) View.VISIBLE else View.GONE
        val hoverVisible = visible && keepButtonVisible
        locationButtonHoverImage?.visibility = if (hoverVisible) View.VISIBLE else View.GONE
        locationButtonClickable?.setVisibility(if (visible) View.VISIBLE else View.GONE)
        locationButtonClickable?.setEnabled(visible)
        locationButtonClickable?.setClickable(visible)
        locationButtonClickable?.setFocusable(visible)
        locationButtonClickable?.setOnClickListener { view -> invokeOnClick(onClick, view) }
    }

    fun setRefreshEnabled(isEnabled: Boolean) {
        sharingView?.setRatingEnabled(isEnabled)
    }

    /** The rating panel's buttons: its comment link. */
    override fun setOrderButtonsVisible(visible: Boolean) = setRefreshEnabled(visible)

    /** An expanded sheet shows no drag handle. */
    override fun setBottomSheetExpanded(expanded: Boolean) = setLocationEnabled(!expanded)

    override fun setMarkersDisplayingType(markersDisplayingType: MapDisplayMode) {
        mapView?.setMarkersDisplayingType(markersDisplayingType)
    }

    override fun setCurrentHistoryItem(item: OrdersHistoryItem?) {
        sharingView?.setCurrentHistoryItem(item)
    }

    override fun moveCameraTo(location: MapGeoPosition?, zoom: Boolean) {
        mapView?.centerOnPosition(location, zoom)
    }

    /**
     * Remembers the bottom container's height when it measures positive, then collapses it. The
     * control view is collapsed too, but only while it is attached.
     */
    override fun hideDriverPanel() {
        val measuredHeight = ViewAnimations.measureHeight(bottomViewContainer)
        if (measuredHeight > 0) {
            lastBottomHeight = measuredHeight
        }
        ViewAnimations.collapseHeight(bottomViewContainer)
        if (controlView != null && controlView!!.isAttachedToWindow) {
            ViewAnimations.collapseHeight(controlView)
        }
    }

    /**
     * Enabled shows the anchor with the drawable background; disabled hides the anchor and paints
     * the container plain white.
     */
    fun setLocationEnabled(isEnabled: Boolean) {
        draggableContainerAnchor?.setVisibility(if (isEnabled) View.VISIBLE else View.GONE)
        if (!isEnabled) {
            draggableContainer?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        } else {
            draggableContainer?.setBackgroundResource(R.drawable.draggable_main_menu_background)
        }
    }

    /**
     * The one-time block runs only after hideMarkers and only with a content view. It picks
     * VEHICLE_SELECT_ON_MAP when there is no created order and TRIP_IN_PROGRESS otherwise. It
     * fades in the handle view, blocks dragging up, fades the top view out and disables search. It
     * also restores a GONE draggable container at the corner-radius height. Marker redraw and
     * blocking resize until the next DOWN happen on every call.
     */
    override fun showOrderInfo(createdOrder: OrderInfo?, uncreatedOrder: SharingSession?) {
        if (sharingView != null && isAwaitingLayout) {
            isAwaitingLayout = false
            sharingView?.mode =
                if (createdOrder == null) DisplayMode.VEHICLE_SELECT_ON_MAP else DisplayMode.TRIP_IN_PROGRESS
            sharingView?.onShow()
            // The null event is passed only to obtain handleView from the snapshot.
            createDragParams(null, createdOrder, uncreatedOrder)
                .handleView?.animate()
                ?.alpha(1f)
                ?.setDuration(animationDuration)
                ?.start()
            // Stays false until updateControls sets it again.
            canDragUp = false
            topViewContainer?.animate()
                ?.alpha(topViewTargetAlpha)
                ?.setDuration(animationDuration)
                ?.withEndAction { hideTopViewEnd(this) }
                ?.start()
            controlView?.setSearchEnabled(false)
            if (draggableContainer?.visibility == View.GONE) {
                val defaultHeight =
                    resources.getDimension(R.dimen.main_screen_default_corner_radius).toInt()
                ViewAnimations.setHeight(draggableContainer, defaultHeight)
                draggableContainer?.alpha = 1f
                draggableContainer?.setVisibility(View.VISIBLE)
            }
        }
        if (mapView != null) {
            mapView!!.redrawMarkers()
        }
        canProcessTouch = false
    }

    override fun setSearchEnabled(isEnabled: Boolean) {
        controlView?.setSearchEnabled(isEnabled)
    }

    override fun setAddToFavoriteButton(text: String?) {
        sharingView?.setAddToFavoriteButton(text)
    }

    /**
     * The other one-time consumer of isAwaitingLayout. With a content view present, it expands the
     * container to the sheet height and switches to the in-list mode only if loading while the
     * panel sits at BOTTOM. Even without a content view it still fades the attached view and the
     * top view back in. Resizing stays blocked until the next DOWN.
     */
    override fun setLoadingVisible(isLoading: Boolean) {
        if (isAwaitingLayout) {
            isAwaitingLayout = false
            if (sharingView != null) {
                ViewAnimations.setHeight(mainViewContainer, getExpandedHeight())
                if (isLoading && dragAnimator?.panelState === PanelState.BOTTOM) {
                    sharingView?.mode = DisplayMode.VEHICLE_SELECT_IN_LIST
                    sharingView?.onShow()
                }
            }
            getAttachedView()?.animate()
                ?.alpha(visibleAlpha)
                ?.setDuration(animationDuration)
                ?.start()
            topViewContainer?.animate()
                ?.alpha(visibleAlpha)
                ?.setDuration(animationDuration)
                ?.start()
        }
        canProcessTouch = false
    }

    override fun showRatingBar(listener: ObsavanRatingBarView.RatingListener?, items: List<String>) {
        sharingView?.setRatingBarItems(listener, items)
    }

    /**
     * Paints both panels white; resetOrderView turns them transparent again.
     */
    override fun hideSharingPanel() {
        mainViewContainer?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        sharingView?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
    }

    override fun setControlsEnabled(enabled: Boolean, visible: Boolean, onReady: () -> Unit) {
        sharingView?.setTabVisibleAnimated(enabled, visible, onReady)
    }

    override fun setHistoryButtonEnabled(enabled: Boolean) {
        sharingView?.setHistoryButtonEnabled(enabled)
    }

    override fun setSharingCars(cars: List<SharingCarsModel>?) {
        sharingView?.setSharingCars(cars)
        mapView?.redrawMarkers()
        mapView?.subscribeAddressSearch()
    }

    /**
     * Null unless the content view exists and is attached.
     */
    override fun getAttachedView(): View? {
        return if (sharingView != null && sharingView!!.isAttachedToWindow) sharingView!!.getAttachedView() else null
    }

    /**
     * Depends on controlsHeight, so it uses 0 until showDriverInfo has measured the control view.
     */
    private fun getExpandedHeight(): Int {
        return SheetHeights.computeSheetHeight(getControlsHeight(), context)
    }

    /**
     * Runs as the end action of the top view's fade-out in showOrderInfo.
     */
    private fun hideTopViewEnd(sharingMainView: SharingMainView) {
        topViewContainer?.visibility = View.GONE
    }

    override fun showParkingsOnMap(parkings: List<ParkingModel>?) {
        sharingView?.setParkings(parkings)
    }

    /**
     * Re-shows both views with their current data.
     */
    override fun showAlert() {
        controlView?.onShow()
        sharingView?.onShow()
    }

    override fun hideFeedbackPanel() {
        mapView?.run {
            markDirty()
            redrawMarkers()
        }
    }

    override fun setPhoneNumber(phone: String?) {
        sharingView?.setRatingMessage(phone)
    }

    /**
     * The same order goes to both views, and each is re-shown so it can redraw with it.
     */
    override fun setCreatedOrder(order: OrderInfo?) {
        controlView?.createdOrder = order
        controlView?.onShow()
        sharingView?.createdOrder = order
        sharingView?.onShow()
    }

    override fun moveMarkerTo(location: MapGeoPosition?) {
        // Do nothing
    }

    override fun setCallsText(text: String?) {
        sharingView?.setTabTitle(text)
    }

    override fun setParkings(parkings: List<ParkingModel>?) {
        sharingView?.setParkings(parkings)
    }

    override fun hideOrderPanel() {
        // Do nothing
    }

    /**
     * While the control view is detached, the hint is dropped.
     */
    override fun showTariffHint(isVisible: Boolean, hint: String?) {
        if (controlView != null && controlView!!.isAttachedToWindow) {
            controlView?.showTariffHint(isVisible, hint)
        }
    }

    override fun onMapReady() {
        // Do nothing
    }

    /**
     * Has an effect only while the content view is attached and in one of the two QR scan modes;
     * then its saved state is restored.
     */
    override fun showSharingPanel() {
        if (sharingView?.isAttachedToWindow == true) {
            if (sharingView?.isVehicleQrScanMode() == true || sharingView?.isParkingQrScanMode() == true) {
                sharingView?.restoreState()
            } else {
                return
            }
        }
    }

    override fun hideTopBar() {
        // Do nothing
    }

    /**
     * Clearing this lets the next vertical move on the main container go to the draggable
     * container again.
     */
    override fun showCallButton() {
        isDragStarted = false
    }

    /**
     * showOrderInfo checks for this GONE state and restores the container if it finds it.
     */
    override fun setProgressVisible(isVisible: Boolean) {
        draggableContainer?.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
    }

    override fun setFeedbackWasSent(isSent: Boolean) {
        sharingView?.setFeedbackWasSent(isSent)
    }

    override fun setLogger(logger: ErrorLogger) {
        sharingView?.setLogger(logger)
    }

    override fun setTimeProvider(timeProvider: OrderTimeManager) {
        sharingView?.setTimeProvider(timeProvider)
    }

    /**
     * Touch is switched only while the content view is attached and in a QR scan mode; in every
     * other case the call has no effect.
     */
    override fun setButtonsEnabled(isEnabled: Boolean) {
        if (sharingView != null && sharingView!!.isAttachedToWindow) {
            if (sharingView?.isVehicleQrScanMode() == true || sharingView?.isParkingQrScanMode() == true) {
                sharingView?.setTouchEnabled(isEnabled)
            } else {
                return
            }
        }
    }

    /**
     * Makes the top view visible but fully transparent, so a later fade such as the one in
     * setLoadingVisible can bring it in.
     */
    override fun clearSelection() {
        topViewContainer?.let { view ->
            view.alpha = 0f
            view.visibility = View.VISIBLE
        }
    }

    /**
     * The click listener is replaced on every call, even when the view is being hidden.
     */
    override fun showConfirmDialog(show: Boolean, clickHandler: () -> Unit) {
        topViewContainer?.let { view ->
            view.visibility = if (show) View.VISIBLE else View.GONE
            view.setOnClickListener { clickView -> invokeClickHandler(clickHandler, clickView) }
        }
    }

    private fun invokeClickHandler(listener: () -> Unit, view: View?) {
        listener.invoke()
    }

    /**
     * Returns the location button to its default look, with the hover image hidden, and passes the
     * same two cached icons to the content view's tabs.
     */
    fun refreshLocationButtonIcons() {
        locationButtonImage?.setImageDrawable(getPointerActive())
        locationButtonHoverImage?.setImageDrawable(getQuestion())
        locationButton?.setVisibility(View.VISIBLE)
        locationButtonImage?.setVisibility(View.VISIBLE)
        locationButtonHoverImage?.setVisibility(View.GONE)
        sharingView?.setTabIcons(getPointerActive(), getQuestion())
    }

    override fun resetOrderView() {
        mainViewContainer?.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        sharingView?.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
    }

    /**
     * Mirrors setCreatedOrder for a session that has no created order yet.
     */
    override fun setUncreatedOrder(order: SharingSession?) {
        controlView?.uncreatedOrder = order
        controlView?.onShow()
        sharingView?.uncreatedOrder = order
        sharingView?.onShow()
    }

    // A touch that ends close to where it started counts as a tap.
    private fun isNearTouchStart(rawY: Float, rawX: Float): Boolean {
        if (touchDownX == -1f || touchDownY == -1f) return false
        val deltaX = abs(touchDownX - rawX)
        val deltaY = abs(touchDownY - rawY)
        // Strict comparison on both axes. Example: down at (100, 200) and up at (120, 215) give
        // deltas 20 and 15, so true; an up at (100, 230) gives a delta of 30, so false.
        return deltaX < 30 && deltaY < 30
    }

    // Forwards the event to the first visible child of the main container.
    private fun dispatchToChildren(event: MotionEvent?) {
        val childCount = mainViewContainer!!.childCount
        if (event == null || mainViewContainer == null || childCount <= 0) return
        for (i in 0 until childCount) {
            val child = mainViewContainer?.getChildAt(i)
            if (child != null && child.visibility == View.VISIBLE) {
                // The break stops after the first visible child; no other child receives the
                // event.
                child.dispatchTouchEvent(event)
                break
            }
        }
    }

    /**
     * Turns interception off, then configures the content view's mode, order, every listener and
     * the map touch layer. It adds the content view to the main container if it is missing and
     * sets the container height only when hideHeight is positive. Interception stays off until
     * updateControls enables it again.
     */
    override fun showOrderPanels(
        createdOrder: OrderInfo?, mode: DisplayMode,
        parkingListener: ParkingListView.ParkingSelectListener,
        selectVehicleListener: VehicleSelectView.Listener,
        ratingListener: FinishOrderRatingView.Listener?,
        commentListener: FinishCommentView.FinishCommentListener,
        selectionCodeListener: ScannerView.Listener,
        parkingCodeListener: ParkingQrCodeView.ParkingCodeListener,
        parkingTabListener: ParkingTabView.TabSelectionListener,
        parkingMapListener: ParkingMapView.ConfirmListener, hideHeight: Int
    ) {
        mainViewContainer?.setInterceptable(false)
        sharingView?.let { content ->
            content.mode = mode
            content.createdOrder = createdOrder
            content.setSelectionListListener(selectionCodeListener)
            content.setParkingListListener(parkingListener)
            content.setParkingCodeListener(parkingCodeListener)
            content.setSelectVehicleListener(selectVehicleListener)
            content.setRatingListener(ratingListener)
            content.setCommentListener(commentListener)
            content.setTabListener(parkingTabListener)
            content.setMapListener(parkingMapListener)
            content.setTouchableLayer(mapTouchableLayer)
            if (!isViewInGroupById(R.id.main_view_container, content)) {
                replaceViewInGroupById(R.id.main_view_container, content)
            }
            if (hideHeight > 0) {
                ViewAnimations.setHeight(mainViewContainer, hideHeight)
            }
            content.onShow()
        }
    }

    override fun isMapVisible(): Boolean {
        // Reports the content view's rating state and returns false while there is no content
        // view.
        return sharingView?.isRatingInProgress() ?: false
    }
}
