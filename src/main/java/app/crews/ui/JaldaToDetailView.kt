/*
 * Shows one order as a detail card. The layout is inflated once at construction, and each
 * showAlert call refreshes the status, crew type, create-order prompt, crew info, partner,
 * date/time, duration, work attribute, comment and departure sections from the current order. Most
 * sections follow one pattern: a has/can predicate chooses GONE or VISIBLE, and canEditOrder
 * decides whether the row gets a ripple, an arrow and a click handler that reports to the
 * Listener. buildRequirementLines turns the order's requirement states into "name - value" lines
 * by matching them against the repository's network requirements and formatting each one by value
 * type. The scroll position is reported to the listener on every scroll and at the end of each
 * refresh.
 */
package app.crews.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import app.drararex.DraraRexManager
import app.dialogs.JaldaToChecks
import app.dialogs.StateTextResolver
import io.reactivex.rxjava3.disposables.CompositeDisposable
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import requirements.RequirementsRepository
import app.viewutil.setMargins
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.FractionFormatter
import com.zenrenix.obsavan.utils.NumberUtils
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView
import jaldato.JaldaToRepository
import injection.BaseOrderView
import language.LanguageManager
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Date
import javax.inject.Inject

/**
 * The order is read through the order property each time a section updates, so no order data is
 * cached between showAlert calls. All child views are nullable fields, and every update goes
 * through safe calls.
 */
