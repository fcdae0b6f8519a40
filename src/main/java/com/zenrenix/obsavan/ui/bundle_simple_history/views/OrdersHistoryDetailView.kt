/*
 * Shows the details of one past order in a scrolling Android screen: a map, addresses, statistics,
 * cancellation state, tips, crew, rating, feedback, comment, tariff requirements, timing and an
 * expandable transporter info panel. The host sets historyItem and calls showAlert, which runs the
 * per-section update methods in a fixed order. Each update method reads historyItem, toggles its
 * section and divider, and passes the item on. Every one of them except the combined-order update
 * calls errorHandler and stops when the item is null. The agreement, transporter link, feedback
 * prompt and action buttons are driven instead by setters that take flags and click callbacks from
 * the host. The map is created on attach and released on detach, and the transporter panel is
 * opened and closed through one ExpandCollapseAnimator whose end state is mirrored in
 * closeTransporterVisible.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.GeoUtils
import com.zenrenix.obsavan.utils.animation_utils.ExpandCollapseAnimator
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.finish_order.OrderStatisticsView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView

import app.map.descriptor.MapDisplayMode
import app.ui.base.BaseCustomView
import app.viewutil.setMargins

import map.markers.OrdersHistoryMapMode

import history.provider.OrdersHistoryManager

import io.reactivex.rxjava3.disposables.CompositeDisposable

import androidx.core.content.ContextCompat as ColorCompat
/**
 * Built only from a Context. The init block inflates and binds everything during construction, so
 * every lateinit view field is set before any public method can run.
 */
class OrdersHistoryDetailView(context: Context) : BaseCustomView(context) {

    /**
     * Read again by each update method, so assigning it changes nothing on screen until showAlert
     * or a specific update method is called. Section views receive this same reference, not a copy
     * made here.
     */
    var historyItem: OrdersHistoryItem? = null

    /**
     * Called once by each update method that finds historyItem null. With a null item, one
     * showAlert invokes it eleven times, once from each of the eleven update calls that check for
     * null.
     */
    var errorHandler: (() -> Unit)? = null

    /**
     * Non-null only between onAttachedToWindow, which builds a fresh map, and
     * onDetachedFromWindow, which drops it. Code that reaches the map must therefore go through a
     * null check.
     */
    private var mapView: AbstractAddressMap? = null

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Unlike its sibling views it is not private. Over-scroll is turned off for it in initViews.
     */
    lateinit var scrollView: NestedScrollView
    private lateinit var optionSeparatorView: View
    private lateinit var repeatOrderButton: Button
    private lateinit var moreOptionsButton: Button
    private lateinit var closeTransporterButton: Button

    private lateinit var mapViewContainer: FrameLayout
    /**
     * The map clicks set through setMapClickHandler are attached to this layer, not to the map
     * view itself.
     */
    private lateinit var mapViewTouchableLayer: View

    private lateinit var historyAddressView: BundlesSimpleHistoryAddressesView
    private lateinit var orderStatisticsView: OrderStatisticsView
    private lateinit var orderStatisticsDividerView: View
    private lateinit var cancelStateView: BundlesSimpleHistoryCancelStateView
    private lateinit var orderCancelDividerView: View
    private lateinit var tipsView: BundlesSimpleHistoryTipsView
    private lateinit var crewInfoView: CrewInfoView

    private lateinit var orderAgreementDividerView: View
    private lateinit var agreementView: BundlesSimpleHistoryAgreementView

    private lateinit var orderRatingDividerView: View
    private lateinit var orderRatingView: BundlesSimpleHistoryRatingView

    private lateinit var orderAnswersDividerView: View
    private lateinit var addRatingView: BundlesSimpleHistoryAddFeedbackView

    private lateinit var tariffAttrDividerView: View
    private lateinit var tariffAttrView: BundlesSimpleHistoryTariffAttrView

    /**
     * updateRating and updateFeedbackRating both set this view's height. Whichever of them runs
     * last decides the final spacing.
     */
    private lateinit var bottomPlaceHolder: View
    private lateinit var transporterView: BundlesSimpleHistoryTransporterLinkView
    private lateinit var transporterDividerView: View

    private lateinit var transporterShadowView: View
    private lateinit var transporterContentView: BundlesSimpleHistoryTransporterInfoView
    private lateinit var combinedOrderBackgroundView: View
    private lateinit var combinedOrderIconImageView: ImageView

    private lateinit var combinedOrderMsgTextView: TextView

