/*
 * Drives a favourite addresses screen through the mode field: list, text search, map search or
 * address edit. After each change of mode, hideEmpty shows the views for that mode. Loads, saves,
 * updates and deletes run on the io scheduler and report back on the main thread. Every successful
 * write clears the provider cache and reloads the list. onEvent has to come first because it sets
 * the lateinit view that every other path uses. After it, showProgress wires the handlers and
 * closeScreen loads the data.
 */
package com.zenrenix.obsavan.ui.favorite

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.view.MotionEvent
import addressevents.AddressEvent
import app.analytics.AnalyticsManager
import app.geocoding.GeocodingManager
import app.map.descriptor.MapMarkerDescriptor
import app.map.descriptor.PointFocus
import app.newaddresses.NewAddressManager
import app.order.OrderFacade
import app.vtm.selection.VtmCityManager
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import favorite.AddressCreatedListener
import favorite.FavoriteMode
import geo.markers.GeoQuad
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import jaldato.JaldaToRepository
import logging.ErrorLogger
import saved.addresses.SavedAddressActions

/**
 * Presenter of the favourite addresses screen: lists the favourites, finds an address by text or
 * on the map, names it and saves it, edits and deletes favourites, and offers them as launcher
 * shortcuts. The favourites are stored through [SavedAddressesProvider].
 */
class FavoriteAddressPresenter(private val context: Context) : FavoriteView {

    // Filled by FavoriteActivityInjector through the app graph.
    lateinit var analyticsProvider: AnalyticsManager
    lateinit var clientInfoProvider: ClientInfoManager
    lateinit var geocodingProvider: GeocodingManager
    lateinit var loggingProvider: ErrorLogger
    lateinit var newAddressProvider: NewAddressManager
    lateinit var orderProvider: OrderFacade
    lateinit var savedAddressProvider: SavedAddressesProvider
    lateinit var jaldaToProvider: JaldaToRepository
    lateinit var vtmProvider: VtmCityManager

    /**
     * Accessing this before onEvent has run throws UninitializedPropertyAccessException.
     */
    lateinit var view: favorite.FavoriteView
    private var listener: FavoriteView.FavoriteListener? = null
    /**
     * Long-lived loads and writes are kept apart from searches, so a new query can cancel only the
     * search still pending.
     */
    private val disposables = CompositeDisposable()
    private val searchDisposables = CompositeDisposable()
    private var mode = FavoriteMode.ADDRESSES_LIST
    /**
     * Replaced as a whole on each load; row positions from the view index into this list, so it
     * must match what the list shows.
     */
    private var favorites: List<HistoryAddress> = emptyList()
    /**
     * Holds the last suggestions shown; suggestion taps index into it.
     */
    private var suggestions: List<SuggestedAddress> = emptyList()
    /** The address being added or edited, and the id of the favourite it replaces. */
    private var editing: AddressBeforeCreating? = null
    /**
     * Null means save adds a new favourite; a value means save updates the row with that id.
     */
    private var editingId: Int? = null
    /**
     * Holds the text of the name field after TrimFunction; save falls back to the title when it is
     * empty.
     */
    private var name = ""
    /**
     * This and mapShown are reset at the start of every hideEmpty, and only the matching mode sets
     * them again.
     */
    private var nameEditShown = false
    private var mapShown = false
    /**
     * Set after any successful save or delete and never cleared here; isEditMode reports it.
     */
    private var changed = false

    init {
        // Injection runs during construction, so the lateinit providers are filled before any
        // override can be called.
        ObsavanApplication.getInstance().injector.component.injectFavoriteAddressPresenter(this)
    }

    override fun onEvent(event: Any?) {
        // The cast is unchecked, so any other event type throws ClassCastException.
        view = event as favorite.FavoriteView
    }

    override fun onStart() {}

    override fun onStop() {
        // clear cancels pending work but leaves both composites usable, so a later onStart can add
        // to them again.
        disposables.clear()
        searchDisposables.clear()
    }

    override fun setListener(favoriteListener: FavoriteView.FavoriteListener?) {
        listener = favoriteListener
    }

