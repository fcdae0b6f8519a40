/*
 * Builds the detail screen for one past order by inflating a layout, finding its child views, and
 * switching sections between VISIBLE and GONE based on the OrdersHistoryItem held in historyItem.
 * A host sets historyItem, wires callbacks through the set... methods, and then calls showAlert,
 * which runs the section updates in a fixed order. Each update that needs the item calls
 * errorHandler and stops early when historyItem is null. A map view is created and positioned on
 * every attach and released on detach, together with the CompositeDisposable handed to the crew
 * view. A transporter info panel expands and collapses through ExpandCollapseAnimator, and
 * transporterOpened changes only in the animation completion callbacks.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.base.BaseCustomView
import app.map.descriptor.MapDisplayMode
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.GeoUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.animation_utils.ExpandCollapseAnimator
import com.zenrenix.obsavan.utils.animation_utils.collapseHeight
import com.zenrenix.obsavan.utils.animation_utils.measureHeight
import com.zenrenix.obsavan.utils.animation_utils.setHeight
import com.zenrenix.obsavan.utils.animation_utils.wrapContentHeight
import com.zenrenix.obsavan.view.view.OrdersHistoryAddressView
import com.zenrenix.obsavan.view.view.finish_order.OrderStatisticsView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import history.provider.OrdersHistoryManager
import map.markers.OrdersHistoryMapMode
import androidx.core.content.ContextCompat

/**
 * The only constructor takes a Context alone, so this view can be built in code but not inflated
 * from XML with attributes; the lint check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class OrdersHistoryDetailView(context: Context) : BaseCustomView(context) {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Left public, unlike the other child views, so code outside this class can reach the scroll
     * container directly.
     */
    lateinit var scrollView: NestedScrollView

    private lateinit var optionSeparatorView: View
    private lateinit var repeatOrderButton: Button
    private lateinit var moreOptionsButton: Button

    private lateinit var closeTransporterButton: Button

    private lateinit var mapViewContainer: FrameLayout
    private lateinit var mapViewTouchableLayer: View
    private lateinit var historyAddressView: OrdersHistoryAddressView
    private lateinit var orderStatisticsView: OrderStatisticsView
    private lateinit var orderStatisticsDividerView: View
    private lateinit var cancelStateView: OrdersHistoryCancelStateView
    private lateinit var orderCancelDividerView: View
    private lateinit var tipsView: OrdersHistoryTipsView
    private lateinit var crewInfoView: CrewInfoView
    private lateinit var orderAgreementDividerView: View
    private lateinit var agreementView: AgreementView
    private lateinit var crewInfoDividerView: View
    private lateinit var orderRatingDividerView: View
    private lateinit var orderRatingView: OrderHistoryRatingView
    private lateinit var orderAnswersDividerView: View
    private lateinit var addRatingView: OrdersHistoryAddFeedbackView
    private lateinit var tariffAttrView: OrdersHistoryTariffAttrView
    private lateinit var bottomPlaceHolder: View
    private lateinit var transporterView: OrdersHistoryTransporterLinkView
    private lateinit var transporterDividerView: View
    private lateinit var transporterShadowView: View
    private lateinit var transporterContentView: OrdersHistoryTransporterInfoView

    private lateinit var combinedOrderBackgroundView: View
    private lateinit var combinedOrderIconImageView: ImageView
    private lateinit var combinedOrderMsgTextView: TextView

    /**
     * Called by each section update that finds historyItem null, so a single showAlert on an empty
     * view invokes it up to seven times: every update except updateCombinedOrder.
     */
    var errorHandler: (() -> Unit)? = null
    /**
     * Read only in updateStatistics, so changing it takes effect on the next showAlert call.
     */
    var statisticsEnabled: Boolean = true

    /**
     * Mirrors transporterOpened, which becomes true only after the expand animation finishes and
     * false only after the collapse finishes. During either animation it still holds the previous
     * state.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val isTransporterOpened: Boolean
        get() = transporterOpened

    /**
     * Must be set before showAlert, bindRating or setAddRatingVisible is called; otherwise those
     * calls report through errorHandler and leave their sections unchanged.
     */
    var historyItem: OrdersHistoryItem? = null
    private var mapView: AbstractAddressMap? = null
    /**
     * Kept so closeTransporter collapses against the same anchor that setTransporterInfo expanded
     * from. It stays null until setTransporterInfo has been called.
     */
    private var transporterAnchorView: View? = null
    private var transporterAnimator: ExpandCollapseAnimator? = null
    /**
     * Shared with crewInfoView for image loading and cleared in onDetachedFromWindow. Because it
     * is cleared rather than disposed, it can be reused after the view is attached again.
     */
    private val disposables = CompositeDisposable()
    private var transporterOpened: Boolean = false

    init {
        init()
    }

    /**
     * Order matters: the layout must be inflated before findViews, and findViews must run before
     * any step that touches a lateinit view field, or that access throws. The map is not created
     * here; that happens on attach.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_detail_view_old, this, true)
        findViews()
        disableOverScroll(scrollView)
        setupTexts()
        setupTransporterAnimator()
    }

    /**
     * Both the close button and the shadow behind the panel collapse the transporter. The close
     * button starts GONE and is shown only by the expand completion callback in
     * setTransporterInfo.
     */
    private fun setupTransporterAnimator() {
        closeTransporterButton.text = context.getText(R.string.app_error_dialog_btn)
        closeTransporterButton.setOnClickListener { closeTransporter() }
        transporterShadowView.setOnClickListener { closeTransporter() }
        closeTransporterButton.visibility = View.GONE
        transporterAnimator = ExpandCollapseAnimator(transporterContentView, transporterShadowView)
    }

    /**
     * Runs on every attach, so each attach builds a new map and swaps it into the slot with id
     * map_view_container. Nothing is inserted when createMapView yields null.
     */
    private fun addMapView() {
        mapView = OrdersHistoryMapMode().createMapView(context, null)
        mapView?.let { mapView ->
            replaceViewInGroupById(R.id.map_view_container, mapView)
        }
    }

    private fun setupTexts() {
        // Also sets the pull-to-refresh spinner colour, besides the two button labels.
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        repeatOrderButton.text = context.getText(R.string.order_history_repeat_order)
        moreOptionsButton.text = context.getText(R.string.order_history_menu_more_options)
    }

    /**
     * Every view lookup must match an id in orders_history_detail_view_old. A view that is missing
     * or of another type fails at the first access of its field, not here.
     */
    private fun findViews() {
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
        scrollView = findViewById(R.id.order_history_detail_scroll)
        optionSeparatorView = findViewById(R.id.options_separator)
        repeatOrderButton = findViewById(R.id.repeat_order)
        moreOptionsButton = findViewById(R.id.menu_more_options)
        closeTransporterButton = findViewById(R.id.close_transporter_view)
        mapViewContainer = findViewById(R.id.map_view_container)
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        historyAddressView = findViewById(R.id.order_history_address_view)
        orderStatisticsView = findViewById(R.id.order_history_statistics_view)
        orderStatisticsDividerView = findViewById(R.id.order_history_statistics_divider)
        cancelStateView = findViewById(R.id.order_history_cancel_state)
        orderCancelDividerView = findViewById(R.id.order_history_cancel_divider)
        tipsView = findViewById(R.id.order_history_tips_view)
        crewInfoView = findViewById(R.id.order_history_crews_info_view)
        orderAgreementDividerView = findViewById(R.id.order_history_agreement_divider)
        agreementView = findViewById(R.id.order_history_agreement)
        crewInfoDividerView = findViewById(R.id.order_history_crews_info_divider)
        orderRatingDividerView = findViewById(R.id.order_history_rating_divider)
        orderRatingView = findViewById(R.id.order_history_rating)
        orderAnswersDividerView = findViewById(R.id.order_history_answers_divider)
        addRatingView = findViewById(R.id.order_history_add_comment)
        tariffAttrView = findViewById(R.id.order_history_tariff_attr)
        bottomPlaceHolder = findViewById(R.id.bottom_place_holder)
        transporterView = findViewById(R.id.order_history_transporter_link)
        transporterDividerView = findViewById(R.id.order_history_transporter_divider)
        transporterShadowView = findViewById(R.id.orders_history_transporter_info_back)
        transporterContentView = findViewById(R.id.orders_history_transporter_info)
        combinedOrderBackgroundView = findViewById(R.id.combined_order_background)
        combinedOrderIconImageView = findViewById(R.id.combined_order_icon)
        combinedOrderMsgTextView = findViewById(R.id.combined_order_msg)
    }

    /**
     * Taps are caught by the layer laid over the map, not by the map view, which is recreated on
     * each attach and so cannot keep a listener.
     */
    fun setMapClickHandler(mapClickHandler: () -> Unit) {
        mapViewTouchableLayer.setOnClickListener { mapClickHandler() }
    }

    /**
     * Hiding clears the agreement listener, so the old handler is dropped. Showing refreshes the
     * agreement view and routes its download requests to agreementLoadHandler.
     */
    fun setAgreementVisible(visible: Boolean, agreementLoadHandler: () -> Unit) {
        if (!visible) {
            agreementView.visibility = View.GONE
            orderAgreementDividerView.visibility = View.GONE
            agreementView.listener = null
        } else {
            agreementView.visibility = View.VISIBLE
            orderAgreementDividerView.visibility = View.VISIBLE
            agreementView.showAlert()
            agreementView.listener =
                    object : AgreementView.Listener {
                        override fun onDownloadRequested() {
                            agreementLoadHandler()
                        }
                    }
        }
    }

    fun setImageSelectHandler(imageClickHandler: (index: Int) -> Unit) {
        orderRatingView.setImageSelectionListener(imageClickHandler)
    }

    fun setRefreshLayout(contentUpdateHandler: () -> Unit) {
        swipeRefreshLayout.setOnRefreshListener { contentUpdateHandler() }
    }

    /**
     * Returns before any change when historyItem is null. The bottom placeholder is sized by
     * state: small_margin when the add-feedback block shows and extra_medium_margin when it is
     * hidden. Hiding also removes the rating divider, which bindRating may show again.
     */
    fun setAddRatingVisible(visible: Boolean, addCommentClickHandler: (() -> Unit)?) {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }
        if (visible) {
            orderAnswersDividerView.visibility = View.VISIBLE
            addRatingView.visibility = View.VISIBLE
            addRatingView.ratingClickableView.setOnClickListener { addCommentClickHandler?.invoke() }
            bottomPlaceHolder.setHeight(
                    context.resources.getDimension(R.dimen.small_margin).toInt()
            )
        } else {
            addRatingView.visibility = View.GONE
            addRatingView.ratingClickableView.setOnClickListener(null)
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            bottomPlaceHolder.setHeight(
                    context.resources.getDimension(R.dimen.extra_medium_margin).toInt()
            )
        }
    }

    /**
     * The separator and both option buttons always share one visibility. getButtonsBlockHeight
     * reads that visibility to size the transporter expansion.
     */
    fun setOptionsVisible(visible: Boolean) {
        if (visible) {
            optionSeparatorView.visibility = View.VISIBLE
            repeatOrderButton.visibility = View.VISIBLE
            moreOptionsButton.visibility = View.VISIBLE
        } else {
            optionSeparatorView.visibility = View.GONE
            repeatOrderButton.visibility = View.GONE
            moreOptionsButton.visibility = View.GONE
        }
    }

    /**
     * As with the agreement section, hiding clears the link listener and showing forwards clicks
     * to transporterLoadHandler.
     */
    fun setTransporterVisible(visible: Boolean, transporterLoadHandler: () -> Unit) {
        if (!visible) {
            transporterDividerView.visibility = View.GONE
            transporterView.visibility = View.GONE
            transporterView.listener = null
        } else {
            transporterView.visibility = View.VISIBLE
            transporterDividerView.visibility = View.VISIBLE
            transporterView.listener =
                    object : OrdersHistoryTransporterLinkView.ClickListener {
                        override fun onClick() {
                            transporterLoadHandler()
                        }
                    }
        }
    }

    /**
     * Fills the panel content before expanding so the animation runs over filled-in content. A tap
     * on the anchor collapses the panel again. The height of the visible buttons block goes to the
     * animator together with the anchor.
     */
    fun setTransporterInfo(driverInfo: String?, partnerInfo: String?, anchorView: View?) {
        transporterAnchorView = anchorView
        transporterContentView.driverInfo = driverInfo
        transporterContentView.partnerInfo = partnerInfo
        transporterContentView.showAlert()
        anchorView?.setOnClickListener { closeTransporter() }

        transporterAnimator?.animateExpand(anchorView, getButtonsBlockHeight()) {
            closeTransporterButton.visibility = View.VISIBLE
            transporterOpened = true
        }
    }

    /**
     * When setTransporterInfo has never run, the collapse is requested with a null anchor. The
     * close button is hidden and the flag reset only once the animation reports completion.
     */
    fun closeTransporter() {
        transporterAnimator?.animateCollapse(transporterAnchorView) {
            closeTransporterButton.visibility = View.GONE
            transporterOpened = false
        }
    }

    /**
     * One flag enables or disables both buttons together. Visibility is controlled separately by
     * setOptionsVisible.
     */
    fun setCanRepeatOrder(canRepeat: Boolean) {
        repeatOrderButton.isEnabled = canRepeat
        moreOptionsButton.isEnabled = canRepeat
    }

    fun setButtonClickHandlers(
            repeatClickHandler: () -> Unit,
            moreOptionsClickHandler: () -> Unit
    ) {
        repeatOrderButton.setOnClickListener { repeatClickHandler() }
        moreOptionsButton.setOnClickListener { moreOptionsClickHandler() }
    }

    /**
     * With existing feedback, the rating divider shows and the placeholder gets normal_margin.
     * Without feedback, the placeholder is made visible and the answers divider is removed only
     * while the add-feedback block is not VISIBLE. That branch therefore depends on
     * setAddRatingVisible having run first.
     */
    fun bindRating(smileMode: Boolean) {
        val historyItem = historyItem

        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        val feedback = historyItem.getFeedback()
        if (feedback != null) {
            orderRatingDividerView.visibility = View.VISIBLE
            bottomPlaceHolder.setHeight(
                    context.resources.getDimension(R.dimen.normal_margin).toInt()
            )
        } else {
            bottomPlaceHolder.visibility = View.VISIBLE
            orderRatingDividerView.visibility = View.GONE

            if (isAddRatingHidden()) {
                orderAnswersDividerView.visibility = View.GONE
            }
        }

        // Passes the field, which holds the same item as the local copy checked above.
        orderRatingView.historyItem = this.historyItem
        orderRatingView.smileMode = smileMode
        orderRatingView.showAlert()
    }

    /**
     * Refreshes every section from historyItem in a fixed order. Rating, agreement, add-feedback
     * and transporter sections are not set here; they come from bindRating and the set... methods.
     * updateRatingVisibility reads the add-feedback visibility, so setAddRatingVisible should
     * already have run.
     */
    override fun showAlert() {
        updateCombinedOrder()
        updateHistoryAddress()
        updateStatistics()
        updateCancelState()
        updateTips()
        updateCrewInfo()
        updateRatingVisibility()
        updateTariffAttr()
    }

    /**
     * Only turns off the agreement view's loading state. Its visibility is left as
     * setAgreementVisible set it.
     */
    fun hideAgreement() {
        agreementView.setLoading(false)
    }

    fun stopRefreshing() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Treats both GONE and INVISIBLE as hidden.
     */
    private fun isAddRatingHidden(): Boolean {
        return addRatingView.visibility != View.VISIBLE
    }

    /**
     * Without an assigned crew, the section is hidden and its height collapsed. With a crew, the
     * divider appears only for finished orders, and the height is reset to wrap content after the
     * crew data is shown, so a collapsed height from an earlier item does not linger.
     */
    private fun updateCrewInfo() {
        val historyItem = historyItem
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        val assignedCrewInfo = historyItem.getAssignedCrew()

        if (assignedCrewInfo != null) {
            crewInfoView.visibility = View.VISIBLE
            if (historyItem.isFinished()) {
                crewInfoDividerView.visibility = View.VISIBLE
            } else {
                crewInfoDividerView.visibility = View.GONE
            }
            // Image loads started by the crew view are tracked in the shared disposables, which
            // are cleared on detach.
            crewInfoView.setImageLoadHandle(disposables)
            crewInfoView.setAvailableCrew(assignedCrewInfo)
            crewInfoView.showAlert()
            crewInfoView.wrapContentHeight()
        } else {
            crewInfoView.visibility = View.GONE
            crewInfoDividerView.visibility = View.GONE
            crewInfoView.collapseHeight()
        }
    }

    private fun updateHistoryAddress() {
        val historyItem = historyItem
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }
        historyAddressView.displayType = OrdersHistoryAddressView.DisplayType.DETAIL
        historyAddressView.setOrdersHistoryItem(this.historyItem)
        historyAddressView.showAlert()
    }

    /**
     * Only ever hides. For a finished order nothing is changed here, and the rating view keeps
     * whatever visibility it already had. On a null item, both dividers and the rating view are
     * hidden as well as errorHandler being called.
     */
    private fun updateRatingVisibility() {
        val historyItem = historyItem
        if (historyItem == null) {
            errorHandler?.invoke()
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            orderRatingView.visibility = View.GONE
            return
        }

        if (!historyItem.isFinished()) {
            orderRatingDividerView.visibility = View.GONE
            // The answers divider also separates the add-feedback block, so it stays while that
            // block is visible.
            if (isAddRatingHidden()) {
                orderAnswersDividerView.visibility = View.GONE
            }
            orderRatingView.visibility = View.GONE
        }
    }

    /**
     * Three cases: statistics disabled hides them, an unfinished order hides them, and only a
     * finished order with statistics enabled fills and shows the view with the "history" display
     * type.
     */
    private fun updateStatistics() {
        val historyItem = historyItem
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        if (!statisticsEnabled) {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
        } else if (historyItem.isFinished()) {
            orderStatisticsView.setCurrentDisplayType("history")
            orderStatisticsView.setCurrentHistoryItem(this.historyItem)
            orderStatisticsView.showAlert()
            orderStatisticsView.visibility = View.VISIBLE
            orderStatisticsDividerView.visibility = View.VISIBLE
        } else {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
        }
    }

    /**
     * A finished order updates the tips view's content but never sets it VISIBLE here. Only the
     * unfinished and null cases change its visibility.
     */
    private fun updateTips() {
        val historyItem = historyItem
        if (historyItem == null) {
            errorHandler?.invoke()
            tipsView.visibility = View.GONE
            return
        }

        if (!historyItem.isFinished()) {
            tipsView.visibility = View.GONE
            return
        }

        tipsView.historyItem = this.historyItem
        tipsView.showAlert()
    }

    /**
     * The opposite of statistics: the cancel section shows only for orders that are not finished
     * and is filled only in that case.
     */
    private fun updateCancelState() {
        val historyItem = historyItem
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        val isOrderFinished = historyItem.isFinished()

        if (isOrderFinished) {
            cancelStateView.visibility = View.GONE
            orderCancelDividerView.visibility = View.GONE
        } else {
            cancelStateView.visibility = View.VISIBLE
            orderCancelDividerView.visibility = View.VISIBLE
            cancelStateView.historyItem = this.historyItem
            cancelStateView.showAlert()
        }
    }

    /**
     * Uses the accent colour for the banner background and tints the icon with
     * accent_button_text_color so it contrasts with that background.
     */
    private fun showCombinedOrder() {
        combinedOrderBackgroundView.visibility = View.VISIBLE
        combinedOrderIconImageView.visibility = View.VISIBLE
        combinedOrderMsgTextView.visibility = View.VISIBLE

        combinedOrderBackgroundView.setBackgroundColor(
                ContextCompat.getColor(context, R.color.accent)
        )
        val drawable =
                BitmapUtils.getTintedDrawable(context, R.drawable.ic_combined, R.color.accent_button_text_color)
        combinedOrderIconImageView.setImageDrawable(drawable)

        combinedOrderMsgTextView.setText(R.string.combined_trip_view_title)
    }

    /**
     * Clears the background, drawable and text as well as hiding them, so a banner from an earlier
     * item leaves nothing behind.
     */
    private fun hideCombinedOrder() {
        combinedOrderBackgroundView.visibility = View.GONE
        combinedOrderIconImageView.visibility = View.GONE
        combinedOrderMsgTextView.visibility = View.GONE

        combinedOrderBackgroundView.background = null
        combinedOrderIconImageView.setImageDrawable(null)
        combinedOrderMsgTextView.text = null
    }

    private fun updateTariffAttr() {
        val historyItem = historyItem
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        tariffAttrView.historyItem = historyItem
        tariffAttrView.showAlert()
    }

    /**
     * The banner needs both conditions. For example, a combined order whose total sum is 0.0 gives
     * hasSticker false, so the banner is hidden. A null item is simply hidden, without calling
     * errorHandler.
     */
    private fun updateCombinedOrder() {
        val historyItem = historyItem
        val isCombined = historyItem != null && historyItem.isPartOfCombined()
        val hasSticker = getTotalSum() > 0.0

        if (isCombined && hasSticker) {
            showCombinedOrder()
        } else {
            hideCombinedOrder()
        }
    }

    /**
     * Fixed 50 dp converted to pixels for the current screen density.
     */
    private fun getBottomPadding(): Int {
        return ScreenUtils.dpToPx(50)
    }

    /**
     * Runs only when a map exists and OrdersHistoryManager has a selected item; otherwise the
     * camera is left as created.
     */
    private fun setupMapCamera() {
        mapView
                ?.takeIf { OrdersHistoryManager.getInstance().getSelectedItem() != null }
                ?.run {
                    bottomPadding = getBottomPadding()
                    shouldUseCoordinatesCorrection = true

                    GeoUtils.getOrderCenterPosition().let { centerPosition ->
                        markersDisplayingType = MapDisplayMode.ORDERS_HISTORY_DETAIL
                        setMapInitialPosition(centerPosition)
                        centerOnPosition(centerPosition, false)
                        // Deferred to the view's message queue. The field is read again when the
                        // runnable runs, so a detach in between, which nulls mapView, makes it
                        // skip.
                        post {
                            mapView?.showAlert()
                        }
                    }
                }
    }

    // Height of the visible repeat / more-options buttons block including its margins
    private fun getButtonsBlockHeight(): Int {
        // Gives 0 when neither button is VISIBLE. Otherwise it takes the taller of the two
        // measured buttons and adds smallest_margin plus small_margin twice. For example, buttons
        // measuring 120 and 96 px give 120 plus those three margins. Both buttons are measured
        // even when only one of them is visible.
        var buttonsHeight = 0

        val isRepeatOrderVisible = repeatOrderButton.visibility == View.VISIBLE
        val isMoreOptionsVisible = moreOptionsButton.visibility == View.VISIBLE

        if (isRepeatOrderVisible || isMoreOptionsVisible) {
            val repeatButtonHeight = repeatOrderButton.measureHeight()
            val moreOptionsButtonHeight = moreOptionsButton.measureHeight()

            buttonsHeight = repeatButtonHeight.coerceAtLeast(moreOptionsButtonHeight)
        }

        if (isRepeatOrderVisible || isMoreOptionsVisible) {
            buttonsHeight +=
                    context.resources.getDimension(R.dimen.smallest_margin).toInt() +
                            context.resources.getDimension(R.dimen.small_margin).toInt() +
                            context.resources.getDimension(R.dimen.small_margin).toInt()
        }

        return buttonsHeight
    }

    /**
     * Releases the map before the field is nulled. The posted showAlert runnable from
     * setupMapCamera then finds null and does nothing. Clearing the disposables ends pending crew
     * image loads. super runs last, after this cleanup.
     */
    override fun onDetachedFromWindow() {
        mapView?.run {
            redrawMarkers()
            setMarkersVisible(true)
            onStop2()
            listener = null
        }
        mapView = null
        disposables.clear()
        super.onDetachedFromWindow()
    }

    /**
     * super runs first. Then a fresh map is built and its camera set, which pairs with the release
     * in onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addMapView()
        setupMapCamera()
    }

    /**
     * Gives 0.0 when there is no item, so updateCombinedOrder treats a missing item as having no
     * sticker.
     */
    private fun getTotalSum(): Double {
        val historyItem = historyItem
        return historyItem?.getTotalSum() ?: 0.0
    }
}
