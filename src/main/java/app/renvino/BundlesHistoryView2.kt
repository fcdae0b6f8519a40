/*
 * Puts either the bundle history list or one bundle's detail into a single content frame, with an
 * empty-history message and a centred progress bar stacked above it. The presenter's calls fill
 * the list adapter, or copy a history item's fields into a new OrderBundle for the detail view,
 * and route the list and detail callbacks back to the functions it passed. At most one snackbar is
 * kept, and it is dismissed before a new one is made or when the display is cleared.
 */
package app.renvino

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.bundles.views.BundlesHistoryListView
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem
import com.zenrenix.obsavan.ui.renvino.views.BundlesHistoryDetailView
import java.util.concurrent.ConcurrentHashMap

/**
 * The bundles history screen: the list of finished bundles or one bundle's detail in one slot,
 * with a progress overlay and the empty-list message above it.
 */
class BundlesHistoryView2(context: Context) : BaseCustomView(context), BundlesHistoryView {
    private val content = FrameLayout(context)
    private val progress = ProgressBar(context)
    private val emptyMessage = TextView(context)
    private val listView = BundlesHistoryListView(context)
    private val detailView = BundlesHistoryDetailView(context)
    private var snackbar: Snackbar? = null

    /**
     * Children added later draw on top: content first, then the message, then the progress bar, so
     * both overlays cover whichever of list or detail is shown.
     */
    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        emptyMessage.setText(R.string.renvino_empty)
        emptyMessage.gravity = Gravity.CENTER
        emptyMessage.visibility = View.GONE
        addView(emptyMessage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        progress.visibility = View.GONE
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private fun show(child: View) {
        // indexOfChild gives -1 only when the child is not already in the frame, so showing the
        // current child again leaves it in place instead of removing and re-adding it.
        if (content.indexOfChild(child) == -1) {
            content.removeAllViews()
            content.addView(child, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * The back button of the bundle detail goes to the screen's back handling.
     */
    override fun showDetail(cb: Callback) {
        // This only sets the back handler; it does not switch the frame to the detail.
        detailView.backClickHandler = { cb.call() }
    }

    override fun clearDisplay() {
        // When no snackbar has been made yet, the dismiss is skipped.
        snackbar?.dismiss()
        detailView.releaseMap()
    }

    override fun setButtonsEnabled(isSmallIcon: Boolean, enabled: Boolean) {
        // isSmallIcon drives the centred progress bar, and enabled drives the content's alpha:
        // true gives 0.5, false gives 1.
        progress.visibility = if (isSmallIcon) View.VISIBLE else View.GONE
        content.alpha = if (enabled) 0.5f else 1f
    }

    /**
     * True shows the empty-history message in place of the list.
     */
    override fun showProgress(isVisible: Boolean) {
        emptyMessage.visibility = if (isVisible) View.VISIBLE else View.GONE
        // Any pull-to-refresh spinner is stopped whichever way the message is toggled.
        listView.swipeRefreshLayout.isRefreshing = false
    }

    override fun hideDialog() {
        snackbar?.dismiss()
        detailView.showAlert()
    }

    override fun showConfirmation(title: String, message: String, onOk: Function0<*>) {
        snackbar?.dismiss()
        // The action button is labelled with the message argument, and pressing it runs onOk.
        snackbar = Snackbar.make(this, title, Snackbar.LENGTH_LONG).setAction(message) { onOk.invoke() }
        snackbar?.show()
    }

    /**
     * onCloseItemList reloads the list (pull to refresh).
     */
    override fun showItemList(items: List<*>, onItemClicked: Function1<Any?, *>, onCloseItemList: Function0<*>) {
        // Entries of any other type are dropped, so a mixed list shows only its BundlesHistoryItem
        // entries.
        listView.adapter.items = items.filterIsInstance<BundlesHistoryItem>()
        listView.adapter.notifyDataSetChanged()
        listView.setItemSelectionListener { position -> onItemClicked.invoke(position) }
        listView.listener = object : BundlesHistoryListView.BundlesRefreshListener {
            override fun onRefresh() {
                onCloseItemList.invoke()
            }
        }
        listView.swipeRefreshLayout.isRefreshing = false
        show(listView)
    }

    /**
     * onBundleCanceled leaves the detail; onTransportWorkTypeSelected gets the id of the order
     * picked in the bundle.
     */
    @Suppress("UNCHECKED_CAST")
    override fun showBundles(bundleHistoryItem: BundlesHistoryItem, allowedTransportationTypes: List<*>, onBundleCanceled: Function0<*>,
                             currentWorkType: WorkType?, availableWorkTypes: List<*>?, crewTypeNames: ConcurrentHashMap<*, *>?,
                             onTransportWorkTypeSelected: Function1<Any?, *>) {
        // The empty-history message is hidden whenever a detail is shown.
        emptyMessage.visibility = View.GONE
        // The detail's bundle panel shows the history item's own values.
        detailView.currentBundle = OrderBundle().apply {
            id = bundleHistoryItem.id.toInt()
            // A missing bundle type gives type id 0.
            typeId = bundleHistoryItem.orderBundleType?.id ?: 0
            startTime = bundleHistoryItem.startTimeIso8601Str
            duration = bundleHistoryItem.duration
            addresses = bundleHistoryItem.addresses
            comment = bundleHistoryItem.comment
            requirements = bundleHistoryItem.requirements
            departureTimezone = bundleHistoryItem.departureTimezone
        }
        detailView.workType = currentWorkType
        // A null list stays null; any entry that is not a WorkType is dropped.
        detailView.workTypes = availableWorkTypes?.filterIsInstance<WorkType>()
        // Generic types are erased, so this cast only checks that the object is a
        // ConcurrentHashMap; its key and value types are not checked here.
        detailView.orderBundles = crewTypeNames as ConcurrentHashMap<OrderBundle, List<JaldaToOrder2>>?
        detailView.backClickHandler = { onBundleCanceled.invoke() }
        detailView.orderSelectListener = { id -> onTransportWorkTypeSelected.invoke(id) }
        show(detailView)
        detailView.orders = allowedTransportationTypes.filterIsInstance<JaldaToOrder2>()
        detailView.showAlert()
    }

    override fun setAnimationState(displayMode: BundlesHistoryDetailView.DisplayMode) {
        when (displayMode) {
            BundlesHistoryDetailView.DisplayMode.NONE -> detailView.animateToNone()
            BundlesHistoryDetailView.DisplayMode.STATE -> detailView.onAttrsClosed()
            BundlesHistoryDetailView.DisplayMode.ATTRS -> detailView.onWorkAttrsClick()
        }
    }

    override fun getAnimationState(): BundlesHistoryDetailView.DisplayMode = detailView.currentAnimationState

    /**
     * This view's showAlert does nothing; the detail's alert is shown from showBundles and
     * hideDialog instead.
     */
    override fun showAlert() {}
}