    override fun getPresenter(): AnalyticsManager = analyticsProvider

    override fun getTopBar(): TopBarView = view.topBar

    override fun setFavorites(favorites: FavoriteMode) {
        mode = favorites
    }

    override fun getFavorites(): FavoriteMode = mode

    override fun isEditMode(): Boolean = changed

    /** True while the name field is open: back closes it, and the keyboard is shown for it. */
    override fun canAddShortcut(): Boolean = nameEditShown

    /** True while the map is shown over the address being edited: back returns to the form. */
    override fun isEmpty2(): Boolean = mapShown

    /** Wires the view's handlers once. */
    override fun showProgress() {
        view.setTopBar { listener?.call() }
        view.setBackClickHandler { listener?.call() }
        view.setOpenSearchClickHandler { mode = FavoriteMode.SEARCH_MANUAL; hideEmpty() }
        view.setHideSearchClickHandler { TopBarRevealAction(this).invoke() }
        view.setShowMapClickHandler { mode = FavoriteMode.SEARCH_ON_MAP; hideEmpty() }
        view.setClearClickHandler { view.clearSearchText(); view.hideSuggestions() }
        view.setActionButtonClickHandler { onActionButton() }
        // Search text passes through StringTrimFunction before search, and name-field text passes
        // through TrimFunction into name.
        view.setSearchCallbacks({ text -> search(StringTrimFunction(text)) }, { text -> name = TrimFunction(text) })
        // Tapping a row of the recent list opens the delete confirmation.
        view.setRecentItemListener { position -> confirmDelete(position) }
        view.setSuggestionSelectListener { position -> onAddressSelected(position) }
        view.setScrollEventHandler { hideKeyboard() }
        view.setMapTouchListener(mapTouchListener)
    }

