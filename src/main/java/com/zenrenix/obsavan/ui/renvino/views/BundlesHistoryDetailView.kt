/*
 * Shows a bundle's history as a map with a draggable panel over it, stacked as top (crew info),
 * middle (bundle info or attribute list) and bottom (order actions) containers. Panel touches feed
 * a swipe detector and a PanelDragAnimator, and currentAnimationState decides whether touches move
 * the panel, whether map touches pass through and what a background tap does. Mode changes are
 * built by BundlesStatusAnimator and run through AnimationQueueManager, whose completion callbacks
 * swap the container children and set the final mode. The child views exist from construction, but
 * the map is created and the bundle fields are copied into bundleInfoView only in
 * onAttachedToWindow, so currentBundle, workType, workTypes and orderBundles must be set before
 * the view is attached.
 */
package com.zenrenix.obsavan.ui.renvino.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import app.animation.AnimationQueueManager
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween
import app.bundles.views.BundlesHistoryAttrsView
import app.ui.base.BaseCustomView
import app.ui.base.SwipeDetector
import app.ui.state.GestureLayoutHolder
import app.ui.state.ScreenStateFactory
import bundlestatus.BundlesStatusAnimator
import cancelreason.CancelReasonCallback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import app.dialogs.StateTextResolver
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType
import com.zenrenix.obsavan.utils.animation_utils.PanelDragAnimator
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import map.markers.BundlesHistoryMapState
import java.util.concurrent.ConcurrentHashMap

