/*
 * Hosts an order history screen: it inflates one layout, then creates a set of sub-views (list,
 * detail, two track views, chat, feedback, comment). Each BundleSimpleHistoryContentView call is
 * forwarded to one of these sub-views. Most screen changes put one sub-view into the
 * orders_history_view_content container, and only when it is not already there. The same
 * feedbackView and commentView instances are configured by the show calls, read back by the
 * getters and reset by showFilteredItems, so their state carries over between screens.
 * setupTopBarWithTitle must run before setTopBarTitle, because topBarView is assigned only there.
 */
package ordershistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import app.orderhistory.OrderFeedbackView
import app.orderhistory.OrdersHistoryChatView
import app.orderhistory.OrdersHistoryCommentView
import app.orderhistory.OrdersHistoryView as OrdersHistoryListView
import app.orderhistory.OrdersHistoryTrackView
import app.orderhistory.OrdersHistoryTrackView2
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryContentView
import com.zenrenix.obsavan.ui.bundle_simple_history.views.OrdersHistoryDetailView
import com.zenrenix.obsavan.ui.current_orders.views.DateControlsView
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.select_crew.ChatView

/**
 * Every field except topBarView and snackbar is assigned during construction, so interface calls
 * can use them as soon as the object exists.
 */
class OrdersHistoryView constructor(context: Context) : BaseCustomView(context), BundleSimpleHistoryContentView {
    private lateinit var topBarView: TopBarView
    private lateinit var listView: OrdersHistoryListView
    private lateinit var detailView: OrdersHistoryDetailView
    private lateinit var trackView: OrdersHistoryTrackView2
    private lateinit var chatView: OrdersHistoryChatView
    private lateinit var chatMapView: OrdersHistoryTrackView
    private lateinit var feedbackView: OrderFeedbackView
    private lateinit var commentView: OrdersHistoryCommentView
    /**
     * These public lateinit views come from the inflated layout, so they are bound only after
     * inflation has added that layout to this view.
     */
    lateinit var rootView: ConstraintLayout
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    lateinit var emptyHistoryTextView: TextView
    /**
     * Holds the most recent snackbar so that the next message or resetFilters can dismiss it; it
     * stays null until showSnackbar first runs.
     */
    private var snackbar: Snackbar? = null

