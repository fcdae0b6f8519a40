/*
 * Shows one order as a scroll of sections (route, tariff and cost, payment split, requirements,
 * pre-order time, comment, phone, crew, partner info, flight number, status), reading every value
 * from singletons such as OrderFacade, PaymentManager and DraraRexManager rather than from
 * arguments. Construction binds and fills the sections once. showAlert re-runs every update and
 * ends with updateOrderState, which picks an apply*State method from the created order's state
 * string to set the edit icons. A host Listener receives edit requests and answers isReadOnly and
 * related queries, so most permission checks need it set. The status line may run an Rx interval
 * and a crossfader, which release stops.
 */
package com.zenrenix.obsavan.view.view.select_crew

import app.analytics.AnalyticsManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import app.ui.base.BaseCustomView
import clientinfo.ClientInfoManager
import config.AuthManager
import app.drararex.DraraRexManager
import language.LanguageManager
import logging.ErrorLogger
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import app.payment.PaymentManager
import app.payment3.PaymentSettings
import requirements.RequirementsRepository
import animation.StatusCrossfader

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.core.models.Translatable
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.FractionFormatter
import com.zenrenix.obsavan.utils.NumberUtils
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.view.view.EllipsizedTextView
import com.zenrenix.obsavan.view.view.OrdersHistoryAddressView
import com.zenrenix.obsavan.view.view.finish_order.OrderStatisticsView

import java.text.DecimalFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import androidx.core.content.ContextCompat
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.MaskImpl

/**
 * Built through the two-argument constructor used for XML inflation, so it can be placed in
 * layouts. Nothing is passed in besides context and attributes: every section reads its data from
 * singletons at the moment it is refreshed. Checks written as listener?.isReadOnly() == false fail
 * while listener is null, and checks written as != false pass in that case. An unset listener
 * therefore behaves like a read-only host, and the host should set it before calling showAlert.
 */