    private lateinit var timeStartView: BundlesSimpleHistoryTimeStartView
    private lateinit var timeStartDividerView: View
    private lateinit var durationView: BundlesSimpleHistoryDurationView
    private lateinit var durationDividerView: View
    private lateinit var commentView: BundlesSimpleHistoryCommentNotEditableView
    private lateinit var commentDividerView: View

    private lateinit var historyCrewTypeView: BundlesSimpleHistoryCrewTypeView

    /**
     * Saved by showTransporterInfo so that dismissTransporterInfo collapses toward the same anchor
     * that the panel expanded from.
     */
    private var transporterAnchorView: View? = null

    /**
     * Created in setupTransporterPopup during init. It is nullable only because it is assigned
     * after the views are bound.
     */
    private var transporterInfoPopup: ExpandCollapseAnimator? = null

    /**
     * Handed to crewInfoView as its image-load handle. onDetachedFromWindow uses clear rather than
     * dispose, so the container stays usable if the view is attached again.
     */
    private val crewInfoState = CompositeDisposable()

    /**
     * Becomes true only when the expand animation's completion callback runs, and false only when
     * the collapse finishes. While an animation is running, isCloseTransporterVisible still
     * reports the previous state.
     */
    private var closeTransporterVisible: Boolean = false

    /**
     * Only updateStatistics reads this flag. setShowStatistics must therefore be called before
     * showAlert or updateStatistics for the change to show.
     */
    private var showStatistics: Boolean = true

    /**
     * True for INVISIBLE as well as GONE, because it tests only for "not VISIBLE".
     */
    val isAddRatingHidden: Boolean
        get() = addRatingView.visibility != View.VISIBLE

    init {
        initViews()
    }

    private fun initViews() {
        // Inflating with attachToRoot set to true places the layout's children directly under this
        // view, which lets bindViews find them by id.
        LayoutInflater.from(context).inflate(R.layout.orders_history_detail_view, this, true)
        bindViews()
        // Must run after bindViews, because scrollView is a lateinit field. The same holds for the
        // two setup calls that follow.
        disableOverScroll(scrollView)
        setupSwipeAndButtons()
        setupTransporterPopup()
    }

    private fun addMapView() {
        // A new map is built on every attach, so state from an earlier attachment does not carry
        // over.
        mapView = OrdersHistoryMapMode().createMapView(context, null)
        mapView?.let { replaceViewInGroupById(R.id.map_view_container, it) }
    }

    private fun setupSwipeAndButtons() {
        // The pull gesture starts disabled, and nothing in this class turns it on. hideRefreshing
        // only stops the spinner.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.setColorSchemeColors(ColorCompat.getColor(context, R.color.accent))
        repeatOrderButton.text = context.getText(R.string.order_history_repeat_order)
        moreOptionsButton.text = context.getText(R.string.order_history_menu_more_options)
    }

    /**
     * Each id must exist in the inflated layout and match the field's type. A missing id or a
     * mismatched type makes construction fail, because every field is non-null.
     */
    private fun bindViews() {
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
        orderRatingDividerView = findViewById(R.id.order_history_rating_divider)
        orderRatingView = findViewById(R.id.order_history_rating)
        orderAnswersDividerView = findViewById(R.id.order_history_answers_divider)
        addRatingView = findViewById(R.id.order_history_add_comment)
        tariffAttrView = findViewById(R.id.order_history_tariff_attr)
        tariffAttrDividerView = findViewById(R.id.order_history_tariff_attr_divider)
        bottomPlaceHolder = findViewById(R.id.bottom_place_holder)
        transporterView = findViewById(R.id.order_history_transporter_link)
        transporterDividerView = findViewById(R.id.order_history_transporter_divider)
        transporterShadowView = findViewById(R.id.orders_history_transporter_info_back)
        transporterContentView = findViewById(R.id.orders_history_transporter_info)
        combinedOrderBackgroundView = findViewById(R.id.combined_order_background)
        combinedOrderIconImageView = findViewById(R.id.combined_order_icon)
        combinedOrderMsgTextView = findViewById(R.id.combined_order_msg)
        timeStartView = findViewById(R.id.order_history_time_start_view)
        timeStartDividerView = findViewById(R.id.order_history_time_start_divider)
        durationView = findViewById(R.id.order_history_duration_view)
        durationDividerView = findViewById(R.id.order_history_duration_divider)
        commentView = findViewById(R.id.order_history_comment)
        commentDividerView = findViewById(R.id.order_history_comment_divider)
        historyCrewTypeView = findViewById(R.id.order_history_crew_type_view)
    }

