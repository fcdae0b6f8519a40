/*
 * Hosts a map layer, a draggable bottom sheet with an order detail panel, and an action panel, and
 * routes touch gestures between them. Construction inflates the layout, finds the containers and
 * builds the child panels in code. setOrderFields and setRouteStops later insert those panels into
 * their containers. Two touch listeners work together: the one on the main container records the
 * down point and sends each event to the draggable handle or to the first visible child, based on
 * swipe direction and the up/down allowance flags. The one on the draggable container passes
 * DragGestureState snapshots to the DragPanelAnimator. hideProgress arms a transitionPending flag,
 * which the next call to setOrderActionEnabled or setEditedOrder consumes.
 */
package app.ui.binding

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.crews.ui.BundleSelectView
import app.crews.ui.CrewTypeSelectView
import app.crews.ui.JaldaToDetailView
import app.dialogs.SheetHeights
import app.map.descriptor.MapDisplayMode
import app.map.descriptor.MapMarkerDescriptor
import app.map.descriptor.PointFocus
import app.order.OrderFacade
import app.ui.base.BaseCustomView
import app.ui.base.SwipeDetector
import map.markers.DepartureMapState
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateContentView
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.animation_utils.DragPanelAnimator
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.PinView
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout
import com.zenrenix.obsavan.view.view.main_menu.MenuComboAddressesView
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectRequirementsListView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import com.zenrenix.obsavan.view.view.select_crew.TransporterInfoView
import menu.RequirementsView
import menu.CommentView
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer.TouchListener
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.OrderMapListener
import injection.ActionPanelView
import injection.BundleDisplayModes
import injection.BundleDisplayModes.DisplayMode
import gesture.DragGestureState
import cancelreason.CancelReasonView
import cancelreason.CancelReasonCallback
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.abs

class BundleSimpleStateView(context: Context) : BaseCustomView(context), BundleSimpleStateContentView
{
// Target alpha used when setEditedOrder fades the top container out.
private var hideAlpha = 0f
// Raw screen coordinates of the last ACTION_DOWN on the main container. They are reset to -1 on up
// or cancel, and isTapNear reads -1 as "no down recorded".
private var downX = 0f
private var downY = 0f
// Set when a vertical move in the current gesture has gone to the content instead of the sheet.
// While it is set, later moves in that gesture are no longer sent to the draggable handle.
private var dragStarted = false
// Records that move events reached the children in this gesture, so the closing up or cancel is
// also sent to them and they see a complete sequence.
private var touchDispatched = false
private var allContainerView: View? = null
private var mapTouchableLayer: MapViewTouchableLayer? = null
private var mapContainer: FrameLayout? = null
private var draggableContainer: FrameLayout? = null
private var topViewContainer: View? = null
private var mainContainer: InterceptableFrameLayout? = null
private var bottomViewContainer: FrameLayout? = null
private var actionPanel: ActionPanelView? = null
private var orderDetailView: BundleDisplayModes? = null
private var bundleSelectView: BundleSelectView? = null
private var map: AbstractAddressMap? = null
private var mapPin: PinView? = null
private var finishButton: Button? = null
// Starts at 0. setRouteStops sets it to the action panel's measured height, then raises it by 15
// dp after layout. It is used as the toolbar height in DragGestureState and as the input to
// expandedHeight.
private var controlsHeight = 0
// Duration in milliseconds of each half of the cross-fade in setupViews.
private var fadeDuration = 150L
// Gates whether ACTION_MOVE on the handle reaches the animator. setOrderActionEnabled and
// setEditedOrder clear it, and every down, up or cancel on the handle sets it again.
private var dragEnabled = true
private var dragAnimator: DragPanelAnimator? = null
// Latest direction reported by swipeDetector. The main container's listener resets it to
// NOT_DETECTED at the end of each gesture.
private var dragDirection: SwipeDetector.SwipeDirection? = null
private var swipeDetector: SwipeDetector? = null
private var moving = false
// Set by setAddressesEnabled. When true, the content handles swipes in that direction itself, and
// canDragUp(false) or canDragDown(false) refuse to resize the sheet.
private var upAllowed = false
private var downAllowed = false
private var gestureEnabled = true

private val animDuration = 150L

private val visibleAlpha = 1F
    // Set by hideProgress and cleared by whichever of setOrderActionEnabled or setEditedOrder runs
    // next, so only one of them performs the post-progress transition.
    private var transitionPending: Boolean = false

    // Inflation and lookups run in the constructor, so every layout-backed field is assigned
    // before any interface method can be called.
    init {
        initView()
    }

    override fun getMainContainer(): InterceptableFrameLayout? {
        return this.mainContainer
    }

