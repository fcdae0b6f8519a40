/*
 * A container view that shows one of three child screens (an address list pager, an address input
 * editor or a map) inside the `content_container` of its inflated layout, swapping between them
 * through `replaceViewInGroupById`. The three children are built once during construction and
 * reused, so whatever a `show*` method sets on a child is still there the next time that child is
 * swapped in. Each `show*` method first sets data and handlers on its child and only then swaps it
 * in. Most other overrides forward to a child only while that child is attached to the window, so
 * calls aimed at a screen that is not displayed are dropped. The top bar is known only after
 * `setupTopBar` stores it.
 */
package app.address.view

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager

import app.addresses.ui.AddressInputView
import app.addresses.ui.NewAddressMapView
import app.addresses.ui.NewAddressesListView
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import app.map.descriptor.ButtonStyle

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.models.MapGeoPosition

import favorite.AddressCreatedListener

import filters.AddressType

class NewAddressView(context: Context) :
    BaseCustomView(context), NewAddressesView {

    /**
     * Stays null until `setupTopBar` runs, so `setTopBarTitle` has no effect before that.
     */
    private var topBar: TopBarView? = null
    private var contentContainer: FrameLayout? = null

    /**
     * The three child screens are created in `bindChildViews` but are not attached until a `show*`
     * method swaps one of them into the container.
     */
    private var addressListView: NewAddressesListView? = null
    private var addressInputView: AddressInputView? = null
    private var mapView: NewAddressMapView? = null

    init {
        inflateLayout()
    }

    /**
     * The layout is inflated with `attachToRoot` false and then added explicitly, making its root
     * a child of this view; `bindChildViews` must run afterwards so `findViewById` can reach
     * `content_container`.
     */
    private fun inflateLayout() {
        addView(
            LayoutInflater.from(context)
                .inflate(R.layout.layout_new_addr_view, this, false)
        )
        bindChildViews()
    }

    /**
     * A null callback turns the top-bar click into a no-op; the clicked view is not passed to the
     * callback.
     */
    private fun invokeCallback(callback: Callback?, view: View) {
        if (callback != null) {
            callback!!.call()
        }
    }

    /**
     * Only the container comes from the inflated layout; the three screens are new instances built
     * with this view's context.
     */
    private fun bindChildViews() {
        contentContainer = findViewById(R.id.content_container)
        addressListView = NewAddressesListView(context)
        addressInputView = AddressInputView(context)
        mapView = NewAddressMapView(context)
    }

    /**
     * Reached through a main-looper post in `showAddressPager`, so the list's alert runs only
     * after the code that swapped the list in has finished.
     */
    private fun refreshAddressList(addressListView: NewAddressesListView) {
        addressListView.showAlert()
    }


    /**
     * Pausing applies only while the map is the displayed screen; otherwise the call does nothing.
     */
    override fun showLoading() {
        if (mapView?.isAttachedToWindow == true) {
            mapView?.pauseMap()
        }
    }

    override fun showConfirmDialog(message: String?, okClickHandler: (() -> Unit)?) {
        if (addressInputView?.isAttachedToWindow == true)
            addressInputView?.showConfirmDialog(message, okClickHandler)
    }

    /**
     * Touches are forwarded only while the map is displayed, so events arriving for a detached map
     * are discarded.
     */
    override fun onMapTouch(event: MotionEvent?) {
        if (mapView?.isAttachedToWindow == true)
            mapView?.onMapTouch(event)
    }

    override fun showAddressMap(
        address: NewAddress?,
        mapListener: AbstractAddressMap.OrderMapListener?,
        changeListener: AddressCreatedListener?,
        mapTouchListener: MapViewTouchableLayer.MapTouchListener?,
        doneButtonClickHandler: () -> Unit,
        locationPermissionsHandler: () -> Unit,
        vibrateHandler: () -> Unit,
        requestLocationHandler: () -> Unit
    ) {

        // All listeners and handlers are assigned before the swap, so the map already has them
        // when it becomes visible.
        if (mapView != null) {
            mapView?.apply {
                setCurrentAddress(address)
                setMapListener(mapListener)
                setChangeListener(changeListener)
                setDoneButtonClickHandler(doneButtonClickHandler)
                setLocationPermissionsHandler(locationPermissionsHandler)
                setVibrateHandler(vibrateHandler)
                setRequestLocationHandler(requestLocationHandler)
                setMapTouchListener(mapTouchListener)
                this@NewAddressView.replaceViewInGroupById(R.id.content_container, mapView!!)
            }
        }
    }

    /**
     * The list takes priority: if it is attached, the input view is not asked; if neither is
     * attached, nothing is shown.
     */
    override fun showAlert() {
        if (addressListView?.isAttachedToWindow == true) {
            addressListView?.showAlert()
        } else if (addressInputView?.isAttachedToWindow == true) {
            addressInputView?.showAlert()
        }
    }

    override fun showAddressPager(
        selectedIndex: Int,
        actionButtonClickHandler: (() -> Unit)?,
        addresses: List<NewAddress>?,
        conditions: String?,
        pageChangeListener: ViewPager.OnPageChangeListener?,
        chipsClickHandler: ((Int) -> Unit)?,
        deleteClickHandler: ((NewAddress) -> Unit)?,
        selectClickHandler: ((NewAddress?) -> Unit)?,
        mapListener: AbstractAddressMap.OrderMapListener?,
        addressChangeListener: AddressCreatedListener?
    ) {
        // Data and handlers are copied into the reused list view before it replaces the current
        // screen.
        if (addressListView != null) {
            addressListView?.apply {
                this.selectedTabsIndex = selectedIndex
                this.actionButtonClickHandler = actionButtonClickHandler
                this.addresses = addresses

                this.conditions = conditions
                this.pageChangeListener = pageChangeListener
                this.deleteClickHandler = deleteClickHandler
                this.selectClickHandler = selectClickHandler
                this.mapListener = mapListener
                this.addressChangeListener = addressChangeListener
                this.chipsClickHandler = chipsClickHandler
                this@NewAddressView.replaceViewInGroupById(R.id.content_container, addressListView!!)

                // Posting defers the alert to a later main-thread message instead of running it
                // inside this configuration block.
                android.os.Handler(Looper.getMainLooper()).post {
                    refreshAddressList(addressListView!!)
                }
            }
        }

    }

    override fun moveMapTo(mapGeoPosition: MapGeoPosition) {
        if (mapView?.isAttachedToWindow == true) {
            mapView?.setMapPosition(mapGeoPosition)
        }

    }
    /**
     * `mode` and `tabType` go unchanged to the list's chip selection, and only while the list is
     * on screen.
     */
    override fun showAddressItem(mode: Int, tabType: AddressType) {
        if (addressListView?.isAttachedToWindow == true) {
            addressListView?.onChipSelected(mode, tabType)
        }
    }

    override fun showAddressList(
        suggestions: ArrayList<*>?,
        suggestionType: AddressInputView.SuggestionType
    ) {
        if (addressInputView?.isAttachedToWindow == true) {
            addressInputView?.showAddressList(suggestions, suggestionType)
        }
    }

    override fun showAddressEditor(
        address: NewAddress?, canChangePoint: Boolean,
        showOnMapViewClickHandler: () -> Unit,
        cityInputHandler: (String) -> Unit,
        streetInputHandler: (String) -> Unit,
        houseInputHandler: (String) -> Unit,
        poiInputHandler: (String) -> Unit,
        citySelectHandler: (String) -> Unit,
        streetSelectHandler: (String) -> Unit,
        doneClickHandler: (() -> Unit)?
    ) {
        // The editor gets the address, whether the point field is shown, and every input and
        // select handler, then replaces the current screen.
        if (addressInputView != null) {
            addressInputView?.apply {
                setAddress(address)
                setShowPointField(canChangePoint)
                setShowOnMapViewClickHandler(showOnMapViewClickHandler)
                setCityInputHandler(cityInputHandler)
                setStreetInputHandler(streetInputHandler)
                setHouseInputHandler(houseInputHandler)
                setPoiInputHandler(poiInputHandler)
                setOnCitySelectHandler(citySelectHandler)
                setOnStreetSelectHandler(streetSelectHandler)
                setDoneClickHandler(doneClickHandler)
                this@NewAddressView.replaceViewInGroupById(R.id.content_container, addressInputView!!)
            }

        }
    }

    /**
     * Ending the loading state animates the map pin, and only when the map is displayed.
     */
    override fun hideLoading() {
        if (mapView?.isAttachedToWindow == true)
            mapView?.animatePin()
    }

    override fun showAddresses(addressContainer: NewAddressContainer?, animate: Boolean) {
        // `(isAttachedToWindow ?: false) == true`: a null list view counts as not attached.
        if (addressListView?.isAttachedToWindow ?: false == true) {
            addressListView?.updateAddresses(addressContainer, animate)
        }
    }

    /**
     * When the map is not attached, the handler is not registered and is never called.
     */
    override fun setMapReadyListener(handler: () -> Unit) {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.runAfterPinReady(handler)
        }
    }

    /**
     * `visible` controls whether the map's location button is enabled.
     */
    override fun setProgressVisible(visible: Boolean) {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.setLocationButtonEnabled(visible)
        }
    }

    /**
     * The handler is handed to `startGeocode` on the map, and only while the map is attached.
     */
    override fun setBackPressedHandler(backPressedHandler: (() -> Unit)?) {
        if (mapView?.isAttachedToWindow ?: false == true)
            mapView?.startGeocode(backPressedHandler)
    }

    /**
     * Runs without an attachment check, so both the map and the list adapter are released even
     * when another screen is showing.
     */
    override fun onDestroy() {
        mapView?.recycleMap()
        addressListView?.resetAdapter()
    }

    /**
     * The two checks are independent: the list is released if it is attached, and the map is
     * refreshed if it is attached.
     */
    override fun resetMap() {
        if (addressListView?.isAttachedToWindow ?: false == true) {
            addressListView?.release()
        }

        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.refreshMap()
        }
    }


    override fun setActionButtonState(enabled: Boolean) {
        if (addressInputView?.isAttachedToWindow == true) {
            addressInputView?.setActionButtonState(enabled)
        }
    }

    /**
     * The map receives true only when geocoding is requested and the map is attached; every other
     * case sends false, including to a detached map.
     */
    override fun setCanGeocode(canGeocode: Boolean) {
        if (canGeocode && mapView?.isAttachedToWindow == true) {
            mapView?.setCanGeocode(true)
        } else {
            mapView?.setCanGeocode(false)
        }
    }

    override fun setGeocodeInProgress(geocodeInProgress: Boolean) {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.setGeocodeInProgress(geocodeInProgress)
        }
    }

    override fun setMapDoneButtonState(enabled: Boolean) {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.setMapDoneButtonState(enabled)
        }
    }

    override fun setNeedToAnimateAfterGeocoding(needToAnimateAfterGeocoding: Boolean) {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.setNeedToAnimateAfterGeocoding(needToAnimateAfterGeocoding)
        }
    }

    override fun setPagingEnabled(enabled: Boolean) {
        if (addressListView?.isAttachedToWindow ?: false == true) {
            addressListView?.setPagingEnabled(enabled)
        }
    }

    /**
     * Resource id 0 is skipped because it never names a resource; a null `topBar` also makes this
     * a no-op.
     */
    override fun setTopBarTitle(resId: Int) {
        if (resId != 0) {
            topBar?.setTitle(context.getString(resId))
            topBar?.showAlert()
        }
    }

    override fun setUserMapInteracted(interacted: Boolean) {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.setUserMapInteracted(interacted)
        }
    }

    /**
     * Hiding the keyboard resumes the map, if the map is on screen.
     */
    override fun hideKeyboard() {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.resumeMap()
        }
    }

    /**
     * Stops the map without checking attachment.
     */
    override fun finishScreen() {
        mapView?.stopMap()
    }

    /**
     * The title is set before `configureTitleView`, and `topBar` is stored last so later
     * `setTopBarTitle` calls reach this bar.
     */
    override fun setupTopBar(
        topBarView: TopBarView, titleId: Int, backVisible: Boolean, backButtonClickHandler: Callback?
    ) {
        topBarView.setShouldShowTitle(true)
        if (titleId != 0) {
            topBarView.setTitle(topBarView.getContext().getString(titleId))
        }
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // Back clicks are routed through `invokeCallback`, which tolerates a null handler.
        topBarView.setClickListener ({ view: View ->
            invokeCallback(
                backButtonClickHandler,
                view
            )
        })
        topBarView.setBackButtonFlags(backVisible, false)
        // Clears any action button left from an earlier configuration.
        topBarView.setActionButton(null, null)
        topBarView.showAlert()
        this.topBar = topBarView
    }

    /**
     * Map location moves are dropped unless the map is displayed.
     */
    override fun moveToLocation(location: Location) {
        if (mapView?.isAttachedToWindow ?: false == true) {
            mapView?.setLocation(location)
        }
    }
}
