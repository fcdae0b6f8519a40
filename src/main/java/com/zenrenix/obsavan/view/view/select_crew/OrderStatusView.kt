/*
 * Shows the row of order action buttons under the order status and switches them on and off as the
 * order moves between stages. The buttons are cancel, driver call, acceleration or price edit,
 * chat, client coming, where-am-I or SOS, and share trip. Each show* or refresh* method reads the
 * current order from the OrderFacade singleton and capability flags from the OrderStatusListener,
 * then sets each button to VISIBLE, GONE or INVISIBLE. It then calls updateButtonState to dim
 * buttons the user may not use, and updateGuidelines to move the side guidelines for the new
 * button count. Taps are ignored while the flap view is shown, and the rest are passed to the
 * listener. The listener should be set before any state method runs, because without it the
 * listener-based checks return false.
 */
package com.zenrenix.obsavan.view.view.select_crew

import app.analytics.AnalyticsManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.utils.animation_utils.AnimationSequences
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.base.ConstrainedTextView
import company.cache.TaxiCompanyRepository
import app.drararex.DraraRexManager
import app.order.OrderFacade
import app.payment.PaymentManager
import requirements.RequirementsRepository
import app.ui.base.BaseCustomView
import app.vtm.selection.VtmCityManager

/**
 * Construction inflates the layout and binds every lateinit view in init, so public methods can
 * use the views right after the constructor returns.
 */
