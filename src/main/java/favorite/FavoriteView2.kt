/*
 * Inflates layout_favorite_view once in init and binds its views, then answers the FavoriteView
 * calls that show, hide or fill them. Text changes and clicks go out through the handlers given to
 * it. Lists come in through showSearchResults and showSuggestions, which keep only HistoryAddress
 * or SuggestedAddress items. The map is built on the first attachMap that has an order listener
 * and then stays in mapContainer. Map touches reach mapTouchListener only while that container is
 * shown. setDragInAction turns off the action button and makes isMapReady false until it is called
 * again with false.
 */
package favorite

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addresses.ui2.FavoriteAddressAdapter
import app.addresses.ui2.SuggestedAddressAdapter
import app.map.descriptor.DisplayingAddress
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress
import com.zenrenix.obsavan.ui.favorite.views.FavoriteAddressEditTextView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import geo.markers.GeoQuad
import map.markers.FavoriteAddressMapState
import relay.ContentChangeRelay

/**
 * The favourite addresses screen: top bar, the favourites list, the address search with its
 * suggestions, the name field of the address being added, the map to place it on, and the action
 * button. It only shows what it is told and reports clicks and text to the handlers it is given.
 */
class FavoriteView2(context: Context) : BaseCustomView(context), FavoriteView {

    private val topBar: TopBarView
    private val backgroundView: View
    private val searchFields: View
    private val searchView: FavoriteAddressEditTextView
    private val clearButton: Button
    private val hideSearchButton: Button
    private val openSearchButton: Button
    private val nameEdit: EditText
    private val titleView: TextView
    private val subtitleView: TextView
    private val showMapButton: Button
    private val progress: ProgressBar
    private val emptyView: TextView
    private val favoritesList: RecyclerView
    private val suggestionsList: RecyclerView
    private val actionButton: Button
    private val mapContainer: FrameLayout

    private val favoritesAdapter = FavoriteAddressAdapter(context)
    private val suggestionsAdapter = SuggestedAddressAdapter()
    /**
     * Kept so setDeleteVisible(true) can turn delete back on without the listener being passed
     * again.
     */
    private var recentItemListener: RecentItemClickListener? = null
    /**
     * Null until attachMap creates it; until then, calls that use the map do nothing or return
     * null.
     */
    private var mapView: AbstractAddressMap? = null
    private var mapTouchListener: MapViewTouchableLayer.MapTouchListener? = null
    /**
     * True while a drag is running; isMapReady reads it.
     */
    private var dragInAction = false

    init {
        // Inflated without attaching, then added as this view's only child, which all the lookups
        // below search.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_favorite_view, this, false))
        topBar = findViewById(R.id.favorite_view_top_bar)
        backgroundView = findViewById(R.id.favorite_view_background)
        searchFields = findViewById(R.id.favorite_view_search_fields)
        searchView = findViewById(R.id.favorite_view_search)
        clearButton = findViewById(R.id.favorite_view_clear)
        hideSearchButton = findViewById(R.id.favorite_view_hide_search)
        openSearchButton = findViewById(R.id.favorite_view_open_search)
        nameEdit = findViewById(R.id.favorite_view_name)
        titleView = findViewById(R.id.favorite_view_title)
        subtitleView = findViewById(R.id.favorite_view_subtitle)
        showMapButton = findViewById(R.id.favorite_view_show_map)
        progress = findViewById(R.id.favorite_view_progress)
        emptyView = findViewById(R.id.favorite_view_empty)
        favoritesList = findViewById(R.id.favorite_view_list)
        suggestionsList = findViewById(R.id.favorite_view_suggestions)
        actionButton = findViewById(R.id.favorite_view_action)
        mapContainer = findViewById(R.id.favorite_view_map)
        favoritesList.layoutManager = LinearLayoutManager(context)
        favoritesList.adapter = favoritesAdapter
        suggestionsList.layoutManager = LinearLayoutManager(context)
        suggestionsList.adapter = suggestionsAdapter
    }

    /** Shows the views again after a change of the lists. */
    override fun showAlert() {
        refresh()
    }

    override fun refresh() {
        favoritesAdapter.notifyDataSetChanged()
        suggestionsAdapter.notifyDataSetChanged()
    }

    override fun showView(visible: Boolean) {
        // GONE also takes the view out of the layout, not just out of sight.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setTopBarTitle(title: String?) {
        topBar.setTitle(title)
        topBar.showAlert()
    }

    override fun setTopBar(callback: Callback?) {
        topBar.setShouldShowTitle(true)
        topBar.setBackButtonFlags(true, false)
        topBar.setClickListener { callback?.call() }
        topBar.showAlert()
    }

    override fun getTopBar(): TopBarView = topBar

    override fun setSearchEnabled(enabled: Boolean) {
        searchView.isEnabled = enabled
        nameEdit.isEnabled = enabled
    }

