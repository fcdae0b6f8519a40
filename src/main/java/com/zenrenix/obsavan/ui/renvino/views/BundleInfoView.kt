/*
 * Shows a summary card for one order bundle: an id header, the start date and time, the work type
 * name, the first address, the duration and an optional requirements row. The caller sets
 * currentBundle, jaldaToOrder, workType, orderBundles and workTypes, then calls showAlert, which
 * runs the update methods in order. The start time comes from the bundle unless hasChangedTime
 * picks jaldaToOrder's sourceTime, and is shifted into the departure time zone by timeProvider.
 * hideAttrGroup and showAttrGroup rewrite the duration row's bottom constraint, and the heights
 * measured along the way are kept for callers.
 */
package com.zenrenix.obsavan.ui.renvino.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations

import app.ui.base.BaseCustomView
import app.ordertime.OrderTimeManager
import language.LanguageManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

/**
 * All state is set from outside through public vars; each update method reads it fresh, so later
 * calls see changes made to it.
 */
class BundleInfoView(context: Context) : BaseCustomView(context) {


    lateinit var headerIdTextView: TextView
    lateinit var headerTextView: TextView
    lateinit var workNameTextView: TextView
    lateinit var workDurationTextView: TextView
    lateinit var workAttrTextView: TextView
    lateinit var attrGroup: Group
    lateinit var workAddressTextView: TextView


    /**
     * The getter returns 0 without a bundle or when the bundle has requirements.
     * Otherwise it returns the stored measured height.
     */
    var attrViewHeight = 0
        get() {
            if (currentBundle == null) {
                return 0
            }
            val requirements = currentBundle!!.requirements
            return if (requirements != null && requirements.isNotEmpty()) 0 else field
        }
        private set

    /**
     * Height of the whole view, stored by updateAttrsVisibility only when the bundle has no
     * requirements; it stays 0 until then and is read through getViewInitialHeight.
     */
    private var initialHeight = 0

    /**
     * Filled by injectDependencies during init; reading it or localeProvider before injection
     * throws UninitializedPropertyAccessException.
     */
    lateinit var timeProvider: OrderTimeManager

    lateinit var localeProvider: LanguageManager

    var currentBundle: OrderBundle? = null

    var jaldaToOrder: JaldaToOrder? = null

    var workType: WorkType? = null

    /**
     * Links each bundle to its orders; isAwaitingOrders reads it with !!, so it must be set before
     * updateHeader or showAlert runs on a non-null currentBundle.
     */
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null

    var workTypes: List<WorkType>? = null

    var listener: BundleInfoListener? = null

    /**
     * Built fresh on each read and holds the five text views other than headerIdTextView.
     */
    val innerViews: Array<View>
        get() = arrayOf(headerTextView, workNameTextView, workAddressTextView, workDurationTextView, workAttrTextView)

    /**
     * Inflation must come first so findViewById finds the children, and bindViews must run before
     * setupWorkAttrs, which uses workAttrTextView.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_info_view, this, true)

        bindViews()
        injectDependencies()
        setupWorkAttrs()
    }

    private fun bindViews() {
        headerIdTextView = findViewById(R.id.id_header)
        headerTextView = findViewById(R.id.date_time_header)
        workNameTextView = findViewById(R.id.work_name)
        workDurationTextView = findViewById(R.id.work_duration)
        workAttrTextView = findViewById(R.id.work_type_attr)
        attrGroup = findViewById(R.id.attrs_group)
        workAddressTextView = findViewById(R.id.work_address)
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundleInfoView(this)
    }



    /**
     * A fixed duration is GONE, so its space is taken off: with initialHeight 300, a 40 px
     * duration text and an 8 px small margin, the result is 252.
     */
    fun getViewInitialHeight(): Int {
        return if (isDurationFixed()) initialHeight - getDurationTextCorrection() else initialHeight
    }

    /**
     * The space the duration row takes when visible: its measured text height plus the small
     * margin above it.
     */
    private fun getDurationTextCorrection(): Int {
        return ViewAnimations.measureHeight(workDurationTextView) + resources
            .getDimension(R.dimen.small_margin).toInt()
    }

