/*
 * Hosts an orders-history screen that shows one of eight child views at a time inside a single
 * frame container from the inflated layout. All eight children are created once when the view is
 * constructed; each show method configures a child and, unless it is already in the container,
 * swaps it in with replaceViewInGroupById. Other methods only forward values to or from a child.
 * Calls that touch the award view do nothing unless it is attached to a window. A single Snackbar
 * is created on first use and then reused, and setupTopBar must run before setTopBarTitle, because
 * the top bar is only stored there.
 */
package app.orders_history.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.map.descriptor.ButtonStyle
import app.orderhistory.views.DriverLocationMapView
import app.orderhistory.views.OrderCommentView
import app.orderhistory.views.OrderFeedbackView
import app.orderhistory.views.OrdersHistoryChatView
import app.orderhistory.views.OrdersHistoryListView
import app.orderhistory.views.OrdersHistoryMapView
import app.orderhistory.views.TipAwardView
import app.payment.PaymentManager
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryListView as OrdersHistoryListContract
import com.zenrenix.obsavan.ui.orders_history.views.OrdersHistoryDetailView
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.select_crew.ChatView

/**
 * Implements the list contract, so the contract's method names decide when each child view is
 * used, whatever those names suggest.
 */
class OrdersHistoryMainView(context: Context) : BaseCustomView(context), OrdersHistoryListContract {
    /**
     * Child screens, built in initViews but not added to the layout; a child enters the container
     * only when a show method places it there.
     */
    private lateinit var listView: OrdersHistoryListView
    private lateinit var detailView: OrdersHistoryDetailView
    private lateinit var trackView: OrdersHistoryMapView
    private lateinit var chatView: OrdersHistoryChatView
    private lateinit var feedbackView: OrderFeedbackView
    private lateinit var commentView: OrderCommentView
    private lateinit var awardView: TipAwardView
    private lateinit var chatMapView: DriverLocationMapView
    lateinit var rootLayout: ConstraintLayout
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    lateinit var emptyHistoryTextView: TextView
    /**
     * Assigned only in setupTopBar; reading it earlier throws
     * UninitializedPropertyAccessException, as for any unset lateinit property.
     */
    private lateinit var topBarView: TopBarView
    /**
     * Null until the first showSnackbar call, which creates it; later calls reuse the same
     * instance.
     */
    private var snackbar: Snackbar? = null

    init {
        inflateMainView()
    }

    private fun inflateMainView() {
        // Passing this with attachToRoot true inflates the layout straight into this view, so the
        // findViewById calls in initViews search its children.
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_main_view, this, true)

