/*
 * Runs a three-step screen kept in mode. LIST shows the loaded NewAddressContainer, EDITOR shows
 * the form for the address being edited, and MAP shows that address on a map; back steps from MAP
 * to EDITOR to LIST. Addresses load for vtmCityManager.storedCityKey on the io scheduler and
 * arrive on the main thread. Every create, update or delete ends in onAddressCreateUpdateSuccess,
 * which returns to the list and reloads it. The view arrives through onEvent and may be null, so
 * every call on it is null-safe.
 */
package com.zenrenix.obsavan.ui.new_addresses

import android.Manifest
import android.content.Context
import android.view.MotionEvent
import app.addresses.ui.AddressInputView
import app.map.descriptor.MapMarkerDescriptor
import addressevents.AddressEvent
import app.analytics.AnalyticsManager
import app.geocoding.GeocodingManager
import app.location.LocationStore
import app.newaddresses.NewAddressManager
import app.ui.base2.Callback
import app.vtm.selection.VtmCityManager
import clientinfo.ClientInfoManager
import com.tbruyelle.rxpermissions2.Permission
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import favorite.AddressCreatedListener
import geo.markers.GeoQuad
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import logging.ErrorLogger
import filters.AddressType
import app.address.view.NewAddressesView as AddressesScreenView

/**
 * Presenter of the client's proposed ("new") addresses: loads them for the selected city, shows
 * them as a list and on a map, and creates, edits and deletes them through [NewAddressManager].
 * An address is edited in a form with city and street suggestions, or placed with the map's pin.
 */
class NewAddressPresenter(private val context: Context) : NewAddressesView {

    // Filled by NewAddressesFormInjector through the app graph.
    lateinit var analyticsManager: AnalyticsManager
    lateinit var clientInfoManager: ClientInfoManager
    lateinit var geocodingManager: GeocodingManager
    lateinit var locationStore: LocationStore
    lateinit var errorLogger: ErrorLogger
    lateinit var newAddressManager: NewAddressManager
    lateinit var vtmCityManager: VtmCityManager

    private enum class Mode { LIST, EDITOR, MAP }

    private var listener: NewAddressesView.NewAddressesListener? = null
    /**
     * Null until onEvent passes a matching object, and null again after onDestroy.
     */
    private var view: AddressesScreenView? = null
    private val disposables = CompositeDisposable()
    private var mode = Mode.LIST
    /**
     * Null until the first load succeeds; until then the list is given an empty address list.
     */
    private var container: NewAddressContainer? = null
    /** The address in the form or on the map; null while the list is shown. */
    private var editing: NewAddress? = null
    /**
     * Set by openEditor. It picks the create or the update check in save and decides whether an
     * emptied form means delete.
     */
    private var isNew = false

    init {
        ObsavanApplication.getInstance().injector.component.injectNewAddressPresenter(this)
    }

    override fun setListener(bundlesListener: NewAddressesView.NewAddressesListener?) {
        listener = bundlesListener
    }

    override fun setupTopBar(view: TopBarView, onBack: Callback) {
        // Does nothing if onEvent has not supplied a view yet.
        this.view?.setupTopBar(view, R.string.new_addreses_list_screen_title, true, onBack)
    }

    /** Back press: the form and the map go back one step; the list lets the screen close. */
    override fun hasAddresses(): Boolean {
        return when (mode) {
            Mode.MAP -> { showEditor(); true }
            Mode.EDITOR -> { showList(); true }
            Mode.LIST -> false
        }
    }

    override fun getPresenter(): AnalyticsManager = analyticsManager

    override fun onEvent(event: Any?) {
        // The safe cast means that an object of any other type clears the view rather than
        // throwing.
        view = event as? AddressesScreenView
    }

    override fun onStart() {
        // Every onStart loads again and shows the first-load indicator.
        loadAddresses(true)
    }

    override fun onStop() {
        disposables.clear()
    }

    override fun onDestroy() {
        // After dispose, the composite disposes anything added to it at once, so the presenter
        // cannot be started again.
        disposables.dispose()
        view?.onDestroy()
        view = null
        listener = null
    }

