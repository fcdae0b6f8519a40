/*
 * Shows a map of the driver's location for the order that `OrdersHistoryManager` currently has
 * selected. The layout is inflated when the view is built, but the map itself is created and
 * swapped into `map_view_container` only when the view is attached to a window. It is then set to
 * the `DRIVER_LOCATION` display mode if a selected item exists. On detach the map is stopped, its
 * listener is cleared and the reference is dropped, so every attach builds a new map instance.
 */
package app.orderhistory.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.map.descriptor.MapDisplayMode
import map.markers.CreateOrderMapMode
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import history.provider.OrdersHistoryManager

@SuppressLint("ViewConstructor")
class DriverLocationMapView(context: Context) : BaseCustomView(context),
    MapViewTouchableLayer.MapTouchListener {

    private var mapView: AbstractAddressMap? = null
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        findViews()
    }

    /**
     * Called on every attach, so each window attachment gets a new map placed into
     * `map_view_container`.
     */
    private fun addMapView() {
        mapView = CreateOrderMapMode().createMapView(context, null)
        mapView?.let {
            val bottomPadding = ObsavanApplication.getInstance().resources.getDimension(R.dimen.standard_map_padding)
            it.setBottomPadding(bottomPadding.toInt())
            // This `true` is overridden to `false` in `updateMapState`, but only when a selected
            // history item exists.
            it.setShouldUseCoordinatesCorrection(true)
        }
        mapView?.let { map ->
            replaceViewInGroupById(R.id.map_view_container, map)
        }
    }

    private fun findViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    private fun onMapReady() {
        mapView?.showAlert()
    }

    /**
     * Does nothing if the map is missing or no history item is selected; in that case `onMapReady`
     * never runs.
     */
    private fun updateMapState() {
        val desiredMarkersDisplayMode = MapDisplayMode.DRIVER_LOCATION

        mapView?.let {
            OrdersHistoryManager.getInstance().selectedItem?.let { item ->
                with(it) {
                    setShouldUseCoordinatesCorrection(false)
                    setMarkersDisplayingType(desiredMarkersDisplayMode)
                    setCanGeocodeFromCurrentPosition(false)
                    setCanGeocodeFromMapPosition(false)
                    // Posting defers `showAlert` until the queued setup work has run, rather than
                    // calling it while configuration is still in progress.
                    post { onMapReady() }
                }
            }

        }
    }

    override fun showAlert() {
    }

    override fun onTap(ev: MotionEvent?) {
    }

    // Touches on the layer are forwarded to the map
    override fun onMapTouch(ev: MotionEvent?) {
        mapViewContainer.dispatchTouchEvent(ev)
    }

    override fun onLongPress(ev: MotionEvent?) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // `addMapView` must run first, because `updateMapState` does nothing while `mapView` is
        // null.
        addMapView()
        updateMapState()
    }

    override fun onDetachedFromWindow() {
        mapView?.let {
            it.redrawMarkers()
            it.setMarkersVisible(true)
            it.onStop2()
            it.setListener(null)
        }
        // Clearing the reference makes the next attach create a fresh map instead of reusing a
        // stopped one.
        mapView = null
        super.onDetachedFromWindow()
    }
}