        // Must come after inflation, since findViewById returns nothing for ids that are not
        // inflated yet.
        initViews()
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.orders_history_root_view)
        containerFrameLayout = findViewById(R.id.orders_history_view_content)
        waitProgress = findViewById(R.id.orders_history_white_progress)
        whiteFlapView = findViewById(R.id.orders_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.history_empty)
        listView = OrdersHistoryListView(context)
        detailView = OrdersHistoryDetailView(context)
        trackView = OrdersHistoryMapView(context)
        chatView = OrdersHistoryChatView(context)
        chatMapView = DriverLocationMapView(context)
        feedbackView = OrderFeedbackView(context)
        commentView = OrderCommentView(context)
        awardView = TipAwardView(context)
    }

    override fun showRatingDialog(currentHistoryItem: OrdersHistoryItem) {
            // The membership check skips the swap when the award view is already shown, so it is
            // not removed and added again.
            if (!isViewInGroupById(
                    R.id.orders_history_view_content,
                    awardView
                )
            )
                replaceViewInGroupById(
                    R.id.orders_history_view_content,
                    awardView

                )
        }

    override fun getOrderCommentView(): View {
        // Returns the inner orderComment view, not commentView itself.
        return commentView.orderComment
    }


    override fun hideLoader() {
        // Resets the award view's tip value, and only while that view is attached.
        if (awardView.isAttachedToWindow) {
            awardView.resetTipValue()
        }
    }


    override fun setOrders(oldListCopy: MutableList<String>) {
        // Passes the list to the feedback view as files to send, then clears its photo selection
        // with a new empty list.
        feedbackView.setSendFiles(oldListCopy)
        feedbackView.updateSelectedPhotos(ArrayList())
        }

    override fun showLoading() {
        // Only makes the progress bar visible; setButtonsEnabled is the method that can hide it.
        waitProgress.visibility = View.VISIBLE
    }

    override fun showEmpty() {
        if (awardView.isAttachedToWindow) {
            // Asks the award view to scroll its payment options after a delay, and only while it
            // is attached.
            awardView.scrollPaymentOptionsDelayed()
        }
    }

    override fun showAlert() {

    }

    override fun setSelectedItems(itemsList: ArrayList<OrdersHistoryItem>) {
        // Places the list view if needed, then fills it.
        if (!isViewInGroupById(
                R.id.orders_history_view_content,
                listView
            )
        )
            replaceViewInGroupById(
                R.id.orders_history_view_content,
                listView

            )
        listView.setOrdersListContent(itemsList)
        // Resetting feedback and clearing the comment here means a feedback or comment screen
        // opened later starts empty.
        feedbackView.reset()
        commentView.clearComment()
    }

    override fun showRequirements(
        requirement: Requirement?,
        paymentProvider: PaymentManager,
        listener: TipAwardView.TipAwardCallback?,
        cards: List<*>?,
        canShowCards: Boolean,
        canShowGooglePay: Boolean,
        canShowAddCard: Boolean,
        canShowAddSberPay: Boolean,
        canShowAddSbp: Boolean,
        canUseSimpleCards: Boolean
    ) {
        // When the award view is not attached, every argument is ignored and nothing is stored for
        // later.
        if (awardView.isAttachedToWindow) {
                awardView.tips = requirement
                awardView.paymentProvider = paymentProvider
                awardView.listener = listener
                // The cards arrive as List<*>; filterIsInstance keeps only CardForStorage
                // elements, so [card, "x"] becomes [card], and null stays null.
                awardView.cards = cards?.filterIsInstance<CardForStorage>()
                awardView.canShowCards = canShowCards
                awardView.canShowGooglePay = canShowGooglePay
                awardView.canShowAddCard = canShowAddCard
                // The canShowAddSberPay argument is stored in the property named
                // canShowAddSperPay.
                awardView.canShowAddSperPay = canShowAddSberPay
                awardView.canShowAddSBP = canShowAddSbp
                awardView.canUseSimpleCards = canUseSimpleCards
                // Called only after every field above is assigned, so these two calls run after
                // this call's values are in place.
                awardView.showAlert()
                awardView.attachAmountListeners()
        }

    }

    override fun showOrderActions(
        currentHistoryItem: OrdersHistoryItem,
        mapClickHandler: () -> Unit,
        errorShowHandler: () -> Unit,
        addRatingVisible: Boolean,
        canRepeatOrder: Boolean,
        addRatingClickHandler: (() -> Unit)?,
        imageClickHandler: (Int) -> Unit,
        repeatClickHandler: () -> Unit,
        moreOptionsClickHandler: () -> Unit,
        refreshHandler: () -> Unit,
        optionsVisible: Boolean,
        statisticsEnabled: Boolean,
        canShowRating: Boolean,
        agreementLoadHandler: () -> Unit,
        canShowTransferer: Boolean,
        transporterLoadHandler: () -> Unit,
        hidedays: Boolean
    ) {
        // The item is set before the detail view is placed, and every handler and flag below is
        // applied after placement.
        detailView.historyItem = currentHistoryItem
        if (!isViewInGroupById(
                R.id.orders_history_view_content,
                detailView
            )
        )
            replaceViewInGroupById(
                R.id.orders_history_view_content,
                detailView

            )

        detailView.setMapClickHandler(mapClickHandler)
        detailView.setRefreshLayout(refreshHandler)
        detailView.errorHandler = errorShowHandler

        // Sets whether the add-rating control is visible, together with its click handler, which
        // may be null.
        detailView.setAddRatingVisible(addRatingVisible, addRatingClickHandler)
        detailView.bindRating(hidedays)
        detailView.setImageSelectHandler(imageClickHandler)
        detailView.setButtonClickHandlers(repeatClickHandler, moreOptionsClickHandler)
        // Stops the detail view's refreshing on every call, after setRefreshLayout has installed
        // the refresh handler.
        detailView.stopRefreshing()
        detailView.setCanRepeatOrder(canRepeatOrder)
        detailView.statisticsEnabled = statisticsEnabled
        // Agreement visibility is driven by canShowRating, not by addRatingVisible.
        detailView.setAgreementVisible(canShowRating, agreementLoadHandler)
        detailView.setTransporterVisible(canShowTransferer, transporterLoadHandler)
        detailView.showAlert()
        detailView.setOptionsVisible(optionsVisible)
    }

    override fun showAwardDialog(
        currentHistoryItem: OrdersHistoryItem,
        function: (() -> Unit)?,
        addCommentClickHandler: () -> Unit,
        saveFeedbackClickHandler: () -> Unit,
        addPhotoLinkHandler: () -> Unit,
        showImageClickHandler: (String) -> Unit,
        price: Double,
        paymentManager: PaymentManager?
    ) {
            // Unlike the detail view, the feedback view is fully configured before it is placed in
            // the container.
            feedbackView.historyItem = currentHistoryItem
            feedbackView.tipsAmount = price
            feedbackView.setCommentClickHandler(addCommentClickHandler)
            feedbackView.setAwardClickHandler(function)
            feedbackView.setSendClickHandler(saveFeedbackClickHandler)
            feedbackView.setAddPhotoLinkHandler(addPhotoLinkHandler)
            feedbackView.showImageClickHandler = showImageClickHandler
            // A new listener is installed on each call; it clears the stored comment when
            // commenting becomes enabled and leaves it unchanged when disabled.
            feedbackView.listener = object : OrderFeedbackView.OnCommentEnabledListener {
                override fun onCommentEnabled(enabled: Boolean) {
                    if (enabled) {
                        commentView.comment = null
                    }
                }
            }
            if (!isViewInGroupById(
                    R.id.orders_history_view_content,
                    feedbackView
                )
            )
                replaceViewInGroupById(
                    R.id.orders_history_view_content,

                    feedbackView

                )
        }

    override fun clearRatings() {
        if (awardView.isAttachedToWindow) {
            awardView.hideAgreement()
        }
    }

    override fun showCommentInput() {
        emptyHistoryTextView.text = null
        ScreenSwitchAnimations.setVisibilityAnimated(emptyHistoryTextView, false, null)
    }

    override fun showSnackbar(text: String, buttonText: String?, actionHandler: (() -> Unit)?) {
        // A snackbar that is still showing is dismissed before it is reused, so two messages never
        // stack.
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }
        if (snackbar == null)
            // Created with rootLayout and LENGTH_SHORT the first time; later calls keep that
            // duration and only replace the text below.
            snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        snackbar!!.setText(text)
        // With a null buttonText the action label falls back to the app_error_dialog_btn string,
        // so an action button is always shown.
        val finalButtonText = buttonText ?: context.getString(R.string.app_error_dialog_btn)
        // The action dismisses the snackbar first and then runs the handler; a null handler only
        // dismisses it.
        snackbar!!.setAction(finalButtonText) {
            snackbar!!.dismiss()
            actionHandler?.invoke()
        }
        snackbar!!.show()
    }

    override fun showFeedback(currentHistoryItem: OrdersHistoryItem) {
        // Shows the driver-location map view; the item argument is not passed to it.
        if (!isViewInGroupById(
                R.id.orders_history_view_content,
                chatMapView
            )
        )
            replaceViewInGroupById(
                R.id.orders_history_view_content,

                chatMapView

            )
    }

    override fun getAwardAmount(): Double {
        // Clamps negative amounts to zero, so -5.0 becomes 0.0 while 12.5 is returned as is.
        return awardView.awardAmount.coerceAtLeast(0.0)
    }

    override fun getCommentValue(): String? {
        return commentView.comment
    }

    override fun getEditedHistoryItem(): OrdersHistoryItem? {
        return feedbackView.historyItem
    }

    override fun getFavoriteKind(): String {
        return feedbackView.favoriteKind
    }

    override fun getRatingValue(): Int {
        return feedbackView.ratingValue
    }

    override fun resetForm() {
        // Only dismisses a snackbar that is showing; the instance is kept for the next
        // showSnackbar.
        snackbar?.let { snackbar ->
            if (snackbar.isShown) {
                snackbar.dismiss()
            }
        }
    }

    override fun updateItem() {
        // Counterpart of showCommentInput: this sets the empty-history message and animates it
        // visible, while that method clears it and animates it hidden.
        emptyHistoryTextView.setText(R.string.activity_address_history_empty_msg)
        ScreenSwitchAnimations.setVisibilityAnimated(emptyHistoryTextView, true, null)
    }

    override fun setButtonsEnabled(progressVisible: Boolean, flapVisible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden views take no layout space.
        waitProgress.visibility = if (progressVisible) View.VISIBLE else View.GONE
        whiteFlapView.visibility = if (flapVisible) View.VISIBLE else View.GONE
    }

    override fun setTabPosition(currentStatePosition: Int) {
        // Selects the list's filter chip at this position.
        listView.updateSelectedChip(currentStatePosition)
    }

    override fun showCancelDialog(showClearButton: Boolean, applyHandler: ((Int) -> Unit)?) {
        // Shows the list's filter chips; the apply handler receives an Int and may be null.
        listView.showFilterChips(showClearButton, applyHandler)
    }

    override fun showShareDialog(
        currentHistoryItem: String?,
        activePhoneKey: String?,
        quickContactInfo: View?
    ) {
        // Forwards the three nullable values to the detail view's transporter info.
        detailView.setTransporterInfo(currentHistoryItem, activePhoneKey, quickContactInfo)
    }

    override fun showCancelOrder(currentHistoryItem: OrdersHistoryItem) {
        chatView.historyItem = currentHistoryItem
        // The chat item is set before the view is placed, as with the detail view.
        if (!isViewInGroupById(
                R.id.orders_history_view_content,
                chatView
            )
        )
            replaceViewInGroupById(
                R.id.orders_history_view_content,

                chatView

            )
    }

    override fun showDetails(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInGroupById(
                R.id.orders_history_view_content,
                commentView
            ))
            replaceViewInGroupById(
                R.id.orders_history_view_content,

                commentView

            )
    }

    override fun setCardAddingAvailability(isAvailable: Boolean) {
        if (awardView.isAttachedToWindow) {
            awardView.setCardAddingAvailability(isAvailable)
        }
    }

    override fun setChatListener(listener: ChatView.Listener?) {
        chatView.setChatListener(listener)
    }

    override fun setFavoriteKind(kind: String) {
        feedbackView.favoriteKind = kind
    }

    override fun setFeedbackWasSent(wasSent: Boolean) {
        feedbackView.feedbackWasSent = wasSent
    }

    override fun setListView(refreshHandler: () -> Unit) {
        // Wraps the lambda in RefreshListener, because the list view expects that interface and
        // not a function.
        listView.listener = RefreshListener(refreshHandler)
    }

    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        listView.setupOrdersAdapter(itemClickHandler)
    }

    override fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        listView.setupStateFilterTabs(tabSelectHandler)
    }

    override fun showOrderInfo(currentHistoryItem: OrdersHistoryItem) {
        // The replaceViewInGroupById call below is still the body of this if, despite its
        // indentation.
        if (!isViewInGroupById(
                R.id.orders_history_view_content,
                trackView
            ))
        replaceViewInGroupById(
            R.id.orders_history_view_content,

            trackView

        )
    }

    override fun isRatingVisible(): Boolean {
        // Reports whether the detail view's transporter section is open.
        return detailView.isTransporterOpened
    }

    override fun hideRatingForm() {
        detailView.hideAgreement()
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?, title: String) {
        // Stored so that setTopBarTitle can update the same bar later.
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // Each click on the top bar calls the callback; the clicked view is passed along but not
        // used.
        topBarView.setClickListener { view: View? ->
            invokeClickCallback(
                callback,
                view
            )
        }
        topBarView.setTitle(title)
        // Both top-bar setup and title updates end by calling showAlert on the bar.
        topBarView.showAlert()
    }

    override fun setTopBarTitle(title: String, subtitle: String?) {
        topBarView.setTitles(title, subtitle)
        topBarView.showAlert()
    }

    override fun showProgress() {
        // A null comment is sent to the feedback view as an empty string.
        feedbackView.setCommentText(commentView.comment ?: "")
    }

    override fun hideProgress() {
        detailView.closeTransporter()
    }

    private fun invokeClickCallback(callback: Callback?, view: View?) {
        // A null callback makes the click do nothing.
        callback?.call()
    }

    /**
     * Adapts a Kotlin lambda to the list view's RefreshListener interface; each onRefresh call
     * runs the lambda once.
     */
    private class RefreshListener(private val refreshHandler: () -> Unit) :
        OrdersHistoryListView.RefreshListener {
        override fun onRefresh() {
            refreshHandler()
        }
    }
}
