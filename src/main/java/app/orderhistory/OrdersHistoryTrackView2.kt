/*
 * Shows a map of the order selected in the history manager inside a custom view. Construction
 * inflates the layout, binds the touch layer and the container, and registers this view as the
 * touch layer's listener. The map is built each time the view attaches to a window and released on
 * detach, so mapView is set only while the view is attached. Touch events that the layer reports
 * as map gestures are passed on to the container.
 */
package app.orderhistory

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.map.descriptor.MapDisplayMode
import app.map2.MapSettings
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.GeoUtils
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import history.provider.OrdersHistoryManager
import map.markers.CreateOrderMapMode

class OrdersHistoryTrackView2(context: Context) : BaseCustomView(context), MapViewTouchableLayer.MapTouchListener {

    companion object {}
    
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout
    /**
     * Null before the first attach and after each detach, which is why every use goes through safe
     * calls.
     */
    internal var mapView: AbstractAddressMap? = null

    init {
        setupViews()
    }

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
        setupTouchLayer()
    }

    override fun showAlert() {
    }

    override fun onTap(event: MotionEvent?) {
    }

    override fun onMapTouch(event: MotionEvent?) {
        // Hands touch events from the touch layer down to the container so the map under it
        // receives them.
        mapViewContainer.dispatchTouchEvent(event)
    }

    override fun onLongPress(event: MotionEvent?) {
    }

    private fun createMapView() {
        // A new map instance is built on every attach, with zero bottom padding and coordinates
        // correction turned off.
        mapView = CreateOrderMapMode().createMapView(context, null)
        mapView?.also {
            it.setBottomPadding(0)
            it.setShouldUseCoordinatesCorrection(false)
        }

        mapView?.let {
            replaceViewInGroupById(R.id.map_view_container, it)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The map must exist before refreshMapState runs, because that method does nothing while
        // mapView is null.
        createMapView()
        refreshMapState()
    }

    override fun onDetachedFromWindow() {
        // The map's markers are made visible again, the map is stopped and its listener is cleared
        // before the reference is dropped.
        mapView?.let {
            it.setMarkersVisible(true)
            it.onStop2()
            it.setListener(null)
        }
        mapView = null
        super.onDetachedFromWindow()
    }

    private fun refreshMapState() {
        // Runs only when a map exists and an order is selected; otherwise the map keeps its
        // default position and markers.
        if (mapView != null && OrdersHistoryManager.getInstance().selectedItem != null) {
            if (MapSettings.getInstance().mapType != MapSettings.MapType.DOUBLE_GIS_VECTOR) {
                // One center is used both as the initial position and for the immediate,
                // non-animated centering; the marker redraw is posted so it runs after the current
                // message.
                val center = GeoUtils.getOrderCenterPosition()
                mapView?.setMarkersDisplayingType(MapDisplayMode.ORDERS_HISTORY)
                mapView?.setMapInitialPosition(center)
                mapView?.centerOnPosition(center, false)
                mapView?.post { mapView?.redrawMarkers() }
            } else {
                // With the 2GIS vector map the markers are redrawn after a short delay
                mapView?.postDelayed({ mapView?.redrawMarkers() }, 250L)
            }
        }
    }

    private fun bindViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    fun setupTouchLayer() {
        // The layer keeps map interaction on but turns long presses off.
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.setMapUserInteractionEnabled(true)
        mapViewTouchableLayer.setLongPressable(false)
    }
}