    fun updateDuration() {

        // В случае фиксированной длительности
        // Просто скрыть отображение длительности работы
        if (isDurationFixed()) {
            workDurationTextView.visibility = View.GONE
        }
        else {
            workDurationTextView.visibility = View.VISIBLE

            val sourceDate = if (hasChangedTime()) {
                DateTimeHelper.parseIsoCalendar(jaldaToOrder?.sourceTime ?: "")!!
            } else {
                DateTimeHelper.parseIsoCalendar(currentBundle?.startTime ?: "")!!
            }

            val currentTimezone = currentBundle?.departureTimezone ?: ObsavanTimeZone.CURRENT

            val startDate = timeProvider.calendarInZone(sourceDate.time, currentTimezone)

            val durationMinutes: Int
            val endDate = Calendar.getInstance()

            // A positive minute count on jaldaToOrder wins and is added in minutes; otherwise the
            // bundle duration is added as hours, as chosen by calendarField below.
            if (jaldaToOrder != null && jaldaToOrder!!.durationMinutes > 0) {
                durationMinutes = jaldaToOrder!!.durationMinutes
            } else {
                durationMinutes = currentBundle!!.duration
            }

            val calendarField = if (jaldaToOrder != null && jaldaToOrder!!.durationMinutes > 0) {
                Calendar.MINUTE
            } else {
                Calendar.HOUR
            }

            endDate.timeInMillis = startDate.timeInMillis
            endDate.add(calendarField, durationMinutes)

            // Example: durationMinutes 150 gives 150 minutes, so 2 hours and 30 minutes take the
            // long format; a bundle duration of 3 with no minutes gives 180 minutes, 3 hours and 0
            // minutes, and the plain format.
            val diffMinutes = (endDate.timeInMillis - startDate.timeInMillis) / 1000 / 60

            // Math.max clamps negative values to 0; when both parts come out 0, none of the
            // branches below runs and the previous text stays.
            val durationHours = Math.max(diffMinutes / 60, 0L)
            val durationMinutesLeft = Math.max(diffMinutes % 60, 0L)

            val workDurationString = resources.getString(R.string.special_transport_state_duration)
            val workDurationLongString = resources
                .getString(R.string.special_transport_state_duration_long)
            val workDurationShortString = resources
                .getString(R.string.special_transport_state_duration_short)

            if (durationHours > 0 && durationMinutesLeft > 0)
                workDurationTextView.text = String
                    .format(workDurationLongString, durationHours, durationMinutesLeft)
            else if (durationHours > 0 && durationMinutesLeft == 0L)
                workDurationTextView.text = String
                    .format(workDurationString, durationHours)
            else if (durationHours == 0L && durationMinutesLeft > 0)
                workDurationTextView.text = String
                    .format(workDurationShortString, durationMinutesLeft)

        }
    }

    /**
     * True only when the bundle has an entry with an empty order list and its departure is past; a
     * bundle with no entry at all gives false.
     */
    fun isAwaitingOrders(): Boolean {
        if (currentBundle != null) {
            val relatedOrders = orderBundles!![currentBundle!!]

            return relatedOrders != null && relatedOrders.isEmpty() && isDeparturePassed()
        }
        return false
    }

    /**
     * A bundle in any state other than NEW is never fixed, whatever the work type allows.
     */
    fun isDurationFixed(): Boolean {
        if (workType != null && currentBundle != null) {

            // Длительность нового заказа фиксирована, если вид работы не позволяет её менять
            return when {
                !workType!!.isCanChangeDuration && currentBundle!!.state == OrderBundle.State.NEW -> true
                else -> false
            }
        }
        return false
    }

    /**
     * Compares now with the departure parsed from startTime and shifted into the bundle's
     * departure zone; the Calendar operator compares the two instants.
     */
    fun isDeparturePassed(): Boolean {
        if (currentBundle != null) {
            val currentCalendar = Calendar.getInstance()

            val departureCalendar = DateTimeHelper.parseIsoCalendar(currentBundle!!.startTime)!!.time

            val departureCalendarInCurrentTimezone = timeProvider.calendarInZone(
                departureCalendar,
                currentBundle!!.departureTimezone
            )

            return currentCalendar > departureCalendarInCurrentTimezone
        }
        return false
    }