    /** The first listener gets the search text, the second the name field's text. */
    override fun setSearchCallbacks(firstListener: Function1<in String, Unit>?, secondListener: Function1<in String, Unit>?) {
        // Each call adds another subscription and another watcher; the ones from earlier calls
        // keep running.
        searchView.getContentChangeObservable().subscribe { firstListener?.invoke(it.toString()) }
        nameEdit.addTextChangedListener(textWatcher { secondListener?.invoke(it) })
    }

    override fun clearSearchText() {
        searchView.setAddressText("")
    }

    override fun showSearchResults(results: List<*>?) {
        // A null list counts as empty, and items that are not HistoryAddress are dropped.
        favoritesAdapter.setAddresses(results.orEmpty().filterIsInstance<HistoryAddress>())
        favoritesList.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        refresh()
    }

    override fun hideSearchResults() {
        favoritesList.visibility = View.GONE
        emptyView.visibility = View.GONE
    }

    override fun setRecentItemListener(listener: Function1<in Int, Unit>?) {
        // Given to the adapter at once, so rows offer delete until setDeleteVisible(false).
        recentItemListener = listener?.let { RecentItemClickListener(it) }
        favoritesAdapter.deleteListener = recentItemListener
    }

    override fun setSearchViewsVisible(visible: Boolean) {
        searchFields.visibility = if (visible) View.VISIBLE else View.GONE
        // The open button shows exactly when the search fields are hidden.
        openSearchButton.visibility = if (visible) View.GONE else View.VISIBLE
        if (visible) {
            searchView.setAddressText(searchView.getAddressText())
            searchView.getFocus()
        }
    }

    override fun showNameEdit() {
        nameEdit.visibility = View.VISIBLE
        nameEdit.requestFocus()
    }

    override fun showNameEditView() {
        showNameEdit()
    }

