/*
 * Shows a map for the selected order history entry, building a new map view on each attach and
 * tearing it down on detach. Touches caught by the touchable layer are passed to the map
 * container. The map is configured only when OrdersHistoryManager has a selected item, and its
 * final refresh is posted to run later on the UI thread.
 */
package app.orderhistory

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.ui.base.BaseCustomView
import app.map.descriptor.MapDisplayMode
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer
import history.provider.OrdersHistoryManager
import map.markers.CreateOrderMapMode

class OrdersHistoryTrackView : BaseCustomView, MapViewTouchableLayer.TouchListener {

    private var mapView: AbstractAddressMap? = null

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout

    /**
     * Runs right after the super(context) call, so context is already set when the layout is
     * inflated.
     */
    init {
        initLayout()
    }

    constructor(context: Context) : super(context)

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        findViews()
    }

    fun findViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.setMapUserInteractionEnabled(true)
    }

    private fun addMapView() {
        // If createMapView returns null, nothing is added and configureMap does nothing on this
        // attach.
        mapView = CreateOrderMapMode().createMapView(context, null)?.also { map ->
            map.bottomPadding = ObsavanApplication.context.resources
                .getDimension(R.dimen.standard_map_padding).toInt()
            map.setShouldUseCoordinatesCorrection(true)
        }
        mapView?.let { replaceViewInGroupById(R.id.map_view_container, it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        addMapView()
        configureMap()
    }

    override fun onDetachedFromWindow() {
        mapView?.let {
            it.redrawMarkers()
            it.setMarkersVisible(true)
            it.onStop2()
            it.setListener(null)
        }
        // Cleared so the next attach builds a new map rather than reusing this stopped one.
        mapView = null
        super.onDetachedFromWindow()
    }

    override fun onLongPress(motionEvent: MotionEvent?) {

    }

    override fun onTap(motionEvent: MotionEvent?) {

    }

    private fun configureMap() {
        mapView?.let {
            // Without a selected history item, the map is left unconfigured.
            OrdersHistoryManager.getInstance().selectedItem ?: return

            // Undoes the coordinate correction enabled in addMapView, so this map runs without it.
            mapView?.setShouldUseCoordinatesCorrection(false)

            it.setMarkersDisplayingType(MapDisplayMode.DRIVER_LOCATION)

            it.setCanGeocodeFromCurrentPosition(false)
            it.setCanGeocodeFromMapPosition(false)

            mapView?.post { refreshMap(this@OrdersHistoryTrackView) }
        }
    }

    private fun refreshMap(view: OrdersHistoryTrackView) {
        // The view may have been detached before the posted action runs
        view.mapView?.showAlert()
    }

    override fun showAlert() {
    }

    override fun onMapTouch(motionEvent: MotionEvent?) {
        // Forwards touches from the layer to the container that holds the map, so the map still
        // receives gestures.
        mapViewContainer.dispatchTouchEvent(motionEvent)
    }
}