    /**
     * All four checks must hold. Example: differing times with a bundle duration of 2 (120
     * minutes) and durationMinutes 90 gives true, while durationMinutes 120 gives false even
     * though the times differ.
     */
    fun hasChangedTime(): Boolean {
        if (jaldaToOrder != null && currentBundle != null) {
            if (!currentBundle?.startTime.isNullOrEmpty() &&
                !jaldaToOrder?.sourceTime.isNullOrEmpty() &&
                !currentBundle!!.startTime.equals(jaldaToOrder!!.sourceTime, true) &&
                        currentBundle!!.duration * 60 != jaldaToOrder!!.durationMinutes
            )
                return true
        }
        return false
    }

    fun updateHeaderId() {
        val headerText = resources.getString(R.string.special_transport_state_view_header_id)
        // Without a bundle the header id keeps its previous text.
        currentBundle?.let {
            // In right-to-left layouts the id digits go through
            // NumberUtils2.latinToArabicDigits.
            headerIdTextView.text = String.format(headerText, if (SystemUtils.isLeftToRight()) it.id.toString() else NumberUtils2.latinToArabicDigits(it.id.toString()))
        }
    }

    /**
     * INVISIBLE keeps the header's space, so the view height does not change while orders are
     * awaited.
     */
    fun updateHeader() {
        if (isAwaitingOrders()) {
            headerTextView.text = null
            headerTextView.visibility = View.INVISIBLE
        } else {
            val sourceDate = if (hasChangedTime()) {
                DateTimeHelper.parseIsoCalendar(jaldaToOrder?.sourceTime ?: "")!!
            } else {
                DateTimeHelper.parseIsoCalendar(currentBundle?.startTime ?: "")!!
            }
            val currentTimezone = currentBundle?.departureTimezone ?: ObsavanTimeZone.CURRENT
            val startDate = timeProvider.calendarInZone(sourceDate.time, currentTimezone)
            val headerString = resources.getString(R.string.special_transport_state_view_header)
            // Date and time are formatted separately in the locale from localeProvider and passed
            // as the two arguments of the header string.
            val dateFormatter = SimpleDateFormat("dd.MM.yyyy", localeProvider.getCurrentLocale())
            val timeFormatter = SimpleDateFormat("HH:mm", localeProvider.getCurrentLocale())

            headerTextView.text = String.format(headerString, dateFormatter.format(startDate.time), timeFormatter.format(startDate.time))
            headerTextView.visibility = View.VISIBLE
        }
    }

    /**
     * When no work type matches typeId, the name keeps its previous text.
     */
    fun updateWorkName() {
        if (currentBundle == null || workTypes == null || workTypes!!.isEmpty()) {
            return
        }

        val relatedWorkType = workTypes!!.find { it.id == currentBundle!!.typeId }

        relatedWorkType?.let { workNameTextView.text = relatedWorkType.name }
    }

    /**
     * Must run after the other updates, since it measures the whole view to fill initialHeight.
     */
    fun updateAttrsVisibility() {
        if (currentBundle == null) {
            return
        }

        val requirements = currentBundle!!.requirements

        val attrsAreVisible = requirements != null && requirements.isNotEmpty()
        attrGroup.visibility = if (attrsAreVisible) View.VISIBLE else View.INVISIBLE
        if (attrsAreVisible) {
            attrViewHeight = 0
            showAttrGroup()
        } else {
            // Keeps the larger of the measured attr text and the icon size: a 30 px text with a 48
            // px icon stores 48; the getter returns it only while requirements stay empty.
            attrViewHeight = Math.max(ViewAnimations.measureHeight(workAttrTextView), resources
                .getDimension(R.dimen.icon_size).toInt())
            hideAttrGroup()
            // Measured after hideAttrGroup applies its constraint, so the stored height excludes
            // the attrs row. A fixed duration is GONE by now, so its height and margin are added
            // back here, as getViewInitialHeight takes them off.
            initialHeight = ViewAnimations.measureHeight(this) + if (isDurationFixed()) getDurationTextCorrection() else 0
        }

    }