class JaldaToDetailView(context: Context) :
    BaseOrderView(context) {

    private fun initialize() {
        // attachToRoot is false, so the layout is attached explicitly by addView after injection
        // and the container are set up.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_bundle_detail_view, this, false)

        injectDependencies()
        disposables = CompositeDisposable()
        addView(view)
        bindViews()
        setupScrollState()
        setupScrollListener()
    }

    /**
     * Looks up each child by id inside this view. If the layout lacks an id, its field stays null,
     * and the update methods then skip that view through safe calls instead of crashing.
     */
    private fun bindViews() {
        rootLayout = findViewById(R.id.root)
        scrollView = findViewById(R.id.scroll)
        statusMessage = findViewById(R.id.detail_status_message)
        crewInfoView = findViewById(R.id.detail_crew_info_view)
        partnerInfoTitle = findViewById(R.id.partner_info_title)
        partnerInfoArrow = findViewById(R.id.partner_info_title_arrow)
        partnerInfoDivider = findViewById(R.id.partner_info_divider)
        partnerClickable = findViewById(R.id.partner_clickable)
        dateTimeLabel = findViewById(R.id.date_time_label)
        dateTimeText = findViewById(R.id.date_time)
        dateTimeClickableArea = findViewById(R.id.date_time_clickable_area)
        dateTimeHintIcon = findViewById(R.id.date_time_hint_select_icon)
        durationLabel = findViewById(R.id.duration_label)
        durationInput = findViewById(R.id.duration)
        durationDivider = findViewById(R.id.divider_2)
        departureArrow = findViewById(R.id.departure_arrow)
        durationIcon = findViewById(R.id.duration_icon)
        durationClickable = findViewById(R.id.duration_clickable)
        commentHintClickable = findViewById(R.id.comment_hint_clickable)
        workAttrsHintClickable = findViewById(R.id.work_attrs_hint_clickable)
        commentsContainer = findViewById(R.id.comments_container)
        attrsContainer = findViewById(R.id.attrs_container)
        attrsHint = findViewById(R.id.attrs_hint)
        commentHint = findViewById(R.id.comment_hint)
        attrsText = findViewById(R.id.attrs)
        commentText = findViewById(R.id.comment)
        departureIcon = findViewById(R.id.departure_icon)
        departureTitle = findViewById(R.id.departure_title)
        departureSubtitle = findViewById(R.id.departure_subtitle)
        departureClickableArea = findViewById(R.id.departure_clickable_area)
        departureContainer = findViewById(R.id.departure_container)
        crewTypeContainer = findViewById(R.id.crew_type_container)
        crewTypeHint = findViewById(R.id.crew_type_hint)
        crewTypeText = findViewById(R.id.crew_type)
        crewTypeIcon = findViewById(R.id.crew_type_icon)
        crewContainer = findViewById(R.id.crew_container)
        crewTypeDivider = findViewById(R.id.crew_type_divider)
        crewInfoText = findViewById(R.id.crew_info)
        crewInfoIcon = findViewById(R.id.crew_info_icon)
        crewInfoDivider = findViewById(R.id.crew_info_divider)
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectJaldaToDetailView(this)
    }

    private fun setupScrollState() {
        disableOverScroll(scrollView)
    }

    // region Data helpers
    private val attrsString: String?
        get() = null

    /**
     * Converts the order's sourceDate into a calendar in the order's departure timezone through
     * the time manager and returns that calendar's Date. Returns null when no order is set.
     */
    private fun getBundleTime(): Date? {
        val currentOrder = order ?: return null
        val date = currentOrder.sourceDate
        val time = timeProvider.calendarInZone(date, currentOrder.departureTimezone)
        return time.time
    }

    /**
     * Clears isUpdatingDuration during the programmatic setText and sets it to true afterwards, so
     * the flag starts false and stays true after the first call. Nothing happens when the duration
     * field is missing.
     */
    private fun setDurationText(hours: Int) {
        val input = durationInput
        if (input != null) {
            isUpdatingDuration = false
            input.setText(formatHours(hours.toString()))
            isUpdatingDuration = true
        }
    }

    /**
     * Removes every non-digit, then any leading zeros, and puts what remains into the localized
     * hours abbreviation. For example, "007" becomes "7" before formatting, while "0" or an empty
     * input returns "". A zero-hour duration therefore shows an empty field.
     */
    private fun formatHours(text: CharSequence): String {
        if (!TextUtils.isEmpty(text)) {
            val asString = text.toString().replace("\\D".toRegex(), "")
            val zeroStripped = asString.replaceFirst("^0*".toRegex(), "")
            if (!TextUtils.isEmpty(zeroStripped)) {
                val string = context.getString(R.string.special_transport_request_hours_abbr)
                return String.format(string, zeroStripped)
            }
        }
        return ""
    }

    /**
     * True only when the manager returns a list of at least two crew types; a null list gives
     * false. updateCrewTypeSection uses this as one of its conditions for making the crew type row
     * clickable.
     */
    fun hasMultipleDraraRex(): Boolean {
        val draraRex = draraRexProvider.getCrewTypeList(true) ?: return false
        return draraRex.size >= 2
    }

    fun hasOrder(): Boolean = order != null

    /**
     * First returns true if the order already carries requirement states that produce at least one
     * formatted line. Otherwise it needs an order, canEditOrder and a non-empty sorted requirement
     * list for the order's crew type. Without an order the crew type number falls back to 0, and
     * FakeCrewType stands in when the id is unknown.
     */
    fun hasWorkAttributes(): Boolean {
        val currentOrder = order
        val crewTypeNumber = currentOrder?.crewTypeNumber ?: 0
        val crewType = draraRexProvider.getCrewTypeById(crewTypeNumber) ?: FakeCrewType()
        val sortedRequirements = RequirementsRepository.getInstance()
            .getSortedCopy(crewType)

        if (currentOrder != null) {
            val robotRequirements = currentOrder.requirementsWithChanges
            val robotLines = buildRequirementLines(robotRequirements)
            if (robotLines != null && robotLines.isNotEmpty()) return true
        }

        // Reached only when the order has no displayable requirement lines. The section then shows
        // only if the order is still editable and requirements exist to choose from.
        if (order == null || !canEditOrder()) return false
        if (sortedRequirements == null || sortedRequirements.isEmpty()) return false
        return true
    }

    /**
     * A non-empty comment always shows the section. An empty or null one shows it only while
     * canEditOrder is true, so the row stays open for adding a comment.
     */
    fun hasComment(): Boolean {
        val currentOrder = order
        if (currentOrder != null) {
            val c = currentOrder.comment
            if (!c.isNullOrEmpty()) return true
        }
        return canEditOrder()
    }

    /**
     * Passes the current order, possibly null, to JaldaToChecks.hasJaldaTo.
     */
    fun canShowCrewInfo(): Boolean =
        JaldaToChecks.instance.hasJaldaTo(order)

    /**
     * Offered only when no crew has been assigned yet (crewInfo is null) and the repository's
     * isBundleAllowed is true.
     */
    fun canCreateOrder(): Boolean {
        val currentOrder = order ?: return false
        return currentOrder.crewInfo == null && spProvider.isBundleAllowed
    }

    /**
     * These three predicates only require an order, so the crew type, date/time and duration
     * sections appear whenever an order is set.
     */
    fun hasCrewType(): Boolean = order != null

    fun hasDateTime(): Boolean = order != null

    fun hasDuration(): Boolean = order != null

    /**
     * Needs an assigned crew whose partnerInfo or driverInfo is non-empty. A crew with both null
     * or empty hides the partner row.
     */
    fun hasPartnerInfo(): Boolean {
        val currentOrder = order ?: return false
        if (currentOrder.crewInfo == null) return false
        if (currentOrder.crewInfo?.partnerInfo.isNullOrEmpty() &&
            currentOrder.crewInfo?.driverInfo.isNullOrEmpty()
        ) return false
        return true
    }
    // endregion

    // region UI updates
    fun updateDeparture() {
        // With no order, the departure container and its arrow are hidden and the texts are left
        // unchanged.
        if (order == null || !hasOrder()) {
            departureContainer?.visibility = GONE
            departureArrow?.visibility = GONE
            return
        }

        departureContainer?.visibility = VISIBLE
        departureIcon?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_departure))
        updateDepartureTexts()

        // Editable orders get a ripple, an arrow and a click handler that calls onDepartureClick.
        // Otherwise the handler and background are removed, so a row that was once editable stops
        // reacting when the order becomes read-only.
        if (canEditOrder()) {
            departureClickableArea?.setOnClickListener { listener?.onDepartureClick() }
            departureClickableArea?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
            updateArrowIcon(departureArrow, false)
            departureArrow?.visibility = VISIBLE
        } else {
            departureClickableArea?.setOnClickListener(null)
            departureClickableArea?.background = null
            departureArrow?.visibility = GONE
        }
    }

    /**
     * Rebuilds every section from the current order. Without an order it returns at once and
     * leaves whatever was shown before. updateAttrsSection must run before updateAttrsText: the
     * first clears the attribute text through attrsString and the second writes the formatted
     * lines, so swapping them would leave the text empty.
     */
    public override fun showAlert() {
        if (order == null) return

        updateAlpha()
        updateStatusMessage()
        updateCrewTypeSection()
        updateCreateOrderSection()
        updateCrewInfo()
        updatePartnerSection()
        updateDateTimeSection()
        updateDurationSection()
        updateAttrsSection()
        updateAttrsText()
        updateCommentSection()
        updateScrollHints()
        updateDeparture()
    }

    /**
     * Without a first address, shows the generic departure label and hides the subtitle. The title
     * is the address title for the DEPARTURE point, joined with ", ". The !! means a null result
     * from getAddressTitle throws NullPointerException.
     */
    fun updateDepartureTexts() {
        if (order == null || !hasOrder()) return

        val departure = order?.firstAddress
        if (departure == null) {
            departureTitle?.text = context.getText(R.string.departure_address_lable_for_sp_trans)
            departureSubtitle?.text = null
            departureSubtitle?.visibility = GONE
            return
        }

        val hasSubtitle = !TextUtils.isEmpty(departure.addressSubtitle)
        // With a subtitle, an empty title falls back to getStrangeAddress. Without a subtitle, it
        // falls back to the address's own title and the subtitle line is hidden.
        if (hasSubtitle) {
            val type = AddressAfterCreating.TripPointType.DEPARTURE
            var title: CharSequence = departure.getAddressTitle(type, ", ")!!
            val subtitle: CharSequence = departure.addressSubtitle ?: ""

            if (title.isEmpty()) {
                title = AddressAfterCreating.getStrangeAddress(departure, type, ", ")
            }

            departureTitle?.text = title
            departureSubtitle?.text = subtitle
            departureSubtitle?.visibility = VISIBLE
        } else {
            val type = AddressAfterCreating.TripPointType.DEPARTURE
            var title: CharSequence = departure.getAddressTitle(type, ", ")!!
            if (title.isEmpty()) title = departure.title

            departureTitle?.text = title
            departureSubtitle?.text = null
            departureSubtitle?.visibility = GONE
        }
    }

    /**
     * A disabled arrow only loses its drawable and keeps its visibility. Callers that want the
     * icon gone set visibility separately, as updateDeparture and updateCrewTypeSection do.
     */
    fun updateArrowIcon(iconView: ImageView?, disabled: Boolean) {
        if (disabled) {
            iconView?.setImageDrawable(null)
        } else {
            iconView?.setImageDrawable(
                BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more)
            )
        }
    }

    fun updateAlpha() {
        // Chooses alphaActive when a crew is assigned and alphaInactive otherwise. Both constants
        // are 1.0f, so the root is fully opaque in either case.
        rootLayout?.alpha = if (order?.crewInfo != null) alphaActive else alphaInactive
    }

    /**
     * Direction 1 asks whether there is content below, -1 whether there is content above. When
     * neither direction can scroll, the listener gets canScrollDown = true; otherwise it gets the
     * real value. A card that fits reports (true, false), a long card scrolled to the bottom
     * reports (false, true), and a missing scroll view also gives (true, false). Nothing is sent
     * while the view is detached.
     */
    fun updateScrollHints() {
        val canScrollDown = scrollView?.canScrollVertically(1) ?: false
        val canScrollUp = scrollView?.canScrollVertically(-1) ?: false

        listener?.let { actualListener ->
            if (isAttachedToWindow) {
                actualListener.onScrollChanged(
                    if (canScrollDown || canScrollUp) canScrollDown else true,
                    canScrollUp
                )
            }
        }
    }

    /**
     * Appends each formatted requirement line followed by the platform line separator, so a
     * non-empty text ends with a separator. It returns before touching the text when
     * hasWorkAttributes is false, and updateAttrsSection has already hidden the section in that
     * case.
     */
    fun updateAttrsText() {
        val currentOrder = order ?: return
        if (!hasWorkAttributes()) return

        val stringBuilder = StringBuilder()
        val onlinePayment = orderProvider.isOnlinePayment
        val robotRequirements = currentOrder.requirementsWithChanges
        val robotRequirementLines = buildRequirementLines(robotRequirements)

        if (robotRequirementLines != null && robotRequirementLines.isNotEmpty()) {
            for (attr in robotRequirementLines) {
                if (context != null) {
                    stringBuilder.append(attr).append(System.lineSeparator())
                }
            }
        } else {
            val crewTypeNumber = currentOrder.crewTypeNumber
            if (crewTypeNumber >= 0) {
                val crewType = draraRexProvider.getCrewTypeById(crewTypeNumber)
                    ?: FakeCrewType()
                val sortedRequirements = RequirementsRepository
                    .getInstance()
                    .getSortedCopy(crewType)

                if (sortedRequirements != null && !sortedRequirements.isEmpty()) {
                }
            }
        }

        val result = stringBuilder.toString()
        // An empty builder hides the attribute text instead of showing a blank line.
        if (result.isNotEmpty()) {
            attrsText?.text = result
            attrsText?.visibility = VISIBLE
        } else {
            attrsText?.visibility = GONE
        }
    }

    /**
     * With no order or nothing to show, the container, text, hint and tap area are all hidden and
     * the text is cleared. Otherwise the hint is set, the text is blanked through attrsString, and
     * the hint row is tappable only for editable orders. The arrow icon is looked up by id on each
     * call instead of being held in a field.
     */
    fun updateAttrsSection() {
        if (order == null || !hasWorkAttributes()) {
            attrsText?.text = null
            attrsContainer?.visibility = GONE
            attrsText?.visibility = GONE
            attrsHint?.visibility = GONE
            workAttrsHintClickable?.visibility = GONE
            return
        }

        attrsHint?.setText(R.string.special_transport_request_attrs_hint)
        val attrs = attrsString
        attrsText?.text = attrs
        attrsText?.visibility = if (attrs.isNullOrEmpty()) GONE else VISIBLE

        if (canEditOrder()) {
            // Hides the keyboard opened by the duration field before handing the tap to the
            // listener.
            workAttrsHintClickable?.setOnClickListener {
                hideKeyboard(durationInput)
                listener?.onAttrsClick()
            }
            updateArrowIcon(
                findViewById(R.id.work_attrs_hint_select_icon),
                false
            )
            workAttrsHintClickable?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
        } else {
            workAttrsHintClickable?.setOnClickListener(null)
            updateArrowIcon(
                findViewById(R.id.work_attrs_hint_select_icon),
                true
            )
            workAttrsHintClickable?.background = null
        }

        attrsContainer?.visibility = VISIBLE
        attrsHint?.visibility = VISIBLE
        workAttrsHintClickable?.visibility = VISIBLE
    }

    /**
     * Follows the same pattern as the attribute section. When the comment is empty, the comment
     * text is hidden but the hint row stays visible, because hasComment still allows the section
     * while the order is editable.
     */
    fun updateCommentSection() {
        if (order == null || !hasComment()) {
            commentsContainer?.visibility = GONE
            commentHint?.visibility = GONE
            commentText?.visibility = GONE
            commentHintClickable?.visibility = GONE
            return
        }

        commentHint?.setText(R.string.address_editable_entrance_comment)
        val comment = order?.comment
        commentText?.text = comment
        commentText?.visibility = if (comment.isNullOrEmpty()) GONE else VISIBLE

        if (canEditOrder()) {
            commentHintClickable?.setOnClickListener {
                hideKeyboard(durationInput)
                listener?.onCommentClick()
            }
            updateArrowIcon(
                findViewById(R.id.comment_hint_icon),
                false
            )
            commentHintClickable?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
        } else {
            commentHintClickable?.setOnClickListener(null)
            updateArrowIcon(
                findViewById(R.id.comment_hint_icon),
                true
            )
            commentHintClickable?.background = null
        }

        commentsContainer?.visibility = VISIBLE
        commentHint?.visibility = VISIBLE
        commentHintClickable?.visibility = VISIBLE
    }

    /**
     * The crew card is shown only when JaldaToChecks accepts the order. It shares this view's
     * disposables container through setImageLoadHandle, receives the order's crewInfo and is
     * redrawn with its own showAlert. When hidden, its availableCrew is cleared.
     */
    fun updateCrewInfo() {
        val currentOrder = order
        if (currentOrder != null && canShowCrewInfo()) {
            crewInfoView?.let { view ->
                view.clickAcceptable = false
                view.setImageLoadHandle(disposables)
                view.availableCrew = order?.crewInfo
                view.visibility = VISIBLE
                view.showAlert()
            }
        } else {
            crewInfoView?.let { view ->
                view.availableCrew = null
                view.visibility = GONE
            }
        }
    }

    /**
     * The crew container acts as the create-order button. Unless canCreateOrder holds, it is
     * disabled, unfocusable and hidden together with its text, icon and divider. When enabled, a
     * tap goes to onCreateOrderClick.
     */
    fun updateCreateOrderSection() {
        if (order == null || !canCreateOrder()) {
            crewContainer?.isClickable = false
            crewContainer?.isFocusable = false
            crewContainer?.isEnabled = false
            crewContainer?.visibility = GONE
            crewInfoText?.visibility = GONE
            crewInfoIcon?.visibility = GONE
            crewInfoDivider?.visibility = GONE
            return
        }

        crewInfoText?.text = context.getText(R.string.special_transport_create_order_header_title)
        updateArrowIcon(crewInfoIcon, false)

        crewContainer?.visibility = VISIBLE
        crewInfoText?.visibility = VISIBLE
        crewInfoIcon?.visibility = VISIBLE
        crewInfoDivider?.visibility = VISIBLE

        crewContainer?.isClickable = true
        crewContainer?.isFocusable = true
        crewContainer?.isEnabled = true
        crewContainer?.setOnClickListener { listener?.onCreateOrderClick() }
    }

    /**
     * The crew type name shows for every order. The row becomes a clickable picker only when no
     * crew is assigned, at least two crew types exist and the order is editable. Otherwise its
     * background, handler, arrow and divider are removed. The order!! relies on the null check at
     * the top.
     */
    fun updateCrewTypeSection() {
        if (order == null || !hasCrewType()) {
            crewTypeContainer?.visibility = GONE
            crewTypeHint?.visibility = GONE
            crewTypeHint?.visibility = GONE
            return
        }

        crewTypeHint?.text = context.getText(R.string.sp_transport_detail_crew_type_hint)
        crewTypeText?.text = getCrewTypeName()

        crewTypeContainer?.visibility = VISIBLE
        crewTypeHint?.visibility = VISIBLE
        crewTypeHint?.visibility = VISIBLE

        if (order!!.crewInfo == null && hasMultipleDraraRex() && canEditOrder()) {
            crewTypeContainer?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
            crewTypeContainer?.isClickable = true
            crewTypeContainer?.isFocusable = true
            crewTypeContainer?.isEnabled = true
            crewTypeContainer?.setOnClickListener { listener?.onCrewTypeClick() }
            updateArrowIcon(crewTypeIcon, false)
            crewTypeIcon?.visibility = VISIBLE
            crewTypeDivider?.visibility = VISIBLE
        } else {
            crewTypeContainer?.background = null
            crewTypeContainer?.isClickable = false
            crewTypeContainer?.isFocusable = false
            crewTypeContainer?.isEnabled = false
            crewTypeContainer?.setOnClickListener(null)
            crewTypeIcon?.visibility = GONE
            crewTypeDivider?.visibility = GONE
        }
    }

    /**
     * Finds the crew type whose crewTypeId equals the order's crewTypeNumber. first throws
     * NoSuchElementException when none matches, and the catch turns that, or any other exception,
     * into null, which clears the crew type text. For example, a list with ids 1 and 3 and
     * crewTypeNumber 2 gives null.
     */
    private fun getCrewTypeName(): String? {
        return try {
            val currentOrder = order ?: return null
            if (!hasCrewType()) return null
            val allDraraRex = draraRexProvider.getCrewTypeList(true) as List<CrewType>? ?: return null
            val crewType = allDraraRex.first { type ->
                type.crewTypeId == currentOrder.crewTypeNumber
            }
            crewType.name
        } catch (e: Exception) {
            null
        }
    }

    /**
     * When the row is hidden or read-only, the negative_date_time_margin dimension is passed as
     * the third setMargins argument; when the row is editable, 0 is passed. The hint icon is made
     * INVISIBLE rather than GONE, so it keeps its layout space in every state.
     */
    fun updateDateTimeSection() {
        if (order == null || !hasDateTime()) {
            dateTimeLabel?.visibility = GONE
            dateTimeText?.visibility = GONE
            dateTimeClickableArea?.visibility = GONE
            dateTimeHintIcon?.visibility = INVISIBLE
            dateTimeText?.let {
                setMargins(
                    it,
                    null,
                    null,
                    context.resources.getDimension(R.dimen.negative_date_time_margin).toInt(),
                    null
                )
            }
            return
        }

        dateTimeLabel?.setText(R.string.sp_transpoort_date_time_title)
        // getBundleTime supplies the order's date converted to its departure timezone.
        dateTimeText?.text = DateTimeHelper.formatDateTime(getBundleTime())

        if (canEditOrder()) {
            dateTimeClickableArea?.setOnClickListener {
                hideKeyboard(durationInput)
                listener?.onDateTimeClick()
            }
            dateTimeClickableArea?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
            dateTimeHintIcon?.visibility = VISIBLE
            updateArrowIcon(dateTimeHintIcon, false)
            dateTimeText?.let {
                setMargins(it, null, null, 0, null)
            }
        } else {
            dateTimeClickableArea?.setOnClickListener(null)
            dateTimeClickableArea?.background = null
            dateTimeHintIcon?.visibility = INVISIBLE
            dateTimeText?.let {
                setMargins(
                    it,
                    null,
                    null,
                    context.resources.getDimension(R.dimen.negative_date_time_margin).toInt(),
                    null
                )
            }
        }

        dateTimeLabel?.visibility = VISIBLE
        dateTimeText?.visibility = VISIBLE
        dateTimeClickableArea?.visibility = VISIBLE
    }

    /**
     * Duration shows whole hours only: durationMinutes / 60 is integer division. So 90 minutes
     * displays as 1 hour, and anything under 60 minutes gives 0, which formatHours turns into an
     * empty field.
     */
    fun updateDurationSection() {
        if (order == null || !hasDuration()) {
            durationLabel?.visibility = GONE
            durationInput?.visibility = GONE
            durationDivider?.visibility = GONE
            durationClickable?.visibility = GONE
            durationIcon?.visibility = GONE
            return
        }

        durationLabel?.setText(R.string.special_transport_request_work_duration)
        setDurationText(order!!.durationMinutes / 60)

        durationLabel?.visibility = VISIBLE
        durationInput?.visibility = VISIBLE
        durationDivider?.visibility = VISIBLE
        durationClickable?.visibility = VISIBLE

        if (canEditOrder()) {
            durationClickable?.setOnClickListener {
                hideKeyboard(durationInput)
                listener?.onDurationClick()
            }
            durationClickable?.setBackgroundResource(R.drawable.sp_transport_simple_ripple)
            updateArrowIcon(durationIcon, false)
            durationIcon?.visibility = VISIBLE
        } else {
            durationClickable?.setOnClickListener(null)
            durationClickable?.background = null
            durationIcon?.visibility = GONE
        }
    }

    /**
     * Unlike the other rows, the partner row is tappable whenever partner or driver info exists,
     * regardless of canEditOrder. Taps hide the keyboard first and then call onPartnerClick.
     */
    fun updatePartnerSection() {
        if (order == null || !hasPartnerInfo()) {
            partnerInfoTitle?.visibility = GONE
            partnerInfoArrow?.visibility = GONE
            partnerInfoDivider?.visibility = GONE
            partnerClickable?.visibility = GONE
            return
        }

        partnerInfoTitle?.setText(R.string.sp_transpoort_partner_title)
        updateArrowIcon(partnerInfoArrow, false)
        partnerClickable?.setOnClickListener {
            hideKeyboard(durationInput)
            listener?.onPartnerClick()
        }

        partnerInfoTitle?.visibility = VISIBLE
        partnerInfoArrow?.visibility = VISIBLE
        partnerInfoDivider?.visibility = VISIBLE
        partnerClickable?.visibility = VISIBLE
    }

    /**
     * Leaves the previous status text unchanged when no order is set.
     */
    fun updateStatusMessage() {
        val currentOrder = order
        if (currentOrder != null) {
            statusMessage?.text =
                StateTextResolver.getOrderStateText(currentOrder, context)
        }
    }
    // endregion

    override fun release() {
        // Only initialize creates the container, so after release it stays null. Any later
        // updateCrewInfo call would then hand null to the crew view.
        disposables?.dispose()
        disposables = null
    }

    /**
     * Hides the keyboard for this view each time it is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        hideKeyboard(this)
    }

    override fun onDetachedFromWindow() {
        // Unlike release, detaching clears the container and keeps it usable for later loads.
        disposables?.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Each scroll movement recomputes and reports the hints. The scroll offsets passed to the
     * lambda are ignored, because canScrollVertically is queried again instead.
     */
    fun setupScrollListener() {
        scrollView?.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> updateScrollHints() }
        )
    }

    /**
     * Editing requires online payment. Beyond that, an order with isReallyPrior is always
     * editable, and any other order only until a crew is assigned. For example, online payment
     * with a non-prior order and crewInfo set gives false. With no order and online payment on, it
     * returns true, because order?.crewInfo == null compares null with null.
     */
    fun canEditOrder(): Boolean {
        if (!orderProvider.isOnlinePayment) return false
        if (order?.isReallyPrior == true) return true
        return order?.crewInfo == null
    }

    /**
     * Walks the repository's network requirements in their own order and pairs each with the
     * matching state from the order via getTheSameRequirementForState. Each pair is formatted as
     * "name - value" by value type. Returns null when the state list is null or empty or the
     * repository has no requirements; otherwise returns a list, possibly empty. Acceleration
     * requirements, requirements without a value type and those with no matching state are
     * skipped.
     */
    fun buildRequirementLines(robotRequirements: List<RequirementState>?): List<String>? {
        if (robotRequirements == null || robotRequirements.isEmpty()) return null

        val requirements = ArrayList<String>()
        val networkRequirements =
            RequirementsRepository.getInstance().networkRequirements ?: return null

        for (requirement in networkRequirements.requirements ?: return null) {
            if (requirement.isAcceleration) continue

            val valueType = requirement.value.valueType ?: continue
            val sameRequirementForState =
                OrdersHistoryItem.getTheSameRequirementForState(robotRequirements, requirement)
                    ?: continue

            when (valueType) {
                // A missing or empty string value produces no line.
                Requirement.ValueType.STR -> {
                    val stateValue = sameRequirementForState.stringValue ?: ""
                    if (stateValue.isNotEmpty()) {
                        requirements.add(
                            String.format(
                                "%1\$s - %2\$s",
                                requirement.name,
                                stateValue
                            )
                        )
                    }
                }

                // Only a true value is listed, shown with the localized yes; false or null is
                // omitted.
                Requirement.ValueType.BOOL -> {
                    if (sameRequirementForState.booleanValue == true) {
                        requirements.add(
                            String.format(
                                "%1\$s - %2\$s",
                                requirement.name,
                                context.getString(R.string.app_yes)
                            )
                        )
                    }
                }

                // A missing number counts as 0.
                Requirement.ValueType.NUM -> {
                    val stateValue = sameRequirementForState.numberValue ?: 0
                    val numInDouble = stateValue.toDouble()
                    // Decimal requirements are shown with as many fraction digits as
                    // countDecimalPlaces finds on the value narrowed to Float. When there are no
                    // fraction digits, the value is formatted as an integer.
                    if (requirement.value.isDecimalValue) {
                        val s = numInDouble.toString()
                        if (!TextUtils.isEmpty(s)) {
                            val floatS = java.lang.Float.valueOf(numInDouble.toFloat())
                            if (NumberUtils2.countDecimalPlaces(floatS) > 0) {
                                val decimalPlaces = NumberUtils2.countDecimalPlaces(floatS)
                                // This sets minimumFractionDigits on the shared decimalFormat
                                // field, so the setting persists into every later use of that
                                // instance, including NUM_LIST formatting.
                                decimalFormat.minimumFractionDigits = decimalPlaces
                                val fractionFormatter =
                                    FractionFormatter(decimalFormat, decimalPlaces)
                                var formattedString =
                                    fractionFormatter.formatWithDigitsOf(s, numInDouble)!!
                                val separator = decimalFormat.decimalFormatSymbols.decimalSeparator
                                // Counts the characters after decimalFormat's separator. If the
                                // separator is absent, indexOf gives -1 and substring(0) counts
                                // the whole string.
                                val decimalsStr = formattedString.substring(
                                    formattedString.indexOf(separator) + 1
                                )
                                val countDclimals = decimalsStr.length
                                val decimalSeparat = NumberUtils2.getDecimalSeparator2()
                                // A trailing separator means the fraction digits were dropped
                                if (formattedString.endsWith(decimalSeparat)) {
                                    formattedString += TextHelper.repeat("0", decimalPlaces)
                                    requirements.add(
                                        String.format(
                                            "%1\$s - %2\$s",
                                            requirement.name,
                                            formattedString
                                        )
                                    )
                                } else if (countDclimals < decimalPlaces) {
                                    // Pads missing fraction digits. With decimalPlaces 2 and a
                                    // formatted "1.5", countDclimals is 1, so one zero is added,
                                    // giving "1.50".
                                    formattedString += TextHelper.repeat(
                                        "0",
                                        decimalPlaces - countDclimals
                                    )
                                    requirements.add(
                                        String.format(
                                            "%1\$s - %2\$s",
                                            requirement.name,
                                            formattedString
                                        )
                                    )
                                } else {
                                    // Enough fraction digits are already present, so the value is
                                    // formatted again and listed without padding.
                                    formattedString = fractionFormatter.formatWithDigitsOf(s, numInDouble)
                                    requirements.add(
                                        String.format(
                                            "%1\$s - %2\$s",
                                            requirement.name,
                                            formattedString
                                        )
                                    )
                                }
                            } else {
                                // A value with no fraction digits, such as 3.0, is formatted from
                                // the Long 3 by integerFormat.
                                val singleResult: String = integerFormat.format(numInDouble.toLong())
                                requirements.add(
                                    String.format(
                                        "%1\$s - %2\$s",
                                        requirement.name,
                                        singleResult
                                    )
                                )
                            }
                        }
                    } else {
                        // Non-decimal numbers are truncated to Long and listed only when they
                        // differ from the requirement's decimalValue, which is also truncated. For
                        // example, a state of 5.7 against a default of 5 gives 5 on both sides, so
                        // no line is added.
                        val numValue = numInDouble.toLong()
                        val defaultValue = requirement.value.decimalValue.toLong()
                        if (defaultValue != numValue) {
                            val singleResult: String = integerFormat.format(numValue)
                            requirements.add(
                                String.format(
                                    "%1\$s - %2\$s",
                                    requirement.name,
                                    singleResult
                                )
                            )
                        }
                    }
                }

                // Whole values are compared with the default exactly. Fractional values are
                // compared after truncating both sides to Long, so 2.5 against a default of 2.0
                // counts as unchanged and is omitted.
                Requirement.ValueType.NUM_LIST -> {
                    val chosenValue = sameRequirementForState.numberValue ?: 0.0
                    val asInt = chosenValue.toInt()
                    if ((chosenValue - asInt) == 0.0) {
                        if (requirement.value.decimalValue != chosenValue) {
                            val singleResult =
                                integerFormat.format(chosenValue.toLong())
                            requirements.add(
                                String.format(
                                    "%1\$s - %2\$s",
                                    requirement.name,
                                    singleResult
                                )
                            )
                        }
                    } else {
                        val defaultValue = requirement.value.decimalValue.toLong()
                        if (defaultValue != chosenValue.toLong()) {
                            val doubleChoosenValue = chosenValue.toString()
                            if (!TextUtils.isEmpty(doubleChoosenValue)) {
                                // The fraction digit count comes from the double's decimal text:
                                // 2.25 prints as "2.25" and BigDecimal gives scale 2. A negative
                                // scale after stripping zeros is raised to 0.
                                val decimalPlaces =
                                    BigDecimal(doubleChoosenValue).stripTrailingZeros().scale().coerceAtLeast(0)
                                val fractionFormatter =
                                    FractionFormatter(decimalFormat, decimalPlaces)
                                val singleResult: String = fractionFormatter.formatWithDigitsOf(
                                    doubleChoosenValue, chosenValue
                                )
                                requirements.add(
                                    String.format(
                                        "%1\$s - %2\$s",
                                        requirement.name,
                                        singleResult
                                    )
                                )
                            }
                        }
                    }
                }

                // The stored number is an index into typeStrListValues, and a null number selects
                // index 0. An index at or beyond the list size, or a null entry, produces no line.
                // An empty entry is shown as an em dash.
                Requirement.ValueType.ENUM -> {
                    val chosenValue = sameRequirementForState.numberValue ?: 0.0
                    val values = requirement.value.typeStrListValues
                    if (values != null) {
                        val size = values.size.toDouble()
                        if (size > chosenValue) {
                            val element = values[chosenValue.toInt()]
                            if (element != null) {
                                val elemantValue =
                                    if (TextUtils.isEmpty(element)) "—" else element
                                requirements.add(
                                    String.format(
                                        "%1\$s - %2\$s",
                                        requirement.name,
                                        elemantValue
                                    )
                                )
                            }
                        }
                    }
                }

                // The value is in seconds. The device offset in seconds is subtracted before
                // converting to milliseconds, so 1000 seconds with an offset of 100 becomes 900000
                // ms. Zero, negative or missing values produce no line.
                Requirement.ValueType.DATE_TIME, Requirement.ValueType.DATE -> {
                    val numValue = sameRequirementForState.numberValue?.toLong() ?: 0L
                    if (numValue > 0) {
                        val correctedTimeInMilliseconds =
                            (numValue - OrderTimeManager.getInstance().deviceOffsetSeconds) * 1000
                        val d = Date(correctedTimeInMilliseconds)
                        // DATE uses day precision. DATE_TIME adds hours and minutes, and also
                        // seconds when isUseSecondsForDateTime is set. The !! throws if formatDate
                        // returns null.
                        val value = if (valueType == Requirement.ValueType.DATE) {
                            OrderTimeManager.getInstance()
                                .formatDate(d, "dd.MM.yyyy")!!
                        } else {
                            val useSeconds = requirement.value.isUseSecondsForDateTime
                            OrderTimeManager.getInstance().formatDate(
                                d, if (useSeconds) "dd.MM.yyyy HH:mm:ss" else "dd.MM.yyyy HH:mm"
                            )!!
                        }
                        if (value.isNotEmpty()) {
                            requirements.add(
                                String.format("%1\$s - %2\$s", requirement.name, value)
                            )
                        }
                    }
                }

                else -> {}
            }
        }
        return requirements
    }

    /**
     * Callbacks for the row taps and scroll-hint changes. Every call goes through the nullable
     * listener field, so taps do nothing while no listener is set.
     */
    interface Listener {
        fun onCrewTypeClick()
        fun onCreateOrderClick()
        fun onDepartureClick()
        fun onAttrsClick()
        fun onCommentClick()
        fun onScrollChanged(canScrollDown: Boolean, canScrollUp: Boolean)
        fun onDateTimeClick()
        fun onPartnerClick()
        fun onDurationClick()
    }

    /**
     * View references filled by bindViews. They stay null if the layout lacks the id, and every
     * use goes through a safe call.
     */
    private var crewInfoView: CrewInfoView? = null
    private var rootLayout: ConstraintLayout? = null
    private var scrollView: NestedScrollView? = null

    private var statusMessage: TextView? = null
    private var crewTypeHint: TextView? = null
    private var crewTypeText: TextView? = null
    private var crewTypeContainer: LinearLayout? = null
    private var crewContainer: LinearLayout? = null
    private var attrsHint: TextView? = null
    private var attrsText: TextView? = null
    private var attrsContainer: ConstraintLayout? = null
    private var commentHint: TextView? = null
    private var commentText: TextView? = null
    private var commentsContainer: ConstraintLayout? = null
    private var workAttrsHintClickable: View? = null
    private var commentHintClickable: View? = null
    private var dateTimeLabel: TextView? = null
    private var dateTimeClickableArea: View? = null
    private var dateTimeText: TextView? = null
    private var durationLabel: TextView? = null
    private var durationInput: EditText? = null

    private var crewTypeIcon: ImageView? = null
    private var crewTypeDivider: View? = null
    private var crewInfoText: TextView? = null
    private var crewInfoIcon: ImageView? = null
    private var crewInfoDivider: View? = null
    private var partnerInfoTitle: TextView? = null
    private var partnerInfoArrow: ImageView? = null
    private var partnerInfoDivider: View? = null
    private var partnerClickable: View? = null
    private var dateTimeHintIcon: ImageView? = null
    private var durationDivider: View? = null
    private var durationClickable: View? = null
    private var durationIcon: ImageView? = null

    @Inject
    lateinit var localeProvider: LanguageManager

    /**
     * Set by the owner of this view. All taps and scroll hints are dropped while it is null.
     */
    var listener: Listener? = null

    /**
     * Provides isBundleAllowed for canCreateOrder.
     */
    @Inject
    lateinit var spProvider: JaldaToRepository

    /**
     * Written only by setDurationText: false during its setText and true afterwards.
     */
    private var isUpdatingDuration = false
    /**
     * Created in initialize, cleared by onDetachedFromWindow, and disposed then set to null by
     * release.
     */
    private var disposables: CompositeDisposable? = null
    private val alphaActive = 1.0f
    private val alphaInactive = 1.0f

    private var departureArrow: ImageView? = null
    private var departureIcon: ImageView? = null
    private var departureTitle: TextView? = null
    private var departureSubtitle: TextView? = null
    private var departureClickableArea: View? = null
    private var departureContainer: View? = null

    /**
     * Converts the order's sourceDate to its departure timezone in getBundleTime.
     */
    @Inject
    lateinit var timeProvider: OrderTimeManager

    /**
     * Its isOnlinePayment flag is the first gate in canEditOrder.
     */
    @Inject
    lateinit var orderProvider: OrderFacade

    /**
     * Provides the crew type list and the lookup by id used by the crew type row, getCrewTypeName
     * and hasWorkAttributes.
     */
    @Inject
    lateinit var draraRexProvider: DraraRexManager

    /**
     * Formats whole-number requirement values in buildRequirementLines.
     */
    private val integerFormat: DecimalFormat = NumberUtils.getIntegerFormat()
    /**
     * Shared formatter for fractional requirement values. buildRequirementLines changes its
     * minimumFractionDigits, and the change persists across calls.
     */
    private val decimalFormat: DecimalFormat = NumberUtils.getGroupedFormat()

    // Runs after all property initializers so the bound views are not reset
    init {
        initialize()
    }
}