class BundlesHistoryDetailView(context: Context) : BaseCustomView(context),
    MapViewTouchableLayer.TouchListener,
    JaldaToBottomView2.OrderActionListener,
    BundleInfoView.BundleInfoListener,
    BundleCrewInfoView.OrderSelectionListener,
    CancelReasonCallback {

    /**
     * STATE shows the panel with crew and bundle info, ATTRS shows the attribute list, and NONE
     * leaves the panel collapsed; only in NONE are map touches forwarded to the map.
     */
    @Keep
    enum class DisplayMode {
        STATE, ATTRS, NONE
    }

    /**
     * Created anew on every attach by attachMapView and cleared by releaseMap, so every map call
     * here is null-safe.
     */
    private var addressMap: AbstractAddressMap? = null
    lateinit var rootView: ConstraintLayout
    lateinit var mapContainer: FrameLayout
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var backgroundView: View
    lateinit var draggableContainer: FrameLayout
    lateinit var topContainer: InterceptableFrameLayout
    lateinit var middleContainer: InterceptableFrameLayout
    lateinit var bottomContainer: FrameLayout

    /**
     * Created in code by findViews rather than inflated, then moved into the layout containers
     * through replaceViewInGroupById.
     */
    private lateinit var crewInfoView: BundleCrewInfoView
    private lateinit var bundleInfoView: BundleInfoView
    private lateinit var attributesListView: BundlesHistoryAttrsView
    private lateinit var bottomView: JaldaToBottomView2

    private var swipeDetector: SwipeDetector? = null
    /**
     * Written only by the swipe detector's onSwipe; while it is null or NOT_DETECTED the detector
     * keeps receiving events, and the inner containers reset it to NOT_DETECTED on up or cancel.
     */
    private var swipeDirection: SwipeDetector.SwipeDirection? = null

    private var panelAnimator: PanelDragAnimator? = null
    private var statusAnimator: BundlesStatusAnimator? = null
    private var queueManager: AnimationQueueManager? = null

    /**
     * Set by DOWN or UP on the draggable container and cleared by onSubmit and onReasonsUpdated;
     * MOVE events reach the panel animator only while it is true.
     */
    private var isDragging = false
    /**
     * Measured once on the first layout pass; both must be non-zero before setMapPadding changes
     * the map.
     */
    private var bottomViewHeight = 0
    private var crewInfoHeight = 0

    var backClickHandler: (() -> Unit)? = null
    var orderSelectListener: ((Long) -> Unit)? = null
    var currentBundle: OrderBundle? = null
    var workType: WorkType? = null
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null
    var workTypes: List<WorkType>? = null
    /**
     * Set by onDismiss3 and consumed by whichever of onSubmit or onReasonsUpdated runs next; the
     * other then only clears isDragging.
     */
    private var isTransitionPending = false
    var currentAnimationState = DisplayMode.NONE

    var orders: List<JaldaToOrder>? = null
        set(value) {
            field = value
            // Runs on every assignment, including null, so the crew view never keeps stale orders;
            // crewInfoView already exists because init runs findViews.
            crewInfoView.setOrders(field)
            // The indicator shows only with two or more orders: a list of 2 shows it, while 1,
            // empty or null hide it.
            crewInfoView.setIndicatorVisible((field?.size ?: 0) > 1)
            if (!field.isNullOrEmpty()) {
                crewInfoView.setStatusText(StateTextResolver.getOrderStateText(field?.get(0), context))
            } else {
                crewInfoView.setStatusText(null)
            }
        }


    init {
        initialize()
    }

    /**
     * findViews must run first because every later step reads the lateinit views, and
     * setupLayoutListener creates the animators that the touch listeners use with !!.
     */
    private fun initialize() {
        LayoutInflater.from(context).inflate(R.layout.layout_renvino_detail_view, this, true)

        findViews()
        initListeners()
        setupMeasureListeners()

        setupSwipeDetector()
        setupLayoutListener()

        setupTouchListener()
        setupTouchListener(topContainer)
        setupTouchListener(middleContainer)
    }

    private fun findViews() {
        rootView = findViewById(R.id.root_view)
        mapContainer = findViewById(R.id.map_container)
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        backgroundView = findViewById(R.id.transparent_black_background)
        draggableContainer = findViewById(R.id.draggable_container)
        topContainer = findViewById(R.id.top_container)
        middleContainer = findViewById(R.id.middle_container)
        bottomContainer = findViewById(R.id.bottom_container)

        crewInfoView = BundleCrewInfoView(context)
        crewInfoView.setListener(this)
        bundleInfoView = BundleInfoView(context)
        attributesListView = BundlesHistoryAttrsView(context)
        bottomView = JaldaToBottomView2(context)
    }

    private fun initListeners() {
        backgroundView.setOnClickListener {
            if (backgroundView.visibility == VISIBLE) onBackgroundTap()
        }
    }

    private fun attachMapView() {
        addressMap = BundlesHistoryMapState().createMapView(context, null)

        // The index check keeps the same map instance from being added twice; the !! below is
        // covered by the null check in this condition.
        if (addressMap != null && mapContainer.indexOfChild(addressMap) == -1) {
            mapContainer.addView(addressMap)

            addressMap?.setShouldUseCoordinatesCorrection(true)
            mapViewTouchableLayer.setListener(this)
            mapViewTouchableLayer.setMapUserInteractionEnabled(true)
            addressMap!!.setMapVisible(true)
        }
    }

    private fun initViews() {
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
        bottomView.setListener(this)

        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)

        bundleInfoView.listener = this
    }

    /**
     * The detector only records the direction; the touch listeners read swipeDirection to decide
     * where MOVE events go.
     */
    private fun setupSwipeDetector() {
        swipeDetector = object : SwipeDetector(context) {
            override fun onSwipe(swipeDirection: SwipeDirection) {
                this@BundlesHistoryDetailView.swipeDirection = swipeDirection
            }
        }
    }

    private fun setupLayoutListener() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes computeMaxHeight run only once, on the first
                // layout.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                statusAnimator!!.computeMaxHeight(rootView)
            }
        })

        // Assigned right after registration, before any layout pass can call the listener, so the
        // !! above always finds an animator.
        statusAnimator = BundlesStatusAnimator(rootView, context)
        queueManager = AnimationQueueManager()
        panelAnimator = PanelDragAnimator(context)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        draggableContainer.setOnTouchListener { _: View?, event ->
            if (event == null || isStateOrNone().not()) {
                return@setOnTouchListener true
            }

            when (event.action) {
                // DOWN and UP both start drag handling, and each event gets a fresh gesture holder
                // carrying the current MotionEvent.
                ACTION_DOWN,
                ACTION_UP -> {
                    isDragging = true
                    panelAnimator!!.handleTouch(createGestureHolderForView(event), this)
                }

                ACTION_MOVE -> if (isDragging) {
                    when (swipeDirection) {
                        SwipeDetector.SwipeDirection.UP -> panelAnimator!!.handleTouch(createGestureHolderForView(event), this)
                        // Downward drags are passed on only while the middle container is taller
                        // than smallMargin; with smallMargin 48 and a height of 40, downward moves
                        // are dropped.
                        SwipeDetector.SwipeDirection.DOWN -> if (middleContainer.height > panelAnimator!!.smallMargin) {
                            panelAnimator!!.handleTouch(createGestureHolderForView(event), this)
                        }
                        else -> {}
                    }
                }
            }

            // The detector is fed only until a direction is found, so a gesture keeps its first
            // direction until it is reset.
            if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
                swipeDetector!!.onTouchEvent(event)
            }

            true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener(v: ViewGroup) {
        // Returns false so the container itself does not consume events; each event is
        // redispatched by hand to the draggable container, to this container's first child, or to
        // both.
        v.setOnTouchListener { _: View?, event ->
            if (event == null || isStateOrNone().not()) return@setOnTouchListener false

            when (event.action) {
                ACTION_DOWN -> {
                    forwardToDraggable(event)
                    forwardToDraggableContent(v, event)
                }

                ACTION_UP,
                ACTION_CANCEL -> {
                    v.performClick()
                    forwardToDraggable(event)
                    forwardToDraggableContent(v, event)
                    // Resetting here lets the next gesture detect its direction again; the
                    // draggable container's own listener never resets it.
                    swipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED
                }

                ACTION_MOVE -> {
                    // Once a vertical swipe is detected, moves drag the panel; before that they go
                    // to the container's content.
                    if (isSwipe) forwardToDraggable(event)
                    else forwardToDraggableContent(v, event)
                }
            }

            if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
                swipeDetector!!.onTouchEvent(event)
            }

            false
        }
    }

    private fun setDraggableContentVisibility(isVisible: Boolean) {
        // Only the first child is affected, and INVISIBLE keeps its space in the layout, unlike
        // GONE.
        draggableContainer.getChildAt(0)?.let { it.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE }
    }

    private fun isStateOrNone() = currentAnimationState == DisplayMode.STATE || currentAnimationState == DisplayMode.NONE

    private fun forwardToDraggableContent(v: ViewGroup, event: MotionEvent?) {
        event?.let {
            if (v.childCount > 0) {
                v.getChildAt(0)?.dispatchTouchEvent(it)
            }
        }
    }

    private fun forwardToDraggable(event: MotionEvent?) {
        event?.let { draggableContainer.dispatchTouchEvent(it) }
    }

    /**
     * Maps the fixed containers onto the holder's roles; a new holder is built for each event
     * rather than reused.
     */
    private fun createGestureHolderForView(event: MotionEvent?): GestureLayoutHolder {
        val holder: GestureLayoutHolder = ScreenStateFactory.createViewHolder()
        holder.container = rootView
        holder.header = draggableContainer
        holder.body = topContainer
        holder.footer = middleContainer
        holder.bottomContainer = bottomContainer
        holder.anchorView = backgroundView
        holder.touchEvent = event
        return holder
    }

    fun setupMeasureListeners() {
        bottomView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                bottomView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // A measure spec of 0 is UNSPECIFIED, so measuredHeight is the view's natural
                // height whatever its current layout bounds.
                bottomView.measure(0, 0)
                bottomViewHeight = bottomView.measuredHeight
                // Each listener calls setMapPadding, and whichever finishes second applies it,
                // since the first finds the other height still 0.
                setMapPadding()

            }
        })

        crewInfoView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                crewInfoView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                crewInfoView.measure(0, 0)
                crewInfoHeight = crewInfoView.measuredHeight
                setMapPadding()
            }
        })
    }

    fun setMapPadding() {
        // With bottomViewHeight 200 and crewInfoHeight 0, nothing is applied until the crew view
        // has been measured.
        if (bottomViewHeight == 0 || crewInfoHeight == 0) return

        addressMap?.setBottomPadding(bottomViewHeight + crewInfoHeight + ViewAnimations.getDefaultDuration())
    }

    /**
     * The background fades and then becomes GONE, the middle container is emptied when the panel
     * animation ends, and the mode switches to NONE only when the queue completes, so it stays
     * STATE during the animation.
     */
    fun animateToNone() {
        val targetFadeQueue = statusAnimator!!.buildFadeAnimations(false) { backgroundView.visibility = GONE }

        val targetAnimQueue = statusAnimator!!.buildAnimations(BundlesStatusActivity.DisplayMode.NONE, null, ViewPropertyTween.EndListener {
            middleContainer.removeAllViews()
        })

        queueManager!!.enqueue(targetAnimQueue, targetFadeQueue) { currentAnimationState = DisplayMode.NONE }
    }

    override fun onTap(event: MotionEvent) {
    }

    override fun onLongPress(event: MotionEvent) {
    }

    /**
     * Outside NONE the map ignores touches, so the open panel cannot pan the map.
     */
    override fun onMapTouch(event: MotionEvent) {
        if (currentAnimationState == DisplayMode.NONE) mapContainer.dispatchTouchEvent(event)
    }

    private fun ensureBundleInfoAttached() {
        // Places bottomView, not bundleInfoView, into the bottom container, and only when it is
        // missing, so repeated attaches do not replace it.
        if (bottomContainer.indexOfChild(bottomView) == -1) {
            replaceViewInGroupById(R.id.bottom_container, bottomView)
        }
    }

    private fun ensureCrewInfoAttached() {
        if (topContainer.indexOfChild(crewInfoView) == -1) {
            replaceViewInGroupById(R.id.top_container, crewInfoView)
        }
    }

    /**
     * Copies the current field values once; reassigning these fields later does not reach
     * bundleInfoView.
     */
    private fun applyBundleInfo() {
        bundleInfoView.currentBundle = currentBundle
        bundleInfoView.workType = workType
        bundleInfoView.workTypes = workTypes
        bundleInfoView.orderBundles = orderBundles
    }

    fun showCrewInfo() {
        crewInfoView.refreshPager()
        crewInfoView.visibility = View.VISIBLE
    }

    override fun onWorkAttrsClick() {
        // The mode changes before the animation starts, so the panel touch listeners stop acting
        // at once rather than after the queue finishes.
        currentAnimationState = DisplayMode.ATTRS

        val targetFadeQueue = statusAnimator!!.createQueue()

        val targetAnimQueue = statusAnimator!!.buildAnimations(
            BundlesStatusActivity.DisplayMode.ATTRS,
            { ViewAnimations.fitHeightToContent(bottomView) },
            {
                topContainer.removeAllViews()
                bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ATTRS)
                bottomView.showAlert()

                attributesListView.alpha = 1f
            }
        )

        // The attribute list enters the middle container only when both queues complete, and the
        // draggable content is hidden at that point.
        queueManager!!.enqueue(targetAnimQueue, targetFadeQueue) {
            replaceViewInGroupById(R.id.middle_container, attributesListView)
            setDraggableContentVisibility(false)
        }
    }

    override fun onAttrsClosed() {
        // Reverses onWorkAttrsClick: the crew view goes back into the top container, the bottom
        // view returns to HISTORY, and on completion bundleInfoView replaces the attribute list.
        currentAnimationState = DisplayMode.STATE

        val targetFadeQueue = statusAnimator!!.createQueue()

        val targetAnimQueue = statusAnimator!!.buildAnimations(BundlesStatusActivity.DisplayMode.STATE, null, ViewPropertyTween.EndListener {
            replaceViewInGroupById(R.id.top_container, crewInfoView)

            bundleInfoView.alpha = 1f
            crewInfoView.alpha = 1f

            bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
            bottomView.showAlert()
            bundleInfoView.showAlert()
            crewInfoView.showAlert()

            ViewAnimations.wrapContentHeight(topContainer)
        })

        queueManager!!.enqueue(targetAnimQueue, targetFadeQueue) {
            replaceViewInGroupById(R.id.middle_container, bundleInfoView)
            setDraggableContentVisibility(true)
        }
    }

    fun releaseMap() {
        // Unhooks the listener and stops the map before dropping the reference; a later attach
        // creates a fresh map.
        addressMap?.let {
            it.setMarkersVisible(true)
            it.setListener(null)
            it.onStop2()
        }
        addressMap = null
    }

    fun resetMapOverlay() {
        addressMap?.showAlert()
    }

    fun onBackgroundTap() {
        // Taps collapse the panel in STATE, return to STATE in ATTRS, and do nothing in NONE; the
        // click listener also ignores taps unless the background is visible.
        if (currentAnimationState == DisplayMode.STATE) {
            animateToNone()
        } else if (currentAnimationState == DisplayMode.ATTRS) {
            onAttrsClosed()
        }
    }

    override fun onCancelOrder() {
        // Outside STATE, cancel is treated as going back through backClickHandler.
        if (currentAnimationState == DisplayMode.STATE) {
            animateToNone()
        } else {
            backClickHandler?.invoke()
        }
    }

    override fun onDismiss3() {
        // Marks a pending transition and empties the middle container, leaving it visible as the
        // animator's target until onSubmit or onReasonsUpdated decides the outcome.
        isTransitionPending = true
        middleContainer.visibility = View.VISIBLE
        panelAnimator!!.selectTargetView(middleContainer)
        middleContainer.removeAllViews()
    }

    override fun onSubmit() {
        // Restores the expanded panel: bundleInfoView goes back into the middle container if it is
        // missing, the background fades in over 150 ms, and the mode becomes STATE.
        if (isTransitionPending) {
            isTransitionPending = false

            middleContainer.visibility = View.VISIBLE
            if (middleContainer.indexOfChild(bundleInfoView) == -1) {
                replaceViewInGroupById(R.id.middle_container, bundleInfoView)
            }

            panelAnimator!!.placeAtBottom(middleContainer)
            panelAnimator!!.selectTargetView(middleContainer)
            if (backgroundView.visibility != VISIBLE) backgroundView.visibility = VISIBLE
            // Elvis binds tighter than <, so a null target counts as opaque and is left unchanged.
            if (panelAnimator!!.targetView?.alpha ?: 1f < 1f) panelAnimator!!.targetView?.alpha = 1f

            if (bundleInfoView.visibility != View.VISIBLE) bundleInfoView.visibility = View.VISIBLE
            if (bundleInfoView.alpha < 1f) bundleInfoView.animate().alpha(1f).setDuration(150).start()
            if (backgroundView.alpha < 1f) backgroundView.animate().alpha(1f).setDuration(150).start()

            bundleInfoView.showAlert()
            currentAnimationState = DisplayMode.STATE
        }
        isDragging = false
    }

    override fun onReasonsUpdated() {
        // Collapses instead: the middle container is hidden and reset, the crew view is restored
        // if absent, the background fades out over 150 ms and then becomes GONE, and the mode
        // becomes NONE.
        if (isTransitionPending) {
            isTransitionPending = false

            middleContainer.visibility = View.GONE
            middleContainer.removeAllViews()
            panelAnimator!!.resetView(middleContainer)
            panelAnimator!!.selectTargetView(middleContainer)

            if (topContainer.indexOfChild(crewInfoView) == -1) {
                crewInfoView.visibility = View.VISIBLE
                crewInfoView.alpha = 1f
                replaceViewInGroupById(R.id.top_container, crewInfoView)
            }

            if (panelAnimator!!.targetView?.alpha ?: 1f < 1f) panelAnimator!!.targetView?.alpha = 1f

            if (backgroundView.alpha > 0f) {
                backgroundView.animate().alpha(0f).setDuration(150)
                    .withEndAction { backgroundView.visibility = GONE }
                    .start()
            }

            bottomView.showAlert()
            bundleInfoView.showAlert()

            currentAnimationState = DisplayMode.NONE
        }
        isDragging = false
    }

    private fun findOrder(id: Long): JaldaToOrder? {
        // Linear search returning the first order with a matching id; an empty or null list
        // returns null.
        if (orders.isNullOrEmpty()) return null

        orders?.forEach {
            if (it.orderId == id) return it
        }
        return null
    }

    private val isSwipe: Boolean
        get() = swipeDirection != null && (swipeDirection == SwipeDetector.SwipeDirection.DOWN || swipeDirection == SwipeDetector.SwipeDirection.UP)

    override fun onAttachedToWindow() {
        // The map is attached before the children so that it exists when their layout passes reach
        // setMapPadding.
        super.onAttachedToWindow()
        attachMapView()
        initViews()
        ensureCrewInfoAttached()
        applyBundleInfo()
        ensureBundleInfoAttached()
    }

    override fun showAlert() {
    }

    override fun onDetachedFromWindow() {
        // Removes the map view before the base detach runs; the next attach creates and adds a new
        // map.
        mapContainer.removeAllViews()
        super.onDetachedFromWindow()
    }

    override fun onOrderSelected(id: Long) {
        // Markers are shown even for an unknown id, while the listener, status text and bundle
        // info change only when the id matches an order in orders.
        addressMap?.setMarkersVisible(true)
        val order = findOrder(id)
        if (order != null) {
            orderSelectListener?.invoke(id)
            crewInfoView.setStatusText(StateTextResolver.getOrderStateText(order, context))
            bundleInfoView.jaldaToOrder = order
            bundleInfoView.showAlert()
        }
    }
}