    // Waits for the first global layout so the root has its real height, then unregisters itself
    // so it runs only once. The container gets the full height and the detail panel gets the
    // height minus the action panel, e.g. a 1920 px root with a 240 px panel gives 1680 px.
    private fun setupLayoutListener() {
        val view = findViewById<View>(R.id.favorite_root_view)
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val screenHeight = view.height
                ViewAnimations.setHeight(allContainerView, screenHeight)
                if (orderDetailView != null) {
                    orderDetailView?.setScreenHeight(screenHeight - ViewAnimations.measureHeight(actionPanel))
                }
            }
        })
    }

    // Gestures on both containers are ignored while the detail panel's bundle select or cancel
    // reason subview is attached, so those views keep their own touches. Both getters return null
    // when the detail panel is detached, which counts as not attached.
    private fun canHandleGesture(): Boolean {
        return gestureEnabled && !(getBundleSelectView()?.isAttachedToWindow == true
                || getCancelReasonsView()?.isAttachedToWindow == true)
    }

    // Sends the event to the first visible child only, in child order, and stops there. Invisible
    // or gone children never receive it, and later visible children are skipped.
    private fun dispatchToChildren(event: MotionEvent?) {
        val itemsCount = mainContainer!!.childCount
        if(event == null || mainContainer == null || itemsCount <= 0) return
        for (i in 0 until itemsCount) {
            val child: View = mainContainer!!.getChildAt(i)
            if (child != null && child.visibility == View.VISIBLE) {
                child.dispatchTouchEvent(event)
                break
            }
        }
    }

    // The draggable container's own touch listener, installed by setFormState, turns these
    // forwarded events into animator input.
    private fun dispatchToDraggable(event: MotionEvent?) {
        if (event != null && draggableContainer != null) draggableContainer!!.dispatchTouchEvent(event)
    }

    /**
     * Инициализация всех вьюшек
     */
    private fun initView() {
        // The layout is attached with this view as its parent, so findViews can look up its ids
        // directly on this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bundle_simple_state_main_view, this, true)
        findViews()
        setStaticContent()
        // The detector only stores the direction. Both touch listeners feed it each event after
        // their own routing, so the direction a move is judged by comes from earlier events.
        createSwipeDetector()
        setupLayoutListener()
    }

    private fun createSwipeDetector() {
        swipeDetector = object : SwipeDetector(context) {
            override fun onSwipe(direction: SwipeDetector.SwipeDirection) {
                dragDirection = direction
            }
        }
    }

    // ActionPanelView, BundleDisplayModes and BundleSelectView are built in code here, not found
    // in the layout. The first two are inserted into containers later by setRouteStops and
    // setOrderFields.
    private fun findViews() {
        allContainerView = findViewById(R.id.containers_container)
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        draggableContainer = findViewById(R.id.draggable_container)
        mainContainer = findViewById(R.id.main_view_container)
        topViewContainer = findViewById(R.id.top_view_container)
        bottomViewContainer = findViewById(R.id.bottom_view_container)
        mapPin = findViewById(R.id.map_position_pin)
        dragAnimator = DragPanelAnimator(context)
        actionPanel = ActionPanelView(context)
        orderDetailView = BundleDisplayModes(context)
        bundleSelectView = BundleSelectView(context)
        finishButton = findViewById(R.id.sp_state_geocoding_finish)
    }

    // The sheet may shrink only while the main container is taller than a floor. The floor is the
    // detail panel's item height when OrderFacade has a selected crew, otherwise its info-text
    // height, and 0 without a panel. With false, downAllowed true blocks it. Example: height 600,
    // item height 200, direction DOWN, downAllowed false gives true.
    private fun canDragDown(isSelectedCrewNeeded: Boolean): Boolean {
        val selectedCrew: CrewInfo? = OrderFacade.getInstance().getSelectedCrew()
        val heightDrag = (if (selectedCrew != null) orderDetailView?.getItemHeight() else orderDetailView?.getInfoTextHeight()) ?: 0
        val lp = mainContainer!!.getLayoutParams()
        return (isSelectedCrewNeeded || (!downAllowed)) && dragDirection === SwipeDetector.SwipeDirection.DOWN && lp.height > heightDrag
    }

    // Treats an up as a tap when it lands within 30 px of the down point on both axes. Down at
    // (100,100) with up at (120,125) gives true; up at (135,100) gives false. The -1 sentinel
    // always gives false.
    private fun isTapNear(y: Float, x: Float): Boolean {
        if (downX == -1f || downY == -1f) return false
        val dX = abs(downX - x)
        val dY = abs(downY - y)
        return dX < 30 && dY < 30
    }

    // True for any detected direction. isDragging then separates vertical swipes, which may move
    // the sheet, from the rest, which always go to the content.
    private fun hasDragDirection(): Boolean {
        return dragDirection != null && dragDirection != SwipeDetector.SwipeDirection.NOT_DETECTED
    }

    // Null whenever the detail panel is not attached. Most getters below follow the same rule.
    override fun getDetailView(): View? {
        if (orderDetailView != null) {
            return if (orderDetailView!!.isAttachedToWindow()) orderDetailView!!.getDetailView() else null
        }
        return null
    }

    private fun isDetailShown(): Boolean {
        if (orderDetailView != null) {
            return if (orderDetailView!!.isAttachedToWindow()) orderDetailView!!.isDetailShown() else false
        }
        return false
    }

    // Mirror of canDragDown: the sheet may grow only while the main container is shorter than
    // expandedHeight and the swipe is UP. Passing false also requires upAllowed to be false.
    private fun canDragUp(isSelectedCrewNeeded: Boolean): Boolean {
        val lp = mainContainer!!.getLayoutParams()
        return (isSelectedCrewNeeded || (!upAllowed)) && dragDirection === SwipeDetector.SwipeDirection.UP && lp.height < expandedHeight
    }

    private fun isDragging(): Boolean {
        return this.dragDirection != null && (this.dragDirection == SwipeDetector.SwipeDirection.DOWN || this.dragDirection == SwipeDetector.SwipeDirection.UP)
    }

    // Recomputed on every read, so it follows controlsHeight after setRouteStops' posted
    // adjustment.
    private val expandedHeight: Int
        get() = SheetHeights.computeSheetHeight(controlsHeight, context)

    // The pin starts hidden: it becomes GONE once its hide callback fires, and later showContent
    // calls bring it back. The finish button starts hidden with a fixed label.
    private fun setStaticContent() {
        mapPin?.apply {
            setDisplayType(PinView.PinDisplayType.UPDATE_ORDER)
            setPoint(0)
            hideContent(false, PinView.PinViewCallback {
                setVisibility(View.GONE)
            })
        }
        if (finishButton != null) {
            finishButton!!.visibility = View.GONE
            finishButton!!.text = context.resources.getText(R.string.fragment_referral_code_checked_button)
        }
    }

    // Called by hideProgress before the detail panel is prepared for the next mode.
    private fun applyWhiteBackground() {
        if (mainContainer != null) mainContainer!!.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        if (orderDetailView != null) orderDetailView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
    }

    override fun setPriceInfo(info: MapMarkerDescriptor?) {

    }

    // Has no effect until setRouteStops has inserted the action panel and it is attached. Most
    // action panel setters follow the same pattern.
    override fun showConfirmDialog(isEnabled: Boolean, message: String?, listener: Function0<Unit>) {
        if ( actionPanel?.isAttachedToWindow == true)
            actionPanel?.showConfirmDialog(isEnabled, message, listener)
    }

    // Like the other validity and state queries, this returns false when the detail panel is
    // missing or detached, so a detached panel reads the same as an invalid field.
    override fun isPhoneValid(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isPhoneValid
    }

    override fun isAddressValid(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isAddressValid
    }

    override fun setNotificationsEnabled(isEnabled: Boolean) {
        actionPanel?.setNotificationsEnabled(isEnabled)
    }

    // Each down, move and up builds a fresh DragGestureState from the order orderGetter returns at
    // that moment, so the animator sees current heights and order state. The listener returns true
    // for every event, including ones rejected by canHandleGesture, so the handle always consumes
    // its touches.
    override fun setFormState(listener: CancelReasonCallback, orderGetter: Function0<JaldaToOrder2?>) {
        draggableContainer!!.setOnTouchListener { _: View, event: MotionEvent? ->
            if(!canHandleGesture() ||
                       event == null) return@setOnTouchListener true
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    dragEnabled = true
                    // Turning dragging back on at each down means a gesture started after
                    // setOrderActionEnabled or setEditedOrder can drag the sheet again.
                    val gestureState = buildBundleLayout(event, orderGetter.invoke())
                    dragAnimator?.onTouchEvent(gestureState, listener)
                }
                MotionEvent.ACTION_MOVE -> {
                    // The moving flag makes the keyboard hide only on the first move of each
                    // gesture. ACTION_UP and ACTION_CANCEL clear the flag.
                    if (!moving){
                        moving = true
                        orderDetailView?.let { hideKeyboard(it) }
                    }
                    if (dragEnabled) {
                        // Passing true ignores upAllowed and downAllowed, so the handle always
                        // resizes the sheet, limited only by the height bounds.
                        if (canDragUp(true) || canDragDown(true)) {
                            val gestureState = buildBundleLayout(event, orderGetter.invoke())
                            dragAnimator?.onTouchEvent(gestureState, listener)
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragEnabled = true
                    moving = false
                    // The animator is pointed at the main container before the final event, so it
                    // settles that container's height when the finger lifts.
                    dragAnimator?.selectTargetView(mainContainer)
                    dragAnimator?.onTouchEvent(buildBundleLayout(event, orderGetter.invoke()), listener)
                }
            }

            // The detector is updated after routing, so the canDragUp and canDragDown checks above
            // used the direction from earlier events.
            swipeDetector?.onTouchEvent(event)
            true
        }
    }

    // This no-argument override only re-enables the finish button. The touch listener and
    // hideAllBundles call the one-argument hideKeyboard overload instead.
    override fun hideKeyboard() {
        if (finishButton != null) finishButton!!.isEnabled = true
    }

    override fun setButtonsVisible(menuBackVisible: Boolean, menuVisible: Boolean) {
        if ( actionPanel?.isAttachedToWindow == true)
            actionPanel?.setButtonsVisible(menuBackVisible, menuVisible)
    }
    // Loads the pin with the current edited order, which comes from the map or the detail panel
    // depending on isAddressValid, and then reveals it.
    override fun clearFields() {
        val order = getEditedOrder()
        mapPin?.apply {
            resetRequest()
            setCreatedSpecialOrder(order)
            showContent (PinView.PinViewCallback {
                showAlert()
            })
        }
    }

    // Captures the containers and order facts the animator needs. A null order gives no crew, not
    // shown and JaldaToStatus.NONE. The event may be null, as in setEditedOrder, which only reads
    // anchorView. The four false flags are passed unchanged.
    fun buildBundleLayout(event: MotionEvent?, order: JaldaToOrder2?): DragGestureState {
        val root = getRootView() as ViewGroup
        val mainContainer = this.mainContainer
        val bottomViewContainer = this.bottomViewContainer
        val draggableContainer = this.draggableContainer
        val topViewContainer = this.topViewContainer
        val orderDetailView = this.orderDetailView
        val actionPanel = this.actionPanel
        val selectedCrewExists = order?.crewInfo != null
        val isOrderShown = order != null
        val orderState = order?.state ?: JaldaToStatus.NONE
        val toolbarHeight = controlsHeight
        val closeButtonView = getAttachedView()
        return DragGestureState(root, mainContainer, bottomViewContainer, draggableContainer, topViewContainer, orderDetailView, actionPanel, selectedCrewExists, isOrderShown, orderState, event, toolbarHeight, false, false, false, false, closeButtonView)
    }

    // Stops geocoding from the current position, ends the pin's progress, re-enables the finish
    // button and shows the pin if it is hidden.
    override fun showDriverSelect() {
        map?.setCanGeocodeFromCurrentPosition(false)
        mapPin!!.setGeocodeInProgress(false)
        if (finishButton != null) finishButton!!.isEnabled = true
        if (mapPin != null && !mapPin!!.isContentShown()) {
            mapPin?.showContent(PinView.PinViewCallback {
                mapPin?.showAlert()
            })
        }
        // Only when the map holds a created order and the detail panel is attached, the panel
        // receives the copyOf result, with address updates and the GPS block turned on.
        map?.createdSpecialOrder?.let {order ->
            val edited_order = JaldaToOrder2.copyOf(order)
            if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) {
                orderDetailView?.setCanUpdateAddresses(true)
                orderDetailView?.setOrder(edited_order)
                orderDetailView?.showAlert()
                setEnableGpsBlock(true)
            }
        }
    }
    // Interception is turned off before reconfiguring; setAddressesEnabled can turn it back on.
    override fun setOrderFields(order: JaldaToOrder2, mode: DisplayMode, detailEventsListener: JaldaToDetailView.Listener?, crewTypeSelectListener: CrewTypeSelectView.ScrollListener?, transporterEventsListener: TransporterInfoView.Listener?, attributesEventsListener: RequirementsView.RequirementsListener?, commentEventsListener: CommentView.OnCommentDoneListener?, cancelReasonsEventsListener: CancelReasonView.CancelReasonListener?, addressesViewListener: MenuComboAddressesView.ComboAddressesListener, itemHeight: Int) {
        mainContainer?.interceptable = false
        if (orderDetailView != null) {
            orderDetailView!!.setMode(mode)
            orderDetailView!!.setOrder(order)
            orderDetailView!!.setOrderDetailListener(detailEventsListener)
            orderDetailView!!.setCrewTypeSelectListener(crewTypeSelectListener)
            orderDetailView!!.setTransporterInfoListener(transporterEventsListener)
            orderDetailView!!.setAttributesListListener(attributesEventsListener)
            orderDetailView!!.setCommentListener(commentEventsListener)
            orderDetailView!!.setCancelReasonsListener(cancelReasonsEventsListener)
            orderDetailView!!.setAddressesListener(addressesViewListener)
            // The panel is inserted only if it is not already in the container, so repeated calls
            // rebind listeners on the same view. An itemHeight of 0 or less leaves the container
            // height unchanged.
            if (!isViewInGroupById(R.id.main_view_container, orderDetailView)) {
                replaceViewInGroupById(R.id.main_view_container, orderDetailView!!)
            }
            if (itemHeight > 0) ViewAnimations.setHeight(mainContainer, itemHeight)
            orderDetailView!!.showAlert()
        }
    }

    // Disables the finish button until showDriverSelect or the no-argument hideKeyboard enables it
    // again.
    override fun showOrderSaved() {
        if (finishButton != null) finishButton!!.isEnabled = false
    }

    override fun setSubmitEnabled(isEnabled: Boolean, clickHandler: Function0<Unit>) {
        if (topViewContainer != null) {
            topViewContainer!!.visibility = if (isEnabled) View.VISIBLE else View.GONE
            // The click handler is replaced on every call, even when the container is being
            // hidden.
            topViewContainer!!.setOnClickListener { v: View? -> clickHandler.invoke() }
        }
    }

    // Refreshes each panel that is currently attached, plus the map.
    override fun showAlert() {
        if (actionPanel != null && actionPanel!!.isAttachedToWindow) actionPanel!!.showAlert()
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.showAlert()
        if (bundleSelectView != null && bundleSelectView!!.isAttachedToWindow) bundleSelectView!!.showAlert()
        if (map != null && map!!.isAttachedToWindow) map!!.showAlert()
    }

    // Puts the map into order-edit mode with the departure point selected by moving the map, then
    // centers on the position. Does nothing before setMapLayer has created a map.
    override fun setSelectedPosition(geoPosition: MapGeoPosition?, order: JaldaToOrder2?) {
        if (map != null) {
            map?.setCanGeocodeFromCurrentPosition(true)
            map?.setCreatedSpecialOrder(order)
            map?.setMarkersDisplayingType(MapDisplayMode.ORDER_EDIT)
            map?.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE)
            map?.showAlert()
            map?.centerOnPosition(geoPosition, true)
        }
    }

    override fun setInteractionEnabled(isEnabled: Boolean) {
        // Loading is shown exactly when interaction is disabled.
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.setLoading(!isEnabled)
    }

    // Sends external touches to the map container only while the address is valid or details are
    // shown. On down, it marks the map as user-driven, allows geocoding from the map position and,
    // if the pin is showing, starts pin progress. The pin shows crew progress only after its hide
    // animation finishes.
    override fun handleTouchEvent(event: MotionEvent?) {
        if (isAddressValid() || isDetailShown()) {
            if (mapContainer != null) mapContainer!!.dispatchTouchEvent(event)
            if (event != null && map != null) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    map?.setUserInteracted(true)
                    map?.setCanGeocodeFromMapPosition(true)
                    if (mapPin != null && mapPin!!.isContentShown()) {
                        mapPin!!.setGeocodeInProgress(true)
                        mapPin!!.hideContent(true, PinView.PinViewCallback {
                            mapPin?.showCrewsProgress()
                            mapPin?.showAlert()
                        })
                    }
                }
            }
        }
    }

    // A visible button with a null clickListener still shows but does nothing when tapped. Hiding
    // the button also removes its listener.
    override fun setGeoFinishButtonState(visible: Boolean, clickListener: Function0<Unit>?) {
        if (finishButton != null) if (visible) {
            finishButton!!.visibility = View.VISIBLE
            finishButton!!.setOnClickListener(View.OnClickListener { v: View? -> clickListener?.invoke() })
        } else {
            finishButton!!.visibility = View.GONE
            finishButton!!.setOnClickListener(null)
        }
    }

    override fun isCrewSelected(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isCrewSelected
    }

    override fun showPosition(position: MapGeoPosition?) {
    }

    override fun showPriceInput() {
        if (mapPin != null && !mapPin!!.isContentShown()) mapPin!!.showContent(PinView.PinViewCallback {
            mapPin?.showAlert()
        })
    }

    // Only marks the map dirty; no view is hidden here.
    override fun hideAddressesView() {
        if (map != null) {
            map!!.markDirty()
        }
    }

    // Configures the action panel and inserts it into the bottom container once, then measures it.
    override fun setRouteStops(order: JaldaToOrder2?, types: List<MapGeoPosition>?, nodeActionListener: ActionPanelView.ActionPanelListener?) {
        if (actionPanel != null) {
            actionPanel!!.setOrder(order)
            actionPanel!!.setTypes(types)
            actionPanel!!.setListener(nodeActionListener)
            if (!isViewInGroupById(R.id.bottom_view_container, actionPanel)) {
                replaceViewInGroupById(R.id.bottom_view_container, actionPanel!!)
            }
            actionPanel!!.showAlert()
        }
        // controlsHeight takes the raw measurement at once. After the next layout, the posted
        // block resizes the bottom container to that value plus 15 dp and stores the same sum.
        // Example: 200 px at 3x density gives 245 px. Using the captured value adds the 15 dp once
        // per call.
        controlsHeight = ViewAnimations.measureHeight(actionPanel)
        val measuredHeight = controlsHeight
        if (bottomViewContainer != null) bottomViewContainer!!.post(Runnable {
            if (bottomViewContainer != null) {
                ViewAnimations.setHeight(bottomViewContainer!!, measuredHeight + ScreenUtils.dpToPx(15))
                controlsHeight = measuredHeight + ScreenUtils.dpToPx(15)
            }
        })
    }

    override fun isDriverSelected(): Boolean {
        return if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.isDriverSelected else false
    }

    // Hides the keyboard for this whole view tree.
    override fun hideAllBundles() {
        hideKeyboard(this)
    }
    // The main container intercepts touches only when the content handles at least one vertical
    // direction. The same flags make canDragUp(false) and canDragDown(false) refuse that
    // direction.
    override fun setAddressesEnabled(canDragUp: Boolean, canDragDown: Boolean) {
        upAllowed = canDragUp
        downAllowed = canDragDown
        mainContainer?.interceptable = (canDragUp || canDragDown)
    }

    override fun showOrderDetails(order: JaldaToOrder2, mode: DisplayMode?) {
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.showOrderDetails(order, mode)
    }

    override fun isEditable(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isEditable
    }

    // Consumes the flag set by hideProgress. It expands the main container to expandedHeight and,
    // when enabled with the animator docked at BOTTOM, switches the detail panel to ORDER_DETAIL.
    // It then fades the attached view and the top container in.
    override fun setOrderActionEnabled(isEnabled: Boolean) {
        if (transitionPending) {
            transitionPending = false
            if (orderDetailView != null) {
                ViewAnimations.setHeight(mainContainer, expandedHeight)
                if (isEnabled){
                    if (dragAnimator?.dockPosition == DragPanelAnimator.DockPosition.BOTTOM) {
                        orderDetailView?.setMode(DisplayMode.ORDER_DETAIL)
                        orderDetailView?.showAlert()
                    }
                }
            }
            getAttachedView()?.apply {
                animate()?.alpha(visibleAlpha)
                    ?.setDuration(animDuration)
                    ?.start()
            }
            topViewContainer?.apply {
                animate()?.alpha(visibleAlpha)
                    ?.setDuration(animDuration)
                    ?.start()
            }
        }
        // Cleared on every call, pending or not. Sheet dragging stays off until the next down or
        // up on the handle.
        dragEnabled = false
    }

    // Made visible at alpha 0 so that setOrderActionEnabled can fade it in later.
    override fun showCrewList() {
        if (topViewContainer != null) {
            topViewContainer!!.alpha = 0.0f
            topViewContainer!!.visibility = View.VISIBLE
        }
    }

    // The map field is assigned even if creation returns null. Only a non-null map is added and
    // wired to the touch layer, which starts with user interaction disabled.
    override fun setMapLayer(mapListener: OrderMapListener, touchListener: MapViewTouchableLayer.MapTouchListener, longPressable: Boolean) {
        val mapView = DepartureMapState().createMapView(context, mapListener)
        map = mapView
        if (mapView != null) {
            mapContainer?.addView(mapView)
            mapTouchableLayer?.setListener(touchListener)
            mapTouchableLayer?.setMapUserInteractionEnabled(false)
            mapTouchableLayer?.setLongPressable(longPressable)
            map!!.setShouldUseCoordinatesCorrection(true)
        }
    }

    override fun setDistanceLabels(draraRex: ArrayList<*>, status: Int) {
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.setDistanceLabels(draraRex, status)
    }

    // Cross-fades two views that share the container with id groupId. If any argument is null,
    // nothing happens and endHandler is never called. The old view fades out and is removed if
    // still present. Its alpha is restored to 1 for reuse. The new view is inserted if absent and
    // faded in from 0, and endHandler runs after the fade-in.
    override fun setupViews(prevView: View?, nextView: View?, groupId: Int?, endHandler: Function0<Unit>) {
        if (prevView != null && nextView != null && groupId != null) prevView.animate().alpha(0.0f)
            .setDuration(fadeDuration)
            .withEndAction {
                if (prevView is MenuSelectRequirementsListView) prevView.setActive(false)
                if (isViewInGroupById(groupId, prevView)) clearGroupById(groupId)
                if (nextView is MenuSelectRequirementsListView) nextView.setActive(true)
                prevView.alpha = 1.0f
                if (!isViewInGroupById(groupId, nextView)) replaceViewInGroupById(groupId, nextView)
                nextView.alpha = 0.0f
                nextView.visibility = View.VISIBLE
                nextView.animate().alpha(VISIBLE_ALPHA).setInterpolator(AccelerateInterpolator()).setDuration(fadeDuration)
                    .withEndAction { endHandler.invoke() }.start()
            }.start()
    }

    override fun getAddressesView(): View? {
        return if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) {
            orderDetailView!!.addressesView
        } else {
            null
        }
    }

    override fun getAllContainerView(): View? {
        return allContainerView
    }

    override fun getAttachedView(): View? {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.attachedView else null
    }

    override fun getAttributeView(): View? {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.attributeView else null
    }

    override fun getBundleSelectView(): View? {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.bundleSelectView else null
    }

    // Used by canHandleGesture together with getBundleSelectView. Both read subviews of the detail
    // panel, not the bundleSelectView field.
    fun getCancelReasonsView(): View? {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.cancelReasonsView else null
    }

    override fun getCommentView(): View? {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.commentView else null
    }

    // 0 before setRouteStops, then the raw measurement, then the raw measurement plus 15 dp once
    // the posted block runs.
    override fun getControlsHeight(): Int {
        return controlsHeight
    }


    // NONE both when the panel is detached and when it reports no mode.
    override fun getDisplayMode(): DisplayMode {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.getMode() ?: DisplayMode.NONE else DisplayMode.NONE
    }

    // When the address is valid, the order comes from the map's created order; otherwise it comes
    // from the detail panel's edited order.
    override fun getEditedOrder(): JaldaToOrder2? {
        return if (isAddressValid()) map?.getCreatedSpecialOrder() else orderDetailView?.editedOrder;
    }

    override fun getMap(): AbstractAddressMap? {
        return this.map
    }

    override fun getSelectCrewTypeView(): View? {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.crewTypeSelectView else null
    }

    override fun getTopView(): View? {
        return this.topViewContainer
    }

    override fun getTransporterView(): View? {
        return if (this.orderDetailView != null && this.orderDetailView!!.isAttachedToWindow) this.orderDetailView!!.transporterView else null
    }

    // Returns false for every event, so the main container never claims the stream itself. When
    // gestures are blocked, events go straight to the first visible child. A down records its
    // position and goes to both the handle and the children, so either side can take over later in
    // the gesture.
    override fun setCustomFieldsState(listener: CancelReasonCallback) {
        mainContainer!!.setOnTouchListener { _: View, event: MotionEvent? ->
            if (!canHandleGesture() || event == null) {
                if (event != null) dispatchToChildren(event)
                return@setOnTouchListener false
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downY = event.rawY
                    downX = event.rawX
                    dispatchToDraggable(event)
                    dispatchToChildren(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // No move is routed until the detector has reported a direction, so the first
                    // moves of a gesture reach nobody.
                    if (hasDragDirection()) {
                        if (isDragging()) {
                            val direction = dragDirection
                            // A vertical swipe the sheet can take goes to the handle. A vertical
                            // swipe the content is allowed to take goes to the children and sets
                            // dragStarted, after which the handle gets no more moves in this
                            // gesture. Other swipe directions always go to the children.
                            if (canDragUp(false) || canDragDown(false)) {
                                if (!dragStarted) dispatchToDraggable(event)
                            } else if ((direction === SwipeDetector.SwipeDirection.UP && upAllowed)
                                    || (direction === SwipeDetector.SwipeDirection.DOWN && downAllowed)) {
                                dragStarted = true
                                dispatchToChildren(event)
                                touchDispatched = true
                            }
                        } else {
                            dispatchToChildren(event)
                            touchDispatched = true
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dispatchToDraggable(event)
                    // The handle always gets the up. Children get it if they received moves, or if
                    // the finger stayed within 30 px, so a plain tap on content completes as a
                    // click.
                    if (touchDispatched || isTapNear(event.rawY, event.rawX)) {
                        dispatchToChildren(event)
                    }
                    // Resetting here means each gesture starts with no direction, no recorded down
                    // point and no routing decision.
                    this.dragDirection = SwipeDetector.SwipeDirection.NOT_DETECTED
                    touchDispatched = false
                    downY = -1f
                    downX = -1f
                    dragStarted = false
                }
            }
            // Fed after routing, so the next move is judged by the direction these events produce.
            swipeDetector!!.onTouchEvent(event)
            false
        }
    }

    override fun setEditMode(isEditMode: Boolean) {
        if (actionPanel != null && actionPanel!!.isAttachedToWindow) actionPanel!!.setEditMode(isEditMode)
    }

    // Arms the post-progress transition and prepares the detail panel. The animator docks at TOP
    // when the main container is taller than 75% of the screen, otherwise at BOTTOM. On a 1920 px
    // screen the threshold is 1440 px.
    override fun hideProgress() {
        transitionPending = true
        applyWhiteBackground()
        dragAnimator?.selectTargetView(mainContainer)
        orderDetailView?.prepareOrderDetail()
        if (mainContainer!!.height > (ScreenUtils.getScreenHeight() * 0.75).toInt()) {
            dragAnimator?.setDockPosition(DragPanelAnimator.DockPosition.TOP)
        } else {
            dragAnimator?.setDockPosition(DragPanelAnimator.DockPosition.BOTTOM)
        }
    }

    // Consumes the flag set by hideProgress. It switches the panel to ORDER_STATE, fades in the
    // anchor view, blocks upward content swipes, fades out and hides the top container, and hides
    // the action panel buttons. It also shows the handle at corner-radius height if it is gone,
    // and grows the main container to at least the text-content dimension.
    override fun setEditedOrder(order: JaldaToOrder2?) {
        if (orderDetailView != null && transitionPending) {
            transitionPending = false
            orderDetailView!!.setMode(DisplayMode.ORDER_STATE)
            orderDetailView!!.showAlert()
            // The snapshot is built only to read its anchorView, so no event is needed.
            buildBundleLayout(null, order)
                .anchorView
                ?.animate()
                ?.alpha(visibleAlpha)?.setDuration(animDuration)?.start()
            upAllowed = false
            if (topViewContainer != null) {
                topViewContainer!!.animate()?.alpha(hideAlpha)?.setDuration(animDuration)?.withEndAction {
                    if (topViewContainer != null) topViewContainer!!.visibility = View.GONE
                }?.start()
            }
            if (actionPanel != null) actionPanel!!.setButtonsVisible(false, false)
            if (draggableContainer != null && draggableContainer!!.visibility == View.GONE) {
                val containerHeight = (getResources().getDimension(R.dimen.main_screen_default_corner_radius)).toInt()
                ViewAnimations.setHeight(draggableContainer!!, containerHeight)
                draggableContainer!!.alpha = visibleAlpha
                draggableContainer!!.visibility = View.VISIBLE
            }
            val newHeight = context.resources.getDimension(R.dimen.sp_transport_simple_text_content_size).toInt()
            if (mainContainer != null && mainContainer!!.height < newHeight) ViewAnimations.setHeight(mainContainer!!, newHeight)
        }
        // The map refresh and the end of dragging happen on every call, whether or not a
        // transition was pending.
        if (map != null) map!!.showAlert()
        dragEnabled = false
    }

    override fun showProgress() {
        orderDetailView?.showProgress()
        actionPanel?.showProgress()
    }

    override fun setCustomFields(customFields: HashMap<String, String>?) {
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.setCustomFields(customFields)
    }

    override fun showCity(city: CityInfo?) {}
    override fun isCommentValid(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isCommentValid
    }

    override fun isFormValid(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isFormValid
    }

    override fun clearMap() {
        if (map != null) {
            map?.showAlert()
        }
    }

    override fun setActionButtonClickHandler(function: Function0<Unit>) {
        if (actionPanel != null && actionPanel!!.isAttachedToWindow) actionPanel!!.setActionButtonClickHandler(function)
    }

    fun setActionButtonText(textId: Int) {
        if (actionPanel != null && actionPanel!!.isAttachedToWindow) actionPanel!!.setActionButtonText(textId)
    }

    override fun setCreatedOrder(order: JaldaToOrder2?) {
        orderDetailView?.setOrder(order)
        orderDetailView?.showAlert()
        actionPanel?.setOrder(order)
        actionPanel?.showAlert()
    }

    // The map and the pin each receive their own copyOf result, not one shared instance.
    override fun setCreatedSpecialOrder(order: JaldaToOrder2?) {
        map?.setCreatedSpecialOrder(JaldaToOrder2.copyOf(order))
        map?.showAlert()
        mapPin?.setCreatedSpecialOrder(JaldaToOrder2.copyOf(order))
        mapPin?.showAlert()
    }

    override fun setCrewSelectHandlers(crewSelectHandler: Function2<Int, CrewInfo, Unit>) {
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.setCrewSelectHandlers(crewSelectHandler)
    }

    override fun setDisplayMode(mode: DisplayMode) {
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.setMode(mode)
    }

    override fun setEnableGpsBlock(isEnabled: Boolean) {
        if (orderDetailView != null && orderDetailView!!.isAttachedToWindow) orderDetailView!!.setEnableGpsBlock(isEnabled)
    }

    override fun setMapMarkersDisplayingType(type: MapDisplayMode) {
        if (map != null) {
            map?.setMarkersDisplayingType(type)
            map?.showAlert()
        }
    }

    override fun setMapUserInteractionEnabled(isEnabled: Boolean) {
        mapTouchableLayer?.setMapUserInteractionEnabled(isEnabled)
        mapTouchableLayer?.setLongPressable(isEnabled)
    }

    override fun setPinState(isEnabled: Boolean) {
        // Animates the pin's visibility with no completion callback.
        ScreenSwitchAnimations.setVisibilityAnimated(mapPin, isEnabled, null)
    }

    override fun setUserInteracted(isInteracted: Boolean) {
        map?.setUserInteracted(isInteracted)
    }

    override fun hideBundleSelect() {
        map?.hideBundleSelect()
    }

    // Map bottom padding is the corner-radius dimension plus the heights of the main and bottom
    // containers, e.g. 24 + 600 + 245 = 869 px. This keeps map content clear of the sheet.
    // Containers not yet laid out contribute 0.
    override fun showBundleSelect() {
        val resources = resources
        val height = (resources.getDimension(R.dimen.main_screen_default_corner_radius)).toInt()
        val mainControlsHeight = if (mainContainer != null) mainContainer!!.height else 0
        val selectedControls = if (bottomViewContainer != null) bottomViewContainer!!.height else 0
        if (map != null) {
            map?.setBottomPadding(height + mainControlsHeight + selectedControls)
            map?.showAlert()
        }
    }

    override fun isRouteEmpty(): Boolean {
        return orderDetailView != null && orderDetailView!!.isAttachedToWindow && orderDetailView!!.isRouteEmpty
    }

    override fun showTransporterView() {
        if (map != null) {
            map?.subscribeAddressSearch()
        }
    }

    override fun isBundleMode(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isBundleMode
    }

    override fun isPinVisible(): Boolean {
        return (orderDetailView != null && orderDetailView!!.isAttachedToWindow) && orderDetailView!!.isPinVisible
    }

    // Delegated to the detail panel even when it is detached, unlike most delegating methods here.
    override fun resetMap() {
        orderDetailView?.resetMap()
    }

    companion object {
        /**
         * Target alpha for the fade-in in setupViews; other fades use the instance field
         * visibleAlpha, which has the same value.
         */
        private const val VISIBLE_ALPHA = 1.0f
    }
}