    /**
     * The hint icon is turned 180 degrees in right-to-left layouts, and a click on the attrs area
     * calls the listener if one is set.
     */
    fun setupWorkAttrs() {
        workAttrTextView.setText(R.string.special_transport_request_attrs_hint)
        val workAttrIcon = findViewById<ImageView>(R.id.work_type_attr_icon)
        workAttrIcon.setImageDrawable(BitmapUtils.loadDrawable(context, R.drawable.ic_arrow_default_v))

        if (SystemUtils.isRightToLeft()) {
            workAttrIcon.rotation = 180f
        }

        findViewById<View>(R.id.work_type_attrs_clickable)
            .setOnClickListener { listener?.onWorkAttrsClick() }
    }

    /**
     * Pins the duration row to the root bottom with a medium margin, so the card ends below the
     * duration instead of the hidden attrs row.
     */
    fun hideAttrGroup() {
        attrGroup.visibility = View.INVISIBLE

        val constraintSet = ConstraintSet()
        val constraintLayout = findViewById<ConstraintLayout>(R.id.root_view)
        // Cloning copies the current constraints so that applying the set changes only this one
        // connection.
        constraintSet.clone(constraintLayout)
        constraintSet
            .connect(R.id.work_duration, ConstraintSet.BOTTOM,
                R.id.root_view, ConstraintSet.BOTTOM, resources
                    .getDimension(R.dimen.medium_margin)
                    .toInt())
        constraintSet.applyTo(constraintLayout)
    }

    /**
     * Removes the bottom pin added by hideAttrGroup and gives the attr text a medium bottom
     * margin, so the attrs row now closes the card.
     */
    fun showAttrGroup() {
        attrGroup.visibility = View.VISIBLE

        val params = workAttrTextView.layoutParams as ViewGroup.MarginLayoutParams

        params.bottomMargin = resources
            .getDimension(R.dimen.medium_margin)
            .toInt()
        workAttrTextView.layoutParams = params
        workAttrTextView.requestLayout()

        val constraintSet = ConstraintSet()
        val constraintLayout = findViewById<ConstraintLayout>(R.id.root_view)
        constraintSet.clone(constraintLayout)
        constraintSet.clear(R.id.work_duration, ConstraintSet.BOTTOM)
        constraintSet.applyTo(constraintLayout)
    }

    /**
     * Does nothing without a bundle; updateAttrsVisibility comes last because it measures the view
     * after the other texts are set.
     */
    override fun showAlert() {
        if (currentBundle != null) {
            updateHeaderId()
            updateHeader()
            updateWorkName()
            updateAddress()
            updateDuration()
            updateAttrsVisibility()
        }
    }

    /**
     * Only the first address is shown; an empty or null list, or a null first entry, keeps the
     * previous text.
     */
    fun updateAddress() {

        if (currentBundle == null) {
            return
        }

        val addresses = currentBundle!!.addresses

        if (addresses != null && addresses.isNotEmpty()) {
            val firstAddress = addresses[0]

            if (firstAddress != null) {

                // Обрезать надо всё, что в скобках /г, поселок/ и на всякий случай мн.число дополнительных комментариев
                val addrTextView = AddressAfterCreating(
                    AddressBeforeCreating(firstAddress), true
                )

                // The greedy pattern removes everything from the first slash to the last one plus
                // an optional comma: "Main st /city/, 5" becomes "Main st  5".
                val resultAddress = String.format("%1\$s, %2\$s",
                    addrTextView.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", "),
                    addrTextView.addressSubtitle.replace("/.*/,?".toRegex(), ""))
                workAddressTextView.text = resultAddress
            }
        }
    }

    /**
     * Fired when the attrs row is clicked; with no listener set the click is ignored.
     */
    interface BundleInfoListener {
        fun onWorkAttrsClick()
    }

    companion object

}