    private fun loadAddresses(first: Boolean) {
        // True shows the indicator on a first load; a reload after a save passes false, which
        // keeps it hidden.
        listener?.setLoading(first)
        disposables.add((newAddressManager.loadContainer(vtmCityManager.storedCityKey) as Single<*>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ FirstLoadSuccessRef(this).invoke(it as NewAddressContainer) }, { e: Throwable -> LoadFailureRef(this).invoke(e) }))
    }

    fun onAddressesFirstLoadSuccess(container: NewAddressContainer) {
        this.container = container
        listener?.setLoading(false)
        showList()
    }

    fun onAddressesLoadFailure(error: Throwable) {
        errorLogger.logHandledException(error)
        listener?.setLoading(false)
        // The network error string resource is passed to listener.onItemClick.
        listener?.onItemClick(R.string.dialog_network_error_msg)
    }

    private fun showList() {
        mode = Mode.LIST
        editing = null
        val view = view ?: return
        view.hideKeyboard()
        view.setTopBarTitle(R.string.new_addreses_list_screen_title)
        // The first lambda starts an empty new address. Page 0 is shown as the list type and every
        // other page as the map type. A non-empty reject reason is passed to listener.onSearch,
        // and tapping an address opens it for editing.
        view.showAddressPager(0, { openEditor(NewAddress(), true) }, container?.addresses ?: emptyList(),
            context.getString(R.string.new_addresses_list_conditions_title), null,
            { position -> view.showAddressItem(position, if (position == 0) AddressType.LIST else AddressType.MAP) },
            { address -> address.rejectReason?.takeIf { it.isNotEmpty() }?.let { listener?.onSearch(it) } },
            { address -> address?.let { openEditor(it, false) } },
            mapListener, addressCreatedListener)
        view.showAddresses(container, true)
    }

    private fun openEditor(address: NewAddress, isNew: Boolean) {
        editing = address
        this.isNew = isNew
        showEditor()
    }

    private fun showEditor() {
        mode = Mode.EDITOR
        // With no address being edited, the mode still becomes EDITOR but nothing is drawn.
        val address = editing ?: return
        view?.setTopBarTitle(R.string.new_addreses_screen_new_item_btn_title)
        // The first city and street handlers store the text and query suggestions, while the
        // second pair only store it and update the button.
        view?.showAddressEditor(address, true, { showMap() },
            { text -> address.setCity(text); loadCities(text) },
            { text -> address.setStreet(text); loadStreets(text) },
            { text -> address.setHouse(text); updateActionButton() },
            { text -> address.setPoint(text); updateActionButton() },
            { text -> address.setCity(text); updateActionButton() },
            { text -> address.setStreet(text); updateActionButton() },
            { save() })
        updateActionButton()
    }

    private fun showMap() {
        mode = Mode.MAP
        val address = editing ?: return
        view?.hideKeyboard()
        view?.setTopBarTitle(R.string.new_addresses_list_map_title)
        view?.showAddressMap(address, mapListener, addressCreatedListener, mapTouchListener,
            { showEditor() }, { requestLocation() }, { listener?.onSave() }, { requestLocation() })
        // The map is centred only when the address already has coordinates.
        if (address.hasCoordinates()) {
            view?.moveMapTo(MapGeoPosition(address.latitude, address.longitude))
        }
    }

    /**
     * A proposed address needs a city and a street with a house, or a point of interest. An
     * existing address whose fields were all cleared can be saved too: that deletes it.
     */
    private fun updateActionButton() {
        val address = editing ?: return
        // Example: with city "Kazan", street "Lenina" and an empty house and point, the address is
        // incomplete; setting the point to "Mall" makes it complete.
        val complete = !address.city.isNullOrBlank() &&
            ((!address.street.isNullOrBlank() && !address.house.isNullOrBlank()) || !address.point.isNullOrBlank())
        // The action button also accepts an existing address whose fields are all cleared, but the
        // map's done button needs a complete address.
        view?.setActionButtonState(complete || (!isNew && address.isEmpty))
        view?.setMapDoneButtonState(complete)
    }

    private fun loadCities(text: String) {
        updateActionButton()
        disposables.add(Single.fromCallable {
            // Matching ignores case and uses the trimmed text as a prefix. Blank text matches
            // every city, and cities with a null name never match.
            ArrayList(vtmCityManager.getCities(true).filter { it.name?.startsWith(text.trim(), true) == true })
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ SuggestedLoadCitiesSuccessRef(this).invoke(it) }, { e: Throwable -> SuggestedLoadFailureRef(this).invoke(e) }))
    }

    private fun loadStreets(text: String) {
        updateActionButton()
        // Without a city, the street search is sent with an empty city string.
        val city = editing?.city.orEmpty()
        disposables.add((geocodingManager.searchHousesAsync(text, city, null, "", true, true, true, false, null) as Single<*>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ SuggestedLoadStreetsSuccessRef(this).invoke(it as ArrayList<*>) }, { e: Throwable -> SuggestedStreetsLoadFailureRef(this).invoke(e) }))
    }

    fun onSuggestedLoadCitiesSuccess(cities: ArrayList<*>) {
        // Each element is cast to CityInfo, and the names passed on may be null.
        view?.showAddressList(ArrayList(cities.map { (it as CityInfo).name }), AddressInputView.SuggestionType.CITY)
    }

    fun onSuggestedLoadStreetsSuccess(streets: ArrayList<*>) {
        // Elements that are not SuggestedAddress, or have no street, are dropped; three houses on
        // one street give a single entry.
        val names = streets.mapNotNull { (it as? SuggestedAddress)?.street }.distinct()
        view?.showAddressList(ArrayList(names), AddressInputView.SuggestionType.STREET)
    }

    fun onSuggestedLoadFailure(error: Throwable) {
        errorLogger.logHandledException(error)
    }

    private fun save() {
        val address = editing ?: return
        // An existing address with every field empty is deleted after confirmation, and no
        // progress is shown for it.
        if (!isNew && address.isEmpty) return confirmDelete(address)
        view?.setProgressVisible(true)
        // A new address is checked with checkAddressWithRadius and the client id; an existing one
        // is checked with checkAddressAsync.
        val request: Single<*> = if (isNew) newAddressManager.checkAddressWithRadius(address, clientInfoManager.clientId)
        else newAddressManager.checkAddressAsync(address)
        disposables.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ CreateUpdateSuccessRef(this).invoke(it as Boolean) }, { e: Throwable -> CreateUpdateFailureRef(this).invoke(e) }))
    }

    private fun confirmDelete(address: NewAddress) {
        view?.showConfirmDialog(context.getString(R.string.delete_address_dialog_txt)) {
            // Runs only when the user confirms. The result goes to the same success path as a
            // save.
            disposables.add((newAddressManager.checkAddressFullAsync(address) as Single<*>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ SecondCreateUpdateSuccessRef(this).invoke(it as Boolean) }, { e: Throwable -> SecondCreateUpdateFailureRef(this).invoke(e) }))
        }
    }

    /** A create, an update or a delete has ended: on success the list is loaded again. */
    fun onAddressCreateUpdateSuccess(success: Boolean) {
        view?.setProgressVisible(false)
        if (success) {
            listener?.onSave()
            showList()
            loadAddresses(false)
        } else {
            listener?.onItemClick(R.string.dialog_network_error_msg)
        }
    }

    fun onAddressCreateUpdateFailure(error: Throwable) {
        errorLogger.logHandledException(error)
        view?.setProgressVisible(false)
        // The error's own message is shown, or the network error text when it has none.
        listener?.onSearch(error.message ?: context.getString(R.string.dialog_network_error_msg))
    }

    private fun requestLocation() {
        // Nothing happens when there is no listener or it returns no picker.
        listener?.getAddressPicker()
            ?.subscribe({ PermissionsGrantedRef(this).invoke(it) }, { e: Throwable -> PermissionsRejectedRef(this).invoke(e) })
    }

    fun onPermissionsGranted(permission: Permission) {
        // Only a granted fine or coarse location permission moves the map; any other result is
        // ignored.
        if (permission.granted && (permission.name == Manifest.permission.ACCESS_FINE_LOCATION ||
                permission.name == Manifest.permission.ACCESS_COARSE_LOCATION)) {
            listener?.onLocationSelected { location -> view?.moveToLocation(location) }
        }
    }

    fun onPermissionsRejected(error: Throwable) {
        errorLogger.logHandledException(error)
    }

    /** Takes the address that the map's pin points at into the address being edited. */
    private fun applyMapAddress(address: AddressBeforeCreating?) {
        val editing = editing ?: return
        // A missing address, or one without coordinates, leaves the edited address unchanged.
        if (address == null || !address.withCoordinates()) return
        editing.latitude = address.latitude
        editing.longitude = address.longitude
        // Only the city is copied, and only when the geocoded address has one; street and house
        // keep what the user typed.
        address.city?.let { editing.setCity(it) }
        updateActionButton()
    }

    private val addressCreatedListener = AddressCreatedListener { address -> applyMapAddress(address) }

    private val mapTouchListener = object : MapViewTouchableLayer.MapTouchListener {
        override fun onMapTouch(event: MotionEvent) {
            view?.onMapTouch(event)
        }

        override fun onTap(event: MotionEvent) {
            view?.setUserMapInteracted(true)
        }

        override fun onLongPress(event: MotionEvent) {
            view?.setUserMapInteracted(true)
        }
    }

    private val mapListener = object : AbstractAddressMap.OrderMapListener {
        override fun onCameraIdle() {}
        override fun onMapLoaded() {}
        override fun onMapReady() { view?.setCanGeocode(true) }
        override fun onCameraMoveStarted() { view?.setUserMapInteracted(true) }
        override fun onGeocodingStarted() { view?.setGeocodeInProgress(true) }
        override fun onAddressChosen(quad: GeoQuad?, addressBeforeCreating: AddressBeforeCreating?) {
            applyMapAddress(addressBeforeCreating)
        }
        override fun onCityChanged(cityInfo: CityInfo?) {}
        override fun onAddressSet() {}
        override fun onItemSelected(mapMarkerDescriptor: MapMarkerDescriptor?) {}
        override fun onPositionSelected(mapGeoPosition: MapGeoPosition?) {}
        // Back on the map follows the same steps as the screen's own back press.
        override fun isBackHandled(): Boolean = hasAddresses()
        override fun onMapLoaded2() {}
        override fun onCameraIdle2() {}
        override fun onGeocodingFinished() { view?.setGeocodeInProgress(false) }
        override fun onAddressEvent(event: AddressEvent?, address: AddressBeforeCreating?) {}
        override fun onMapClicked() {}
        override fun onPositionChanged(position: MapGeoPosition?) {}
        override fun onMyLocationRequested() { requestLocation() }
        override fun onRouteCleared() {}
        override fun onPositionOutOfArea() {}
    }
}
