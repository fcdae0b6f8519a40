/*
 * Edits a NewAddress held by reference. showAlert copies its city, street, house, point and
 * position into the fields, and typing in a field goes out through that field's handler, except
 * while showAlert itself fills the fields. Suggestions come in through showAddressList, which
 * records whether they are for the city or the street, and a tap on one puts it into that field
 * and calls the matching select handler. The clear button zeroes the address's coordinates in
 * place and redraws the form.
 */
package app.addresses.ui

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.google.android.material.textfield.TextInputEditText
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import favorite.AddressTextWatcher

/**
 * Form of a proposed address: city, street, house and point fields, the city or street
 * suggestions under them, and buttons to place the address on the map, clear its position and
 * save it. Each field reports its text through its own handler.
 */
class AddressInputView(context: Context) : BaseCustomView(context) {

    /** Which field the shown suggestions belong to. */
    enum class SuggestionType { CITY, STREET }

    private val cityField: TextInputEditText
    private val streetField: TextInputEditText
    private val houseField: TextInputEditText
    private val pointField: TextInputEditText
    private val suggestionsList: ListView
    private val coordsText: TextView
    private val clearCoordsButton: Button
    private val showOnMapButton: Button
    private val doneButton: Button

    /**
     * The caller's object, not a copy: the clear button writes its coordinates, so the caller sees
     * the change.
     */
    private var address: NewAddress? = null
    /**
     * Written by showAddressList and read by the suggestion tap, so a tap goes to the field of the
     * last list shown.
     */
    private var suggestionType = SuggestionType.CITY
    private var citySelectHandler: ((String) -> Unit)? = null
    private var streetSelectHandler: ((String) -> Unit)? = null
    private var cityInputHandler: ((String) -> Unit)? = null
    private var streetInputHandler: ((String) -> Unit)? = null
    private var houseInputHandler: ((String) -> Unit)? = null
    private var poiInputHandler: ((String) -> Unit)? = null
    /** True while showAlert fills the fields, so that this text is not reported as typed. */
    private var filling = false

    init {
        // Inflated without attaching and then added, so the layout's root becomes a child of this
        // view.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_address_input_view, this, false))
        cityField = findViewById(R.id.address_input_city)
        streetField = findViewById(R.id.address_input_street)
        houseField = findViewById(R.id.address_input_house)
        pointField = findViewById(R.id.address_input_point)
        suggestionsList = findViewById(R.id.address_input_suggestions)
        coordsText = findViewById(R.id.address_input_coords)
        clearCoordsButton = findViewById(R.id.address_input_clear_coords)
        showOnMapButton = findViewById(R.id.address_input_show_on_map)
        doneButton = findViewById(R.id.address_input_done)
        suggestionsList.setOnItemClickListener { parent, _, position, _ ->
            val value = parent.getItemAtPosition(position).toString()
            // Hidden first, so a list that the handlers below show again stays visible.
            suggestionsList.visibility = View.GONE
            if (suggestionType == SuggestionType.CITY) {
                cityField.setText(value)
                citySelectHandler?.invoke(value)
            } else {
                streetField.setText(value)
                streetSelectHandler?.invoke(value)
            }
        }
        // The filling check inside each lambda keeps text set by showAlert from reaching the
        // handlers; text set by a suggestion tap is not held back by it.
        cityField.addTextChangedListener(AddressTextWatcher(cityField, this) { if (!filling) cityInputHandler?.invoke(it) })
        streetField.addTextChangedListener(AddressTextWatcher(streetField, this) { if (!filling) streetInputHandler?.invoke(it) })
        houseField.addTextChangedListener(AddressTextWatcher(houseField, this) { if (!filling) houseInputHandler?.invoke(it) })
        pointField.addTextChangedListener(AddressTextWatcher(pointField, this) { if (!filling) poiInputHandler?.invoke(it) })
        clearCoordsButton.setOnClickListener {
            // With no address set both writes are skipped and showAlert only redraws the empty
            // form.
            address?.latitude = 0.0
            address?.longitude = 0.0
            showAlert()
        }
    }

    /** Fills the fields from the address and shows whether it has a position. */
    override fun showAlert() {
        val address = address
        // setText notifies text watchers at once, so the flag must be up before the first setText
        // and down after the last.
        filling = true
        cityField.setText(address?.city.orEmpty())
        streetField.setText(address?.street.orEmpty())
        houseField.setText(address?.house.orEmpty())
        pointField.setText(address?.point.orEmpty())
        filling = false
        val hasCoordinates = address?.hasCoordinates() == true
        // Six decimals in the default locale: latitude 55.75 and longitude 37.62 give 55.750000,
        // 37.620000, with the decimal separator that locale uses.
        coordsText.text = if (hasCoordinates) "%.6f, %.6f".format(address!!.latitude, address.longitude) else ""
        coordsText.visibility = if (hasCoordinates) View.VISIBLE else View.GONE
        // Copies the line's visibility, so the clear button shows exactly when there is a position
        // to clear.
        clearCoordsButton.visibility = coordsText.visibility
    }

    /**
     * Passing null empties every field and hides the position line.
     */
    fun setAddress(address: NewAddress?) {
        this.address = address
        showAlert()
    }

    /**
     * Hiding the point field leaves its text and handler as they are.
     */
    fun setShowPointField(show: Boolean) {
        pointField.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setShowOnMapViewClickHandler(handler: () -> Unit) {
        showOnMapButton.setOnClickListener { handler() }
    }

    fun setCityInputHandler(handler: (String) -> Unit) {
        cityInputHandler = handler
    }

    fun setStreetInputHandler(handler: (String) -> Unit) {
        streetInputHandler = handler
    }

    fun setHouseInputHandler(handler: (String) -> Unit) {
        houseInputHandler = handler
    }

    fun setPoiInputHandler(handler: (String) -> Unit) {
        poiInputHandler = handler
    }

    fun setOnCitySelectHandler(handler: (String) -> Unit) {
        citySelectHandler = handler
    }

    fun setOnStreetSelectHandler(handler: (String) -> Unit) {
        streetSelectHandler = handler
    }

    /**
     * A later call replaces the listener, and a null handler makes the button do nothing.
     */
    fun setDoneClickHandler(handler: (() -> Unit)?) {
        doneButton.setOnClickListener { handler?.invoke() }
    }

    fun setActionButtonState(enabled: Boolean) {
        doneButton.isEnabled = enabled
    }

    /** Shows the suggestions for the field; a list holding just the field's text is a choice made. */
    fun showAddressList(suggestions: ArrayList<*>?, type: SuggestionType) {
        suggestionType = type
        // Compared with the list below to tell whether the field already holds the only
        // suggestion.
        val current = (if (type == SuggestionType.CITY) cityField else streetField).text?.toString()
        val items = suggestions.orEmpty().map { it.toString() }
        // Example: the street field holding Oak Street with suggestions [Oak Street] hides the
        // list, since the choice is made; [Oak Street, Oak Street 2] shows both.
        if (items.isEmpty() || items == listOf(current)) {
            suggestionsList.visibility = View.GONE
            return
        }
        // A new adapter is set each time, with each suggestion shown through its toString.
        suggestionsList.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
        suggestionsList.visibility = View.VISIBLE
    }

    fun showConfirmDialog(message: String?, okClickHandler: (() -> Unit)?) {
        // Cancel only dismisses the dialog; with a null ok handler, ok also only dismisses.
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> okClickHandler?.invoke() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