    override fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun showKeyboard() {
        // When nothing inside has focus, the keyboard is shown for the search field.
        val focused = findFocus() ?: searchView.searchEditText
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun setAddressChangeListener(listener: FavoriteAddressEditTextView.AddressRemoveListener?) {
        // A null listener leaves the one set before in place.
        listener?.let { searchView.setAddressRemoveListener(it) }
    }

    /** Builds the map that places the address; the second listener gets the address under the pin. */
    override fun attachMap(orderMapListener: AbstractAddressMap.OrderMapListener?, addressCreatedListener: AddressCreatedListener?) {
        // Only the first call with an order listener builds the map. Later calls just replace the
        // edit listener, and a null one is passed on as well.
        if (mapView == null && orderMapListener != null) {
            mapView = FavoriteAddressMapState().createMapView(context, orderMapListener)
            mapView?.let { mapContainer.addView(it) }
        }
        mapView?.setFavoriteEditListener(addressCreatedListener)
    }

    override fun setDragInAction(inAction: Boolean) {
        dragInAction = inAction
        // The action button stays disabled for as long as a drag is running.
        actionButton.isEnabled = !inAction
    }

    /** The four listeners get the name, the search text, the title and the subtitle as they change. */
    override fun setAddressCallbacks(firstListener: Function1<in String, Unit>?, secondListener: Function1<in String, Unit>?, thirdListener: Function1<in String, Unit>?, fourthListener: Function1<in String, Unit>?) {
        // Each call adds four more watchers; the ones from earlier calls stay on their fields.
        nameEdit.addTextChangedListener(textWatcher { firstListener?.invoke(it) })
        searchView.searchEditText.addTextChangedListener(textWatcher { secondListener?.invoke(it) })
        titleView.addTextChangedListener(textWatcher { thirdListener?.invoke(it) })
        subtitleView.addTextChangedListener(textWatcher { fourthListener?.invoke(it) })
    }

    override fun setClearClickHandler(handler: Function0<Unit>?) {
        clearButton.setOnClickListener { handler?.invoke() }
    }

    override fun setActionButtonText(text: String?) {
        actionButton.text = text
    }

    override fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun setLoading(loading: Boolean) {
        if (loading) showProgress() else hideProgress()
        // The search field shows its own loading state next to the screen's progress bar.
        searchView.setLoading(loading)
    }

    override fun clearFocus() {
        findFocus()?.clearFocus()
    }

    override fun showDialog(title: String?, message: String?, action: Function0<Unit>?) {
        // OK runs the action and Cancel just closes the dialog.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> action?.invoke() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun hideMapPreview() {
        setMapVisible(false)
    }

    override fun hideMap() {
        setMapVisible(false)
    }

    override fun setMapVisible(visible: Boolean) {
        // Showing the map hides the background and the list. Hiding the map shows the background
        // and leaves the list as it was.
        mapContainer.visibility = if (visible) View.VISIBLE else View.GONE
        backgroundView.visibility = if (visible) View.GONE else View.VISIBLE
        favoritesList.visibility = if (visible) View.GONE else favoritesList.visibility
    }

    /** Deleting is offered on the list's rows only while visible is true. */
    override fun setDeleteVisible(visible: Boolean) {
        // Only the listener stored by setRecentItemListener can come back; a null listener leaves
        // rows without delete.
        favoritesAdapter.deleteListener = if (visible) recentItemListener else null
    }

    override fun setShowMapClickHandler(handler: Function0<Unit>?) {
        showMapButton.setOnClickListener { handler?.invoke() }
    }

    override fun setOpenSearchClickHandler(handler: Function0<Unit>?) {
        openSearchButton.setOnClickListener { handler?.invoke() }
    }

    override fun setHideSearchClickHandler(handler: Function0<Unit>?) {
        hideSearchButton.setOnClickListener { handler?.invoke() }
    }

    override fun setActionButtonClickHandler(handler: Function0<Unit>?) {
        actionButton.setOnClickListener { handler?.invoke() }
    }

    override fun setBackClickHandler(handler: Function0<Unit>?) {
        topBar.getBackButton()?.setOnClickListener { handler?.invoke() }
    }

    override fun setAddressFields(firstLine: String?, secondLine: String?) {
        titleView.text = firstLine
        subtitleView.text = secondLine
    }

    override fun showEmptyState() {
        favoritesList.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    override fun setMapTouchListener(mapTouchListener: MapViewTouchableLayer.MapTouchListener?) {
        this.mapTouchListener = mapTouchListener
    }

    override fun dispatchMapTouch(event: MotionEvent?) {
        // Ignored when the event is null or the map has not been built yet.
        if (event != null) mapView?.dispatchTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Only watches the touches; the result still comes from the superclass, so they reach the
        // children as usual.
        if (mapContainer.visibility == View.VISIBLE) mapTouchListener?.onMapTouch(event)
        return super.onInterceptTouchEvent(event)
    }

    override fun notifyAddressChanged() {
        // Pushes the title text into the search relay, so subscribers from setSearchCallbacks get
        // it as if it had been typed.
        searchView.getContentChangeObservable().accept(titleView.text.toString())
    }

    override fun moveMapTo(position: MapGeoPosition?, animated: Boolean) {
        val map = mapView ?: return
        if (position == null) return
        // Does nothing before the map exists or when the position is null.
        if (animated) map.animateCameraTo(position) else map.moveCameraTo(position)
    }

    override fun showSuggestions(suggestions: List<*>?) {
        // Items that are not SuggestedAddress are dropped, and the others are wrapped for display.
        suggestionsAdapter.setAddresses(suggestions.orEmpty().filterIsInstance<SuggestedAddress>().map { DisplayingAddress(it) })
        suggestionsAdapter.notifyDataSetChanged()
        suggestionsList.visibility = View.VISIBLE
    }

    override fun hideSuggestions() {
        suggestionsList.visibility = View.GONE
    }

    override fun setSuggestionSelectListener(listener: Function1<in Int, Unit>?) {
        // Both lists report to the same listener, and the position alone does not tell which list
        // was tapped.
        suggestionsAdapter.setOnItemClickListener { position -> listener?.invoke(position) }
        favoritesAdapter.setOnItemClickListener { position -> listener?.invoke(position) }
    }

    override fun getAddressChangeObservable(): ContentChangeRelay = searchView.getContentChangeObservable()

    /** Title, subtitle, name, search text, entrance and comment; then whether the name, search and map show. */
    override fun fillAddressFields(value1: String?, value2: String?, value3: String?, value4: String?, value5: String?, value6: String?, flag1: Boolean, flag2: Boolean, flag3: Boolean) {
        setAddressFields(value1, value2)
        nameEdit.setText(value3)
        searchView.setAddressText(value4)
        // Blank parts are left out: entrance "2" with an empty comment gives "2", and entrance "2"
        // with comment "gate" gives "2, gate".
        searchView.setSubtitleText(listOfNotNull(value5, value6).filter { it.isNotEmpty() }.joinToString(", "))
        nameEdit.visibility = if (flag1) View.VISIBLE else View.GONE
        setSearchViewsVisible(flag2)
        setMapVisible(flag3)
    }

    override fun resetView() {
        nameEdit.setText("")
        searchView.setAddressText("")
        setAddressFields(null, null)
        nameEdit.visibility = View.GONE
        hideSuggestions()
        setMapVisible(false)
    }

    override fun getPolygonRectangle(): GeoQuad? = mapView?.getPolygonRectangle()

    /**
     * False before attachMap builds the map and while a drag is running.
     */
    override fun isMapReady(): Boolean = mapView != null && !dragInAction

    /**
     * Returns the container that holds the map, not the map itself.
     */
    override fun getMapView(): View = mapContainer

    override fun getAddressText(): String = searchView.getAddressText()

    override fun getSearchFields(): View = searchFields

    override fun setScrollEventHandler(handler: Function0<Unit>?) {
        favoritesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Fires when a finger drag starts, not for flings or settling.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) handler?.invoke()
            }
        })
    }

    override fun getNameEditView(): View = nameEdit

    override fun getBackgroundView(): View = backgroundView

    override fun setCanGeocodeFromMapPosition(canGeocode: Boolean) {
        mapView?.setCanGeocodeFromMapPosition(canGeocode)
    }

    private fun textWatcher(listener: (String) -> Unit) = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Reports the whole text after each change; a null sequence comes through as the string
        // "null".
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            listener(s.toString())
        }
    }
}