    /**
     * Fills and shows the combined-order banner: accent background, an icon tinted with the accent
     * button text colour, and the title string.
     */
    private fun showCombinedOrder() {
        combinedOrderBackgroundView.visibility = View.VISIBLE
        combinedOrderIconImageView.visibility = View.VISIBLE
        combinedOrderMsgTextView.visibility = View.VISIBLE
        combinedOrderBackgroundView.setBackgroundColor(ColorCompat.getColor(context, R.color.accent))
        val drawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_combined, R.color.accent_button_text_color)
        combinedOrderIconImageView.setImageDrawable(drawable)
        combinedOrderMsgTextView.setText(R.string.combined_trip_view_title)
    }

    fun resetAgreement() {
        agreementView.setLoading(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the map is rebuilt here. updateMapSettings then configures it only if
        // OrdersHistoryManager has a selected item.
        addMapView()
        updateMapSettings()
    }

    override fun onDetachedFromWindow() {
        // The markers are redrawn and made visible again and onStop2 is called before the listener
        // is removed, so the map gets no further callbacks from this view.
        mapView?.let {
            it.redrawMarkers()
            it.setMarkersVisible(true)
            it.onStop2()
            it.setListener(null)
        }
        mapView = null
        // Clearing the container cancels any crew image loads still in flight that were started
        // through crewInfoView.
        crewInfoState.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Clears the background, image and text as well as hiding the banner, so a later non-combined
     * item shows no leftovers.
     */
    private fun resetCombinedOrderView() {
        combinedOrderBackgroundView.visibility = View.GONE
        combinedOrderIconImageView.visibility = View.GONE
        combinedOrderMsgTextView.visibility = View.GONE

        combinedOrderBackgroundView.background = null
        combinedOrderIconImageView.setImageDrawable(null)
        combinedOrderMsgTextView.text = null
    }

    private fun updateCombinedOrderView() {
        val item = historyItem
        // A null item and an item that is not part of a combined order are treated alike: the
        // banner is hidden and errorHandler is not called.
        if (item == null || !item.isPartOfCombined) {
            resetCombinedOrderView()
            return
        }
        showCombinedOrder()
    }

    fun updateAddressView() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        val availableCrew = item.assignedCrew
        // With an assigned crew the address block gets no top margin. Without one it gets
        // smallest_margin, which getDimension returns in pixels as a float and toInt truncates, so
        // 4.5 becomes 4.
        if (availableCrew != null) {
            setMargins(historyAddressView, 0, 0, 0, 0)
        } else {
            setMargins(historyAddressView, 0, context.resources.getDimension(R.dimen.smallest_margin).toInt(), 0, 0)
        }
        historyAddressView.historyItem = historyItem
        historyAddressView.visibility = View.VISIBLE
        historyAddressView.showAlert()
    }

    fun updateStatistics() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        // The flag and isJaldaTo hide the statistics before the finished check. Statistics appear
        // only for a finished item while the flag is on and isJaldaTo is false.
        if (!showStatistics || item.isJaldaTo) {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
            return
        }

        if (item.isFinished) {
            // The display type is set before the item and showAlert, so the statistics view
            // already knows its mode when it renders.
            orderStatisticsView.displayType = "history"
            orderStatisticsView.historyItem = historyItem
            orderStatisticsView.showAlert()
            orderStatisticsView.visibility = View.VISIBLE
            orderStatisticsDividerView.visibility = View.VISIBLE
        } else {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
        }
    }

    fun updateCancelState() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        // Shown exactly when the item is unfinished. Whenever showStatistics is on and isJaldaTo
        // is false, this is the opposite of the statistics section.
        if (!item.isFinished) {
            cancelStateView.visibility = View.VISIBLE
            orderCancelDividerView.visibility = View.VISIBLE
            cancelStateView.historyItem = historyItem
            cancelStateView.showAlert()
        } else {
            cancelStateView.visibility = View.GONE
            orderCancelDividerView.visibility = View.GONE
        }
    }


    fun updateTips() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            // Unlike most sections, tips are also hidden when the item is null.
            tipsView.visibility = View.GONE
            return
        }
        // An unfinished item or one with isJaldaTo set hides the tips. Otherwise the item is
        // passed on and visibility is not changed here.
        if (!item.isFinished || item.isJaldaTo) {
            tipsView.visibility = View.GONE
            return
        }
        tipsView.historyItem = historyItem
        tipsView.showAlert()
    }

    fun updateCrewInfo() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        val assignedCrew = item.assignedCrew
        if (assignedCrew != null) {
            crewInfoView.also {
                it.visibility = View.VISIBLE
                // The load handle is set before the crew, so any image load the crew view starts
                // is tracked by crewInfoState and cleared on detach.
                it.setImageLoadHandle(crewInfoState)
                it.setAvailableCrew(assignedCrew)
                it.showAlert()
                // The visible branch animates the height to wrap content. The other branch
                // collapses it, so a crew appearing or disappearing changes the layout height
                // along with visibility.
                ViewAnimations.wrapContentHeight(it)
            }
        } else {
            crewInfoView.also {
                it.visibility = View.GONE
                ViewAnimations.collapseHeight(it)
            }
        }
    }

    fun updateCommentView() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        // A null feedback, a null comment and an empty comment all hide the section. The item is
        // still passed on in both branches.
        if (!item.feedback?.comment.isNullOrEmpty()) {
            commentView.historyItem = historyItem
            commentView.showAlert()
            commentView.visibility = View.VISIBLE
            commentDividerView.visibility = View.VISIBLE
        } else {
            commentView.historyItem = historyItem
            commentView.visibility = View.GONE
            commentDividerView.visibility = View.GONE
        }
    }

    /**
     * Always passes the item on and calls showAlert without changing visibility. It is the only
     * update method here that checks the property directly instead of a local copy.
     */
    fun updateHistoryCrewType() {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }
        historyCrewTypeView.historyItem = historyItem
        historyCrewTypeView.showAlert()
    }


    /**
     * Not called by showAlert. The host decides visibility and supplies the download callback. The
     * listener is cleared when the section is hidden, so a hidden view keeps no reference to the
     * old callback.
     */
    fun updateAgreement(showAgreement: Boolean, requestAgreement: () -> Unit) {
        if (!showAgreement) {
            agreementView.visibility = View.GONE
            orderAgreementDividerView.visibility = View.GONE
            agreementView.listener = null
        } else {
            agreementView.visibility = View.VISIBLE
            orderAgreementDividerView.visibility = View.VISIBLE
            agreementView.listener = (object : BundlesSimpleHistoryAgreementView.DownloadOfferListener {
                override fun onOfferRequested() {
                    requestAgreement()
                }
            })
        }
    }

    /**
     * Not part of showAlert, so the host must call it. With feedback it shows the rating divider
     * and sets the placeholder to normal_margin. Without feedback it hides that divider, and hides
     * the answers divider only if the add-rating view is already hidden.
     */
    fun updateRating() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        if (item.feedback != null) {
            orderRatingDividerView.visibility = View.VISIBLE
            ViewAnimations.setHeight(bottomPlaceHolder, context.resources.getDimension(R.dimen.normal_margin).toInt())
        } else {
            bottomPlaceHolder.visibility = View.VISIBLE
            orderRatingDividerView.visibility = View.GONE
            if (isAddRatingHidden) {
                orderAnswersDividerView.visibility = View.GONE
            }
        }
        orderRatingView.historyItem = historyItem
        orderRatingView.showAlert()
    }

    fun updateDuration() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        // Time-start and duration are shown for every non-null item, with no further condition.
        durationView.historyItem = historyItem
        durationView.visibility = View.VISIBLE
        durationDividerView.visibility = View.VISIBLE
        durationView.showAlert()
    }

    fun updateTimeStart() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        timeStartView.historyItem = historyItem
        timeStartView.visibility = View.VISIBLE
        timeStartDividerView.visibility = View.VISIBLE
        timeStartView.showAlert()
    }

    fun updateTariffAttr() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        // A null list and an empty list are treated alike. For example, zero requirements hide the
        // section and its divider, while one requirement shows both.
        if (item.requirementsList == null || item.requirementsList?.isEmpty() == true) {
            tariffAttrView.also {
                it.visibility = View.GONE
                tariffAttrDividerView.visibility = View.GONE
            }
        } else {
            tariffAttrView.also {
                it.historyItem = historyItem
                it.visibility = View.VISIBLE
            }
            tariffAttrDividerView.visibility = View.VISIBLE
            tariffAttrView.showAlert()
        }
    }

    /**
     * This method can only hide. For a finished item without isJaldaTo it returns and leaves every
     * view as it was. For any other item it hides the rating view and its divider, and hides the
     * answers divider only when add-rating is already hidden.
     */
    fun updateRatingVisibility() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            // A null item hides all three rating views, whatever state they were in before.
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            orderRatingView.visibility = View.GONE
            return
        }
        if (item.isFinished && !item.isJaldaTo) {
            return
        }
        orderRatingDividerView.visibility = View.GONE
        if (isAddRatingHidden) {
            orderAnswersDividerView.visibility = View.GONE
        }
        orderRatingView.visibility = View.GONE
    }

    /**
     * Passes the callback straight to the rating view, which reports the index of the tapped
     * image.
     */
    fun setImageSelectHandler(imageClickHandler: (imageIndex: Int) -> Unit) {
        orderRatingView.setImageSelectionListener(imageClickHandler)
    }

    fun setTransporterVisible(isVisible: Boolean, transporterLoadHandler: () -> Unit) {
        if (!isVisible) {
            transporterDividerView.visibility = View.GONE
            transporterView.visibility = View.GONE
            // The click listener is removed when the link is hidden and rebuilt around the new
            // handler each time it is shown.
            transporterView.listener = null
        } else {
            transporterView.visibility = View.VISIBLE
            transporterDividerView.visibility = View.VISIBLE
            transporterView.listener = (object : BundlesSimpleHistoryTransporterLinkView.OnTransporterClickListener {
                override fun onClick() {
                    transporterLoadHandler()
                }
            })
        }
    }

    /**
     * The driver and partner text are set and rendered before the expand animation starts.
     */
    fun showTransporterInfo(driverInfo: String?, partnerInfo: String?, anchorView: View?) {
        transporterAnchorView = anchorView
        transporterContentView.driverInfo = driverInfo
        transporterContentView.partnerInfo = partnerInfo
        transporterContentView.showAlert()
        if (anchorView != null) {
            // The anchor's own click listener is replaced with dismiss and is not restored
            // afterwards.
            anchorView.setOnClickListener { dismissTransporterInfo() }
        }
        transporterInfoPopup?.also {
            // The height of the bottom buttons is passed to the animator, and the close button is
            // shown only once the expansion completes.
            it.animateExpand(anchorView, buttonsBlockHeight) {
                closeTransporterButton.visibility = View.VISIBLE
                closeTransporterVisible = true
            }
        }
    }

    // Height of the bottom buttons block including its margins, 0 when both buttons are hidden
    private val buttonsBlockHeight: Int
        get() {
            // Example: repeat measures 120 px and more-options 96 px, giving 120. With
            // smallest_margin of 8 and small_margin of 16, the total becomes 120 + 8 + 16 + 16 =
            // 160.
            var buttonsBlockHeight = 0
            if (repeatOrderButton.visibility == View.VISIBLE || moreOptionsButton.visibility == View.VISIBLE) {
                buttonsBlockHeight = ViewAnimations.measureHeight(repeatOrderButton).coerceAtLeast(ViewAnimations.measureHeight(moreOptionsButton))
            }
            // Uses the same visibility test as above, so the margins are added only when the
            // measured height was added.
            if (repeatOrderButton.visibility == View.VISIBLE || moreOptionsButton.visibility == View.VISIBLE) {
                buttonsBlockHeight += (context.resources.getDimension(R.dimen.smallest_margin).toInt()
                        + context.resources.getDimension(R.dimen.small_margin).toInt()
                        + context.resources.getDimension(R.dimen.small_margin).toInt())
            }
            return buttonsBlockHeight
        }

    /**
     * The agreement, rating, feedback prompt, transporter link and buttons are not refreshed here.
     * updateRatingVisibility runs here and may hide rating views that an earlier updateRating
     * showed.
     */
    override fun showAlert() {
        updateCombinedOrderView()
        updateAddressView()
        updateStatistics()
        updateCancelState()
        updateTips()
        updateCrewInfo()
        updateRatingVisibility()
        updateCommentView()
        updateTariffAttr()
        updateTimeStart()
        updateDuration()
        updateHistoryCrewType()
    }

    fun setupTransporterPopup() {
        // The close button uses the label string shown here and stays hidden until an expansion
        // finishes. The button and the shadow behind the panel both dismiss it.
        closeTransporterButton.text = context.getText(R.string.app_error_dialog_btn)
        closeTransporterButton.setOnClickListener { dismissTransporterInfo() }
        transporterShadowView.setOnClickListener { dismissTransporterInfo() }
        closeTransporterButton.visibility = View.GONE
        transporterInfoPopup = ExpandCollapseAnimator(transporterContentView, transporterShadowView)
    }

    fun dismissTransporterInfo() {
        transporterInfoPopup?.let {
            // Collapses toward the anchor saved by the last showTransporterInfo call, which may be
            // null if none was given.
            it.animateCollapse(transporterAnchorView) {
                closeTransporterButton.visibility = View.GONE
                closeTransporterVisible = false
            }
        }
    }

    private fun updateMapSettings() {
        // Skips the setup when the map is absent or OrdersHistoryManager has no selected item.
        if (mapView != null && OrdersHistoryManager.getInstance().selectedItem != null) {
            mapView?.let {
                it.bottomPadding = bottomPadding
                it.setShouldUseCoordinatesCorrection(false)
                val position = GeoUtils.getOrderCenterPosition()
                it.markersDisplayingType = MapDisplayMode.ORDERS_HISTORY_DETAIL
                // The order-centre position from GeoUtils serves both as the initial position and
                // as the position the map is centred on.
                it.setMapInitialPosition(position)
                it.centerOnPosition(position, false)
                // The refresh is posted so it runs later. It reads the mapView field again, so it
                // does nothing if the view was detached in the meantime.
                it.post { mapView?.refresh() }
            }
        }
    }

    private val bottomPadding: Int
        get() = ScreenUtils.dpToPx(80)

    fun hideRefreshing() {
        swipeRefreshLayout.isRefreshing = false
    }

    fun updateFeedbackRating(canWriteFeedback: Boolean, feedbackClickHandler: (() -> Unit)?) {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        // The prompt needs both canWriteFeedback and isJaldaTo being false. Tapping it calls the
        // handler, which may be null.
        if (canWriteFeedback && !item.isJaldaTo) {
            orderAnswersDividerView.visibility = View.VISIBLE
            addRatingView.also {
                it.visibility = View.VISIBLE
                it.ratingClickableView.setOnClickListener { feedbackClickHandler?.invoke() }
            }
            // Showing the prompt shrinks the bottom placeholder to small_margin. Hiding it sets
            // extra_medium_margin. Either call overrides the height set by updateRating.
            ViewAnimations.setHeight(bottomPlaceHolder, context.resources.getDimension(R.dimen.small_margin).toInt())
        } else {
            addRatingView.also {
                it.visibility = View.GONE
                // When hidden, the prompt's click listener is removed and both the rating and
                // answers dividers are hidden.
                it.ratingClickableView.setOnClickListener(null)
            }
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            ViewAnimations.setHeight(bottomPlaceHolder, context.resources.getDimension(R.dimen.extra_medium_margin).toInt())
        }
    }

    /**
     * Replaces both button listeners. Whether the buttons react also depends on setCanRepeatOrder
     * and setOptionsVisible.
     */
    fun setOrderActionHandlers(repeatClickHandler: () -> Unit, moreOptionsClickHandler: () -> Unit) {
        repeatOrderButton.setOnClickListener { repeatClickHandler() }
        moreOptionsButton.setOnClickListener { moreOptionsClickHandler() }
    }

    /**
     * Mirrors the state at the end of the last finished expand or collapse animation.
     */
    fun isCloseTransporterVisible(): Boolean {
        return closeTransporterVisible
    }

    /**
     * Shows or hides the separator and both buttons together. buttonsBlockHeight then counts them
     * when the transporter panel expands.
     */
    fun setOptionsVisible(canRepeatOrder: Boolean) {
        if (canRepeatOrder) {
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
     * Enables or disables both buttons together without changing their visibility.
     */
    fun setCanRepeatOrder(canRepeatOrder: Boolean) {
        repeatOrderButton.isEnabled = canRepeatOrder
        moreOptionsButton.isEnabled = canRepeatOrder
    }

    /**
     * The listener runs only on a pull gesture, which starts disabled in setupSwipeAndButtons.
     */
    fun setRefreshLayout(contentUpdateHandler: () -> Unit) {
        swipeRefreshLayout.setOnRefreshListener { contentUpdateHandler() }
    }

    fun setMapClickHandler(mapClickHandler: () -> Unit) {
        mapViewTouchableLayer.setOnClickListener { mapClickHandler() }
    }

    /**
     * Only stores the flag. The change appears after the next updateStatistics or showAlert.
     */
    fun setShowStatistics(showStatistics: Boolean) {
        this.showStatistics = showStatistics
    }
}
