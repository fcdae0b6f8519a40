/*
 * Shows the crew type name for an order history item. The name is found by matching the crewTypeId
 * of the item's crewGroup against the list that draraRexProvider returns. init runs injection and
 * then layout inflation. showAlert passes historyItem to setupCrewType, which hides the container
 * for a null item. For a non-null item it fills the hint and the name from getCrewTypeName and
 * makes the container visible.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import app.drararex.DraraRexManager
import javax.inject.Inject

class BundlesSimpleHistoryCrewTypeView(context: Context, attrs: AttributeSet?) :
    BaseCustomView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null

    private var crewTypeContainer: LinearLayout? = null
    private var crewTypeHintTextView: TextView? = null
    private var crewTypeTextView: TextView? = null

    @Inject
    lateinit var draraRexProvider: DraraRexManager

    /**
     * Injection runs first so draraRexProvider is set before any later use. Reading the unset
     * lateinit in getCrewTypeName would throw, and the catch there would turn that into null.
     */
    init {
        injectDependencies()
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context)
            .inflate(com.zenrenix.obsavan.R.layout.renvino_crew_type_view, this, true)

        findViews()
    }

    private fun findViews() {
        crewTypeContainer = findViewById(R.id.crew_type_container)
        crewTypeHintTextView = findViewById(R.id.crew_type_hint)
        crewTypeTextView = findViewById(R.id.crew_type)
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundlesSimpleHistoryCrewTypeView(this)

    }

    private fun setupCrewType(item: OrdersHistoryItem?) {

        if (item == null || !hasHistoryItem(item)) {
            crewTypeContainer?.visibility = View.GONE
            crewTypeHintTextView?.visibility = View.GONE
            crewTypeHintTextView?.visibility = View.GONE
            return
        }

        crewTypeHintTextView?.text =
                context?.getText(com.zenrenix.obsavan.R.string.sp_transport_detail_crew_type_hint)
        // getCrewTypeName can return null here, in which case the TextView shows no text.
        crewTypeTextView?.text = getCrewTypeName(item)
        crewTypeContainer?.visibility = View.VISIBLE
        crewTypeHintTextView?.visibility = View.VISIBLE
        crewTypeHintTextView?.visibility = View.VISIBLE
    }

    override fun showAlert() {
        setupCrewType(historyItem)
    }


    /**
     * Returns null for a null item or when the lookup throws. Returns an empty string when the
     * list is null or the matched crew type has a null name.
     */
    fun getCrewTypeName(item: OrdersHistoryItem?): String? {
        if (item == null || !hasHistoryItem(item)) {
            return null
        }

        return try {
            val list = draraRexProvider.getCrewTypeList(true)
            // filterIsInstance drops entries that are not CrewType. first throws
            // NoSuchElementException when no id matches, and the catch below turns that into null.
            // A null crewGroup makes the match compare against a null id.
            val name = list?.filterIsInstance<CrewType>()?.first { it.crewTypeId == item.crewGroup?.crewTypeId }?.name
            name ?: ""
        } catch (e: Exception) {
            null
        }
    }

    fun hasHistoryItem(item: OrdersHistoryItem?) = item != null
}
