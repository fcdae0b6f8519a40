/*
 * Shows the requirements of one repository object, chosen by the hosting activity's type, as a
 * RecyclerView list and lets the user change their values through dialogs. Construction inflates
 * the layout, binds views, injects the two repositories, sets the title and builds a first
 * adapter. updateList builds a fresh adapter, looks up the requirements for the current
 * displayMode, sorts them with the repository's comparator and hands them over. Clicks open either
 * AttrListDialog or DateTimePickerDialog. Their callbacks write currentValue on the matching
 * Requirement and refresh that row. setDisplayMode must run after an adapter exists and before
 * getRequirementsList, which returns null while displayMode is unset.
 */
package app.bundles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs4.AttrListDialog
import app.dialogs4.DateTimePickerDialog
import requirements.RequirementsRepository
import app.ui.RequirementsAdapter2
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity
import jaldato.JaldaToRepository
import java.util.Calendar
import java.util.Collections
import java.util.Date
import javax.inject.Inject

/**
 * Implements AttrListDialog.AttrListListener, so the list dialog opened by showAttributeList
 * reports the user's pick back through onValueSelected.
 */
class BundlesHistoryAttrsView(context: Context) : BaseCustomView(context), AttrListDialog.AttrListListener {

    /**
     * Set only by injectDependencies during init; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var requirementsProvider: RequirementsRepository
    @Inject
    lateinit var jaldaToProvider: JaldaToRepository

    lateinit var recyclerView: RecyclerView
    lateinit var emptyMsgTextView: TextView
    lateinit var titleTextView: TextView

    private var requirementsAdapter: RequirementsAdapter2? = null

    /**
     * Decides which repository object getRequirementsList reads; stays null until setDisplayMode
     * runs.
     */
    private var displayMode: RequirementsAdapter2.Mode? = null

    init {
        init()
    }