class OrderDetailView(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    // ======================================================================
    // Views
    // ======================================================================

    var scrollView: NestedScrollView? = null
    var rootLayout: ConstraintLayout? = null

    // Track section
    var trackTitle: TextView? = null
    var trackEditIcon: ImageView? = null
    var trackClickable: View? = null
    var addressView: OrdersHistoryAddressView? = null

    // Tariff section
    var tariffTitle: TextView? = null
    var tariffEditIcon: ImageView? = null
    var tariffClickable: View? = null
    var tariffName: TextView? = null
    var orderCost: TextView? = null

    // Payment section
    var paymentTitle: TextView? = null
    /**
     * The payment block is a grid of three rows, 0 to 2, each with its own title and value view.
     * The bonus and no-bonus layouts decide which of them stay visible.
     */
    var paymentLine0Title: TextView? = null
    var paymentLine1Title: TextView? = null
    var paymentLine2Title: TextView? = null
    var paymentLine0Value: TextView? = null
    var paymentLine1Value: TextView? = null
    var paymentLine2Value: TextView? = null
    /**
     * These two value views are extra amount slots, separate from the per-row values.
     * showClientTypeInLine0 writes its amount into paymentLine01Value, and showClientTypeInLine1
     * and showClientCashlessInLine1 write into paymentLine12Value. The payment layouts then toggle
     * these slots against the per-row value views.
     */
    var paymentLine01Value: TextView? = null
    var paymentLine12Value: TextView? = null
    var paymentClickable: View? = null
    var paymentEditIcon: ImageView? = null
    var paymentDivider: View? = null

    // Requirements section
    var requirementsTitle: TextView? = null
    var requirementsIcon: ImageView? = null
    var requirementsContainer: LinearLayout? = null
    var requirementsDivider: View? = null
    var requirementsClickable: View? = null

    // Pre-order section
    var preOrderTitle: TextView? = null
    var preOrderEditIcon: ImageView? = null
    var preOrderDateTime: TextView? = null
    var preOrderDivider: View? = null

    // Comment section
    var commentTitle: TextView? = null
    var commentEditIcon: ImageView? = null
    var commentContent: TextView? = null
    var commentClickable: View? = null
    var commentDivider: View? = null

    // Phone section
    var phoneTitle: TextView? = null
    var phoneEditIcon: ImageView? = null
    var phoneContent: TextView? = null
    var phoneClickable: View? = null
    var phoneDivider: View? = null

    // Status
    var detailStatusMessage: TextView? = null
    var subStatusMessage: TextView? = null

    // Crew info
    var detailCrewInfoView: CrewInfoView? = null
    var crewInfoViewDivider: View? = null

    // Partner info
    var partnerInfoTitle: TextView? = null
    var partnerInfoClickable: View? = null
    var partnerInfoDivider: View? = null
    var partnerInfoTitleArrow: ImageView? = null

    // Flight number
    var flightNumberIcon: ImageView? = null
    var flightNumberTitle: TextView? = null
    var flightNumberNumber: TextView? = null
    var flightNumberClickable: View? = null

    // Messages
    var messagesPager: MessagesPager? = null
    var combinedMessageTimerView: CombinedMessageTimerView? = null

    // ======================================================================
    // Internal state
    // ======================================================================

    var listener: Listener? = null
    /**
     * This flag is always true. In setPaymentOptionsWithoutBonus it makes the last cash branch run
     * even when cashSum is zero, so row 0 still shows a cash line whenever the card and cashless
     * branches did not match.
     */
    val bonusFallbackEnabled = true
    /**
     * markNewOrder sets this, and updateOrderState rewrites it from the state string: true for
     * "new", false for the other handled states, and unchanged for "driver_refused" and unknown
     * states. Editing of the track, requirements, comment, phone and tariff is gated on it.
     */
    var isNewOrder = false
    /**
     * This is non-null only while the crew_at_place status animation is running.
     * updateStatusMessage checks it for null so that a second crossfader is never started over the
     * first. It is stopped and cleared both there and in release.
     */
    var statusCrossfader: StatusCrossfader? = null
    /**
     * This is non-null once the auto-search interval has been subscribed. startAutoSearchRotation
     * uses it to avoid stacking a second interval, and only stopAutoSearch clears it.
     */
    var autoSearchSubscription: Disposable? = null
    /**
     * This is the position of the next auto-search message among MessagesPager.MessageType
     * entries. It wraps to 0 when it reaches the entry count and is reset by stopAutoSearch.
     */
    var autoSearchIndex: Long = 0L

    // ======================================================================
    // Initialization
    // ======================================================================

    init {
        // Kotlin runs property initializers and init blocks in declaration order. The view fields
        // above therefore get their null values before initView binds them; if they were declared
        // below this block, their initializers would reset the bound views to null. Listener is
        // still null at this point, so the first fill treats the host as read-only.
        initView()
    }

    /**
     * Inflation and bindViews must come first, because every later step reaches the children
     * through the nullable fields. The crew, partner, status and order-state updates are not run
     * here; the first showAlert performs them. Several click handlers capture isOnlinePayment
     * during setupClickListeners, so the payment mode at construction time is the one those
     * handlers keep using.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_detail_view, this, true)
        bindViews()
        initTitles()
        setupClickListeners()
        updateAddressView()
        updateTariffName()
        updateOrderCost()
        updatePaymentVisibility()
        updateRequirementsViews()
        updatePreOrderViews()
        updateCommentViews()
        updateFlightNumberViews()
        updatePhoneViews()
        setupScrollListener()
        loadMoreIcon()
    }

    // ======================================================================
    // View binding
    // ======================================================================

    private fun bindViews() {
        // Each lookup yields null when the id is absent from the inflated layout. Since every
        // field is nullable and used through ?., a missing child silently turns its updates into
        // no-ops instead of failing.
        scrollView = findViewById<NestedScrollView>(R.id.scroll)
        rootLayout = findViewById<ConstraintLayout>(R.id.root)

        trackTitle = findViewById<TextView>(R.id.track_title)
        trackEditIcon = findViewById<ImageView>(R.id.track_edit_icon)
        trackClickable = findViewById<View>(R.id.track_clickable)
        addressView = findViewById<OrdersHistoryAddressView>(R.id.address_view)

        tariffTitle = findViewById<TextView>(R.id.tariff_title)
        tariffEditIcon = findViewById<ImageView>(R.id.tariff_edit_icon)
        tariffClickable = findViewById<View>(R.id.tariff_clickable)
        tariffName = findViewById<TextView>(R.id.tariff_name)
        orderCost = findViewById<TextView>(R.id.order_cost)

        paymentTitle = findViewById<TextView>(R.id.payment_title)
        paymentLine0Title = findViewById<TextView>(R.id.payment_0_line_title)
        paymentLine1Title = findViewById<TextView>(R.id.payment_1_line_title)
        paymentLine2Title = findViewById<TextView>(R.id.payment_2_line_title)
        paymentLine0Value = findViewById<TextView>(R.id.payment_0_line_value)
        paymentLine1Value = findViewById<TextView>(R.id.payment_1_line_value)
        paymentLine2Value = findViewById<TextView>(R.id.payment_2_line_value)
        paymentLine01Value = findViewById<TextView>(R.id.payment_0_1_line_value)
        paymentLine12Value = findViewById<TextView>(R.id.payment_1_2_line_value)
        paymentClickable = findViewById<View>(R.id.payment_clickable)
        paymentEditIcon = findViewById<ImageView>(R.id.payment_edit_icon)
        paymentDivider = findViewById<View>(R.id.payment_divider)

        requirementsTitle = findViewById<TextView>(R.id.requirements_title)
        requirementsIcon = findViewById<ImageView>(R.id.requirements_icon)
        requirementsContainer = findViewById<LinearLayout>(R.id.order_requirements)
        requirementsDivider = findViewById<View>(R.id.requirements_divider)
        requirementsClickable = findViewById<View>(R.id.requirements_clickable)

        preOrderTitle = findViewById<TextView>(R.id.pre_order_title)
        preOrderEditIcon = findViewById<ImageView>(R.id.pre_order_edit_icon)
        preOrderDateTime = findViewById<TextView>(R.id.pre_order_date_time)
        preOrderDivider = findViewById<View>(R.id.pre_order_divider)

        commentTitle = findViewById<TextView>(R.id.comment_title)
        commentEditIcon = findViewById<ImageView>(R.id.comment_edit_icon)
        commentContent = findViewById<TextView>(R.id.comment_content)
        commentClickable = findViewById<View>(R.id.comment_clickable)
        commentDivider = findViewById<View>(R.id.comment_divider)

        phoneTitle = findViewById<TextView>(R.id.phone_title)
        phoneEditIcon = findViewById<ImageView>(R.id.phone_edit_icon)
        phoneContent = findViewById<TextView>(R.id.phone_content)
        phoneClickable = findViewById<View>(R.id.phone_clickable)
        phoneDivider = findViewById<View>(R.id.phone_divider)

        detailStatusMessage = findViewById<TextView>(R.id.detail_status_message)
        subStatusMessage = findViewById<TextView>(R.id.sub_status_message)

        detailCrewInfoView = findViewById<CrewInfoView>(R.id.detail_crew_info_view)
        crewInfoViewDivider = findViewById<View>(R.id.crew_info_view_divider)

        partnerInfoTitle = findViewById<TextView>(R.id.partner_info_title)
        partnerInfoClickable = findViewById<View>(R.id.partner_info_clickable)
        partnerInfoDivider = findViewById<View>(R.id.partner_info_divider)
        partnerInfoTitleArrow = findViewById<ImageView>(R.id.partner_info_title_arrow)

        flightNumberIcon = findViewById<ImageView>(R.id.flight_number_icon)
        flightNumberTitle = findViewById<TextView>(R.id.flight_number_title)
        flightNumberNumber = findViewById<TextView>(R.id.flight_number_number)
        flightNumberClickable = findViewById<View>(R.id.flight_number_clickable)

        messagesPager = findViewById<MessagesPager>(R.id.detail_messages_pager)
        combinedMessageTimerView = findViewById<CombinedMessageTimerView>(R.id.combined_message_timer_detail_view)
    }

    /**
     * Titles are static text set once. The comment title is the only one computed: it comes from
     * getCommentTitle, which strips ellipsis characters from a hint string.
     */
    fun initTitles() {
        trackTitle?.setText(R.string.order_detail_track_title)
        tariffTitle?.setText(R.string.order_detail_tariff_title)
        paymentTitle?.setText(R.string.order_detail_payments_title)
        requirementsTitle?.setText(R.string.requirements_views_list_title)
        preOrderTitle?.setText(R.string.requirements_views_pre_order_title)
        commentTitle?.text = getCommentTitle()
        phoneTitle?.setText(R.string.menu_select_other_phone_desc)
        partnerInfoTitle?.setText(R.string.transporter_view_header)
    }

    // ======================================================================
    // Click listener setup
    // ======================================================================

    private fun setupClickListeners() {
        // Each setup method installs one handler. The handlers re-check permissions on every click
        // instead of relying only on the enabled flags that updateClickableStates sets.
        setupTrackClick()
        setupTariffClick()
        setupPaymentClick()
        setupRequirementsClick()
        setupPreOrderClick()
        setupCommentClick()
        setupPhoneClick()
        setupPartnerInfoClick()
        setupFlightNumberClick()
    }

    /**
     * The scroll coordinates are ignored. Each scroll event recomputes reachability in both
     * directions through notifyScrollState and forwards it to the listener.
     */
    private fun setupScrollListener() {
        scrollView?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            notifyScrollState()
        })
    }

    /**
     * Sends a route edit request. isOnlinePayment is read once, when the handler is installed, and
     * kept for the life of the view. The click first bails out in the case described below. It
     * then requires canEditTrack, either recommended crews enabled or a new order, and ownership.
     * The analytics event is logged whenever those pass, but the listener is told only when the
     * captured payment flag was true. With no selected crew type, the bail-out is skipped
     * entirely.
     */
    private fun setupTrackClick() {
        val isOnlinePayment = OrderFacade.getInstance().isOnlinePayment()

        trackClickable?.setOnClickListener { _ ->
            val crewType = getSelectedCrewType()
            // Because && binds tighter than ||, this reads: a crew type is selected and (the order
            // is an auction, or the listener is null or read-only, or the type is none of
            // normal-or-bus, delivery, super group and hidden). For example, a selected delivery
            // type with a non-read-only listener on a normal order passes through to the checks
            // below.
            if (crewType != null && (isAuctionOrder() || listener?.isReadOnly() != false ||
                    !crewType.isNormalOrBusType && !crewType.isDeliveryType &&
                    !crewType.isSuperGroup && !crewType.isHidden)) {
                return@setOnClickListener
            }
            if (canEditTrack() && (OrderFacade.getInstance().isRecommendedCrewEnabled() || isNewOrder) && isOrderOwner()) {
                sendAddressEditEvent()
                if (isOnlinePayment) {
                    listener?.onTrackEditRequested()
                }
            }
        }
    }

    /**
     * Opens tariff selection only when OrderFacade allows editing the whole order, the listener
     * reports not read-only, the order is not an auction, the filtered type list from
     * DraraRexManager exists and is non-empty, and the user owns the order. Unlike the track and
     * requirements handlers, this one has no online-payment gate.
     */
    private fun setupTariffClick() {
        tariffClickable?.setOnClickListener { _ ->
            if (OrderFacade.getInstance().canEditOrderAll()) {
                val shouldShow = listener?.isReadOnly() == false && !isAuctionOrder()

                if (shouldShow) {
                    val filteredDraraRex = DraraRexManager.getInstance().loadFilteredDraraRex()
                    val types = filteredDraraRex?.draraRex
                    val hasTypes = types != null && types.isNotEmpty()

                    if (hasTypes && isOrderOwner()) {
                        sendCrewTypeEditEvent()
                        listener?.onTariffEditRequested()
                    }
                }
            }
        }
    }

    /**
     * Needs PaymentSettings to allow changing the payment type, a non-read-only listener, a
     * non-auction order and OrderFacade.canEditPayments. The crew-type select analytics event is
     * logged just before the listener is asked to open payment editing.
     */
    private fun setupPaymentClick() {
        paymentClickable?.setOnClickListener { _ ->
            if (PaymentSettings.canChangePaymentType()) {
                val shouldShow = listener?.isReadOnly() == false &&
                    !isAuctionOrder() &&
                    OrderFacade.getInstance().canEditPayments()

                if (shouldShow) {
                    sendCrewTypeSelectEvent()
                    listener?.onPaymentEditRequested()
                }
            }
        }
    }

    /**
     * Editing requirements needs three things: the created order's crew type (or FakeCrewType) has
     * requirements, the order is new, and the user owns it. A non-read-only listener and a
     * non-auction order are also required. The event is logged before the captured online-payment
     * flag is checked, so in offline mode the click only records analytics.
     */
    private fun setupRequirementsClick() {
        val isOnlinePayment = OrderFacade.getInstance().isOnlinePayment()

        requirementsClickable?.setOnClickListener { _ ->
            if (hasRequirementsForCrewType() && isNewOrder && isOrderOwner()) {
                val shouldShow = listener?.isReadOnly() == false && !isAuctionOrder()

                if (shouldShow) {
                    sendRequirementsEditEvent()
                    if (isOnlinePayment) {
                        listener?.onRequirementsEditRequested()
                    }
                }
            }
        }
    }

    /**
     * The lookup result is dereferenced without ?., so the layout must contain
     * pre_order_date_time_clickable or construction throws. isPreOrderEditable already requires
     * online payment and ownership. This handler additionally needs a non-auction order that is
     * either prior or new.
     */
    private fun setupPreOrderClick() {
        val isOnlinePayment = OrderFacade.getInstance().isOnlinePayment()

        findViewById<View>(R.id.pre_order_date_time_clickable).setOnClickListener { _ ->
            if (isPreOrderEditable() && !isAuctionOrder()) {
                if (isPriorOrder() || isNewOrder) {
                    sendTimeEditEvent()
                    if (isOnlinePayment) {
                        listener?.onTimeEditRequested()
                    }
                }
            }
        }
    }

    /**
     * Both the live online-payment flag and the one captured at setup must be true. A payment-mode
     * change in either direction after construction therefore leaves the comment uneditable.
     * Editing also needs a non-auction order, a non-read-only listener, a new order and ownership.
     * No analytics event is sent for this edit.
     */
    private fun setupCommentClick() {
        val isOnlinePayment = OrderFacade.getInstance().isOnlinePayment()

        commentClickable?.setOnClickListener { _ ->
            if (OrderFacade.getInstance().isOnlinePayment() && !isAuctionOrder()) {
                val shouldEdit = listener?.isReadOnly() == false &&
                    isNewOrder &&
                    isOrderOwner()

                if (shouldEdit && isOnlinePayment) {
                    listener?.onCommentEditRequested()
                }
            }
        }
    }

    /**
     * This follows the same gate as the comment handler: live and captured online-payment flags,
     * no auction, a non-read-only listener, a new order and ownership. It then asks the listener
     * to edit the phone.
     */
    private fun setupPhoneClick() {
        val isOnlinePayment = OrderFacade.getInstance().isOnlinePayment()

        phoneClickable?.setOnClickListener { _ ->
            if (OrderFacade.getInstance().isOnlinePayment() && !isAuctionOrder()) {
                val shouldEdit = listener?.isReadOnly() == false &&
                    isNewOrder &&
                    isOrderOwner()

                if (shouldEdit && isOnlinePayment) {
                    listener?.onPhoneEditRequested()
                }
            }
        }
    }

    /**
     * The partner info screen is requested only when hasPartnerInfo finds driver or partner text,
     * or a client-agreement crew type, on the assigned crew.
     */
    private fun setupPartnerInfoClick() {
        partnerInfoClickable?.setOnClickListener { _ ->
            if (hasPartnerInfo()) {
                listener?.onPartnerInfoRequested()
            }
        }
    }

    /**
     * Every condition here is read at click time. Announcements must be on, the listener must
     * report not read-only, the user must own the order, isCurrentOrder must hold (a created order
     * not converted from prior), and payment must be online. isNewOrder plays no part here, so a
     * flight number can be edited on an order in progress.
     */
    private fun setupFlightNumberClick() {
        flightNumberClickable?.setOnClickListener { _ ->
            if (OrderFacade.getInstance().isAnnouncementOn()) {
                val shouldEdit = listener?.isReadOnly() == false &&
                    isOrderOwner() &&
                    isCurrentOrder() &&
                    OrderFacade.getInstance().isOnlinePayment()

                if (shouldEdit) {
                    listener?.onFlightNumberEditRequested()
                }
            }
        }
    }

    // ======================================================================
    // Refresh
    // ======================================================================

    override fun showAlert() {
        // This is the full refresh. updateClickableStates reads isNewOrder before updateOrderState
        // rewrites it from the state string, so those enabled flags use the value from the
        // previous pass. updateOrderState runs after the section updates on purpose, so its
        // apply*State icon visibilities override the icon values the section methods just set.
        // updateFlightNumberViews runs last and is not overridden by the state icons.
        addressView?.showAlert()
        updateCrewInfoView()
        updatePartnerInfoViews()
        updateStatusMessage()
        updateClickableStates()
        updateAddressView()
        updateTariffName()
        updateOrderCost()
        updatePaymentVisibility()
        updateRequirementsViews()
        updatePreOrderViews()
        updateCommentViews()
        updatePhoneViews()
        updateOrderState()
        updateFlightNumberViews()
    }

    /**
     * Refreshes only the status line. It is meant for cases where the order state text changed but
     * the sections did not.
     */
    fun refreshStatusMessage() {
        updateStatusMessage()
    }

    /**
     * Call this when the view leaves the screen. The Rx interval's callbacks capture this view and
     * keep running until disposed, and the crossfader and combined timer would otherwise keep
     * animating. It is safe to call repeatedly because each part checks for null or resets its
     * state.
     */
    fun release() {
        detailCrewInfoView?.cancelImageLoad()
        val crossfader = statusCrossfader
        if (crossfader != null) {
            crossfader.stop()
            statusCrossfader = null
        }
        stopAutoSearch()
        hideCombinedTimer()
    }

    // ======================================================================
    // Public API
    // ======================================================================

    fun setDisposable(disposable: CompositeDisposable) {
        // Hands the container to the crew info view, which uses it for its image loads.
        detailCrewInfoView?.setImageLoadHandle(disposable)
    }

    fun setImagesClickHandler(listener: CrewInfoView.Listener?) {
        detailCrewInfoView?.setListener(listener)
    }

    /**
     * Only sets the flag. A later updateOrderState will overwrite it for any handled state other
     * than "new" and "driver_refused".
     */
    fun markNewOrder() {
        isNewOrder = true
    }

    /**
     * Uses !!, so a listener must be set before this is called. It always reports scrolling down
     * as allowed and scrolling up as unavailable, regardless of the real scroll position.
     */
    fun notifyScrollAllowed() {
        listener!!.onScrollStateChanged2(true, false)
    }

    // ======================================================================
    // Analytics
    // ======================================================================

    fun sendAddressEditEvent() {
        // Each analytics method logs a fixed event name with an empty Bundle, so no order details
        // travel with the event.
        AnalyticsManager.getInstance().logEvent("on_order_address_edit", Bundle())
    }

    fun sendCrewTypeEditEvent() {
        AnalyticsManager.getInstance().logEvent("on_order_crew_type_edit", Bundle())
    }

    fun sendTimeEditEvent() {
        AnalyticsManager.getInstance().logEvent("on_order_time_edit", Bundle())
    }

    fun sendCrewTypeSelectEvent() {
        AnalyticsManager.getInstance().logEvent("on_order_crew_type_edit", Bundle())
    }

    fun sendRequirementsEditEvent() {
        AnalyticsManager.getInstance().logEvent("on_order_requirements_edit", Bundle())
    }

    // ======================================================================
    // Edit icon states per order state
    // ======================================================================

    fun applyDefaultState() {
        // Used whenever payment is not online. Unlike the other apply*State methods it reads the
        // updated order, not the created one. The tariff and pre-order icons are always INVISIBLE
        // here, and the track icon appears only when canEditTrack passes and payment is online.
        val paymentsVisible = !PaymentSettings.isPaymentMethodHidden()
        val flags = OrderFacade.getInstance()
        val createdOrder = flags.getUpdatedOrder()
        val isOnlinePayment = flags.isOnlinePayment()

        trackEditIcon?.visibility = if (canEditTrack() && isOnlinePayment) View.VISIBLE else View.INVISIBLE
        tariffEditIcon?.visibility = View.INVISIBLE
        preOrderEditIcon?.visibility = View.INVISIBLE

        // The comment rows are removed only when an updated order exists and its comment is null
        // or empty. With no updated order at all, the rows stay visible with an invisible edit
        // icon.
        if (createdOrder != null && createdOrder.comment.isNullOrEmpty()) {
            commentTitle?.visibility = View.GONE
            commentEditIcon?.visibility = View.GONE
            commentContent?.visibility = View.GONE
            commentClickable?.visibility = View.GONE
            commentDivider?.visibility = View.GONE
        } else {
            commentTitle?.visibility = View.VISIBLE
            commentEditIcon?.visibility = View.INVISIBLE
            commentContent?.visibility = View.VISIBLE
            commentClickable?.visibility = View.VISIBLE
            commentDivider?.visibility = View.VISIBLE
        }

        val storedLogin = AuthManager.getInstance().getStoredLogin()

        // An order with an empty phone, or with the user's own phone, hides the phone row
        if ((createdOrder == null || !createdOrder.phoneToDial.isNullOrEmpty()) &&
            (createdOrder == null || createdOrder.phoneToDial == null || createdOrder.phoneToDial != storedLogin)) {
            // With no updated order both clauses hold, so the phone row is shown. For example,
            // phoneToDial "123" with login "456" shows the row, and phoneToDial equal to the login
            // hides it. phoneClickable is GONE in both branches, so phone editing is never
            // available in this mode.
            phoneEditIcon?.visibility = View.INVISIBLE
            phoneTitle?.visibility = View.VISIBLE
            phoneContent?.visibility = View.VISIBLE
            phoneClickable?.visibility = View.GONE
            phoneDivider?.visibility = View.VISIBLE
        } else {
            phoneEditIcon?.visibility = View.GONE
            phoneTitle?.visibility = View.GONE
            phoneContent?.visibility = View.GONE
            phoneClickable?.visibility = View.GONE
            phoneDivider?.visibility = View.GONE
        }

        // The divider is touched only when payments are hidden. When they are shown, it keeps
        // whatever visibility an earlier pass gave it.
        if (paymentsVisible) {
            if (isBonusEditable() && flags.canEditPayments()) {
                paymentEditIcon?.visibility = View.VISIBLE
            } else {
                paymentEditIcon?.visibility = View.INVISIBLE
            }
        } else {
            paymentEditIcon?.visibility = View.GONE
            paymentDivider?.visibility = View.GONE
        }
    }

    /**
     * Reached only with online payment, so the track icon depends on canEditTrack alone. The
     * tariff, comment and phone icons show for a non-read-only owner, while the pre-order icon is
     * removed, since a queued order cannot have its time edited here. The comment and phone icons
     * are GONE when OrderFacade disallows comments or the order is a friend order.
     */
    private fun applyInQueueState() {
        val paymentsVisible = !PaymentSettings.isPaymentMethodHidden()
        val flags = OrderFacade.getInstance()

        trackEditIcon?.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE

        tariffEditIcon?.visibility = if (isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE

        preOrderEditIcon?.visibility = View.GONE

        if (OrderFacade.getInstance().isCommentAllowed()) {
            commentEditIcon?.visibility = if (isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
        } else {
            commentEditIcon?.visibility = View.GONE
        }

        if (OrderFacade.getInstance().isNotFriendOrder()) {
            phoneEditIcon?.visibility = if (isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
        } else {
            phoneEditIcon?.visibility = View.GONE
        }

        if (paymentsVisible) {
            if (isBonusEditable() && flags.canEditPayments()) {
                paymentEditIcon?.visibility = View.VISIBLE
            } else {
                paymentEditIcon?.visibility = View.INVISIBLE
            }
            paymentDivider?.visibility = View.VISIBLE
        } else {
            paymentEditIcon?.visibility = View.GONE
            paymentDivider?.visibility = View.GONE
        }
    }

    /**
     * Sets the most editable icon set, used when the state is "new" or a refused new order. It
     * reads the updated order for the prior flag, so a time change the user has not sent yet
     * already decides whether the pre-order icon exists.
     */
    private fun applyNewOrderState() {
        val paymentsVisible = !PaymentSettings.isPaymentMethodHidden()
        val flags = OrderFacade.getInstance()
        val createdOrder = flags.getUpdatedOrder()

        val filteredDraraRex = DraraRexManager.getInstance().loadFilteredDraraRex()
        val visibleTypes = filteredDraraRex?.draraRex?.filter { !it.isHidden }

        trackEditIcon?.visibility = if (canEditTrack() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE

        tariffEditIcon?.let {
            // If DraraRexManager has no filtered list, this yields null and the elvis below turns
            // it into INVISIBLE. If the list exists but every type is hidden, visibleTypes is
            // empty and the icon is INVISIBLE as well. Only at least one non-hidden type, together
            // with an editable owner, shows it.
            val iconVisibility = if (visibleTypes != null) {
                if (visibleTypes.isNotEmpty() && isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
            } else {
                null
            }
            it.visibility = iconVisibility ?: View.INVISIBLE
        }

        if (paymentsVisible) {
            if (isBonusEditable() && flags.canEditPayments()) {
                paymentEditIcon?.visibility = View.VISIBLE
            } else {
                paymentEditIcon?.visibility = View.INVISIBLE
            }
            paymentDivider?.visibility = View.VISIBLE
        } else {
            paymentEditIcon?.visibility = View.GONE
            paymentDivider?.visibility = View.GONE
        }

        if (createdOrder != null && createdOrder.isPrior) {
            preOrderEditIcon?.visibility = if (isPreOrderEditable()) View.VISIBLE else View.INVISIBLE
        } else {
            preOrderEditIcon?.visibility = View.GONE
        }

        if (OrderFacade.getInstance().isCommentAllowed()) {
            commentEditIcon?.visibility = if (isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
        } else {
            commentEditIcon?.visibility = View.GONE
        }

        if (OrderFacade.getInstance().isNotFriendOrder()) {
            phoneEditIcon?.visibility = if (isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
        } else {
            phoneEditIcon?.visibility = View.GONE
        }
    }

    /**
     * Once the crew has arrived, only the track icon (through canEditTrack) and the payment icon
     * can still be visible. The other icons become INVISIBLE, which keeps their space, or GONE
     * when the section does not apply. A prior order keeps an invisible pre-order icon, and a
     * non-prior one drops it.
     */
    fun applyCrewAtPlaceState() {
        val paymentsVisible = !PaymentSettings.isPaymentMethodHidden()
        val flags = OrderFacade.getInstance()
        val createdOrder = flags.getCreatedOrder()

        trackEditIcon?.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE
        tariffEditIcon?.visibility = View.INVISIBLE
        preOrderEditIcon?.visibility = if (createdOrder != null && createdOrder.isPrior) View.INVISIBLE else View.GONE

        if (OrderFacade.getInstance().isCommentAllowed()) {
            commentEditIcon?.visibility = View.INVISIBLE
        } else {
            commentEditIcon?.visibility = View.GONE
        }

        if (OrderFacade.getInstance().isNotFriendOrder()) {
            phoneEditIcon?.visibility = View.INVISIBLE
        } else {
            phoneEditIcon?.visibility = View.GONE
        }

        if (paymentsVisible) {
            if (isBonusEditable() && flags.canEditPayments()) {
                paymentEditIcon?.visibility = View.VISIBLE
            } else {
                paymentEditIcon?.visibility = View.INVISIBLE
            }
        } else {
            paymentEditIcon?.visibility = View.GONE
            paymentDivider?.visibility = View.GONE
        }

        requirementsIcon?.visibility = View.INVISIBLE
    }

    /**
     * Uses the same icon layout as the crew-at-place state: track and payment icons may show, and
     * every other edit icon is INVISIBLE or GONE depending on whether its section applies.
     */
    fun applyClientInsideState() {
        val paymentsVisible = !PaymentSettings.isPaymentMethodHidden()
        val flags = OrderFacade.getInstance()
        val createdOrder = flags.getCreatedOrder()

        trackEditIcon?.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE
        tariffEditIcon?.visibility = View.INVISIBLE
        preOrderEditIcon?.visibility = if (createdOrder != null && createdOrder.isPrior) View.INVISIBLE else View.GONE

        if (OrderFacade.getInstance().isCommentAllowed()) {
            commentEditIcon?.visibility = View.INVISIBLE
        } else {
            commentEditIcon?.visibility = View.GONE
        }

        if (OrderFacade.getInstance().isNotFriendOrder()) {
            phoneEditIcon?.visibility = View.INVISIBLE
        } else {
            phoneEditIcon?.visibility = View.GONE
        }

        if (paymentsVisible) {
            if (isBonusEditable() && flags.canEditPayments()) {
                paymentEditIcon?.visibility = View.VISIBLE
            } else {
                paymentEditIcon?.visibility = View.INVISIBLE
            }
        } else {
            paymentEditIcon?.visibility = View.GONE
            paymentDivider?.visibility = View.GONE
        }

        requirementsIcon?.visibility = View.INVISIBLE
    }

    /**
     * Shared by "moving_to_source_address" and "crew_assigned". It sets the same icons as the
     * crew-at-place layout, only in a different order, which does not change the result.
     */
    fun applyInProgressState() {
        val paymentsVisible = !PaymentSettings.isPaymentMethodHidden()
        val flags = OrderFacade.getInstance()
        val createdOrder = flags.getCreatedOrder()

        trackEditIcon?.visibility = if (canEditTrack()) View.VISIBLE else View.INVISIBLE

        if (paymentsVisible) {
            if (isBonusEditable() && flags.canEditPayments()) {
                paymentEditIcon?.visibility = View.VISIBLE
            } else {
                paymentEditIcon?.visibility = View.INVISIBLE
            }
        } else {
            paymentEditIcon?.visibility = View.GONE
            paymentDivider?.visibility = View.GONE
        }

        tariffEditIcon?.visibility = View.INVISIBLE
        preOrderEditIcon?.visibility = if (createdOrder != null && createdOrder.isPrior) View.INVISIBLE else View.GONE

        if (OrderFacade.getInstance().isCommentAllowed()) {
            commentEditIcon?.visibility = View.INVISIBLE
        } else {
            commentEditIcon?.visibility = View.GONE
        }

        if (OrderFacade.getInstance().isNotFriendOrder()) {
            phoneEditIcon?.visibility = View.INVISIBLE
        } else {
            phoneEditIcon?.visibility = View.GONE
        }

        requirementsIcon?.visibility = View.INVISIBLE
    }

    // ======================================================================
    // Order checks
    // ======================================================================

    fun isCurrentOrder(): Boolean {
        // Returns false with no created order. Otherwise it is the inverse of
        // isPriorOrderConvertedToCurrent, so a plain current order and an unconverted prior order
        // both count as current.
        val order = OrderFacade.getInstance().getCreatedOrder() ?: return false
        return !order.isPriorOrderConvertedToCurrent
    }

    /**
     * With no created order there is nothing to auction, so every auction gate treats the order as
     * editable.
     */
    private fun isAuctionOrder(): Boolean {
        val order = OrderFacade.getInstance().getCreatedOrder()
        return if (order != null) order.isAuction else false
    }

    /**
     * Reads the created order, so a prior flag changed only on the updated order does not count
     * until the order is sent.
     */
    fun isPriorOrder(): Boolean {
        val order = OrderFacade.getInstance().getCreatedOrder()
        return if (order != null) order.isPrior else false
    }

    /**
     * With no created order, this returns true. Before an order exists, every ownership check
     * passes, which lets a draft be edited.
     */
    private fun isOrderOwner(): Boolean {
        val order = OrderFacade.getInstance().getCreatedOrder()
        return order == null || order.isOrderOwner
    }

    /**
     * Requires the exact state string "crew_at_place" on a non-auction order. This is what
     * switches updateStatusMessage into the crossfading two-line status.
     */
    private fun isCrewAtPlace(): Boolean {
        val order = OrderFacade.getInstance().getCreatedOrder() ?: return false
        return order.state != null && !order.isAuction && order.state == "crew_at_place"
    }

    /**
     * The condition simplifies to isPrior && (isReallyPrior || assignedCrew == null). For example,
     * a prior order that already has a crew but is not really prior returns false, while a prior
     * order with no crew returns true either way.
     */
    fun isPreOrderEditable(): Boolean {
        if (!OrderFacade.getInstance().isOnlinePayment()) {
            return false
        }
        val order = OrderFacade.getInstance().getCreatedOrder()
        return order != null && isOrderOwner() &&
            (order.isPrior && order.isReallyPrior || order.isPrior && order.assignedCrew == null)
    }

    /**
     * The user must own the order and the listener must report not read-only. Then either
     * OrderFacade must allow route editing or the order must be new.
     */
    fun canSelectCrewType(): Boolean {
        if (!isOrderOwner()) {
            return false
        }
        return listener?.isReadOnly() == false &&
            (OrderFacade.getInstance().canEditOrderRoute() || isNewOrder)
    }

    /**
     * A positive crewGroupId looks up the real crew type, and an unknown id returns false at once.
     * A zero or negative id asks the repository for a FakeCrewType's requirements instead. For
     * example, crewGroupId 0 with a non-empty list for the fake type gives true. No created order
     * gives false.
     */
    fun hasRequirementsForCrewType(): Boolean {
        val order = OrderFacade.getInstance().getCreatedOrder()
        var result = false
        if (order != null) {
            val crewGroupId = order.crewGroupId
            if (crewGroupId > 0) {
                val crewType = DraraRexManager.getInstance().getCrewTypeById(crewGroupId)
                if (crewType != null) {
                    val requirements = RequirementsRepository.getInstance().getSortedCopy(crewType)
                    return requirements != null && requirements.isNotEmpty()
                }
            } else {
                val requirements = RequirementsRepository.getInstance().getSortedCopy(FakeCrewType())
                if (requirements != null && requirements.isNotEmpty()) {
                    result = true
                }
            }
        }
        return result
    }

    /**
     * Not an owner, or an auction order, means false. Otherwise it returns true when the listener
     * says not read-only, OrderFacade allows editing points and isAddressPrepaid holds. If any of
     * those fails, a new order with a non-read-only listener is still allowed. So a new order
     * bypasses the points and prepaid checks but never the read-only one, and a null listener
     * always gives false.
     */
    fun canEditTrack(): Boolean {
        if (!isOrderOwner()) {
            return false
        }
        if (isAuctionOrder()) {
            return false
        }
        if (listener?.isReadOnly() != false || !OrderFacade.getInstance().canEditOrderPoints() || !isAddressPrepaid()) {
            if (!isNewOrder) {
                return false
            }
            if (listener?.isReadOnly() != false) {
                return false
            }
        }
        return true
    }

    /**
     * Only a route with exactly one non-empty address depends on OrderFacade's recommended-crew
     * flag. Zero addresses, two or more, or no created order all return true.
     */
    fun isAddressPrepaid(): Boolean {
        val addresses = getTrimmedAddresses()
        if (addresses != null && addresses.size == 1) {
            return OrderFacade.getInstance().isRecommendedCrewEnabled()
        }
        return true
    }

    /**
     * Needs the payment type to be changeable and a non-auction order. The payment edit icon
     * additionally needs OrderFacade.canEditPayments wherever it is used.
     */
    fun isBonusEditable(): Boolean {
        return PaymentSettings.canChangePaymentType() && !isAuctionOrder()
    }

    /**
     * With no selected crew type, the estimate counts as visible. formatCost and the setLine
     * helpers then show amounts by default.
     */
    fun isEstimateVisible(): Boolean {
        val selectedCrewType = getSelectedCrewType() ?: return true
        return selectedCrewType.needToShowEstimate()
    }

    /**
     * The selected crew type's own flag wins. Without one, OrderFacade's default decides whether
     * amounts get the "~" prefix.
     */
    fun isEstimateFinal(): Boolean {
        val selectedCrewType = getSelectedCrewType()
        return if (selectedCrewType != null) selectedCrewType.isEstimateIsFinal else OrderFacade.getInstance().isDefaultEstimateFinal()
    }

    /**
     * Needs a created order with an assigned crew. Any non-empty driver or partner text, or a crew
     * type that uses a client agreement, is then enough.
     */
    fun hasPartnerInfo(): Boolean {
        val order = OrderFacade.getInstance().getCreatedOrder() ?: return false
        val assignedCrew = order.assignedCrew ?: return false
        val driverInfo: CharSequence? = assignedCrew.driverInfo
        val partnerInfo: CharSequence? = assignedCrew.partnerInfo
        val crewType = DraraRexManager.getInstance().getCrewTypeById(order.crewGroupId)
        return !driverInfo.isNullOrEmpty() || !partnerInfo.isNullOrEmpty() ||
            crewType != null && crewType.isUseClientAgreement
    }

    /**
     * Returns true as soon as one accepted state matches a requirement that is not an
     * acceleration. Acceleration entries alone never make the section appear. Either list being
     * empty or null gives false.
     */
    fun hasAcceptedRequirement(acceptedRequirements: List<RequirementState>, requirements: List<Requirement>?): Boolean {
        if (acceptedRequirements.isNotEmpty() && requirements != null && requirements.isNotEmpty()) {
            for (acceptedRequirement in acceptedRequirements) {
                val matchingRequirement = acceptedRequirement.getTheSameRequirement(requirements)
                if (matchingRequirement != null && !matchingRequirement.isAcceleration) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reads the updated order, so a tariff chosen but not yet sent already counts. A null
     * crewGroupId is treated as 0 and looked up as such.
     */
    private fun getSelectedCrewType(): CrewType? {
        val order = OrderFacade.getInstance().getUpdatedOrder()
        return if (order != null) {
            val crewGroupId = (order.crewGroupId ?: 0).toInt()
            DraraRexManager.getInstance().getCrewTypeById(crewGroupId)
        } else {
            null
        }
    }

    /**
     * Returns a fresh list without null and empty addresses, or null only when there is no created
     * order. isAddressPrepaid counts its size.
     */
    private fun getTrimmedAddresses(): List<AddressAfterCreating>? {
        val order = OrderFacade.getInstance().getCreatedOrder() ?: return null
        val addresses = ArrayList<AddressAfterCreating>()
        for (address in order.addresses) {
            if (address != null && !address.isEmptyAddress) {
                addresses.add(address)
            }
        }
        return addresses
    }

    /**
     * A clientId of 0 means the order has no client account. Otherwise the client list is scanned
     * linearly and the first entry with the same id is returned, or null when nothing matches.
     */
    private fun getOrderClientInfo(): ClientInfo? {
        val order = OrderFacade.getInstance().getCreatedOrder() ?: return null
        val clientId = order.clientId
        if (clientId == 0) {
            return null
        }
        val clients = ClientInfoManager.getInstance().getClients()
        if (clients != null && clients.isNotEmpty()) {
            for (clientInfo in clients) {
                if (clientInfo.id == clientId) {
                    return clientInfo
                }
            }
        }
        return null
    }

    // ======================================================================
    // Status, crew and partner info
    // ======================================================================

    fun updateCrewInfoView() {
        // The crew view and its divider are mutually exclusive: the divider is shown exactly when
        // the crew view is hidden, whether by the host, by a missing order or by a missing
        // assigned crew.
        if (listener?.isCrewInfoHidden() == true) {
            detailCrewInfoView?.visibility = View.GONE
            crewInfoViewDivider?.visibility = View.VISIBLE
            return
        }
        val order = OrderFacade.getInstance().getCreatedOrder()
        if (order != null) {
            val assignedCrew = order.assignedCrew
            if (assignedCrew != null) {
                detailCrewInfoView?.setAvailableCrew(assignedCrew)
                detailCrewInfoView?.showAlert()
                detailCrewInfoView?.visibility = View.VISIBLE
                crewInfoViewDivider?.visibility = View.GONE
            } else {
                detailCrewInfoView?.visibility = View.GONE
                crewInfoViewDivider?.visibility = View.VISIBLE
            }
        } else {
            detailCrewInfoView?.visibility = View.GONE
            crewInfoViewDivider?.visibility = View.VISIBLE
        }
    }

    /**
     * A host that hides crew info also hides every partner row. Otherwise the title, clickable
     * area, divider and arrow appear only when a created order exists and hasPartnerInfo is true.
     */
    fun updatePartnerInfoViews() {
        if (listener?.isCrewInfoHidden() == true) {
            partnerInfoTitle?.visibility = View.GONE
            partnerInfoClickable?.visibility = View.GONE
            partnerInfoDivider?.visibility = View.GONE
            partnerInfoTitleArrow?.visibility = View.GONE
            return
        }
        if (OrderFacade.getInstance().getCreatedOrder() != null && hasPartnerInfo()) {
            partnerInfoTitle?.visibility = View.VISIBLE
            partnerInfoClickable?.visibility = View.VISIBLE
            partnerInfoDivider?.visibility = View.VISIBLE
            partnerInfoTitleArrow?.visibility = View.VISIBLE
        } else {
            partnerInfoTitle?.visibility = View.GONE
            partnerInfoClickable?.visibility = View.GONE
            partnerInfoDivider?.visibility = View.GONE
            partnerInfoTitleArrow?.visibility = View.GONE
        }
    }

    /**
     * Without a created order nothing changes. The branches are checked in order: a prior order
     * gets a static accepted message with its time. An auto-search order the host marks active
     * gets the combined timer. Any other auto-search order rotates pager messages. Every remaining
     * state gets crew status text, animated when the crew is at the place. Each branch first stops
     * the mechanisms the other branches may have started.
     */
    fun updateStatusMessage() {
        val order = OrderFacade.getInstance().getCreatedOrder() ?: return
        if (order.isPrior) {
            stopAutoSearch()
            messagesPager?.visibility = View.GONE
            combinedMessageTimerView?.visibility = View.GONE
            val message = context.getString(
                R.string.pre_order_accepted_message,
                DateTimeHelper.formatCreatedOrderTime(order, true)
            )
            detailStatusMessage?.text = message
            hideCombinedTimer()
        } else if (listener?.isAutoSearchActive() == true && order.isAutoSearchState) {
            stopAutoSearch()
            messagesPager?.visibility = View.GONE
            showCombinedTimer()
        } else if (order.isAutoSearchState) {
            startAutoSearchRotation()
            combinedMessageTimerView?.visibility = View.GONE
            // The status line is made INVISIBLE exactly when the order is unconfirmed, which is
            // the case where startAutoSearchRotation lets the messages pager take over.
            detailStatusMessage?.visibility = if (OrderFacade.getInstance().isNotConfirmed()) View.INVISIBLE else View.VISIBLE
            detailStatusMessage?.setText(R.string.order_list_state_auto_search)
        } else {
            stopAutoSearch()
            hideCombinedTimer()
            messagesPager?.visibility = View.GONE
            combinedMessageTimerView?.visibility = View.GONE
            if (isCrewAtPlace()) {
                // The crossfader is created once per arrival and only when a state text exists.
                // The extra micro_margin top padding added here is reset to 0 when the order
                // leaves crew_at_place.
                if (statusCrossfader == null) {
                    val state: CharSequence? = order.state
                    if (!state.isNullOrEmpty()) {
                        val crossfader = StatusCrossfader()
                        crossfader.start(detailStatusMessage, subStatusMessage)
                        statusCrossfader = crossfader
                        subStatusMessage?.visibility = View.VISIBLE
                        detailStatusMessage?.let {
                            it.setPaddingRelative(
                                it.paddingStart,
                                resources.getDimension(R.dimen.micro_margin).toInt(),
                                it.paddingEnd,
                                it.paddingBottom
                            )
                        }
                    }
                }
            } else {
                val crossfader = statusCrossfader
                if (crossfader != null) {
                    crossfader.stop()
                    statusCrossfader = null
                }
                detailStatusMessage?.let { it.setPaddingRelative(it.paddingStart, 0, it.paddingEnd, it.paddingBottom) }
                // Leaving crew_at_place stops any running crossfader and removes the second line.
                // The status text is built by the crew info view from the state string and the
                // created order, using a two-argument pattern.
                detailStatusMessage?.text = detailCrewInfoView?.getStatusText(order.state, order, "%s %s")
                detailStatusMessage?.visibility = View.VISIBLE
                subStatusMessage?.text = null
                subStatusMessage?.visibility = View.GONE
            }
        }
    }

    /**
     * With a selected crew type, the track area is enabled only for normal-or-bus, delivery, super
     * group or hidden types that also pass canEditTrack. Without one it falls back to
     * canSelectCrewType. The tariff, requirements, comment and phone areas all need online payment
     * and a new order.
     */
    fun updateClickableStates() {
        val selectedCrewType = getSelectedCrewType()
        if (selectedCrewType != null) {
            trackClickable?.isEnabled = (selectedCrewType.isNormalOrBusType
                    || selectedCrewType.isDeliveryType
                    || selectedCrewType.isSuperGroup
                    || selectedCrewType.isHidden) && canEditTrack()
        } else {
            trackClickable?.isEnabled = canSelectCrewType()
        }
        tariffClickable?.isEnabled = OrderFacade.getInstance().isOnlinePayment() && OrderFacade.getInstance().canEditOrderAll() && isNewOrder
        requirementsClickable?.isEnabled = hasRequirementsForCrewType() && OrderFacade.getInstance().isOnlinePayment() && isNewOrder
        commentClickable?.isEnabled = OrderFacade.getInstance().isOnlinePayment() && isNewOrder
        phoneClickable?.isEnabled = OrderFacade.getInstance().isOnlinePayment() && isNewOrder
        partnerInfoClickable?.isEnabled = hasPartnerInfo()
    }

    /**
     * The first block runs only when a crew type is selected. It sets the requirements section and
     * may queue a track icon change. The state switch then rewrites isNewOrder and applies that
     * state's icon layout. Unknown states leave the icons from the previous pass, and
     * "driver_refused" reapplies the new-order layout only if the order was already marked new.
     * Offline payment always takes the default layout.
     */
    private fun updateOrderState() {
        val updatedOrder = OrderFacade.getInstance().getUpdatedOrder()
        val isOnlinePayment = OrderFacade.getInstance().isOnlinePayment()
        val selectedCrewType = getSelectedCrewType()

        if (selectedCrewType != null) {
            val sortedRequirements = RequirementsRepository.getInstance().getSortedCopy(selectedCrewType)
            val acceptedStates = updatedOrder?.requirementsStates

            val hasRequirements = sortedRequirements != null && sortedRequirements.isNotEmpty()
            // This is a Kotlin safe cast; it is not a list conversion. hasAcceptedRequirement
            // receives null when the sorted copy is null and then returns false.
            val hasAccepted = acceptedStates != null && acceptedStates.isNotEmpty()
                && hasAcceptedRequirement(acceptedStates, sortedRequirements as List<Requirement>?)

            // Because && binds tighter than ||, the section shows when there are requirements and
            // payment is online, or when any accepted non-acceleration requirement exists. For
            // example, an offline order with one accepted requirement still shows the section,
            // without an edit icon.
            if (hasRequirements && isOnlinePayment || hasAccepted) {
                requirementsTitle?.visibility = View.VISIBLE
                requirementsIcon?.visibility = if (isOnlinePayment && isOrderOwner() && listener?.isReadOnly() == false) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                requirementsContainer?.visibility = View.VISIBLE
                requirementsDivider?.visibility = View.VISIBLE
                requirementsClickable?.visibility = View.VISIBLE
            } else {
                requirementsTitle?.visibility = View.GONE
                requirementsIcon?.visibility = View.GONE
                requirementsContainer?.visibility = View.GONE
                requirementsDivider?.visibility = View.GONE
                requirementsClickable?.visibility = View.GONE
            }

            val isEditable = selectedCrewType.isNormalOrBusType ||
                selectedCrewType.isSuperGroup ||
                selectedCrewType.isHidden ||
                selectedCrewType.isDeliveryType

            if (!isEditable || !canEditTrack()) {
                trackClickable?.isEnabled = false
                // The posted runnable runs after this method returns, so after the state switch
                // below has set the track icon. When the type is not editable or canEditTrack
                // fails, the icon therefore ends INVISIBLE even if an apply*State method made it
                // VISIBLE.
                trackEditIcon?.post { hideEditIcon() }
            } else {
                trackEditIcon?.post { refreshEditIcon() }
            }
        }

        if (isOnlinePayment) {
            // With online payment but no created order or no state string, the method returns here
            // and no icon layout is applied.
            val state = OrderFacade.getInstance().getCreatedOrder()?.state ?: return
            when (state) {
                "moving_to_source_address", "crew_assigned" -> {
                    isNewOrder = false
                    applyInProgressState()
                }
                "crew_at_place" -> {
                    isNewOrder = false
                    applyCrewAtPlaceState()
                }
                "in_queue" -> {
                    isNewOrder = false
                    applyInQueueState()
                }
                "new" -> {
                    isNewOrder = true
                    applyNewOrderState()
                }
                "client_inside" -> {
                    isNewOrder = false
                    applyClientInsideState()
                }
                "driver_refused" -> {
                    if (isNewOrder) {
                        applyNewOrderState()
                    }
                }
            }
        } else {
            applyDefaultState()
        }
    }

    private fun refreshEditIcon() {
        trackEditIcon?.visibility
        if (canEditTrack()) {
            listener?.isReadOnly()
        }
    }

    private fun hideEditIcon() {
        trackEditIcon?.visibility = View.INVISIBLE
    }

    // ======================================================================
    // Auto search messages and timer
    // ======================================================================

    private fun showCombinedTimer() {
        // The view is shown first. The timer is only started when it is not already running.
        combinedMessageTimerView?.visibility = View.VISIBLE
        // The timer start is guarded by isTimerRunning, so repeated showAlert calls in the same
        // auto-search state do not restart the countdown.
        val timerView = combinedMessageTimerView
        if (timerView != null && !timerView.isTimerRunning()) {
            combinedMessageTimerView?.startTimer()
        }
    }

    /**
     * Stops the timer before hiding its view, so a hidden timer never keeps ticking. It is called
     * from both release and stopAutoSearch paths.
     */
    private fun hideCombinedTimer() {
        combinedMessageTimerView?.stopTimer()
        combinedMessageTimerView?.visibility = View.GONE
    }

    /**
     * Rotation is shown only while OrderFacade reports the order as unconfirmed; otherwise the
     * pager is just hidden. The interval starts at 0, so the first message appears at once.
     * onBackpressureLatest drops ticks the main thread has not consumed. Messages are pushed only
     * while the order is in the new state, but the interval keeps running until stopAutoSearch
     * disposes it. Because only stopAutoSearch clears the field, a later call never starts a
     * second interval.
     */
    private fun startAutoSearchRotation() {
        if (OrderFacade.getInstance().isNotConfirmed()) {
            if (visibility == View.VISIBLE) {
                messagesPager?.setMicroPadding()
            }
            if (autoSearchSubscription == null) {
                val errorLogger = ErrorLogger.instance()
                // Shows the next auto search message every 10 seconds
                autoSearchSubscription = Flowable.interval(0L, 10L, TimeUnit.SECONDS)
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { _ -> getAutoSearchMessageFlowable() }
                    .subscribe({ message ->
                        if (OrderFacade.getInstance().isNewOrderState()) {
                            messagesPager?.visibility = View.VISIBLE
                            messagesPager?.showNextMessage(message)
                        }
                    }, { error -> errorLogger.log(error) })
            }
        } else {
            messagesPager?.visibility = View.GONE
        }
    }

    /**
     * Resetting the index makes the next rotation start again from the first message. The pager is
     * also told to dispose its own auto-search work and is hidden, so no stale message stays on
     * screen.
     */
    private fun stopAutoSearch() {
        autoSearchIndex = 0L
        val subscription = autoSearchSubscription
        if (subscription != null) {
            subscription.dispose()
            autoSearchSubscription = null
        }
        messagesPager?.disposeAutoSearch()
        messagesPager?.visibility = View.GONE
    }

    /**
     * The wrap check runs before the read, so the index used is always between 0 and the entry
     * count minus one. For example, with three entries the sequence of indices read is 0, 1, 2, 0,
     * 1. The index is advanced after reading.
     */
    private fun getAutoSearchMessage(): String? {
        if (autoSearchIndex == MessagesPager.MessageType.entries.size.toLong()) {
            autoSearchIndex = 0L
        }
        val message = messagesPager?.getMessageText(
            MessagesPager.MessageType.fromInt(autoSearchIndex.toInt())
        )
        autoSearchIndex += 1L
        return message
    }

    /**
     * defer and fromCallable fetch a fresh message on every tick. Since observeOn comes before
     * flatMap, the fetch runs on the main thread. A null message makes !! throw inside the
     * callable; RxJava turns that into an error signal, which the logging handler receives, and
     * the interval ends.
     */
    private fun getAutoSearchMessageFlowable(): Flowable<String> {
        return Flowable.defer<String> { Flowable.fromCallable<String> { getAutoSearchMessage()!! } }
    }

    /**
     * When the content can scroll in either direction, the first value is whether it can still
     * scroll down. When it fits without scrolling, the first value is true. For example, a scroll
     * at the bottom reports (false, true), and content that fits reports (true, false).
     */
    private fun notifyScrollState() {
        val canScrollDown = scrollView?.canScrollVertically(1) ?: false
        val canScrollUp = scrollView?.canScrollVertically(-1) ?: false
        val currentListener = listener
        if (currentListener != null) {
            val allowed = if (canScrollDown || canScrollUp) canScrollDown else true
            currentListener.onScrollStateChanged2(allowed, canScrollUp)
        }
    }

    // ======================================================================
    // Sections
    // ======================================================================

    private fun updateAddressView() {
        // When no updated order exists, one is created from the current order first, so the
        // address view gets an order once the current order's state is loaded.
        val updatedOrder = OrderFacade.getInstance().getUpdatedOrder()
        if (updatedOrder != null) {
            addressView?.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            addressView?.setUpdatedOrder(updatedOrder)
            addressView?.showAlert()
        } else {
            OrderFacade.getInstance().createUpdatedOrderFromCurrent()
            addressView?.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            // The updated order is read again after createUpdatedOrderFromCurrent instead of
            // reusing the null from the first read. Both branches then set the same STATUS display
            // type.
            addressView?.setUpdatedOrder(OrderFacade.getInstance().getUpdatedOrder())
            addressView?.showAlert()
        }
    }

    /**
     * Reads the created order, so the tariff name changes only after a new tariff is sent. With no
     * created order the previous text stays. An unknown crewGroupId shows the fake crew type name.
     */
    fun updateTariffName() {
        val createdOrder = OrderFacade.getInstance().getCreatedOrder()
        if (createdOrder != null) {
            val crewGroupId = createdOrder.crewGroupId
            val translatable: Translatable? = DraraRexManager.getInstance().getCrewTypeById(crewGroupId)
            if (translatable != null) {
                tariffName?.text = translatable.name
            } else {
                tariffName?.setText(R.string.fake_crew_type_name)
            }
        }
    }

    /**
     * estimateIsFinal starts as OrderFacade.isCrewOrderAvailable and is replaced by the flag of
     * the filtered crew type whose crewTypeId matches the updated order's usedCrewType. A
     * non-final estimate gets "~", either through the format pattern or directly. For example,
     * with support on, totalSum 350.0 and a non-final estimate, the text is "~350". The amount
     * always comes from the created order.
     */
    fun updateOrderCost() {
        val orderFacade = OrderFacade.getInstance()
        val draraRexInfo = DraraRexManager.getInstance().loadFilteredDraraRex()
        var estimateIsFinal = orderFacade.isCrewOrderAvailable()
        val updatedOrder = orderFacade.getUpdatedOrder()

        if (updatedOrder != null) {
            val usedCrewType = updatedOrder.usedCrewType
            if (draraRexInfo != null) {
                val types = draraRexInfo.draraRex
                if (types != null && types.isNotEmpty()) {
                    for (crewType in types) {
                        if (usedCrewType != null && usedCrewType.crewTypeId == crewType.crewTypeId) {
                            estimateIsFinal = crewType.isEstimateIsFinal
                            break
                        }
                    }
                }
            }
        }

        val createdOrder = orderFacade.getCreatedOrder()
        val formatPattern = if (estimateIsFinal) {
            PaymentManager.getInstance().getFormatPattern()
        } else {
            "~" + PaymentManager.getInstance().getFormatPattern()
        }

        if (OrderFacade.getInstance().isCostVisible() && isEstimateVisible()) {
            if (OrderFacade.getInstance().isSupportOn()) {
                if (createdOrder != null) {
                    val cost = NumberUtils.getIntegerFormat().format(createdOrder.totalSum)
                    if (estimateIsFinal) {
                        orderCost?.text = cost
                    } else {
                        orderCost?.text = "~$cost"
                    }
                }
            } else if (createdOrder != null) {
                // Formats with the system locale from LanguageManager so the payment pattern uses
                // that locale's digits and separators. This branch also makes the cost visible
                // again; the support branch above sets only the text.
                val locale = LanguageManager.getInstance().getSystemLocale()
                orderCost?.text = String.format(locale, formatPattern, createdOrder.totalSum)
                orderCost?.visibility = View.VISIBLE
            }
        } else {
            orderCost?.text = null
            orderCost?.visibility = View.INVISIBLE
        }
    }

    /**
     * When payments are shown, the default starts with row 0 visible and rows 1 and 2 INVISIBLE.
     * updatePaymentViews then re-shows whichever rows the bonus or no-bonus layout needs, so these
     * defaults matter only when payment options are missing.
     */
    fun updatePaymentVisibility() {
        if (!PaymentSettings.isPaymentMethodHidden()) {
            paymentTitle?.visibility = View.VISIBLE
            paymentLine0Title?.visibility = View.VISIBLE
            paymentLine1Title?.visibility = View.INVISIBLE
            paymentLine2Title?.visibility = View.INVISIBLE
            paymentLine0Value?.visibility = View.VISIBLE
            paymentLine1Value?.visibility = View.INVISIBLE
            paymentLine2Value?.visibility = View.INVISIBLE
            updatePaymentViews()
        } else {
            paymentTitle?.visibility = View.GONE
            paymentLine0Title?.visibility = View.GONE
            paymentLine1Title?.visibility = View.GONE
            paymentLine2Title?.visibility = View.GONE
            paymentLine0Value?.visibility = View.GONE
            paymentLine1Value?.visibility = View.GONE
            paymentLine2Value?.visibility = View.GONE
        }
    }

    /**
     * Without payment options, nothing is cleared and the old texts remain. Otherwise all five
     * value views are blanked before the layout is chosen. The layout depends on the bonus sum,
     * which getInvoiceParams clamps at zero, so a negative bonus uses the no-bonus layout.
     */
    fun updatePaymentViews() {
        if (PaymentManager.getInstance().getPaymentOptions() != null) {
            paymentLine0Value?.text = null
            paymentLine1Value?.text = null
            paymentLine2Value?.text = null
            paymentLine01Value?.text = null
            paymentLine12Value?.text = null

            val params = getInvoiceParams()
            if (params.bonusSum > 0.0) {
                setPaymentOptionsWithBonus(params)
            } else {
                setPaymentOptionsWithoutBonus(params)
            }
        }
    }

    /**
     * The container is rebuilt from scratch on every call. The order's used attributes become text
     * lines. If there are none, a single "—" placeholder is shown when the crew type, or
     * FakeCrewType for an unknown id, has requirements and payment is online. A negative
     * crewGroupId leaves the container empty without changing visibility, and no updated order
     * changes nothing.
     */
    private fun updateRequirementsViews() {
        val updatedOrder = OrderFacade.getInstance().getUpdatedOrder()
        val isOnlinePayment = OrderFacade.getInstance().isOnlinePayment()

        if (updatedOrder != null) {
            val requirementTexts = buildRequirementLines(updatedOrder.usedAttrs)

            requirementsContainer?.removeAllViews()

            if (requirementTexts != null && requirementTexts.isNotEmpty()) {
                for (requirementText in requirementTexts) {
                    if (context != null) {
                        val textView = createAddressTextView(context)
                        textView.text = requirementText
                        requirementsContainer?.addView(textView)
                    }
                }
                requirementsContainer?.visibility = View.VISIBLE
                requirementsTitle?.visibility = View.VISIBLE
                requirementsIcon?.visibility = if (isOnlinePayment && isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
                requirementsDivider?.visibility = View.VISIBLE
            } else {
                val crewGroupId = (updatedOrder.crewGroupId ?: 0).toInt()
                if (crewGroupId >= 0) {
                    val crewType = DraraRexManager.getInstance().getCrewTypeById(crewGroupId) ?: FakeCrewType()
                    val requirements = RequirementsRepository.getInstance().getSortedCopy(crewType)
                    if (requirements != null && requirements.isNotEmpty() && isOnlinePayment) {
                        val textView = createAddressTextView(context)
                        textView.text = "—"
                        requirementsContainer?.addView(textView)
                        requirementsContainer?.visibility = View.VISIBLE
                        requirementsTitle?.visibility = View.VISIBLE
                        requirementsIcon?.visibility = if (isOnlinePayment && isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
                        requirementsDivider?.visibility = View.VISIBLE
                    } else {
                        requirementsContainer?.visibility = View.GONE
                        requirementsTitle?.visibility = View.GONE
                        requirementsIcon?.visibility = View.GONE
                        requirementsDivider?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Walks the network requirement list in repository order. It skips accelerations, entries
     * without a value type and entries with no matching state in usedAttrs. Each produced line is
     * "name - value", or just the name for a true boolean. It returns null for empty input or
     * missing network data; otherwise it returns a list, which may be empty.
     */
    private fun buildRequirementLines(usedAttrs: List<RequirementState>?): List<String>? {
        if (usedAttrs == null || usedAttrs.isEmpty()) {
            return null
        }
        val result = ArrayList<String>()
        val networkRequirements = RequirementsRepository.getInstance().getNetworkRequirements() ?: return null
        val requirements = networkRequirements.requirements ?: return null

        for (requirement in requirements) {
            if (requirement.isAcceleration) continue
            val value = requirement.value
            val valueType = value.valueType ?: continue
            val requirementState = OrdersHistoryItem.getTheSameRequirementForState(usedAttrs, requirement) ?: continue

            when (valueType) {
                // Only a true boolean is listed, as the bare name. False and missing values
                // produce nothing.
                Requirement.ValueType.BOOL -> {
                    val booleanValue = requirementState.booleanValue
                    if (booleanValue != null && booleanValue) {
                        result.add(requirement.name)
                    }
                }
                Requirement.ValueType.NUM -> {
                    val numberValue: Double = requirementState.numberValue ?: 0.0
                    // Decimal values are formatted with as many fraction digits as
                    // countDecimalPlaces reports. If the formatted text ends with the separator,
                    // or has fewer fraction digits than that count, zeros are appended. For
                    // example, a count of 2 with one formatted fraction digit gets one "0" added.
                    // Values with no fraction digits are printed as integers.
                    if (value.isDecimalValue) {
                        val numberString = numberValue.toString()
                        if (!TextUtils.isEmpty(numberString)) {
                            val floatValue = numberValue.toFloat()
                            if (NumberUtils2.countDecimalPlaces(floatValue) > 0) {
                                val decimalPlaces = NumberUtils2.countDecimalPlaces(floatValue)
                                val format = decimalFormat
                                // This mutates the shared companion decimalFormat. The minimum
                                // fraction digits set here stay in effect for every later use of
                                // it, in this view and in other instances.
                                format.minimumFractionDigits = decimalPlaces
                                val formatter = FractionFormatter(format, decimalPlaces)
                                val formatted = formatter.formatWithDigitsOf(numberString, numberValue)
                                val separatorIndex = formatted.indexOf(format.decimalFormatSymbols.decimalSeparator)
                                val fractionPart = formatted.substring(separatorIndex + 1)
                                val digitLength = fractionPart.length
                                val decimalSeparator = NumberUtils2.getDecimalSeparator2()
                                if (formatted.endsWith(decimalSeparator)) {
                                    val padded = formatted + TextHelper.repeat("0", decimalPlaces)
                                    result.add(String.format("%1\$s - %2\$s", requirement.name, padded))
                                } else if (digitLength < decimalPlaces) {
                                    val padded = formatted + TextHelper.repeat("0", decimalPlaces - digitLength)
                                    result.add(String.format("%1\$s - %2\$s", requirement.name, padded))
                                } else {
                                    result.add(String.format("%1\$s - %2\$s", requirement.name,
                                        formatter.formatWithDigitsOf(numberString, numberValue)))
                                }
                            } else {
                                result.add(String.format("%1\$s - %2\$s", requirement.name,
                                    integerFormat.format(numberValue.toLong())))
                            }
                        }
                    } else {
                        // A whole-number requirement is listed only when it differs from its
                        // default. For example, with default 1, a value of 1 is skipped and a
                        // value of 3 gives "name - 3". Fractions are truncated on both sides
                        // before comparing.
                        val defaultValue = value.decimalValue.toLong()
                        val longValue = numberValue.toLong()
                        if (defaultValue != longValue) {
                            result.add(String.format("%1\$s - %2\$s", requirement.name, integerFormat.format(longValue)))
                        }
                    }
                }
                Requirement.ValueType.NUM_LIST -> {
                    // A whole value is listed when it differs from the default. A fractional value
                    // is listed only when its truncated part differs from the truncated default.
                    // For example, with default 2.0, a value of 2.5 truncates to 2 and is skipped,
                    // while 3.5 is listed.
                    val numberValue: Double = requirementState.numberValue ?: 0.0
                    val intValue = numberValue.toInt()
                    if (numberValue - intValue == 0.0) {
                        if (value.decimalValue != numberValue) {
                            result.add(String.format("%1\$s - %2\$s", requirement.name,
                                integerFormat.format(numberValue.toLong())))
                        }
                    } else if (value.decimalValue.toLong() != numberValue.toLong()) {
                        val numberString = numberValue.toString()
                        if (!TextUtils.isEmpty(numberString)) {
                            val decimalPlaces = NumberUtils2.countDecimalPlaces(numberValue.toFloat())
                            val formatter = FractionFormatter(decimalFormat, decimalPlaces)
                            result.add(String.format("%1\$s - %2\$s", requirement.name,
                                formatter.formatWithDigitsOf(numberString, numberValue)))
                        }
                    }
                }
                Requirement.ValueType.ENUM -> {
                    // The stored number is matched against each enum entry's integer value. Every
                    // matching entry adds a line, an empty name prints as "—", and a null name is
                    // skipped.
                    val numberValue: Double = requirementState.numberValue ?: 0.0
                    val enumValues = value.typeEnumValues
                    if (enumValues != null && enumValues.isNotEmpty()) {
                        for (enumValueItem in value.typeEnumValues) {
                            if (enumValueItem.value == numberValue.toInt()) {
                                var name = enumValueItem.name
                                if (name != null) {
                                    if (TextUtils.isEmpty(name)) {
                                        name = "—"
                                    }
                                    result.add(String.format("%1\$s - %2\$s", requirement.name, name))
                                }
                            }
                        }
                    }
                }
                Requirement.ValueType.STR -> {
                    val strValue: CharSequence = requirementState.stringValue ?: ""
                    if (strValue.length > 0) {
                        result.add(String.format("%1\$s - %2\$s", requirement.name, strValue))
                    }
                }
                Requirement.ValueType.DATE_TIME, Requirement.ValueType.DATE -> {
                    // The stored value is treated as seconds and shifted by the device offset
                    // before being converted to milliseconds. For example, 1000 seconds with an
                    // offset of 100 gives Date(900000). A zero or missing value is not listed.
                    // Seconds appear in the time only when the requirement asks for them.
                    val seconds = requirementState.numberValue?.toLong() ?: 0L
                    if (seconds > 0L) {
                        val dateMillis = (seconds - OrderTimeManager.getInstance().getDeviceOffsetSeconds()) * 1000L
                        val date = Date(dateMillis)
                        val formatted: CharSequence = if (valueType == Requirement.ValueType.DATE) {
                            OrderTimeManager.getInstance().formatDate(date, "dd.MM.yyyy")
                        } else {
                            OrderTimeManager.getInstance().formatDate(
                                date,
                                if (requirement.value.isUseSecondsForDateTime) "dd.MM.yyyy HH:mm:ss" else "dd.MM.yyyy HH:mm"
                            )
                        }
                        if (formatted.length > 0) {
                            result.add(String.format("%1\$s - %2\$s", requirement.name, formatted))
                        }
                    }
                }
                else -> {}
            }
        }
        return result
    }

    /**
     * Builds the row used for requirement lines and the "—" placeholder: full width, wrapping
     * height, secondary text size and color, cut after two lines with a trailing ellipsis.
     */
    fun createAddressTextView(context: Context): EllipsizedTextView {
        val textView = EllipsizedTextView(context)
        // The text size is given in pixels because getDimension already returns pixels.
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        textView.setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.secondary_text_size))
        textView.maxLines = 2
        textView.ellipsize = TextUtils.TruncateAt.END
        return textView
    }

    /**
     * Reads the updated order, so an unsent time change is already shown. The date text is
     * replaced only when both the string time and the timezone exist; otherwise the previous text
     * stays while the rows are still shown. The method does nothing without an updated order.
     */
    fun updatePreOrderViews() {
        val updatedOrder = OrderFacade.getInstance().getUpdatedOrder()
        if (updatedOrder != null) {
            if (updatedOrder.isPrior) {
                if (updatedOrder.departureTimeInStringFormat != null && updatedOrder.departureTimezone != null) {
                    preOrderDateTime?.text = DateTimeHelper.formatUpdatedOrderTime(updatedOrder, true)
                }

                preOrderTitle?.visibility = View.VISIBLE
                preOrderEditIcon?.visibility = if (isPreOrderEditable()) View.VISIBLE else View.INVISIBLE
                preOrderDateTime?.visibility = View.VISIBLE
                preOrderDivider?.visibility = View.VISIBLE
            } else {
                preOrderTitle?.visibility = View.GONE
                preOrderEditIcon?.visibility = View.GONE
                preOrderDateTime?.visibility = View.GONE
                preOrderDivider?.visibility = View.GONE
            }
        }
    }

    /**
     * An empty or missing comment shows "—", so the row keeps its height. When comments are
     * allowed but there is no updated order, nothing changes. The clickable area is touched only
     * in the disallowed branch, where it is removed.
     */
    fun updateCommentViews() {
        if (OrderFacade.getInstance().isCommentAllowed()) {
            val updatedOrder = OrderFacade.getInstance().getUpdatedOrder()
            if (updatedOrder != null) {
                val comment = updatedOrder.comment
                if (comment != null && comment.length > 0) {
                    commentContent?.text = updatedOrder.comment
                } else {
                    commentContent?.text = "—"
                }
                commentTitle?.visibility = View.VISIBLE
                commentContent?.visibility = View.VISIBLE
                commentEditIcon?.visibility = if (isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
                commentDivider?.visibility = View.VISIBLE
            }
        } else {
            commentTitle?.visibility = View.GONE
            commentContent?.visibility = View.GONE
            commentEditIcon?.visibility = View.GONE
            commentDivider?.visibility = View.GONE
            commentClickable?.visibility = View.GONE
        }
    }

    /**
     * With offline payment, an order without a flight number hides the whole block and returns
     * early. Otherwise the block appears only when announcements are on and the created order is
     * prior, with "—" for a missing number. The edit icon needs online payment, ownership and
     * isCurrentOrder.
     */
    fun updateFlightNumberViews() {
        val orderFacade = OrderFacade.getInstance()
        val order = orderFacade.getUpdatedOrder()

        if (!orderFacade.isOnlinePayment() && order != null) {
            val flightNumber: CharSequence? = order.flightNumber
            if (flightNumber.isNullOrEmpty()) {
                flightNumberIcon?.visibility = View.GONE
                flightNumberTitle?.visibility = View.GONE
                flightNumberNumber?.visibility = View.GONE
                flightNumberClickable?.visibility = View.GONE
                return
            }
        }

        if (orderFacade.isAnnouncementOn() && isPriorOrder()) {
            if (order != null) {
                flightNumberTitle?.setText(R.string.menu_select_flight_number_title)
                val flightNumber: CharSequence? = order.flightNumber
                flightNumberNumber?.text = if (!flightNumber.isNullOrEmpty()) order.flightNumber else "—"
            }
            flightNumberIcon?.visibility = if (orderFacade.isOnlinePayment() && isOrderOwner() && isCurrentOrder()) View.VISIBLE else View.INVISIBLE
            flightNumberTitle?.visibility = View.VISIBLE
            flightNumberNumber?.visibility = View.VISIBLE
            flightNumberClickable?.visibility = View.VISIBLE
        } else {
            flightNumberIcon?.visibility = View.GONE
            flightNumberTitle?.visibility = View.GONE
            flightNumberNumber?.visibility = View.GONE
            flightNumberClickable?.visibility = View.GONE
        }
    }

    fun loadMoreIcon() {
        // The arrow drawable is loaded once at construction; only its visibility changes
        // afterwards.
        partnerInfoTitleArrow?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more))
    }

    /**
     * The number is shown only when it is set, a stored login exists, and the number differs from
     * that login. The text is the masked phone followed by the passenger name. Any other case
     * shows "—". The divider appears only for prior orders. Friend orders remove the whole
     * section.
     */
    fun updatePhoneViews() {
        if (OrderFacade.getInstance().isNotFriendOrder()) {
            val order = OrderFacade.getInstance().getUpdatedOrder()
            val storedLogin: CharSequence? = AuthManager.getInstance().getStoredLogin()

            if (order != null) {
                val phoneToDial = order.phoneToDial
                if (phoneToDial != null && phoneToDial.length > 0 && storedLogin != null && storedLogin.length > 0
                    && order.phoneToDial != storedLogin) {
                    val passenger = order.passenger ?: ""
                    val phone = applyPhoneTemplate(order.phoneToDial ?: "")
                    phoneContent?.text = "$phone $passenger"
                } else {
                    phoneContent?.text = "—"
                }

                phoneTitle?.visibility = View.VISIBLE
                phoneEditIcon?.visibility = if (isOrderOwner() && listener?.isReadOnly() == false) View.VISIBLE else View.INVISIBLE
                phoneContent?.visibility = View.VISIBLE

                if (order.isPrior) {
                    phoneDivider?.visibility = View.VISIBLE
                } else {
                    phoneDivider?.visibility = View.GONE
                }
            }
        } else {
            phoneTitle?.visibility = View.GONE
            phoneEditIcon?.visibility = View.GONE
            phoneContent?.visibility = View.GONE
            phoneDivider?.visibility = View.GONE
            phoneClickable?.visibility = View.GONE
        }
    }

    /**
     * Returns null for an empty number. The stored phone format is turned into slots by replacing
     * the HASH character with UNDERSCORE and parsing it; without a stored format, the library's
     * predefined RUS_PHONE_NUMBER slots are used. A terminated mask takes no characters beyond its
     * slots, and insertFront fills it from the start of the number.
     */
    private fun applyPhoneTemplate(phoneNumber: String): String? {
        var result: String? = null
        if (!TextUtils.isEmpty(phoneNumber)) {
            val phoneMask = AuthManager.getInstance().getFormattedPhone()
            val slots = if (phoneMask == null) {
                PredefinedSlots.RUS_PHONE_NUMBER
            } else {
                PhoneNumberUnderscoreSlotsParser().parseSlots(
                    phoneMask.replace(PhoneNumberHelper.HASH.toString(), PhoneNumberHelper.UNDERSCORE.toString(), true)
                )
            }
            val mask = MaskImpl.createTerminated(slots!!)
            mask.insertFront(phoneNumber)
            result = mask.toString()
        }
        return result
    }

    /**
     * Removes every horizontal ellipsis character from the comment hint, so a hint that ends with
     * one can serve as a section title.
     */
    private fun getCommentTitle(): String {
        val title = resources.getString(R.string.finish_order_comment_hint)
        return if (title.contains("\u2026")) Regex("\u2026").replace(title, "") else title
    }

    // ======================================================================
    // Payment lines
    // ======================================================================

    private fun getInvoiceParams(): OrderStatisticsView.InvoiceParams {
        // Bonus, cash and cashless sums are clamped at zero; the commission is used as it is. With
        // a bank card, the card sum is raised to at least the raw cash sum. For example, cardSum 0
        // and cashSum 500 give 500. The pay system comes first from the created order's flags. If
        // those set none, it comes from the options, in a different priority order, and it may
        // stay null.
        val paymentOptions = PaymentManager.getInstance().getPaymentOptions()
        val bonusSum = paymentOptions.calculatedBonusSum.coerceAtLeast(0.0)
        val cashSum = paymentOptions.cashSum.coerceAtLeast(0.0)
        val cashlessSum = paymentOptions.cashlessSum.coerceAtLeast(0.0)
        val cardSum = if (paymentOptions.isClientUseBankCard) paymentOptions.cardSum.coerceAtLeast(paymentOptions.cashSum) else paymentOptions.cardSum
        val cardCommission = paymentOptions.cardCommission
        val createdOrder = OrderFacade.getInstance().getCreatedOrder()
        var clientName: String? = null
        var paySystem: OrdersHistoryItem.PaySystem? = null

        if (createdOrder != null) {
            clientName = createdOrder.clientName
            if (createdOrder.isGooglePayUsed) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY
            } else if (paymentOptions.isQrPaymentSystem) {
                paySystem = OrdersHistoryItem.PaySystem.QR
            } else if (createdOrder.isSberPayUsed) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY
            } else if (createdOrder.isCardPayUsed) {
                paySystem = OrdersHistoryItem.PaySystem.CARD
            }
        }

        if (paySystem == null) {
            if (paymentOptions.useGooglePay()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY
            } else if (paymentOptions.useSberPay()) {
                paySystem = OrdersHistoryItem.PaySystem.SBER_PAY
            } else if (paymentOptions.useQR()) {
                paySystem = OrdersHistoryItem.PaySystem.QR
            } else if (paymentOptions.useCard()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD
            }
        }

        return OrderStatisticsView.InvoiceParams(bonusSum, cashSum, cashlessSum, cardSum, cardCommission, clientName, paySystem)
    }

    /**
     * Returns an empty string when the estimate is hidden. Otherwise it adds "~" for a non-final
     * estimate and uses the integer format when support is on, or PaymentManager.formatSum when it
     * is off. For example, 420.0, not final, with support on gives "~420".
     */
    fun formatCost(total: Double): String {
        val supportOn = OrderFacade.getInstance().isSupportOn()
        val paymentManager = PaymentManager.getInstance()
        val estimateVisible = isEstimateVisible()
        var prefix = ""
        if (estimateVisible) {
            if (!isEstimateFinal()) {
                prefix = "~"
            }
            if (supportOn) {
                return prefix + NumberUtils.getIntegerFormat().format(total)
            }
            return prefix + paymentManager.formatSum(total)
        }
        return ""
    }

    /**
     * A missing or empty client name falls back to the localized cashless label with its colons
     * removed.
     */
    private fun formatCashlessLabel(clientName: String?): String? {
        var label = clientName
        if (TextUtils.isEmpty(label)) {
            label = resources.getString(R.string.order_statistics_cashless).replace(":", "")
        }
        return label
    }

    /**
     * Row 0 always carries the bonus amount in the float format. What follows depends on the sums.
     * A card sum fills rows 1 and 2, with the amount in paymentLine12Value for card payments and
     * in the row values otherwise. Cash plus cashless fills rows 1 and 2 separately, cashless
     * alone fills row 1, and cash alone fills row 1 or leaves only the bonus.
     */
    private fun setPaymentOptionsWithBonus(params: OrderStatisticsView.InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()
        PaymentSettings.getFloatFormat()
        val bonusesResId = R.string.order_statistics_bonuses
        val floatFormat = PaymentSettings.getFloatFormat()
        val bonusText = String.format(floatFormat, params.bonusSum)
        setLine0(bonusesResId, bonusText)

        paymentLine0Title?.visibility = View.VISIBLE
        paymentLine0Value?.visibility = View.VISIBLE

        if (params.cardSum > 0.0) {
            // Labels and amounts for the card are written only when the order's client is found.
            // The visibility changes after this block run either way, so the rows keep whatever
            // text was last written into them.
            val clientInfo = getOrderClientInfo()
            if (clientInfo != null) {
                if (OrderFacade.getInstance().isSupportOn()) {
                    if (isCardPayment(params)) {
                        showClientTypeInLine1(getPaymentTypeLabel(params), formatCost(params.cardSum), clientInfo)
                    } else {
                        setLine1Text(getPaymentTypeLabel(params), formatCost(params.cardSum))
                    }
                } else if (isCardPayment(params)) {
                    val paymentOptions = paymentManager.getPaymentOptions()
                    if (paymentOptions != null && paymentOptions.useSberPay()) {
                        setLine1Text("SberPay", formatCost(params.cardSum))
                        paymentLine2Title?.visibility = View.GONE
                        paymentLine2Value?.visibility = View.GONE
                    } else {
                        val sbpOptions = paymentManager.getPaymentOptions()
                        if (sbpOptions != null && sbpOptions.useSbpPay()) {
                            val template = context.getString(R.string.sbp_payment_option_title)
                            val card = paymentManager.getPaymentOptions().usedBankCard
                            val number = card?.number
                            val label = String.format(template, number ?: "")
                            setLine1Text(label.trim(), formatCost(params.cardSum))
                            paymentLine2Title?.visibility = View.GONE
                        } else if (paymentManager.getPaymentOptions().isSbpPaymentSystem) {
                            val template = context.getString(R.string.sbp_payment_option_title)
                            val card = if (clientInfo.isFamilyAccountForSimpleUser) {
                                paymentManager.getPaymentOptions().getUsedFamilyBankCard(clientInfo.paymentGateOwnerId)
                            } else {
                                paymentManager.getPaymentOptions().usedBankCard
                            }
                            val number = card?.number
                            val label = String.format(template, number ?: "")
                            showClientTypeInLine1(label.trim(), formatCost(params.cardSum), clientInfo)
                        } else {
                            showClientTypeInLine1(getPaymentTypeLabel(params), formatCost(params.cardSum), clientInfo)
                        }
                    }
                } else {
                    setLine1Text(getPaymentTypeLabel(params), formatCost(params.cardSum))
                }
            }
            paymentLine1Title?.visibility = View.VISIBLE
            paymentLine1Value?.visibility = View.VISIBLE
            // A positive commission takes row 2. The row is shown unless the options use SberPay,
            // since the SberPay branch above already removes row 2.
            if (params.cardCommission > 0.0) {
                if (OrderFacade.getInstance().isSupportOn()) {
                    setLine2(R.string.order_statistics_card_commission, formatCost(params.cardCommission))
                } else {
                    setLine2(R.string.order_statistics_card_commission, formatCost(params.cardCommission))
                }
                val paymentOptions = paymentManager.getPaymentOptions()
                if (paymentOptions != null && !paymentOptions.useSberPay()) {
                    paymentLine2Title?.visibility = View.VISIBLE
                    paymentLine2Value?.visibility = View.VISIBLE
                }
            } else {
                paymentLine2Title?.visibility = View.GONE
                paymentLine2Value?.visibility = View.GONE
            }
            // A card payment shows its amount in the combined slot between rows 1 and 2. Other
            // card-sum payments use the slot between rows 0 and 1 and drop row 2.
            if (isCardPayment(params)) {
                paymentLine01Value?.visibility = View.GONE
                paymentLine12Value?.visibility = View.VISIBLE
                val paymentOptions = paymentManager.getPaymentOptions()
                if (paymentOptions != null && !paymentOptions.useSberPay()) {
                    paymentLine2Title?.visibility = View.VISIBLE
                }
            } else {
                paymentLine2Title?.visibility = View.GONE
                paymentLine2Value?.visibility = View.GONE
                paymentLine01Value?.visibility = View.VISIBLE
            }
        } else {
            val cashSum = params.cashSum
            if (cashSum > 0.0 && params.cashlessSum > 0.0) {
                if (OrderFacade.getInstance().isSupportOn()) {
                    // The cash row shows cash minus bonus, so with cash 500 and bonus 100 it shows
                    // 400. The cashless amount goes to row 2 under the client name or the cashless
                    // label.
                    setLine1(R.string.order_statistics_cash, formatCost(params.cashSum - params.bonusSum))
                } else {
                    setLine1(R.string.order_statistics_cash, formatCost(params.cashSum - params.bonusSum))
                }
                paymentLine1Title?.visibility = View.VISIBLE
                paymentLine1Value?.visibility = View.VISIBLE
                setLine2Text(formatCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                paymentLine2Title?.visibility = View.VISIBLE
                paymentLine2Value?.visibility = View.VISIBLE
                paymentLine01Value?.visibility = View.VISIBLE
            } else if (params.cashlessSum > 0.0) {
                val clientInfo = getOrderClientInfo()
                if (clientInfo != null) {
                    val cost = formatCost(params.cashlessSum)
                    showClientCashlessInLine1(params.clientName, cost, clientInfo)
                } else {
                    setLine1Text(formatCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                }
                if (clientInfo != null) {
                    paymentLine1Title?.visibility = View.VISIBLE
                    paymentLine1Value?.visibility = View.VISIBLE
                    paymentLine0Value?.visibility = View.VISIBLE
                    paymentLine01Value?.visibility = View.GONE
                    paymentLine2Title?.visibility = View.VISIBLE
                    paymentLine12Value?.visibility = View.VISIBLE
                } else {
                    paymentLine1Title?.visibility = View.VISIBLE
                    paymentLine1Value?.visibility = View.VISIBLE
                    paymentLine01Value?.visibility = View.GONE
                }
                // Row 1's title loses its top padding here, so the cashless line sits directly
                // under the bonus row.
                paymentLine1Title?.let { it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom) }
            } else {
                if (cashSum > 0.0) {
                    setLine1(R.string.order_statistics_cash, formatCost(cashSum))
                    paymentLine1Title?.visibility = View.VISIBLE
                    paymentLine1Value?.visibility = View.VISIBLE
                    paymentLine2Title?.visibility = View.GONE
                    paymentLine2Value?.visibility = View.GONE
                } else {
                    paymentLine1Title?.visibility = View.GONE
                    paymentLine1Value?.visibility = View.GONE
                    paymentLine2Title?.visibility = View.GONE
                    paymentLine2Value?.visibility = View.GONE
                }
                paymentLine01Value?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Without a bonus, row 0 is free. For card payments, the client type goes to row 0 with the
     * amount in paymentLine01Value. Cash plus cashless puts cash on row 0 and cashless on row 1,
     * and the remaining cases put a single line on row 0. QR and SBER_PAY layouts hide row 0 and
     * move the label to a padded row 1.
     */
    private fun setPaymentOptionsWithoutBonus(params: OrderStatisticsView.InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()

        if (params.cardSum > 0.0) {
            val clientInfo = getOrderClientInfo()
            if (clientInfo != null) {
                if (OrderFacade.getInstance().isSupportOn()) {
                    if (isCardPayment(params)) {
                        showClientTypeInLine0(getPaymentTypeLabel(params), formatCost(params.cardSum), clientInfo)
                    } else {
                        setLine1Text(getPaymentTypeLabel(params), formatCost(params.cardSum))
                    }
                } else if (isCardPayment(params)) {
                    val paymentOptions = paymentManager.getPaymentOptions()
                    if (paymentOptions != null && paymentOptions.useSberPay()) {
                        paymentLine0Title?.text = null
                        paymentLine0Value?.text = null
                        setLine1Text("SberPay", formatCost(params.cardSum))
                    } else {
                        val sbpOptions = paymentManager.getPaymentOptions()
                        if (sbpOptions != null && sbpOptions.useSbpPay()) {
                            paymentLine0Title?.text = null
                            paymentLine0Value?.text = null
                            val template = context.getString(R.string.sbp_payment_option_title)
                            val card = paymentManager.getPaymentOptions().usedBankCard
                            val number = card?.number
                            val label = String.format(template, number ?: "")
                            setLine1Text(label.trim(), formatCost(params.cardSum))
                        } else if (paymentManager.getPaymentOptions().isSbpPaymentSystem) {
                            val template = context.getString(R.string.sbp_payment_option_title)
                            val card = if (clientInfo.isFamilyAccountForSimpleUser) {
                                paymentManager.getPaymentOptions().getUsedFamilyBankCard(clientInfo.paymentGateOwnerId)
                            } else {
                                paymentManager.getPaymentOptions().usedBankCard
                            }
                            val number = card?.number
                            val label = String.format(template, number ?: "")
                            showClientTypeInLine0(label.trim(), formatCost(params.cardSum), clientInfo)
                        } else {
                            showClientTypeInLine0(getPaymentTypeLabel(params), formatCost(params.cardSum), clientInfo)
                        }
                    }
                } else {
                    setLine1Text(getPaymentTypeLabel(params), formatCost(params.cardSum))
                }
            }
            val paymentOptions = paymentManager.getPaymentOptions()
            if (paymentOptions != null && !paymentOptions.useSberPay()) {
                paymentLine0Title?.visibility = View.VISIBLE
                paymentLine0Value?.visibility = View.VISIBLE
            } else {
                paymentLine0Title?.visibility = View.GONE
                paymentLine0Value?.visibility = View.GONE
            }
            // With a positive commission, row 1 is rewritten with the commission label and amount,
            // replacing any row 1 text written above. Without one, a card payment still shows row
            // 1 and hides the row 0 value, since the amount is in the combined slot.
            if (params.cardCommission > 0.0) {
                if (OrderFacade.getInstance().isSupportOn()) {
                    setLine1(R.string.order_statistics_card_commission, formatCost(params.cardCommission))
                } else {
                    setLine1(R.string.order_statistics_card_commission, formatCost(params.cardCommission))
                }
                paymentLine1Title?.visibility = View.VISIBLE
                paymentLine1Value?.visibility = View.VISIBLE
            } else if (isCardPayment(params)) {
                paymentLine0Value?.visibility = View.GONE
                paymentLine1Title?.visibility = View.VISIBLE
                paymentLine1Value?.visibility = View.VISIBLE
            } else {
                paymentLine1Title?.visibility = View.GONE
                paymentLine1Value?.visibility = View.GONE
            }
            paymentLine2Title?.visibility = View.GONE
            paymentLine2Value?.visibility = View.GONE
            paymentLine01Value?.visibility = View.VISIBLE
            val paySystem = params.paySystem
            // For QR and SBER_PAY, row 0 and both combined slots are cleared, and row 1 gets
            // small_margin top padding, so the single wallet line stands alone. Every other pay
            // system, including null, keeps row 1 flush with zero top padding.
            if (paySystem != OrdersHistoryItem.PaySystem.QR && paySystem != OrdersHistoryItem.PaySystem.SBER_PAY) {
                paymentLine1Title?.let { it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom) }
                paymentLine1Value?.let { it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom) }
            } else {
                paymentLine0Title?.visibility = View.GONE
                paymentLine0Value?.visibility = View.GONE
                paymentLine1Title?.visibility = View.VISIBLE
                paymentLine1Value?.visibility = View.VISIBLE
                paymentLine01Value?.text = null
                paymentLine12Value?.text = null
                paymentLine1Title?.let {
                    val paddingTop = context.resources.getDimension(R.dimen.small_margin).toInt()
                    it.setPadding(it.paddingLeft, paddingTop, it.paddingRight, it.paddingBottom)
                }
                paymentLine1Value?.let {
                    val paddingTop = context.resources.getDimension(R.dimen.small_margin).toInt()
                    it.setPadding(it.paddingLeft, paddingTop, it.paddingRight, it.paddingBottom)
                }
            }
        } else {
            val cashSum = params.cashSum
            if (cashSum > 0.0 && params.cashlessSum > 0.0) {
                if (OrderFacade.getInstance().isSupportOn()) {
                    setLine0(R.string.order_statistics_cash, formatCost(params.cashSum))
                } else {
                    setLine0(R.string.order_statistics_cash, formatCost(params.cashSum))
                }
                paymentLine0Title?.visibility = View.VISIBLE
                paymentLine0Value?.visibility = View.VISIBLE
                if (OrderFacade.getInstance().isSupportOn()) {
                    setLine1Text(formatCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                } else {
                    setLine1Text(formatCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                }
                paymentLine1Title?.visibility = View.VISIBLE
                paymentLine1Value?.visibility = View.VISIBLE
                paymentLine2Title?.visibility = View.GONE
                paymentLine2Value?.visibility = View.GONE
                paymentLine01Value?.visibility = View.VISIBLE
            } else if (params.cashlessSum > 0.0) {
                val clientInfo = getOrderClientInfo()
                if (clientInfo != null) {
                    val cost = if (OrderFacade.getInstance().isSupportOn()) formatCost(params.cashlessSum) else formatCost(params.cashlessSum)
                    showClientTypeInLine0(params.clientName, cost, clientInfo)
                } else if (OrderFacade.getInstance().isSupportOn()) {
                    setLine1Text(formatCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                } else {
                    setLine1Text(formatCashlessLabel(params.clientName), formatCost(params.cashlessSum))
                }
                paymentLine0Title?.visibility = View.VISIBLE
                paymentLine0Value?.visibility = View.VISIBLE
                if (clientInfo != null) {
                    paymentLine1Title?.visibility = View.VISIBLE
                    paymentLine1Value?.visibility = View.GONE
                    paymentLine0Value?.visibility = View.GONE
                    paymentLine01Value?.visibility = View.VISIBLE
                } else {
                    paymentLine1Title?.visibility = View.GONE
                    paymentLine1Value?.visibility = View.GONE
                    paymentLine01Value?.visibility = View.GONE
                }
                paymentLine2Title?.visibility = View.GONE
                paymentLine2Value?.visibility = View.GONE
                paymentLine1Title?.let { it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom) }
            } else if (cashSum > 0.0 || bonusFallbackEnabled) {
                if (OrderFacade.getInstance().isSupportOn()) {
                    setLine0(R.string.order_statistics_cash, formatCost(params.cashSum))
                } else {
                    setLine0(R.string.order_statistics_cash, formatCost(params.cashSum))
                }
                paymentLine0Title?.visibility = View.VISIBLE
                paymentLine0Value?.visibility = View.VISIBLE
                paymentLine1Title?.visibility = View.GONE
                paymentLine1Value?.visibility = View.GONE
                paymentLine2Title?.visibility = View.GONE
                paymentLine2Value?.visibility = View.GONE
                paymentLine01Value?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A positive card sum counts as a card payment unless the pay system is one of the five wallet
     * or QR kinds, so a null pay system counts as a card. Zero or negative card sums are never
     * card payments.
     */
    fun isCardPayment(params: OrderStatisticsView.InvoiceParams): Boolean {
        return if (params.cardSum > 0.0) {
            val paySystem = params.paySystem
            paySystem != OrdersHistoryItem.PaySystem.GOOGLE_PAY
                && paySystem != OrdersHistoryItem.PaySystem.APPLE_PAY
                && paySystem != OrdersHistoryItem.PaySystem.QR
                && paySystem != OrdersHistoryItem.PaySystem.SBER_PAY
                && paySystem != OrdersHistoryItem.PaySystem.SBP_PAY
        } else {
            false
        }
    }

    /**
     * Returns an empty label when there is no card sum. The GOOGLE_PAY, APPLE_PAY and QR pay
     * systems get their own names. Every other value, including SBER_PAY, SBP_PAY, CARD and null,
     * gets the card label with its colons removed.
     */
    fun getPaymentTypeLabel(params: OrderStatisticsView.InvoiceParams): String {
        if (params.cardSum > 0.0) {
            return when (params.paySystem) {
                OrdersHistoryItem.PaySystem.GOOGLE_PAY -> "Google Pay"
                OrdersHistoryItem.PaySystem.APPLE_PAY -> "Apple Pay"
                OrdersHistoryItem.PaySystem.QR -> context.getString(R.string.select_payment_options_qr)
                else -> resources.getString(R.string.order_statistics_card).replace(":", "")
            }
        }
        return ""
    }

    /**
     * The client type text is picked in order: an entity client first. Next comes individual,
     * unless the client is a family simple user or a family super user with employees; those cases
     * get the family text. The payment label goes to row 1's title, and the amount goes to the
     * combined slot, blanked when costs are hidden.
     */
    fun showClientTypeInLine0(paymentLabel: String?, paymentValue: String?, clientInfo: ClientInfo) {
        if (clientInfo.isEntityClientType) {
            paymentLine0Title?.setText(R.string.activity_balance_item_client_type_entity)
        } else if (!clientInfo.isFamilyAccountForSimpleUser && (!clientInfo.isFamilyAccountForSuperUser || !clientInfo.hasEmployees())) {
            paymentLine0Title?.setText(R.string.activity_balance_item_client_type_individual)
        } else {
            paymentLine0Title?.setText(R.string.nav_item_favorites_family_msg)
        }
        paymentLine1Title?.text = paymentLabel
        paymentLine01Value?.text = if (!OrderFacade.getInstance().isCostVisible()) null else paymentValue
    }

    /**
     * This is the same client-type choice as showClientTypeInLine0, shifted down one row: the type
     * goes to row 1, the label to row 2, and the amount to paymentLine12Value.
     */
    fun showClientTypeInLine1(paymentLabel: String?, paymentValue: String?, clientInfo: ClientInfo) {
        if (clientInfo.isEntityClientType) {
            paymentLine1Title?.setText(R.string.activity_balance_item_client_type_entity)
        } else if (!clientInfo.isFamilyAccountForSimpleUser && (!clientInfo.isFamilyAccountForSuperUser || !clientInfo.hasEmployees())) {
            paymentLine1Title?.setText(R.string.activity_balance_item_client_type_individual)
        } else {
            paymentLine1Title?.setText(R.string.nav_item_favorites_family_msg)
        }
        paymentLine2Title?.text = paymentLabel
        paymentLine12Value?.text = if (!OrderFacade.getInstance().isCostVisible()) null else paymentValue
    }

    /**
     * Used by the bonus layout for cashless-only orders. It writes the same rows as
     * showClientTypeInLine1, with the client name as the row 2 label.
     */
    fun showClientCashlessInLine1(paymentLabel: String?, paymentValue: String?, clientInfo: ClientInfo) {
        if (clientInfo.isEntityClientType) {
            paymentLine1Title?.setText(R.string.activity_balance_item_client_type_entity)
        } else if (!clientInfo.isFamilyAccountForSimpleUser && (!clientInfo.isFamilyAccountForSuperUser || !clientInfo.hasEmployees())) {
            paymentLine1Title?.setText(R.string.activity_balance_item_client_type_individual)
        } else {
            paymentLine1Title?.setText(R.string.nav_item_favorites_family_msg)
        }
        paymentLine2Title?.text = paymentLabel
        paymentLine12Value?.text = if (!OrderFacade.getInstance().isCostVisible()) null else paymentValue
    }

    /**
     * The label is the string resource with every colon removed. The amount becomes empty when the
     * estimate is hidden or the text is null, and loadLabelAndSumIfReady blanks it again when
     * costs are hidden.
     */
    fun setLine0(labelResId: Int, text: String?) {
        val label = resources.getString(labelResId).replace(":", "")
        loadLabelAndSumIfReady(paymentLine0Title, paymentLine0Value, label, if (!isEstimateVisible() || text == null) "" else text)
    }

    /**
     * The label is always written. The amount appears only when OrderFacade reports costs as
     * visible; otherwise it is set to null, so a row can show its label with no value.
     */
    fun loadLabelAndSumIfReady(label: TextView?, sum: TextView?, labelText: String?, sumText: String?) {
        label?.text = labelText
        if (OrderFacade.getInstance().isCostVisible()) {
            sum?.text = sumText
        } else {
            sum?.text = null
        }
    }

    /**
     * This is the row 1 counterpart of setLine0, with a non-null amount required. A hidden
     * estimate still empties the amount.
     */
    fun setLine1(labelResId: Int, text: String) {
        val label = resources.getString(labelResId).replace(":", "")
        loadLabelAndSumIfReady(paymentLine1Title, paymentLine1Value, label, if (!isEstimateVisible()) "" else text)
    }

    /**
     * Takes the label text directly, not a resource id. A null label becomes empty, and a null
     * amount or a hidden estimate empties the value.
     */
    fun setLine1Text(label: String?, text: String?) {
        loadLabelAndSumIfReady(paymentLine1Title, paymentLine1Value, label ?: "", if (!isEstimateVisible() || text == null) "" else text)
    }

    /**
     * Row 2 variant taking a resource label. It is used for the card commission line in the bonus
     * layout.
     */
    fun setLine2(labelResId: Int, text: String) {
        val label = resources.getString(labelResId).replace(":", "")
        loadLabelAndSumIfReady(paymentLine2Title, paymentLine2Value, label, if (!isEstimateVisible()) "" else text)
    }

    /**
     * Row 2 variant taking label text. The bonus layout uses it for the cashless line under the
     * cash row.
     */
    fun setLine2Text(label: String?, text: String?) {
        loadLabelAndSumIfReady(paymentLine2Title, paymentLine2Value, label ?: "", if (!isEstimateVisible() || text == null) "" else text)
    }

    /**
     * This is the host's contract: the on* methods receive edit and navigation requests, and the
     * is* queries drive permissions and visibility. The first argument of onScrollStateChanged2 is
     * true when the content fits without scrolling, not only when it can scroll down (see
     * notifyScrollState).
     */
    interface Listener {
        fun onPhoneEditRequested()

        fun onTimeEditRequested()

        fun onTrackEditRequested()

        fun onCommentEditRequested()

        fun onTariffEditRequested()

        fun onScrollStateChanged2(canScrollDown: Boolean, canScrollUp: Boolean)

        fun isAutoSearchActive(): Boolean

        fun onRequirementsEditRequested()

        fun isCrewInfoHidden(): Boolean

        fun isReadOnly(): Boolean

        fun onPartnerInfoRequested()

        fun onPaymentEditRequested()

        fun onFlightNumberEditRequested()
    }

    /**
     * These formatters are shared by every instance. buildRequirementLines changes decimalFormat's
     * minimum fraction digits, and that setting persists across calls and views.
     */
    companion object {
        val integerFormat: DecimalFormat = NumberUtils.getIntegerFormat()
        val decimalFormat: DecimalFormat = NumberUtils.getGroupedFormat()
    }
}