    /**
     * Inflating in init means the layout and all sub-views exist before any interface method can
     * be called.
     */
    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // With attachToRoot set to true, the layout's views become children of this view, so
        // bindViews has to run after this call for its findViewById lookups to find them.
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_main_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.orders_history_root_view)
        containerFrameLayout = findViewById(R.id.orders_history_view_content)
        waitProgress = findViewById(R.id.orders_history_white_progress)
        whiteFlapView = findViewById(R.id.orders_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.history_empty)
        // Each sub-view is created once here and reused on every screen switch, so values such as
        // the feedback rating or the comment remain until something resets them.
        listView = OrdersHistoryListView(context)
        detailView = OrdersHistoryDetailView(context)
        trackView = OrdersHistoryTrackView2(context)
        chatView = OrdersHistoryChatView(context)
        chatMapView = OrdersHistoryTrackView(context)
        feedbackView = OrderFeedbackView(context)
        commentView = OrdersHistoryCommentView(context)
    }

    /**
     * The view returned as the history list view is the comment view's orderComment, not listView.
     */
    override fun getHistoryListView(): View = commentView.orderComment

    override fun showHistoryItems(oldListCopy: List<*>) {
        // The cast to List<String>? is unchecked: at runtime it verifies only that the argument is
        // a List, not the type of its elements.
        feedbackView.setSendFiles(oldListCopy as List<String>?)
        feedbackView.setSelectedPhotos(ArrayList())
    }

    override fun showItemActions(
            currentHistoryItem: OrdersHistoryItem,
            addCommentClickHandler: () -> Unit,
            saveFeedbackClickHandler: () -> Unit,
            addPhotoLinkHandler: () -> Unit,
            showImageClickHandler: (Any?) -> Unit) {
        // The feedback view receives the item and all its handlers before it is placed in the
        // container.
        feedbackView.historyItem = currentHistoryItem
        feedbackView.setCommentClickHandler(addCommentClickHandler)
        feedbackView.setSendClickHandler(saveFeedbackClickHandler)
        feedbackView.setAddPhotoLinkHandler(addPhotoLinkHandler)
        // The handler is wrapped in a lambda that passes the path on unchanged.
        feedbackView.showImageClickHandler = { path -> showImageClickHandler(path) }
        // Drops the entered comment once the feedback view reports a change
        feedbackView.listener = object : OrderFeedbackView.CommentListener {
            override fun onChanged(isChanged: Boolean) {
                if (isChanged) {
                    commentView.comment = null
                }
            }
        }

        // Calling replaceViewInGroupById only when the view is absent stops repeated calls from
        // swapping the same view back in.
        if (!isViewInGroupById(R.id.orders_history_view_content, feedbackView)) {
            replaceViewInGroupById(R.id.orders_history_view_content, feedbackView)
        }
    }

    override fun showAlert() {}

    override fun showDatePicker(text: String, listener: DateControlsView.DateChangeListener?) {
        listView.setDateFilter(text, listener)
    }

    /**
     * Showing the list also runs feedbackView.resetState and commentView.clearComment, so
     * returning to the list discards any feedback or comment that was being entered.
     */
    override fun showFilteredItems(itemsList: ArrayList<OrdersHistoryItem>) {
        if (!isViewInGroupById(R.id.orders_history_view_content, listView)) {
            replaceViewInGroupById(R.id.orders_history_view_content, listView)
        }

        listView.setOrdersListContent(itemsList)
        feedbackView.resetState()
        commentView.clearComment()
    }

    /**
     * Clears the empty-history text and animates it out of view; hideRatingDialog reverses both
     * steps.
     */
    override fun hideSwipeRefresh() {
        emptyHistoryTextView.setText(null)
        ScreenSwitchAnimations.setVisibilityAnimated(emptyHistoryTextView, false, null)
    }

    override fun showSnackbar(text: String, actionLabel: String?, function: (() -> Unit)?) {
        snackbar?.let { if (it.isShown()) it.dismiss() }
        snackbar = null

        // A new snackbar is created for each message
        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }
        snackbar!!.setText(text)
        // When no label is given, the action button uses the R.string.app_error_dialog_btn text.
        val buttonCaption = actionLabel ?: context.getString(R.string.app_error_dialog_btn)
        // Tapping the action always dismisses the snackbar. It then calls function only if one was
        // supplied, so with null the button only closes the snackbar.
        snackbar!!.setAction(buttonCaption) {
            snackbar!!.dismiss()
            function?.invoke()
        }
        snackbar!!.show()
    }

    override fun openItemEditor(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInGroupById(R.id.orders_history_view_content, chatMapView)) {
            replaceViewInGroupById(R.id.orders_history_view_content, chatMapView)
        }
    }

    override fun showItemEditDialog(currentHistoryItem: OrdersHistoryItem,
                           mapClickHandler: () -> Unit,
                           errorShowHandler: () -> Unit,
                           canRateFeedback: Boolean,
                           canRepeatOrder: Boolean,
                           feedbackHandler: (() -> Unit)?,
                           imageClickHandler: (Any?) -> Unit,
                           repeatClickHandler: () -> Unit,
                           moreOptionsClickHandler: () -> Unit,
                           refreshHandler: () -> Unit,
                           optionsVisible: Boolean,
                           showStatistics: Boolean,
                           agreementVisible: Boolean,
                           agreementLoadHandler: () -> Unit,
                           transporterVisible: Boolean,
                           transporterLoadHandler: () -> Unit) {
        // The item is assigned before the view is attached and before its handlers, rating,
        // agreement and transporter state are set.
        detailView.historyItem = currentHistoryItem
        if (!isViewInGroupById(R.id.orders_history_view_content, detailView)) {
            replaceViewInGroupById(R.id.orders_history_view_content, detailView)
        }

        detailView.setMapClickHandler(mapClickHandler)
        detailView.setRefreshLayout(refreshHandler)
        detailView.errorHandler = errorShowHandler
        detailView.updateFeedbackRating(canRateFeedback, feedbackHandler)
        detailView.updateRating()
        detailView.setImageSelectHandler(imageClickHandler)
        detailView.setOrderActionHandlers(repeatClickHandler, moreOptionsClickHandler)
        detailView.hideRefreshing()
        detailView.setCanRepeatOrder(canRepeatOrder)
        detailView.setShowStatistics(showStatistics)
        detailView.updateAgreement(agreementVisible, agreementLoadHandler)
        detailView.setTransporterVisible(transporterVisible, transporterLoadHandler)
        detailView.showAlert()
        detailView.setOptionsVisible(optionsVisible)
    }

    /**
     * The three getters read the comment, the feedback item and the rating from the instances that
     * showItemActions and removeItem put on screen.
     */
    override fun getCommentValue(): String? {
        return commentView.comment
    }

    override fun getEditedHistoryItem(): OrdersHistoryItem? {
        return feedbackView.historyItem
    }

    /**
     * Returns the rating held by feedbackView.
     */
    override fun getRatingValue(): Int {
        return feedbackView.ratingValue
    }

    override fun resetFilters() {
        // This is the same dismissal used in showSnackbar. The snackbar object is kept.
        snackbar?.let { if (it.isShown()) it.dismiss() }
    }

    override fun hideRatingDialog() {
        // Sets the empty-bundles message and fades it into view; it is shown over whatever
        // sub-view the container holds.
        emptyHistoryTextView.setText(R.string.orders_activity_empty_bundles_list)
        ScreenSwitchAnimations.setVisibilityAnimated(emptyHistoryTextView, true, null)
    }

    override fun getFavoriteKind(): String {
        return feedbackView.favoriteKind
    }

    /**
     * The two flags work independently. GONE is used rather than INVISIBLE, so a hidden view takes
     * no layout space.
     */
    override fun setControlsEnabled(showProgress: Boolean, showFlap: Boolean) {
        waitProgress.visibility = if (showProgress) View.VISIBLE else View.GONE
        whiteFlapView.visibility = if (showFlap) View.VISIBLE else View.GONE
    }

    /**
     * The title, text and anchor are passed to the detail view's transporter info; showEmptyList
     * dismisses it again.
     */
    override fun showCommentDialog(title: String?, text: String?, anchor: View?) {
        detailView.showTransporterInfo(title, text, anchor)
    }

    override fun showItem(currentHistoryItem: OrdersHistoryItem) {
        chatView.historyItem = currentHistoryItem
        if (!isViewInGroupById(R.id.orders_history_view_content, chatView)) {
            replaceViewInGroupById(R.id.orders_history_view_content, chatView)
        }
    }

    /**
     * Only switches the container to the comment view; the item argument is not used.
     */
    override fun removeItem(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInGroupById(R.id.orders_history_view_content, commentView)) {
            replaceViewInGroupById(R.id.orders_history_view_content, commentView)
        }
    }

    override fun setChatListener(listener: ChatView.Listener?) {
        chatView.setChatListener(listener)
    }

    override fun setFeedbackWasSent(wasSent: Boolean) {
        feedbackView.feedbackWasSent = wasSent
    }

    override fun setFavoriteKind(kind: String) {
        feedbackView.favoriteKind = kind
    }

    override fun setListScrollListener(scrollListener: RecyclerView.OnScrollListener) {
        listView.setListScrollListener(scrollListener)
    }

    /**
     * Replaces any earlier list listener with a new adapter around refreshHandler.
     */
    override fun setListView(refreshHandler: () -> Unit) {
        listView.listener = RefreshHandlerAdapter(refreshHandler)
    }

    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        listView.setupOrdersAdapter(itemClickHandler)
    }

    override fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        listView.setupStateFilterTabs(tabSelectHandler)
    }

    override fun hideProgress() {
        listView.scrollToTop()
    }

    /**
     * Only switches the container to trackView; the item is not passed on.
     */
    override fun updateItem(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInGroupById(R.id.orders_history_view_content, trackView)) {
            replaceViewInGroupById(R.id.orders_history_view_content, trackView)
        }
    }

    /**
     * The refreshing state reported here is whether the detail view's close-transporter control is
     * visible.
     */
    override fun isRefreshing(): Boolean {
        return detailView.isCloseTransporterVisible()
    }

    override fun clearSelection() {
        detailView.resetAgreement()
    }

    override fun setupTopBarWithTitle(topBarView: TopBarView, backCallback: Callback?, title: String) {
        // Stores the bar so that setTopBarTitle can use it later; calling setTopBarTitle first
        // throws UninitializedPropertyAccessException.
        this@OrdersHistoryView.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // The back click invokes backCallback only when it is non-null; with null the click does
        // nothing.
        topBarView.setClickListener { backCallback?.call() }
        topBarView.setTitle(title)
        topBarView.showAlert()
    }

    override fun setTopBarTitle(title: String, subtitle: String?) {
        topBarView.setTitles(title, subtitle)
        topBarView.showAlert()
    }

    override fun refreshOrders() {
        // A null comment becomes an empty string, so the feedback view's comment title is always
        // set to a non-null value.
        val comment = commentView.comment ?: ""
        feedbackView.setCommentTitle(comment)
    }

    override fun showEmptyList() {
        detailView.dismissTransporterInfo()
    }

    /**
     * Adapts a plain refresh lambda to OrdersHistoryListener, so that each onRefresh from the list
     * view calls the lambda once.
     */
    class RefreshHandlerAdapter(private val refreshHandler: () -> Unit)
        : OrdersHistoryListView.OrdersHistoryListener {
        override fun onRefresh() {
            refreshHandler()
        }
    }
}