class OrderStatusView(context: Context) : BaseCustomView(context) {
    /**
     * Each icon is resolved on first access only, so a button whose setup never runs never loads
     * its drawable.
     */
    val phoneIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_phone) }
    val accelerationIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_acceleration) }
    val clientComingIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_client_is_coming) }
    val pencilIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_pencil) }
    val confirmIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_confirm) }
    val orderCancelIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_order_cancel) }
    val shareTriplIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_share_trip) }
    val whereAmIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_whrew_am_i_large) }
    val sosIcon: Drawable? by lazy { BitmapUtils.getDrawable(context, R.drawable.ic_sos) }

    /**
     * These are assigned in bindViews, which runs from init, so they are set before any caller can
     * reach them.
     */
    lateinit var root: ConstraintLayout
    lateinit var topDivider: View
    private lateinit var cancelButton: ConstraintLayout
    private lateinit var driverCallButton: ConstraintLayout
    private lateinit var accelerationButton: ConstraintLayout
    private lateinit var chatButton: ConstraintLayout
    lateinit var msgCount: TextView
    private lateinit var clientComingButton: ConstraintLayout
    private lateinit var whereAmIButton: ConstraintLayout
    private lateinit var shareTripButton: ConstraintLayout
    private lateinit var guidelineStart: Guideline
    private lateinit var guidelineEnd: Guideline
    private lateinit var statusView: TextView
    lateinit var placeholder: BottomsPlaceholderView
    /**
     * While this view is VISIBLE, most button taps are dropped. The cancel, call, chat,
     * client-coming, where-am-I and SOS handlers and the owner path of acceleration all check it.
     * The share-trip handler and the price-change path of acceleration do not.
     */
    private lateinit var flapView: View

    /**
     * Nullable, so every listener-based check in this class (canCancelOrder, canShowChatButton,
     * isAcceptingCommands) returns false when it is unset.
     */
    private var listener: OrderStatusListener? = null

    /**
     * Makes showOrderStatus call onCompleteUpdate once. It is set there and cleared by
     * onOrderFinished and hideShareTrip, so the next showOrderStatus after either of those
     * notifies again.
     */
    private var completeNotified: Boolean = false
    /**
     * Set by showOrderStatus, which reuses the client-coming button for a confirm or cancel label.
     * showStatusForState uses it once to run setupClientComingButton again and restore the
     * original icon and text.
     */
    private var clientComingPending: Boolean = false
    /**
     * Read only by showAcceptedState, to decide whether the pulsing line placeholder inside the
     * acceleration button is shown.
     */
    private var waitForUpdateComplete: Boolean = false
    /**
     * Gates the TransitionManager delayed transitions in this class. When false, visibility
     * changes apply at once. animateHeightChange ignores it.
     */
    private var animateChanges: Boolean = false

    init {
        setupViews()
    }

    /**
     * Order matters here. The layout must be inflated into this view before bindViews looks up
     * ids, and bindViews must run before the setup methods, which dereference the lateinit
     * buttons.
     */
    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        bindViews()
        setupCancelButton()
        setupDriverCallButton()
        setupAcceleration()
        setupWhereAmIButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()
        setupMsgCount()
        // Full opacity in night mode and half opacity otherwise. hideFlap and showOrderStatus
        // apply the same rule.
        topDivider.alpha = if (SystemUtils.isNightMode()) 1.0f else .5f
    }

    override fun showAlert() {}

    /**
     * The tap has two modes chosen by the listener's isCancelAllowed. When it is true, the tap
     * requests a price change without checking the flap. Otherwise the tap only acts when the flap
     * is hidden and the user owns the order, and it then requests accept and logs the acceleration
     * event. This uses the listener-based canCancelOrder, not OrderFacade.canCancelOrder, and the
     * two can disagree.
     */
    fun setupAcceleration() {
        accelerationButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(accelerationIcon)
        accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString())
        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            listener?.let { accelListener ->
                if (canCancelOrder()) {
                    accelListener.onPriceChangeRequested()
                } else if (!flapView.visibility.equals(View.VISIBLE) && isCurrentUserOwner()) {
                    accelListener.onAcceptRequested()
                    // Runs on every owner tap, before trackAccelerateClick logs its event.
                    AnalyticsManager.getInstance().initAnalytics()
                    trackAccelerateClick()
                }
            }
        }
    }

    /**
     * The event carries an empty Bundle, so only its name is recorded.
     */
    private fun trackAccelerateClick() {
        AnalyticsManager.getInstance().logEventWithBundle("on_accelerate_click", Bundle())
    }

    /**
     * Sets the phone icon and call label. A tap is forwarded only while the flap is hidden, with
     * no ownership check.
     */
    fun setupDriverCallButton() {
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(phoneIcon)
        driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString())

        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (!flapView.visibility.equals(View.VISIBLE)) {
                listener?.onDriverCallRequested()
            }
        }
    }

    /**
     * Each call multiplies the image padding by 1.25 again, so calling this more than once grows
     * the padding each time. Taps go through onCancelConfirmed, which also checks the listener and
     * ownership.
     */
    fun setupCancelButton() {
        val cancelImage = cancelButton.findViewById<ImageView>(R.id.order_button_image)
        if (cancelImage != null) {
            cancelImage.setImageDrawable(orderCancelIcon)
            // For example, 16 px padding becomes 20 px on the first call and 25 px on a second
            // call.
            enlargePadding(cancelImage)
        }
        cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString())
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (!flapView.visibility.equals(View.VISIBLE)) {
                onCancelConfirmed()
            }
        }
    }

    /**
     * The chat button uses its own clickable id, chat_button_clickable, and its image is set by
     * updateChatIcon, not here. A tap needs the flap hidden and the user to be the owner.
     */
    fun setupChatButton() {
        chatButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())
        chatButton.findViewById<View>(R.id.chat_button_clickable)?.setOnClickListener {
            if (!flapView.visibility.equals(View.VISIBLE)) {
                if (isCurrentUserOwner()) {
                    listener?.onChatRequested()
                }
            }
        }
    }

    /**
     * What a tap does depends on the order state at tap time. At crew_at_place it notifies
     * arrival, logs two analytics events and sends on_client_coming. At client_inside it requests
     * client coming. In any other state, or for a non-owner, it does nothing. showOrderStatus may
     * later swap this button's icon and text without changing this handler.
     */
    fun setupClientComingButton() {
        clientComingButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(clientComingIcon)
        clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString())

        clientComingButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (!flapView.visibility.equals(View.VISIBLE)) {
                if (isCurrentUserOwner()) {
                    if (isCrewAtPlace()) {
                        listener?.onArrivedAtPlace()
                        AnalyticsManager.getInstance().logTermsAccepted()
                        sendClientComing()
                    } else if (isClientInside()) {
                        listener?.onClientComingRequested()
                    }
                }
            }
        }
    }

    /**
     * Logs the on_client_coming event with an empty Bundle. It is also called from the
     * client-coming tap at crew_at_place.
     */
    fun sendClientComing() {
        val bnd = Bundle()
        AnalyticsManager.getInstance().logEventWithBundle("on_client_coming", bnd)
    }

    /**
     * Only the click is wired here; the icon and text are set in showOrderStatus. Availability is
     * checked again through OrderFacade on each tap, and the flap is not checked.
     */
    fun setupShareTripButton() {
        shareTripButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (OrderFacade.getInstance().isShareTripAvailable()) {
                listener?.onShareTripRequested()
            }
        }
    }

    /**
     * Reuses whereAmIButton. It replaces the icon, text and click listener, so whichever of this
     * method or setupWhereAmIButton ran last decides what a tap on that button does.
     */
    fun setupSosButton() {
        whereAmIButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(sosIcon)
        whereAmIButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(resources.getText(R.string.sos_button_text).toString())
        whereAmIButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (!flapView.visibility.equals(View.VISIBLE)) {
                listener?.onSosRequested()
            }
        }
    }

    /**
     * Restores the where-am-I icon, text and handler on the shared button. showOrderStatus calls
     * it when the listener is not ready, and showStatusForState calls it when where-am-I applies.
     */
    fun setupWhereAmIButton() {
        whereAmIButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(whereAmIcon)
        whereAmIButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(resources.getText(R.string.where_am_i_btn_text).toString())

        whereAmIButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (!flapView.visibility.equals(View.VISIBLE)) {
                listener?.onWhereAmIRequested()
            }
        }
    }

    /**
     * Each id must exist in layout_order_status_view. The lookups assume inflate has already run.
     */
    private fun bindViews() {
        root = findViewById(R.id.root)
        topDivider = findViewById(R.id.top_divider)
        cancelButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        accelerationButton = findViewById(R.id.acceleration_button)
        chatButton = findViewById(R.id.chat_button)
        msgCount = findViewById(R.id.msg_count)
        whereAmIButton = findViewById(R.id.where_am_i_button)
        clientComingButton = findViewById(R.id.client_coming_button)
        shareTripButton = findViewById(R.id.share_trip_button)
        guidelineStart = findViewById(R.id.guideline_0)
        guidelineEnd = findViewById(R.id.guideline_1)
        statusView = findViewById(R.id.order_status)
        placeholder = findViewById(R.id.placeholder)
        flapView = findViewById(R.id.flap)
    }

    /**
     * Uses the updated order's usedCrewType, not the created order. The acceleration button
     * becomes VISIBLE only when canChangeCrewType is true and that type has at least one
     * requirement. With no updated order nothing changes, not even the guidelines.
     */
    fun updateCrewTypeVisibility() {
        val order: UpdatedOrder? = OrderFacade.getInstance().getUpdatedOrder()
        if (order != null) {
            // A requirements list for the used crew type; only whether it is empty matters below.
            val canChangeCrew = RequirementsRepository.getInstance().fetchRequirementsForCrew(order.usedCrewType)
            if (canChangeCrewType())
                accelerationButton.visibility = if (canChangeCrew.isNotEmpty())
                    View.VISIBLE
                else
                    View.GONE
            else accelerationButton.visibility = View.GONE
            updateGuidelines()
        }
    }

    /**
     * Reads the current button visibilities through hasTwoVisibleButtons, so it must run after a
     * state method has set them. Layout params are written back only when a percent actually
     * changes, which avoids an extra layout pass. With animateChanges set, the move runs as a 500
     * ms AutoTransition.
     */
    fun updateGuidelines() {
        if (animateChanges) TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500))
        val startPercent = startGuidelinePercent
        val startGuidelineParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        if (startGuidelineParams.guidePercent != startPercent) {
            startGuidelineParams.guidePercent = startPercent
            guidelineStart.layoutParams = startGuidelineParams
        }

        val endPercent = endGuidelinePercent
        val endGuidelineParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        if (endGuidelineParams.guidePercent != endPercent) {
            endGuidelineParams.guidePercent = endPercent
            guidelineEnd.layoutParams = endGuidelineParams
        }
    }

    /**
     * For example, with only cancel and call VISIBLE the count is 2, so the start guideline sits
     * at 0.12 and the end at 0.88. With three buttons shown they sit at 0.07 and 0.93.
     */
    private val startGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) START_GUIDELINE_EVEN_PERCENT else START_GUIDELINE_percent

    private val endGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) END_GUIDELINE_EVEN_PERCENT else END_GUIDELINE_percent

    /**
     * True only when a listener is set and it reports isReady. showOrderStatus uses it to choose
     * SOS over where-am-I.
     */
    private fun isAcceptingCommands(): Boolean {
        if (listener != null) {
            return listener?.isReady()?:false
        } else return false
    }

    /**
     * Each side is scaled and then truncated to an int, so 10 px becomes 12 px (12.5 rounds down)
     * and 0 stays 0.
     */
    private fun enlargePadding(imageView: ImageView) {
        val percent = 1.25
        imageView.setPadding((imageView.paddingLeft * percent).toInt(), (imageView.paddingTop * percent).toInt(), (imageView.paddingRight * percent).toInt(), (imageView.paddingBottom * percent).toInt())
        imageView.requestLayout()
    }

    // Visible while the order can be cancelled; otherwise collapses if any other button is shown.
    private val orderCancelVisibility: Int
        get() {
            // The other-buttons test includes cancelButton itself. So a cancel button that is
            // VISIBLE but can no longer cancel becomes GONE. When every button is GONE or
            // INVISIBLE it becomes INVISIBLE, which keeps its space in the row. Callers set the
            // other buttons first, because this reads their current visibility.
            return if (OrderFacade.getInstance().canCancelOrder())
                View.VISIBLE
            else if (cancelButton.visibility.equals(View.VISIBLE)
                    || driverCallButton.getVisibility().equals(View.VISIBLE)
                    || accelerationButton.getVisibility().equals(View.VISIBLE)
                    || chatButton.getVisibility().equals(View.VISIBLE)
                    || clientComingButton.getVisibility().equals(View.VISIBLE)
                    || whereAmIButton.getVisibility().equals(View.VISIBLE)
                    || shareTripButton.visibility.equals(View.VISIBLE))
                View.GONE
            else View.INVISIBLE
        }

    /**
     * The same test as orderCancelVisibility without the cancellable branch, so the result is
     * never VISIBLE. showOrderStatus applies it last. A cancel button just made VISIBLE there
     * counts itself and ends up GONE.
     */
    private val orderCancelInVisibility: Int
        get() {
            return if (cancelButton.visibility.equals(View.VISIBLE)
                    || driverCallButton.visibility.equals(View.VISIBLE)
                    || accelerationButton.visibility.equals(View.VISIBLE)
                    || chatButton.visibility.equals(View.VISIBLE)
                    || clientComingButton.visibility.equals(View.VISIBLE)
                    || whereAmIButton.visibility.equals(View.VISIBLE)
                    || shareTripButton.visibility.equals(View.VISIBLE))
                View.GONE
            else View.INVISIBLE
        }

    /**
     * Clears the loading placeholder, then shows the unavailable text in statusView.
     * onOrderFinished calls it after hiding every button.
     */
    fun showUnavailableStatus() {
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE

        statusView.setText(R.string.available_crews_status_unavailable_status)
        ScreenSwitchAnimations.setVisibilityAnimated(statusView, true) { statusView.visibility = View.VISIBLE }
    }

    /**
     * Returns null when there is no created order or its state is null, new or driver_refused. In
     * any other state it returns the order's assignedCrew, which may itself be null.
     */
    private val assignedCrew: CrewInfo?
        get() {
            val order: CreatedOrder = OrderFacade.getInstance().createdOrder ?: return null
            val state = OrderFacade.getInstance().createdOrder?.state
            return if (state == null
                    || state == "new"
                    || state == "driver_refused"
            ) {
                null
            } else order.assignedCrew
        }

    /**
     * Null whenever assignedCrew is null, so a driver phone counts only once the order is past the
     * new and driver_refused states.
     */
    private val driverPhone: String?
        get() {
            val crew = assignedCrew ?: return null
            return crew.driverPhone
        }

    /**
     * Checks in order: the current client's dispatcherPhone if it is non-empty, then the company
     * phone for the selected VTM if it is non-empty, otherwise null.
     */
    fun getDispatcherPhone(): String? {
        val currentClient: ClientInfo? = ClientInfoManager.getInstance().currentClient
        if (currentClient != null) {
            if (currentClient.dispatcherPhone.isNotEmpty()) {
                return currentClient.dispatcherPhone
            }
        }
        val currentVtm: VtmInfo? = VtmCityManager.getInstance().selectedVtm
        if (!TextUtils.isEmpty(TaxiCompanyRepository.getInstance().getCompanyPhone(currentVtm))) {
            return TaxiCompanyRepository.getInstance().getCompanyPhone(currentVtm)
        }
        return null
    }

    fun setListener(newListener: OrderStatusListener?) {
        listener = newListener
    }

    /**
     * After this, taps do nothing and every listener-based capability check returns false until a
     * new listener is set.
     */
    fun clearListener() {
        listener = null
    }

    /**
     * Takes effect on the next showAcceptedState, which shows the line placeholder while this is
     * true.
     */
    fun setWaitForUpdateComplete(waitForUpdate: Boolean) {
        waitForUpdateComplete = waitForUpdate
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string as missing.
     */
    fun hasDriverPhone(): Boolean {
        return !TextUtils.isEmpty(driverPhone)
    }

    fun hasDispatcherPhone(): Boolean {
        return !TextUtils.isEmpty(getDispatcherPhone())
    }

    /**
     * Forwards to the listener's onRefreshRequested; does nothing when no listener is set.
     */
    private fun requestRefresh() {
        if (listener != null) {
            listener?.onRefreshRequested()
        }
    }

    /**
     * Exact string match on the created order's state; false when there is no created order.
     */
    fun isCrewAtPlace(): Boolean {
        val order = OrderFacade.getInstance().createdOrder ?: return false
        return order.state == "crew_at_place"
    }

    fun isClientInside(): Boolean {
        val order = OrderFacade.getInstance().createdOrder ?: return false
        return order.state == "client_inside"
    }

    /**
     * With no created order this returns true, so owner-gated buttons stay enabled and owner-only
     * taps go through before an order exists.
     */
    private fun isCurrentUserOwner(): Boolean {
        val order = OrderFacade.getInstance().createdOrder
                ?: return true
        return order.isOrderOwner
    }

    /**
     * Only a positive orderId is passed on, as a decimal string. With no order, or an id of 0 or
     * less, nothing is saved.
     */
    fun storeOrderId() {
        val order = OrderFacade.getInstance().createdOrder ?: return
        val id = order.orderId
        if (id > 0) {
            OrderFacade.getInstance().saveLastOrderNote("" + id)
        }
    }

    /**
     * Counts the seven buttons that are exactly VISIBLE; INVISIBLE and GONE do not count. Only a
     * count of two returns true; one or three returns false.
     */
    fun hasTwoVisibleButtons(): Boolean {
        var count = 0
        if (cancelButton.visibility == View.VISIBLE) count++
        if (driverCallButton.visibility == View.VISIBLE) count++
        if (accelerationButton.visibility == View.VISIBLE) count++
        if (chatButton.visibility == View.VISIBLE) count++
        if (clientComingButton.visibility == View.VISIBLE) count++
        if (shareTripButton.visibility == View.VISIBLE) count++
        if (whereAmIButton.visibility == View.VISIBLE) count++
        return (count == 2)
    }

    /**
     * Delegates straight to hideAllButtons, leaving buttons INVISIBLE with no transition or
     * guideline update.
     */
    fun hideButtonsSilently() {
        hideAllButtons()
    }

    /**
     * Has two branches chosen by the listener's isCancelAllowed. When it is true, the acceleration
     * button becomes a price-edit button with a pencil icon and a two-line bonus label. Otherwise
     * it is restored to the one-line acceleration label and icon. The other buttons are then set,
     * with cancel last, and owner dimming and guidelines are applied at the end.
     */
    fun showAcceptedState(shouldAnimate: Boolean) {
        if (shouldAnimate && animateChanges) TransitionManager.beginDelayedTransition(root, AutoTransition())
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        val accIcon = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        val accText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)

        val lineHolder = accelerationButton.findViewById<View>(R.id.line_placeholder)
        if (canCancelOrder()) {
            if (lineHolder != null) {
                // The pulse is started on every call in edit mode, but the line stays shown only
                // while waitForUpdateComplete is set.
                ViewAnimations.startColorPulse(context, ViewAnimations.getGradientBackground(lineHolder), R.color.placeholder_color)
                lineHolder.visibility = if (waitForUpdateComplete) View.VISIBLE else View.GONE
            }
            accIcon?.setImageDrawable(pencilIcon)
            if (accText != null) {
                accText.setLines(2)
                val aucionChangeBntMsg = resources.getString(R.string.aucion_change_bnt_msg)
                val total = PaymentManager.getInstance().getPaymentOptions().getTotalSum()
                val bonusVal = PaymentManager.getInstance().formatBonus(total)
                val msg = String.format(aucionChangeBntMsg, bonusVal)
                // The bold start comes from the unformatted template. It matches the formatted
                // text when the format argument comes after the first newline. If the newline is
                // at index 6, bolding starts at 7 and runs to the end. With no newline, indexOf
                // gives -1, so the whole text is bold.
                val boldStartIndex = aucionChangeBntMsg.indexOf("\n") + 1
                val colorVal = ContextCompat.getColor(context, R.color.vtm_info_text_color)
                accText.text = TextHelper.makeBoldColoredSpan(msg, boldStartIndex, msg.length, colorVal)
            }
        } else {
            lineHolder?.visibility = View.GONE
            accIcon?.setImageDrawable(accelerationIcon)
            if (accText != null) {
                accText.setLines(1)
                accText.setLimitedText(resources.getString(R.string.select_crew_status_view_client_acceleration))
            }

        }
        // The driver call button is hidden in price-edit mode, even when a contact exists.
        if (hasDriverContact() && !canCancelOrder()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }

        // Acceleration stays VISIBLE for either reason: the crew type can still be changed, or the
        // price can be edited.
        if (canChangeCrewType() || canCancelOrder()) {
            accelerationButton.visibility = View.VISIBLE
        } else {
            accelerationButton.visibility = View.GONE
        }

        // When chat is not allowed and was not already GONE, where-am-I is hidden too. The next
        // lines hide both client-coming and where-am-I in every case anyway.
        if (canShowChatButton()) {
            chatButton.visibility = View.VISIBLE
        } else if (!chatButton.getVisibility().equals(View.GONE)) {
            chatButton.visibility = View.GONE
            whereAmIButton.visibility = View.GONE
        }
        if (!clientComingButton.getVisibility().equals(View.GONE)) {
            clientComingButton.visibility = View.GONE
        }
        if (!whereAmIButton.getVisibility().equals(View.GONE)) {
            whereAmIButton.visibility = View.GONE
        }

        // Computed after the other buttons are set, because orderCancelVisibility reads their
        // current visibility.
        cancelButton.visibility = orderCancelVisibility
        shareTripButton.visibility = View.GONE
        updateButtonState(cancelButton, isCurrentUserOwner())
        updateButtonState(accelerationButton, isCurrentUserOwner())
        updateGuidelines()
    }

    /**
     * In combo chat mode the call button is hidden and chat shows the combo label;
     * updateChatButtonText runs first so the label matches. Otherwise call and chat follow contact
     * and chat availability. The height change is animated whether or not animateChanges is set.
     */
    fun showDriverAssignedState(shouldAnimate: Boolean) {
        if (shouldAnimate && animateChanges) TransitionManager.beginDelayedTransition(root, AutoTransition())
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        updateChatButtonText()
        if (isComboChatMode()) {
            driverCallButton.visibility = View.GONE
            chatButton.visibility = View.VISIBLE
        } else {
            if (hasDriverContact()) {
                driverCallButton.visibility = View.VISIBLE
            } else {
                driverCallButton.visibility = View.GONE
            }

            if (isChatVisibleForOrder() || canShowChatButton()) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }
        }
        // Reads whereAmIButton's visibility from before this call, since where-am-I is only
        // updated a few lines below.
        cancelButton.visibility = orderCancelVisibility
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        whereAmIButton.visibility = if (isWhereAmIVisible()) View.VISIBLE else View.GONE
        updateButtonState(cancelButton, isCurrentUserOwner())
        updateButtonState(chatButton, isCurrentUserOwner())
        animateHeightChange()
        updateGuidelines()
    }

    /**
     * Mirrors showDriverAssignedState without the delayed transition, with two differences. Cancel
     * visibility is computed before call and chat are updated, so it reads their old values. It
     * also ends by requesting order details when OrderFacade reports the order cannot be
     * cancelled.
     */
    fun refreshDriverAssignedState() {
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        cancelButton.visibility = orderCancelVisibility
        updateChatButtonText()
        if (isComboChatMode()) {
            driverCallButton.visibility = View.GONE
            chatButton.visibility = View.VISIBLE
        } else {
            if (hasDriverContact()) {
                driverCallButton.visibility = View.VISIBLE
            } else {
                driverCallButton.visibility = View.GONE
            }

            if (isChatVisibleForOrder() || canShowChatButton()) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }
        }
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        whereAmIButton.visibility = if (isWhereAmIVisible()) View.VISIBLE else View.GONE
        updateButtonState(cancelButton, isCurrentUserOwner())
        updateButtonState(chatButton, isCurrentUserOwner())
        animateHeightChange()
        updateGuidelines()
        requestOrderDetails()
    }

    // Places the unread counter on a circle around the chat icon.
    fun updateChatIcon(drawable: Drawable?, gone: Boolean) {
        // Because && binds tighter than ||, this is true when chat is available and allowed for
        // the order's state, or when the listener enables chat. When gone is true, the counter
        // uses the counter_margin radius and 131 degrees; otherwise msg_count_radius and 146.3
        // degrees. When the condition is false, neither the image nor the counter changes.
        if (OrderFacade.getInstance().isChatAvailable() && isChatEnabledForOrder() || canShowChatButton()) {
            val bttn = chatButton.findViewById<ImageView>(R.id.chat_button_image)
            if (bttn != null) {
                bttn.setImageDrawable(drawable)
            }
            val params = msgCount.layoutParams as ConstraintLayout.LayoutParams
            val radius = if (gone) context.resources.getDimension(R.dimen.counter_margin) else context.resources.getDimension(R.dimen.msg_count_radius)
            params.circleRadius = radius.toInt()
            val angle = if (gone) COUNT_ANGLE_GONE else COUNT_ANGLE_VISIBLE
            params.circleAngle = angle
            msgCount.layoutParams = params
            msgCount.requestLayout()
        }
    }

    private fun canShowChatButton(): Boolean {
        val l = listener
        return if (l != null) l.isChatEnabled() else false
    }

    /**
     * Asks the listener, unlike orderCancelVisibility, isComboChatMode and requestOrderDetails,
     * which ask OrderFacade.
     */
    private fun canCancelOrder(): Boolean {
        val l = listener
        return l != null && l.isCancelAllowed()
    }

    /**
     * True only when the created order's state is in CreatedOrder.userCanUseChatStates(); false
     * with no order.
     */
    private fun isChatEnabledForOrder(): Boolean {
        val order = OrderFacade.getInstance().createdOrder
        return if (order != null) CreatedOrder.userCanUseChatStates().contains(order.state) else false
    }

    fun isChatVisibleForOrder(): Boolean {
        return OrderFacade.getInstance().isChatAvailable() && isChatEnabledForOrder()
    }

    /**
     * Needs chat to be visible for the order and a state of crew_assigned,
     * moving_to_source_address or crew_at_place.
     */
    fun isWhereAmIVisible(): Boolean {
        val order = OrderFacade.getInstance().createdOrder
        val state = order?.state
        return isChatVisibleForOrder()
                && state != null
                && (state == "crew_assigned"
                || state == "moving_to_source_address"
                || state == "crew_at_place")
    }

    /**
     * Returns true when bonuses are not allowed, or when the state is anything but crew_at_place.
     * It returns false with no order. At crew_at_place it is true only for a positive id with a
     * stored phone. For example, id 42 with nothing stored gives false, so showStatusForState
     * shows the client-coming button.
     */
    fun isClientAwaitingPickup(): Boolean {
        val bonusAllowed = OrderFacade.getInstance().isBonusAllowed()
        if (!bonusAllowed) return true
        val order = OrderFacade.getInstance().createdOrder
                ?: return false
        if (order.state != "crew_at_place") return true
        val orderId = order.orderId
        return orderId > 0 && OrderFacade.getInstance().isOrderPhoneStored("" + orderId)
    }

    /**
     * Returns false for a combined order, or once the state has left new and driver_refused. The
     * type comes from crewGroupId when it is positive, otherwise a default crew type. With no
     * order at all, the default type is used. The result is true only when that type has a
     * non-null, non-empty requirements list.
     */
    fun canChangeCrewType(): Boolean {
        val order = OrderFacade.getInstance().createdOrder
        if (order != null && order.isPartOfCombined) {
            return false
        }
        if (order != null && order.state != "new" && order.state != "driver_refused") {
            return false
        }
        val type: CrewType? = if (order != null) {
            val crewGroupId = order.crewGroupId
            if (crewGroupId > 0) DraraRexManager.getInstance().getCrewTypeById(crewGroupId) else DraraRexManager.getInstance().createDefaultCrewType()
        } else {
            DraraRexManager.getInstance().createDefaultCrewType()
        }
        val requirements = RequirementsRepository.getInstance().fetchRequirementsForCrew(type)
        return !(requirements == null || requirements.isEmpty())
    }

    /**
     * Any of three sources counts: crew creation enabled with a selected crew, a driver phone from
     * the assigned crew, or a dispatcher or company phone.
     */
    fun hasDriverContact(): Boolean {
        val crewSelected: CrewInfo? = OrderFacade.getInstance().getSelectedCrew()
        val createCrewEnabled = OrderFacade.getInstance().isCreateCrewEnabled()
        val driverPhoneAvailable = hasDriverPhone()
        val dispatcherPhoneAvailable = hasDispatcherPhone()
        return (createCrewEnabled && crewSelected != null)
                || driverPhoneAvailable
                || dispatcherPhoneAvailable
    }

    fun isCrewCreationEnabled(): Boolean {
        return OrderFacade.getInstance().isCreateCrewEnabled()
    }

    /**
     * All five must hold. isWhereAmIVisible already requires isChatVisibleForOrder, so the second
     * check adds nothing beyond it.
     */
    fun isComboChatMode(): Boolean {
        return OrderFacade.getInstance().canCancelOrder()
                && isChatVisibleForOrder()
                && hasDriverContact()
                && isWhereAmIVisible()
                && !isClientAwaitingPickup()
    }

    /**
     * updateGuidelines runs twice. The first call uses the button visibilities from before this
     * call, and the second uses the new ones. Chat here follows only OrderFacade chat availability
     * and the order state, not the listener flag.
     */
    fun refreshChatAndCancel() {
        shakeView()
        var fc: OrderFacade = OrderFacade.getInstance()
        if (animateChanges) TransitionManager.beginDelayedTransition(root, AutoTransition())
        updateGuidelines()
        driverCallButton.visibility = if (hasDriverContact()) View.VISIBLE else View.GONE
        chatButton.visibility = if (fc.isChatAvailable() && isChatEnabledForOrder()) View.VISIBLE else View.GONE
        cancelButton.visibility = orderCancelVisibility
        shareTripButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * The Boolean parameter only decides whether a transition is started. Clearing
     * completeNotified lets the next showOrderStatus call onCompleteUpdate again.
     */
    fun onOrderFinished(bundle: Boolean) {
        if (bundle && animateChanges) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        hideAllButtons()
        showUnavailableStatus()
        completeNotified = false
    }

    /**
     * Applied only while the button is VISIBLE; updateButtonState would skip a hidden button
     * anyway.
     */
    fun setShareTripEnabled(tripEnabled: Boolean) {
        if (shareTripButton.visibility.equals(View.VISIBLE)) updateButtonState(shareTripButton, tripEnabled)
    }

    fun setWhereAmIEnabled(currentLocationRequired: Boolean) {
        if (whereAmIButton.visibility.equals(View.VISIBLE)) updateButtonState(whereAmIButton, currentLocationRequired)
    }

    /**
     * Clears the one-shot completion flag, hides share trip, and then redraws the accepted state.
     */
    fun hideShareTrip(shouldAnimate: Boolean) {
        completeNotified = false
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.GONE
        showAcceptedState(shouldAnimate)
    }

    /**
     * Does nothing unless the button is VISIBLE, so callers set visibility first. When disabled,
     * the button is drawn at 30% opacity, its clickable background is disabled and switched to the
     * non-selector shape, and its label takes the primary text color instead of the state color
     * list.
     */
    private fun updateButtonState(button: ConstraintLayout, enabled: Boolean) {
        if (button.visibility == View.VISIBLE) {
            button.alpha = if (enabled) 1.0f else 0.3f
            button.isEnabled = enabled
            button.isClickable = enabled
            val background = button.findViewById<View>(R.id.order_button_clickable_back)
            if (background != null) {
                background.isEnabled = enabled
                background.isClickable = enabled
                background.setBackgroundResource(if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button)
            }
            val title: TextView? = button.findViewById<ConstrainedTextView>(R.id.button_text)
            if (title != null) {
                if (enabled) {
                    title.setTextColor(AppCompatResources.getColorStateList(context, R.color.order_state_buttons))
                } else {
                    title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
                }
            }
        }
    }

    /**
     * The cast assumes chat_count_background is a GradientDrawable; any other drawable type throws
     * ClassCastException here.
     */
    private fun setupMsgCount() {
        val b = ContextCompat.getDrawable(context, R.drawable.chat_count_background) as GradientDrawable
        b.setColor(ContextCompat.getColor(context, R.color.chat_indicator_color))
        msgCount.background = b
        msgCount.postInvalidate()
    }

    /**
     * Saves the last order id before hiding the buttons, because storeOrderId reads the created
     * order.
     */
    fun resetOrderState() {
        storeOrderId()
        hideAllButtons()
    }

    /**
     * Drops the minimum height that setRootMinHeight applies, so the root can shrink to its
     * content.
     */
    fun resetRootHeight() {
        root.setMinimumHeight(0)
        requestLayout()
    }

    /**
     * Passes a positive order id, as a decimal string, to saveOrderPhotoUrl. It does nothing
     * without an order or with an id of 0 or less.
     */
    fun saveOrderId() {
        val order = OrderFacade.getInstance().createdOrder
        if (order != null) {
            val id = order.orderId
            if (id > 0) {
                OrderFacade.getInstance().saveOrderPhotoUrl(id.toString())
            }
        }
    }

    /**
     * Called at the start of refreshChatAndCancel, before the buttons change.
     */
    fun shakeView() {
        ViewAnimations.setHeightWithExtra(this, -10)
    }

    fun animateHeightChange() {
        // Tweens from the current height to the measured content height, then wraps again.
        AnimationSequences.animateHeight(this, ViewAnimations.measureHeight(this)) { ViewAnimations.wrapContentHeight(this) }
    }

    /**
     * The call button is only ever switched on here, never off. Chat follows either the
     * order-level or the listener chat flag, and cancel is computed after both, so it sees their
     * new values.
     */
    fun showCancelledState(bundle: Boolean) {
        if (bundle && animateChanges) TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500))
        accelerationButton.visibility = View.GONE
        if (!driverCallButton.visibility.equals(View.VISIBLE) && hasDriverContact()) {
            driverCallButton.visibility = View.VISIBLE
        }
        if (isChatVisibleForOrder() || canShowChatButton()) {
            chatButton.visibility = View.VISIBLE

        } else {
            chatButton.visibility = View.GONE

        }
        cancelButton.visibility = orderCancelVisibility
        clientComingButton.visibility = View.GONE
        whereAmIButton.visibility = View.GONE
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        updateGuidelines()
        updateButtonState(cancelButton, isCurrentUserOwner())
        updateButtonState(chatButton, isCurrentUserOwner())
    }

    /**
     * Undoes the dimming and disabling that onCancelConfirmed applies, without checking the
     * button's visibility.
     */
    fun resetCancelButton() {
        cancelButton.alpha = 1f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.apply {
            isEnabled = true
            isClickable = true
        }
    }

    /**
     * Only the clickable background and the image opacity change; the label keeps its color and
     * the container keeps its enabled state.
     */
    fun disableDriverCallButton() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = false
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = .3f
    }

    fun enableDriverCallButton() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = true
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 1f
    }

    /**
     * Formats the price-edit template with a single space in place of the bonus. The text is
     * plain, without the bold span showAcceptedState builds.
     */
    fun resetAccelerationText() {
        val accText: TextView? = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        val aucionChangeBntMsg = resources.getString(R.string.aucion_change_bnt_msg)
        if (accText != null) {
            accText.text = String.format(aucionChangeBntMsg, " ")
        }
    }

    /**
     * INVISIBLE keeps each button's space in the layout. Guidelines are not recomputed here, and
     * share trip is included, unlike in hideAllButtonsGone.
     */
    fun hideAllButtons() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        whereAmIButton.visibility = View.INVISIBLE
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.INVISIBLE
    }

    /**
     * This clears a listener on the container only. The tap handler from setupClientComingButton
     * sits on the inner order_button_clickable_back view and is not removed. The transition uses
     * the default duration.
     */
    fun hideClientComingButton(bundle: Boolean) {
        if (bundle && animateChanges) {
            TransitionManager.beginDelayedTransition(root)
        }
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Pairs with resetRootHeight; the minimum comes from order_control_buttons_bottom_min_height.
     */
    fun setRootMinHeight() {
        root.setMinimumHeight(resources.getDimension(R.dimen.order_control_buttons_bottom_min_height).toInt())
        requestLayout()
    }

    /**
     * Hiding the flap lets taps through again and restores the divider with the night-mode alpha
     * rule.
     */
    fun hideFlap() {
        flapView.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        topDivider.alpha = if (SystemUtils.isNightMode()) 1.0f else .5f
    }

    /**
     * While the flap is VISIBLE, most button taps are ignored, and the divider is hidden without
     * losing its space.
     */
    fun showFlap() {
        flapView.visibility = View.VISIBLE
        topDivider.visibility = View.INVISIBLE
    }

    /**
     * Renders the stage where the driver is on the way or waiting. Where-am-I is restored first if
     * it applies. Call and chat follow combo mode, as in showDriverAssignedState. Client coming
     * shows unless isClientAwaitingPickup is true, and cancel depends on
     * OrderFacade.isOrderCancellable.
     */
    fun showStatusForState(animated: Boolean) {
        if (isWhereAmIVisible()) {
            setupWhereAmIButton()
        }
        if (animated && animateChanges) TransitionManager.beginDelayedTransition(root, AutoTransition())
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        updateChatButtonText()
            if (isComboChatMode()) {
                driverCallButton.visibility = View.GONE
                chatButton.visibility = View.VISIBLE
            } else {
                if (hasDriverContact()) {
                    driverCallButton.visibility = View.VISIBLE
                } else {
                    driverCallButton.visibility = View.GONE
                }

                if (isChatVisibleForOrder() || canShowChatButton()) {
                    chatButton.visibility = View.VISIBLE

                } else {
                    chatButton.visibility = View.GONE

                }
            }

        if (isClientAwaitingPickup()) {
            clientComingButton.visibility = View.GONE
        } else {
            // Runs once after showOrderStatus has relabelled this button, so the client-coming
            // icon and text come back before it is shown.
            if (clientComingPending) {
                clientComingPending = false
                setupClientComingButton()
            }
            clientComingButton.visibility = View.VISIBLE
        }
        if (OrderFacade.getInstance().isOrderCancellable()) {
            cancelButton.visibility = orderCancelVisibility
        } else {
            cancelButton.visibility = View.GONE
        }
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        whereAmIButton.visibility = if (isWhereAmIVisible()) View.VISIBLE else View.GONE
        updateGuidelines()
        // Details are requested only when the order is not cancellable, and requestOrderDetails
        // then also checks OrderFacade.canCancelOrder.
        if (!OrderFacade.getInstance().isOrderCancellable()) requestOrderDetails()
        updateButtonState(cancelButton,isCurrentUserOwner())
        updateButtonState(chatButton,isCurrentUserOwner())
        updateButtonState(clientComingButton,isCurrentUserOwner())
    }

    /**
     * The showStatusText argument is not read.
     */
    fun showCrewSearchState(shouldAnimate: Boolean, showStatusText: Boolean) {
        if (shouldAnimate && animateChanges) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE

        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        if (hasDriverContact()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }

        cancelButton.visibility = orderCancelVisibility
        updateButtonState(cancelButton, isCurrentUserOwner())
        shareTripButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Marks client coming as pending, then notifies completion once per cycle. It repurposes the
     * client-coming button as a confirm button while crew search is on. It then sets share trip,
     * call, chat and SOS or where-am-I. Finally it requests details and collapses cancel through
     * orderCancelInVisibility.
     */
    fun showOrderStatus(showAcceleration: Boolean) {
        clientComingPending = true
        if (showAcceleration && animateChanges) TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500))
        updateChatButtonText()
        placeholder.stopPlaceholderAnimations()
        placeholder.visibility = View.GONE
        if (listener != null && !completeNotified) {
            completeNotified = true
            listener!!.onCompleteUpdate()
        }
        val clickableBack = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val clickableText = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)

        if (OrderFacade.getInstance().isCrewSearchOn()) {
            clientComingButton.visibility = View.VISIBLE

            if (clickableBack != null) {
                clickableBack.setImageDrawable(confirmIcon)
            }
            val msg = resources.getText(R.string.finish_order_error_btn_msg)
            clickableText?.setLimitedText(msg.toString())
        } else {
            // Reads cancel's visibility from before this call, since cancel is only reassigned
            // further down. The button stays GONE in both branches; only its label is set or
            // cleared.
            if (cancelButton.visibility.equals(View.GONE)) {
                clientComingButton.visibility = View.GONE
                if (clickableBack != null) {
                    clickableBack.setImageDrawable(orderCancelIcon)
                }
                val msg = resources.getText(R.string.available_crews_status_cancel_order_dialog_title)
                clickableText?.setLimitedText(msg.toString())
            } else {
                clientComingButton.visibility = View.GONE
                clickableText?.text = null
            }
        }

        whereAmIButton.visibility = View.GONE

        val currentUserOwner = isCurrentUserOwner()
        if (OrderFacade.getInstance().isShareTripAvailable() && currentUserOwner) {
            val shareImage = shareTripButton.findViewById<ImageView>(R.id.order_button_image)
            val title = shareTripButton.findViewById<ConstrainedTextView>(R.id.button_text)
            if (shareImage != null) {
                shareImage.setImageDrawable(shareTriplIcon)
            }
            title?.setLimitedText(resources.getText(R.string.share_trip_btn_text).toString())
            shareTripButton.visibility = View.VISIBLE
        } else {
            shareTripButton.visibility = View.GONE
        }
        // With no contact, no chat and no crew search, every action button is made GONE, including
        // cancel set just above. Share trip keeps its visibility. The divider alpha is corrected
        // only while the flap is hidden.
        if (!hasDriverContact() && !isChatVisibleForOrder() && !OrderFacade.getInstance().isCrewSearchOn()) {
            cancelButton.visibility = orderCancelVisibility
            accelerationButton.visibility = View.GONE
            chatButton.visibility = View.GONE
            driverCallButton.visibility = View.GONE
            topDivider.visibility = View.VISIBLE
            if (SystemUtils.isNightMode()) {
                if (topDivider.alpha != 1f && flapView.getVisibility() != View.VISIBLE) {
                    topDivider.alpha = 1f
                }
            } else {
                if (topDivider.alpha != .5f && flapView.getVisibility() != View.VISIBLE) {
                    topDivider.alpha = .5f
                }
            }
            hideAllButtonsGone()
        } else {
            cancelButton.visibility = orderCancelVisibility
            accelerationButton.visibility = View.GONE
            if (isChatVisibleForOrder() || canShowChatButton()) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }

            if (hasDriverContact()) {
                driverCallButton.visibility = View.VISIBLE
            } else {
                driverCallButton.visibility = View.GONE
            }

        }
        // When the listener is ready, the shared button becomes SOS and is enabled by
        // isCrewAssigned. Otherwise it is hidden and its where-am-I handler is restored.
        if (isAcceptingCommands()) {
            whereAmIButton.visibility = View.VISIBLE
            setupSosButton()
            setWhereAmIEnabled(listener?.isCrewAssigned() ?: true)
        } else {
            whereAmIButton.visibility = View.GONE
            setupWhereAmIButton()
        }
        updateButtonState(cancelButton, currentUserOwner)
        updateButtonState(chatButton, currentUserOwner)
        updateButtonState(clientComingButton, currentUserOwner)
        updateGuidelines()

        requestOrderDetails()
        // Applied after everything else, so it sees all final visibilities. Cancel therefore ends
        // as GONE when any button, including itself, is VISIBLE.
        cancelButton.visibility = orderCancelInVisibility
    }

    /**
     * Unlike hideAllButtons, this leaves share trip and the placeholder as they are.
     */
    fun hideAllButtonsGone() {
        cancelButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        whereAmIButton.visibility = View.GONE
    }

    /**
     * Asks the listener for details only when OrderFacade reports the order cannot be cancelled.
     */
    fun requestOrderDetails() {
        if (!OrderFacade.getInstance().canCancelOrder()) listener?.onDetailsRequested()
    }

    /**
     * The button is dimmed and disabled before the listener is told, so a second tap cannot repeat
     * the request. resetCancelButton restores it.
     */
    private fun onCancelConfirmed() {
        if (listener != null && isCurrentUserOwner()) {
            cancelButton.alpha = .3f
            val button = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
            if (button != null) {
                button.isEnabled = false
                button.isClickable = false
            }
            listener!!.onCancelConfirmed()
        }
    }

    /**
     * Saves the order id, hides the buttons, asks the listener for a refresh, and then calls the
     * analytics onAppStart hook.
     */
    fun resetOrderAfterCancel() {
        storeOrderId()
        hideAllButtons()
        requestRefresh()
        AnalyticsManager.getInstance().onAppStart()
    }

    /**
     * The combo label is chosen under the same condition that combo mode uses to hide the call
     * button, so the label and layout stay in step.
     */
    fun updateChatButtonText() {
        val button = chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (isComboChatMode()) {
            button?.setLimitedText(resources.getText(R.string.order_status_combo_chat_button_message).toString())
        } else {
            button?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())
        }
    }

    /**
     * The text is cleared before the hide starts and again in the lambda.
     */
    fun hideStatusWithAnimation() {
        statusView.text = null
        ScreenSwitchAnimations.setVisibilityAnimated(statusView, false) {
            statusView.visibility = View.GONE
            statusView.text = null
        }
    }

    fun resetOrderStatus() {
        hideAllButtons()
    }

    /**
     * hideButtonsSilently calls hideAllButtons again, so both calls set the same INVISIBLE state.
     */
    fun resetOrderForNewState() {
        storeOrderId()
        hideAllButtons()
        hideButtonsSilently()
    }

    fun resetOrderAfterComplete() {
        storeOrderId()
        hideAllButtons()
        hideButtonsSilently()
    }

    fun resetButtons() {
        hideAllButtons()
    }

    interface ErrorCallback {
        fun onError(throwable: Throwable)
    }

    /**
     * Mixes two kinds of method. isCancelAllowed, isChatEnabled, isReady and isCrewAssigned are
     * queried while the view renders a state. The on-prefixed methods are called from taps, or
     * from showOrderStatus and requestOrderDetails.
     */
    interface OrderStatusListener {

        fun onArrivedAtPlace()
        fun isCancelAllowed(): Boolean
        fun onCancelConfirmed()
        fun isChatEnabled(): Boolean
        fun onPriceChangeRequested()
        fun onDetailsRequested()
        fun isReady(): Boolean
        fun onCompleteUpdate()
        fun isCrewAssigned(): Boolean
        fun onShareTripRequested()
        fun onChatRequested()
        fun onAcceptRequested()
        fun onRefreshRequested()
        fun onDriverCallRequested()
        fun onWhereAmIRequested()
        fun onSosRequested()
        fun onClientComingRequested()

    }

    interface Callback {
        fun run()
    }

    companion object {

        /**
         * Guideline percents: the narrower range is used when exactly two buttons are visible, and
         * the wider one otherwise.
         */
        private const val START_GUIDELINE_EVEN_PERCENT = .12f
        private const val END_GUIDELINE_EVEN_PERCENT = .88f
        private const val START_GUIDELINE_percent = .07f
        private const val END_GUIDELINE_percent = .93f

        /**
         * ConstraintLayout circleAngle values in degrees for the message counter, picked by the
         * gone flag in updateChatIcon.
         */
        private const val COUNT_ANGLE_VISIBLE = 146.3f
        private const val COUNT_ANGLE_GONE = 131f
    }
}
