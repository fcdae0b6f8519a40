/*
 * Shows the selected order history item on a map, using a touchable layer that passes its touches
 * to the map container. As in the driver map, the map is created on each attach and dropped on
 * detach. How it is configured depends on the map type in `MapSettings`.
 */
package app.orderhistory.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.map.descriptor.MapDisplayMode
import map.markers.CreateOrderMapMode
import app.map2.MapSettings
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.GeoUtils
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import history.provider.OrdersHistoryManager

@SuppressLint("ViewConstructor")
class OrdersHistoryMapView(context: Context) : BaseCustomView(context),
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
        setupTouchListeners()
    }

    /**
     * This view becomes the layer's listener, so `onMapTouch` receives the touch events. Long
     * presses are turned off on the layer.
     */
    private fun setupTouchListeners() {
        mapViewTouchableLayer.let {
            it.setListener(this)
            it.setMapUserInteractionEnabled(true)
            it.setLongPressable(false)
        }
    }

    private fun addMapView() {
        mapView = CreateOrderMapMode().createMapView(context, null)
        mapView?.let {
            // There is no bottom padding or coordinates correction here, unlike the
            // driver-location map.
            it.setBottomPadding(0)
            it.setShouldUseCoordinatesCorrection(false)
        }

        mapView?.let { map ->
            replaceViewInGroupById(R.id.map_view_container, map)
        }
    }

    private fun updateMapState() {
        mapView?.let { map ->
            OrdersHistoryManager.getInstance().selectedItem?.let { item ->
                val mapType = MapSettings.getInstance().mapType
                // For every type other than `DOUBLE_GIS_VECTOR`, the map is given the history
                // display mode and centered on the order's center position, then refreshed on the
                // next post. For `DOUBLE_GIS_VECTOR`, none of that is set; the map is only
                // refreshed 250 ms later.
                if (mapType != MapSettings.MapType.DOUBLE_GIS_VECTOR) {
                    val startCoordinate = GeoUtils.getOrderCenterPosition()

                    map.setMarkersDisplayingType(MapDisplayMode.ORDERS_HISTORY)
                    map.setMapInitialPosition(startCoordinate)
                    map.centerOnPosition(startCoordinate, false)
                    map.post { onMapAttached() }
                } else {
                    map.postDelayed({ onMapDelayedRefresh() }, 250)
                }
            }
        }
    }

    private fun findViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    private fun onMapAttached() {
        mapView?.showAlert()
    }

    private fun onMapDelayedRefresh() {
        mapView?.showAlert()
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
        // The map must exist before `updateMapState`, which does nothing while `mapView` is null.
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
        // Clearing the reference makes the next attach create a new map.
        mapView = null
        super.onDetachedFromWindow()
    }

    companion object
}
