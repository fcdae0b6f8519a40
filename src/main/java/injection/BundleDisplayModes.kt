/*
 * Keeps one instance of each sub-view for the container's lifetime and shows at most one, chosen
 * from the current DisplayMode through viewFor, with setMode swapping the single child. setOrder
 * stores the given order and hands the result of JaldaToOrder2.copyOf to every sub-view as
 * editedOrder; resetMap repeats this with the stored order. The boolean properties read the mode
 * or the edited order for the content view, and the HeightProvider overrides report the measured
 * heights of two sub-views.
 */
package injection

import android.content.Context
import android.view.View
import app.crews.ui.BundleSelectView
import app.crews.ui.CrewTypeSelectView
import app.crews.ui.JaldaToDetailView
import app.ui.base.AnimatedBaseView
import app.ui.base.BaseCustomView
import app.ui.base2.HeightProvider
import cancelreason.CancelReasonView
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.view.view.main_menu.MenuComboAddressesView
import com.zenrenix.obsavan.view.view.select_crew.TransporterInfoView
import logging.ErrorLogger
import menu.CommentView
import menu.RequirementsView

/**
 * Container of the bundle order panel: holds one sub-view per [DisplayMode] (order detail, crew
 * type list, crew list, crew info, attributes, comment, cancel reasons, addresses) and shows the
 * one that the current mode names.
 */
class BundleDisplayModes(context: Context) : BaseCustomView(context), HeightProvider {

    /**
     * Three modes (ORDER_DETAIL, ORDER_EDIT, ORDER_STATE) share the detail view; every other mode
     * except NONE has a view of its own.
     */
    enum class DisplayMode {
        NONE, ORDER_DETAIL, ORDER_EDIT, ORDER_STATE, ATTRS_INFO, COMMENT_INFO, CREW_SELECT,
        CREW_TYPE_SELECT, PARTNER_INFO, SELECT_ADDR_FROM_LIST, CANCEL_REASONS
    }

    // Set by LoggerInjector through the app graph.
    @JvmField
    var logger: ErrorLogger? = null

    /**
     * Built once with the container and reused across mode switches, so a sub-view's state is
     * still there after switching away and back.
     */
    private val orderDetail = JaldaToDetailView(context)
    val crewTypeSelectView = CrewTypeSelectView(context)
    val bundleSelectView = BundleSelectView(context)
    val transporterView = TransporterInfoView(context)
    val attributeView = RequirementsView(context)
    val commentView = CommentView(context)
    val cancelReasonsView = CancelReasonView(context)
    val addressesView = MenuComboAddressesView(context)

    /**
     * Starts as NONE, so nothing is attached until setMode runs.
     */
    private var mode: DisplayMode = DisplayMode.NONE
    private var order: JaldaToOrder2? = null
    var editedOrder: JaldaToOrder2? = null
    var customFields: HashMap<*, *>? = null
        private set
    private var screenHeight = 0

    init {
        // Runs after the property initialisers above it, so the sub-views already exist when the
        // component fills logger.
        ObsavanApplication.getInstance().injector.component.injectBundleDisplayModes(this)
    }

    /**
     * The sub-view shown for the current mode, or null in NONE.
     */
    val attachedView: View?
        get() = viewFor(mode)

    private fun viewFor(mode: DisplayMode): View? = when (mode) {
        DisplayMode.NONE -> null
        DisplayMode.ORDER_DETAIL, DisplayMode.ORDER_EDIT, DisplayMode.ORDER_STATE -> orderDetail
        DisplayMode.ATTRS_INFO -> attributeView
        DisplayMode.COMMENT_INFO -> commentView
        DisplayMode.CREW_SELECT -> bundleSelectView
        DisplayMode.CREW_TYPE_SELECT -> crewTypeSelectView
        DisplayMode.PARTNER_INFO -> transporterView
        DisplayMode.SELECT_ADDR_FROM_LIST -> addressesView
        DisplayMode.CANCEL_REASONS -> cancelReasonsView
    }

    /**
     * Declared nullable, but it returns a value in every case, because mode itself is non-null.
     */
    fun getMode(): DisplayMode? = mode

    /**
     * Swaps the shown sub-view for the one of the new mode; NONE leaves the container empty.
     */
    fun setMode(newMode: DisplayMode) {
        mode = newMode
        val next = viewFor(newMode)
        // Skips the rebuild when the view is already the only child; for example, going from
        // ORDER_DETAIL to ORDER_EDIT leaves the same detail view in place.
        if (next != null && indexOfChild(next) >= 0 && childCount == 1) return
        removeAllViews()
        // A view can have only one parent, so it is detached from any other parent first;
        // otherwise addView would throw.
        if (next != null) {
            (next.parent as? android.view.ViewGroup)?.removeView(next)
            addView(next)
        }
    }

    fun getDetailView(): View = orderDetail

    fun isDetailShown(): Boolean =
        mode == DisplayMode.ORDER_DETAIL || mode == DisplayMode.ORDER_EDIT || mode == DisplayMode.ORDER_STATE

