/*
 * Hosts an address map inside a FrameLayout, under the filter chips bound from
 * new_addresses_filter_chips. newInstance stores the listeners in fields, and onViewCreated binds
 * the views, shows the chips and calls initMap. initMap creates the map through
 * NewAddressListMode, immediately or, for the DOUBLE_GIS_VECTOR map type, 500 ms later on the main
 * looper. The created map is added to the container, centered on the MapSettings position, given
 * the favorite-edit listener and a bottom padding, and asked to showAlert. scheduleMapRefresh and
 * releaseMap then act on that same mapView.
 */
package ui.addresses

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.obsavan.view.view.map.maps.YandexMapView
import filters.AddressType
import map.markers.NewAddressListMode
import app.map2.MapSettings
import favorite.AddressCreatedListener

class AddressMapFragment : AddressChipsController() {

    companion object {
        private const val MAP_INIT_DELAY_MS = 500L
        private const val MAP_REFRESH_DELAY_MS = 500L

        fun newInstance(
            newAddresses: List<NewAddress>?,
            onAddressSelected: ((NewAddress) -> Unit)?,
            onFilterSelected: ((Int) -> Unit)?,
            mapListener: AbstractAddressMap.OrderMapListener,
            changeListener: AddressCreatedListener,
            filterState: AddressType
        ): AddressMapFragment {
            return AddressMapFragment().apply {
                this.addresses = newAddresses
                this.onAddressSelectedListener = onAddressSelected
                this.onFilterSelected = onFilterSelected
                this.mapListener = mapListener
                this.changeListener = changeListener
                type = filterState
            }
        }

        /**
         * Runs from the delayed post, so the fragment's context is read when the post fires. If
         * mapListener, changeListener or context is null by then, no map is created and nothing is
         * reported.
         */
        private fun createMapView(fragment: AddressMapFragment) {
            val mapListener = fragment.mapListener ?: return
            val changeListener = fragment.changeListener ?: return
            val context = fragment.context ?: return

            fragment.mapView = NewAddressListMode().createMapView(context, mapListener)
            fragment.mapView?.let { mapView ->
                fragment.mapContainer?.addView(mapView)
                mapView.pinTopMargin = 0
                mapView.centerOnPosition(MapSettings.getInstance().centerPosition, false)
                mapView.setFavoriteEditListener(changeListener)
                mapView.setBottomPadding(fragment.computeBottomPadding())
                mapView.showAlert()
            }
        }

        private fun refreshMap(fragment: AddressMapFragment) {
            fragment.mapView?.showAlert()
        }
    }

    private var touchableLayer: MapViewTouchableLayer? = null
    private var mapContainer: FrameLayout? = null
    private var mapView: AbstractAddressMap? = null

    private var addresses: List<NewAddress>? = null


    private var onAddressSelectedListener: ((NewAddress) -> Unit)? = null
    private var mapListener: AbstractAddressMap.OrderMapListener? = null
    private var changeListener: AddressCreatedListener? = null

    /**
     * Adds the minimum bottom screen height to three times octa_2_margin, each converted to pixels
     * and truncated to Int. For example, 56 px and 16 px give 56 + 48 = 104. With no context, both
     * terms fall back to 0.
     */
    private fun computeBottomPadding(): Int {
        return (context?.resources?.getDimension(R.dimen.pre_screen_bottom_min_height)
            ?.toInt() ?: 0) +
                (context?.resources?.getDimension(R.dimen.octa_2_margin)?.toInt() ?: 0) * 3
    }

    /**
     * The immediate branch applies the same three null checks; a missing one leaves mapView null,
     * so later calls through mapView?. do nothing.
     */
    private fun initMap() {
        if (MapSettings.getInstance().mapType === MapSettings.MapType.DOUBLE_GIS_VECTOR) {
            Handler(Looper.getMainLooper()).postDelayed({ createMapView(this) }, MAP_INIT_DELAY_MS)
        } else {
            val listener = mapListener ?: return
            val change = changeListener ?: return
            val ctx = context ?: return

            mapView = NewAddressListMode().createMapView(ctx, listener)
            mapView?.let { mv ->
                mapContainer?.addView(mv)
                mv.pinTopMargin = 0
                mv.centerOnPosition(MapSettings.getInstance().centerPosition, false)
                mv.setFavoriteEditListener(change)
                mv.setBottomPadding(computeBottomPadding())
                mv.showAlert()
            }
        }
    }

    private fun setupMapView() {
    }


    fun releaseMap() {
        mapView?.onStop2()
    }

    /**
     * Only a YandexMapView whose flag was set before this call gets a second showAlert 500 ms
     * later, posted on the map view itself. With no map view, nothing happens.
     */
    fun scheduleMapRefresh() {
        // Read before showAlert() is called.
        val wasFirstInit = mapView?.isFirstInitiating ?: false
        mapView?.showAlert()
        if (mapView is YandexMapView && wasFirstInit) {
            mapView?.postDelayed(
                { refreshMap(this@AddressMapFragment) },
                MAP_REFRESH_DELAY_MS
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_new_addr_map_fragment, container, false)
    }

    /**
     * Views are bound before initMap, which adds the created map view to mapContainer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chips = view.findViewById(R.id.new_addresses_filter_chips)
        touchableLayer = view.findViewById(R.id.map_touchable_layer)
        mapContainer = view.findViewById(R.id.map_container)
        setupMapView()
        showChips()
        initMap()
    }
}