    /**
     * Inflation must come before bindViews because findViewById only finds children after they are
     * attached to this view, and injection must come before any updateList call, which needs both
     * repositories.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_renvino_attrs_view, this, true)

        bindViews()
        disableOverScroll(recyclerView)

        injectDependencies()

        setTitle()

        resetAdapter()
    }

    private fun bindViews() {
        emptyMsgTextView = findViewById(R.id.list_empty)
        recyclerView = findViewById(R.id.recycler)
        titleTextView = findViewById(R.id.attrs_view_title)
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundlesHistoryAttrsView(this)
    }

    /**
     * Differs from resetAdapter in two ways: it adds no divider, and it routes clicks to
     * onDateItemClick. Every updateList call goes through here, so once a list is shown, clicks
     * dispatch by value type.
     */
    private fun setupAdapter() {
        requirementsAdapter = RequirementsAdapter2(context)
        setDisplayMode(displayModeFor())
        requirementsAdapter!!.setOnItemClickListener { onDateItemClick(it) }
        recyclerView.adapter = requirementsAdapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Builds the initial adapter used before the first updateList; its clicks always open the
     * attribute list, whatever the value type.
     */
    fun resetAdapter() {
        requirementsAdapter = RequirementsAdapter2(context)
        setDisplayMode(displayModeFor())
        addDivider()
        requirementsAdapter!!.setOnItemClickListener { selectRequirementAt(it) }
        recyclerView.adapter = requirementsAdapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun selectRequirementAt(position: Int) {
        getRequirementsList()?.takeIf { it.size >= position }?.run {
            val requirement = this[position]
            showAttributeList(requirement)
        }
    }

    /**
     * Dispatch on value type: NUM_LIST and ENUM open the list dialog, while DATE and DATE_TIME
     * open the picker. A null value or any other type does nothing.
     */
    private fun onDateItemClick(position: Int) {
        getRequirementsList()?.takeIf { it.size >= position }?.run {
            val requirement = this[position]
            requirement.value?.run {
                when {
                    valueType == Requirement.ValueType.NUM_LIST || valueType == Requirement.ValueType.ENUM ->
                        showAttributeList(requirement)
                    valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME ->
                        showDatePicker(requirement, position)
                }
            }
        }
    }

    /**
     * Only an AppCompatActivity host supplies the supportFragmentManager needed to show the
     * dialog; with any other context nothing appears. The picker starts from calendarFor, uses
     * pickerTypeFor as its mode, and reports back to a listener bound to this requirement and
     * adapter position.
     */
    fun showDatePicker(requirement: Requirement, position: Int) {
        if (context is AppCompatActivity) {
            val dateTimePickerDialog = DateTimePickerDialog().apply {
                mode = pickerTypeFor(requirement)
                showResetButton = true
                setLimitToRange(false)
                setFiveMinuteSteps(false)
                initialCalendar = calendarFor(requirement)
                setPickerEnabled(isShown)
                setListener(createDateListener(requirement, position))
            }

            dateTimePickerDialog.show((context as AppCompatActivity).supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG")
        }
    }

    /**
     * numberValue is read as epoch milliseconds. For example, 1000 gives one second after the
     * epoch, while 0 or a negative number gives the current time. A null requirement or value also
     * yields the current time, which Calendar.getInstance already holds.
     */
    fun calendarFor(requirement: Requirement?): Calendar {
        val calendar = Calendar.getInstance()

        if (requirement?.value != null) {
            val millis = requirement.value.numberValue

            if (millis > 0) {
                val date = Date()
                date.time = millis
                calendar.time = date
            } else {
                calendar.time = Date()
            }
        }

        return calendar
    }

    /**
     * Both callbacks find the requirement by equality in the adapter's current list, so they edit
     * the object the adapter shows.
     */
    fun createDateListener(requirement: Requirement, position: Int): DateTimePickerDialog.Listener {

        return object : DateTimePickerDialog.Listener {
            override fun onDateSelected(date: Date?) {
                val list = requirementsAdapter!!.requirementList

                if (list != null && list.isNotEmpty() && date != null) {
                    list.forEach {
                        if (it != null && it == requirement) {
                            val value = it.value
                            if (value != null) {
                                if (value.valueType === Requirement.ValueType.DATE || value.valueType === Requirement.ValueType.DATE_TIME) {
                                    // The raw picker date is normalised first, so currentValue
                                    // holds midnight for DATE or whole minutes or seconds for
                                    // DATE_TIME.
                                    val correctDate = adjustDateTime(date, requirement)
                                    value.currentValue = correctDate!!.time
                                }
                            }
                        }
                    }
                }

                // The row is refreshed even when date is null or no entry matched.
                requirementsAdapter!!.notifyItemChanged(position, false)
            }

            override fun onDismissed() {

            }

            override fun onReset() {
                val list = requirementsAdapter!!.requirementList

                if (list != null && list.isNotEmpty()) {
                    for (item in list) {
                        if (item != null && item == requirement) {
                            val value = item.value
                            if (value != null) {
                                // Reset copies defaultValue back, and only the first equal entry
                                // is changed because of the break.
                                value.currentValue = value.defaultValue
                            }
                            break
                        }
                    }
                }

                requirementsAdapter!!.notifyItemChanged(position, false)
            }
        }
    }

    /**
     * DATE maps to DATE and DATE_TIME maps to DATE_TIME. A null requirement, a null value or any
     * other value type falls back to DATE_TIME.
     */
    fun pickerTypeFor(requirement: Requirement?): DateTimePickerDialog.PickerMode {
        if (requirement != null) {
            var type =
                    if (requirement.value != null) {
                        requirement.value.valueType
                    } else {
                        return DateTimePickerDialog.PickerMode.DATE_TIME
                    }

            when (type) {
                Requirement.ValueType.DATE -> return DateTimePickerDialog.PickerMode.DATE
                Requirement.ValueType.DATE_TIME -> return DateTimePickerDialog.PickerMode.DATE_TIME
                else -> {}
            }
        }

        return DateTimePickerDialog.PickerMode.DATE_TIME
    }

    fun showAttributeList(requirement: Requirement) {
        (context as? AppCompatActivity)?.run {
            val attrListDialog = AttrListDialog()
            attrListDialog.setRequirement(requirement)
            attrListDialog.setListener(this@BundlesHistoryAttrsView)
            attrListDialog.show(this.supportFragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG")
        }
    }

    /**
     * The base class's alert hook is used here to rebuild the list.
     */
    override fun showAlert() {
        updateList()
    }

    /**
     * position indexes the dialog's list of choices, not the adapter. For example, a NUM_LIST with
     * typeNumListValues [10, 20, 30] and position 1 sets currentValue to 20. Only the first equal
     * requirement is changed, and its row i is refreshed even when the type is neither NUM_LIST
     * nor ENUM.
     */
    override fun onValueSelected(selected: Requirement, position: Int) {
        getRequirementsList()?.takeIf { it.isNotEmpty() }?.run {
            var i = 0
            val N = size

            while (i < N) {
                val req = this[i]

                if (req == selected) {
                    val value = req.value
                    if (value != null) {
                        when {
                            value.valueType == Requirement.ValueType.NUM_LIST -> {
                                val typeNumListValues = value.typeNumListValues
                                if (typeNumListValues != null && typeNumListValues.isNotEmpty()) value.currentValue = typeNumListValues[position]
                            }
                            value.valueType == Requirement.ValueType.ENUM -> {
                                val typeStrListValues = value.typeStrListValues
                                if (typeStrListValues != null && typeStrListValues.isNotEmpty()) value.currentValue = typeStrListValues[position]
                            }
                        }

                        requirementsAdapter!!.notifyItemChanged(i)

                        break
                    }
                }
                i++
            }
        }
    }

    fun setTitle() {
        titleTextView.setText(R.string.special_transport_request_attrs_hint)
    }

    fun setListener(listener: AttrsListener?) {

    }

    /**
     * Replaces the adapter on every call, so click routing and mode are rebuilt from the current
     * context each time.
     */
    fun updateList() {
        setupAdapter()
        val requirementsList = getRequirementsList()
        if (requirementsList != null && requirementsList.isNotEmpty()) {
            hideEmptyMessage()

            // Collections.sort reorders the repository's own list in place, and the adapter then
            // receives that same list.
            Collections.sort(requirementsList, requirementsProvider.comparator)

            requirementsAdapter!!.setRequirements(requirementsList)

            if (recyclerView.visibility != View.VISIBLE) {
                recyclerView.visibility = View.VISIBLE
            }

            requirementsAdapter!!.notifyDataSetChanged()
        } else {
            // Null and empty lists are treated alike: the list is hidden and the empty text is
            // shown.
            recyclerView.visibility = View.GONE
            showEmptyMessage()
        }
    }

    /**
     * Chosen from the context's class: a status activity gives STATUS, a history activity gives
     * HISTORY, and any other host gives PARAMS.
     */
    fun displayModeFor(): RequirementsAdapter2.Mode =
            when (context) {
                is BundlesStatusActivity -> RequirementsAdapter2.Mode.STATUS
                is BundlesHistoryActivity -> RequirementsAdapter2.Mode.HISTORY
                else -> RequirementsAdapter2.Mode.PARAMS
            }

    /**
     * Requires requirementsAdapter to be non-null; both callers assign it first.
     */
    fun setDisplayMode(mode: RequirementsAdapter2.Mode) {
        displayMode = mode
        requirementsAdapter!!.setMode(mode)
    }

    // The requirements come from the provider's object that matches the display mode
    private fun getRequirementsList(): MutableList<Requirement>? =
            when (displayMode) {
                RequirementsAdapter2.Mode.PARAMS -> jaldaToProvider.workType?.requirements
                RequirementsAdapter2.Mode.STATUS -> jaldaToProvider.orderBundle?.requirements
                RequirementsAdapter2.Mode.HISTORY -> jaldaToProvider.bundleHistoryItem?.requirements
                else -> null
            }

    /**
     * DATE truncates to local midnight, so 14:35:20.123 becomes 00:00:00.000 on the same day.
     * DATE_TIME clears milliseconds, and also clears seconds unless isUseSecondsForDateTime is
     * set, so 14:35:20.123 becomes 14:35:00.000. Other types, a null value, or null arguments
     * return the input unchanged.
     */
    fun adjustDateTime(selectedDate: Date?, requirement: Requirement?): Date? {
        var selectedDate = selectedDate

        if (requirement == null || selectedDate == null) {
            return selectedDate
        }

        val requirementsDate = requirement.value
        if (requirementsDate != null) {
            val calendar = Calendar.getInstance()
            calendar.time = selectedDate
            val valueType = requirementsDate.valueType

            if (valueType === Requirement.ValueType.DATE) {
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                return calendar.time
            } else if (valueType === Requirement.ValueType.DATE_TIME) {
                if (requirementsDate.isUseSecondsForDateTime) {
                    calendar.set(Calendar.MILLISECOND, 0)
                } else {
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                }

                selectedDate = calendar.time
            }
        }
        return selectedDate
    }

    fun hideEmptyMessage() {
        emptyMsgTextView.visibility = View.GONE
    }

    private fun showEmptyMessage() {
        emptyMsgTextView.setText(R.string.special_transport_request_attrs_not_attrs)
        emptyMsgTextView.visibility = View.VISIBLE
    }

    fun addDivider() {
        var divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        var drawable = ContextCompat.getDrawable(context, R.drawable.attrs_divider)
        // The decoration is added only when the drawable resolves; otherwise the list has no
        // dividers.
        if (drawable != null) {
            divider.setDrawable(drawable)
            recyclerView.addItemDecoration(divider)
        }
    }

    override fun onDetachedFromWindow() {
        // hideKeyboard is called with the list while the view is still attached, before the
        // superclass handles the detach.
        hideKeyboard(recyclerView)
        super.onDetachedFromWindow()
    }

    /**
     * Empty interface, used only as the parameter type of setListener.
     */
    interface AttrsListener
}