    /** Loads the favourites and the recent addresses. */
    override fun closeScreen() {
        view.setLoading(true)
        // Both loads run at the same time. Only the favourites drive the screen, while the recent
        // addresses are just passed on to the provider.
        disposables.add((savedAddressProvider.loadFavoriteAddresses() as Single<*>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ FavoriteLoadSuccessFunction(this).invoke(it as List<*>?) }, { e: Throwable -> FavoriteLoadFailureFunction(this).invoke(e) }))
        disposables.add((savedAddressProvider.loadRecentAddresses() as Single<*>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ RecentLoadSuccessFunction(this).invoke(it as List<*>?) }, { e: Throwable -> RecentLoadFailureFunction(this).invoke(e) }))
    }

    fun onFavoriteLoadSuccess(list: List<*>?) {
        // A null list gives an empty list, and elements that are not HistoryAddress are dropped
        // without notice.
        favorites = list.orEmpty().filterIsInstance<HistoryAddress>()
        view.setLoading(false)
        // The list is redrawn only in list mode, so a load that ends during a search does not pull
        // the user out of it.
        if (mode == FavoriteMode.ADDRESSES_LIST) hideEmpty()
    }

    fun onFavoriteLoadFailure(error: Throwable) {
        ExceptionLoggingFunction(loggingProvider).invoke(error)
        view.setLoading(false)
        // On failure, favorites keeps whatever it held before, even though the empty state is
        // shown.
        view.showEmptyState()
    }

    /** Recent addresses are kept by the provider for the search; an empty list is dropped. */
    fun onRecentLoadSuccess(list: List<*>?) {
        if (!list.isNullOrEmpty()) savedAddressProvider.setAddresses(list)
    }

    fun onRecentLoadFailure(error: Throwable) {
        ExceptionLoggingFunctionAlt(loggingProvider).invoke(error)
    }

    /** Shows the views of the current mode. */
    override fun hideEmpty() {
        nameEditShown = false
        mapShown = false
        // Setting both flags before the when means at most one of the search views and the map is
        // visible, and neither is in list or edit mode.
        view.setSearchViewsVisible(mode == FavoriteMode.SEARCH_MANUAL)
        view.setMapVisible(mode == FavoriteMode.SEARCH_ON_MAP)
        when (mode) {
            FavoriteMode.ADDRESSES_LIST -> {
                view.setTopBarTitle(context.getString(R.string.favorite_address_label))
                view.hideSuggestions()
                view.setDeleteVisible(true)
                view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add))
                view.setActionButtonVisible(true)
                if (favorites.isEmpty()) view.showEmptyState() else view.showSearchResults(favorites)
                view.refresh()
            }
            FavoriteMode.SEARCH_MANUAL -> {
                view.hideSearchResults()
                view.setActionButtonVisible(false)
                view.showKeyboard()
            }
            FavoriteMode.SEARCH_ON_MAP -> {
                // True only when an address is being edited, so back goes to the form. A new
                // address started from the list has no editing address, so this stays false.
                mapShown = editing != null
                view.hideKeyboard()
                view.attachMap(mapListener, addressCreatedListener)
                // The map moves only when the edited address has coordinates, and false is passed
                // for the move's second argument.
                editing?.takeIf { it.withCoordinates() }?.let { view.moveMapTo(MapGeoPosition(it), false) }
                view.setActionButtonVisible(true)
            }
            FavoriteMode.EDIT_ADDRESS -> {
                // With no address being edited, the method returns here; the flags and visibility
                // set above stay as they are.
                val address = editing ?: return
                view.hideSearchResults()
                view.hideSuggestions()
                view.fillAddressFields(address.title, address.subtitle, name, null, null, null, true, false, false)
                view.setDeleteVisible(false)
                view.setActionButtonText(context.getString(R.string.address_input_done))
                view.setActionButtonVisible(true)
                view.showNameEdit()
                nameEditShown = true
                listener?.onShowKeyboard(view.nameEditView)
            }
        }
    }

    /** Leaves the map: back to the form when an address is edited, else to the text search. */
    override fun showEmpty() {
        view.hideMapPreview()
        // Only the mode changes here; the views do not change until something calls hideEmpty, for
        // example scrollToTop.
        mode = if (editing != null) FavoriteMode.EDIT_ADDRESS else FavoriteMode.SEARCH_MANUAL
    }

    override fun scrollToTop() {
        hideEmpty()
    }

    /** Back from the map to the address form. */
    override fun openFavoriteEditor() {
        mode = FavoriteMode.EDIT_ADDRESS
        hideEmpty()
    }

    /** Back from the name field: it closes and the list shows again. */
    override fun refreshList() {
        hideKeyboard()
        // Clearing both fields means that the next address picked from the search is saved as a
        // new favourite.
        editing = null
        editingId = null
        mode = FavoriteMode.ADDRESSES_LIST
        view.resetView()
        hideEmpty()
    }

    override fun hideKeyboard() {
        view.hideKeyboard()
        listener?.onHideKeyboard(view.searchFields)
    }

    override fun setSearchVisible(visible: Boolean) {
        view.setSearchEnabled(visible)
        // Disabling the search cancels any query still running, so late results cannot bring the
        // suggestions back.
        if (!visible) searchDisposables.clear()
    }

    /** Hides the search and names the mode to return to. */
    fun onDelayedCountdownStart(): FavoriteMode {
        view.clearSearchText()
        view.hideSuggestions()
        editing = null
        editingId = null
        return FavoriteMode.ADDRESSES_LIST
    }

    private fun search(text: String) {
        // Each new text cancels the query before it. If "Len" and then "Lenin" are typed quickly,
        // only the results for "Lenin" arrive.
        searchDisposables.clear()
        // Empty text sends no request; it only hides the suggestions.
        if (text.isEmpty()) {
            view.hideSuggestions()
            return
        }
        searchDisposables.add(Single.fromCallable { GeocodingManager.searchStreets(text, null, PointFocus.FAVORITE, null, false, null) }
            .onErrorReturn(ErrorToEmptyListMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ AddressSearchSuccessFunction(this).invoke(it) }, { e: Throwable -> AddressSearchErrorFunction(this).invoke(e) }))
    }

    fun onAddressSearchSuccess(list: ArrayList<*>?) {
        suggestions = list.orEmpty().filterIsInstance<SuggestedAddress>()
        if (suggestions.isEmpty()) view.hideSuggestions() else view.showSuggestions(suggestions)
    }

    fun onAddressSearchError(error: Throwable) {
        ExceptionLoggingFunctionSecond(loggingProvider).invoke(error)
        view.hideSuggestions()
    }

    /** A tapped row: a favourite of the list is renamed, a suggestion of the search is named and added. */
    private fun onAddressSelected(position: Int) {
        if (mode == FavoriteMode.ADDRESSES_LIST) {
            // In list mode a tap opens that favourite with its id, so saving it updates it in
            // place.
            favorites.getOrNull(position)?.let { editAddress(AddressBeforeCreating(it), it.id) }
        } else {
            // In any other mode the tap takes the suggestion with a null id, so saving it adds a
            // new favourite.
            suggestions.getOrNull(position)?.let { editAddress(AddressBeforeCreating(it, AddressBeforeCreating.OBTAINED_FROM_SEARCH), null) }
        }
    }

    private fun editAddress(address: AddressBeforeCreating, id: Int?) {
        editing = address
        editingId = id
        // The name field starts from the address's own name, or empty when it has none.
        name = address.name.orEmpty()
        mode = FavoriteMode.EDIT_ADDRESS
        hideEmpty()
    }

    private fun onActionButton() {
        when (mode) {
            // Clearing editing makes the map screen treat what follows as a new address.
            FavoriteMode.ADDRESSES_LIST -> { editing = null; mode = FavoriteMode.SEARCH_MANUAL; hideEmpty() }
            // On the map the button acts only while an address is being edited; otherwise it does
            // nothing.
            FavoriteMode.SEARCH_ON_MAP -> if (editing != null) openFavoriteEditor()
            FavoriteMode.EDIT_ADDRESS -> save()
            FavoriteMode.SEARCH_MANUAL -> {}
        }
    }

    private fun save() {
        val address = editing ?: return
        // An empty name uses the title: name "" with title "Main St 5" is saved under the name
        // "Main St 5".
        address.name = name.ifEmpty { address.title }
        address.isFavorite = true
        val id = editingId
        // An edited favourite keeps its row: it is updated in place under its own id.
        if (id != null) address.databaseId = id
        val history = HistoryAddress(address)
        // A new favourite goes through SavedAddressActions.addNamedFavorite; an edited one goes
        // through updateHistoryAddress with null as its second argument.
        val operation = if (id == null) SavedAddressActions.addNamedFavorite(history)
        else savedAddressProvider.updateHistoryAddress(history, null)
        view.setLoading(true)
        disposables.add(operation
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSaved() }, {
                // The failure is sent to the save handler or to the update handler, depending on
                // whether an id was set.
                if (id == null) SaveFavoriteAddressFailureFunction(this).invoke(it) else UpdateFavoriteAddressFailureFunction(this).invoke(it)
            }))
    }

    private fun onSaved() {
        // The order matters. The cache is cleared so that closeScreen's reload reads fresh data,
        // refreshList goes back to the list, and the loading indicator stays on until that reload
        // ends.
        changed = true
        savedAddressProvider.clearCache()
        refreshList()
        closeScreen()
    }

    fun saveFavoriteAddressFailure(error: Throwable) {
        ExceptionLoggingFunctionThird(loggingProvider).invoke(error)
        view.setLoading(false)
        // The dialog's title is the favourites label and its message is the error text, or empty;
        // its callback does nothing.
        view.showDialog(context.getString(R.string.favorite_address_label), error.message.orEmpty()) {}
    }

    fun updateFavoriteAddressFailure(error: Throwable) {
        saveFavoriteAddressFailure(error)
    }

    private fun confirmDelete(position: Int) {
        val address = favorites.getOrNull(position) ?: return
        // Deletion starts only from the dialog's callback, and a successful delete goes through
        // onSaved like a save does.
        view.showDialog(context.getString(R.string.delete_address_dialog_txt), address.title.orEmpty()) {
            disposables.add(savedAddressProvider.deleteHistoryAddress(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSaved() }, { e: Throwable -> FavoriteAddressDeleteFailureFunction(this).invoke(e) }))
        }
    }

    fun onFavoriteAddressDeleteFailure(error: Throwable) {
        saveFavoriteAddressFailure(error)
    }

    /** Offers the favourites as launcher shortcuts, each opening an order to that address. */
    override fun setupShortcuts(shortcutManager: ShortcutManager) {
        // Without a listener nothing is published, because the shortcut intents come from it.
        val listener = listener ?: return
        // Favourites without an id are left out, and the rest are cut to the platform limit in
        // list order: with 7 favourites and a limit of 4, the first 4 are used.
        val shortcuts = favorites.filter { it.id != null }.take(shortcutManager.maxShortcutCountPerActivity).map {
            // Ids are "favorite_" plus the database id, so the same favourite keeps the same
            // shortcut id each time this runs.
            ShortcutInfo.Builder(context, "favorite_" + it.id)
                .setShortLabel(it.name.orEmpty().ifEmpty { it.title.orEmpty() })
                .setIcon(Icon.createWithResource(context, R.drawable.ic_favorite_list))
                .setIntent(listener.createOrderIntent(it.id!!.toLong()))
                .build()
        }
        // Assigning this replaces the whole dynamic set, so deleted favourites leave the launcher
        // on the next call.
        shortcutManager.dynamicShortcuts = shortcuts
    }

    private val addressCreatedListener = AddressCreatedListener { address ->
        if (address != null && address.withCoordinates()) {
            // An address picked on the map keeps the name of the one it replaces, and editingId is
            // not touched, so an edited favourite is still updated in place.
            editing = address.also { it.name = editing?.name }
            view.setAddressFields(address.title, address.subtitle)
        }
    }

    private val mapTouchListener = object : MapViewTouchableLayer.MapTouchListener {
        override fun onMapTouch(event: MotionEvent) {
            // A touch-down lets the map geocode the point it is moved to.
            if (event.action == MotionEvent.ACTION_DOWN) view.setCanGeocodeFromMapPosition(true)
            // Only move events mark a drag; every other action, including the finger lifting, ends
            // it.
            view.setDragInAction(event.action == MotionEvent.ACTION_MOVE)
        }

        override fun onTap(event: MotionEvent) {
            view.setDragInAction(false)
        }

        override fun onLongPress(event: MotionEvent) {
            view.setDragInAction(false)
        }
    }

    private val mapListener = object : AbstractAddressMap.OrderMapListener {
        override fun onCameraIdle() { view.setDragInAction(false) }
        override fun onMapLoaded() {}
        override fun onMapReady() { view.setCanGeocodeFromMapPosition(true) }
        override fun onCameraMoveStarted() { view.setDragInAction(true) }
        // This and onGeocodingFinished switch the same loading indicator that the loads and saves
        // use.
        override fun onGeocodingStarted() { view.setLoading(true) }
        override fun onAddressChosen(quad: GeoQuad?, addressBeforeCreating: AddressBeforeCreating?) {
            // An address chosen on the map takes the same path as one created through
            // addressCreatedListener.
            addressBeforeCreating?.let { addressCreatedListener.onAddressCreated(it) }
        }
        override fun onCityChanged(cityInfo: CityInfo?) {}
        override fun onAddressSet() { view.notifyAddressChanged() }
        override fun onItemSelected(mapMarkerDescriptor: MapMarkerDescriptor?) {}
        override fun onPositionSelected(mapGeoPosition: MapGeoPosition?) {}
        override fun isBackHandled(): Boolean = false
        override fun onMapLoaded2() {}
        override fun onCameraIdle2() {}
        override fun onGeocodingFinished() { view.setLoading(false) }
        override fun onAddressEvent(event: AddressEvent?, address: AddressBeforeCreating?) {}
        override fun onMapClicked() {}
        override fun onPositionChanged(position: MapGeoPosition?) {}
        override fun onMyLocationRequested() {}
        override fun onRouteCleared() {}
        override fun onPositionOutOfArea() {}
    }
}