    fun setOrder(order: JaldaToOrder2?) {
        this.order = order
        // A null order gives null to every sub-view; otherwise they get the copyOf result, not the
        // stored order itself.
        editedOrder = if (order != null) JaldaToOrder2.copyOf(order) else null
        orderDetail.order = editedOrder
        crewTypeSelectView.order = editedOrder
        bundleSelectView.order = editedOrder
        transporterView.order = editedOrder
        attributeView.setOrder(editedOrder)
        commentView.setOrder(editedOrder)
        addressesView.specialOrder = editedOrder
    }

    fun showOrderDetails(order: JaldaToOrder2?, mode: DisplayMode?) {
        setOrder(order)
        // A null mode means the order detail.
        setMode(mode ?: DisplayMode.ORDER_DETAIL)
        showAlert()
    }

    /**
     * Puts the original order back into every sub-view, dropping unsaved edits.
     */
    fun resetMap() {
        setOrder(order)
        showAlert()
    }

    fun prepareOrderDetail() {
        // Ends any loading dim before the detail view redraws with the edited order.
        setLoading(false)
        orderDetail.order = editedOrder
        orderDetail.showAlert()
    }

    fun showProgress() {
        setLoading(true)
    }

    fun setLoading(loading: Boolean) {
        // Affects only the view attached now: in NONE it does nothing, and a view swapped in later
        // keeps whatever enabled state and alpha it had.
        attachedView?.isEnabled = !loading
        attachedView?.alpha = if (loading) 0.5f else 1.0f
    }

    fun setScreenHeight(height: Int) {
        screenHeight = height
        // Also passed on to the addresses view, which keeps its own value.
        addressesView.screenHeight = height
    }

    fun setCanUpdateAddresses(canUpdate: Boolean) {
        addressesView.addressChangeAllowed = canUpdate
    }

    fun setEnableGpsBlock(enabled: Boolean) {
        // If the addresses view has no GPS block, the call does nothing.
        addressesView.gpsClickable?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun setCustomFields(fields: HashMap<*, *>?) {
        customFields = fields
    }

    fun setDistanceLabels(crewTypes: ArrayList<*>, selected: Int) {
        // Elements that aren't CrewType are dropped before the list goes to the view; selected is
        // passed on as given.
        crewTypeSelectView.draraRex = ArrayList(crewTypes.filterIsInstance<CrewType>())
        crewTypeSelectView.selected = selected
        crewTypeSelectView.showAlert()
    }

    fun setCrewSelectHandlers(handler: (Int, CrewInfo) -> Unit) {
        bundleSelectView.setCrewSelectHandlers(handler)
    }

    // region listeners

    fun setOrderDetailListener(listener: JaldaToDetailView.Listener?) {
        orderDetail.listener = listener
    }

    fun setCrewTypeSelectListener(listener: CrewTypeSelectView.ScrollListener?) {
        crewTypeSelectView.bindListener(listener)
    }

    fun setTransporterInfoListener(listener: TransporterInfoView.Listener?) {
        transporterView.listener = listener
    }

    fun setAttributesListListener(listener: RequirementsView.RequirementsListener?) {
        attributeView.setListener(listener)
    }

    fun setCommentListener(listener: CommentView.OnCommentDoneListener?) {
        commentView.setListener(listener)
    }

    fun setCancelReasonsListener(listener: CancelReasonView.CancelReasonListener?) {
        cancelReasonsView.setListener(listener)
    }

    fun setAddressesListener(listener: MenuComboAddressesView.ComboAddressesListener?) {
        addressesView.setListener(listener)
    }

    // endregion

    // region state read by the content view; the done action of OrderStatusAction picks its step
    // from the mode these name.

    val isEditable: Boolean get() = mode == DisplayMode.ATTRS_INFO
    /**
     * Each flag here only tests the mode; for example, isPhoneValid is true just while
     * CREW_TYPE_SELECT is shown.
     */
    val isBundleMode: Boolean get() = mode == DisplayMode.COMMENT_INFO
    val isPhoneValid: Boolean get() = mode == DisplayMode.CREW_TYPE_SELECT
    val isPinVisible: Boolean get() = mode == DisplayMode.PARTNER_INFO
    val isAddressValid: Boolean get() = mode == DisplayMode.SELECT_ADDR_FROM_LIST

    /** The crew list answers its own clicks, so the done action leaves it alone. */
    val isCommentValid: Boolean get() = mode == DisplayMode.CREW_SELECT
    val isFormValid: Boolean get() = orderDetail.canCreateOrder()
    /**
     * A null order and a null first address both count as an empty route.
     */
    val isRouteEmpty: Boolean get() = editedOrder?.firstAddress == null
    /**
     * A null order, or a crew type number of 0, counts as not selected.
     */
    val isCrewSelected: Boolean get() = (editedOrder?.crewTypeNumber ?: 0) != 0
    val isDriverSelected: Boolean get() = editedOrder?.crewInfo != null

    // endregion

    fun getItemHeight(): Int = itemHeightForSelection

    /**
     * Measured heights are 0 while the view hasn't been measured, for instance if it was never
     * attached.
     */
    override fun getItemHeightForSelection(): Int = transporterView.measuredHeight

    override fun getInfoTextHeight(): Int = orderDetail.measuredHeight

    /**
     * Only an attached AnimatedBaseView is refreshed; other sub-views and NONE are skipped.
     */
    override fun showAlert() {
        (attachedView as? AnimatedBaseView)?.showAlert()
    }
}
